/*
 * Adds two hooks to the base BLE callbacks that pass raw characteristic bytes on: one for
 * notifications, one for read responses.
 */
package tw.galtalio.bike.blescan.tbd;

import android.bluetooth.BluetoothDevice;

import tw.galtalio.bike.blescan.profile.BleManagerCallbacks;

public interface TBDManagerCallbacks extends BleManagerCallbacks {

	void onValueDataReceived(BluetoothDevice device, byte[] data);
	void onValueDataReaded(BluetoothDevice device, byte[] data);

}
