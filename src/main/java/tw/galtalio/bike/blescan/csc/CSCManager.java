/*
 * Enables and parses Cycling Speed and Cadence measurements. isRequiredServiceSupported stores the
 * CSC Measurement characteristic. initGatt then queues a single request that turns on its
 * notifications, so it relies on that field being set first. Each notification is checked by its
 * flag bits and length and split into wheel and crank values for mCallbacks. The characteristic
 * and the once-per-connection flag are the shared state: initGatt clears the flag and a disconnect
 * drops the characteristic.
 */
package tw.galtalio.bike.blescan.csc;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import java.util.Deque;
import java.util.LinkedList;
import java.util.UUID;

import no.nordicsemi.android.log.Logger;

import tw.galtalio.bike.blescan.profile.BleManager;

/**
 * Cycling Speed and Cadence profile: enables notifications of CSC Measurement and passes the
 * wheel and crank values to the callbacks. Each service makes its own instance.
 */
public class CSCManager extends BleManager<CSCManagerCallbacks> {
	/** Cycling Speed and Cadence service UUID */
	public final static UUID CYCLING_SPEED_AND_CADENCE_SERVICE_UUID = UUID.fromString("00001816-0000-1000-8000-00805f9b34fb");
	private static final UUID CSC_MEASUREMENT_CHARACTERISTIC_UUID = UUID.fromString("00002A5B-0000-1000-8000-00805f9b34fb");

	private static final int WHEEL_REVOLUTIONS_DATA_PRESENT = 0x01;
	private static final int CRANK_REVOLUTION_DATA_PRESENT = 0x02;

	private BluetoothGattCharacteristic mCSCMeasurementCharacteristic;
	/** Whether onSensorTypeFound was called on this connection. */
	private boolean mSensorTypeReported;

	public CSCManager(final Context context) {
		super(context);
	}

	@Override
	protected BleManagerGattCallback getGattCallback() {
		return mGattCallback;
	}

	private final BleManagerGattCallback mGattCallback = new BleManagerGattCallback() {

		@Override
		protected Deque<Request> initGatt(final BluetoothGatt gatt) {
			// Cleared on every connection so that the sensor type is reported again after a
			// reconnect.
			mSensorTypeReported = false;
			final LinkedList<Request> requests = new LinkedList<Request>();
			requests.add(Request.newEnableNotificationsRequest(mCSCMeasurementCharacteristic));
			return requests;
		}

		@Override
		protected boolean isRequiredServiceSupported(final BluetoothGatt gatt) {
			final BluetoothGattService service = gatt.getService(CYCLING_SPEED_AND_CADENCE_SERVICE_UUID);
			// With the service missing, the field keeps its earlier value, which after a
			// disconnect is null, so the check fails.
			if (service != null)
				mCSCMeasurementCharacteristic = service.getCharacteristic(CSC_MEASUREMENT_CHARACTERISTIC_UUID);
			return mCSCMeasurementCharacteristic != null;
		}

		@Override
		protected void onCharacteristicNotified(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
			if (!CSC_MEASUREMENT_CHARACTERISTIC_UUID.equals(characteristic.getUuid()))
				return;
			final byte[] value = characteristic.getValue();
			if (value == null || value.length == 0)
				return;
			// Byte 0 holds the flags: bit 0 (0x01) marks wheel data and bit 1 (0x02) marks crank
			// data.
			final int flags = value[0] & 0xFF;
			final boolean wheelData = (flags & WHEEL_REVOLUTIONS_DATA_PRESENT) != 0;
			final boolean crankData = (flags & CRANK_REVOLUTION_DATA_PRESENT) != 0;
			// With flags 0x03 this needs 1 + 6 + 4 = 11 bytes; a shorter packet is dropped whole
			// instead of being read past its end.
			final int needed = 1 + (wheelData ? 6 : 0) + (crankData ? 4 : 0);
			if (value.length < needed) {
				Logger.w(mLogSession, "CSC Measurement too short: " + value.length + " bytes");
				return;
			}

			// This is only reached after the length check, so a malformed first packet does not
			// use up the one report.
			if (!mSensorTypeReported) {
				mSensorTypeReported = true;
				mCallbacks.onSensorTypeFound(gatt.getDevice(), wheelData, crankData);
			}

			// Wheel fields come before crank fields, so crank data starts at byte 7 when both are
			// present and at byte 1 when only crank data is sent.
			int offset = 1;
			if (wheelData) {
				final long wheelRevolutions = uint32(value, offset);
				final int lastWheelEventTime = uint16(value, offset + 4);
				offset += 6;
				Logger.a(mLogSession, "Wheel revolutions: " + wheelRevolutions + ", last wheel event time: " + lastWheelEventTime);
				mCallbacks.onWheelMeasurementReceived(gatt.getDevice(), wheelRevolutions, lastWheelEventTime);
			}
			if (crankData) {
				final int crankRevolutions = uint16(value, offset);
				final int lastCrankEventTime = uint16(value, offset + 2);
				Logger.a(mLogSession, "Crank revolutions: " + crankRevolutions + ", last crank event time: " + lastCrankEventTime);
				mCallbacks.onCrankMeasurementReceived(gatt.getDevice(), crankRevolutions, lastCrankEventTime);
			}
		}

		@Override
		protected void onDeviceDisconnected() {
			mCSCMeasurementCharacteristic = null;
		}
	};

	private static int uint16(final byte[] value, final int offset) {
		// Little-endian: the bytes 0x34, 0x12 give 0x1234 = 4660.
		return (value[offset] & 0xFF) | ((value[offset + 1] & 0xFF) << 8);
	}

	private static long uint32(final byte[] value, final int offset) {
		// The high word is widened to long before the shift, so 0xFFFF and 0xFFFF give 4294967295
		// rather than a negative int.
		return (uint16(value, offset) & 0xFFFFL) | ((long) uint16(value, offset + 2) << 16);
	}
}
