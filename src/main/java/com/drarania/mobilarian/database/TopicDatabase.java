/*
 * Caches the topic listing of a forum category in mobi.db. saveTopics replaces page rows inside a
 * transaction, then records the request date and optional next token. loadTopics reads the rows
 * back, with their stored request info, only when the page was fetched less than thirty minutes
 * ago. Rows of type 1 become TopicItem and every other type becomes SubCategory. The requestInfo
 * field carries the info of the latest fresh load to the callback and keeps it across calls on the
 * same instance.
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

import java.util.ArrayList;
import java.util.List;

public class TopicDatabase extends SQLiteOpenHelper
{
    public interface TopicLoadCallback {
        void onTopicsLoaded(List<Object> topics, String requestInfo);
    }

    private static final String DATABASE_NAME = "mobi.db";

    private static final int DATABASE_VERSION = 2;
    /**
     * Set only by a fresh load, so a later call that finds stale or no rows passes the previous
     * call's info, or null if there was none.
     */
    private String requestInfo;

    public TopicDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Leaves the readable database open for the CacheDao built by RequestRecords.loadToken.
     */
    public CacheDao openDao() {
        return RequestRecords.loadToken(this.getReadableDatabase());
    }

    public void loadTopics(String cid, int page, TopicLoadCallback callback) {
        List<Object> topics = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = this.getReadableDatabase();
            // The filter is on a.page, so topic rows without a request_date row still come back,
            // with a null date_requested that isStale treats as stale.
            String q = "select a.tid, a.prefix, a.title, a.author, a.author_id, a.date, a.replies, a.views, a.total_page, a.views, a.last_post_by, a.last_post_id, a.category, a.category_id, a.type, b.info, b.date_requested from topic a left join request_date b on a.cid = b.rid and a.page = b.page where a.cid = ? and a.page = ? ";
            String[] selectionArgs = {cid, String.valueOf(page)};

            cursor = db.rawQuery(q, selectionArgs);
            if (cursor.moveToFirst()) {
                // Freshness and request info are read from the first row only and apply to the
                // whole page.
                String dateRequested = cursor.getString(cursor.getColumnIndex("date_requested"));
                if (!DateUtils.isStale(dateRequested)) {
                    this.requestInfo = cursor.getString(cursor.getColumnIndex("info"));
                    while (!cursor.isAfterLast()) {
                        int type = cursor.getInt(cursor.getColumnIndex("type"));

                        // Type 1 rows are topics; every other code, including the 2 written for
                        // subcategories, is read back as a SubCategory.
                        if (type == 1) {
                            TopicItem item = new TopicItem(cursor.getString(cursor.getColumnIndex("tid"))
                                    , cursor.getString(cursor.getColumnIndex("prefix"))
                                    , cursor.getString(cursor.getColumnIndex("title"))
                                    , cursor.getString(cursor.getColumnIndex("author"))
                                    , cursor.getString(cursor.getColumnIndex("author_id"))
                                    , cursor.getString(cursor.getColumnIndex("date"))
                                    , cursor.getInt(cursor.getColumnIndex("replies"))
                                    , cursor.getInt(cursor.getColumnIndex("views"))
                                    , cursor.getInt(cursor.getColumnIndex("total_page"))
                                    , cursor.getString(cursor.getColumnIndex("last_post_by"))
                                    , cursor.getString(cursor.getColumnIndex("last_post_id"))
                                    , cursor.getString(cursor.getColumnIndex("category"))
                                    , cursor.getString(cursor.getColumnIndex("category_id")));
                            topics.add(item);
                        } else {
                            // The prefix column holds the subcategory subtitle, as bound in
                            // saveTopics.
                            SubCategory item = new SubCategory(cursor.getString(cursor.getColumnIndex("tid"))
                                    , cursor.getString(cursor.getColumnIndex("prefix"))
                                    , cursor.getString(cursor.getColumnIndex("title")));
                            topics.add(item);
                        }
                        cursor.moveToNext();
                    }
                }
            }

        } catch (SQLException e) {
            Logger.logError(e.toString());
        } finally {
            if (cursor != null) cursor.close();
            if (db != null) db.close();
        }
        callback.onTopicsLoaded(topics, requestInfo);
    }

    /**
     * Writes the token through RequestRecords.saveToken and, unlike the other methods here, does
     * not close the writable database.
     */
    public void saveRequestInfo(String cid, int page, String token) {
        SQLiteDatabase db = this.getWritableDatabase();
        RequestRecords.saveToken(db, cid, page, token);
    }

    public void saveTopics(String cid, int page, List<Object> topics, String requestInfo, String nextHead) {
        SQLiteDatabase db = this.getWritableDatabase();
        SQLiteStatement topicStatement = null;
        try {
            long count;
            db.beginTransaction();

            // Saving page 1 clears every cached page of the category. For example, with pages 1 to
            // 3 cached, saving page 1 leaves only the new page 1. Any other page replaces only its
            // own rows.
            if (page == 1)
                count = db.delete("topic", "cid =? ", new String[]{cid});
            else
                count = db.delete("topic", "cid =? and page =? ", new String[]{cid, String.valueOf(page)});

            Logger.debug("Cleared " + count + " in table topic");

            final String INSERT_TOPIC_SQL = "INSERT INTO topic (cid,tid,prefix,title,author,author_id,date,replies,views,total_page,last_post_by,last_post_id,category,category_id,page,type) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?); ";

            topicStatement = db.compileStatement(INSERT_TOPIC_SQL);

            for (Object item : topics) {
                // Clearing leaves columns 5 to 14 NULL for SubCategory rows instead of carrying
                // over the previous topic's values.
                topicStatement.clearBindings();

                if (item instanceof TopicItem) {
                    TopicItem topic = (TopicItem) item;
                    topicStatement.bindString(1, cid);
                    topicStatement.bindString(2, topic.getId());
                    topicStatement.bindString(3, topic.getPrefix());
                    topicStatement.bindString(4, topic.getTitle());
                    topicStatement.bindString(5, topic.getAuthor());
                    topicStatement.bindString(6, topic.getAuthorId());
                    topicStatement.bindString(7, topic.getDate());
                    topicStatement.bindLong(8, topic.getReplies());
                    topicStatement.bindLong(9, topic.getViews());
                    topicStatement.bindLong(10, topic.getTotalPages());
                    topicStatement.bindString(11, topic.getLastPostBy());
                    topicStatement.bindString(12, topic.getLastPostId());
                    topicStatement.bindString(13, topic.getCategory());
                    topicStatement.bindString(14, topic.getCategoryId());
                    topicStatement.bindLong(15, page);
                    topicStatement.bindLong(16, 1L);
                } else if (item instanceof SubCategory) {
                    SubCategory category = (SubCategory) item;
                    topicStatement.bindString(1, cid);
                    topicStatement.bindString(2, category.getId());
                    topicStatement.bindString(3, category.getSubtitle());
                    topicStatement.bindString(4, category.getTitle());
                    topicStatement.bindLong(15, page);
                    topicStatement.bindLong(16, 2L);
                } else {
                    continue;
                }

                topicStatement.execute();
            }

            // The request date and token are written after the commit, outside the transaction, so
            // a failure there keeps the new topics.
            db.setTransactionSuccessful();
            db.endTransaction();
            Logger.debug("Added " + topics.size() + " rows in table topic");
            RequestRecords.saveRequestDate(db, cid, page, requestInfo);
            if (nextHead != null)
                RequestRecords.saveToken(db, cid, page, nextHead);

        } catch (SQLException e) {
            Logger.logError(e.toString());
        } finally {
            // Ends a transaction left open by an exception, which rolls back the delete and
            // inserts because setTransactionSuccessful was never reached.
            if (db.inTransaction()) db.endTransaction();
            if (topicStatement != null) topicStatement.close();
            if (db != null) db.close();
        }
    }
}
