package tw.galtalio.bike.blescan.profile;

import android.bluetooth.BluetoothDevice;

/**
 * Events of a {@link BleManager}, delivered on the main thread.
 */
public interface BleManagerCallbacks {

	/** connect() was called; the link is being set up. */
	void onDeviceConnecting(BluetoothDevice device);

	/** The link is up; service discovery starts. */
	void onDeviceConnected(BluetoothDevice device);

	/** disconnect() was called; the link is being taken down. */
	void onDeviceDisconnecting(BluetoothDevice device);

	/** The link is down after the app asked for it with disconnect(). */
	void onDeviceDisconnected(BluetoothDevice device);

	/** The link went down without the app asking for it. */
	void onLinklossOccur(BluetoothDevice device);

	/** The required service was found; optionalServicesFound tells about the optional one. */
	void onServicesDiscovered(BluetoothDevice device, boolean optionalServicesFound);

	/** All initialization requests are done; the device can be used. */
	void onDeviceReady(BluetoothDevice device);

	boolean shouldEnableBatteryLevelNotifications(BluetoothDevice device);

	void onBatteryValueReceived(BluetoothDevice device, int value);

	void onBondingRequired(BluetoothDevice device);

	void onBonded(BluetoothDevice device);

	/** A GATT operation or the connection failed; errorCode is the GATT status. */
	void onError(BluetoothDevice device, String message, int errorCode);

	/** The device lacks the required service; the manager disconnects it. */
	void onDeviceNotSupported(BluetoothDevice device);
}
