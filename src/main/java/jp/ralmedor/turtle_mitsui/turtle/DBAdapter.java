/*
 * Stores one timestamped row per step reading in a single SQLite table and answers totals for a
 * given day. The helper creates the table on first use. Callers must call open() before any query,
 * insert or delete, because those methods use db, which only open() sets. Daily queries match on
 * the "yyyy-MM-dd HH:mm:ss" text written by saveSteps, so a target date passed in must use the
 * "yyyy-MM-dd" form.
 */
package jp.ralmedor.turtle_mitsui.turtle;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Data Access Object for save the steps of sensor like pedometer.
 *
 */
public class DBAdapter {

    static final String DATABASE_NAME = Const.DATABASE_NAME;
    static final int DATABASE_VERSION = 2;
    public static final String TABLE_NAME = "turtle_steps";
    public static final String COL_ID = BaseColumns._ID;
    public static final String COL_STEPS = "steps";
    public static final String COL_LASTUPDATE = "lastupdate";

    protected final Context context;

    protected DatabaseHelper dbHelper;
    protected SQLiteDatabase db;

    /**
     * Set to 1 by open() and back to 0 by close(), so repeated open() calls reuse the current
     * handle.
     */
    private int openflag = 0;

    public DBAdapter(Context context) {
        this.context = context;
        dbHelper = new DatabaseHelper(this.context);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // create table
            final StringBuilder sb = new StringBuilder();
            sb.append(" CREATE TABLE ");
            sb.append(TABLE_NAME + " (");
            // AUTOINCREMENT keeps row ids from being reused after deleteSteps or deleteAllSteps.
            sb.append(COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,");
            sb.append(COL_STEPS + " int,");
            sb.append(COL_LASTUPDATE + " TEXT NOT NULL");
            sb.append(");");
            db.execSQL(sb.toString());
        }

        /**
         * The version-2 upgrade does nothing, so an existing table keeps its old layout.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * open
     */
    public DBAdapter open() {
        if (openflag == 0) {
            this.db = dbHelper.getWritableDatabase();
            openflag = 1;
        }
        return this;
    }

    /**
     * close
     */
    public void close() {
        // Closing the helper closes the database it handed out, so db must not be used again until
        // open() runs.
        dbHelper.close();
        openflag = 0;
    }

    /**
     * delete all steps
     */
    public boolean deleteAllSteps() {
        int cnt = db.delete(TABLE_NAME, null, null);
        return cnt > 0;
    }

    /**
     * delete step
     */
    public boolean deleteSteps(int rowid) {
        // Returns true only if a row with that id existed and was removed.
        int cnt = db.delete(TABLE_NAME, BaseColumns._ID
                + "=" + rowid, null);
        return cnt > 0;
    }

    /**
     * get all steps
     */
    public Cursor getAllSteps() {
        return db.query(TABLE_NAME, null, null,
                null, null, null, null);
    }

    /**
     *  get today steps
     *
     */
    public int getTodaySteps(String targetdate) {
        // date() takes the first ten characters of the stored timestamp, so "2000-01-02 08:15:00"
        // matches the target "2000-01-02".
        String condition = " WHERE date(" + COL_LASTUPDATE + ") = ?";
        Cursor cursor = db.rawQuery(" SELECT SUM(" + COL_STEPS + ") " + " FROM " + TABLE_NAME + condition,
                new String[]{targetdate});
        cursor.moveToFirst();
        int todaystep = 0;
        // SUM with no GROUP BY always yields exactly one row, so this branch runs even when no row
        // matches the date; the sum is then NULL.
        if(null != cursor && cursor.getCount() > 0) {
            todaystep = cursor.getInt(0);
        }
        cursor.close();
        return todaystep;
    }

    /**
     * get time of a day for step.
     *
     */
    public String getTodayTimeOfSteps(String targetdate) {
        int timeFrom  = 0;  //temp
        int timeTo    = 24; //temp
        // Filled with one sum per two-hour window, joined by commas; rows at 08:15 and 09:30
        // holding 1 each add up to 2 in the window that starts at i=8, the fifth value.
        String timeSteps = "";
        // i goes from 0 to 24 in steps of 2, giving 13 windows. Each window spans hours i and i+1,
        // so i=2 covers 02:00:00 to 03:59:59.
        for (int i = timeFrom; i <= timeTo; i += 2) {
            String from = String.format("%02d",i) + ":00:00";
            String to = String.format("%02d",i + 1) + ":59:59";

            StringBuilder sql = new StringBuilder();
            sql.append(" SELECT SUM(" + COL_STEPS + ") ");
            sql.append(" FROM " + TABLE_NAME);
            sql.append(" WHERE datetime(" + COL_LASTUPDATE + ")");
            sql.append(" between ? and ?");
            Log.d("type_step_counter_sql", sql.toString());
            Cursor cursor = db.rawQuery(sql.toString(),
                    new String[]{targetdate + " " + from, targetdate + " " + to});
            cursor.moveToFirst();
            if(null != cursor && cursor.getCount() > 0) {
                // The first window is written with no leading comma, so the result never starts
                // with a comma.
                if (i != timeFrom) {
                    timeSteps += "," + cursor.getInt(0);
                } else {
                    timeSteps += cursor.getInt(0);
                }
            }else{
                if (i != timeFrom) {
                    timeSteps += ",0";
                } else {
                    timeSteps += "0";
                }
            }
            cursor.close();
        }
        return timeSteps;
    }

    /**
     * save the steps
     */
    public void saveSteps(String steps){
        final Date date = new Date();
        ContentValues values = new ContentValues();
        values.put(COL_STEPS, steps);
        // This format is what the date() and datetime() filters in the query methods rely on.
        values.put(COL_LASTUPDATE, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date));
        db.insertOrThrow(TABLE_NAME, null, values);
    }
}
