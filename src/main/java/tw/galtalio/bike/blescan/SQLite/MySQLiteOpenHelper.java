/*
 * A SQLiteOpenHelper subclass that builds CREATE TABLE statements from three parallel arrays:
 * table names, column names per table and column types per table. It also keeps its own handle,
 * opened directly by path, and select, insert, delete and update all use that handle, so
 * openDataBase must be called before any of them. execSQL and CreateTableIfNoExist go through
 * getWritableDatabase instead. close releases both.
 */
package tw.galtalio.bike.blescan.SQLite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.sql.SQLException;

public class MySQLiteOpenHelper extends SQLiteOpenHelper {

    public String[] TableNames;
    public String[][] FieldNames;
    public String[][] FieldTypes;

    private SQLiteDatabase myDataBase;
    /**
     * Set to NO_CREATE_TABLES when onCreate finds no table names; read through getMessage.
     */
    private String message = "";
    private String strDBName = "";

    public static String NO_CREATE_TABLES = "no tables";

    public MySQLiteOpenHelper(Context context, String db_name,
                              SQLiteDatabase.CursorFactory factory, int version, String[] tn, String[][] fn,
                              String[][] fT) {
        super(context, db_name, null, version);
        TableNames = tn;
        FieldNames = fn;
        FieldTypes = fT;
        // Kept as a full path because openDataBase opens the file by this string.
        strDBName = db_name;
    }

    /**
     * Builds one statement per table. For example, main_info becomes "CREATE TABLE if not exists
     * main_info (id INTEGER PRIMARY KEY,distance REAL,...)". FieldNames[i] and FieldTypes[i] must
     * have equal length.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        if (TableNames == null) {
            message = NO_CREATE_TABLES;
            return;
        }
        for (int i = 0; i < TableNames.length; i++) {
            String sql = "CREATE TABLE if not exists " + TableNames[i] + " (";
            for (int j = 0; j < FieldNames[i].length; j++) {
                sql += FieldNames[i][j] + " " + FieldTypes[i][j] + ",";
            }
            // Drops the trailing comma left by the loop and closes the parenthesis, turning "(a
            // INTEGER,b REAL," into "(a INTEGER,b REAL)".
            sql = sql.substring(0, sql.length() - 1) + ")";
            db.execSQL(sql);
        }
    }

    /**
     * Same statements as onCreate but run through getWritableDatabase; "if not exists" makes
     * repeats harmless. TableNames must be non-null here.
     */
    void CreateTableIfNoExist() {
        SQLiteDatabase db = getWritableDatabase();
        for (int i = 0; i < TableNames.length; i++) {
            String sql = "CREATE TABLE if not exists " + TableNames[i] + " (";
            for (int j = 0; j < FieldNames[i].length; j++) {
                sql += FieldNames[i][j] + " " + FieldTypes[i][j] + ",";
            }
            sql = sql.substring(0, sql.length() - 1) + ")";
            db.execSQL(sql);
        }
    }

    public void execSQL(String sql) throws SQLException {
        getWritableDatabase().execSQL(sql);
    }

    /**
     * Opens read-write without a create flag, so the file at strDBName must already exist.
     */
    public void openDataBase() throws SQLException {
        //Open the database
        myDataBase = SQLiteDatabase.openDatabase(strDBName, null,
                SQLiteDatabase.OPEN_READWRITE);
    }

    @Override
    public synchronized void close() {
        // Closes the directly opened handle first, then whatever the base helper holds.
        if (myDataBase != null)
            myDataBase.close();
        super.close();
    }

    public Cursor select(String table, String[] columns, String selection,
                         String[] selectionArgs, String groupBy, String having, String orderBy) {
        return myDataBase.query(table, columns, selection, selectionArgs,
                groupBy, having, orderBy);
    }

    /**
     * Puts each value under the column at the same index, so seletevalue must be at least as long
     * as insert_field. Returns the row id, or -1 on failure.
     */
    public long insert(String table, String[] insert_field,
                       String[] seletevalue) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < insert_field.length; i++) {
            cv.put(insert_field[i], seletevalue[i]);
        }
        return myDataBase.insert(table, null, cv);
    }

    public int delete(String table, String where, String[] args) {

        return myDataBase.delete(table, where, args);
    }

    /**
     * Pairs columns and values by index like insert and returns the number of rows changed.
     */
    public int update(String table, String[] col_field, String[] col_value,
                      String where, String[] arg) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < col_field.length; i++) {
            cv.put(col_field[i], col_value[i]);
        }
        return myDataBase
                .update(table, cv, where, arg);
    }

    public String getMessage() {
        return message;
    }

    /**
     * Left empty, so a version change alters no schema; DataDBProcess replaces the whole file
     * instead.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    public void onOpen(SQLiteDatabase db) {

    }
}
