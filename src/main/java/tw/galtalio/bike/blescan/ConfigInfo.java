package tw.galtalio.bike.blescan;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;

import tw.galtalio.bike.blescan.SQLite.DataDBProcess;

/**
 * App-wide settings and state, all static: the stored preferences, the workout screen's tile
 * types, the saved and the currently picked sensors, and shared constants.
 */
public class ConfigInfo {

    /** Name of the one SharedPreferences file holding every setting. */
    private static final String PREFS_NAME = "ConfigInfo";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String ReadConfigString(String key, Context context, String defValue) {
        return getPrefs(context).getString(key, defValue);
    }

    public static boolean ReadConfigBool(String key, Context context, boolean defValue) {
        return getPrefs(context).getBoolean(key, defValue);
    }

    public static int ReadConfigInt(String key, Context context, int defValue) {
        return getPrefs(context).getInt(key, defValue);
    }

    /** Writes are committed synchronously, so a new activity instance reads them back at once. */
    public static void WriteConfigString(String key, String value, Context context) {
        getPrefs(context).edit().putString(key, value).commit();
    }

    public static void WriteConfigBool(String key, boolean value, Context context) {
        getPrefs(context).edit().putBoolean(key, value).commit();
    }

    public static void WriteConfigInt(String key, int value, Context context) {
        getPrefs(context).edit().putInt(key, value).commit();
    }

    /**
     * What a tile shows. The order is that of DetailActivity.SetTextView/ChangeView and of
     * R.array.cus_display_setting; ordinals are stored in the preferences.
     */
    public enum DISPLAY_TYPE {
        DURATION,
        DISTANCE,
        SPEED,
        AVG_SPEED,
        MAX_SPEED,
        CADENCE,
        AVG_CADENCE,
        MAX_CADENCE,
        HEART_RATE,
        AVG_HEART_RATE,
        MAX_HEART_RATE,
        IN_ZONE_TIME,
        CALORIE,
        GRADE,
        PACE
    }

    /** The DISPLAY_TYPE of the given ordinal; an ordinal out of range throws. */
    public static DISPLAY_TYPE setValue(int value) {
        return DISPLAY_TYPE.values()[value];
    }

    // Tiles of the workout screen, bike. Defaults match the labels of the workout layout.
    public static DISPLAY_TYPE m_DisplayTopType = DISPLAY_TYPE.SPEED;
    public static DISPLAY_TYPE m_DisplayLeftTopType = DISPLAY_TYPE.DURATION;
    public static DISPLAY_TYPE m_DisplayRightTopType = DISPLAY_TYPE.DISTANCE;
    public static DISPLAY_TYPE m_DisplayLeftBottomType = DISPLAY_TYPE.HEART_RATE;
    public static DISPLAY_TYPE m_DisplayRightBottomType = DISPLAY_TYPE.CADENCE;

    // The same tiles for running.
    public static DISPLAY_TYPE m_DisplayRunTopType = DISPLAY_TYPE.SPEED;
    public static DISPLAY_TYPE m_DisplayRunLeftTopType = DISPLAY_TYPE.DURATION;
    public static DISPLAY_TYPE m_DisplayRunRightTopType = DISPLAY_TYPE.DISTANCE;
    public static DISPLAY_TYPE m_DisplayRunLeftBottomType = DISPLAY_TYPE.HEART_RATE;
    public static DISPLAY_TYPE m_DisplayRunRightBottomType = DISPLAY_TYPE.CADENCE;

    /** Map page: left is SPEED or PACE, right is DURATION or DISTANCE. */
    public static DISPLAY_TYPE m_DisplayMapLeftType = DISPLAY_TYPE.SPEED;
    public static DISPLAY_TYPE m_DisplayMapRightType = DISPLAY_TYPE.DURATION;

    /** A Bluetooth LE sensor, as saved (see MainBikeActivity.SaveDevice) or as picked on the scan screen. */
    public static class BlueToothDeviceInfo {
        public BluetoothDevice m_Devcie;
        public int m_iRssi;
        /** The advertised service's UUID.toString() (lower case). */
        public String strUUID = "";
        public String strAddress = "";
        public String strName = "";
        /** One of HR_RATE, DEVICE_CSC, DEVICE_SPEED, DEVICE_CADENCE, DEVICE_TBD. */
        public int m_iType;
        /** Wheel circumference in mm. */
        public int m_iWheelSize = 2040;
        /** 1-6 */
        public int iTotalPage = 6;
        /** 0-2 */
        public int iScreenOut = 0;
        /** 0-2 */
        public int iAutoScrollOut = 0;
        public PairDeviceActivity.FIELD_INFO field_info1 = new PairDeviceActivity.FIELD_INFO();
        public PairDeviceActivity.FIELD_INFO field_info2 = new PairDeviceActivity.FIELD_INFO();
        public PairDeviceActivity.FIELD_INFO field_info3 = new PairDeviceActivity.FIELD_INFO();
        public PairDeviceActivity.FIELD_INFO field_info4 = new PairDeviceActivity.FIELD_INFO();
        public PairDeviceActivity.FIELD_INFO field_info5 = new PairDeviceActivity.FIELD_INFO();
        public PairDeviceActivity.FIELD_INFO field_info6 = new PairDeviceActivity.FIELD_INFO();
    }

    /** The saved sensors. */
    public static ArrayList<BlueToothDeviceInfo> m_LeSelDevices = new ArrayList<BlueToothDeviceInfo>();
    /** The sensor picked on the scan screen. */
    public static BlueToothDeviceInfo m_CurPairDevcie = new BlueToothDeviceInfo();

    // Device types
    public static final int HR_RATE = 0;
    public static final int DEVICE_CSC = 1;
    public static final int DEVICE_SPEED = 2;
    public static final int DEVICE_CADENCE = 3;
    public static final int DEVICE_TBD = 4;

    // Sports
    public static final int SPORT_BIKE = 0;
    public static final int SPORT_RUN = 1;
    public static int SPORT_TYPE = SPORT_BIKE;

    // Speed sources
    public static final int SPEED_SOURCE_CSC = 0;
    public static final int SPEED_SOURCE_GPS = 1;
    public static int SPEED_SOURCE_SENSOR = SPEED_SOURCE_CSC;

    public static boolean RIDE_AUTO_PAUSE = false;
    /** Zero-speed seconds before an automatic pause. */
    public static int AUTO_PAUSE_MAX_COUNT = 5;
    /** true: metric units, false: imperial. */
    public static boolean m_IsMETRI = true;

    public static final String DATA_FORMAT = "%.2f";
    /** Chart line width. */
    public static final float LINE_WIDTH = 3f;
    /** Connection retries before an error is shown. */
    public static final int ERROR_CONNECT_COUNT = 3;
    public static final String m_strTAG = "BikeBleScan";

    /** Folder of the database file; set by MainBikeActivity. */
    public static String DBFOLDERINTERNELPATH = "";
    /** Version the database must have; the bundled bike.db holds 1. */
    public static int m_DBVersonCode = 1;
    public static DataDBProcess m_dataDBProcess;

    // User data for the calorie estimate; gender 0 male, 1 female.
    public static int m_iAge;
    public static int m_iGender;
    public static int m_iWeight;

    /** Photo taken or picked, and its cropped copy. */
    public static Uri m_OrgimageUri;
    public static Uri m_imageUri;
}
