/*
 * Keeps workout records in a SQLite file with two tables: one summary row per workout (main_info)
 * and many sample rows (data_info), both carrying a uuid column. The constructor copies the
 * bundled asset "database/bike.db" into ConfigInfo.DBFOLDERINTERNELPATH when the file is absent
 * and opens it through MySQLiteOpenHelper. CheckVersion then replaces the file with the asset
 * again if its stored version_code is below ConfigInfo.m_DBVersonCode. Every query, insert and
 * delete goes through the helper's directly opened handle, so the constructor's open must have
 * succeeded first. Query methods hand back open cursors that the caller must close.
 */
package tw.galtalio.bike.blescan.SQLite;

import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import tw.galtalio.bike.blescan.ConfigInfo;

public class DataDBProcess {
    private MySQLiteOpenHelper mdbDBHelper = null;
    /**
     * Serves both as the asset name and as the file name under the internal folder.
     */
    private static final String strDBName = "bike.db";
    /**
     * Index 0 is the summary table and index 1 the sample table; fieldNames and fieldTypes use the
     * same row order.
     */
    private static final String[] tables = {"main_info", "data_info"};

    private static final String VERSION_TABLE = "version";

    /**
     * Each row lists the columns of the table at the same index in tables. The helper pairs it
     * position by position with fieldTypes to build CREATE TABLE, so both rows must stay the same
     * length (24 and 12 here).
     */
    private static final String[][] fieldNames = {
            {"id", "distance", "duration", "uuid", "cur_date", "avg_speed",
                    "max_speed", "avg_cadence", "max_cadence", "avg_heart_rate", "max_heart_rate",
                    "calories", "sport_type", "pause_duration",
                    "Latitude", "longitude", "InZoomTime", "MinEle", "MaxEle", "EleGain", "EleLoss",
                    "AvgPace", "MaxPace", "datatype"},
            {"id", "speed", "cadence",
                    "heart_rate", "distance", "latitude",
                    "longitude", "uuid", "date_time",
                    "sport_type", "elevation", "pace"}};
    /**
     * Column j of a row gets the type at position j; for example, summary "distance" is REAL and
     * "duration" INTEGER.
     */
    private static final String[][] fieldTypes = {
            {"INTEGER PRIMARY KEY", "REAL", "INTEGER", "TEXT", "TEXT", "REAL", "REAL", "INTEGER", "INTEGER", "INTEGER",
                    "INTEGER", "REAL", "INTEGER", "INTEGER", "TEXT", "TEXT", "TEXT", "REAL", "REAL", "REAL", "REAL", "REAL", "REAL", "INTEGER"},
            {"INTEGER PRIMARY KEY", "REAL", "REAL",
                    "REAL", "REAL", "TEXT",
                    "TEXT", "TEXT", "TEXT",
                    "INTEGER", "REAL", "REAL"}};
    Context m_context;


    public DataDBProcess(Context con) {
        m_context = con;
        // The copy must come before opening, because the helper opens read-write without a create
        // flag and needs the file to exist.
        if (!isDataBaseExist())
            copyDataBase(m_context);

        // The version argument 1 does not drive any upgrade here: openDataBase opens the file
        // directly, bypassing the helper's onCreate/onUpgrade path.
        mdbDBHelper = new MySQLiteOpenHelper(m_context, ConfigInfo.DBFOLDERINTERNELPATH
                + strDBName, null, 1, tables, fieldNames, fieldTypes);
        try {
            mdbDBHelper.openDataBase();
            // Runs after opening because it reads the version table through the open handle.
            CheckVersion();
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    // Replaces the database with the bundled asset copy when its version is outdated
    void CheckVersion() {
        // A missing or empty version table reads as 0, so such a file counts as outdated whenever
        // m_DBVersonCode is above 0; for example, stored 2 with config 3 triggers replacement.
        int iVersion = QueryVersionCode();
        if (iVersion < ConfigInfo.m_DBVersonCode) {
            // The open handle is closed before the file underneath it is deleted.
            mdbDBHelper.close();
            String strDBPath = ConfigInfo.DBFOLDERINTERNELPATH + strDBName;
            File f = new File(strDBPath);
            // Deleting and recopying discards every row recorded since the earlier copy; the asset
            // contents take their place.
            f.delete();

            copyDataBase(m_context);
            // A fresh helper is built because the previous one was closed.
            mdbDBHelper = new MySQLiteOpenHelper(m_context, ConfigInfo.DBFOLDERINTERNELPATH
                    + strDBName, null, 1, tables, fieldNames, fieldTypes);
            try {
                mdbDBHelper.openDataBase();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    public void Close() {
        mdbDBHelper.close();
    }

    /**
     * Returns true when at least one summary row has that id; the cursor is closed here, unlike
     * the Query methods.
     */
    public boolean IsMainInfoExist(String id) {
        String[] asscols = fieldNames[0];
        String[] condition = new String[]{id};
        // Like DeleteMainInfo, the argument is compared with id.
        Cursor curcor = mdbDBHelper.select(tables[0], asscols, "id=?", condition, null, null, null);
        boolean bExist = curcor.getCount() > 0;
        curcor.close();
        return bExist;
    }

    /**
     * The returned cursor stays open; the caller closes it.
     */
    public Cursor QueryMainDataFromID(String id) {
        String[] asscols = fieldNames[0];
        String[] condition = new String[]{id};
        return mdbDBHelper.select(tables[0], asscols, "id=?", condition, null, null, null);
    }

    /**
     * Returns every summary row in no set order, unlike QueryMainData.
     */
    public Cursor QueryValueFromMainInfo() {
        String[] asscols = fieldNames[0];
        return mdbDBHelper.select(tables[0], asscols, null, null, null, null, null);
    }


    /**
     * Adds one sample row stamped with the device's current local time. The id column is left out
     * so the INTEGER PRIMARY KEY assigns it. Returns the new row id, or -1 if SQLite rejects the
     * insert.
     */
    public long InsertValueToTable(String speed, String cadence, String heart_rate, String distance, String latitude,
                                   String longitude, String uuid, int stype, String elevation, String pace) {
        Calendar c = Calendar.getInstance();
        // This pattern sorts as text in the same order as in time, which the cur_date ordering in
        // QueryMainData depends on.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time = df.format(c.getTime());
        // Column names here and the values below are paired by position, so both arrays must keep
        // the same order.
        String[] insert_field = {"speed", "cadence",
                "heart_rate", "distance", "latitude",
                "longitude", "uuid", "date_time",
                "sport_type", "elevation", "pace"};
        String[] seletevalue = {speed, cadence,
                heart_rate, distance, latitude,
                longitude, uuid, time,
                Integer.toString(stype), elevation, pace};
        return mdbDBHelper.insert(tables[1], insert_field, seletevalue);
    }

    /**
     * Treats a summary as already stored when one row matches all five values. Id, uuid and date
     * are not compared, so two workouts that share these five values count as a match.
     */
    public boolean MainValueIsExist(String distance, String max_speed, String max_cadence, String max_heart_rate, String calories) {
        String[] condition = new String[]{distance, max_speed, max_cadence, max_heart_rate, calories};
        Cursor curcor = mdbDBHelper.select(tables[0], fieldNames[0], "distance=? and max_speed=? and max_cadence=? and " +
                "max_heart_rate=? and calories=?", condition, null, null, null);

        boolean bExist = false;
        if (curcor.moveToNext()) {
            bExist = true;
        }
        curcor.close();
        curcor = null;
        return bExist;
    }

    /**
     * Same column set as InsertMainValueToTable, but the caller supplies cur_date and datatype
     * instead of the current time and "0".
     */
    public long InsertMainValueToTableEx(String distance, String duration, String uuid,
                                         String avg_speed, String max_speed, String avg_cadence,
                                         String max_cadence, String avg_heart_rate, String max_heart_rate,
                                         String calories, int stype, String pause_duration,
                                         String Latitude, String longitude, String InZoomTime,
                                         String MinEle, String MaxEle, String EleGain,
                                         String EleLoss, String AvgPace, String MaxPace,
                                         String curDate, int datatype) {
        String[] insert_field = {"distance", "duration", "uuid", "cur_date", "avg_speed",
                "max_speed", "avg_cadence", "max_cadence", "avg_heart_rate", "max_heart_rate",
                "calories", "sport_type", "pause_duration",
                "Latitude", "longitude", "InZoomTime", "MinEle", "MaxEle", "EleGain", "EleLoss",
                "AvgPace", "MaxPace", "datatype"};
        String[] seletevalue = {distance, duration, uuid, curDate, avg_speed,
                max_speed, avg_cadence, max_cadence, avg_heart_rate, max_heart_rate,
                calories, Integer.toString(stype), pause_duration,
                Latitude, longitude, InZoomTime, MinEle, MaxEle, EleGain, EleLoss,
                AvgPace, MaxPace, Integer.toString(datatype)};

        return mdbDBHelper.insert(tables[0], insert_field, seletevalue);
    }

    /**
     * Stamps cur_date with the current local time and always stores datatype as "0".
     */
    public long InsertMainValueToTable(String distance, String duration, String uuid,
                                       String avg_speed, String max_speed, String avg_cadence,
                                       String max_cadence, String avg_heart_rate, String max_heart_rate,
                                       String calories, int stype, String pause_duration,
                                       String Latitude, String longitude, String InZoomTime,
                                       String MinEle, String MaxEle, String EleGain,
                                       String EleLoss, String AvgPace, String MaxPace) {

        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time = df.format(c.getTime());
        String[] insert_field = {"distance", "duration", "uuid", "cur_date", "avg_speed",
                "max_speed", "avg_cadence", "max_cadence", "avg_heart_rate", "max_heart_rate",
                "calories", "sport_type", "pause_duration",
                "Latitude", "longitude", "InZoomTime", "MinEle", "MaxEle", "EleGain", "EleLoss",
                "AvgPace", "MaxPace", "datatype"};
        // Positions mirror insert_field; the last entry fills datatype.
        String[] seletevalue = {distance, duration, uuid, time, avg_speed,
                max_speed, avg_cadence, max_cadence, avg_heart_rate, max_heart_rate,
                calories, Integer.toString(stype), pause_duration,
                Latitude, longitude, InZoomTime, MinEle, MaxEle, EleGain, EleLoss,
                AvgPace, MaxPace, "0"};

        return mdbDBHelper.insert(tables[0], insert_field, seletevalue);
    }

    /**
     * Returns the number of summary rows removed. Sample rows are untouched; DeleteDataInfo
     * removes those by uuid.
     */
    public int DeleteMainInfo(String id) {
        String[] condition = new String[]{id};
        return mdbDBHelper.delete(tables[0], "id=?", condition);
    }

    /**
     * Removes every sample row with that uuid and returns how many were removed.
     */
    public int DeleteDataInfo(String uuid) {
        String[] condition = new String[]{uuid};
        return mdbDBHelper.delete(tables[1], "uuid=?", condition);
    }

    /**
     * Reads version_code from the first row of the version table. Any exception, such as a missing
     * table, is swallowed and 0 is returned.
     */
    public int QueryVersionCode() {
        String[] asscols = new String[]{"version_code"};
        int iVesion = 0;
        try {
            Cursor curcor = mdbDBHelper.select(VERSION_TABLE, asscols, null, null, null, null, null);
            if (null != curcor) {
                if (curcor.moveToNext()) {
                    iVesion = curcor.getInt(0);
                }
                curcor.close();
            }
        } catch (Exception ex) {

        }
        return iVesion;
    }

    /**
     * Newest first, relying on cur_date's text order matching its time order.
     */
    public Cursor QueryMainData() {
        String[] asscols = fieldNames[0];
        return mdbDBHelper.select(tables[0], asscols, null, null, null, null,
                "cur_date desc");
    }

    public Cursor QueryMainDataFromUUID(String uuid) {
        String[] asscols = fieldNames[0];
        String[] condition = new String[]{uuid};
        return mdbDBHelper.select(tables[0], asscols, "uuid=?", condition, null, null, null);
    }

    /**
     * Returns every sample row of one workout; the caller closes the cursor.
     */
    public Cursor QueryDetailDataFromUUID(String uuid) {
        String[] asscols = fieldNames[1];
        String[] condition = new String[]{uuid};
        return mdbDBHelper.select(tables[1], asscols, "uuid=?", condition, null, null, null);
    }

    /**
     * Checks only that the file is present, not that it holds the expected tables.
     */
    private boolean isDataBaseExist() {
        File myFilePath = new File(ConfigInfo.DBFOLDERINTERNELPATH + strDBName);
        if (myFilePath.exists())
            return true;
        return false;
    }

    /**
     * Creates the folder, then copies the asset in 1 KB chunks. Both streams are closed either
     * way. An IOException is only printed; the caller is not told.
     */
    private void copyDataBase(Context cnt) {
        File dir = new File(ConfigInfo.DBFOLDERINTERNELPATH);
        // Makes the folder if needed so the FileOutputStream below can create the file.
        dir.mkdirs();
        String outFileName = ConfigInfo.DBFOLDERINTERNELPATH + strDBName;
        try (InputStream is = cnt.getAssets().open("database/" + strDBName);
             OutputStream dataOut = new FileOutputStream(outFileName)) {
            byte[] tempBuf = new byte[1024];
            int iLength;
            while ((iLength = is.read(tempBuf)) > 0) {
                dataOut.write(tempBuf, 0, iLength);
            }
            // Pushes out any buffered bytes before the streams close.
            dataOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
