package tw.galtalio.bike.blescan.csc;

import android.bluetooth.BluetoothDevice;

import tw.galtalio.bike.blescan.profile.BleManagerCallbacks;

/** Cycling Speed and Cadence profile events, raw values as the sensor sends them. */
public interface CSCManagerCallbacks extends BleManagerCallbacks {

	/**
	 * What the sensor sends, told once per connection on its first measurement, before the
	 * measurement's data.
	 */
	void onSensorTypeFound(BluetoothDevice device, boolean wheelData, boolean crankData);

	/**
	 * @param wheelRevolutions   cumulative wheel revolutions (uint32)
	 * @param lastWheelEventTime time of the last wheel event in 1/1024 s (uint16)
	 */
	void onWheelMeasurementReceived(BluetoothDevice device, long wheelRevolutions, int lastWheelEventTime);

	/**
	 * Comes after the wheel data of the same measurement.
	 *
	 * @param crankRevolutions   cumulative crank revolutions (uint16)
	 * @param lastCrankEventTime time of the last crank event in 1/1024 s (uint16)
	 */
	void onCrankMeasurementReceived(BluetoothDevice device, int crankRevolutions, int lastCrankEventTime);
}
