/*
 * Caches thread pages in mobi.db, the same file TopicDatabase opens. Saving replaces one thread
 * page's rows inside a transaction, then records the request date, thread info and optional next
 * token through RequestRecords. Loading joins those rows with the request date and thread info,
 * and returns posts through a callback only when the page was fetched less than thirty minutes
 * ago. A type column maps each row to PostItem (4), Forum (9) or TopicSummary (10) in both
 * directions. Each method opens its own database, and only openDao leaves it open.
 */
package com.drarania.mobilarian.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.drarania.mobilarian.base.Logger;
import com.drarania.mobilarian.forum.Forum;
import com.drarania.mobilarian.forum.TopicSummary;
import com.drarania.mobilarian.thread.PostItem;

import java.util.ArrayList;
import java.util.List;

public class ThreadDatabase extends SQLiteOpenHelper
{
    /**
     * Kept equal to TopicDatabase's version because both helpers open mobi.db, and
     * SQLiteOpenHelper compares this number against the file's stored version.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "mobi.db";

    /**
     * Receives an empty list with totalPage 1 and bookmark 0 when nothing fresh is cached or the
     * query failed.
     */
    public interface ThreadLoadCallback {
        void onPostsLoaded(List<Object> posts, int totalPage, int bookmark);
    }

    public ThreadDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Creates no tables, so the queries below work only on a file whose thread, request_date and
     * thread_info tables already exist.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Passes the readable database to RequestRecords.loadToken, which builds the returned
     * CacheDao; the database is not closed here.
     */
    public CacheDao openDao() {
        return RequestRecords.loadToken(this.getReadableDatabase());
    }

    /**
     * Matches tid against request_date.rid and returns the stored info text, or null when no row
     * matches or the query throws an SQLException.
     */
    public String getRequestInfo(int tid, int page) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        String requestInfo = null;
        try {
            db = this.getReadableDatabase();
            String q = "select info from request_date where rid =? AND page =? Limit 1";
            cursor = db.rawQuery(q, new String[]{String.valueOf(tid), String.valueOf(page)});

            if (cursor.moveToFirst())
                if (cursor.getCount() > 0)
                    requestInfo = cursor.getString(cursor.getColumnIndex("info"));

        } catch (SQLException e) {
            Logger.logError(e.toString());
        } finally {
            if (cursor != null) cursor.close();
            if (db != null) db.close();
        }
        return requestInfo;
    }

    /**
     * Runs synchronously and calls the callback only after the cursor and database are closed,
     * including after a logged SQLException.
     */
    public void loadThreadPosts(int tid, int page, ThreadLoadCallback callback) {
        List<Object> posts = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        int totalPage = 1;
        int bookmark = 0;
        try {
            db = this.getReadableDatabase();
            // The where clause on b.page drops any post whose page has no request_date row, so a
            // page saved without a request date loads as empty despite the left join.
            String q = "select a.pid, a.date, a.author, a.author_id, a.author_avatar, a.rank, a.content, a.last_edit, a.signature, a.att_images, a.att_files, a.type, b.date_requested, c.total_page, c.bookmark from thread a left join request_date b on a.tid = b.rid and a.page = b.page left join thread_info c on b.rid = c.tid where a.tid = ? and b.page = ? ";
            String[] selectionArgs = {String.valueOf(tid), String.valueOf(page)};

            cursor = db.rawQuery(q, selectionArgs);
            // total_page, bookmark and date_requested repeat on every joined row, so the first row
            // supplies them for the whole page.
            if (cursor.moveToFirst()) {
                totalPage = cursor.getInt(cursor.getColumnIndex("total_page"));
                bookmark = cursor.getInt(cursor.getColumnIndex("bookmark"));
                String dateRequested = cursor.getString(cursor.getColumnIndex("date_requested"));
                // A page fetched 30 minutes ago or more, or with an unreadable date, yields an
                // empty list, though totalPage and bookmark read above are still reported.
                if (!DateUtils.isStale(dateRequested)) {
                    while (!cursor.isAfterLast()) {
                        int type = cursor.getInt(cursor.getColumnIndex("type"));
                        // Codes match those bound in saveThreadPosts; rows with any other type are
                        // skipped.
                        if (type == 4) {
                            posts.add(new PostItem(cursor.getString(cursor.getColumnIndex("pid"))
                                    , cursor.getString(cursor.getColumnIndex("date"))
                                    , cursor.getString(cursor.getColumnIndex("author"))
                                    , cursor.getString(cursor.getColumnIndex("author_id"))
                                    , cursor.getString(cursor.getColumnIndex("author_avatar"))
                                    , cursor.getString(cursor.getColumnIndex("rank"))
                                    , cursor.getString(cursor.getColumnIndex("content"))
                                    , cursor.getString(cursor.getColumnIndex("last_edit"))
                                    , cursor.getString(cursor.getColumnIndex("signature"))
                                    , cursor.getString(cursor.getColumnIndex("att_images"))
                                    , cursor.getString(cursor.getColumnIndex("att_files"))));
                        } else if (type == 9) {
                            // Forum rows reuse the author column for the title and content for the
                            // description.
                            posts.add(new Forum(cursor.getString(cursor.getColumnIndex("pid"))
                                    , cursor.getString(cursor.getColumnIndex("author"))
                                    , cursor.getString(cursor.getColumnIndex("content"))));
                        } else if (type == 10) {
                            // TopicSummary rows keep the summary in author and the extra text in
                            // content, mirroring the binds at save time.
                            TopicSummary deleted = new TopicSummary(cursor.getString(cursor.getColumnIndex("pid")));
                            deleted.setSummary(cursor.getString(cursor.getColumnIndex("author")));
                            deleted.setExtra(cursor.getString(cursor.getColumnIndex("content")));
                            posts.add(deleted);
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
        callback.onPostsLoaded(posts, totalPage, bookmark);
    }

    /**
     * tid arrives as a String here, although the load methods take an int; both are bound as text.
     */
    public void saveThreadPosts(String tid, int page, int total_pages, List<Object> posts, String requestInfo, String nextHead, int bookmarkPid) {

        SQLiteDatabase db = this.getWritableDatabase();
        SQLiteStatement threadStatement = null;
        try {
            // The delete runs inside the transaction, so if an insert fails the old rows stay.
            db.beginTransaction();
            long count = db.delete("thread",
                    "tid =? and page =? ", new String[]{tid, String.valueOf(page)});

            Logger.debug("Cleared " + count + " in table thread");

            final String INSERT_THREAD_SQL = "INSERT INTO thread (tid,pid,date,author,author_id,author_avatar,rank,content,last_edit,signature,att_images,att_files,page,type) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?); ";

            threadStatement = db.compileStatement(INSERT_THREAD_SQL);

            for (Object item : posts) {
                // Clearing resets every slot to NULL, so a Forum or TopicSummary row never
                // inherits post columns bound for the previous item.
                threadStatement.clearBindings();

                if (item instanceof PostItem) {
                    PostItem postData = (PostItem) item;
                    threadStatement.bindString(1, tid);
                    threadStatement.bindString(2, postData.getPostId());
                    threadStatement.bindString(3, postData.getDate());
                    threadStatement.bindString(4, postData.getAuthor());
                    threadStatement.bindString(5, postData.getAuthorUrl());
                    threadStatement.bindString(6, postData.getAvatarUrl());
                    threadStatement.bindString(7, postData.getRank());
                    threadStatement.bindString(8, postData.getContent());
                    threadStatement.bindString(9, postData.getLastEdited());
                    threadStatement.bindString(10, postData.getSignature());
                    // The thumbnails pass through RequestRecords.joinWithComma and are stored as
                    // one att_images string.
                    threadStatement.bindString(11, RequestRecords.joinWithComma(postData.getThumbnails()));
                    threadStatement.bindString(12, postData.getAttachedFiles());
                    threadStatement.bindLong(13, page);
                    threadStatement.bindLong(14, 4L);
                } else if (item instanceof Forum) {
                    Forum forum = (Forum) item;
                    threadStatement.bindString(1, tid);
                    threadStatement.bindString(2, forum.getId());
                    // Forum and TopicSummary rows fill only tid, pid, author, content, page and
                    // type; the other columns stay NULL.
                    threadStatement.bindString(4, forum.getTitle());
                    threadStatement.bindString(8, forum.getDescription());
                    threadStatement.bindLong(13, page);
                    threadStatement.bindLong(14, 9L);
                } else if (item instanceof TopicSummary) {
                    TopicSummary topic = (TopicSummary) item;
                    threadStatement.bindString(1, tid);
                    threadStatement.bindString(2, topic.getId());
                    threadStatement.bindString(4, topic.getSummary());
                    threadStatement.bindString(8, topic.getExtra());
                    threadStatement.bindLong(13, page);
                    threadStatement.bindLong(14, 10L);
                } else {
                    // Items of any other class get no row.
                    continue;
                }
                threadStatement.execute();
            }

            // Committing here makes the delete and inserts final before the RequestRecords writes,
            // which run outside the transaction and are not rolled back if they fail.
            db.setTransactionSuccessful();
            db.endTransaction();
            Logger.debug("Added " + posts.size() + " rows in table thread");

            RequestRecords.saveRequestDate(db, tid, page, requestInfo);
            RequestRecords.saveThreadInfo(db, tid, total_pages, bookmarkPid);
            if (nextHead != null)
                RequestRecords.saveToken(db, tid, page, nextHead);
        } catch (SQLException e) {
            Logger.logError(e.toString());
        } finally {
            // Ends a transaction left open by an exception; because setTransactionSuccessful was
            // never reached, the delete and inserts are rolled back.
            if (db.inTransaction()) db.endTransaction();
            if (threadStatement != null) threadStatement.close();
            if (db != null) db.close();
        }
    }

    /**
     * Only updates an existing thread_info row; a thread with no saved info gets no row, and the
     * bookmark is dropped.
     */
    public void updateBookmark(int tid, int bookmark) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("bookmark", bookmark);

            long rows = db.update("thread_info", values, "tid =? ", new String[]{String.valueOf(tid)});
            if (rows > 0)
                Logger.debug("Subscription update in thread: " + rows);

        } catch (SQLException e) {
            Logger.logError(e.toString());
        } finally {
            if (db != null) db.close();
        }
    }
}
