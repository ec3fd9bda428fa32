/*
 * Static helpers that write and read the bookkeeping tables shared by the caches. request_date
 * holds when a key and page was last fetched plus an info string, tokens holds a value with its
 * fetch time, and thread_info holds a bookmark and page count per thread. The writers insert with
 * REPLACE, so repeating a save for the same key overwrites the earlier row. Dates are written with
 * one shared formatter and parsed back with the same pattern in ageCategory. Callers pass in an
 * open database, and loadToken also closes it.
 */
package com.drarania.mobilarian.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.drarania.mobilarian.base.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class RequestRecords {

    /**
     * Writers format the current time with this pattern and ageCategory parses with it, so both
     * sides depend on the same pattern.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Sorts a stored date into age buckets: 3 for a day or more, 2 for two to 23 hours, 1 for
     * under 11 minutes, 0 for anything else or when parsing fails. For example, 65 minutes gives
     * hour=1 and min=5, so the result is 0.
     */
    private static int ageCategory(String dateString){
        try {
            Date date = dateFormat.parse(dateString);
            Date currentDate = new Date();

            long timeDiff = currentDate.getTime() - date.getTime();

            // min and hour are remainders within the hour and the day, so 25 hours gives hour 1
            // and days 1; that is why days is checked first.
            long min = timeDiff / (1000 * 60) % 60;
            long hour = timeDiff / (1000 * 60 * 60) % 24;
            long days = timeDiff / (1000 * 60 * 60 * 24);

            if(days > 0) return 3;
            if(hour > 1) return 2;
            if(hour == 0 && min < 11) return 1;
            return 0;

        } catch (Exception ex){
            Logger.logError(ex.toString());
        }

        return 0;
    }

    public static CacheDao loadToken(SQLiteDatabase db){
        Cursor c = null;
        CacheDao cacheDao = null;
        try {
            // Only the row with the highest id is read, whatever key or page it belongs to;
            // because REPLACE inserts a fresh row, the latest saved token has the highest id.
            c = db.rawQuery("select value,date_requested from tokens order by id desc Limit 1",null);

            if (c.moveToFirst()) {
                int count = c.getCount();
                if(count > 0){
                    String date = c.getString(c.getColumnIndex("date_requested"));
                    cacheDao = new CacheDao(c.getString(c.getColumnIndex("value")),date,ageCategory(date));
                }
            }
        } catch (SQLException ex) {
            Logger.logError(ex.toString());
        } finally {
            if (c != null)
                c.close();
            // The caller's database is closed here, so the caller cannot reuse it after this call.
            if(db != null)
                db.close();
        }
        return cacheDao;
    }

    /**
     * Every value is followed by a comma, including the last: a and b give a,b, and an empty list
     * gives an empty string.
     */
    public static String joinWithComma(List<String> list){
        String ret = "";

        for(String val : list){
            ret += val + ",";
        }

        return ret;
    }

    public static void saveThreadInfo(SQLiteDatabase db, final String id, int total_pages, int bookmark){

        try {

            ContentValues values = new ContentValues();
            values.put("tid", id);
            values.put("bookmark",bookmark);
            values.put("total_page",total_pages);

            // The UNIQUE(tid) REPLACE rule keeps one row per thread, so saving again overwrites
            // bookmark and total_page.
            long row = db.insertWithOnConflict("thread_info", null, values, SQLiteDatabase.CONFLICT_REPLACE);

            Logger.debug(row + " affected rows in table thread_info");

        } catch (SQLException ex) {
            Logger.logError(ex.toString());
        }
    }

    public static void saveRequestDate(SQLiteDatabase db, final String id, int page, String info){

        try {

            ContentValues values = new ContentValues();
            values.put("rid", id);
            values.put("page",page);
            // A null info leaves the column unset, so the replacing row stores NULL there, which
            // loadSubscriptions reads as no more pages.
            if(info != null)
                values.put("info",info);
            // The stamp is the device's save time, and freshness checks later compare against it.
            values.put("date_requested",dateFormat.format(new Date()));

            long row = db.insertWithOnConflict("request_date",null,values,SQLiteDatabase.CONFLICT_REPLACE);

            Logger.debug("Row inserted/updated in request_date with id: " + row);

        } catch (SQLException ex) {
            Logger.logError(ex.toString());
        }
    }

    public static void saveToken(SQLiteDatabase db, final String id, int page, String token){
        try {

            ContentValues values = new ContentValues();
            values.put("rid", id);
            values.put("page",page);
            values.put("value",token);
            values.put("date_requested",dateFormat.format(new Date()));

            long row = db.insertWithOnConflict("tokens",null,values,SQLiteDatabase.CONFLICT_REPLACE);

            Logger.debug("Row inserted/updated in tokens with id: " + row);

        } catch (SQLException ex) {
            Logger.logError(ex.toString());
        }
    }

}
