/*
 * Drives a BLE peripheral whose custom service has three characteristics, one each for notify,
 * write and read. isRequiredServiceSupported caches the three and succeeds only if the notify one
 * exists. initGatt then queues only the notification enable. Notifications and read responses are
 * logged and passed on as raw bytes to TBDManagerCallbacks. WriteCommand and ReadCommand act on
 * the cached characteristics and do nothing while those are null, which is the case after
 * onDeviceDisconnected clears them.
 */
package tw.galtalio.bike.blescan.tbd;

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

public class TBDManager extends BleManager<TBDManagerCallbacks>{
	/**
	 * Created lazily by getInstance and holding the Context of its first call; the public
	 * constructor can still make separate instances.
	 */
	private static TBDManager managerInstance;

	/** TBD service UUID */
	public final static UUID TBD_SERVCIE = UUID
			.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	/** TBD characteristic UUIDs */
	private final static UUID CHARACTERISTIC_READ = UUID
			.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	private final static UUID CHARACTERISTIC_WRITE = UUID
			.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	private final static UUID CHARACTERISTIC_NOTIFY = UUID
			.fromString("0000fff3-0000-1000-8000-00805f9b34fb");

	/**
	 * These are set only in isRequiredServiceSupported and cleared in onDeviceDisconnected.
	 */
	private BluetoothGattCharacteristic mNotifyCharacteristic,mWriteCharacteristic,mReadCharacteristic;

	/**
	 * The method is synchronized so two threads cannot each create an instance on first use.
	 */
	public static synchronized TBDManager getInstance(final Context context) {
		if (managerInstance == null) {
			managerInstance = new TBDManager(context);
		}
		return managerInstance;
	}


	public TBDManager(final Context context) {
		super(context);
	}

	@Override
	protected BleManagerGattCallback getGattCallback() {
		return mGattCallback;
	}

	/**
	 * BluetoothGatt callbacks for connection/disconnection, service discovery,
	 * receiving indication, etc
	 */
	private final BleManagerGattCallback mGattCallback = new BleManagerGattCallback() {

		@Override
		protected Deque<Request> initGatt(final BluetoothGatt gatt) {
			final LinkedList<Request> requests = new LinkedList<Request>();
			// Only notifications are enabled on connect. mNotifyCharacteristic is non-null here
			// because isRequiredServiceSupported returns true only when it was found.
			requests.add(Request
					.newEnableNotificationsRequest(mNotifyCharacteristic));
			return requests;
		}

		@Override
		protected boolean isRequiredServiceSupported(final BluetoothGatt gatt) {
			final BluetoothGattService service = gatt.getService(TBD_SERVCIE);
			// When the service is absent, the fields are left as they are: null on first use or
			// after a disconnect.
			if (service != null) {
				mNotifyCharacteristic = service
						.getCharacteristic(CHARACTERISTIC_NOTIFY);
				mWriteCharacteristic = service
						.getCharacteristic(CHARACTERISTIC_WRITE);
				mReadCharacteristic = service.getCharacteristic(CHARACTERISTIC_READ);
			}
			// Only the notify characteristic is required; the write or read characteristic may be
			// null, and the matching command then does nothing.
			return mNotifyCharacteristic != null;
		}

		@Override
		protected boolean isOptionalServiceSupported(final BluetoothGatt gatt) {
			return false;
		}

		@Override
		public void onCharacteristicRead(final BluetoothGatt gatt,
				final BluetoothGattCharacteristic characteristic) {
			Logger.a(mLogSession, "\"" +  BodySensorLocationParser.parse(characteristic)
					+ "\" received");
			// The raw value is forwarded unparsed; the parser output above is used only in the log
			// line.
			mCallbacks.onValueDataReaded(gatt.getDevice(), characteristic.getValue());
		}

		@Override
		protected void onDeviceDisconnected() {
			// After this, WriteCommand and ReadCommand do nothing until the service is found
			// again.
			mWriteCharacteristic = null;
			mNotifyCharacteristic = null;
			mReadCharacteristic = null;
		}

		@Override
		public void onCharacteristicNotified(final BluetoothGatt gatt,
				final BluetoothGattCharacteristic characteristic) {
			Logger.a(mLogSession, "\"" + HeartRateMeasurementParser.parse(characteristic)
					+ "\" received");
			mCallbacks.onValueDataReceived(gatt.getDevice(), characteristic.getValue());
		}
	};

	public void WriteCommand(byte[] bytes)
	{
		if(mWriteCharacteristic != null)
		{
			// The bytes are stored on the cached characteristic before writeCharacteristic sends
			// it.
			mWriteCharacteristic.setValue(bytes);
			writeCharacteristic(mWriteCharacteristic);
		}
	}

	public void ReadCommand(){
		if(mReadCharacteristic != null)
		{
			readCharacteristic(mReadCharacteristic);
		}
	}

	/**
	 * The location indexes the hrs_locations array, and any index at or past its end maps to the
	 * "other" string; with seven entries, 9 gives "other".
	 */
	private String getBodySensorPosition(final byte location) {
		final String[] locations = getContext().getResources()
				.getStringArray(R.array.hrs_locations);
		if (location >= locations.length)
			return getContext().getString(R.string.hrs_location_other);
		return locations[location];
	}
	/**
	 * Resolve Heart rate values format
	 *
	 * @param properties
	 *            - heart rate properties
	 * @return true if HR is in UINT16, false if in UINT8
	 */
	private boolean isHeartRateInUINT16(final byte properties) {
		// Only bit 0 of the flags byte counts: 0x01 or 0x17 give true, and 0x16 gives false.
		return ((properties & 0x01) != 0);
	}
}
