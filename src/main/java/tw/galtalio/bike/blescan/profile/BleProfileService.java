/*
 * Each start request that names a device turns into a GATT link held by the manager from
 * initializeManager, and each manager callback becomes a local broadcast that activities in the
 * app listen for. onCreate must run before any start, because onStartCommand and onDestroy use the
 * manager and the binder it creates. The current device and log session are shared with bound
 * activities through LocalBinder, which reads the service's fields each time it is called.
 * Starting again with the address already in use keeps the link as it is, while a new address
 * connects the same manager to the new device.
 */
package tw.galtalio.bike.blescan.profile;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import no.nordicsemi.android.log.ILogSession;
import no.nordicsemi.android.log.Logger;

/**
 * A started and bound service that holds one profile link. The start intent names the device
 * (EXTRA_DEVICE_ADDRESS, EXTRA_DEVICE_NAME, optional EXTRA_LOG_URI); the service connects its
 * manager to it and sends every manager event as a local broadcast carrying EXTRA_DEVICE.
 * The link is closed when the service is destroyed.
 */
public abstract class BleProfileService extends Service implements BleManagerCallbacks {

	public static final String BROADCAST_CONNECTION_STATE = "no.nordicsemi.android.nrftoolbox.BROADCAST_CONNECTION_STATE";
	public static final String BROADCAST_SERVICES_DISCOVERED = "no.nordicsemi.android.nrftoolbox.BROADCAST_SERVICES_DISCOVERED";
	public static final String BROADCAST_DEVICE_READY = "no.nordicsemi.android.nrftoolbox.DEVICE_READY";
	public static final String BROADCAST_BOND_STATE = "no.nordicsemi.android.nrftoolbox.BROADCAST_BOND_STATE";
	public static final String BROADCAST_BATTERY_LEVEL = "no.nordicsemi.android.nrftoolbox.BROADCAST_BATTERY_LEVEL";
	public static final String BROADCAST_ERROR = "no.nordicsemi.android.nrftoolbox.BROADCAST_ERROR";

	public static final String EXTRA_DEVICE_ADDRESS = "no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE_ADDRESS";
	public static final String EXTRA_DEVICE_NAME = "no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE_NAME";
	public static final String EXTRA_LOG_URI = "no.nordicsemi.android.nrftoolbox.EXTRA_LOG_URI";
	public static final String EXTRA_DEVICE = "no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE";
	public static final String EXTRA_CONNECTION_STATE = "no.nordicsemi.android.nrftoolbox.EXTRA_CONNECTION_STATE";
	public static final String EXTRA_SERVICE_PRIMARY = "no.nordicsemi.android.nrftoolbox.EXTRA_SERVICE_PRIMARY";
	public static final String EXTRA_SERVICE_SECONDARY = "no.nordicsemi.android.nrftoolbox.EXTRA_SERVICE_SECONDARY";
	public static final String EXTRA_BOND_STATE = "no.nordicsemi.android.nrftoolbox.EXTRA_BOND_STATE";
	public static final String EXTRA_BATTERY_LEVEL = "no.nordicsemi.android.nrftoolbox.EXTRA_BATTERY_LEVEL";
	public static final String EXTRA_ERROR_MESSAGE = "no.nordicsemi.android.nrftoolbox.EXTRA_ERROR_MESSAGE";
	public static final String EXTRA_ERROR_CODE = "no.nordicsemi.android.nrftoolbox.EXTRA_ERROR_CODE";

	/**
	 * Link loss (-1) and disconnected (0) are kept apart so receivers can tell a dropped link from
	 * one the app asked to close.
	 */
	public static final int STATE_LINK_LOSS = -1;
	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_CONNECTED = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_DISCONNECTING = 3;

	/**
	 * Created once in onCreate and reused for every device named by a start request.
	 */
	private BleManager<? extends BleManagerCallbacks> mBleManager;
	/**
	 * Null until a start request with an address succeeds, and again after onDestroy;
	 * onStartCommand compares its address to skip repeated starts.
	 */
	private BluetoothDevice mBluetoothDevice;
	private String mDeviceName;
	private ILogSession mLogSession;
	private boolean mActivityIsChangingConfiguration;
	/**
	 * Made once, so every bind and rebind hands out the same instance.
	 */
	private IBinder mBinder;

	/** What bound activities get from onBind. */
	public class LocalBinder extends Binder {
		public BluetoothDevice getBluetoothDevice() {
			return mBluetoothDevice;
		}

		public ILogSession getLogSession() {
			return mLogSession;
		}

		public boolean isConnected() {
			// Reports false while there is no manager, instead of failing.
			return mBleManager != null && mBleManager.isConnected();
		}

		/** Told by the activity before it unbinds, whether it is only being recreated. */
		public void setActivityIsChangingConfiguration(final boolean changing) {
			mActivityIsChangingConfiguration = changing;
		}
	}

	/** Makes the binder; subclasses return their own LocalBinder subclass. */
	protected LocalBinder getBinder() {
		return new LocalBinder();
	}

	/** Returns the profile manager with this service set as its callbacks. */
	protected abstract BleManager<? extends BleManagerCallbacks> initializeManager();

	@Override
	public void onCreate() {
		super.onCreate();
		// The binder is made before the manager, so a subclass getBinder that runs here still sees
		// mBleManager as null.
		mBinder = getBinder();
		mBleManager = initializeManager();
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(final Intent intent) {
		// true: a later bind gets onRebind
		return true;
	}

	@Override
	public void onRebind(final Intent intent) {
		// nothing to do, the binder stays the same
	}

	/**
	 * Connects to the device named in the intent. A second start for the device already in use
	 * changes nothing.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// A null intent or one without an address cannot name a device, so this start is dropped.
		final String address = intent != null ? intent.getStringExtra(EXTRA_DEVICE_ADDRESS) : null;
		if (address == null) {
			// stopSelf(startId) stops the service only if no later start request has arrived since
			// this one.
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		// Same address as the current device: the existing link and log session are kept and
		// nothing is reconnected.
		if (mBluetoothDevice != null && address.equals(mBluetoothDevice.getAddress()))
			return START_REDELIVER_INTENT;

		// A new log session is opened for each new device; it is null when the intent carries no
		// log URI.
		final Uri logUri = intent.getParcelableExtra(EXTRA_LOG_URI);
		mLogSession = logUri != null ? Logger.openSession(getApplicationContext(), logUri) : null;
		// Handing the session to the manager makes its own log lines go into the same session.
		mBleManager.mLogSession = mLogSession;
		mDeviceName = intent.getStringExtra(EXTRA_DEVICE_NAME);

		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		// The adapter is null on hardware without Bluetooth; the request then stops like a missing
		// address.
		final BluetoothAdapter adapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
		if (adapter == null) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		// getRemoteDevice rejects a malformed address with an IllegalArgumentException, so the
		// address must use the colon-separated form.
		mBluetoothDevice = adapter.getRemoteDevice(address);
		Logger.i(mLogSession, "Service started for " + mDeviceName + " (" + address + ")");
		// The outcome arrives later through the callbacks below, each of which is sent on as a
		// broadcast.
		mBleManager.connect(mBluetoothDevice);
		// With START_REDELIVER_INTENT, a service killed by the system is restarted with this same
		// intent and reconnects to the device.
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The link is disconnected first and then closed, so the GATT client is released only
		// after the link is told to end.
		mBleManager.disconnect();
		mBleManager.close();
		Logger.i(mLogSession, "Service destroyed");
		mBluetoothDevice = null;
		mLogSession = null;
	}

	/** A local broadcast with EXTRA_DEVICE set to the device. */
	protected Intent newBroadcast(final String action, final BluetoothDevice device) {
		final Intent broadcast = new Intent(action);
		// Receivers can read the device back from EXTRA_DEVICE to tell which sensor an event
		// belongs to.
		broadcast.putExtra(EXTRA_DEVICE, device);
		return broadcast;
	}

	protected void sendLocalBroadcast(final Intent broadcast) {
		// Local broadcasts stay inside the app's process and reach only receivers registered with
		// the same LocalBroadcastManager.
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	private void sendConnectionState(final BluetoothDevice device, final int state) {
		final Intent broadcast = newBroadcast(BROADCAST_CONNECTION_STATE, device);
		broadcast.putExtra(EXTRA_CONNECTION_STATE, state);
		sendLocalBroadcast(broadcast);
	}

	private void sendServicesDiscovered(final BluetoothDevice device, final boolean primary, final boolean secondary) {
		final Intent broadcast = newBroadcast(BROADCAST_SERVICES_DISCOVERED, device);
		broadcast.putExtra(EXTRA_SERVICE_PRIMARY, primary);
		broadcast.putExtra(EXTRA_SERVICE_SECONDARY, secondary);
		sendLocalBroadcast(broadcast);
	}

	private void sendBondState(final BluetoothDevice device, final int state) {
		final Intent broadcast = newBroadcast(BROADCAST_BOND_STATE, device);
		broadcast.putExtra(EXTRA_BOND_STATE, state);
		sendLocalBroadcast(broadcast);
	}

	@Override
	public void onDeviceConnecting(final BluetoothDevice device) {
		sendConnectionState(device, STATE_CONNECTING);
	}

	@Override
	public void onDeviceConnected(final BluetoothDevice device) {
		sendConnectionState(device, STATE_CONNECTED);
	}

	@Override
	public void onDeviceDisconnecting(final BluetoothDevice device) {
		sendConnectionState(device, STATE_DISCONNECTING);
	}

	@Override
	public void onDeviceDisconnected(final BluetoothDevice device) {
		sendConnectionState(device, STATE_DISCONNECTED);
	}

	@Override
	public void onLinklossOccur(final BluetoothDevice device) {
		sendConnectionState(device, STATE_LINK_LOSS);
	}

	@Override
	public void onServicesDiscovered(final BluetoothDevice device, final boolean optionalServicesFound) {
		// This callback comes only once the required service is found, so primary is always true
		// and secondary carries the optional flag.
		sendServicesDiscovered(device, true, optionalServicesFound);
	}

	@Override
	public void onDeviceReady(final BluetoothDevice device) {
		sendLocalBroadcast(newBroadcast(BROADCAST_DEVICE_READY, device));
	}

	@Override
	public void onDeviceNotSupported(final BluetoothDevice device) {
		// An unsupported device is reported as a services-discovered broadcast with both flags
		// false, so receivers handle a single action for both cases.
		sendServicesDiscovered(device, false, false);
	}

	@Override
	public boolean shouldEnableBatteryLevelNotifications(final BluetoothDevice device) {
		// Returning false means the manager is not asked to turn on battery notifications, so
		// battery broadcasts depend on values the manager reports by other means.
		return false;
	}

	@Override
	public void onBatteryValueReceived(final BluetoothDevice device, final int value) {
		final Intent broadcast = newBroadcast(BROADCAST_BATTERY_LEVEL, device);
		broadcast.putExtra(EXTRA_BATTERY_LEVEL, value);
		sendLocalBroadcast(broadcast);
	}

	@Override
	public void onBondingRequired(final BluetoothDevice device) {
		// Bond events use the platform's BOND_BONDING and BOND_BONDED values, so receivers can
		// compare them with BluetoothDevice constants.
		sendBondState(device, BluetoothDevice.BOND_BONDING);
	}

	@Override
	public void onBonded(final BluetoothDevice device) {
		sendBondState(device, BluetoothDevice.BOND_BONDED);
	}

	@Override
	public void onError(final BluetoothDevice device, final String message, final int errorCode) {
		// Message and GATT status are passed on unchanged, one broadcast per error.
		final Intent broadcast = newBroadcast(BROADCAST_ERROR, device);
		broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast.putExtra(EXTRA_ERROR_CODE, errorCode);
		sendLocalBroadcast(broadcast);
	}
}
