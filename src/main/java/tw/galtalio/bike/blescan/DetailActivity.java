/*
 * Runs a live workout screen for cycling or running. It connects the selected heart-rate,
 * speed/cadence or TBD sensors and polls the device location. Once per second while playing, it
 * folds the latest readings into running totals, averages and maxima, writes a sample row and
 * refreshes the five configurable tiles and the two map tiles. Sensor values arrive through local
 * broadcasts from bound services, HR and TBD manager callbacks or location polls, and these paths
 * mostly overwrite current-value fields that the one-second SportTimerTask then accumulates. MODE
 * goes from INIT to PLAY on the first play, moves between PLAY and PAUSE, and becomes STOP when
 * BackToHistoryActivity saves the summary row, closes the sensors and opens the history screen.
 * With a TBD device, its status frames drive play, pause, stop and discard.
 */
package tw.galtalio.bike.blescan;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import no.nordicsemi.android.log.ILogSession;
import no.nordicsemi.android.log.Logger;

import tw.galtalio.bike.blescan.ClassInfo.GPSInfo;
import tw.galtalio.bike.blescan.csc.CADService;
import tw.galtalio.bike.blescan.csc.CSCService;
import tw.galtalio.bike.blescan.history.HistoryActivity;
import tw.galtalio.bike.blescan.hrs.HRSManager;
import tw.galtalio.bike.blescan.hrs.HRSManagerCallbacks;
import tw.galtalio.bike.blescan.profile.BleManager;
import tw.galtalio.bike.blescan.profile.BleProfileActivity;
import tw.galtalio.bike.blescan.profile.BleProfileService;
import tw.galtalio.bike.blescan.setting.CustomerDisplayActivity;
import tw.galtalio.bike.blescan.tbd.TBDManager;
import tw.galtalio.bike.blescan.tbd.TBDManagerCallbacks;

/**
 * Serves as the HR manager callback target (through initializeManager), the TBD manager callback
 * target (set in onStart) and the map-ready callback (getMapAsync in onCreateView); the inherited
 * isDeviceConnected and onDeviceSelected carry the heart-rate link.
 */
public class DetailActivity extends BleProfileActivity implements HRSManagerCallbacks, OnMapReadyCallback, TBDManagerCallbacks {

    protected static final int REQUEST_ENABLE_BT = 2;
    private static final int MAX_HR_VALUE = 0xFFFF;
    private static final int MIN_POSITIVE_VALUE = 0;
    private static final int REFRESH_INTERVAL = 1000;
    private static final long SCAN_PERIOD = 5000;
    private static final long INTERVAL = 1000 * 60 * 1;
    private static final long FASTEST_INTERVAL = 1000 * 60 * 1;
    private static final float SMALLEST_DISPLACEMENT = 0.25F;

    static final int SUBJECT = 0;
    static final long REFRESH = 5000;

    private List<ScanFilter> filters;
    private final String  TAG = "HRSActivity";
    /**
     * Main-thread handler that posts the delayed stopScan, which ends each BLE scan SCAN_PERIOD
     * (5000 ms) after it starts.
     */
    private Handler	      mHandler  = new Handler();
    private BluetoothLeScanner mLEScanner;
    private ScanSettings   settings;
    /**
     * Latest heart rate in bpm, written by onHRValueReceived or by TBD RUN frames; it stays 0
     * until a reading arrives, and SportTimerTask adds it to the totals every tick even when it is
     * 0.
     */
    private int			  mHrmValue = 0;
    private int			  m_iMaxHeartRate = 0;
    private BluetoothAdapter mBluetoothAdapter;
    private TextView mHRSPosition;


    /**
     * Each bound service hands over its own log session when it connects; when a session is
     * already held, starting that service again forwards its URI as EXTRA_LOG_URI.
     */
    private ILogSession   mLogSession,
                          mLogCADSession,
                          mLogSPDSession;

    private int mCounter = 0;

    /**
     * Devices reported by the three bound services; isBroadcastForThisDevice compares incoming
     * broadcast devices against them, and onStart also writes mBluetoothDevice for the TBD link.
     */
    private BluetoothDevice mBluetoothDevice,
            mBluetoothCADDevice,
            mBluetoothSPDDevice;
    private CSCService.CSCBinder mService;
    private CSCService.CSCBinder m_ServiceSPD;

    private CADService.CADBinder m_serviceCAD;

    /**
     * Set from the binder's isConnected only at the moment each service binds; later connection
     * broadcasts do not change them.
     */
    private boolean m_bIsCSCDeviceConnect = false,
            m_bIsCADDeviceConnect = false,
            m_bIsSPDDeviceConnect = false;


    Button m_btnPause;

    Button m_btnBack;
    Button m_btnPlay;
    TextView m_tvDurationType;
    TextView m_tvDurationUnit;
    Button    m_btnMapPause;
    Button    m_btnMapBack;
    Button    m_btnMapPlay;

    TextView m_textViewHRM;
    private TextView mDistanceView;
    private TextView mSpeedView;
    private TextView m_CSCTypeView;
    private TextView m_UintTypeView;

    /**
     * Type code of the last device entry matched by GetCSCDevice.
     */
    int m_iCSCType = 0;

    TextView m_textViewCadence;
    private TextView m_txtDuration;
    private TextView m_txtMapDuration;

    /**
     * Most recent GPS sample taken after play started; while it is null the GPS speed reads 0 and
     * the sample row stores "0" for latitude, longitude and elevation.
     */
    GPSInfo m_CurGPSInfo;
    double m_dbCurEle;
    /**
     * Running aggregates built by SportTimerTask: totals grow once per second, averages are a
     * total divided by m_iCountData, and maxima only rise. Speeds are kept in km/h and distance in
     * km.
     */
    float m_fTotalSpeed = 0;
    float m_fAveSpeed = 0;
    float m_fMaxSpeed = 0;
    float m_fAveCadence = 0;
    float m_fCurSpeed = 0;
    float m_fDistance = 0;
    float m_fAveHeartRate = 0;
    int m_iCountData = 0;
    int m_iCurCadence = 0;
    int m_iMaxCadence = 0;
    int m_iTotalCadence = 0;
    int m_iTotalHeartRate = 0;
    double m_dbMinEle = 0;
    double m_dbMaxEle = 0;
    double m_dbCurCaloreis = 0;
    double m_elevationGain = 0;
    double m_elevationLoss = 0;
    double m_elevationGrade = 0;
    /**
     * -999 marks that no earlier elevation has been seen, so the first GPS sample only seeds this
     * value and adds nothing to gain or loss.
     */
    double m_OldElevation = -999;
    /**
     * m_eleGainTotal sums climb heights, while m_eleTotal sums every ticked elevation and serves
     * as the divisor for m_elevationGrade.
     */
    double m_eleGainTotal = 0;
    double m_eleTotal = 0;

    /**
     * Replaced with a fresh list each time displayGattServices runs.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<>();

    /**
     * Workout key generated on the first play; every per-second row and the summary row carry it,
     * and it is handed to HistoryActivity. It is empty until then.
     */
    String m_strUUID = "";
    /**
     * Active time in ms: now minus m_startTime, where each pause has pushed m_startTime forward,
     * so paused time is left out.
     */
    Long m_DurationTime = 0L;
    String m_strDuration = "";
    String m_strHRZDuration = "";
    /**
     * Starts at 1 and counts consecutive zero-speed ticks; the auto-pause step in SportTimerTask
     * compares it against the limit.
     */
    int m_iAutoPauseCount = 1;
    /**
     * Inclusive heart-rate zone bounds parsed from the UserSportHRZ setting in onCreateView; both
     * are 0 until then.
     */
    int m_iMinSportHRZ = 0;
    int m_iMaxSportHRZ = 0;
    /**
     * Milliseconds spent in the zone, grown by 1000 for each tick whose heart rate falls between
     * the two bounds.
     */
    Long m_SportHRZInTime = 0L;

    /**
     * Dispatches BleProfileService broadcasts to the matching callback, after dropping any whose
     * device is not one of this screen's bound devices.
     */
    private final BroadcastReceiver mCommonBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // This is not broadcast for this device
            if (!isBroadcastForThisDevice(intent))
                return;

            final BluetoothDevice device = intent.getParcelableExtra(BleProfileService.EXTRA_DEVICE);
            switch (intent.getAction()) {
                case BleProfileService.BROADCAST_BATTERY_LEVEL: {
                    // A missing extra reads as -1 and only positive levels are passed on, so a
                    // reported level of 0 is dropped as well.
                    final int batteryValue = intent.getIntExtra(BleProfileService.EXTRA_BATTERY_LEVEL, -1);

                    if (batteryValue > 0)
                        onBatteryValueReceived(device, batteryValue);
                    break;
                }
                case BleProfileService.BROADCAST_BOND_STATE: {
                    // Only BONDING and BONDED lead to a callback; BOND_NONE, which is also the
                    // default for a missing extra, is ignored.
                    final int state = intent.getIntExtra(BleProfileService.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                    switch (state) {
                        case BluetoothDevice.BOND_BONDING:
                            onBondingRequired(device);
                            break;
                        case BluetoothDevice.BOND_BONDED:
                            onBonded(device);
                            break;
                    }
                    break;
                }
                case BleProfileService.BROADCAST_CONNECTION_STATE: {
                    // A missing state extra is treated as STATE_DISCONNECTED.
                    final int state = intent.getIntExtra(BleProfileService.EXTRA_CONNECTION_STATE, BleProfileService.STATE_DISCONNECTED);

                    switch (state) {
                        case BleProfileService.STATE_CONNECTED: {
                            onDeviceConnected(device);
                            break;
                        }
                        case BleProfileService.STATE_DISCONNECTED: {
                            onDeviceDisconnected(device);
                            break;
                        }
                        case BleProfileService.STATE_LINK_LOSS: {
                            onLinklossOccur(device);
                            break;
                        }
                        case BleProfileService.STATE_CONNECTING: {
                            onDeviceConnecting(device);
                            break;
                        }
                        case BleProfileService.STATE_DISCONNECTING: {
                            onDeviceDisconnecting(device);
                            break;
                        }
                    }
                    break;
                }
                case BleProfileService.BROADCAST_SERVICES_DISCOVERED: {
                    // Without the primary service the device is reported as not supported; the
                    // secondary flag is only passed along.
                    final boolean primaryService = intent.getBooleanExtra(BleProfileService.EXTRA_SERVICE_PRIMARY, false);
                    final boolean secondaryService = intent.getBooleanExtra(BleProfileService.EXTRA_SERVICE_SECONDARY, false);
                    if (primaryService) {
                        onServicesDiscovered(device, secondaryService);
                    } else {
                        onDeviceNotSupported(device);
                    }
                    break;
                }
                case BleProfileService.BROADCAST_ERROR: {
                    final String message = intent.getStringExtra(BleProfileService.EXTRA_ERROR_MESSAGE);
                    final int errorCode = intent.getIntExtra(BleProfileService.EXTRA_ERROR_CODE, 0);
                    onError(device, message, errorCode);
                    break;
                }
                case BleProfileService.BROADCAST_DEVICE_READY: {
                    onDeviceReady(device);
                    break;
                }
            }
        }
    };
    TextView mSpeedMapView;

    /**
     * Ordered track of GPS samples taken after the first play; redrawLine draws it and
     * InsertValueToMainTable joins its coordinates into the summary row.
     */
    private ArrayList<GPSInfo>     m_gpsInfo ;
    RelativeLayout m_MapLayout;

    /**
     * True until the first play: back then asks to leave the screen, and afterwards it asks to
     * stop and save the workout.
     */
    boolean m_bBackMode = true;
    LinearLayout m_DetailLayout;

    /**
     * Captures the binder, its device and its log session when the CSC service binds, and clears
     * them when the binding is lost, so CloseCSCService's null check then skips the unbind.
     */
    private ServiceConnection mServiceCSCConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            final CSCService.CSCBinder bleService = (CSCService.CSCBinder) service;
            mService = bleService;
            mBluetoothDevice = bleService.getBluetoothDevice();

            mLogSession = mService.getLogSession();
            Logger.d(mLogSession, "Activity bound to the service");

            onServiceBinded(bleService);

            if(bleService.isConnected()) {
                m_bIsCSCDeviceConnect = true;
            } else {
                m_bIsCSCDeviceConnect = false;
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            Logger.d(mLogSession, "Activity disconnected from the service");
            mService = null;
            mBluetoothDevice = null;
            mLogSession = null;
            onServiceUnbinded();
        }
    };

    /**
     * Works like the CSC connection but for CADService; it does not call onServiceBinded on
     * connect, though its disconnect still calls onServiceUnbinded.
     */
    private ServiceConnection mServiceCADConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            final CADService.CADBinder bleService = (CADService.CADBinder) service;
            m_serviceCAD = bleService;
            mBluetoothCADDevice = bleService.getBluetoothDevice();

            mLogCADSession = m_serviceCAD.getLogSession();
            Logger.d(mLogCADSession, "Activity bound to the service");

            if(bleService.isConnected()) {
                m_bIsCADDeviceConnect = true;
            } else {
                m_bIsCADDeviceConnect = false;
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            Logger.d(mLogCADSession, "Activity disconnected from the service");
            m_serviceCAD = null;
            mBluetoothCADDevice = null;
            mLogCADSession = null;
            onServiceUnbinded();
        }
    };


    /**
     * Tracks the separate speed sensor, which runs through the same service class as CSC
     * (getServiceClass) but keeps its own binder, device and log fields.
     */
    private ServiceConnection mServiceSPDConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            final CSCService.CSCBinder bleService = (CSCService.CSCBinder) service;
            m_ServiceSPD = bleService;
            mBluetoothSPDDevice = bleService.getBluetoothDevice();

            mLogSPDSession = m_ServiceSPD.getLogSession();
            Logger.d(mLogSPDSession, "Activity bound to the service");

            onServiceBinded(bleService);

            if(bleService.isConnected()) {
                m_bIsSPDDeviceConnect = true;
            } else {
                m_bIsSPDDeviceConnect = false;
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            Logger.d(mLogSPDSession, "Activity disconnected from the service");
            m_ServiceSPD = null;
            mBluetoothSPDDevice = null;
            mLogSPDSession = null;
            onServiceUnbinded();
        }
    };


    /**
     * Receives wheel and crank data from the speed and cadence services; unlike the common
     * receiver it does not check the sender, so any of them can update speed, distance and
     * cadence.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (CSCService.BROADCAST_WHEEL_DATA.equals(action)) {
                final float speed = intent.getFloatExtra(CSCService.EXTRA_SPEED, 0.0f);
                // A missing distance extra reads as -1, which onMeasurementReceived turns into
                // -0.001 km.
                final float distance = intent.getFloatExtra(CSCService.EXTRA_DISTANCE, -1.0f);
                final float totalDistance = intent.getFloatExtra(CSCService.EXTRA_TOTAL_DISTANCE, -1.0f);

                onMeasurementReceived(speed, distance, totalDistance);
            } else if (CSCService.BROADCAST_CRANK_DATA.equals(action)) {
                final float gearRatio = intent.getFloatExtra(CSCService.EXTRA_GEAR_RATIO, 0.0f);
                final int cadence = intent.getIntExtra(CSCService.EXTRA_CADENCE, 0);

                onGearRatioUpdate(gearRatio, cadence);
            }
        }
    };

    /**
     * Scheduled by onPlay and onMapPlay to run every 1000 ms after a 1000 ms delay. The body is
     * posted to the UI thread, so its field updates and view changes happen on the main thread. A
     * fresh task and Timer are created on every play, because a cancelled Timer cannot be
     * scheduled again.
     */
    public class SportTimerTask extends TimerTask {

        @Override
        public void run() {
            runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    // Example: start at 0 s, pause at 60 s and resume at 90 s moves m_startTime to
                    // 30 s, so at 120 s the duration reads 90 s.
                    m_DurationTime = System.currentTimeMillis() - m_startTime;
                    // In GPS mode the speed comes from the last GPS sample, which is already in
                    // km/h; with no sample yet it is 0.
                    if(ConfigInfo.SPEED_SOURCE_SENSOR == ConfigInfo.SPEED_SOURCE_GPS) {
                         if(m_CurGPSInfo != null) {
                             m_fCurSpeed = (float)m_CurGPSInfo.m_speed;
                         } else {
                             m_fCurSpeed = 0;
                         }
                    }

                    // Both bounds are inclusive, so with 130-160 a reading of 160 counts; each
                    // qualifying tick adds one second of zone time.
                    if((mHrmValue >= m_iMinSportHRZ)&&(mHrmValue <= m_iMaxSportHRZ)) {
                        m_SportHRZInTime = m_SportHRZInTime + 1000;
                    }

                    // Once any positive heart rate is seen, the calorie estimate uses the
                    // heart-rate formula for the rest of the workout.
                    if(mHrmValue > 0) {
                        m_bIsHasHRDevice = true;
                    }

                    // Every tick is counted, including ones with zero values, so a sensor that
                    // sends nothing pulls its average down.
                    m_iCountData++;
                    m_fTotalSpeed += m_fCurSpeed;
                    m_iTotalCadence += m_iCurCadence;
                    m_iTotalHeartRate += mHrmValue;

                    if(m_fMaxSpeed < m_fCurSpeed) {
                        m_fMaxSpeed = m_fCurSpeed;
                    }

                    if(m_iMaxCadence < m_iCurCadence) {
                        m_iMaxCadence = m_iCurCadence;
                    }

                    if(m_iMaxHeartRate < mHrmValue) {
                        m_iMaxHeartRate = mHrmValue;
                    }

                    // The cadence and heart-rate averages use integer division before the float
                    // assignment, so 250 / 3 gives 83.0 rather than 83.33.
                    m_fAveSpeed = m_fTotalSpeed / m_iCountData;
                    m_fAveCadence = m_iTotalCadence / m_iCountData;
                    m_fAveHeartRate = m_iTotalHeartRate / m_iCountData;

                    // Example: 3725 s splits into hour 1, min 2, sec 5, shown below as 01:02:05.
                    long Duration = m_DurationTime / 1000;
                    Long hour = Duration / 3600;
                    Long min = (Duration % 3600) / 60;
                    Long sec = Duration % 60;

                    // Pace is whole elapsed minutes per km: 30 min over 5 km gives 6.0, and the
                    // integer division drops seconds, so 89 s over 1 km gives 1.0. With no
                    // distance yet, the previous pace is kept.
                    if(ConfigInfo.SPORT_TYPE == ConfigInfo.SPORT_RUN) {
                        long m_DurationMinute = Duration / 60;
                        if(m_fDistance > 0) {
                            m_CurPace = m_DurationMinute / m_fDistance;
                        }

                        // m_BestPace keeps the largest pace value seen so far.
                        if(m_CurPace > m_BestPace) {
                            m_BestPace = m_CurPace;
                        }
                    }

                    // Elevation is compared between ticks, but the sample only changes when a
                    // location poll (every 5 s) replaces m_CurGPSInfo, so most ticks see a
                    // difference of 0 and add 0 to the loss.
                    if(m_CurGPSInfo != null) {
                        if(m_OldElevation == -999) {
                            m_OldElevation = m_CurGPSInfo.m_elevation;
                        } else {
                            double dbTempElevation = m_OldElevation - m_CurGPSInfo.m_elevation;
                            // A descent adds to the total loss; a climb's height (a positive
                            // m_elevationGain) adds to the total gain.
                            if(dbTempElevation >= 0) {
                                m_elevationLoss += dbTempElevation;
                            } else {
                                m_elevationGain = -dbTempElevation;
                                m_eleGainTotal += m_elevationGain;
                                m_elevationGrade += m_elevationGain;
                            }
                            // m_eleTotal adds the current elevation on every tick, so the grade is
                            // total climb over the sum of all ticked elevations; 10 m of climb
                            // against samples summing to 1000 gives 0.01. The grade is only
                            // recomputed while that sum is positive.
                            m_eleTotal += m_CurGPSInfo.m_elevation;
                            if(m_eleTotal > 0) {
                                m_elevationGrade = Math.abs(m_eleGainTotal / m_eleTotal);
                            }
                            m_OldElevation = m_CurGPSInfo.m_elevation;
                        }
                    }
                    // Recomputed each tick from the current averages and active seconds, not
                    // accumulated.
                    m_dbCurCaloreis = ProcessCaloreis(Duration);

                    // One sample row per tick. Locale.UK keeps a dot as the decimal separator
                    // whatever the device locale is, and a missing GPS fix is stored as "0".
                    ConfigInfo.m_dataDBProcess.InsertValueToTable(
                            String.format(Locale.UK, ConfigInfo.DATA_FORMAT,m_fCurSpeed)
                            ,Integer.toString(m_iCurCadence),
                            Integer.toString(mHrmValue),String.format(Locale.UK, ConfigInfo.DATA_FORMAT,m_fDistance),
                            (m_CurGPSInfo != null)?Double.toString(m_CurGPSInfo.latLng.latitude):"0",
                            (m_CurGPSInfo != null)?Double.toString(m_CurGPSInfo.latLng.longitude):"0",
                            m_strUUID
                            , ConfigInfo.SPORT_TYPE,
                            (m_CurGPSInfo != null)?Double.toString(m_CurGPSInfo.m_elevation):"0"
                        , String.format(Locale.UK, ConfigInfo.DATA_FORMAT,m_CurPace));

                    m_strDuration = String.format(Locale.US, "%02d:%02d:%02d", hour, min, sec);
                    m_strHRZDuration = FormatDurationTime(m_SportHRZInTime);

                    // Each of the five tiles shows whatever DISPLAY_TYPE its slot is set to, using
                    // the bike or run setting according to the sport type.
                    SetTextView(mSpeedView,(ConfigInfo.SPORT_TYPE == ConfigInfo.SPORT_BIKE)?ConfigInfo.m_DisplayTopType:ConfigInfo.m_DisplayRunTopType);
                    SetTextView(m_txtDuration,(ConfigInfo.SPORT_TYPE == ConfigInfo.SPORT_BIKE)?ConfigInfo.m_DisplayLeftTopType:ConfigInfo.m_DisplayRunLeftTopType);
                    SetTextView(mDistanceView,(ConfigInfo.SPORT_TYPE == ConfigInfo.SPORT_BIKE)?ConfigInfo.m_DisplayRightTopType:ConfigInfo.m_DisplayRunRightTopType);
                    SetTextView(m_textViewHRM,(ConfigInfo.SPORT_TYPE == ConfigInfo.SPORT_BIKE)?ConfigInfo.m_DisplayLeftBottomType:ConfigInfo.m_DisplayRunLeftBottomType);
                    SetTextView(m_textViewCadence,(ConfigInfo.SPORT_TYPE == ConfigInfo.SPORT_BIKE)?ConfigInfo.m_DisplayRightBottomType:ConfigInfo.m_DisplayRunRightBottomType);

                    SetMapTextSpeed();
                    SetMapTextDuration();
                    // With an AUTO_PAUSE_MAX_COUNT of 5, the counter climbs from 1 to 6 over five
                    // zero-speed ticks and the workout pauses; any movement resets it to 1.
                    // onPauseWorkout cancels the timer, so the pausing tick is the last one.
                    if(ConfigInfo.RIDE_AUTO_PAUSE) {
                        if(m_fCurSpeed == 0) {
                            m_iAutoPauseCount++;
                        } else {
                            m_iAutoPauseCount = 1;
                        }

                        if(m_iAutoPauseCount > ConfigInfo.AUTO_PAUSE_MAX_COUNT) {
                            onPauseWorkout();
                            m_iAutoPauseCount = 1;
                        }
                    }
                }
            });
        }
    }

    /**
     * Uses the heart-rate formula once a heart rate has been seen, otherwise the speed formula
     * when the average speed is positive, otherwise 0. It then multiplies the CaloryProcess result
     * by the elapsed seconds. A negative heart-rate result is clamped to 0, and the average heart
     * rate is cast to int before use.
     */
    double ProcessCaloreis(long Duration) {
        double dbCaloreis;
        if(m_bIsHasHRDevice) {
            dbCaloreis = CaloryProcess.getCaloryByHR(ConfigInfo.m_iAge, ConfigInfo.m_iGender, ConfigInfo.m_iWeight, (int) m_fAveHeartRate);

            if (dbCaloreis < 0) {
                dbCaloreis = 0;
            }
        } else {
            dbCaloreis = (m_fAveSpeed > 0)? CaloryProcess.getCaloryBySpeed(ConfigInfo.m_iWeight,m_fAveSpeed):0;
        }
        dbCaloreis = dbCaloreis * Duration;
        return dbCaloreis;
    }

    /**
     * INIT until the first play, PLAY while the timer runs, PAUSE after onPauseWorkout or the stop
     * dialog, and STOP once the workout is saved. getDeviceLocation records track points in every
     * mode except INIT, and displayData uses the mode to ignore repeated TBD statuses.
     */
    enum MODE {
        INIT,
        PLAY,
        PAUSE,
        STOP
    }

    /**
     * Set by SportTimerTask on the first positive heart rate and never cleared in this class.
     */
    boolean m_bIsHasHRDevice = false;


    /**
     * Static, so they are shared by every instance of this activity; displayGattServices fills
     * them by UUID.
     */
    protected static BluetoothGattCharacteristic mReadCharacteristic,mNotifyCharacteristic,mWriteCharacteristic;

    MODE m_iMode = MODE.INIT;

    /**
     * Builds the screen, registers both local receivers and starts the location poll. m_startTime
     * is static, so it is reset to 0 here; that way the next play starts a new workout instead of
     * resuming an earlier one.
     */
    @Override
    protected void onCreateView(final Bundle savedInstanceState) {
        setContentView(R.layout.activity_detail);
        // Bike workouts always open with speed on the map's left tile; only run mode can switch
        // that tile to pace (onMapSpeed).
        if(ConfigInfo.SPORT_TYPE == ConfigInfo.SPORT_BIKE) {
            ConfigInfo.m_DisplayMapLeftType = ConfigInfo.DISPLAY_TYPE.SPEED;
        }

        // Scans only when a heart-rate entry has no BluetoothDevice object yet; the scan callbacks
        // fill it in and connect it.
        if(IsNeedScanDevice()) {
            ReScanDevice();
        }

        ReadCaloryPersonalInfo();

        setGUI();
        RefershMapDisplayInfoType();

        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, makeIntentFilter());

        LocalBroadcastManager.getInstance(this).registerReceiver(mCommonBroadcastReceiver, makeCommonIntentFilter());

        m_startTime = 0;

        m_gpsInfo = new ArrayList<GPSInfo>();

        getLocationPermission();
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        locationHandler.sendEmptyMessage(0);

        // Expects two dash-separated integers with the minimum first; the default 130-160 gives
        // 130 and 160.
        String [] strSportHRZ = ConfigInfo.ReadConfigString("UserSportHRZ",this,"130-160").split("-");
        m_iMinSportHRZ = Integer.valueOf(strSportHRZ[0]);
        m_iMaxSportHRZ = Integer.valueOf(strSportHRZ[1]);
    }
    /**
     * Age is the current year minus the first four characters of the birthday, so "1990-01-01" in
     * 2020 gives 30 whatever the month. Gender is 0 only for the exact text of R.string.Male, the
     * text the profile screen stores, and 1 for anything else. Weight must parse as an integer;
     * the default is 70.
     */
    void ReadCaloryPersonalInfo() {
        String strBirthday = ConfigInfo.ReadConfigString("Birthday",this, "1990-01-01");
        int iBirthDay = Integer.valueOf(strBirthday.substring(0, 4));
        int iCurYear = Calendar.getInstance().get(Calendar.YEAR);
        ConfigInfo.m_iAge = iCurYear - iBirthDay;

        ConfigInfo.m_iWeight = Integer.valueOf(ConfigInfo.ReadConfigString("UserWeight",this,"70"));

        ConfigInfo.m_iGender = (ConfigInfo.ReadConfigString("UserGender",this,getString(R.string.Male)).equals (getString(R.string.Male)))? 0:1;
    }

    /**
     * Uses the same hh:mm:ss split as the tick: 90500 ms gives 00:01:30, with fractions of a
     * second dropped. Hours do not wrap, so 100 hours shows as 100:00:00.
     */
    String FormatDurationTime(long stempTime) {
        long Duration = stempTime / 1000;
        Long hour = Duration / 3600;
        Long min = (Duration % 3600) / 60;
        Long sec = Duration % 60;
        return String.format(Locale.US, "%02d:%02d:%02d", hour, min, sec);
    }


    /**
     * Shows the current speed converted by UnitTranslate when the map's left tile is SPEED,
     * otherwise the current pace.
     */
    void SetMapTextSpeed() {
        if(ConfigInfo.m_DisplayMapLeftType == ConfigInfo.DISPLAY_TYPE.SPEED) {
            mSpeedMapView.setText(String.format(Locale.US, ConfigInfo.DATA_FORMAT,
                    UnitTranslate.GetSpeed(m_fCurSpeed)));
        } else {
            mSpeedMapView.setText(String.format(Locale.US, "%s",
                    UnitTranslate.FormatPaceMinute(UnitTranslate.GetPace(m_CurPace))));
        }
    }

    /**
     * The right map tile shows the duration string from the last tick, or else the stored km
     * distance formatted directly.
     */
    void SetMapTextDuration() {
        if(ConfigInfo.m_DisplayMapRightType == ConfigInfo.DISPLAY_TYPE.DURATION) {
            m_txtMapDuration.setText(m_strDuration);
        } else {
            m_txtMapDuration.setText(String.format(Locale.US, ConfigInfo.DATA_FORMAT,
                    m_fDistance));
        }
    }

    /**
     * Fills in a tile's value for its DISPLAY_TYPE, while ChangeView sets the matching label and
     * unit, so the two switches must keep the same case numbering.
     */
    void SetTextView(TextView tView, ConfigInfo.DISPLAY_TYPE iType) {

        // cases follow the declaration order of ConfigInfo.DISPLAY_TYPE
        switch (iType.ordinal()) {
            case 0:
                tView.setText(m_strDuration);
                break;

            case 1:
                // Distance is converted by UnitTranslate and then truncated to whole units, so 4.9
                // shows as 4.
                tView.setText(String.format(Locale.US, "%d",
                        (int)UnitTranslate.GetDistance(m_fDistance)));
                break;

            case 2:
                tView.setText(String.format(Locale.US, ConfigInfo.DATA_FORMAT,
                        UnitTranslate.GetSpeed(m_fCurSpeed)));
                break;

            case 3:
                tView.setText(String.format(Locale.US, ConfigInfo.DATA_FORMAT,
                        UnitTranslate.GetSpeed(m_fAveSpeed)));
                break;

            case 4:
                tView.setText(String.format(Locale.US, ConfigInfo.DATA_FORMAT,
                        UnitTranslate.GetSpeed(m_fMaxSpeed)));
                break;
            case 5:
                tView.setText(Integer.toString(m_iCurCadence));
                break;

            case 6:
                tView.setText(Integer.toString((int)m_fAveCadence));
                break;

            case 7:
                tView.setText(Integer.toString(m_iMaxCadence));
                break;

            case 8:
                tView.setText(Integer.toString(mHrmValue));
                break;

            case 9:
                tView.setText(Integer.toString((int)m_fAveHeartRate));
                break;

            case 10:
                tView.setText(Integer.toString(m_iMaxHeartRate));
                break;

            case 11:
                tView.setText(m_strHRZDuration);
                break;

            case 12:
                tView.setText(String.format(Locale.US, ConfigInfo.DATA_FORMAT, m_dbCurCaloreis));
                break;

            case 13:
                // The grade is cast to int before abs, so 0.01 shows as 0.
                tView.setText(String.format(Locale.US, "%d", Math.abs((int) m_elevationGrade)));
                break;
            case 14:
                tView.setText(String.format("%s",
                        UnitTranslate.FormatPaceMinute(UnitTranslate.GetPace(m_CurPace))));
                break;
        }
    }

    /**
     * mBluetoothDevice must be set; only then does a match on it, the speed device or the cadence
     * device accept the broadcast. While it is null, every common broadcast is dropped.
     */
    protected boolean isBroadcastForThisDevice(final Intent intent) {
        final BluetoothDevice device = intent.getParcelableExtra(BleProfileService.EXTRA_DEVICE);
        return (mBluetoothDevice != null && (mBluetoothDevice.equals(device)
                || (mBluetoothSPDDevice != null && mBluetoothSPDDevice.equals(device))
                || (mBluetoothCADDevice != null && mBluetoothCADDevice.equals(device))));
    }

    /**
     * Looks up the views once and labels every tile from its current DISPLAY_TYPE. Both pause
     * buttons start hidden and respond only to a long click, so a tap cannot pause the workout.
     */
    private void setGUI() {
        m_btnPause = (Button) findViewById(R.id.buttonPause);
        m_btnPause.setVisibility(View.INVISIBLE);
        m_btnBack = (Button) findViewById(R.id.buttonBack);
        m_btnPlay = (Button) findViewById(R.id.buttonPlay);

        m_textViewHRM = (TextView) findViewById(R.id.textViewHRM);
        mDistanceView = (TextView) findViewById(R.id.textViewDistance);
        mSpeedView = (TextView) findViewById(R.id.textViewSpeed);

        m_CSCTypeView = (TextView) findViewById(R.id.textViewType);
        m_UintTypeView = (TextView) findViewById(R.id.textViewUnitType);
        m_textViewCadence = (TextView)findViewById(R.id.textViewCadence);
        m_txtDuration = (TextView)findViewById(R.id.textViewDuration);

        m_MapLayout = (RelativeLayout) findViewById(R.id.activity_maps);
        m_DetailLayout = (LinearLayout) findViewById(R.id.DetailLayout);
        m_txtMapDuration = (TextView)findViewById(R.id.textViewMapDuration);
        m_btnMapPause = (Button) findViewById(R.id.buttonMapPause);
        m_btnMapPause.setVisibility(View.VISIBLE);

        m_btnMapBack = (Button) findViewById(R.id.buttonMapReturn);
        m_btnMapPlay = (Button) findViewById(R.id.buttonMapPlay);
        mSpeedMapView = (TextView) findViewById(R.id.textViewSpeedMap);
        m_btnMapPause.setVisibility(View.INVISIBLE);

        m_tvDurationType = (TextView) findViewById(R.id.textViewDurationType);
        m_tvDurationUnit = (TextView) findViewById(R.id.textViewDuraUnit);

        m_DistanceType = (TextView)findViewById(R.id.textViewDistanceType);
        m_DistanceUnit = (TextView) findViewById(R.id.textViewDistUnit);

        m_HeartRateType = (TextView) findViewById(R.id.textViewHeartRateType);
        m_HeartRateUnit = (TextView) findViewById(R.id.textViewHRUnit);

        m_CadenceType = (TextView) findViewById(R.id.textViewCadenceType);
        m_CadenceUnit = (TextView) findViewById(R.id.textViewCDUnit);

        m_tvMapDurationType = (TextView) findViewById(R.id.textViewMapDurType);
        m_tvMapDurationUnit = (TextView) findViewById(R.id.textViewDurationUnit);

        m_MapSpeedType = (TextView) findViewById(R.id.textViewMapCadenceType);
        m_tvMapSpeedUnit = (TextView) findViewById(R.id.textViewMapSpeedUnit);

        ChangeView(m_CSCTypeView,m_UintTypeView,(ConfigInfo.SPORT_TYPE == ConfigInfo.SPORT_BIKE)?ConfigInfo.m_DisplayTopType:ConfigInfo.m_DisplayRunTopType);

        ChangeView(m_tvDurationType, m_tvDurationUnit, (ConfigInfo.SPORT_TYPE == ConfigInfo.SPORT_BIKE)?ConfigInfo.m_DisplayLeftTopType:ConfigInfo.m_DisplayRunLeftTopType);
        ChangeView(m_DistanceType, m_DistanceUnit, (ConfigInfo.SPORT_TYPE == ConfigInfo.SPORT_BIKE)?ConfigInfo.m_DisplayRightTopType:ConfigInfo.m_DisplayRunRightTopType);

        ChangeView(m_HeartRateType, m_HeartRateUnit,(ConfigInfo.SPORT_TYPE == ConfigInfo.SPORT_BIKE)?ConfigInfo.m_DisplayLeftBottomType:ConfigInfo.m_DisplayRunLeftBottomType);
        ChangeView(m_CadenceType, m_CadenceUnit,(ConfigInfo.SPORT_TYPE == ConfigInfo.SPORT_BIKE)?ConfigInfo.m_DisplayRightBottomType:ConfigInfo.m_DisplayRunRightBottomType);

        m_btnPause.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onPauseWorkout();
                return true;
            }
        });

        m_btnMapPause.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onPauseWorkout();
                return true;
            }
        });
    }
    /**
     * Shows play and stop in both layouts, records the pause moment that the next play uses to
     * shift m_startTime, and cancels the timer so no ticks run while paused. It is reached from
     * the long-click buttons, auto-pause and TBD PAUSE frames.
     */
    void onPauseWorkout(){
        m_btnBack.setBackgroundResource(R.drawable.stop_icon);
        m_btnBack.setVisibility(View.VISIBLE);
        m_btnPlay.setVisibility(View.VISIBLE);
        m_btnPause.setVisibility(View.INVISIBLE);

        m_btnMapBack.setBackgroundResource(R.drawable.stop_icon);
        m_btnMapBack.setVisibility(View.VISIBLE);
        m_btnMapPlay.setVisibility(View.VISIBLE);
        m_btnMapPause.setVisibility(View.INVISIBLE);
        m_PauseTime = System.currentTimeMillis();

        if (m_timer != null){
            m_timer.cancel();
        }
        m_iMode = MODE.PAUSE;
    }


    /**
     * Returns the first selected device entry of the given type, or null, and as a side effect
     * records that type in m_iCSCType.
     */
    ConfigInfo.BlueToothDeviceInfo GetCSCDevice(int iType) {
        for(ConfigInfo.BlueToothDeviceInfo bInfo : ConfigInfo.m_LeSelDevices) {
            if(bInfo.m_iType == iType) {
                m_iCSCType = bInfo.m_iType;
                return bInfo;
            }
        }
        return null;
    }

    /**
     * Returns the first selected heart-rate entry, or null; the entry may still lack a
     * BluetoothDevice until a scan finds it.
     */
    ConfigInfo.BlueToothDeviceInfo GetHrmDevice() {
        for(ConfigInfo.BlueToothDeviceInfo bInfo : ConfigInfo.m_LeSelDevices) {
            if(bInfo.m_iType == ConfigInfo.HR_RATE) {
                BluetoothDevice device =  bInfo.m_Devcie;
                return bInfo;
            }
        }
        return null;
    }


    /**
     * Connects the heart-rate device through the base class unless it is already connected. For
     * bike workouts it then picks the speed source in order: a TBD device, else a combined CSC
     * sensor, else separate cadence and speed sensors (either or both). The chosen entry's wheel
     * size is handed to the parser or the service before connecting.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if(!isDeviceConnected()) {
            ConfigInfo.BlueToothDeviceInfo bTooth = GetHrmDevice();
            if(bTooth != null)
            {
                if(bTooth.m_Devcie != null) {
                    onDeviceSelected(bTooth.m_Devcie,
                            bTooth.strName);
                }
            }
        }

        if(ConfigInfo.SPORT_TYPE == ConfigInfo.SPORT_BIKE) {
            ConfigInfo.BlueToothDeviceInfo bTooth2 = GetCSCDevice(ConfigInfo.DEVICE_TBD);
            if (bTooth2 != null) {
                // The TBD link goes through TBDManager directly rather than a bound service. Its
                // device also becomes mBluetoothDevice, so common broadcasts for it pass
                // isBroadcastForThisDevice.
                mBluetoothDevice = ((BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().
                        getRemoteDevice(bTooth2.strAddress);
                m_tbdControl.m_iWheelSize = bTooth2.m_iWheelSize;
                mTBDManager = TBDManager.getInstance(getApplicationContext());
                mTBDManager.setGattCallbacks(this);
                mTBDManager.connect(mBluetoothDevice);
                // With a TBD device, its own status frames drive start, pause and stop in
                // displayData, so the on-screen controls are disabled.
                DisablePlayStopButton();

            } else {
                bTooth2 = GetCSCDevice(ConfigInfo.DEVICE_CSC);
                if(bTooth2 != null) {
                    CSCService.m_circumference = bTooth2.m_iWheelSize;
                    onCSCDeviceSelected(bTooth2.strAddress,
                            bTooth2.strName);
                } else {
                    bTooth2 = GetCSCDevice(ConfigInfo.DEVICE_CADENCE);
                    if (bTooth2 != null) {
                        onCADDeviceSelected(bTooth2.strAddress,
                                bTooth2.strName);
                    }
                    bTooth2 = GetCSCDevice(ConfigInfo.DEVICE_SPEED);
                    if (bTooth2 != null) {
                        CSCService.m_circumference = bTooth2.m_iWheelSize;
                        onSPDDeviceSelected(bTooth2.strAddress,
                                bTooth2.strName);
                    }
                }
            }
        }
    }

    /**
     * Disables the controls in both layouts; nothing in this class enables them again.
     */
    void DisablePlayStopButton() {
        m_btnPause.setEnabled(false);
        m_btnBack.setEnabled(false);
        m_btnPlay.setEnabled(false);
        m_btnMapPause.setEnabled(false);
        m_btnMapBack.setEnabled(false);
        m_btnMapPlay.setEnabled(false);
    }

    /**
     * Gives the base class the heart-rate service UUID.
     */
    @Override
    protected UUID getFilterUUID() {
       return HRSManager.HR_SERVICE_UUID;
    }

    /**
     * These times are static, so they outlive this activity; onCreateView resets m_startTime.
     * m_startOrgTime is the wall-clock start used for total pause time, m_startTime the start
     * shifted past pauses, and m_PauseTime the last pause moment.
     */
    public static long m_startOrgTime;
    Timer m_timer;
    Intent m_TBDServiceIntent;
    public static long m_startTime;
    public static long m_PauseTime;

    /**
     * The first press creates the workout UUID and both start times; later presses resume the
     * workout.
     */
    public void onPlay(View view) {
        m_btnBack.setVisibility(View.INVISIBLE);
        m_btnPlay.setVisibility(View.INVISIBLE);
        m_btnPause.setVisibility(View.VISIBLE);
        m_btnMapBack.setVisibility(View.INVISIBLE);
        m_btnMapPlay.setVisibility(View.INVISIBLE);
        m_btnMapPause.setVisibility(View.VISIBLE);
        if(m_startTime == 0) {
            m_strUUID = UUID.randomUUID().toString();
            m_startTime = System.currentTimeMillis();
            m_startOrgTime = System.currentTimeMillis();
        } else {
            // Shifts the start by the length of the pause so the duration skips it; pausing at 100
            // s and resuming at 160 s adds 60 s.
            m_startTime = m_startTime + (System.currentTimeMillis() - m_PauseTime);
        }

        // Creates a new daemon Timer, because onPauseWorkout cancels the previous one and a
        // cancelled Timer cannot be reused; the first tick comes one second later.
        m_timer = new Timer(true);
        m_timer.schedule(new SportTimerTask(), 1000, 1000);
        m_iMode = MODE.PLAY;

        m_bBackMode = false;
    }

    /**
     * Writes the summary row only if at least one tick has run (m_DurationTime above 0). Total
     * pause time is wall time since the first play minus active time, so 600 s elapsed with 540 s
     * active gives 60000 ms. Track coordinates are joined with ';' and the trailing separator is
     * trimmed, e.g. "25.03;25.04".
     */
    void InsertValueToMainTable() {
        if(m_DurationTime > 0) {
            long TotalPauseTime = System.currentTimeMillis() - m_startOrgTime -m_DurationTime;
            String strLatitude = "", strLongitude = "";
            for(GPSInfo getGPSInfo : m_gpsInfo) {
                strLatitude += Double.toString(getGPSInfo.latLng.latitude) + ";";
                strLongitude += Double.toString(getGPSInfo.latLng.longitude) + ";";
            }

            if(m_gpsInfo.size()>0) {
                strLatitude = strLatitude.substring(0,strLatitude.length()-1);
                strLongitude = strLongitude.substring(0,strLongitude.length()-1);
            }
            double dbPace = 0;
            if(ConfigInfo.SPORT_TYPE == ConfigInfo.SPORT_RUN) {

                // The summary pace uses whole minutes of active time per km, as the tick does;
                // 1800000 ms over 5 km gives 6.0.
                long m_DurationMinute = m_DurationTime/ (60*1000);
                if(m_fDistance > 0) {
                    dbPace = m_DurationMinute / m_fDistance;
                }
            }
            // Calories are recomputed from the final averages and the active seconds.
            double dbCalorise = ProcessCaloreis(m_DurationTime / 1000);
            ConfigInfo.m_dataDBProcess.InsertMainValueToTable(
                    String.format(Locale.UK, ConfigInfo.DATA_FORMAT,m_fDistance),
                    Long.toString(m_DurationTime),m_strUUID,
                    String.format(Locale.UK, ConfigInfo.DATA_FORMAT,m_fAveSpeed),
                    String.format(Locale.UK, ConfigInfo.DATA_FORMAT,m_fMaxSpeed),
                    String.format(Locale.UK, "%.0f",m_fAveCadence),
                    String.format(Locale.UK, "%d",m_iMaxCadence),
                    String.format(Locale.UK, "%.0f",m_fAveHeartRate),
                    String.format(Locale.UK, "%d",m_iMaxHeartRate),
                    String.format(Locale.UK, ConfigInfo.DATA_FORMAT,dbCalorise),
                    ConfigInfo.SPORT_TYPE,Long.toString(TotalPauseTime)
                    ,strLatitude,strLongitude,
                    m_strHRZDuration,String.format(Locale.UK, ConfigInfo.DATA_FORMAT,m_dbMinEle),
                    String.format(Locale.UK, ConfigInfo.DATA_FORMAT,m_dbMaxEle),String.format(Locale.UK, ConfigInfo.DATA_FORMAT,m_eleGainTotal),
                    String.format(Locale.UK, ConfigInfo.DATA_FORMAT,m_elevationLoss),
                    String.format(Locale.UK, ConfigInfo.DATA_FORMAT,dbPace),
                    String.format(Locale.UK, ConfigInfo.DATA_FORMAT,m_BestPace));
        }
    }

    /**
     * Before the first play, back asks to leave the screen; after it, back asks to stop and save
     * the workout.
     */
    public void onBack(View view) {
        if(m_bBackMode) {
            onComfirmExit();
        } else {
            showStopWorkOutToHistoryDialog();
        }
    }

    /**
     * Hands the base class the shared HRSManager with this activity as its callback target, so
     * heart-rate values arrive in onHRValueReceived.
     */
    @Override
    protected BleManager<HRSManagerCallbacks> initializeManager() {
        final HRSManager manager = HRSManager.getInstance(getApplicationContext());
        manager.setGattCallbacks(this);
        return manager;
    }

    @Override
    protected void setDefaultUI() {
    }

    @Override
    public void onServicesDiscovered(final BluetoothDevice device, final boolean optionalServicesFound) {
        // empty default implementation
    }


    @Override
    public void onDeviceReady(final BluetoothDevice device) {
        // empty default implementation
    }

    protected void onServiceBinded(CSCService.CSCBinder binder) {
        // empty default implementation
    }

    protected void onServiceUnbinded() {
        // empty default implementation
    }

    private void setHRSPositionOnView(final String position) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Raw value frames go to displayData, which parses them as TBD frames.
     */
    @Override
    public void onValueDataReceived(BluetoothDevice device, byte[] data) {
        displayData(data);
    }

    @Override
    public void onValueDataReaded(BluetoothDevice device, byte[] data) {
    }

    @Override
    public void onHRSensorPositionFound(final BluetoothDevice bluetoothDevice, final String position) {
        setHRSPositionOnView(position);
    }

    /**
     * Only stores the value; the next tick counts it and shows it.
     */
    @Override
    public void onHRValueReceived(final BluetoothDevice device, final int value) {
        mHrmValue =  value;

        setHRSValueOnView(mHrmValue);

    }

    /**
     * Passes the disconnect on to the base class; CloseHRService also calls this to end the
     * heart-rate link.
     */
    @Override
    public void onDeviceDisconnected(final BluetoothDevice device) {
        super.onDeviceDisconnected(device);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    protected int getDefaultDeviceName() {
        return R.string.hrs_default_name;
    }

    @Override
    protected int getAboutTextId() {
        return R.string.hrs_about_text;
    }

    /**
     * Used for both the CSC intent and the separate speed sensor intent, so both run CSCService.
     */
    protected Class<? extends BleProfileService> getServiceClass() {
        return CSCService.class;
    }

    private void clearGraph() {
        mCounter = 0;
        mHrmValue = 0;
    }

    private void setHRSValueOnView(final int value) {
    }

    /**
     * Ignored in GPS mode, where the location poll owns speed and distance. Sensor distance
     * arrives in metres and is kept in km, so 2500 becomes 2.5.
     */
    private void onMeasurementReceived(final float speed, final float distance, final float totalDistance) {
        if(ConfigInfo.SPEED_SOURCE_SENSOR == ConfigInfo.SPEED_SOURCE_GPS) {
            return;
        }
        m_fDistance = (distance/1000.0f);
        // The speed arrives in m/s and is kept in km/h in both unit modes (readers convert it
        // with UnitTranslate), e.g. 5 becomes 18.
        m_fCurSpeed = speed *3.6f;
    }

    /**
     * Only the cadence is kept; the next tick counts it.
     */
    private void onGearRatioUpdate(float gearRatio, int cadence) {
        m_iCurCadence = cadence;
    }

    /**
     * Holds the two actions mBroadcastReceiver handles; both receivers are local broadcasts
     * registered in onCreateView.
     */
    private static IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(CSCService.BROADCAST_WHEEL_DATA);
        intentFilter.addAction(CSCService.BROADCAST_CRANK_DATA);
        return intentFilter;
    }

    /**
     * m_TBDtimer is created along with the activity, so it can be cancelled unconditionally; the
     * receivers are unregistered to match their registration in onCreateView.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        m_TBDtimer.cancel();
        // The workout timer and the location poll would otherwise go on with the closed screen.
        if (m_timer != null) {
            m_timer.cancel();
        }
        locationHandler.removeMessages(0);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCommonBroadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Ends the heart-rate link only when a heart-rate entry with a BluetoothDevice exists.
     */
    void CloseHRService() {
        ConfigInfo.BlueToothDeviceInfo bTooth = GetHrmDevice();
        if(bTooth != null)
        {
            if(bTooth.m_Devcie != null) {
                onDeviceDisconnected(
                        bTooth.m_Devcie);
            }
        }
    }

    /**
     * Disconnects and closes the TBD manager only while it is connected; otherwise the manager is
     * left as it is.
     */
    void ClsoeTBDService() {
        if(mTBDManager !=null &&
                mTBDManager.isConnected()) {
                mTBDManager.disconnect();
                mTBDManager.close();
        }
    }

    /**
     * Tells the binder whether this is a configuration change before unbinding, then stops the
     * service and clears the fields. unbindService throws IllegalArgumentException when the
     * connection is not bound; that is ignored here, and the fields after the throw stay as they
     * were.
     */
    void CloseCSCService() {
        try {
            if (mService != null) {
                mService.setActivityIsChangingConfiguration(isChangingConfigurations());
                unbindService(mServiceCSCConnection);
                stopService(m_serviceCSCIntent);
                mService = null;
                onServiceUnbinded();
                mBluetoothDevice = null;
            }
        } catch (final IllegalArgumentException e) {
            // do nothing
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Holds exactly the six actions that mCommonBroadcastReceiver handles.
     */
    private static IntentFilter makeCommonIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BleProfileService.BROADCAST_CONNECTION_STATE);
        intentFilter.addAction(BleProfileService.BROADCAST_SERVICES_DISCOVERED);
        intentFilter.addAction(BleProfileService.BROADCAST_DEVICE_READY);
        intentFilter.addAction(BleProfileService.BROADCAST_BOND_STATE);
        intentFilter.addAction(BleProfileService.BROADCAST_BATTERY_LEVEL);
        intentFilter.addAction(BleProfileService.BROADCAST_ERROR);
        return intentFilter;
    }


    /**
     * Starts the service first so it keeps running, then binds with flag 0, which does not create
     * a service on its own; the binding attaches to the started service. The SPD and CAD paths
     * bind with BIND_AUTO_CREATE instead.
     */
    public void onCSCDeviceSelected(final String address,
                                    final String name) {

        m_serviceCSCIntent = new Intent(this, getServiceClass());
        m_serviceCSCIntent.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, address);
        m_serviceCSCIntent.putExtra(BleProfileService.EXTRA_DEVICE_NAME, name);
        if (mLogSession != null)
            m_serviceCSCIntent.putExtra(BleProfileService.EXTRA_LOG_URI, mLogSession.getSessionUri());
        startService(m_serviceCSCIntent);
        bindService(m_serviceCSCIntent, mServiceCSCConnection, 0);
    }

    /**
     * Uses the same service class as the CSC path but its own intent, connection and fields.
     */
    public void onSPDDeviceSelected(final String address,
                                    final String name) {

        m_serviceSPDIntent = new Intent(this, getServiceClass());
        m_serviceSPDIntent.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, address);
        m_serviceSPDIntent.putExtra(BleProfileService.EXTRA_DEVICE_NAME, name);
        if (mLogSPDSession != null)
            m_serviceSPDIntent.putExtra(BleProfileService.EXTRA_LOG_URI, mLogSPDSession.getSessionUri());
        startService(m_serviceSPDIntent);
        bindService(m_serviceSPDIntent, mServiceSPDConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Starts CADService for the cadence sensor with its own intent and connection.
     */
    public void onCADDeviceSelected(final String address,
                                    final String name) {

        m_serviceCADIntent = new Intent(this, CADService.class);
        m_serviceCADIntent.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, address);
        m_serviceCADIntent.putExtra(BleProfileService.EXTRA_DEVICE_NAME, name);
        if (mLogCADSession != null)
            m_serviceCADIntent.putExtra(BleProfileService.EXTRA_LOG_URI, mLogCADSession.getSessionUri());
        startService(m_serviceCADIntent);
        bindService(m_serviceCADIntent, mServiceCADConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Kept so that each Close...Service method can stop the same service it started.
     */
    Intent m_serviceCSCIntent, m_serviceSPDIntent,m_serviceCADIntent;
    /**
     * Same steps as CloseCSCService, for the speed sensor.
     */
    void CloseSPDService() {
        try {
            if (m_ServiceSPD != null) {
                m_ServiceSPD.setActivityIsChangingConfiguration(isChangingConfigurations());
                unbindService(mServiceSPDConnection);
                stopService(m_serviceSPDIntent);
                m_ServiceSPD = null;
                onServiceUnbinded();
                mBluetoothSPDDevice = null;
            }
        } catch (final IllegalArgumentException e) {
            // do nothing
        }
    }

    /**
     * Same steps as CloseCSCService, for the cadence sensor.
     */
    void CloseCADService() {
        try {
            if (m_serviceCAD != null) {
                m_serviceCAD.setActivityIsChangingConfiguration(isChangingConfigurations());
                unbindService(mServiceCADConnection);
                stopService(m_serviceCADIntent);
                m_serviceCAD = null;
                onServiceUnbinded();
                mBluetoothCADDevice = null;
            }
        } catch (final IllegalArgumentException e) {
            // do nothing
        }
    }

    /**
     * True while the map layout is shown; displayData uses it to start play through the map or the
     * detail handler.
     */
    boolean m_bIsMap = false;

    /**
     * Swaps the detail layout for the map layout; the timer and data keep running in both.
     */
    public void onMap(View view) {
        m_bIsMap = true;
        m_MapLayout.setVisibility(View.VISIBLE);
        m_DetailLayout.setVisibility(View.GONE);
    }


    //Map
    //Location
    FusedLocationProviderClient mFusedLocationProviderClient;
    /**
     * Set by getLocationPermission and onRequestPermissionsResult; getDeviceLocation polls nothing
     * while it is false.
     */
    boolean mLocationPermissionGranted = false;
    private GoogleMap googleMap;



    final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
    LatLng mDefaultLocation;
    /**
     * Zoom used for every camera move; onCameraMove stores the user's zoom so later location
     * updates keep it.
     */
    float MAP_ZOOM = 15;
    Location mLastKnownLocation;
    /**
     * Grants without asking below Android 6.0, where permissions come with install; otherwise it
     * checks and, if needed, asks, with the answer arriving in onRequestPermissionsResult.
     */
    private void getLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mLocationPermissionGranted = true;
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
            }
        } else {
            mLocationPermissionGranted = true;
        }
    }

    /**
     * Starts from false, so any other request code or a denial leaves location off, then updates
     * the map layer to match.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        mLocationPermissionGranted = false;
        switch (requestCode) {
            case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    mLocationPermissionGranted = true;
                }
            }
        }
        updateLocationUI();
    }

    /**
     * Keeps the map, watches camera moves for zoom and map type, then applies the permission state
     * and centres on the last location.
     */
    @Override
    public void onMapReady(GoogleMap mMap) {
        googleMap = mMap;
        googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener(){


            @Override
            public void onCameraMove() {
                CameraPosition cameraPosition = googleMap.getCameraPosition();
                // Above zoom 18 the map switches to hybrid imagery; otherwise it uses the normal
                // map.
                if(cameraPosition.zoom > 18) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                } else {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
                MAP_ZOOM = cameraPosition.zoom;
            }

        });
        updateLocationUI();
        getDeviceLocation();
    }

    /**
     * Does nothing until the map is ready. Without permission it turns the my-location layer off,
     * forgets the last location and asks again. setMyLocationEnabled throws SecurityException when
     * the permission is missing, hence the catch.
     */
    private void updateLocationUI() {
        if (googleMap == null) {
            return;
        }
        try {
            if (mLocationPermissionGranted) {
                googleMap.setMyLocationEnabled(true);
                googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            } else {
                googleMap.setMyLocationEnabled(false);
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                mLastKnownLocation = null;
                getLocationPermission();
            }
        } catch (SecurityException e)  {
            Log.e("Exception: %s", e.getMessage());
        }
    }

    /**
     * Reads the fused provider's last known location rather than a fresh fix, so repeated polls
     * can return the same point. On success it recentres the camera, and once a workout has
     * started it also records a track sample.
     */
    private void getDeviceLocation() {
        try {
            if (mLocationPermissionGranted) {
                com.google.android.gms.tasks.Task<Location> locationResult = mFusedLocationProviderClient.getLastLocation();
                locationResult.addOnSuccessListener(this, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null) {
                            mLastKnownLocation = location;
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                                    new LatLng(mLastKnownLocation.getLatitude(),
                                            mLastKnownLocation.getLongitude()), MAP_ZOOM));
                            if(m_iMode != MODE.INIT) {
                                GPSInfo addGps = new GPSInfo();
                                addGps.latLng = new LatLng(mLastKnownLocation.getLatitude(),
                                        mLastKnownLocation.getLongitude());
                                addGps.m_elevation = mLastKnownLocation.getAltitude();
                                m_dbCurEle = addGps.m_elevation;
                                // A minimum of 0 counts as unset, so the first sample sets it, and
                                // a true minimum of exactly 0 is overwritten by the next sample.
                                if(m_dbCurEle < m_dbMinEle || m_dbMinEle == 0) {
                                    m_dbMinEle = m_dbCurEle;
                                }
                                if(m_dbCurEle > m_dbMaxEle) {
                                    m_dbMaxEle = m_dbCurEle;
                                }


                                // Location speed is in m/s, and multiplying by 3.6 gives km/h, so
                                // 10 m/s becomes 36.
                                addGps.m_speed = mLastKnownLocation.getSpeed();
                                addGps.m_speed *= 3.6;
                                m_gpsInfo.add(addGps);
                                // Distance grows only in GPS mode and needs a previous sample. The
                                // step in metres from distanceBetween is added after converting km
                                // to metres and back, so 1.2 km plus 150 m gives 1.35 km.
                                if (m_CurGPSInfo != null &&
                                        ConfigInfo.SPEED_SOURCE_SENSOR == ConfigInfo.SPEED_SOURCE_GPS) {
                                    float[] results = new float[3];
                                    Location.distanceBetween(m_CurGPSInfo.latLng.latitude, m_CurGPSInfo.latLng.longitude, addGps.latLng.latitude, addGps.latLng.longitude, results);
                                    m_fDistance = (m_fDistance * 1000) + results[0];
                                    m_fDistance = m_fDistance / 1000;
                                }
                                // The new sample becomes current before the redraw, so the next
                                // poll measures from it and the tick uses its speed and elevation.
                                m_CurGPSInfo = addGps;
                                redrawLine();
                            }
                        } else if(mDefaultLocation != null) {
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                                    mDefaultLocation, MAP_ZOOM));
                            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                        }
                    }
                });
            }
        } catch (SecurityException e)  {
            Log.e("Exception: %s", e.getMessage());
        }
    }
    // polls the device location every 5 seconds
    Handler locationHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    getDeviceLocation();
                    // Re-queues itself after each poll, so polling continues from the first
                    // message sent in onCreateView until onDestroy removes message 0.
                    sendEmptyMessageDelayed(0, 5000);
                    break;
            }
        }
    };


    /**
     * Clears everything on the map and redraws the whole track as one red geodesic polyline, so
     * the work grows with the number of samples.
     */
    private void redrawLine(){

        googleMap.clear();  //clears all Markers and Polylines

        PolylineOptions options = new PolylineOptions().width(8).color(Color.RED).geodesic(true);
        for (int i = 0; i < m_gpsInfo.size(); i++) {
            options.add(m_gpsInfo.get(i).latLng);
        }
        line = googleMap.addPolyline(options); //add Polyline
    }

    Polyline line;


    /**
     * Mirrors onPlay for the map layout: the first press starts the workout, and later presses
     * shift m_startTime past the pause and schedule a new timer.
     */
    public void onMapPlay(View view) {
        m_btnBack.setVisibility(View.INVISIBLE);
        m_btnPlay.setVisibility(View.INVISIBLE);
        m_btnPause.setVisibility(View.VISIBLE);
        m_btnMapBack.setVisibility(View.INVISIBLE);
        m_btnMapPlay.setVisibility(View.INVISIBLE);
        m_btnMapPause.setVisibility(View.VISIBLE);
        m_bBackMode = false;
        if(m_startTime == 0) {
            m_strUUID = UUID.randomUUID().toString();
            m_startTime = System.currentTimeMillis();
            m_startOrgTime = System.currentTimeMillis();
        } else {
            m_startTime = m_startTime + (System.currentTimeMillis() - m_PauseTime);
        }
        m_timer = new Timer(true);
        m_timer.schedule(new SportTimerTask(), 1000, 1000);
        m_iMode = MODE.PLAY;

    }

    /**
     * Same choice as onBack: leave before the first play, or stop and save after it.
     */
    public void onMapBack(View view) {
        if(m_bBackMode) {
            onComfirmExit();
        } else {
            showStopWorkOutToHistoryDialog();
        }
    }

    //MapDisplay
    TextView m_MapSpeedType, m_tvMapDurationType,
            m_tvMapSpeedUnit,m_tvMapDurationUnit;

    TextView m_DistanceType, m_DistanceUnit,
            m_HeartRateType, m_HeartRateUnit,
            m_CadenceType, m_CadenceUnit;

    /**
     * Request codes for onSetting; onActivityResult uses them to tell which tile slot the chosen
     * type belongs to.
     */
    final int SPEED_SETTING = 0;
    final int DURATION_SETTING = 1;
    final int DISTANCE_SETTING = 2;
    final int HEART_RATE_SETTING = 3;
    final int CADENCE_SETTING = 4;

    /**
     * Each slot handler opens the chooser with the slot's current type for the active sport.
     */
    public void onSpeedSetting(View view) {
        onSetting(SPEED_SETTING,
                (ConfigInfo.SPORT_TYPE == ConfigInfo.SPORT_BIKE)?
                        ConfigInfo.m_DisplayTopType:ConfigInfo.m_DisplayRunTopType);
    }
    public void onDurationSetting(View view) {
        onSetting(DURATION_SETTING,
                (ConfigInfo.SPORT_TYPE == ConfigInfo.SPORT_BIKE)?
                        ConfigInfo.m_DisplayLeftTopType:ConfigInfo.m_DisplayRunLeftTopType);
    }
    public void onDistanceSetting(View view) {
        onSetting(DISTANCE_SETTING,
                (ConfigInfo.SPORT_TYPE == ConfigInfo.SPORT_BIKE)?
                        ConfigInfo.m_DisplayRightTopType:ConfigInfo.m_DisplayRunRightTopType);
    }
    public void onHeartRateSetting(View view) {
        onSetting(HEART_RATE_SETTING,
                (ConfigInfo.SPORT_TYPE == ConfigInfo.SPORT_BIKE)?
                        ConfigInfo.m_DisplayLeftBottomType:ConfigInfo.m_DisplayRunLeftBottomType);
    }
    public void onCadenceSetting(View view) {
        onSetting(CADENCE_SETTING,
                (ConfigInfo.SPORT_TYPE == ConfigInfo.SPORT_BIKE)?
                        ConfigInfo.m_DisplayRightBottomType:ConfigInfo.m_DisplayRunRightBottomType);
    }

    /**
     * Starts CustomerDisplayActivity with the current type under "Type" and the slot constant as
     * the request code.
     */
    void onSetting(int iType, ConfigInfo.DISPLAY_TYPE iDisplayType) {
        Intent intent = new Intent(this, CustomerDisplayActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("Type", iDisplayType);
        startActivityForResult(intent, iType);
    }

    /**
     * Returns at once on RESULT_OK. Any other result code goes to ConfigInfo.setValue, and the
     * DISPLAY_TYPE it returns becomes the slot's new type for the current sport, after which the
     * slot's label and unit are redrawn. The tile's value changes on the next tick.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            return;
        }
        m_CSCTypeView = (TextView) findViewById(R.id.textViewType);
        m_UintTypeView = (TextView) findViewById(R.id.textViewUnitType);

        if(requestCode == SPEED_SETTING) {
            if(ConfigInfo.SPORT_TYPE == ConfigInfo.SPORT_BIKE) {
                ConfigInfo.m_DisplayTopType = ConfigInfo.setValue(resultCode);
                ChangeView(m_CSCTypeView, m_UintTypeView,ConfigInfo.m_DisplayTopType);
            }
            else {
                ConfigInfo.m_DisplayRunTopType = ConfigInfo.setValue(resultCode);
                ChangeView(m_CSCTypeView, m_UintTypeView,ConfigInfo.m_DisplayRunTopType);
            }
        } else
        if(requestCode == DURATION_SETTING) {

            if(ConfigInfo.SPORT_TYPE == ConfigInfo.SPORT_BIKE) {
                ConfigInfo.m_DisplayLeftTopType = ConfigInfo.setValue(resultCode);
                ChangeView(m_tvDurationType, m_tvDurationUnit, ConfigInfo.m_DisplayLeftTopType);
            } else {
                ConfigInfo.m_DisplayRunLeftTopType = ConfigInfo.setValue(resultCode);
                ChangeView(m_tvDurationType, m_tvDurationUnit, ConfigInfo.m_DisplayRunLeftTopType);
            }
        } else
        if(requestCode == DISTANCE_SETTING) {

            if(ConfigInfo.SPORT_TYPE == ConfigInfo.SPORT_BIKE) {
                ConfigInfo.m_DisplayRightTopType =ConfigInfo.setValue(resultCode);
                ChangeView(m_DistanceType, m_DistanceUnit, ConfigInfo.m_DisplayRightTopType);
            } else {
                ConfigInfo.m_DisplayRunRightTopType = ConfigInfo.setValue(resultCode);
                ChangeView(m_DistanceType, m_DistanceUnit, ConfigInfo.m_DisplayRunRightTopType);
            }
        } else
        if(requestCode == HEART_RATE_SETTING) {

            if(ConfigInfo.SPORT_TYPE == ConfigInfo.SPORT_BIKE) {
                ConfigInfo.m_DisplayLeftBottomType =ConfigInfo.setValue(resultCode);
                ChangeView(m_HeartRateType, m_HeartRateUnit, ConfigInfo.m_DisplayLeftBottomType);
            } else {
                ConfigInfo.m_DisplayRunLeftBottomType = ConfigInfo.setValue(resultCode);
                ChangeView(m_HeartRateType, m_HeartRateUnit, ConfigInfo.m_DisplayRunLeftBottomType);
            }
        } else
        if(requestCode == CADENCE_SETTING) {

            if(ConfigInfo.SPORT_TYPE == ConfigInfo.SPORT_BIKE) {
                ConfigInfo.m_DisplayRightBottomType =ConfigInfo.setValue(resultCode);
                ChangeView(m_CadenceType, m_CadenceUnit, ConfigInfo.m_DisplayRightBottomType);
            } else {
                ConfigInfo.m_DisplayRunRightBottomType = ConfigInfo.setValue(resultCode);
                ChangeView(m_CadenceType, m_CadenceUnit, ConfigInfo.m_DisplayRunRightBottomType);
            }
        }
    }

    /**
     * Label and unit for each DISPLAY_TYPE: distance, speed and pace units come from
     * UnitTranslate, while the others use fixed text or none.
     */
    void ChangeView(TextView tvType, TextView tvUnit, ConfigInfo.DISPLAY_TYPE iDisplayType) {
        // cases follow the declaration order of ConfigInfo.DISPLAY_TYPE
        switch (iDisplayType.ordinal()) {
            case 0:
                tvType.setText(getResources().getText(R.string.duration_big).toString());
                tvUnit.setText("");
                break;

            case 1:
                tvType.setText(getResources().getText(R.string.Distance).toString());
                tvUnit.setText(UnitTranslate.GetDistanceUnit());
                break;

            case 2:
                tvType.setText(getResources().getText(R.string.Speed).toString());
                tvUnit.setText( UnitTranslate.GetSpeedUnit());
                break;

            case 3:
                tvType.setText(getResources().getText(R.string.AvgSpeed).toString());
                tvUnit.setText( UnitTranslate.GetSpeedUnit());
                break;

            case 4:
                tvType.setText(getResources().getText(R.string.MaxSpeed).toString());
                tvUnit.setText( UnitTranslate.GetSpeedUnit());
                break;
            case 5:
                tvType.setText(getResources().getText(R.string.Cadence).toString());
                tvUnit.setText( "rpm");
                break;

            case 6:
                tvType.setText(getResources().getText(R.string.AvgCadence).toString());
                tvUnit.setText( "rpm");
                break;

            case 7:
                tvType.setText(getResources().getText(R.string.MaxCadence).toString());
                tvUnit.setText( "rpm");
                break;

            case 8:
                tvType.setText(getResources().getText(R.string.HeartRate).toString());
                tvUnit.setText( "bpm");
                break;

            case 9:
                tvType.setText(getResources().getText(R.string.AvgHRRate).toString());
                tvUnit.setText( "bpm");
                break;

            case 10:
                tvType.setText(getResources().getText(R.string.MaxHRRate).toString());
                tvUnit.setText( "bpm");
                break;

            case 11:
                tvType.setText(getResources().getText(R.string.InZoomTime).toString());
                tvUnit.setText("");
                break;

            case 12:
                tvType.setText(getResources().getText(R.string.Calorie).toString());
                tvUnit.setText("kcal");
                break;

            case 13:
                tvType.setText(getResources().getText(R.string.Grade).toString());
                tvUnit.setText( "%");
                break;
            case 14:
                tvType.setText(getResources().getText(R.string.Pace).toString());
                tvUnit.setText( UnitTranslate.GetPaceUnit());
                break;
        }
    }
    /**
     * Swaps back to the detail layout; the workout is unaffected.
     */
    public void onMapReturn(View view) {
        m_bIsMap = false;
        m_MapLayout.setVisibility(View.GONE);
        m_DetailLayout.setVisibility(View.VISIBLE);
    }


    /**
     * Heart rate is closed for both sports, and the TBD and the three speed and cadence links only
     * for bike, the only sport that opens them in onStart. Each close step skips links that are
     * not open.
     */
    void StopAllDevice() {
        CloseHRService();
        if(ConfigInfo.SPORT_TYPE == ConfigInfo.SPORT_BIKE) {
            ClsoeTBDService();
            CloseCSCService();
            CloseSPDService();
            CloseCADService();
        }
    }
    /**
     * On OK it performs the same pause steps as onPauseWorkout; cancel does nothing.
     */
    private void showStopWorkOutDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getResources().getText(R.string.stop_workout).toString());
        dialog.setMessage(getResources().getText(R.string.stop_workout_msg).toString());
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                m_btnBack.setBackgroundResource(R.drawable.stop_icon);
                m_btnBack.setVisibility(View.VISIBLE);
                m_btnPlay.setVisibility(View.VISIBLE);
                m_btnPause.setVisibility(View.INVISIBLE);

                m_btnMapBack.setBackgroundResource(R.drawable.stop_icon);
                m_btnMapBack.setVisibility(View.VISIBLE);
                m_btnMapPlay.setVisibility(View.VISIBLE);
                m_btnMapPause.setVisibility(View.INVISIBLE);
                m_PauseTime = System.currentTimeMillis();

                if (m_timer != null){
                    m_timer.cancel();
                }
                m_iMode = MODE.PAUSE;
            }
        });
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * Same choice as onBack, so the system back key cannot leave a started workout without the
     * stop dialog.
     */
    @Override
    public void onBackPressed() {
        if(m_bBackMode) {
            onComfirmExit();
        } else {
            showStopWorkOutToHistoryDialog();
        }
    }


    /**
     * Calls the superclass onBackPressed directly, since this class's override would only show a
     * dialog again.
     */
    void onComfirmExit() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getResources().getText(R.string.stop_workout).toString());
        dialog.setMessage(getResources().getText(R.string.exit_workout_msg).toString());
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                DetailActivity.super.onBackPressed();
            }
        });
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * Only run workouts can switch between speed and pace; bike keeps speed.
     */
    public void onMapSpeed(View view) {
        if(ConfigInfo.SPORT_TYPE == ConfigInfo.SPORT_RUN) {
            if(ConfigInfo.m_DisplayMapLeftType == ConfigInfo.DISPLAY_TYPE.SPEED) {
                ConfigInfo.m_DisplayMapLeftType = ConfigInfo.DISPLAY_TYPE.PACE;
                m_MapSpeedType.setText(getResources().getString(R.string.Pace));
                m_tvMapSpeedUnit.setText(UnitTranslate.GetPaceUnit());
            } else {
                ConfigInfo.m_DisplayMapLeftType = ConfigInfo.DISPLAY_TYPE.SPEED;
                m_MapSpeedType.setText(getResources().getString(R.string.Speed));
                m_tvMapSpeedUnit.setText(UnitTranslate.GetSpeedUnit());
            }
        }
    }

    /**
     * Toggles the map's right tile between duration and distance and relabels it; the value
     * follows on the next tick.
     */
    public void onMapDuration(View view) {
        if(ConfigInfo.m_DisplayMapRightType == ConfigInfo.DISPLAY_TYPE.DURATION) {
            ConfigInfo.m_DisplayMapRightType = ConfigInfo.DISPLAY_TYPE.DISTANCE;
            m_tvMapDurationType.setText(getResources().getString(R.string.Distance));
            m_tvMapDurationUnit.setText(UnitTranslate.GetDistanceUnit());
        } else {
            ConfigInfo.m_DisplayMapRightType = ConfigInfo.DISPLAY_TYPE.DURATION;
            m_tvMapDurationType.setText(getResources().getString(R.string.Duration));
            m_tvMapDurationUnit.setText("");
        }
    }

    /**
     * Any right-tile type other than DURATION is normalised to DISTANCE before labelling.
     */
    void RefershMapDisplayInfoType()   {
        if(ConfigInfo.m_DisplayMapLeftType == ConfigInfo.DISPLAY_TYPE.SPEED) {
            m_MapSpeedType.setText(getResources().getString(R.string.Speed));
            m_tvMapSpeedUnit.setText( UnitTranslate.GetSpeedUnit());
        } else {
            m_MapSpeedType.setText(getResources().getString(R.string.Pace));
            m_tvMapSpeedUnit.setText(UnitTranslate.GetPaceUnit());
        }

        if(ConfigInfo.m_DisplayMapRightType == ConfigInfo.DISPLAY_TYPE.DURATION) {
            m_tvMapDurationType.setText(getResources().getString(R.string.Duration));
            m_tvMapDurationUnit.setText("");
        } else {
            ConfigInfo.m_DisplayMapRightType = ConfigInfo.DISPLAY_TYPE.DISTANCE;
            m_tvMapDurationType.setText(getResources().getString(R.string.Distance));
            m_tvMapDurationUnit.setText(UnitTranslate.GetDistanceUnit());
        }
    }

    /**
     * STOP is set first so that further TBD stop frames are ignored. The summary row is written
     * from the last tick's values before the timer and sensors stop. HistoryActivity receives the
     * workout UUID, and this screen finishes.
     */
    void BackToHistoryActivity() {
        m_iMode = MODE.STOP;
        InsertValueToMainTable();
        if (m_timer != null) {
            m_timer.cancel();
        }
        StopAllDevice();
        Intent intent = new Intent(this, HistoryActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("JUMP", "1");
        intent.putExtra("UUID", m_strUUID);
        startActivity(intent);
        finish();
    }
    /**
     * On OK the workout is saved and the history screen opens; cancel keeps the workout running.
     */
    private void showStopWorkOutToHistoryDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getResources().getText(R.string.stop_workout).toString());
        dialog.setMessage(getResources().getText(R.string.stop_workout_msg).toString());
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                BackToHistoryActivity();
            }
        });
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * Does nothing without an adapter or with Bluetooth off. On Android 5.0 and later it uses the
     * LE scanner API, otherwise the older startLeScan; either way the scan stops after
     * SCAN_PERIOD.
     */
    void ReScanDevice() {
        final BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if(mBluetoothAdapter == null) {
            return;
        }

        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled())
        {
            settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                scanLeDevice(true);
            }
            else
            {
                scanLeOleDevice(true);
            }
        }
    }
    /**
     * Starting also posts the stop for SCAN_PERIOD later; without a scanner it does nothing.
     */
    private void scanLeDevice(final boolean enable)
    {
        if(mLEScanner == null)
            return;

        if(enable)
        {
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    mLEScanner.stopScan(mScanCallback);
                }
            }, SCAN_PERIOD);
            mLEScanner.startScan(filters, settings, mScanCallback);
        }
        else
        {
            mLEScanner.stopScan(mScanCallback);
        }
    }



    /**
     * Older-API scan with the same timed stop as scanLeDevice.
     */
    private void scanLeOleDevice(final boolean enable)
    {
        if (enable) {
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                }
            }, SCAN_PERIOD);

            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }
        else
        {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }

        invalidateOptionsMenu();
    }

    /**
     * True when any heart-rate entry still lacks a BluetoothDevice object, which happens when only
     * its address is known.
     */
    boolean IsNeedScanDevice() {
        for(ConfigInfo.BlueToothDeviceInfo bInfo : ConfigInfo.m_LeSelDevices) {
            if(bInfo.m_iType == ConfigInfo.HR_RATE &&
                bInfo.m_Devcie == null) {
                return true;
            }
        }
        return false;
    }
    /**
     * Matches each result by address against the selected heart-rate entries; the first match
     * stores the device, connects it through onDeviceSelected and stops scanning.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice m_Devcie, int rssi,  byte[] scanRecord) {
            for(ConfigInfo.BlueToothDeviceInfo bInfo : ConfigInfo.m_LeSelDevices) {
                if(bInfo.m_iType == ConfigInfo.HR_RATE) {
                    if(bInfo.strAddress.equals(m_Devcie.getAddress())) {
                        bInfo.m_Devcie = m_Devcie;
                        onDeviceSelected(bInfo.m_Devcie,
                                m_Devcie.getName());
                        scanLeDevice(false);
                        return;
                    }
                }
            }
        }
    };

    /**
     * Same address matching as mLeScanCallback for the newer scanner API.
     */
    private ScanCallback mScanCallback = new ScanCallback()
    {
        @Override
        public void onScanResult(int callbackType, ScanResult result)
        {
            BluetoothDevice m_Devcie = result.getDevice();
            for(ConfigInfo.BlueToothDeviceInfo bInfo : ConfigInfo.m_LeSelDevices) {
                if(bInfo.m_iType == ConfigInfo.HR_RATE) {
                    if (bInfo.strAddress.equals(m_Devcie.getAddress()))
                    {
                        bInfo.m_Devcie = m_Devcie;
                        onDeviceSelected(bInfo.m_Devcie,
                                m_Devcie.getName());
                        scanLeDevice(false);
                        return;
                    }
                }
            }
        }

        // Batch results are only logged; matching happens in onScanResult.
        @Override
        public void onBatchScanResults(List<ScanResult> results)
        {
            for (ScanResult sr : results)
            {
                Log.i("ScanResult - Results", sr.toString());
            }
        }

        @Override
        public void onScanFailed(int errorCode)
        {
            Log.e("Scan Failed", "Error Code: " + errorCode);
        }
    };



    /**
     * Walks every characteristic of every service and keeps the ones whose UUID string equals the
     * TBD read, notify or write UUID in the static slots; when several match one UUID, the last
     * one wins. A null list leaves everything unchanged.
     */
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;
        String uuid = null;
        mGattCharacteristics = new ArrayList<>();

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();

            // Loops through available Characteristics.
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                uuid = gattCharacteristic.getUuid().toString();

                if (uuid.equals(TBDGattAttributes.CHARACTERISTIC_READ)) {
                    mReadCharacteristic = gattCharacteristic;


                } else if (uuid.equals(TBDGattAttributes.CHARACTERISTIC_NOTIFY)) {

                    mNotifyCharacteristic = gattCharacteristic;

                } else if (uuid.equals(TBDGattAttributes.CHARACTERISTIC_WRITE)) {

                    mWriteCharacteristic = gattCharacteristic;

                }
            }
        }
    }
    //TBD
    private TBDManager mTBDManager;
    private boolean mTBDConnected = false;

    /**
     * Created along with the activity so onDestroy can cancel it without a null check.
     */
    Timer m_TBDtimer = new Timer(true);

    /**
     * Parses each frame into m_tbdControl on the UI thread and acts on its status. STOP saves and
     * leaves unless no workout has started or it has already stopped; PAUSE pauses unless already
     * paused; DISCARD stops the timer and sensors and closes the screen without saving. RUN copies
     * the device's values while playing, or otherwise starts play.
     */
    private void displayData(byte[] byteArray) {
        if (byteArray != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    m_tbdControl.ParserCommand(byteArray);
                    // status 0: stop, 2: pause, 3: end, 1: start
                    if(m_tbdControl.GetStatus() == m_tbdControl.STOP){
                        if(m_iMode == MODE.INIT ||
                        m_iMode == MODE.STOP) {

                        } else {
                            BackToHistoryActivity();
                        }

                    } else if(m_tbdControl.GetStatus() == m_tbdControl.PAUSE){
                        if(m_iMode == MODE.PAUSE) {

                        } else {
                            onPauseWorkout();
                        }
                    } else if(m_tbdControl.GetStatus() == m_tbdControl.DISCARD) {


                        if (m_timer != null) {
                            m_timer.cancel();
                        }
                        StopAllDevice();

                        finish();

                    } else if(m_tbdControl.GetStatus() == m_tbdControl.RUN){
                        if(m_iMode == MODE.PLAY) {
                            // In PLAY, the device's heart rate and cadence replace any other
                            // source for the coming tick.
                            mHrmValue = m_tbdControl.m_sHR;
                            setHRSValueOnView(mHrmValue);
                            m_iCurCadence = m_tbdControl.m_sCAD;
                            if(ConfigInfo.SPEED_SOURCE_SENSOR != ConfigInfo.SPEED_SOURCE_GPS) {
                                // m_fDistance is kept in kilometres, the unit the GPS path adds
                                // metres to, so the device distance is divided by 1000. The
                                // device's speed is in km/h, the unit m_fCurSpeed is kept in.
                                m_fDistance = m_tbdControl.GetDistance() / 1000.0f;
                                m_fCurSpeed = m_tbdControl.m_Speed;
                            }
                        } else {
                            // The first RUN frame outside PLAY starts or resumes the workout
                            // through the handler of the visible layout; later frames only update
                            // values.
                            if (m_bIsMap) {
                                onMapPlay(null);

                            } else {
                                onPlay(null);
                            }
                        }
                    }
                }
            });
        }
    }


    /**
     * Minutes per km from the last tick; stays 0 until a run has distance.
     */
    double m_CurPace;
    /**
     * Largest m_CurPace seen, saved in the summary row.
     */
    double m_BestPace;
    /**
     * Parser and state for TBD frames; onStart sets its wheel size before connecting.
     */
    TBDControl m_tbdControl = new TBDControl();


}
