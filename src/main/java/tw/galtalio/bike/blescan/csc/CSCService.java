package tw.galtalio.bike.blescan.csc;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import tw.galtalio.bike.blescan.ConfigInfo;
import tw.galtalio.bike.blescan.profile.BleManager;
import tw.galtalio.bike.blescan.profile.BleManagerCallbacks;
import tw.galtalio.bike.blescan.profile.BleProfileService;

/**
 * Holds the link to a Cycling Speed and Cadence sensor and turns its counters into speed,
 * distance and cadence broadcasts.
 * <p>
 * Each broadcast compares a reading with the one before it: the first wheel or crank reading
 * only sets the baseline, and a reading whose event time equals the previous one (no new
 * revolution since) is skipped. Differences are taken modulo 2^32 for wheel revolutions and
 * modulo 2^16 for crank revolutions and event times (1/1024 s).
 */
public class CSCService extends BleProfileService implements CSCManagerCallbacks {
	public static final String BROADCAST_WHEEL_DATA = "no.nordicsemi.android.nrftoolbox.csc.BROADCAST_WHEEL_DATA";
	/** Speed in m/s (float). */
	public static final String EXTRA_SPEED = "no.nordicsemi.android.nrftoolbox.csc.EXTRA_SPEED";
	/** Distance in m since the service started (float). */
	public static final String EXTRA_DISTANCE = "no.nordicsemi.android.nrftoolbox.csc.EXTRA_DISTANCE";
	/** Distance in m of all the sensor's wheel revolutions (float). */
	public static final String EXTRA_TOTAL_DISTANCE = "no.nordicsemi.android.nrftoolbox.csc.EXTRA_TOTAL_DISTANCE";

	public static final String BROADCAST_CRANK_DATA = "no.nordicsemi.android.nrftoolbox.csc.BROADCAST_CRANK_DATA";
	/** Wheel revolutions per crank revolution over the interval, 0 when unknown (float). */
	public static final String EXTRA_GEAR_RATIO = "no.nordicsemi.android.nrftoolbox.csc.EXTRA_GEAR_RATIO";
	/** Cadence in rpm (int). */
	public static final String EXTRA_CADENCE = "no.nordicsemi.android.nrftoolbox.csc.EXTRA_CADENCE";

	public static final String BROADCAST_CSC_TYPE = "no.nordicsemi.android.nrftoolbox.csc.BROADCAST_CSC_TYPE";
	/** ConfigInfo.DEVICE_CSC, DEVICE_SPEED or DEVICE_CADENCE (int). */
	public static final String EXTRA_TYPE = "no.nordicsemi.android.nrftoolbox.csc.EXTRA_TYPE";

	/** Wheel circumference in mm; set before the service is started. */
	public static int m_circumference = 2040;

	private long mFirstWheelRevolutions = -1;
	private long mLastWheelRevolutions = -1;
	private int mLastWheelEventTime = -1;
	private int mLastCrankRevolutions = -1;
	private int mLastCrankEventTime = -1;
	/** Wheel revolutions at the last crank reading, for the gear ratio; -1 when unknown. */
	private long mWheelRevolutionsAtLastCrank = -1;

	/** The binder of this service. */
	public class CSCBinder extends LocalBinder {
	}

	@Override
	protected LocalBinder getBinder() {
		return new CSCBinder();
	}

	@Override
	protected BleManager<? extends BleManagerCallbacks> initializeManager() {
		final CSCManager manager = new CSCManager(this);
		manager.setGattCallbacks(this);
		return manager;
	}

	@Override
	public void onSensorTypeFound(final BluetoothDevice device, final boolean wheelData, final boolean crankData) {
		final int type;
		if (wheelData && crankData)
			type = ConfigInfo.DEVICE_CSC;
		else if (wheelData)
			type = ConfigInfo.DEVICE_SPEED;
		else if (crankData)
			type = ConfigInfo.DEVICE_CADENCE;
		else
			return;
		final Intent broadcast = newBroadcast(BROADCAST_CSC_TYPE, device);
		broadcast.putExtra(EXTRA_TYPE, type);
		sendLocalBroadcast(broadcast);
	}

	@Override
	public void onWheelMeasurementReceived(final BluetoothDevice device, final long wheelRevolutions, final int lastWheelEventTime) {
		if (mLastWheelRevolutions < 0) {
			mFirstWheelRevolutions = wheelRevolutions;
			mLastWheelRevolutions = wheelRevolutions;
			mLastWheelEventTime = lastWheelEventTime;
			return;
		}
		final int timeDifference = (lastWheelEventTime - mLastWheelEventTime) & 0xFFFF;
		if (timeDifference == 0)
			return;
		final long revolutionsDifference = (wheelRevolutions - mLastWheelRevolutions) & 0xFFFFFFFFL;
		mLastWheelRevolutions = wheelRevolutions;
		mLastWheelEventTime = lastWheelEventTime;

		final float circumference = m_circumference / 1000.0f; // m
		final float speed = revolutionsDifference * circumference * 1024.0f / timeDifference;
		final float distance = ((wheelRevolutions - mFirstWheelRevolutions) & 0xFFFFFFFFL) * circumference;
		final float totalDistance = wheelRevolutions * circumference;

		final Intent broadcast = newBroadcast(BROADCAST_WHEEL_DATA, device);
		broadcast.putExtra(EXTRA_SPEED, speed);
		broadcast.putExtra(EXTRA_DISTANCE, distance);
		broadcast.putExtra(EXTRA_TOTAL_DISTANCE, totalDistance);
		sendLocalBroadcast(broadcast);
	}

	@Override
	public void onCrankMeasurementReceived(final BluetoothDevice device, final int crankRevolutions, final int lastCrankEventTime) {
		if (mLastCrankRevolutions < 0) {
			mLastCrankRevolutions = crankRevolutions;
			mLastCrankEventTime = lastCrankEventTime;
			mWheelRevolutionsAtLastCrank = mLastWheelRevolutions;
			return;
		}
		final int timeDifference = (lastCrankEventTime - mLastCrankEventTime) & 0xFFFF;
		if (timeDifference == 0)
			return;
		final int crankDifference = (crankRevolutions - mLastCrankRevolutions) & 0xFFFF;
		final int cadence = Math.round(crankDifference * 60.0f * 1024.0f / timeDifference);

		float gearRatio = 0.0f;
		if (crankDifference > 0 && mWheelRevolutionsAtLastCrank >= 0 && mLastWheelRevolutions >= 0)
			gearRatio = ((mLastWheelRevolutions - mWheelRevolutionsAtLastCrank) & 0xFFFFFFFFL) / (float) crankDifference;

		mLastCrankRevolutions = crankRevolutions;
		mLastCrankEventTime = lastCrankEventTime;
		mWheelRevolutionsAtLastCrank = mLastWheelRevolutions;

		final Intent broadcast = newBroadcast(BROADCAST_CRANK_DATA, device);
		broadcast.putExtra(EXTRA_CADENCE, cadence);
		broadcast.putExtra(EXTRA_GEAR_RATIO, gearRatio);
		sendLocalBroadcast(broadcast);
	}
}
