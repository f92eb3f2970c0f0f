/*
 * Connects to a heart rate sensor through BleManager and turns its GATT data into callbacks.
 * During service discovery, isRequiredServiceSupported caches the measurement characteristic and
 * the optional location characteristic. initGatt then queues a location read, when the
 * characteristic exists, ahead of enabling measurement notifications. Each notification is decoded
 * into beats per minute and passed to onHRValueReceived, and the location read is turned into a
 * name by getBodySensorPosition. Disconnection clears both cached characteristics, so they are
 * looked up again on the next discovery.
 */
package tw.galtalio.bike.blescan.hrs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import java.util.Deque;
import java.util.LinkedList;
import java.util.UUID;

import no.nordicsemi.android.log.Logger;

import tw.galtalio.bike.blescan.R;
import tw.galtalio.bike.blescan.parser.BodySensorLocationParser;
import tw.galtalio.bike.blescan.parser.HeartRateMeasurementParser;
import tw.galtalio.bike.blescan.profile.BleManager;

/**
 * Heart Rate profile: enables notifications of Heart Rate Measurement and, when the sensor has
 * it, reads Body Sensor Location once after connecting. One instance is shared by the screens.
 */
public class HRSManager extends BleManager<HRSManagerCallbacks> {
	/** Heart Rate service UUID */
	public final static UUID HR_SERVICE_UUID = UUID.fromString("0000180D-0000-1000-8000-00805f9b34fb");
	private static final UUID HR_MEASUREMENT_CHARACTERISTIC_UUID = UUID.fromString("00002A37-0000-1000-8000-00805f9b34fb");
	private static final UUID HR_SENSOR_LOCATION_CHARACTERISTIC_UUID = UUID.fromString("00002A38-0000-1000-8000-00805f9b34fb");

	private static HRSManager managerInstance;

	/**
	 * Set during service discovery and cleared on disconnect; a non-null mHRCharacteristic is what
	 * makes the device count as supported.
	 */
	private BluetoothGattCharacteristic mHRCharacteristic, mHRLocationCharacteristic;

	/**
	 * Lazy singleton: the first caller's context is kept. The public constructor still allows
	 * separate instances.
	 */
	public static synchronized HRSManager getInstance(final Context context) {
		if (managerInstance == null) {
			managerInstance = new HRSManager(context);
		}
		return managerInstance;
	}

	public HRSManager(final Context context) {
		super(context);
	}

	@Override
	protected BleManagerGattCallback getGattCallback() {
		return mGattCallback;
	}

	private final BleManagerGattCallback mGattCallback = new BleManagerGattCallback() {

		@Override
		protected Deque<Request> initGatt(final BluetoothGatt gatt) {
			final LinkedList<Request> requests = new LinkedList<Request>();
			// Requests run one at a time, so the location answer comes back before the
			// notification request is even started.
			if (mHRLocationCharacteristic != null)
				requests.add(Request.newReadRequest(mHRLocationCharacteristic));
			requests.add(Request.newEnableNotificationsRequest(mHRCharacteristic));
			return requests;
		}

		@Override
		protected boolean isRequiredServiceSupported(final BluetoothGatt gatt) {
			final BluetoothGattService service = gatt.getService(HR_SERVICE_UUID);
			if (service != null) {
				mHRCharacteristic = service.getCharacteristic(HR_MEASUREMENT_CHARACTERISTIC_UUID);
				// This may be null on sensors without a location characteristic, which only skips
				// the read and makes the optional check return false.
				mHRLocationCharacteristic = service.getCharacteristic(HR_SENSOR_LOCATION_CHARACTERISTIC_UUID);
			}
			return mHRCharacteristic != null;
		}

		@Override
		protected boolean isOptionalServiceSupported(final BluetoothGatt gatt) {
			return mHRLocationCharacteristic != null;
		}

		@Override
		protected void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
			if (!HR_SENSOR_LOCATION_CHARACTERISTIC_UUID.equals(characteristic.getUuid()))
				return;
			Logger.a(mLogSession, "\"" + BodySensorLocationParser.parse(characteristic) + "\" received");
			final byte[] value = characteristic.getValue();
			if (value == null || value.length == 0)
				return;
			mCallbacks.onHRSensorPositionFound(gatt.getDevice(), getBodySensorPosition(value[0]));
		}

		@Override
		protected void onCharacteristicNotified(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
			if (!HR_MEASUREMENT_CHARACTERISTIC_UUID.equals(characteristic.getUuid()))
				return;
			Logger.a(mLogSession, "\"" + HeartRateMeasurementParser.parse(characteristic) + "\" received");
			final byte[] value = characteristic.getValue();
			// At least the flags byte and one rate byte are needed; anything shorter is dropped
			// after logging.
			if (value == null || value.length < 2)
				return;
			final int hrValue;
			// Bit 0 of the flags picks the format: set means a little-endian 16-bit value in bytes
			// 1 and 2, clear means one unsigned byte. For example, flags 0x01 with bytes 0x2C 0x01
			// give 0x012C = 300 bpm, and flags 0x00 with byte 0x48 give 72.
			if ((value[0] & 0x01) != 0) {
				if (value.length < 3)
					return;
				hrValue = (value[1] & 0xFF) | ((value[2] & 0xFF) << 8);
			} else {
				hrValue = value[1] & 0xFF;
			}
			mCallbacks.onHRValueReceived(gatt.getDevice(), hrValue);
		}

		@Override
		protected void onDeviceDisconnected() {
			mHRCharacteristic = null;
			mHRLocationCharacteristic = null;
		}
	};

	/** Name of a Body Sensor Location code; codes past the list give "other". */
	private String getBodySensorPosition(final byte location) {
		final String[] locations = getContext().getResources().getStringArray(R.array.hrs_locations);
		// Masking with 0xFF reads the byte as 0 to 255, so a code such as 0x80 never becomes a
		// negative index; any code past the end of the array returns the "other" string.
		final int index = location & 0xFF;
		if (index >= locations.length)
			return getContext().getString(R.string.hrs_location_other);
		return locations[index];
	}
}
