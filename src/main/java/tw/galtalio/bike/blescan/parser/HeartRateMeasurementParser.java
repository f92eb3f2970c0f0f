package tw.galtalio.bike.blescan.parser;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Locale;

/**
 * Renders a Heart Rate Measurement (0x2A37) value as text for log lines. Never throws: a missing
 * or short value gives what could be read.
 */
public class HeartRateMeasurementParser {
	private static final int HEART_RATE_VALUE_FORMAT = 0x01; // 0 uint8, 1 uint16
	private static final int SENSOR_CONTACT_STATUS = 0x06;   // bits 1 and 2
	private static final int ENERGY_EXPENDED_STATUS = 0x08;
	private static final int RR_INTERVAL = 0x10;

	public static String parse(final BluetoothGattCharacteristic characteristic) {
		final byte[] value = characteristic != null ? characteristic.getValue() : null;
		if (value == null || value.length == 0)
			return "No value";

		final int flags = value[0] & 0xFF;
		int offset = 1;
		final StringBuilder builder = new StringBuilder();

		// heart rate value
		if ((flags & HEART_RATE_VALUE_FORMAT) != 0) {
			if (offset + 2 > value.length)
				return builder.append("Incomplete value").toString();
			builder.append(uint16(value, offset)).append(" bpm");
			offset += 2;
		} else {
			if (offset + 1 > value.length)
				return builder.append("Incomplete value").toString();
			builder.append(value[offset] & 0xFF).append(" bpm");
			offset += 1;
		}

		// sensor contact
		switch ((flags & SENSOR_CONTACT_STATUS) >> 1) {
			case 2:
				builder.append(", Contact is NOT Detected");
				break;
			case 3:
				builder.append(", Contact is Detected");
				break;
			default:
				// contact status not supported
				break;
		}

		// energy expended
		if ((flags & ENERGY_EXPENDED_STATUS) != 0) {
			if (offset + 2 > value.length)
				return builder.append(", incomplete value").toString();
			builder.append(", Energy Expended: ").append(uint16(value, offset)).append(" kJ");
			offset += 2;
		}

		// RR intervals, 1/1024 s each
		if ((flags & RR_INTERVAL) != 0) {
			builder.append(", RR Interval: ");
			boolean first = true;
			while (offset + 2 <= value.length) {
				if (!first)
					builder.append(", ");
				builder.append(String.format(Locale.US, "%.02f s", uint16(value, offset) / 1024.0f));
				offset += 2;
				first = false;
			}
		}
		return builder.toString();
	}

	private static int uint16(final byte[] value, final int offset) {
		return (value[offset] & 0xFF) | ((value[offset + 1] & 0xFF) << 8);
	}
}
