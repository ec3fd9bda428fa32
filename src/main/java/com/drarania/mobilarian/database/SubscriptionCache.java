/*
 * Caches pages of the subscription list in the subscription table of the shared mobi.db file.
 * saveSubscriptions writes one page's items, then records that page in request_date under the
 * table name, with the hasMore flag as info and an optional token. loadSubscriptions returns a
 * page only while that record is fresh, and it hands the result to a callback instead of returning
 * it. deleteSubscriptions drops rows by their delete_box value, and loadToken reads back the
 * latest token through RequestRecords.
 */
package com.drarania.mobilarian.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.drarania.mobilarian.base.Logger;
import com.drarania.mobilarian.subscriptions.SubscriptionItem;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionCache extends SQLiteOpenHelper {

    /**
     * Also used as the rid key in request_date and tokens, so changing it changes which records
     * the loads find.
     */
    private final String tableName = "subscription";

    public SubscriptionCache(Context context){
        // Same file and version as DatabaseHelper, but onCreate and onUpgrade here are empty, so
        // the tables come from DatabaseHelper.
        super(context, "mobi.db", null, 2);
    }

    public CacheDao loadToken(){
        SQLiteDatabase db = this.getReadableDatabase();

        // RequestRecords.loadToken closes this handle before returning.
        return RequestRecords.loadToken(db);
    }

    /**
     * Always calls the callback, even on error. The list is empty unless the page's request date
     * is fresh, and hasMore is true only when the stored info is "1".
     */
    public void loadSubscriptions(int page, SubscriptionCallback callback){
        SQLiteDatabase db = null;
        Cursor c = null;
        List<SubscriptionItem> subscriptions = new ArrayList<>();
        String hasMore = "0";

        try {

            db = this.getReadableDatabase();
            // The join matches on page while the where clause filters b.rid, so rows come back
            // only when a request_date record exists for this table and page.
            String query = "select a.sid, a.prefix, a.title, a.author, a.author_id, a.date, a.last_post_by, a.last_post_id, a.last_post_date, a.delete_box, a.total_page, b.date_requested, b.info from "+tableName+" a left join request_date b " +
                    "on a.page = b.page " +
                    "where b.rid = ? and a.page = ? ";

            c = db.rawQuery(query, new String[] { tableName, String.valueOf(page)});

            if (c.moveToFirst()) {
                // One stamp covers the whole page, so checking the first row decides for every
                // row.
                boolean isStale = DateUtils.isStale(c.getString(c.getColumnIndex("date_requested")));
                if(!isStale) {
                    hasMore = c.getString(c.getColumnIndex("info"));

                    while (!c.isAfterLast()) {
                        subscriptions.add(new SubscriptionItem(c.getString(c.getColumnIndex("sid")),
                                c.getString(c.getColumnIndex("prefix")),
                                c.getString(c.getColumnIndex("title")),
                                c.getString(c.getColumnIndex("author")),
                                c.getString(c.getColumnIndex("author_id")),
                                c.getString(c.getColumnIndex("date")),
                                c.getString(c.getColumnIndex("last_post_by")),
                                c.getString(c.getColumnIndex("last_post_id")),
                                c.getString(c.getColumnIndex("last_post_date")),
                                c.getString(c.getColumnIndex("delete_box")),
                                c.getInt(c.getColumnIndex("total_page"))));
                        c.moveToNext();
                    }
                }
            }

        } catch (SQLException e) {
            Logger.logError(e.toString());
        } finally {
            if (c != null)
                c.close();
            if(db != null)
                db.close();
        }

        // info is NULL when hasMore was saved as null, so it falls back to 0.
        hasMore = hasMore == null ? "0":hasMore;

        callback.onLoaded(subscriptions,hasMore.equals("1"));
    }

    /**
     * Page 1 wipes the whole table first, while later pages are appended. The hasMore string
     * becomes info, which is the value loadSubscriptions compares against "1".
     */
    public void saveSubscriptions(int page, String hasMore, List<SubscriptionItem> subscriptions, String token){
        SQLiteDatabase db = null;

        db = this.getWritableDatabase();
        SQLiteStatement ps = null;
        try {
            db.beginTransaction();
            // Later pages add rows without removing any, so saving the same later page twice
            // stores its rows twice unless page 1 is saved in between.
            if(page == 1){
                // This clear runs inside the transaction, so a failed insert keeps the old rows.
                long deleted = db.delete(tableName, null, null);
                Logger.debug("Cleared " + deleted + " in table " + tableName);
            }
            ps = db.compileStatement("INSERT INTO "+tableName+" (sid,prefix,title,author,author_id,date,last_post_by,last_post_id,last_post_date,delete_box,total_page,page) VALUES (?,?,?,?,?,?,?,?,?,?,?,?) ");

            for(SubscriptionItem item: subscriptions){
                ps.clearBindings();

                ps.bindString(1, item.getId());
                ps.bindString(2, item.getPrefix());
                ps.bindString(3, item.getTitle());
                ps.bindString(4, item.getAuthor());
                ps.bindString(5, item.getAuthorId());
                ps.bindString(6, item.getDate());
                ps.bindString(7, item.getLastPostBy());
                ps.bindString(8, item.getLastPostId());
                ps.bindString(9, item.getLastPostDate());
                ps.bindString(10, item.getDeleteBox());
                ps.bindLong(11, item.getTotalPages());
                // Each row records its page so loadSubscriptions can select one page at a time.
                ps.bindLong(12,page);

                ps.execute();
            }
            db.setTransactionSuccessful();
            // The request stamp and token below are written after the transaction ends, so they
            // are saved only when all inserts succeeded.
            db.endTransaction();
            Logger.debug("Added " + subscriptions.size() + " rows in table " + tableName);
            RequestRecords.saveRequestDate(db, tableName, page, hasMore);
            if(token != null){RequestRecords.saveToken(db, tableName, page, token);}

        } catch (SQLException ex) {
            Logger.logError(ex.toString());
        } finally {
            // inTransaction is false on the success path, since the transaction already ended, so
            // this only runs after an exception.
            if(db.inTransaction()) db.endTransaction();
            if(ps != null) ps.close();
            if(db != null)
                db.close();
        }
    }

    public void deleteSubscriptions(String ids){
        SQLiteDatabase db = null;

        db = this.getWritableDatabase();
        try {
            // Matches delete_box against the whole string, so every row sharing that exact value
            // is removed.
            long deleted = db.delete(tableName, "delete_box =? ", new String[]{ids});
            Logger.debug("Deleted " + deleted + " in table " + tableName);
        } catch (SQLException ex) {
            Logger.logError(ex.toString());
        } finally {
            if(db != null)
                db.close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * onLoaded runs on the thread that called loadSubscriptions, after the database is closed.
     */
    public interface SubscriptionCallback {
        void onLoaded(List<SubscriptionItem> subscription, boolean hasMore);
    }
}
