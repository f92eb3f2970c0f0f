package tw.galtalio.bike.blescan.profile;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import java.util.UUID;

/**
 * Base of the screens that hold one profile link of their own (the heart-rate link). onCreate
 * takes the manager from {@link #initializeManager()}, which also sets the callbacks, and then
 * builds the screen in {@link #onCreateView(Bundle)}. The manager may be shared between screens,
 * so the link is not closed when the screen goes; {@link #onDeviceDisconnected} closes it.
 */
public abstract class BleProfileActivity extends FragmentActivity implements BleManagerCallbacks {
	private static final String TAG = "BleProfileActivity";

	private BleManager<? extends BleManagerCallbacks> mBleManager;
	/** The device given to onDeviceSelected, the one the manager is linked to. */
	private BluetoothDevice mSelectedDevice;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBleManager = initializeManager();
		onCreateView(savedInstanceState);
	}

	/** Returns the profile manager with this activity set as its callbacks. */
	protected abstract BleManager<? extends BleManagerCallbacks> initializeManager();

	/** Builds the screen (setContentView and the rest). */
	protected abstract void onCreateView(final Bundle savedInstanceState);

	/** UUID of the service the scanner should look for. */
	protected abstract UUID getFilterUUID();

	/** String resource of the name shown while no device is connected. */
	protected abstract int getDefaultDeviceName();

	/** String resource of the profile's about text. */
	protected abstract int getAboutTextId();

	/** Puts the views back to their no-device state; called when the link is closed. */
	protected void setDefaultUI() {
		// empty default implementation
	}

	/** Connects the manager to the chosen device. */
	public void onDeviceSelected(final BluetoothDevice device, final String name) {
		mSelectedDevice = device;
		mBleManager.connect(device);
	}

	protected boolean isDeviceConnected() {
		return mBleManager != null && mBleManager.isConnected();
	}

	/**
	 * Ends the manager's link: disconnects (when still connected) and closes it. Subclasses also
	 * get other devices' disconnections here (from services and other managers); those leave the
	 * manager's link alone.
	 */
	@Override
	public void onDeviceDisconnected(final BluetoothDevice device) {
		if (mBleManager == null || (mSelectedDevice != null && device != null && !mSelectedDevice.equals(device)))
			return;
		mBleManager.disconnect();
		mBleManager.close();
		setDefaultUI();
	}

	@Override
	public void onDeviceConnecting(final BluetoothDevice device) {
		// empty default implementation
	}

	@Override
	public void onDeviceConnected(final BluetoothDevice device) {
		// empty default implementation
	}

	@Override
	public void onDeviceDisconnecting(final BluetoothDevice device) {
		// empty default implementation
	}

	@Override
	public void onLinklossOccur(final BluetoothDevice device) {
		// empty default implementation
	}

	@Override
	public void onServicesDiscovered(final BluetoothDevice device, final boolean optionalServicesFound) {
		// empty default implementation
	}

	@Override
	public void onDeviceReady(final BluetoothDevice device) {
		// empty default implementation
	}

	@Override
	public boolean shouldEnableBatteryLevelNotifications(final BluetoothDevice device) {
		return false;
	}

	@Override
	public void onBatteryValueReceived(final BluetoothDevice device, final int value) {
		// empty default implementation
	}

	@Override
	public void onBondingRequired(final BluetoothDevice device) {
		// empty default implementation
	}

	@Override
	public void onBonded(final BluetoothDevice device) {
		// empty default implementation
	}

	@Override
	public void onError(final BluetoothDevice device, final String message, final int errorCode) {
		Log.w(TAG, "Error: " + message + " (" + errorCode + ")");
	}

	@Override
	public void onDeviceNotSupported(final BluetoothDevice device) {
		// empty default implementation; the manager disconnects the device
	}
}
