package tw.galtalio.bike.blescan.parser;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Renders a Body Sensor Location (0x2A38) value as text for log lines. Never throws: a missing
 * value gives "No value", an unknown code "Reserved value".
 */
public class BodySensorLocationParser {
	private static final String[] LOCATIONS = { "Other", "Chest", "Wrist", "Finger", "Hand", "Ear Lobe", "Foot" };

	public static String parse(final BluetoothGattCharacteristic characteristic) {
		final byte[] value = characteristic != null ? characteristic.getValue() : null;
		if (value == null || value.length == 0)
			return "No value";
		final int location = value[0] & 0xFF;
		if (location < LOCATIONS.length)
			return LOCATIONS[location];
		return "Reserved value (" + location + ")";
	}
}
