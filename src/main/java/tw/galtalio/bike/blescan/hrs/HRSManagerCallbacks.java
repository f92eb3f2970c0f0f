package tw.galtalio.bike.blescan.hrs;

import android.bluetooth.BluetoothDevice;

import tw.galtalio.bike.blescan.profile.BleManagerCallbacks;

/** Heart Rate profile events. */
public interface HRSManagerCallbacks extends BleManagerCallbacks {

	/** The Body Sensor Location was read; position is its name from R.array.hrs_locations. */
	void onHRSensorPositionFound(BluetoothDevice device, String position);

	/** A heart rate measurement arrived, in beats per minute. */
	void onHRValueReceived(BluetoothDevice device, int value);
}
