/*
 * Manages the shared mobi.db SQLite file: it builds the tables when the file is first made,
 * patches older schemas on upgrade, and caches one list of topics under a fixed key. saveTopics
 * replaces every topic row stored under that key inside a transaction. It then stamps
 * request_date, and optionally tokens, for page 1 through RequestRecords. hasValidCache reads that
 * stamp back by joining topic to request_date on key and page, and reports whether DateUtils still
 * counts it as fresh. Each method opens and closes its own database handle, so callers hold no
 * connection between calls.
 */
package com.drarania.mobilarian.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.drarania.mobilarian.base.Logger;
import com.drarania.mobilarian.forum.SubCategory;
import com.drarania.mobilarian.forum.TopicItem;

import java.io.File;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Fixed key written into topic.cid and request_date.rid; saveTopics and hasValidCache must use
     * the same value or the cache never matches.
     */
    private final String cacheKey = "search_topic_2";

    public DatabaseHelper(Context context) {
        // Version 2 decides when onUpgrade runs: a file stamped with a lower version goes through
        // upgradeSchema, while a new file is created at version 2 directly.
        super(context, "mobi.db", null, 2);
        SQLiteDatabase db = null;
        /*
        *
        * Default table if the database doesn't exist
        *
        * */
        try {
            File database = context.getDatabasePath("mobi.db");
            // Tables are made only for a file that does not exist yet; an existing file relies on
            // onUpgrade to add what it lacks, since onCreate is empty.
            if (!database.exists()) { //if the database doesn't exist
                Logger.debug("Creating new Databases...");
                // Opening for writing creates the file and stamps it with version 2, so the
                // onUpgrade path is not taken for this fresh file.
                db = this.getWritableDatabase();
                // UNIQUE(rid,page) with REPLACE keeps one stamp per key and page; a second save
                // for the same pair replaces the first row.
                db.execSQL("CREATE TABLE IF NOT EXISTS request_date(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ," +
                        "rid TEXT, page INTEGER, info TEXT, date_requested DATETIME CURRENT_TIMESTAMP, UNIQUE(rid,page) ON CONFLICT REPLACE )");
                db.execSQL("CREATE TABLE IF NOT EXISTS topic(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ," +
                        "cid TEXT ,tid TEXT ,prefix TEXT ,title TEXT ,author TEXT ,author_id TEXT ,date TEXT ,replies INTEGER" +
                        " ,views INTEGER ,total_page INTEGER ,last_post_by TEXT, last_post_id TEXT, category TEXT ,category_id TEXT," +
                        " page INTEGER, type INTEGER )");
                db.execSQL("CREATE TABLE IF NOT EXISTS thread(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ,tid INTEGER ," +
                        "pid TEXT ,date TEXT ,author TEXT ,author_id TEXT ,author_avatar TEXT ,rank TEXT ,content TEXT ,last_edit TEXT " +
                        ",signature TEXT ,att_images TEXT ,att_files TEXT ,page INTEGER, type INTEGER )");
                db.execSQL("CREATE TABLE IF NOT EXISTS thread_info(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ," +
                        "tid TEXT, bookmark INTEGER, total_page INTEGER, UNIQUE(tid) ON CONFLICT REPLACE )");
                db.execSQL("CREATE TABLE IF NOT EXISTS tokens(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ," +
                        "rid TEXT, page INTEGER, value TEXT, date_requested TEXT, UNIQUE(rid,page) ON CONFLICT REPLACE )");
                db.execSQL("CREATE TABLE IF NOT EXISTS categories(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ," +
                        "cid TEXT, title TEXT, description TEXT, type INTEGER )");
                db.execSQL("CREATE TABLE IF NOT EXISTS subscription(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ," +
                        "sid TEXT ,prefix TEXT ,title TEXT ,author TEXT ,author_id TEXT ,date TEXT ,last_post_by TEXT, last_post_id TEXT, last_post_date TEXT ,delete_box TEXT ,total_page INTEGER, page INTEGER )");
            }
        } catch (SQLException ex) {
            Logger.debug(ex.toString());
        } finally {
            if(db != null) {
                // The handle is closed right away; each later method reopens the database itself.
                db.close();
            }
        }
    }

    /*
    *
    * Create missing tables and columns for existing databases
    *
    * */
    public void upgradeSchema(SQLiteDatabase db){
        try {
            // COUNT(*) yields one row holding 0 or 1, so the count, not the presence of a row,
            // tells whether subscription exists.
            Cursor c = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = 'subscription'", null);
            if (!c.moveToFirst()) {
                c.close();
                db.execSQL("CREATE TABLE IF NOT EXISTS subscription(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ," +
                        "sid TEXT ,prefix TEXT ,title TEXT ,author TEXT ,author_id TEXT ,date TEXT ,last_post_by TEXT, last_post_id TEXT, last_post_date TEXT ,delete_box TEXT ,total_page INTEGER, page INTEGER )");
                Logger.debug("New table created:subscription");
            } else {
                int count = c.getInt(0);
                c.close();
                if (count == 0) {
                    db.execSQL("CREATE TABLE IF NOT EXISTS subscription(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ," +
                            "sid TEXT ,prefix TEXT ,title TEXT ,author TEXT ,author_id TEXT ,date TEXT ,last_post_by TEXT, last_post_id TEXT, last_post_date TEXT ,delete_box TEXT ,total_page INTEGER, page INTEGER )");
                    Logger.debug("New table created:subscription");
                }
            }
        } catch (SQLException ex) {
            Logger.logError(ex.toString());
        }

        /*
        *
        * Add the column "rank" to the thread table if it is missing
        *
        * */
        try {
            // LIMIT 0 fetches no rows but still exposes the column names, which is enough for
            // getColumnIndex to tell whether rank exists.
            Cursor c = db.rawQuery("select * from thread LIMIT 0",null);
            if(c.getColumnIndex("rank") == -1) {
                Logger.debug("Adding Column rank in table thread...");
                db.execSQL("ALTER TABLE thread ADD COLUMN rank TEXT");
            }
            c.close();
        } catch (SQLException ex) {
            Logger.logError(ex.toString());
        }

    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //Upgrade Database if necessary
        if(newVersion > oldVersion) {
            Logger.debug("Database upgrade detected");
            // Each step of upgradeSchema checks before it changes anything, so running it again on
            // an upgraded file adds nothing.
            upgradeSchema(db);
        }
    }

    public void saveTopics(List<Object> topics, String date, String token){
        String key = cacheKey;
        SQLiteDatabase db = null;

        db = this.getWritableDatabase();
        SQLiteStatement ps = null;

        try {
            // connector is fixed at 1 and fills page and, for topic items, type as well, so every
            // row is saved as page 1.
            int connector = 1;
            // The delete runs inside the transaction, so if an insert fails, the old rows stay.
            db.beginTransaction();
            long deleted = db.delete("topic", "cid =? ", new String[]{key});
            Logger.debug("Cleared " + deleted + " in table topic");
            ps = db.compileStatement("INSERT INTO topic (cid,tid,prefix,title,author,author_id,date,replies,views," +
                    "total_page,last_post_by,last_post_id,category,category_id,page,type) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?); ");

            // Objects that are neither TopicItem nor SubCategory are skipped without an insert.
            for(Object to: topics){
                ps.clearBindings();

                if(to instanceof TopicItem) {
                    //type 1
                    TopicItem topicItem = (TopicItem) to;
                    ps.bindString(1, key);
                    ps.bindString(2, topicItem.getId()); //id
                    ps.bindString(3, topicItem.getPrefix()); //prefix
                    ps.bindString(4, topicItem.getTitle()); //title
                    ps.bindString(5, topicItem.getAuthor()); //author
                    ps.bindString(6, topicItem.getAuthorId()); //author_id
                    ps.bindString(7, topicItem.getDate()); //date
                    ps.bindLong(8, topicItem.getReplies()); //replies
                    ps.bindLong(9, topicItem.getViews()); //views
                    ps.bindLong(10, topicItem.getTotalPages()); //total_pages
                    ps.bindString(11,topicItem.getLastPostBy()); //last_poster
                    ps.bindString(12,topicItem.getLastPostId()); //last_post_id
                    ps.bindString(13,topicItem.getCategory()); //cat_title
                    ps.bindString(14,topicItem.getCategoryId()); //cat_id
                    ps.bindLong(15, connector); //page
                    // Type 1 marks a topic row and subcategory rows get type 2, which is how a
                    // reader can tell the two apart in one table.
                    ps.bindLong(16,connector);
                } else if(to instanceof SubCategory){
                    //type 2
                    SubCategory subCategory = (SubCategory) to;
                    ps.bindString(1, key);
                    ps.bindString(2, subCategory.getId()); //id
                    ps.bindString(3, subCategory.getSubtitle()); //prefix
                    ps.bindString(4, subCategory.getTitle()); //title
                    //Ignore the rest
                    ps.bindLong(15, connector); //page
                    ps.bindLong(16,2);
                } else {
                    continue;
                }

                // For subcategory rows, parameters 5 to 14 stay unbound after clearBindings, so
                // those columns are stored as NULL.
                ps.execute();
            }
            db.setTransactionSuccessful();
            // The transaction ends here, so the request stamp and token below are written outside
            // it and only after every insert succeeded.
            db.endTransaction();
            Logger.debug("Added " + topics.size() + " rows in table topic");
            // The stamp uses page 1 to match the page stored on every topic row, which is the pair
            // hasValidCache joins on.
            RequestRecords.saveRequestDate(db, key, 1, date);
            if(token != null){RequestRecords.saveToken(db, key, 1, token);}

        } catch (SQLException ex) {
            Logger.logError(ex.toString());
        } finally {
            // On the success path the transaction has already ended, so this runs only after an
            // exception, ending it without setTransactionSuccessful so the inserts are discarded.
            if(db.inTransaction()) db.endTransaction();
            if(ps != null) ps.close();
            if(db != null)
                db.close();
        }
    }

    /**
     * Returns true only when a topic row exists under the key for page 1 and its joined request
     * stamp is not stale; no rows or an SQL error give false.
     */
    public boolean hasValidCache(){
        SQLiteDatabase db = null;
        boolean hasValidCache = false;
        Cursor c = null;

        try {
            db = this.getReadableDatabase();
            String query = "select b.date_requested from topic a left join request_date b " +
                    "on a.cid = b.rid and a.page = b.page " +
                    "where a.cid = ? and a.page = ? ";

            c = db.rawQuery(query, new String[] { cacheKey, "1"});

            // Only the first joined row is checked, since all topic rows for this key and page
            // share the one stamp.
            if (c.moveToFirst()) {
                boolean isStale = DateUtils.isStale(c.getString(c.getColumnIndex("date_requested")));
                if(!isStale) {
                    hasValidCache = true;
                }
            }
        } catch (SQLException ex) {
            Logger.logError(ex.toString());
        } finally {
            if (c != null)
                c.close();
            if(db != null)
                db.close();
        }

        return hasValidCache;
    }
}
