package tw.galtalio.bike.blescan.profile;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Deque;
import java.util.LinkedList;
import java.util.UUID;

import no.nordicsemi.android.log.ILogSession;
import no.nordicsemi.android.log.Logger;

/**
 * One GATT link to one device and the work on it.
 * <p>
 * Flow: {@link #connect} opens the link; once it is up, services are discovered. Without the
 * profile's required service the device is reported as not supported and disconnected. Otherwise
 * the requests from {@link BleManagerGattCallback#initGatt} run one at a time, then
 * {@link BleManagerCallbacks#onDeviceReady} is called. Writes and reads asked for later through
 * {@link #writeCharacteristic} and {@link #readCharacteristic} wait in a queue and are started one
 * at a time, each after the answer to the one before.
 * <p>
 * Every GATT callback is handed to the main thread before it is handled, so the profile hooks and
 * all calls to {@link #mCallbacks} run on the main thread, never inside a call into
 * {@link BluetoothGatt}.
 */
public abstract class BleManager<E extends BleManagerCallbacks> {

	/** Client Characteristic Configuration descriptor. */
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	protected E mCallbacks;
	/** Log session of the log library; may stay null, Logger then does nothing. */
	protected ILogSession mLogSession;

	private BluetoothGatt mBluetoothGatt;
	private BluetoothDevice mBluetoothDevice;
	private boolean mConnected;
	/** True after disconnect() until the next connect(). */
	private boolean mUserDisconnected;
	/** True once the init queue has run and onDeviceReady was reported. */
	private boolean mDeviceReady;
	/** Requests from initGatt still to run; null when none are pending. */
	private Deque<Request> mInitQueue;
	private final LinkedList<Request> mOperationQueue = new LinkedList<Request>();
	/** True while a started request waits for its answer. */
	private boolean mOperationInProgress;

	public BleManager(final Context context) {
		mContext = context;
	}

	protected Context getContext() {
		return mContext;
	}

	public void setGattCallbacks(final E callbacks) {
		mCallbacks = callbacks;
	}

	/** The callback object of the profile; the same object every time. */
	protected abstract BleManagerGattCallback getGattCallback();

	/**
	 * Opens a link to the device. A link to another device, or a dead one, is closed first. When
	 * the device is already connected nothing is reopened: onDeviceConnected (and onDeviceReady
	 * when initialization is done) are reported again to the current callbacks.
	 */
	public void connect(final BluetoothDevice device) {
		if (mBluetoothGatt != null && mConnected && device.equals(mBluetoothDevice)) {
			mUserDisconnected = false;
			mCallbacks.onDeviceConnected(device);
			if (mDeviceReady)
				mCallbacks.onDeviceReady(device);
			return;
		}
		if (mBluetoothGatt != null)
			close();

		mBluetoothDevice = device;
		mUserDisconnected = false;
		Logger.v(mLogSession, "Connecting to " + device.getAddress());
		mCallbacks.onDeviceConnecting(device);
		mBluetoothGatt = device.connectGatt(mContext, false, getGattCallback());
	}

	/**
	 * Asks for the link to be taken down. The callbacks get onDeviceDisconnected when it is down,
	 * unless close() comes first.
	 */
	public void disconnect() {
		if (mBluetoothGatt == null)
			return;
		mUserDisconnected = true;
		if (mConnected) {
			Logger.v(mLogSession, "Disconnecting...");
			mCallbacks.onDeviceDisconnecting(mBluetoothDevice);
		}
		mBluetoothGatt.disconnect();
	}

	/** Closes the GATT client and forgets it; pending requests are dropped. */
	public void close() {
		if (mConnected)
			getGattCallback().onDeviceDisconnected();
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
		mConnected = false;
		resetQueues();
	}

	public boolean isConnected() {
		return mConnected;
	}

	/**
	 * Queues a write of the characteristic's current value. The value is copied now, so the
	 * caller may set the next value on the same characteristic right away.
	 *
	 * @return false when there is no connection or no characteristic
	 */
	protected boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic) {
		if (characteristic == null || !mConnected)
			return false;
		final byte[] value = characteristic.getValue();
		enqueue(Request.newWriteRequest(characteristic, value != null ? value.clone() : null));
		return true;
	}

	/**
	 * Queues a read; the answer goes to {@link BleManagerGattCallback#onCharacteristicRead(BluetoothGatt, BluetoothGattCharacteristic)}.
	 *
	 * @return false when there is no connection or no characteristic
	 */
	protected boolean readCharacteristic(final BluetoothGattCharacteristic characteristic) {
		if (characteristic == null || !mConnected)
			return false;
		enqueue(Request.newReadRequest(characteristic));
		return true;
	}

	private void enqueue(final Request request) {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				mOperationQueue.add(request);
				nextRequest();
			}
		});
	}

	private void resetQueues() {
		mInitQueue = null;
		mOperationQueue.clear();
		mOperationInProgress = false;
		mDeviceReady = false;
	}

	/**
	 * Starts the next request unless one is waiting for its answer: first the init queue, then
	 * (once onDeviceReady was reported) the operation queue. Safe to re-enter: a callback called
	 * from here that queues more work finds mOperationInProgress set or starts that work itself.
	 */
	private void nextRequest() {
		while (!mOperationInProgress && mBluetoothGatt != null && mConnected) {
			final Request request;
			if (mInitQueue != null) {
				request = mInitQueue.poll();
				if (request == null) {
					mInitQueue = null;
					mDeviceReady = true;
					Logger.i(mLogSession, "Device ready");
					mCallbacks.onDeviceReady(mBluetoothDevice);
					continue;
				}
			} else if (mDeviceReady) {
				request = mOperationQueue.poll();
				if (request == null)
					return;
			} else {
				return;
			}
			mOperationInProgress = true;
			if (!execute(mBluetoothGatt, request)) {
				Logger.w(mLogSession, "Request could not be started: " + request.type + " "
						+ (request.characteristic != null ? request.characteristic.getUuid() : null));
				mOperationInProgress = false;
			}
		}
	}

	/** @return true when the request was started and an answer will come */
	private boolean execute(final BluetoothGatt gatt, final Request request) {
		final BluetoothGattCharacteristic characteristic = request.characteristic;
		if (characteristic == null)
			return false;
		switch (request.type) {
			case ENABLE_NOTIFICATIONS: {
				if (!gatt.setCharacteristicNotification(characteristic, true))
					Logger.w(mLogSession, "setCharacteristicNotification failed for " + characteristic.getUuid());
				final BluetoothGattDescriptor descriptor = characteristic
						.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
				if (descriptor == null)
					return false;
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				Logger.v(mLogSession, "Enabling notifications for " + characteristic.getUuid());
				return gatt.writeDescriptor(descriptor);
			}
			case READ:
				return gatt.readCharacteristic(characteristic);
			case WRITE:
				characteristic.setValue(request.value);
				return gatt.writeCharacteristic(characteristic);
			default:
				return false;
		}
	}

	/** The answer to the running request arrived: start the next one. */
	private void onRequestCompleted() {
		mOperationInProgress = false;
		nextRequest();
	}

	private void runOnMainThread(final Runnable runnable) {
		if (Looper.myLooper() == Looper.getMainLooper())
			runnable.run();
		else
			mHandler.post(runnable);
	}

	/** One GATT operation waiting in a queue. */
	protected static final class Request {
		private enum Type {
			ENABLE_NOTIFICATIONS, READ, WRITE
		}

		private final Type type;
		private final BluetoothGattCharacteristic characteristic;
		private final byte[] value;

		private Request(final Type type, final BluetoothGattCharacteristic characteristic, final byte[] value) {
			this.type = type;
			this.characteristic = characteristic;
			this.value = value;
		}

		/** Enables notifications locally and writes the Client Characteristic Configuration descriptor. */
		public static Request newEnableNotificationsRequest(final BluetoothGattCharacteristic characteristic) {
			return new Request(Type.ENABLE_NOTIFICATIONS, characteristic, null);
		}

		public static Request newReadRequest(final BluetoothGattCharacteristic characteristic) {
			return new Request(Type.READ, characteristic, null);
		}

		private static Request newWriteRequest(final BluetoothGattCharacteristic characteristic, final byte[] value) {
			return new Request(Type.WRITE, characteristic, value);
		}
	}

	/**
	 * The profile's GATT callback. The Android callbacks below are final: each is passed to the
	 * main thread and handled there; profiles implement the abstract hooks. Events of a GATT
	 * client that has been closed or replaced are ignored.
	 */
	protected abstract class BleManagerGattCallback extends BluetoothGattCallback {

		/** The requests to run after service discovery, in order. May return null for none. */
		protected abstract Deque<Request> initGatt(BluetoothGatt gatt);

		/** Looks up the profile's service and characteristics; false means not supported. */
		protected abstract boolean isRequiredServiceSupported(BluetoothGatt gatt);

		/** Called after isRequiredServiceSupported returned true. */
		protected boolean isOptionalServiceSupported(final BluetoothGatt gatt) {
			return false;
		}

		/** The link is gone: forget the characteristics. */
		protected abstract void onDeviceDisconnected();

		/** A successful read answer; the characteristic holds the value read. */
		protected void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
			// empty default
		}

		/** A notification; the characteristic holds the value received. */
		protected void onCharacteristicNotified(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
			// empty default
		}

		@Override
		public final void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (gatt != mBluetoothGatt)
						return;
					final BluetoothDevice device = mBluetoothDevice;
					if (newState == BluetoothProfile.STATE_CONNECTED) {
						mConnected = true;
						Logger.i(mLogSession, "Connected to " + device.getAddress());
						mCallbacks.onDeviceConnected(device);
						if (!gatt.discoverServices())
							Logger.w(mLogSession, "Service discovery could not be started");
					} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
						final boolean wasConnected = mConnected;
						mConnected = false;
						resetQueues();
						onDeviceDisconnected();
						Logger.i(mLogSession, "Disconnected (status " + status + ")");
						if (mUserDisconnected)
							mCallbacks.onDeviceDisconnected(device);
						else if (wasConnected)
							mCallbacks.onLinklossOccur(device);
						else
							mCallbacks.onError(device, "Error on connection state change", status);
					}
				}
			});
		}

		@Override
		public final void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (gatt != mBluetoothGatt || !mConnected)
						return;
					final BluetoothDevice device = mBluetoothDevice;
					if (status != BluetoothGatt.GATT_SUCCESS) {
						mCallbacks.onError(device, "Error on discovering services", status);
						return;
					}
					Logger.i(mLogSession, "Services discovered");
					if (isRequiredServiceSupported(gatt)) {
						mCallbacks.onServicesDiscovered(device, isOptionalServiceSupported(gatt));
						final Deque<Request> requests = initGatt(gatt);
						mInitQueue = requests != null ? requests : new LinkedList<Request>();
						nextRequest();
					} else {
						Logger.w(mLogSession, "Device is not supported");
						mCallbacks.onDeviceNotSupported(device);
						disconnect();
					}
				}
			});
		}

		@Override
		public final void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (gatt != mBluetoothGatt)
						return;
					if (status != BluetoothGatt.GATT_SUCCESS)
						mCallbacks.onError(mBluetoothDevice, "Error on writing descriptor", status);
					onRequestCompleted();
				}
			});
		}

		@Override
		public final void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
			final byte[] value = copyValue(characteristic);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (gatt != mBluetoothGatt)
						return;
					if (status == BluetoothGatt.GATT_SUCCESS) {
						characteristic.setValue(value);
						onCharacteristicRead(gatt, characteristic);
					} else {
						mCallbacks.onError(mBluetoothDevice, "Error on reading characteristic", status);
					}
					onRequestCompleted();
				}
			});
		}

		@Override
		public final void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (gatt != mBluetoothGatt)
						return;
					if (status != BluetoothGatt.GATT_SUCCESS)
						mCallbacks.onError(mBluetoothDevice, "Error on writing characteristic", status);
					onRequestCompleted();
				}
			});
		}

		@Override
		public final void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
			// The value is copied now: a later notification may overwrite it before this runs.
			final byte[] value = copyValue(characteristic);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (gatt != mBluetoothGatt)
						return;
					characteristic.setValue(value);
					onCharacteristicNotified(gatt, characteristic);
				}
			});
		}

		private byte[] copyValue(final BluetoothGattCharacteristic characteristic) {
			final byte[] value = characteristic.getValue();
			return value != null ? value.clone() : null;
		}
	}
}
