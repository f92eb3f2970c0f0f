/*
 * Home screen that loads shared settings into ConfigInfo's static fields, shows totals over all
 * stored workouts and opens the other screens. onCreate points ConfigInfo.DBFOLDERINTERNELPATH at
 * a db folder on external storage. It opens the shared DataDBProcess only once the storage, camera
 * and coarse-location permissions are granted, either at once or in onRequestPermissionsResult. It
 * then reads the speed source, auto-pause, unit type, saved device list and ten display-slot
 * choices, and onDestroy closes the database and writes the same values back under the same keys.
 * onResume re-sums workout count, distance and duration from the database whenever it is open.
 */
package tw.galtalio.bike.blescan;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

import tw.galtalio.bike.blescan.SQLite.DataDBProcess;
import tw.galtalio.bike.blescan.history.HistoryActivity;
import tw.galtalio.bike.blescan.setting.SettingActivity;

public class MainBikeActivity extends Activity {

    TextView m_tvWorkout;
    TextView m_tvTotalDistance;
    TextView m_tvDistanceUnit;
    TextView m_tvtextViewDuration;

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 1;

    /**
     * These totals are rebuilt from the database by QueryMainValueDB, and m_lTotalDurationTime is
     * in milliseconds.
     */
    double   m_dbTotalDistance = 0;
    long     m_lTotalDurationTime = 0;
    int      m_iWorkOutCount = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_bike);

        ConfigInfo.DBFOLDERINTERNELPATH = Environment.getExternalStorageDirectory().getPath() + "/db/";

        PermissionCheck();

        String strRead = ConfigInfo.ReadConfigString("SPEED_SOURCE_SENSOR", this, "");
        // An empty string means nothing was saved, so the current value is kept. A non-numeric
        // value throws NumberFormatException.
        if (strRead.length() > 0) ConfigInfo.SPEED_SOURCE_SENSOR = Integer.valueOf(strRead);

        ConfigInfo.RIDE_AUTO_PAUSE = ConfigInfo.ReadConfigBool("RIDE_AUTO_PAUSE", this, false);

        // Defaults to true when no UnitType has been saved.
        ConfigInfo.m_IsMETRI = ConfigInfo.ReadConfigBool("UnitType", this, true);

        m_tvDistanceUnit = (TextView)findViewById(R.id.textViewDistanceUnit);

        // Both calls fill static ConfigInfo state, which onDestroy saves back through SaveDevice
        // and SaveMainLayout.
        LoadDevcie();
        LoadMainLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The database is null while permission is still pending, so the totals are skipped until
        // it exists.
        if (ConfigInfo.m_dataDBProcess != null)
        {
            ReloadMainValueDB();
        }

        // The unit label is refreshed on each resume, so a unit change made on another screen
        // shows here.
        m_tvDistanceUnit.setText(UnitTranslate.GetDistanceUnit());
    }

    void ReloadMainValueDB()
    {
        QueryMainValueDB();


        // For example, 3725000 ms is 3725 s, which gives 1 h, then 125 s left for 2 min, then 5 s,
        // shown as 01:02:05. %02d only sets a minimum width, so 100 hours or more prints three
        // digits.
        long lTotalDuration = m_lTotalDurationTime / 1000;  //ms to sec

        Long hours = lTotalDuration / 3600;
        Long minutes = (lTotalDuration % 3600) / 60;
        Long seconds = lTotalDuration % 60;

        m_tvWorkout = (TextView)findViewById(R.id.tvTotalWorkout);
        m_tvWorkout.setText(Integer.toString(m_iWorkOutCount));

        m_tvTotalDistance = (TextView)findViewById(R.id.textViewDistance);
        // The stored distance goes through UnitTranslate.GetDistance for the chosen unit, and
        // Locale.US keeps '.' as the decimal separator.
        m_tvTotalDistance.setText(String.format(Locale.US, ConfigInfo.DATA_FORMAT, UnitTranslate.GetDistance(m_dbTotalDistance)));

        m_tvtextViewDuration = (TextView)findViewById(R.id.textViewDuration);
        m_tvtextViewDuration.setText(String.format(Locale.UK, "%02d:%02d:%02d", hours, minutes, seconds));
    }

    void QueryMainValueDB()
    {
        // Each row adds column 1 as distance and column 2 as duration in milliseconds.
        Cursor mainCursor = ConfigInfo.m_dataDBProcess.QueryMainData();
        MainWorkoutInfo mainWorkoutInfo;

        // The totals are reset first because this runs on every resume; without the reset they
        // would grow each time.
        m_iWorkOutCount = 0;
        m_lTotalDurationTime = 0;
        m_dbTotalDistance = 0;

        while (mainCursor.moveToNext())
        {
            // Only fDistance is filled; the object just carries one row's distance into the total.
            mainWorkoutInfo = new MainWorkoutInfo();

            mainWorkoutInfo.fDistance = mainCursor.getFloat(1);
            int duration = mainCursor.getInt(2);

            // Each int duration is added into a long, so the total can exceed the int range.
            m_lTotalDurationTime += duration;
            m_dbTotalDistance += mainWorkoutInfo.fDistance;

            ++m_iWorkOutCount;
        }

        mainCursor.close();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();


        // The database is null when permission was never granted, so there is nothing to close.
        if (ConfigInfo.m_dataDBProcess != null)
        {
            ConfigInfo.m_dataDBProcess.Close();
        }

        // Stored as a string to match the ReadConfigString call in onCreate.
        ConfigInfo.WriteConfigString("SPEED_SOURCE_SENSOR", Integer.toString(ConfigInfo.SPEED_SOURCE_SENSOR), this);

        ConfigInfo.WriteConfigBool("RIDE_AUTO_PAUSE", ConfigInfo.RIDE_AUTO_PAUSE, this);

        SaveDevice();
        SaveMainLayout();
    }

    /**
     * Loads the five bike slots and the five Run slots, each defaulting to its current value and
     * converted back into a display type by ConfigInfo.setValue. The keys must match
     * SaveMainLayout. If a read throws, the catch only prints it: slots read before the failure
     * keep the loaded value, and later ones keep their previous value.
     */
    void LoadMainLayout()
    {
        try {
            int iret= 0;

            iret = ConfigInfo.ReadConfigInt("DisplayTopType", this, ConfigInfo.m_DisplayTopType.ordinal());
            ConfigInfo.m_DisplayTopType = ConfigInfo.setValue(iret);

            iret = ConfigInfo.ReadConfigInt("DisplayLeftTopType", this, ConfigInfo.m_DisplayLeftTopType.ordinal());
            ConfigInfo.m_DisplayLeftTopType = ConfigInfo.setValue(iret);

            iret = ConfigInfo.ReadConfigInt("DisplayRightTopType", this, ConfigInfo.m_DisplayRightTopType.ordinal());
            ConfigInfo.m_DisplayRightTopType = ConfigInfo.setValue(iret);

            iret = ConfigInfo.ReadConfigInt("DisplayLeftBottomType", this, ConfigInfo.m_DisplayLeftBottomType.ordinal());
            ConfigInfo.m_DisplayLeftBottomType = ConfigInfo.setValue(iret);

            iret = ConfigInfo.ReadConfigInt("DisplayRightBottomType", this, ConfigInfo.m_DisplayRightBottomType.ordinal());
            ConfigInfo.m_DisplayRightBottomType = ConfigInfo.setValue(iret);


            iret = ConfigInfo.ReadConfigInt("DisplayRunTopType", this, ConfigInfo.m_DisplayRunTopType.ordinal());
            ConfigInfo.m_DisplayRunTopType = ConfigInfo.setValue(iret);

            iret = ConfigInfo.ReadConfigInt("DisplayRunLeftTopType", this, ConfigInfo.m_DisplayRunLeftTopType.ordinal());
            ConfigInfo.m_DisplayRunLeftTopType = ConfigInfo.setValue(iret);

            iret = ConfigInfo.ReadConfigInt("DisplayRunRightTopType", this, ConfigInfo.m_DisplayRunRightTopType.ordinal());
            ConfigInfo.m_DisplayRunRightTopType = ConfigInfo.setValue(iret);

            iret = ConfigInfo.ReadConfigInt("DisplayRunLeftBottomType", this, ConfigInfo.m_DisplayRunLeftBottomType.ordinal());
            ConfigInfo.m_DisplayRunLeftBottomType = ConfigInfo.setValue(iret);

            iret = ConfigInfo.ReadConfigInt("DisplayRunRightBottomType", this, ConfigInfo.m_DisplayRunRightBottomType.ordinal());
            ConfigInfo.m_DisplayRunRightBottomType = ConfigInfo.setValue(iret);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

     /**
      * Stores each of the ten slots as its ordinal under the keys that LoadMainLayout reads.
      */
     void SaveMainLayout()
     {
        ConfigInfo.WriteConfigInt("DisplayTopType", ConfigInfo.m_DisplayTopType.ordinal(), this);

         ConfigInfo.WriteConfigInt("DisplayLeftTopType", ConfigInfo.m_DisplayLeftTopType.ordinal(), this);

         ConfigInfo.WriteConfigInt("DisplayRightTopType", ConfigInfo.m_DisplayRightTopType.ordinal(), this);

         ConfigInfo.WriteConfigInt("DisplayLeftBottomType", ConfigInfo.m_DisplayLeftBottomType.ordinal(), this);

         ConfigInfo.WriteConfigInt("DisplayRightBottomType", ConfigInfo.m_DisplayRightBottomType.ordinal(), this);



         ConfigInfo.WriteConfigInt("DisplayRunTopType", ConfigInfo.m_DisplayRunTopType.ordinal(), this);

         ConfigInfo.WriteConfigInt("DisplayRunLeftTopType", ConfigInfo.m_DisplayRunLeftTopType.ordinal(), this);

         ConfigInfo.WriteConfigInt("DisplayRunRightTopType", ConfigInfo.m_DisplayRunRightTopType.ordinal(), this);

         ConfigInfo.WriteConfigInt("DisplayRunLeftBottomType", ConfigInfo.m_DisplayRunLeftBottomType.ordinal(), this);

         ConfigInfo.WriteConfigInt("DisplayRunRightBottomType", ConfigInfo.m_DisplayRunRightBottomType.ordinal(), this);
    }

    /**
     * Parses the DEVICES string written by SaveDevice into m_LeSelDevices. The list is static and
     * outlives a recreated activity, so it is cleared first; else each call would duplicate entries.
     */
    void LoadDevcie()
    {
        ConfigInfo.m_LeSelDevices.clear();
        String strDevices = ConfigInfo.ReadConfigString("DEVICES", this, "");

        // Devices are separated by '#', fields of a device by '$'
        String[] strAllDevices = strDevices.split("#");

        // split drops trailing empty strings, so a trailing '#' leaves no empty last entry. An
        // empty DEVICES string yields one empty entry, which is skipped below.
        for (String strDevice : strAllDevices)
        {
            if (strDevice.length() > 0)
            {
                // split takes a regular expression, where an unescaped '$' is an end anchor, so it
                // is escaped.
                String[] strDeviceItem = strDevice.split("\\$");

                // Records with fewer than three fields are skipped. A non-numeric type, wheel size
                // or layout field throws NumberFormatException, and nothing here catches it.
                if (strDeviceItem.length >= 3)
                {
                    ConfigInfo.BlueToothDeviceInfo registerDevice = new ConfigInfo.BlueToothDeviceInfo();

                    registerDevice.m_iType = Integer.valueOf(strDeviceItem[0]);
                    registerDevice.m_iWheelSize = Integer.valueOf(strDeviceItem[1]);
                    registerDevice.strAddress = strDeviceItem[2];
                    // For example, "1$2096$addr$Bike" gives four fields, so the name is set and
                    // the page and field layout keep the BlueToothDeviceInfo defaults.
                    registerDevice.strName = strDeviceItem.length > 3 ? strDeviceItem[3] : "";

                    // The page settings and six field-layout groups are read only when all 25
                    // fields written by SaveDevice are present.
                    if (strDeviceItem.length >= 25)
                    {

                        registerDevice.iTotalPage = Integer.valueOf(strDeviceItem[4]);
                        registerDevice.iScreenOut = Integer.valueOf(strDeviceItem[5]);
                        registerDevice.iAutoScrollOut = Integer.valueOf(strDeviceItem[6]);

                        registerDevice.field_info1.iTop = Integer.valueOf(strDeviceItem[7]);
                        registerDevice.field_info1.iMiddle = Integer.valueOf(strDeviceItem[8]);
                        registerDevice.field_info1.iBottom = Integer.valueOf(strDeviceItem[9]);

                        registerDevice.field_info2.iTop = Integer.valueOf(strDeviceItem[10]);
                        registerDevice.field_info2.iMiddle = Integer.valueOf(strDeviceItem[11]);
                        registerDevice.field_info2.iBottom = Integer.valueOf(strDeviceItem[12]);

                        registerDevice.field_info3.iTop = Integer.valueOf(strDeviceItem[13]);
                        registerDevice.field_info3.iMiddle = Integer.valueOf(strDeviceItem[14]);
                        registerDevice.field_info3.iBottom = Integer.valueOf(strDeviceItem[15]);

                        registerDevice.field_info4.iTop = Integer.valueOf(strDeviceItem[16]);
                        registerDevice.field_info4.iMiddle = Integer.valueOf(strDeviceItem[17]);
                        registerDevice.field_info4.iBottom = Integer.valueOf(strDeviceItem[18]);

                        registerDevice.field_info5.iTop = Integer.valueOf(strDeviceItem[19]);
                        registerDevice.field_info5.iMiddle = Integer.valueOf(strDeviceItem[20]);
                        registerDevice.field_info5.iBottom = Integer.valueOf(strDeviceItem[21]);

                        registerDevice.field_info6.iTop = Integer.valueOf(strDeviceItem[22]);
                        registerDevice.field_info6.iMiddle = Integer.valueOf(strDeviceItem[23]);
                        registerDevice.field_info6.iBottom = Integer.valueOf(strDeviceItem[24]);

                    }

                    ConfigInfo.m_LeSelDevices.add(registerDevice);
                }

            }
        }

    }

    /**
     * Writes one record per device, each made of 25 '$'-separated fields and ending in '#', in the
     * order LoadDevcie reads them. Address and name are written as they are, so a '$' or '#'
     * inside them would shift the fields when they are read back.
     */
    void SaveDevice()
    {
        String strDevice = "";

        for (ConfigInfo.BlueToothDeviceInfo registerDevice : ConfigInfo.m_LeSelDevices) {

            // A fixed locale keeps the %d digits in ASCII, which Integer.valueOf can parse when
            // the record is loaded.
            String tmpDevice = String.format(Locale.UK, "%d$%d$%s$%s$%d$%d$%d$%d$%d$%d$%d$%d$%d$%d$%d$%d$%d$%d$%d$%d$%d$%d$%d$%d$%d#", registerDevice.m_iType, registerDevice.m_iWheelSize, registerDevice.strAddress,
                    registerDevice.strName, registerDevice.iTotalPage, registerDevice.iScreenOut, registerDevice.iAutoScrollOut,
            registerDevice.field_info1.iTop, registerDevice.field_info1.iMiddle, registerDevice.field_info1.iBottom,
            registerDevice.field_info2.iTop, registerDevice.field_info2.iMiddle, registerDevice.field_info2.iBottom,
            registerDevice.field_info3.iTop, registerDevice.field_info3.iMiddle, registerDevice.field_info3.iBottom,
            registerDevice.field_info4.iTop, registerDevice.field_info4.iMiddle, registerDevice.field_info4.iBottom,
            registerDevice.field_info5.iTop, registerDevice.field_info5.iMiddle, registerDevice.field_info5.iBottom,
            registerDevice.field_info6.iTop, registerDevice.field_info6.iMiddle, registerDevice.field_info6.iBottom);
            strDevice += tmpDevice;
        }

        ConfigInfo.WriteConfigString("DEVICES", strDevice, this);
    }

    /**
     * Requests all four permissions if any one is missing. The database is opened here only when
     * all four are already granted; otherwise it is opened in onRequestPermissionsResult.
     */
    void PermissionCheck()
    {
        int permissionCheckRead = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE);

        int permissionCheckWrite = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        int permissionCheckCamera = ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA);


        int permissionCheckCorse = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION);


        if (permissionCheckRead != PackageManager.PERMISSION_GRANTED ||
            permissionCheckWrite != PackageManager.PERMISSION_GRANTED ||
            permissionCheckCamera != PackageManager.PERMISSION_GRANTED ||
            permissionCheckCorse != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION},
                    MY_PERMISSIONS_REQUEST_READ_CONTACTS);
        }
        else
        {
            ConfigInfo.m_dataDBProcess = new DataDBProcess(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Only grantResults[0] is checked, and that is WRITE_EXTERNAL_STORAGE, the first entry
            // in the requested array. A refusal or a cancelled request closes the screen.
            case MY_PERMISSIONS_REQUEST_READ_CONTACTS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ConfigInfo.m_dataDBProcess = new DataDBProcess(this);
                } else {
                    finish();
                }
                return;
            }
        }
    }

    public void onWorkout(View view)
    {
        // Lets the user pick cycling or running before a workout starts.
        final Dialog dialog = new Dialog(MainBikeActivity.this, android.R.style.Theme_Panel);

        LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate(R.layout.type_dialog, null);
        final Button buttonCycle = (Button) v.findViewById(R.id.buttonCycle);
        buttonCycle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
              dialog.dismiss();

              // The choice reaches DetailActivity through the static ConfigInfo.SPORT_TYPE rather
              // than an Intent extra, so it is set before the activity is started.
              ConfigInfo.SPORT_TYPE = ConfigInfo.SPORT_BIKE;

              Intent DetailIntent= new Intent( MainBikeActivity.this, DetailActivity.class);
              DetailIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
              startActivity(DetailIntent);
            }
        });

        final Button buttonRunning= (Button) v.findViewById(R.id.buttonRunning);
        buttonRunning.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

                ConfigInfo.SPORT_TYPE = ConfigInfo.SPORT_RUN;

                Intent DetailIntent= new Intent( MainBikeActivity.this, DetailActivity.class);
                DetailIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(DetailIntent);
            }
        });

        dialog.setContentView(v);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        wmlp.copyFrom(dialog.getWindow().getAttributes());
        // The dialog is three quarters of the screen width, for example 1080 - 270 = 810 pixels.
        wmlp.width = size.x - size.x/4;
        wmlp.y = 0;

        dialog.show();
        // The attributes are copied from the dialog's own window with only width and y changed,
        // and they are applied after show().
        dialog.getWindow().setAttributes(wmlp);

    }

    public void onScan(View view)
    {
        // Opens the scan list without a transition animation, as the other navigation handlers
        // also do.
        Intent ScanIntent= new Intent( this, BleScanListActivity.class);
        ScanIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(ScanIntent);
    }

    public void onSetting(View view)
    {
        Intent SettingIntent= new Intent( this, SettingActivity.class);
        SettingIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(SettingIntent);
    }

    public void onHistory(View view)
    {
        Intent HistoryIntent= new Intent( this, HistoryActivity.class);
        HistoryIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(HistoryIntent);
    }


}
