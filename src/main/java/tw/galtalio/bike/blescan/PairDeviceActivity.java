/*
 * Pairs one BLE sensor picked earlier (ConfigInfo.m_CurPairDevcie), shows its live readings, and
 * lets the user save, configure or delete it in the shared ConfigInfo.m_LeSelDevices list.
 * StartConnectToDevice picks the path from the device's service UUID: a TBD display is driven
 * directly through TBDManager, a CSC sensor through CSCService started and bound here, and a
 * heart-rate sensor through the base activity's HRS manager. Readings arrive through the TBD and
 * HRS callbacks and through two local broadcast receivers, and view updates from callbacks are
 * posted with runOnUiThread. For TBD devices the activity also pushes settings, screen layout and
 * auto-scroll commands, and pulls stored history records into the database. The six-page field
 * layout lives in the static m_FieldInfo array and m_iCurrentTBDPage, which are shared by the
 * pager fragments, the field-choice activity result and the layout write to the device.
 */
package tw.galtalio.bike.blescan;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;

import no.nordicsemi.android.log.ILogSession;
import no.nordicsemi.android.log.Logger;

import tw.galtalio.bike.blescan.csc.CSCManager;
import tw.galtalio.bike.blescan.csc.CSCService;
import tw.galtalio.bike.blescan.hrs.HRSManager;
import tw.galtalio.bike.blescan.hrs.HRSManagerCallbacks;
import tw.galtalio.bike.blescan.profile.BleManager;
import tw.galtalio.bike.blescan.profile.BleProfileActivity;
import tw.galtalio.bike.blescan.profile.BleProfileService;
import tw.galtalio.bike.blescan.tbd.TBDManager;
import tw.galtalio.bike.blescan.tbd.TBDManagerCallbacks;

public class PairDeviceActivity extends BleProfileActivity implements HRSManagerCallbacks,TBDManagerCallbacks
{
    protected static final int REQUEST_ENABLE_BT = 2;
    Button m_btnBack;
    Button m_btnPause;
    Button m_btnPlay;

    ImageView m_imageViewRssiBar;
    Button m_btnSaveDelete;
    RelativeLayout m_rlHR;
    RelativeLayout m_rlSP;
    RelativeLayout m_rlCadance;
    RelativeLayout m_rlCircle;
    RelativeLayout m_rlWheel;
    RelativeLayout m_rlFieldHistory;

    boolean m_bBackMode = true;
    private TextView mSpeedView;
    TextView m_textViewHR ;
    private TextView textViewWheelData;
    RelativeLayout m_rlFieldSetting;

    TextView m_textViewCadence ;
    TextView m_textViewDataType1 ;
    TextView m_textViewCircle ;
    private final String TAG = "HRSActivity";

    private Handler mHandler = new Handler();
    private int mHrmValue = 0;
    private int mCounter = 0;

    // GUI items
    private ViewPager mViewPager;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    TextView m_tvFieldTitle;
    TextView m_tvDeviceName;


    /**
     * Busy dialog shown while history is synced; onValueDataReaded closes it when the answer for
     * the last record index arrives.
     */
    ProgressDialog m_progress;
    boolean m_bIsTestDevice = false;
    private boolean m_bIsCSCDeviceConnect = false;
    /**
     * Kind of the connected sensor, using the ConfigInfo device-type constants; -1 means not yet
     * known, and while it stays -1 the CSC receiver drops wheel and crank data. It is set from the
     * device address, the service UUID branch or a BROADCAST_CSC_TYPE broadcast, and it is saved
     * as the entry's m_iType.
     */
    int m_iCSCType = -1;
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics =
            new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
    private static final int MAX_HR_VALUE = 65535;
    private static final int MIN_POSITIVE_VALUE = 0;
    /**
     * Wheel size in millimetres, 2040 by default. IsHasDevice replaces it with a saved entry's
     * value and the input dialog limits it to 0–3999; it goes into the TBD setting command and
     * into the saved entry.
     */
    int m_iWheelSize = 2040;
    /**
     * Number of display pages, 1 to 6 once edited. It sets the pager's page count and, minus one,
     * mScreenInfo.iTotalPage, so the default 6 is sent as 5.
     */
    int m_iPageNumber = 6;
    /**
     * True when the current device already has an entry in ConfigInfo.m_LeSelDevices. The save
     * button then offers deletion, and onDestroy copies the current settings back into that entry.
     */
    boolean m_bIsDelete = false;
    /**
     * Connection errors retried so far. The common receiver compares it with
     * ConfigInfo.ERROR_CONNECT_COUNT, and it is kept for the life of the activity.
     */
    int m_ErrorConnectCount = 0;
    Timer m_timer = new Timer(true);
    final Handler m_handler = new Handler();
    /**
     * Parses frames from the TBD device and keeps the latest live values, the history record count
     * and the last history record that this activity reads.
     */
    TBDControl m_tbdControl = new TBDControl();
    RelativeLayout m_rlScreenLayout;
    RelativeLayout m_rlPageNumber;
    RelativeLayout m_rlAutoScroll;
    RelativeLayout m_rlPageFieldSetting;
    TextView m_textViewScreenOut;
    TextView m_textViewPageNum;
    TextView m_textViewAutoScrollData;
    /**
     * Screen-off choice as an index: 0 Never, 1 10min, 2 5min. This matches the label array in
     * setGUI and the radio buttons in showScreenLayoutChoiceDialog.
     */
    int m_iScreenLockType = 0;
    /**
     * Auto-scroll choice: 0 Never, 1 Fast, 2 Slow. It is sent to the device as the byte of the
     * auto-scroll command.
     */
    int m_iAutoScrool = 0;
    /**
     * Screen layout sent to the TBD device. Its page count follows m_iPageNumber, and
     * WritePageFieldSetting fills its per-page slots from m_FieldInfo.
     */
    TBDControl.SCREEN_INFO  mScreenInfo = new TBDControl.SCREEN_INFO();
    ImageView m_imageViewType;
    /**
     * Set by onDeviceReady; onSyncField refuses to request history until it is true.
     */
    private boolean m_bIsDeviceReady = false;
    Timer m_timerCheckSync = new Timer(true);
    /**
     * Start intent for CSCService. onCSCDeviceSelected builds it and CloseCSCService reuses it to
     * stop the same service.
     */
    Intent m_serviceCSC;
    private TBDManager mTBDManager;
    /**
     * Binder of the bound CSCService; null until onServiceConnected runs, and null again after
     * unbinding or loss of the service.
     */
    private CSCService.CSCBinder mService;
    /**
     * Device whose broadcasts the common receiver accepts. It is set when a CSC device is selected
     * or the service binds, and cleared on unbind.
     */
    private BluetoothDevice mBluetoothDevice;
    private ILogSession mLogSession;
    // View
    public static class FIELD_INFO
    {
        /**
         * Chosen display item for the top, middle and bottom slot of one page. Each value indexes
         * the field_display_setting string array and is converted by
         * TBDControl.ChangeToRealFieldValue before it is sent.
         */
        public int iTop = 10;
        public int iMiddle = 11;
        public int iBottom = 12;
    }
    /**
     * Live data notification from the TBD device; displayData parses it and updates the views on
     * the UI thread.
     */
    @Override
    public void onValueDataReceived(BluetoothDevice device, byte[] value)
    {
        displayData(value);
    }
    /**
     * Handles answers to the read requests sent by onSyncField and uses only frames whose first
     * byte is -125. Page 1 is handed to ParserHistory1Command. The page-2 branch parses the rest,
     * stores the record and, at the last index, closes the busy dialog.
     */
    @Override
    public void onValueDataReaded(BluetoothDevice device, byte[] value)
    {
        Log.d(ConfigInfo.m_strTAG,"index="+value[1]+"page="+value[2]+"\n");

        // history record response, byte 2 is the page of the record
        if(value[0] == -125 )
        {
            // onSyncField asks for page 1 and then page 2 of each record, so the page-2 branch is
            // where the record gets stored.
            if( value[2] == 1)
            {
                m_tbdControl.ParserHistory1Command(value);
            }else if( value[2] == 2)
            {
                m_tbdControl.ParserHistory2Command(value);

                // Duration is built up in stages: hours to minutes, then to seconds, then to
                // milliseconds. For 1 h 2 min 3 s: 1*60+2 = 62 min, 62*60+3 = 3723 s, and
                // 3723*1000 = 3,723,000 ms.
                int iDurationTime = (m_tbdControl.m_HistroyInfo.byDurationHH*60+m_tbdControl.m_HistroyInfo.byDurationMM);
                long iTotal =(iDurationTime*60+m_tbdControl.m_HistroyInfo.byDurationSS)*1000;

                String strStartTime = String.format(Locale.US,"%02d:%02d:%02d",m_tbdControl.m_HistroyInfo.byHRHour,
                        m_tbdControl.m_HistroyInfo.byHRMinute,m_tbdControl.m_HistroyInfo.byHRSecond);

                // Values use ConfigInfo.DATA_FORMAT in the English locale, so the decimal
                // separator is a dot whatever the phone's locale. The same strings serve both the
                // duplicate check and the insert.
                String strDistance = String.format(Locale.ENGLISH, ConfigInfo.DATA_FORMAT,m_tbdControl.m_HistroyInfo.dbDistance);
                String strAvgSpeed = String.format(Locale.ENGLISH, ConfigInfo.DATA_FORMAT,m_tbdControl.m_HistroyInfo.dbSPDAvg);
                String strMaxSpeed = String.format(Locale.ENGLISH, ConfigInfo.DATA_FORMAT,m_tbdControl.m_HistroyInfo.dbSPDMax);
                String strHistoryDate = String.format(Locale.ENGLISH,"%04d-%02d-%02d %02d:%02d:00",m_tbdControl.m_HistroyInfo.iYear,m_tbdControl.m_HistroyInfo.iMonth,
                        m_tbdControl.m_HistroyInfo.iDay,m_tbdControl.m_HistroyInfo.byClockHH,
                        m_tbdControl.m_HistroyInfo.byClockMM);
                // A record is stored only when its distance is not negative and no row has the
                // same distance, max speed, max cadence, max heart rate and calories, so syncing
                // the same device twice adds no duplicates. Each insert gets a fresh random UUID.
                if((m_tbdControl.m_HistroyInfo.dbDistance >= 0 ) &&
                       (!ConfigInfo.m_dataDBProcess.MainValueIsExist(strDistance,strMaxSpeed,String.format(Locale.ENGLISH,"%d",m_tbdControl.m_HistroyInfo.byCADMax),
                                String.format(Locale.ENGLISH,"%d",m_tbdControl.m_HistroyInfo.dbHRMax),
                                String.format(Locale.ENGLISH,ConfigInfo.DATA_FORMAT,m_tbdControl.m_HistroyInfo.dbCalorie))))
                {
                    ConfigInfo.m_dataDBProcess.InsertMainValueToTableEx(strDistance,Long.toString(iTotal), UUID.randomUUID().toString(),
                            strAvgSpeed,strMaxSpeed,
                            String.format(Locale.ENGLISH,"%d",m_tbdControl.m_HistroyInfo.byCADAvg),
                            String.format(Locale.ENGLISH,"%d",m_tbdControl.m_HistroyInfo.byCADMax),
                            String.format(Locale.ENGLISH,"%d",m_tbdControl.m_HistroyInfo.dbHRAvg),
                            String.format(Locale.ENGLISH,"%d",m_tbdControl.m_HistroyInfo.dbHRMax),
                            String.format(Locale.ENGLISH, ConfigInfo.DATA_FORMAT,m_tbdControl.m_HistroyInfo.dbCalorie),
                            ConfigInfo.SPORT_BIKE,"0","0","0",
                            strStartTime,"0","0","0",
                            "0","0","0",strHistoryDate,1);
                }
                // The busy dialog closes once the record index reaches the history count; with 3
                // records, that is the page-2 answer for index 3.
                if( value[1] >= m_tbdControl.m_iHistoryRecord  )
                {
                    m_progress.dismiss();
                }
            }
        }
    }
    /**
     * Null frames are ignored. Parsing and the view updates run together on the UI thread, so all
     * three text views show values from the same frame; the speed uses two decimals in the default
     * locale.
     */
    private void displayData(final byte[] byteArray)
    {
        if (byteArray != null)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    m_tbdControl.ParserCommand(byteArray);

                    mSpeedView.setText(String.format("%.02f", m_tbdControl.m_Speed));
                    m_textViewHR.setText(String.format("%d",m_tbdControl.m_sHR));
                    m_textViewCadence.setText(String.format("%d",m_tbdControl.m_sCAD));
                }
            });
        }
    }
    /**
     * Accepts a broadcast only when its device extra equals mBluetoothDevice; while
     * mBluetoothDevice is null, every broadcast is rejected.
     */
    protected boolean isBroadcastForThisDevice(final Intent intent) {
        final BluetoothDevice device = intent.getParcelableExtra(BleProfileService.EXTRA_DEVICE);
        return mBluetoothDevice != null && mBluetoothDevice.equals(device);
    }

    // on View
    @Override
    protected void onCreateView(final Bundle savedInstanceState)
    {
        // Builds the screen and starts the connection. The six default FIELD_INFO objects must
        // exist before setGUI, because setGUI's IsHasDevice replaces them with a saved device's
        // objects. The receivers are registered before StartConnectToDevice runs, so broadcasts
        // from the new connection have a listener.
        setContentView(R.layout.activity_pair_device);
        m_progress = new ProgressDialog(this);

        m_FieldInfo[0] = new FIELD_INFO();
        m_FieldInfo[1] = new FIELD_INFO();
        m_FieldInfo[2] = new FIELD_INFO();
        m_FieldInfo[3] = new FIELD_INFO();
        m_FieldInfo[4] = new FIELD_INFO();
        m_FieldInfo[5] = new FIELD_INFO();
        // The pager starts on the first page, and the static page index must say so too.
        m_iCurrentTBDPage = 0;
        SHowTBDDevice(false);
        setGUI();
        // Set up the broadcast receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, makeIntentFilter());
        LocalBroadcastManager.getInstance(this).registerReceiver(mCommonBroadcastReceiver, makeCommonIntentFilter());

        // Maps RSSI to an image level as 100*(127+rssi)/147. So -127 dBm gives 0, 20 dBm gives
        // 100, and -60 dBm gives 100*67/147 = 45 after truncation.
        int iRssiBarImageLevel = (int) (100.0f * (127f + (float) (ConfigInfo.m_CurPairDevcie.m_iRssi)) / (147f));
        m_imageViewRssiBar.setImageLevel(iRssiBarImageLevel);
        m_imageViewRssiBar.setVisibility(View.VISIBLE);
        // Set up views
        m_tvFieldTitle = (TextView) findViewById(R.id.textViewTitle);
        m_tvDeviceName = (TextView) findViewById(R.id.textViewDeviceName);
        mViewPager = (ViewPager) findViewById(R.id.containerField);
        mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // Selecting a page updates the title (position 0 shows Field1) and m_iCurrentTBDPage,
        // which the field click listener and onActivityResult use to pick the m_FieldInfo entry.
        mViewPager.addOnPageChangeListener
                (
                        new ViewPager.OnPageChangeListener()
                        {
                            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
                            {
                            }

                            public void onPageSelected(int position)
                            {
                                m_tvFieldTitle.setText(String.format(Locale.US,"Field%d",position+1));
                                m_iCurrentTBDPage = position;
                            }

                            public void onPageScrollStateChanged(int state)
                            {
                            }
                        }
                );
        // The screen info holds the page count minus one, so 6 pages become 5;
        // showInputPageNumDialog keeps it in step after edits.
        mScreenInfo.iTotalPage =(byte) (m_iPageNumber-1);

        m_tvDeviceName.setText(ConfigInfo.m_CurPairDevcie.m_Devcie.getName());
        StartConnectToDevice();
    }

    /**
     * Shows or hides the four TBD-only setting rows. It looks the views up each time, so it can
     * run before setGUI.
     */
    void SHowTBDDevice(boolean bShow)
    {
        m_rlScreenLayout = (RelativeLayout) findViewById(R.id.relative_layout_screen_out);
        m_rlPageNumber  = (RelativeLayout) findViewById(R.id.relative_layout_page_number);
        m_rlAutoScroll  = (RelativeLayout) findViewById(R.id.relative_layout_auto_scroll);
        m_rlPageFieldSetting=(RelativeLayout) findViewById(R.id.relative_layout_page_Field_setting);
        m_rlScreenLayout.setVisibility(bShow?View.VISIBLE:View.GONE);
        m_rlPageNumber.setVisibility(bShow?View.VISIBLE:View.GONE);
        m_rlAutoScroll.setVisibility(bShow?View.VISIBLE:View.GONE);
        m_rlPageFieldSetting.setVisibility(bShow?View.VISIBLE:View.GONE);
    }
    /**
     * Looks up the views, hides every reading panel until the device type is known, and sets up
     * the save button. IsHasDevice is called here for its side effect too: for a saved device it
     * loads the wheel size, screen-off, page count, auto-scroll and field layout before the labels
     * below show them.
     */
    private void setGUI()
    {
        m_textViewDataType1 = (TextView) findViewById(R.id.textViewDataType1);
        m_textViewDataType1.setText("Heart Rate");

        m_textViewHR = (TextView) findViewById(R.id.textViewData1);
        m_textViewHR.setText("0");

        textViewWheelData = (TextView) findViewById(R.id.textViewWheelData);
        mSpeedView = (TextView) findViewById(R.id.textViewSP);

        m_textViewCadence= (TextView) findViewById(R.id.textViewCandance);
        m_rlHR = (RelativeLayout) findViewById(R.id.relative_layout_hr);
        m_rlSP = (RelativeLayout) findViewById(R.id.relative_layout_spd);
        m_rlCadance = (RelativeLayout) findViewById(R.id.relative_layout_cadance);
        m_rlCircle = (RelativeLayout) findViewById(R.id.relative_layout_circle);
        m_rlWheel = (RelativeLayout) findViewById(R.id.relative_layout_wheel);
        m_rlFieldHistory= (RelativeLayout) findViewById(R.id.relative_layout_History);
        m_rlFieldHistory.setVisibility(View.GONE);
        m_rlHR.setVisibility(View.GONE);
        m_rlSP.setVisibility(View.GONE);
        m_rlCadance.setVisibility(View.GONE);
        m_rlCircle.setVisibility(View.GONE);
        m_rlWheel.setVisibility(View.GONE);
        m_textViewCircle=(TextView) findViewById(R.id.textViewCircleData);
        m_imageViewRssiBar = (ImageView) findViewById(R.id.imageViewRssiBar);

        m_btnSaveDelete = (Button) findViewById(R.id.buttonSaveDelete);
        if(   IsHasDevice(ConfigInfo.m_CurPairDevcie.m_Devcie) )
        {
            m_btnSaveDelete.setText(getResources().getString(R.string.Delete_Sensor));
            m_btnSaveDelete.setBackgroundColor(Color.GRAY);
            m_btnSaveDelete.setEnabled(true);
            m_bIsDelete = true;
        }else
            m_bIsDelete = false;
        m_imageViewType = (ImageView) findViewById(R.id.imageViewType);
        textViewWheelData.setText(Integer.toString(m_iWheelSize)+"mm");

        m_textViewScreenOut = (TextView) findViewById(R.id.textViewScreenOutData);
        m_textViewPageNum = (TextView) findViewById(R.id.textViewPageNumber);
        m_textViewAutoScrollData = (TextView) findViewById(R.id.textViewAutoScrollData);
        m_rlFieldSetting= (RelativeLayout ) findViewById(R.id.relativeLayoutField);
        m_rlFieldSetting.setVisibility(View.GONE);

        m_textViewPageNum.setText(Integer.toString(m_iPageNumber));

        // Label order must match the values of m_iScreenLockType, so the index must stay within
        // 0–2.
        String ScreenOut[] = {"Never","10min","5min"};
        m_textViewScreenOut .setText(ScreenOut[m_iScreenLockType]);

        String  ScrollOut[] = {"Never","Fast","Slow"};
        m_textViewAutoScrollData .setText(ScrollOut[m_iAutoScrool]);
    }
    /**
     * Returns the first saved entry of heart-rate type, or null when none is saved.
     */
    BluetoothDevice GetHrmDevice()
    {
        for(ConfigInfo.BlueToothDeviceInfo btd:ConfigInfo.m_LeSelDevices)
            if( btd.m_iType == ConfigInfo.HR_RATE )
                return btd.m_Devcie;
        return null;
    }
    // on Start
    @Override
    protected void onStart()
    {
        super.onStart();
    }
    public void onBack()
    {
        finish();
    }
    /**
     * Chooses how to talk to the device. The service UUID picks the path: TBD uses TBDManager
     * directly, CSC starts and binds CSCService, and heart rate goes through the base activity's
     * onDeviceSelected. A UUID matching none of them starts no connection. The error retry in the
     * common receiver also calls it, after CloseService.
     */
    void StartConnectToDevice()
    {
        // Three fixed device addresses preset the sensor type and icon before the UUID check runs.
        if( ConfigInfo.m_CurPairDevcie.m_Devcie.getAddress().equals("E3:35:8F:61:A1:99"))
        {
            m_iCSCType = ConfigInfo.DEVICE_CSC;
            m_imageViewType.setImageResource(R.drawable.csc);
        }else if( ConfigInfo.m_CurPairDevcie.m_Devcie.getAddress().equals("CD:C6:29:E1:63:CB"))
        {
            m_iCSCType = ConfigInfo.DEVICE_CADENCE;
            m_imageViewType.setImageResource(R.drawable.cad);
        }else if( ConfigInfo.m_CurPairDevcie.m_Devcie.getAddress().equals("C5:FC:4F:AB:87:F8"))
        {
            m_iCSCType = ConfigInfo.DEVICE_SPEED;
            m_imageViewType.setImageResource(R.drawable.spd);
        }
        // The TBD branch overrides any type set from the address, and the last icon it sets is
        // tbd.
        if ( TBDGattAttributes.TBD_SERVCIE.equals(ConfigInfo.m_CurPairDevcie.strUUID))
        {
            m_imageViewType.setImageResource(R.drawable.spd);
            m_rlHR.setVisibility(View.GONE);
            m_rlSP.setVisibility(View.GONE);
            m_rlCadance.setVisibility(View.GONE);
            m_rlFieldHistory.setVisibility(View.VISIBLE);
            m_rlWheel.setVisibility(View.VISIBLE);
            m_imageViewType.setImageResource(R.drawable.tbd);

            // Start TBD  Comm
            mTBDManager =  TBDManager.getInstance(getApplicationContext());
            // Callbacks are attached before connect, so events from the new connection reach this
            // activity.
            mTBDManager.setGattCallbacks(this);
            mTBDManager.connect(ConfigInfo.m_CurPairDevcie.m_Devcie);
            SHowTBDDevice(true);
            m_iCSCType = ConfigInfo.DEVICE_TBD;

        }else if ( CSCManager.CYCLING_SPEED_AND_CADENCE_SERVICE_UUID.toString().equals(ConfigInfo.m_CurPairDevcie.strUUID))
        {
            // For CSC, the type stays as the address check left it, possibly -1, until CSCService
            // reports it with BROADCAST_CSC_TYPE.
            onCSCDeviceSelected(ConfigInfo.m_CurPairDevcie.m_Devcie, ConfigInfo.m_CurPairDevcie.m_Devcie.getName());

        }else if ( HRSManager.HR_SERVICE_UUID.toString().equals(ConfigInfo.m_CurPairDevcie.strUUID))
        {
            onDeviceSelected(ConfigInfo.m_CurPairDevcie.m_Devcie, ConfigInfo.m_CurPairDevcie.m_Devcie.getName());
            m_rlHR.setVisibility(View.VISIBLE);
            m_imageViewType.setImageResource(R.drawable.hr);
            m_iCSCType = ConfigInfo.HR_RATE;
        }
    }
    // Profile UUID profilemanager
    @Override
    protected UUID getFilterUUID()
    {
        // Heart-rate service UUID handed to the base profile activity.
        return HRSManager.HR_SERVICE_UUID;
    }
    public void onPauseBle(View view)
    {
        m_btnBack.setBackgroundResource(R.drawable.stop_icon) ;
        m_btnBack.setVisibility(View.VISIBLE);
        m_btnPlay.setVisibility(View.VISIBLE);
        m_btnPause.setVisibility(View.INVISIBLE);
        m_bBackMode = false;
    }
    public void onPlay(View view)
    {
        m_btnBack.setVisibility(View.INVISIBLE);
        m_btnPlay.setVisibility(View.INVISIBLE);
        m_btnPause.setVisibility(View.VISIBLE);
    }
    public void onBack(View view)
    {
        // Hides the field settings panel before closing the activity.
        if( m_rlFieldSetting.getVisibility() == View.VISIBLE)
            m_rlFieldSetting.setVisibility(View.GONE);
        finish();
    }
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        if( m_rlFieldSetting.getVisibility() == View.VISIBLE)
            m_rlFieldSetting.setVisibility(View.GONE);
    }

    // HR
    @Override
    protected BleManager<HRSManagerCallbacks> initializeManager()
    {
        // The base profile activity gets its manager here, and the manager's callbacks come to
        // this activity.
        final HRSManager manager = HRSManager.getInstance(getApplicationContext());
        manager.setGattCallbacks(this);
        return manager;
    }

    // HRM mission
    private void setHRSValueOnView(final int value)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Values from 0 to 65535 are shown in bpm; anything else shows the not-available
                // string.
                if (value >= MIN_POSITIVE_VALUE && value <= MAX_HR_VALUE)
                {
                    m_textViewHR.setText(Integer.toString(value)+" bpm");

                } else {
                    m_textViewHR.setText(R.string.not_available_value);
                }
            }
        });
    }

    private void setHRSPositionOnView(final String position)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (position != null) {

                }
            }
        });
    }

    /**
     * Reached from the manager callbacks and from the BROADCAST_DEVICE_READY broadcast. It only
     * marks the device as ready for history sync.
     */
    @Override
    public void onDeviceReady(BluetoothDevice device)
    {
        m_bIsDeviceReady = true;
    }

    @Override
    public void onHRSensorPositionFound(final BluetoothDevice device, final String position)
    {
        setHRSPositionOnView(position);
    }

    @Override
    public void onHRValueReceived(final BluetoothDevice device, final int value)
    {

        mHrmValue = value;
        setHRSValueOnView(mHrmValue);
    }


    @Override
    public void onDeviceDisconnected(final BluetoothDevice device)
    {
        super.onDeviceDisconnected(device);
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run()
                    {
                    }
                }
        );

    }

    @Override
    protected int getAboutTextId()
    {
        return R.string.hrs_about_text;
    }

    @Override
    protected int getDefaultDeviceName()
    {
        return R.string.hrs_default_name;
    }

    private void clearGraph()
    {
        mCounter = 0;
        mHrmValue = 0;

    }

    // CSC mission
    @Override
    public void onServicesDiscovered(final BluetoothDevice device, final boolean optionalServicesFound)
    {
        // this may notify user or show some views
    }

    /**
     * Converts the speed from m/s using the settings_csc_unit preference (default 1): 0 leaves it
     * as is, 1 multiplies by 3.6, 2 by 2.2369, and any other value leaves it unchanged. So 10 m/s
     * becomes 36 or 22.369 before UnitTranslate formats it. Distance values are passed in but not
     * shown.
     */
    private void onMeasurementReceived(float speed, final float distance, final float totalDistance)
    {
        int speedUnit = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("settings_csc_unit", String.valueOf(1)));
        switch (speedUnit)
        {
            case  0:
                break;
            case  1:
                speed *= 3.6f; // m/s -> km/h
                break;
            case  2:
                speed *= 2.2369f; // m/s -> mph
                break;
        }
        // UnitTranslate.GetSpeed and GetSpeedUnit supply the number and the unit text; the result
        // has one decimal.
        final String speedString = String.format("%.1f%s",  UnitTranslate.GetSpeed(speed),UnitTranslate.GetSpeedUnit() );


        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                m_rlSP.setVisibility(View.VISIBLE);
                m_rlWheel.setVisibility(View.VISIBLE);
                mSpeedView.setText(speedString);
            }
        });
    }
    /**
     * Shows the cadence in rpm and reveals the cadence panel; the gear ratio is not used.
     */
    private void onGearRatioUpdate(float ratio, final int cadence) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                m_rlCadance.setVisibility(View.VISIBLE);
                // Cadence
                m_textViewCadence.setText(Integer.toString(cadence)+" rpm");
            }
        });
    }

    // CSC on broadcastreceiver
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // LocalBroadcastManager delivers on the main thread, so this receiver changes views
            // directly. Wheel and crank data are shown only once m_iCSCType is known.
            final String action = intent.getAction();
            if (CSCService.BROADCAST_WHEEL_DATA.equals(action))
            {
                final float speed = intent.getFloatExtra(CSCService.EXTRA_SPEED, 0.0f);
                final float distance = intent.getFloatExtra(CSCService.EXTRA_DISTANCE, -1f);
                final float totalDistance = intent.getFloatExtra(CSCService.EXTRA_TOTAL_DISTANCE, -1f);
                if( m_iCSCType  != -1 )
                    onMeasurementReceived(speed, distance, totalDistance);
            }
            else if (CSCService.BROADCAST_CRANK_DATA.equals(action))
            {
                final float ratio = intent.getFloatExtra(CSCService.EXTRA_GEAR_RATIO, 0.0f);
                final int cadence = intent.getIntExtra(CSCService.EXTRA_CADENCE, 0);
                if( m_iCSCType  != -1 )
                    onGearRatioUpdate(ratio, cadence);
            }else if( CSCService.BROADCAST_CSC_TYPE.equals(action))
            {
                int iType = intent.getIntExtra(CSCService.EXTRA_TYPE , 0);
                // Types above 3 are ignored. An accepted type replaces whatever
                // StartConnectToDevice set and decides the panels: CSC shows cadence, speed and
                // wheel; speed shows speed and wheel; cadence shows only cadence.
                if( iType <= 3 )
                {
                    m_iCSCType = iType;
                    if( m_iCSCType == ConfigInfo.DEVICE_CSC)
                    {
                        m_rlCadance.setVisibility(View.VISIBLE);
                        m_rlSP.setVisibility(View.VISIBLE);
                        m_rlWheel.setVisibility(View.VISIBLE);
                        m_imageViewType.setImageResource(R.drawable.csc);
                    }else if( m_iCSCType == ConfigInfo.DEVICE_SPEED)
                    {
                        m_rlSP.setVisibility(View.VISIBLE);
                        m_rlWheel.setVisibility(View.VISIBLE);
                        m_imageViewType.setImageResource(R.drawable.spd);
                    }else if( m_iCSCType == ConfigInfo.DEVICE_CADENCE)
                    {
                        m_rlCadance.setVisibility(View.VISIBLE);
                        m_imageViewType.setImageResource(R.drawable.cad);
                    }
                }
            }
        }
    };
    /**
     * Actions for mBroadcastReceiver; each action listed here needs a branch in its onReceive.
     */
    private static IntentFilter makeIntentFilter()
    {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(CSCService.BROADCAST_WHEEL_DATA);
        intentFilter.addAction(CSCService.BROADCAST_CRANK_DATA);
        intentFilter.addAction(CSCService.BROADCAST_CSC_TYPE);
        return intentFilter;
    }
    @Override
    protected  void  onDestroy()
    {
        // For a device that was already saved, its entry is rewritten with the current settings
        // and field layout, so changes made on this screen persist without pressing save.
        super.onDestroy();
        if( m_bIsDelete )
        {
            for(int i=0;i<ConfigInfo.m_LeSelDevices.size();i++)
            {
                ConfigInfo.BlueToothDeviceInfo temp = ConfigInfo.m_LeSelDevices.get(i);
                if( temp.strAddress.equals(ConfigInfo.m_CurPairDevcie.m_Devcie.getAddress()))
                {
                    temp.m_Devcie = ConfigInfo.m_CurPairDevcie.m_Devcie;
                    temp.m_iRssi = ConfigInfo.m_CurPairDevcie.m_iRssi;
                    temp.m_iType = m_iCSCType;
                    temp.m_iWheelSize = m_iWheelSize;
                    temp.iScreenOut = m_iScreenLockType;
                    temp.strAddress = ConfigInfo.m_CurPairDevcie.m_Devcie.getAddress();
                    temp.strName= ConfigInfo.m_CurPairDevcie.m_Devcie.getName();
                    temp.iAutoScrollOut = m_iAutoScrool ;
                    temp.iTotalPage = m_iPageNumber;
                    temp.field_info1 =  m_FieldInfo[0];
                    temp.field_info2 =  m_FieldInfo[1];
                    temp.field_info3 =  m_FieldInfo[2];
                    temp.field_info4 =  m_FieldInfo[3];
                    temp.field_info5 =  m_FieldInfo[4];
                    temp.field_info6 =  m_FieldInfo[5];
                    ConfigInfo.m_LeSelDevices.set(i,temp);
                    break;
                }
            }
        }
        // Closes the TBD link or the CSC service before the receivers are removed. CloseService
        // unbinds only a CSC device; for any other, the binding made in onResume is dropped here.
        CloseService();
        if (!CSCManager.CYCLING_SPEED_AND_CADENCE_SERVICE_UUID.toString().equals(ConfigInfo.m_CurPairDevcie.strUUID))
            unbindService(mServiceConnection);
        // Cancels the timer so its background thread ends with the activity.
        m_timer.cancel();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCommonBroadcastReceiver);
    }
    // CSC UUID
    protected Class<? extends BleProfileService> getServiceClass()
    {
        // Service class used to start, bind and stop the CSC service in onCSCDeviceSelected,
        // onResume and CloseCSCService.
        return CSCService.class;
    }

    // on Resume
    @Override
    protected void onResume()
    {
        super.onResume();
        if (mServiceConnection != null)
        {
            // Each resume binds the same connection again. Unbinding happens in CloseCSCService
            // for CSC devices and in onDestroy for the others.
            final Intent service = new Intent(this, getServiceClass());
            bindService(service, mServiceConnection, 0); // we pass 0 as a flag so the service will not be created if not exists
        }
    }
    /**
     * Tells the service whether this is a configuration change, then unbinds, stops the service
     * started in onCSCDeviceSelected and clears the binding state. When unbindService throws
     * IllegalArgumentException, the rest of the block, including stopService, does not run.
     */
    void CloseCSCService()
    {
        try
        {
            if (mService != null)
                mService.setActivityIsChangingConfiguration(isChangingConfigurations());
            unbindService(mServiceConnection);
            stopService(m_serviceCSC);
            mService = null;
            mBluetoothDevice = null;
        }
        catch (IllegalArgumentException e)
        {
            // do nothing, we were not connected to the sensor
        }
    }
    // on Pause
    @Override
    protected void onPause()
    {
        super.onPause();
    }
    /**
     * Closes whichever link the service UUID chose in StartConnectToDevice: a connected TBD
     * manager is disconnected and closed, and a CSC service is unbound and stopped. For heart-rate
     * devices it does nothing.
     */
    void CloseService()
    {
        if ( TBDGattAttributes.TBD_SERVCIE.equals(ConfigInfo.m_CurPairDevcie.strUUID))
        {
            if (mTBDManager.isConnected()) {
                mTBDManager.disconnect();
                mTBDManager.close();
            }
        }
        else if ( CSCManager.CYCLING_SPEED_AND_CADENCE_SERVICE_UUID.toString().equals(ConfigInfo.m_CurPairDevcie.strUUID))
        {
            CloseCSCService();
        }
    }
    void CloseHRService()
    {

    }
    //  HR and CSC broadcostreceiver
    private final BroadcastReceiver mCommonBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // Ensure the device is the same
            if (!isBroadcastForThisDevice(intent))
                return;

            final BluetoothDevice device = intent.getParcelableExtra(BleProfileService.EXTRA_DEVICE);
            // Routes the base profile broadcasts to the callbacks of this activity and its base
            // class. Only broadcasts for mBluetoothDevice get this far.
            switch (intent.getAction())
            {
                case BleProfileService.BROADCAST_CONNECTION_STATE:
                {
                    switch (intent.getIntExtra(BleProfileService.EXTRA_CONNECTION_STATE, 0))
                    {

                        case BleProfileService.STATE_CONNECTING:
                        {
                            onDeviceConnecting(device);
                            break;
                        }
                        case BleProfileService.STATE_DISCONNECTING:
                        {
                            onDeviceDisconnecting(device);
                            break;
                        }
                        case BleProfileService.STATE_LINK_LOSS:
                        {
                            onLinklossOccur(device);
                            break;
                        }
                        case BleProfileService.STATE_DISCONNECTED:
                        {
                            onDeviceDisconnected(device);
                            break;
                        }
                        case BleProfileService.STATE_CONNECTED:
                        {
                            onDeviceConnected(device);
                            break;
                        }
                    }
                    break;
                }
                case BleProfileService.BROADCAST_SERVICES_DISCOVERED:
                {
                    final boolean primaryService = intent.getBooleanExtra(BleProfileService.EXTRA_SERVICE_PRIMARY, false);
                    final boolean secondaryService = intent.getBooleanExtra(BleProfileService.EXTRA_SERVICE_SECONDARY, false);
                    // Without the primary service, the device is reported as unsupported; the
                    // secondary flag is passed on as optionalServicesFound.
                    if (primaryService)
                        onServicesDiscovered(device, secondaryService);
                    else
                        onDeviceNotSupported(device);
                    break;
                }
                case BleProfileService.BROADCAST_DEVICE_READY:
                {
                    onDeviceReady(device);
                    break;
                }
                case BleProfileService.BROADCAST_BOND_STATE:
                {
                    // Only the bonding and bonded states are forwarded; BOND_NONE, which is also
                    // the default, is ignored.
                    final int state = intent.getIntExtra(BleProfileService.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                    switch (state)
                    {
                        case BluetoothDevice.BOND_BONDING:
                            onBondingRequired(device);
                            break;
                        case BluetoothDevice.BOND_BONDED:
                            onBonded(device);
                            break;
                    }
                    break;
                }
                case BleProfileService.BROADCAST_BATTERY_LEVEL:
                {
                    final int percent = intent.getIntExtra(BleProfileService.EXTRA_BATTERY_LEVEL, -1);
                    // A missing level (default -1) and a level of 0 are both dropped.
                    if (percent > 0)
                        onBatteryValueReceived(device, percent);
                    break;
                }
                case BleProfileService.BROADCAST_ERROR:
                    final String message = intent.getStringExtra(BleProfileService.EXTRA_ERROR_MESSAGE);
                    final int errorCode = intent.getIntExtra(BleProfileService.EXTRA_ERROR_CODE, 0);
                    // Retry the connection a few times before reporting the error
                    if( m_ErrorConnectCount < ConfigInfo.ERROR_CONNECT_COUNT )
                    {
                        // Each retry waits 500 ms, then closes the current link and runs the whole
                        // connection again. Once ConfigInfo.ERROR_CONNECT_COUNT retries have been
                        // used, further errors go to onError.
                        m_ErrorConnectCount++;
                        m_handler.postDelayed(
                                new Runnable() {
                                    public void run()
                                    {
                                        CloseService();
                                        StartConnectToDevice();
                                    }
                                }, 500L  );
                    }else
                        onError(device, message, errorCode);
                    break;
            }
        }
    };

    private static IntentFilter makeCommonIntentFilter()
    {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BleProfileService.BROADCAST_CONNECTION_STATE);
        intentFilter.addAction(BleProfileService.BROADCAST_SERVICES_DISCOVERED);
        intentFilter.addAction(BleProfileService.BROADCAST_DEVICE_READY);
        intentFilter.addAction(BleProfileService.BROADCAST_BOND_STATE);
        intentFilter.addAction(BleProfileService.BROADCAST_BATTERY_LEVEL);
        intentFilter.addAction(BleProfileService.BROADCAST_ERROR);
        return intentFilter;
    }

    // CSC profile
    protected void onServiceBinded(CSCService.CSCBinder binder)
    {
    }
    protected void onServiceUnbinded()
    {
    }
    /**
     * Keeps the binder, device and log session of CSCService while bound. The device it reports
     * becomes the one that isBroadcastForThisDevice accepts.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service)
        {
            // Notify the parent activity
            final CSCService.CSCBinder bleService = (CSCService.CSCBinder) service;
            mService = bleService;
            mBluetoothDevice = bleService.getBluetoothDevice();
            mLogSession = mService.getLogSession();
            Logger.d(mLogSession, "Activity bound to the service");
            onServiceBinded(bleService);
            if (bleService.isConnected())
            {
                m_bIsCSCDeviceConnect = true;
            }else
            {
                m_bIsCSCDeviceConnect = false;
            }
        }
        @Override
        public void onServiceDisconnected(final ComponentName name)
        {
            Logger.d(mLogSession, "Activity disconnected from the service");

            mService = null;
            mBluetoothDevice = null;
            mLogSession = null;
            // Notify the parent activity
            onServiceUnbinded();
        }
    };
    /**
     * Starts CSCService with the device address and name, plus the log session URI when there is
     * one, then binds with flag 0. Because startService runs first, the service exists when the
     * bind asks for it. mBluetoothDevice is set first, so the common receiver already accepts this
     * device's broadcasts.
     */
    public void onCSCDeviceSelected(final BluetoothDevice device, final String name)
    {
        mBluetoothDevice = device;

        // Start service with given parameters
        m_serviceCSC = new Intent(this, getServiceClass());
        m_serviceCSC.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, device.getAddress());
        m_serviceCSC.putExtra(BleProfileService.EXTRA_DEVICE_NAME, name);
        if (mLogSession != null)
            m_serviceCSC.putExtra(BleProfileService.EXTRA_LOG_URI, mLogSession.getSessionUri());
        startService(m_serviceCSC);
        bindService(m_serviceCSC, mServiceConnection, 0);
    }

    /**
     * Looks up a saved entry by address. On a match it loads the saved settings into this
     * activity, and m_FieldInfo then refers to the saved FIELD_INFO objects themselves, so later
     * field edits also change the saved entry. With no match it returns false and changes nothing.
     */
    boolean IsHasDevice(BluetoothDevice Add)
    {
        for(ConfigInfo.BlueToothDeviceInfo st :ConfigInfo.m_LeSelDevices)
        {
            if( st.strAddress.equals(Add.getAddress()))
            {
                m_iWheelSize  = st.m_iWheelSize;
                m_iScreenLockType = st.iScreenOut;
                m_iPageNumber =st.iTotalPage;
                m_iAutoScrool= st.iAutoScrollOut;

                m_FieldInfo[0] = st.field_info1;
                m_FieldInfo[1] = st.field_info2;
                m_FieldInfo[2] = st.field_info3;
                m_FieldInfo[3] = st.field_info4;
                m_FieldInfo[4] = st.field_info5;
                m_FieldInfo[5] = st.field_info6;
                return true;
            }
        }
        return false;
    }
    /**
     * Collects the matching entries first and removes them afterwards, so the type scan does not
     * run over a list it is shrinking. Each collected entry is removed by address through
     * RemoveDevice.
     */
    void RemoveSpeedAndCadenceDevice()
    {
        ArrayList<ConfigInfo.BlueToothDeviceInfo>  ArrayRemoveDevice = new ArrayList<ConfigInfo.BlueToothDeviceInfo>();
        for(int i=0;i<ConfigInfo.m_LeSelDevices.size();i++)
        {
            ConfigInfo.BlueToothDeviceInfo st = ConfigInfo.m_LeSelDevices.get(i);
            if( st.m_iType == ConfigInfo.DEVICE_SPEED || st.m_iType == ConfigInfo.DEVICE_CADENCE )
                ArrayRemoveDevice.add(st);
        }
        for(int i=0;i<ArrayRemoveDevice.size();i++)
            RemoveDevice(ArrayRemoveDevice.get(i));
    }
    /**
     * Removes, by index, the entries whose address equals that of the given entry.
     */
    void RemoveDevice( ConfigInfo.BlueToothDeviceInfo STRemove)
    {
        for(int i=0;i<ConfigInfo.m_LeSelDevices.size();i++)
        {
            ConfigInfo.BlueToothDeviceInfo st = ConfigInfo.m_LeSelDevices.get(i);
            if( st.strAddress.equals(STRemove.strAddress) )
                ConfigInfo.m_LeSelDevices.remove(i);
        }
    }
    /**
     * Removes every saved CSC entry, using the same collect-then-remove steps.
     */
    void RemoveCSCDevice()
    {
        ArrayList<ConfigInfo.BlueToothDeviceInfo>  ArrayRemoveDevice = new ArrayList<ConfigInfo.BlueToothDeviceInfo>();
        for(int i=0;i<ConfigInfo.m_LeSelDevices.size();i++)
        {
            ConfigInfo.BlueToothDeviceInfo st = ConfigInfo.m_LeSelDevices.get(i);
            if( st.m_iType == ConfigInfo.DEVICE_CSC )
                ArrayRemoveDevice.add(st);
        }
        for(int i=0;i<ArrayRemoveDevice.size();i++)
            RemoveDevice(ArrayRemoveDevice.get(i));
    }
    /**
     * Removes every saved TBD entry, using the same collect-then-remove steps.
     */
    void RemoveTBDDevice()
    {
        ArrayList<ConfigInfo.BlueToothDeviceInfo>  ArrayRemoveDevice = new ArrayList<ConfigInfo.BlueToothDeviceInfo>();
        for(int i=0;i<ConfigInfo.m_LeSelDevices.size();i++)
        {
            ConfigInfo.BlueToothDeviceInfo st = ConfigInfo.m_LeSelDevices.get(i);
            if( st.m_iType == ConfigInfo.DEVICE_TBD )
                ArrayRemoveDevice.add(st);
        }
        for(int i=0;i<ArrayRemoveDevice.size();i++)
            RemoveDevice(ArrayRemoveDevice.get(i));
    }
    /**
     * Saves a new device or, for one already saved, asks to delete it. Before adding, saved
     * devices that conflict are removed: speed or cadence removes CSC and TBD entries, CSC removes
     * speed, cadence and TBD, and TBD removes all four kinds; other types remove nothing. The new
     * entry holds the current settings and the six FIELD_INFO objects, then the activity closes.
     */
    public void onSave(View View)
    {
        if( !IsHasDevice(ConfigInfo.m_CurPairDevcie.m_Devcie)) {

            if (m_iCSCType == ConfigInfo.DEVICE_CADENCE || m_iCSCType == ConfigInfo.DEVICE_SPEED) {
                RemoveCSCDevice();
                RemoveTBDDevice();
            } else if (m_iCSCType == ConfigInfo.DEVICE_CSC) {
                RemoveSpeedAndCadenceDevice();
                RemoveTBDDevice();
            }else if ( m_iCSCType == ConfigInfo.DEVICE_TBD )
            {
                RemoveCSCDevice();
                RemoveSpeedAndCadenceDevice();
                RemoveTBDDevice();
            }
            ConfigInfo.BlueToothDeviceInfo temp = new ConfigInfo.BlueToothDeviceInfo();

            temp.m_Devcie = ConfigInfo.m_CurPairDevcie.m_Devcie;
            temp.m_iRssi = ConfigInfo.m_CurPairDevcie.m_iRssi;
            temp.m_iType = m_iCSCType;
            temp.m_iWheelSize = m_iWheelSize;
            temp.iScreenOut = m_iScreenLockType;
            temp.strAddress = ConfigInfo.m_CurPairDevcie.m_Devcie.getAddress();
            temp.strName= ConfigInfo.m_CurPairDevcie.m_Devcie.getName();
            temp.iAutoScrollOut = m_iAutoScrool ;
            temp.iTotalPage = m_iPageNumber;

            temp.field_info1 =  m_FieldInfo[0];
            temp.field_info2 =  m_FieldInfo[1];
            temp.field_info3 =  m_FieldInfo[2];
            temp.field_info4 =  m_FieldInfo[3];
            temp.field_info5 =  m_FieldInfo[4];
            temp.field_info6 =  m_FieldInfo[5];
            ConfigInfo.m_LeSelDevices .add(temp);

            finish();
        }else
        {
            showDeleteSensorDialog();
        }
    }
    /**
     * Confirming removes the first entry with the current address and closes the activity; if none
     * matches, only the dialog closes.
     */
    private void showDeleteSensorDialog()
    {
        final Dialog dialog  = new Dialog(this, android.R.style.Theme_Panel);

        View v = getLayoutInflater().inflate(R.layout.dailog_two_btn, null);//模板
        TextView tv = (TextView)(v.findViewById(R.id.textViewTitle));
        tv.setText(getResources().getText(R.string.delete_sensor).toString());
        TextView tvText = (TextView)(v.findViewById(R.id.textViewMsg));
        tvText.setText(getResources().getText(R.string.delete_sensor_msg).toString());

        Button btnYES = (Button)(v.findViewById(R.id.buttonYES));
        btnYES.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // find col
                int iPos = -1;
                for(int i=0;i<ConfigInfo.m_LeSelDevices.size();i++)
                {
                    ConfigInfo.BlueToothDeviceInfo temp = ConfigInfo.m_LeSelDevices.get(i);
                    if( temp.strAddress.equals(ConfigInfo.m_CurPairDevcie.m_Devcie.getAddress()))
                    {
                        iPos = i;
                        break;
                    }
                }
                if( iPos != -1 )
                {
                    ConfigInfo.m_LeSelDevices .remove(iPos );
                    finish();
                }
                dialog.dismiss();
            }
        });


        Button btnClose = (Button)(v.findViewById(R.id.buttonCANCEL));
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
            }
        });

        dialog.setContentView(v);
        dialog.show();
    }

    public void onWheel(View View)
    {
        showInputWheelSizeDialog(getResources().getString(R.string.Wheel_Size),m_iWheelSize);
    }
    /**
     * Edits the wheel size. Empty input shows an error. Values 0 to 3999 are stored, shown and
     * sent with the setting command; others show a range error and keep the dialog open. The field
     * is prefilled from m_iWheelSize, not from iValue.
     */
    private void showInputWheelSizeDialog(String strTile,int iValue)
    {
        final Dialog dialog  = new Dialog(this, android.R.style.Theme_Panel);

        View v = getLayoutInflater().inflate(R.layout.dailog_input, null);//模板
        TextView tv = (TextView)(v.findViewById(R.id.textViewTitle));
        tv.setText(strTile);
        final EditText tvInput = (EditText)(v.findViewById(R.id.editTextInput));
        tvInput.setText(Integer.toString(m_iWheelSize));

        Button btnYES = (Button)(v.findViewById(R.id.buttonYES));
        btnYES.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String str = tvInput.getText().toString();
                if( str.length() == 0 )
                    onShowDialog("輪胎直徑不能為空白!");
                else
                {
                    int iValue = Integer.valueOf(str);
                    if( iValue>=0 && iValue <= 3999 )
                    {
                        m_iWheelSize = iValue;
                        textViewWheelData.setText(Integer.toString(m_iWheelSize) + "mm");
                        WriteSettingProfile();
                        dialog.dismiss();
                    }else
                        onShowDialog("值必須介於0-3999");
                }
            }
        });


        Button btnClose = (Button)(v.findViewById(R.id.buttonCANCEL));
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
            }
        });

        dialog.setContentView(v);
        dialog.show();
    }
    /**
     * Plain message box whose OK button only closes it.
     */
    void onShowDialog(String Text)
    {
        final AlertDialog.Builder builer = new AlertDialog.Builder(this);
        builer.setTitle(getResources().getString(R.string.SystemInfo));
        builer.setMessage(Text);
        builer.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        AlertDialog mAlertDialog = builer.create();
        mAlertDialog.show();
    }

    public void onScreenOut(View view) {
        showScreenLayoutChoiceDialog(getResources().getString(R.string.Screen_Out));
    }
    public void onPageNumber(View view) {
        showInputPageNumDialog(getResources().getString(R.string.Page_Number),m_iPageNumber);
    }
    public void onPageFieldSetting(View view)
    {
        showPageFieldSettingDialog();
    }
    public void onAutoScroll(View view)
    {
        showAutoScrollChoiceDialog(getResources().getString(R.string.Auto_Scroll));
    }
    /**
     * Accepts 1 to 6 pages, the size of m_FieldInfo. A valid value updates the label and
     * mScreenInfo.iTotalPage (value minus one, so 4 pages sends 3) and writes the screen layout to
     * the device. The pager's page count refreshes the next time the field settings open.
     */
    private void showInputPageNumDialog(String strTile,int iValue)
    {
        final Dialog dialog  = new Dialog(this, android.R.style.Theme_Panel);

        View v = getLayoutInflater().inflate(R.layout.dailog_input, null);//模板
        TextView tv = (TextView)(v.findViewById(R.id.textViewTitle));
        tv.setText(strTile);
        final EditText tvInput = (EditText)(v.findViewById(R.id.editTextInput));
        tvInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        tvInput.setText(Integer.toString(iValue));
        TextView tvUnit = (TextView)(v.findViewById(R.id.textViewUnit));
        tvUnit.setVisibility(View.INVISIBLE);
        Button btnYES = (Button)(v.findViewById(R.id.buttonYES));
        btnYES.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String str = tvInput.getText().toString();
                if( str.length() == 0 )
                    onShowDialog("頁面數字不能為空白!");
                else
                {
                    int iValue = Integer.valueOf(str);
                    if( iValue>=1 && iValue <= 6 )
                    {
                        m_iPageNumber = iValue;
                        m_textViewPageNum.setText(Integer.toString(m_iPageNumber));
                        mScreenInfo.iTotalPage =(byte) (m_iPageNumber-1);
                        WritePageFieldSetting();
                        dialog.dismiss();
                    }else
                        onShowDialog("值必須介於1-6");
                }
            }
        });


        Button btnClose = (Button)(v.findViewById(R.id.buttonCANCEL));
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
            }
        });

        dialog.setContentView(v);
        dialog.show();
    }
    /**
     * Checks the radio button for the stored index and maps the choice back: 5min is 2, 10min is
     * 1, anything else 0. WriteSettingProfile then sends the choice inside the setting command.
     */
    private void showScreenLayoutChoiceDialog(String strTile)
    {
        final Dialog  dialog  = new Dialog(this, android.R.style.Theme_Panel);

        View v = getLayoutInflater().inflate(R.layout.dailog_screen_out_choice_btn, null);//模板
        TextView tv = (TextView)(v.findViewById(R.id.textViewTitle));
        tv.setText(strTile);

        final RadioGroup m_RadioGroup = (RadioGroup )(v.findViewById(R.id.radiogroup1));
        RadioButton  m_RadioButton5min = (RadioButton) (v.findViewById(R.id.radioButton5min));
        RadioButton  m_RadioButton10min = (RadioButton) (v.findViewById(R.id.radioButton10min));
        RadioButton  m_RadioButtonNever = (RadioButton) (v.findViewById(R.id.radioButtonNever));

        if (m_iScreenLockType ==0)
            m_RadioButtonNever.setChecked(true);
        else
        {
            if(m_iScreenLockType==1)
                m_RadioButton10min.setChecked(true);
            else
                m_RadioButton5min.setChecked(true);
        }

        Button btnYES = (Button)(v.findViewById(R.id.buttonYES));
        btnYES.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (m_RadioGroup.getCheckedRadioButtonId() == R.id.radioButton5min) {
                    m_textViewScreenOut.setText("5min");
                    m_iScreenLockType = 2;
                } else if (m_RadioGroup.getCheckedRadioButtonId() == R.id.radioButton10min) {
                    m_textViewScreenOut.setText("10min");
                    m_iScreenLockType = 1;
                } else {
                    m_textViewScreenOut.setText("Never");
                    m_iScreenLockType = 0;
                }
                WriteSettingProfile();
                dialog.dismiss();
            }
        });

        Button btnClose = (Button)(v.findViewById(R.id.buttonCANCEL));
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
            }
        });

        dialog.setContentView(v);
        dialog.show();
    }
    /**
     * Reuses the screen-off layout and relabels its buttons, so the ids no longer match the texts:
     * radioButton5min means Never (0), radioButton10min Fast (1), and radioButtonNever Slow (2).
     */
    private void showAutoScrollChoiceDialog(String strTile)
    {
        final Dialog  dialog  = new Dialog(this, android.R.style.Theme_Panel);

        View v = getLayoutInflater().inflate(R.layout.dailog_screen_out_choice_btn, null);//模板
        TextView tv = (TextView)(v.findViewById(R.id.textViewTitle));
        tv.setText(strTile);

        final RadioGroup m_RadioGroup = (RadioGroup )(v.findViewById(R.id.radiogroup1));
        RadioButton  m_RadioButton5min = (RadioButton) (v.findViewById(R.id.radioButton5min));
        RadioButton  m_RadioButton10min = (RadioButton) (v.findViewById(R.id.radioButton10min));
        RadioButton  m_RadioButtonNever = (RadioButton) (v.findViewById(R.id.radioButtonNever));
        m_RadioButton5min.setText("Never");
        m_RadioButton10min.setText("Fast");
        m_RadioButtonNever.setText("Slow");

        if (m_iAutoScrool ==0)
            m_RadioButton5min.setChecked(true);
        else
        {
            if(m_iAutoScrool==1)
                m_RadioButton10min.setChecked(true);
            else
                m_RadioButtonNever.setChecked(true);
        }

        Button btnYES = (Button)(v.findViewById(R.id.buttonYES));
        btnYES.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (m_RadioGroup.getCheckedRadioButtonId() == R.id.radioButton5min) {
                    m_textViewAutoScrollData.setText("Never");
                    m_iAutoScrool = 0;
                } else if (m_RadioGroup.getCheckedRadioButtonId() == R.id.radioButton10min) {
                    m_textViewAutoScrollData.setText("Fast");
                    m_iAutoScrool = 1;
                } else {
                    m_iAutoScrool = 2;
                    m_textViewAutoScrollData.setText("Slow");
                }
                // Unlike the screen-off choice, auto-scroll is sent at once in its own command,
                // and only over a connected link.
                WriteProfile(TBDControl.PackAutoScrollComand((byte) (m_iAutoScrool)));
                dialog.dismiss();
            }
        });


        Button btnClose = (Button)(v.findViewById(R.id.buttonCANCEL));
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
            }
        });

        dialog.setContentView(v);
        dialog.show();
    }
    /**
     * Sends a packed command only when the TBD manager exists and is connected; otherwise the
     * command is dropped without notice.
     */
    void WriteProfile(byte bArray[])
    {
        if( mTBDManager != null )
            if( mTBDManager.isConnected()  )
                mTBDManager.WriteCommand(bArray);
    }
    /**
     * Builds the setting command from the saved user profile, the phone clock, the wheel size and
     * the screen-off index, and sends it only over a connected TBD link. Defaults apply when a key
     * is missing: height 180, weight 70, a fixed birthday and heart-rate zone 70-120.
     */
    void WriteSettingProfile()
    {
        if( mTBDManager != null) {

            if (mTBDManager.isConnected() )
            {
                TBDControl.SETTING_INFO si = new TBDControl.SETTING_INFO();
                float fHeight = Float.valueOf(ConfigInfo.ReadConfigString("UserHeight", this, "180"));
                float fWeight = Float.valueOf(ConfigInfo.ReadConfigString("UserWeight", this, "70"));
                String strBirthday = ConfigInfo.ReadConfigString("Birthday", this, "1990-01-01");
                // The birthday is stored as year-month-day, and its three parts become the year,
                // the month byte and the day byte.
                String[] sourceStrArray = strBirthday.split("-");
                si.iBirthYear = Integer.valueOf(sourceStrArray[0]);
                si.iBirthMonth = Byte.valueOf(sourceStrArray[1]);
                si.iBirthDay = Byte.valueOf(sourceStrArray[2]);

                // Height and weight are truncated toward zero, so 175.8 becomes 175.
                int iHeight = (int) (fHeight);
                si.sHeight = (short) iHeight;
                int iWeight = (int) (fWeight);
                si.sWeight = (short) iWeight;
                // Gender is compared with the Male string resource; any other stored value sends
                // 1.
                if (ConfigInfo.ReadConfigString("UserGender", this, getString(R.string.Male)).equals(getString(R.string.Male)))
                    si.bySex = 0;
                else
                    si.bySex = 1;

                // heart rate zone, stored as "low-high"
                String strUserDailyHRZ = ConfigInfo.ReadConfigString("UserDailyHRZ", this, "70-120");
                // With the default 70-120, sTZoneDW is 70 and sTZoneUp is 120.
                String hrStrArray[] = strUserDailyHRZ.split("-");
                si.sTZoneUp = Short.valueOf(hrStrArray[1]);
                si.sTZoneDW = Short.valueOf(hrStrArray[0]);
                si.byTimeType = 0;

                // Set Data Time
                Calendar cal = Calendar.getInstance();
                int iYear = cal.get(Calendar.YEAR);
                // Calendar months start at 0, hence the +1.
                int iMonth = cal.get(Calendar.MONTH) + 1;
                int iDay = cal.get(Calendar.DAY_OF_MONTH);
                int iHour = cal.get(Calendar.HOUR_OF_DAY);
                int iMinute = cal.get(Calendar.MINUTE);

                si.iYear = iYear;
                si.iMonth = (byte) (iMonth);
                si.iDay = (byte) (iDay);
                si.byhour = (byte) (iHour );
                si.byMinute =(byte)(iMinute);
                si.m_iWheel = m_iWheelSize;
                si.byUnit = (byte) (m_iScreenLockType);

                mTBDManager.WriteCommand(TBDControl.PackSettingComand(si));
            }
        }
    }

    /**
     * Returns the pager to the first page and refreshes it so a changed page count takes effect,
     * then shows the field settings panel.
     */
    private void showPageFieldSettingDialog()
    {
        mViewPager.setCurrentItem(0);
        mSectionsPagerAdapter.notifyDataSetChanged();
        m_rlFieldSetting.setVisibility(View.VISIBLE);
    }
    /**
     * Sends the field layout to the device when it is connected and hides the panel; the layout
     * stays in m_FieldInfo either way.
     */
    public void onSaveField(View view)
    {
        WritePageFieldSetting();
        m_rlFieldSetting.setVisibility(View.GONE);
    }
    /**
     * Cancelable, so the user can close it before the last history answer arrives.
     */
    void ShowBusyDialog()
    {
        m_progress.setTitle(getResources().getString(R.string.SystemInfo));
        m_progress.setMessage(getResources().getString(R.string.Sync_History_Data));
        m_progress.setCancelable(true);
        m_progress.show();
    }

    /**
     * Requests every history record in two pages: for N records it writes and reads 2*N times,
     * indexes 1..N, page 1 then page 2. onValueDataReaded handles the answers, storing each record
     * and closing the busy dialog at the last index.
     */
    public void onSyncField(View view)
    {
        if( m_bIsDeviceReady )
        {
            // With no records nothing is requested, so no answer would close the dialog.
            if( m_tbdControl.m_iHistoryRecord > 0 )
                ShowBusyDialog();

            for(int i=1;i<=m_tbdControl.m_iHistoryRecord;i++)
            {
                for(int j=1;j<=2;j++)
                {
                    mTBDManager.WriteCommand(TBDControl.PackHistoryComand(i,j));
                    // Each write is followed by a read, and onValueDataReaded handles the answer
                    // to that read.
                    mTBDManager.ReadCommand();
                }
            }

        }else
            onShowDialog("Device not ready!");
    }
    /**
     * Converts every slot of the six pages with ChangeToRealFieldValue and sends the whole layout
     * in one command. All six pages are sent whatever m_iPageNumber is, and nothing is sent
     * without a connected TBD link.
     */
    void WritePageFieldSetting()
    {
        if( mTBDManager != null && mTBDManager.isConnected()) {

            mScreenInfo.iPage1_Top = m_tbdControl.ChangeToRealFieldValue(m_FieldInfo[0].iTop);
            mScreenInfo.iPage1_MID = m_tbdControl.ChangeToRealFieldValue(m_FieldInfo[0].iMiddle);
            mScreenInfo.iPage1_BOT = m_tbdControl.ChangeToRealFieldValue(m_FieldInfo[0].iBottom);

            mScreenInfo.iPage2_Top = m_tbdControl.ChangeToRealFieldValue(m_FieldInfo[1].iTop);
            mScreenInfo.iPage2_MID = m_tbdControl.ChangeToRealFieldValue(m_FieldInfo[1].iMiddle);
            mScreenInfo.iPage2_BOT = m_tbdControl.ChangeToRealFieldValue(m_FieldInfo[1].iBottom);

            mScreenInfo.iPage3_Top = m_tbdControl.ChangeToRealFieldValue(m_FieldInfo[2].iTop);
            mScreenInfo.iPage3_MID = m_tbdControl.ChangeToRealFieldValue(m_FieldInfo[2].iMiddle);
            mScreenInfo.iPage3_BOT = m_tbdControl.ChangeToRealFieldValue(m_FieldInfo[2].iBottom);

            mScreenInfo.iPage4_Top = m_tbdControl.ChangeToRealFieldValue(m_FieldInfo[3].iTop);
            mScreenInfo.iPage4_MID = m_tbdControl.ChangeToRealFieldValue(m_FieldInfo[3].iMiddle);
            mScreenInfo.iPage4_BOT = m_tbdControl.ChangeToRealFieldValue(m_FieldInfo[3].iBottom);

            mScreenInfo.iPage5_Top = m_tbdControl.ChangeToRealFieldValue(m_FieldInfo[4].iTop);
            mScreenInfo.iPage5_MID = m_tbdControl.ChangeToRealFieldValue(m_FieldInfo[4].iMiddle);
            mScreenInfo.iPage5_BOT = m_tbdControl.ChangeToRealFieldValue(m_FieldInfo[4].iBottom);

            mScreenInfo.iPage6_Top = m_tbdControl.ChangeToRealFieldValue(m_FieldInfo[5].iTop);
            mScreenInfo.iPage6_MID = m_tbdControl.ChangeToRealFieldValue(m_FieldInfo[5].iMiddle);
            mScreenInfo.iPage6_BOT = m_tbdControl.ChangeToRealFieldValue(m_FieldInfo[5].iBottom);
            mTBDManager.WriteCommand(TBDControl.PackScreenLayoutComand(mScreenInfo));
        }
    }

    /**
     * Shared between the activity and the static fragments: the page selected in the pager, and
     * the slot (0 top, 1 middle, 2 bottom) last clicked, which onActivityResult uses to store the
     * chosen value.
     */
    static int m_iCurrentTBDPage,m_iCurrentTBDType;
    /**
     * Layout of the six pages, static so the fragments can read it. onCreateView fills it with
     * defaults, and IsHasDevice may swap in a saved device's objects.
     */
    static FIELD_INFO m_FieldInfo[] = new FIELD_INFO[6];

    /**
     * Pager over m_iPageNumber field pages. It remembers each fragment's tag so that UpdateValue
     * can find a live fragment again.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter
    {
        private FragmentManager mFragmentManager;
        private Map<Integer, String> mFragmentTags;

        /* The {@link android.support.v13.app.FragmentPagerAdapter} used to display the same
         * fragments as the containing activity.
         * @param fm
         *            The fragment manager that will manage the fragments
         *            corresponding to the individual tabs.
         */
        public SectionsPagerAdapter(FragmentManager fm)
        {
            super(fm);
            mFragmentManager = fm;  // To interact with the fragments
            mFragmentTags = new HashMap<Integer, String>();
        }

        @Override
        public Fragment getItem(final int position)
        {
            // Position 0 gives section number 1, which newInstance turns back into index 0.
            return PlaceholderPairDeviceFragment.newInstance(position + 1);
        }

        /**
         * The page count follows m_iPageNumber, but a change shows only after
         * notifyDataSetChanged, which showPageFieldSettingDialog calls.
         */
        @Override
        public int getCount()
        {
            // Show total pages.
            return m_iPageNumber;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // it will be called for every fragment visible and near it
            Object object = super.instantiateItem(container, position);
            if (object instanceof Fragment)
            {
                Fragment fragment = (Fragment) object;
                String tag = fragment.getTag();
                // It will contain every TAB
                mFragmentTags.put(position, tag);
            }
            return object;
        }

        /**
         * Returns null for a position never instantiated, or when the fragment manager no longer
         * holds a fragment with that tag.
         */
        public Fragment getFragment(int position)
        {
            String tag = mFragmentTags.get(position);
            if (tag == null)
                return null;
            return mFragmentManager.findFragmentByTag(tag);
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            // Only the first three positions have titles; the others return null.
            switch (position)
            {
                case 0:
                    return "PRODUCT 1";
                case 1:
                    return "PRODUCT 2";
                case 2:
                    return "PRODUCT 3";
            }
            return null;
        }
    }

    /* The pair device fragment we use in the Section Pager Adapter.*/
    public static class PlaceholderPairDeviceFragment extends Fragment
    {
        /**
         * The fragment argument representing the section number for a fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";
        // GUI
        int m_iSectionNumber = 0;

        /**
         * Returns a new instance of this fragment for the given section number.
         */
        public static PlaceholderPairDeviceFragment newInstance(int sectionNumber)
        {
            // Turns the one-based section number into the zero-based index of m_FieldInfo, so 1
            // becomes 0.
            PlaceholderPairDeviceFragment fragment = new PlaceholderPairDeviceFragment();
            fragment.m_iSectionNumber = sectionNumber-1;
            Bundle args = new Bundle();
            args.putString(ARG_SECTION_NUMBER, Integer.toString(fragment.m_iSectionNumber));
            fragment.setArguments(args);
            return fragment;
        }

        public PlaceholderPairDeviceFragment()
        {
        }

        TextView m_tvTopField;
        TextView m_tvMiddleField;
        TextView m_tvBottomField;


        @Override
        public View onCreateView(LayoutInflater inflater,  ViewGroup container,Bundle savedInstanceState)
        {
            // All three slots share one click listener, and UpdateValue fills them from
            // m_FieldInfo at this page's index.
            View  rootView = inflater.inflate(R.layout.fragment_field, container, false);
            // A page the system recreates with the empty constructor gets its index back here.
            m_iSectionNumber = Integer.valueOf(getArguments().getString(ARG_SECTION_NUMBER));

            m_tvTopField= (TextView) rootView.findViewById(R.id.textViewTopField);
            m_tvTopField.setOnClickListener(mFieldListener);

            m_tvMiddleField= (TextView) rootView.findViewById(R.id.textViewMiddleField);
            m_tvMiddleField.setOnClickListener(mFieldListener);

            m_tvBottomField= (TextView) rootView.findViewById(R.id.textViewBottomField);
            m_tvBottomField.setOnClickListener(mFieldListener);
            UpdateValue();
            return rootView;
        }

        // Diff Field data by touch event
        private View.OnClickListener mFieldListener = new View.OnClickListener()
        {
            // Records the clicked slot in m_iCurrentTBDType, reads that slot's current value from
            // the page selected in the pager, and opens CustomerFieldDisplayActivity with both. It
            // is started through the activity with request code 0, so the answer arrives in the
            // activity's onActivityResult. An unknown view id sends the previous slot type with
            // value 0.
            @Override
            public void onClick(final View v)
            {
                int iType = 0;

                switch (v.getId())
                {
                    case R.id.textViewTopField: // Top
                        iType = 0;
                        m_iCurrentTBDType = iType;
                        iType = m_FieldInfo[m_iCurrentTBDPage].iTop;
                        break;
                    case R.id.textViewMiddleField: // Middle Field
                        iType = 1;
                        m_iCurrentTBDType = iType;
                        iType = m_FieldInfo[m_iCurrentTBDPage].iMiddle;
                        break;
                    case R.id.textViewBottomField: // Bottom Field
                        iType = 2;
                        m_iCurrentTBDType = iType;
                        iType = m_FieldInfo[m_iCurrentTBDPage].iBottom;
                        break;
                    default:
                        iType = 0;
                        break;
                }
                Intent iCustDisplay = new Intent(getActivity(),CustomerFieldDisplayActivity.class);
                iCustDisplay.putExtra("Type",m_iCurrentTBDType);
                iCustDisplay.putExtra("Value",iType);
                getActivity().startActivityForResult( iCustDisplay,0);
            }


        };
        /**
         * Each slot value indexes the field_display_setting array, so the defaults 10, 11 and 12
         * need an array of at least 13 entries.
         */
        void UpdateValue()
        {
            String strFieldDisplay[] =getResources().getStringArray(R.array.field_display_setting);

            m_tvTopField.setText(strFieldDisplay[m_FieldInfo[m_iSectionNumber].iTop]);
            m_tvMiddleField.setText(strFieldDisplay[m_FieldInfo[m_iSectionNumber].iMiddle]);
            m_tvBottomField.setText(strFieldDisplay[m_FieldInfo[m_iSectionNumber].iBottom]);

        }
        /**
         * Refreshes the texts when the page shows again; the activity also calls it directly to
         * redraw after a field change.
         */
        @Override
        public void onResume()
        {
            super.onResume();
            UpdateValue();
        }
    }

    /**
     * Stores the chosen item into the slot recorded by the click listener on the selected page,
     * then redraws that page. A code equal to RESULT_OK returns at once, and the base class is not
     * called either.
     */
    @Override
    protected  void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if( resultCode == RESULT_OK )
            return;
        // the result code carries the chosen field value
        if( requestCode == 0 )
        {
             if( m_iCurrentTBDType == 0 )          // Top
                 m_FieldInfo[m_iCurrentTBDPage].iTop = resultCode;
             else if( m_iCurrentTBDType == 1 )         // Middle
                 m_FieldInfo[m_iCurrentTBDPage].iMiddle = resultCode;
             else      // Bottom
                 m_FieldInfo[m_iCurrentTBDPage].iBottom = resultCode;
            UpdateValue();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Finds the fragment of the selected page through the adapter's tag map and calls its onResume
     * to redraw it; nothing happens if that page was never created.
     */
    public void UpdateValue()
    {
       Fragment fragment = mSectionsPagerAdapter.getFragment(m_iCurrentTBDPage);
        if( fragment != null )
        {
            fragment.onResume();
        }
    }

}
