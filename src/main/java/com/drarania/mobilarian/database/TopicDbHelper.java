/*
 * Caches pages of a category's listing in the topic table of mobi.db, each row tagged with its
 * category id (cid) and page number. saveTopics replaces a page's rows in one transaction, storing
 * a TopicItem as type 3 and a SubCategory as type 2, then records a request date keyed by that
 * category id and page. loadTopics reads the rows of one category page joined with that record and
 * returns them only when DateUtils.isStale rejects the date. Tables are not created here, SQL
 * errors are logged rather than thrown, and each method closes the database it opens.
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
import java.util.Iterator;
import java.util.List;

public class TopicDbHelper extends SQLiteOpenHelper {

    public TopicDbHelper(Context context) {
        super(context, "mobi.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns an empty list when the page has no rows, when its date is stale, or on an SQL error
     * before the first row; otherwise the rows come in cursor order.
     */
    public List<Object> loadTopics(String categoryId, int page) {
        SQLiteDatabase database = null;
        Cursor c = null;
        List<Object> list = new ArrayList<>();
        try {
            database = getReadableDatabase();
            // The left join pairs each topic row with the request record of the same cid and page,
            // so rows with no record still come back with a null date_requested; page is bound as
            // its decimal string.
            c = database.rawQuery(
                    "select a.tid,"
                            + " a.prefix,"
                            + " a.title,"
                            + " a.author,"
                            + " a.author_id,"
                            + " a.date,"
                            + " a.replies,"
                            + " a.views,"
                            + " a.total_page,"
                            + " a.views,"
                            + " a.last_post_by,"
                            + " a.last_post_id,"
                            + " a.category,"
                            + " a.category_id,"
                            + " a.type,"
                            + " b.date_requested"
                            + " from "
                            + "topic"
                            + " a"
                            + " left join " + "request_date" + " b"
                            + " on a.cid = b.rid"
                            + " and a.page = b.page"
                            + " where a.cid = ?"
                            + " and a.page = ? ",
                    new String[]{
                            categoryId,
                            String.valueOf(page)
                    });

            // Only the first row's date is checked, and a stale page gives an empty list rather
            // than part of the data.
            if ((c.moveToFirst()) && (!DateUtils.isStale(c.getString(c.getColumnIndex("date_requested"))))) {
                while (!c.isAfterLast()) {
                    int type = c.getInt(c.getColumnIndex("type"));
                    // Type 3 rows rebuild a TopicItem from 13 columns in constructor order,
                    // reading replies, views and total_page as ints; type 2 rows become a
                    // SubCategory and other types are skipped.
                    if (type == 3)
                        list.add(new TopicItem(c.getString(c.getColumnIndex("tid")), c
                                .getString(c
                                        .getColumnIndex("prefix")), c
                                .getString(c
                                        .getColumnIndex("title")), c
                                .getString(c
                                        .getColumnIndex("author")), c
                                .getString(c
                                        .getColumnIndex("author_id")), c
                                .getString(c
                                        .getColumnIndex("date")), c
                                .getInt(c
                                        .getColumnIndex("replies")), c
                                .getInt(c
                                        .getColumnIndex("views")), c
                                .getInt(c
                                        .getColumnIndex("total_page")), c
                                .getString(c
                                        .getColumnIndex("last_post_by")), c
                                .getString(c
                                        .getColumnIndex("last_post_id")), c
                                .getString(c
                                        .getColumnIndex("category")), c
                                .getString(c
                                        .getColumnIndex("category_id"))));
                    else if (type == 2)
                        list.add(new SubCategory(c.getString(c
                                .getColumnIndex("tid")), c
                                .getString(c
                                        .getColumnIndex("title")), c
                                .getString(c.getColumnIndex("prefix"))));
                    // Advancing after every row, whatever its type, keeps the loop from stopping
                    // on an unknown type.
                    c.moveToNext();
                }
            }
        } catch (SQLException e) {
            // The error is logged and any items already read are returned.
            Logger.logError(e.toString());
        } finally {
            if (c != null)
                c.close();
            if (database != null)
                database.close();
        }

        return list;
    }

    /**
     * A null list throws NullPointerException, which the SQLException handler does not catch; the
     * finally block still ends the transaction uncommitted and closes the database.
     */
    public void saveTopics(String categoryId, int page, List<Object> list) {
        SQLiteDatabase database = getWritableDatabase();
        SQLiteStatement statement = null;
        try {
            database.beginTransaction();
            // Saving page 1 clears every cached page of the category; other pages replace only
            // their own rows. Example: with pages 1 to 3 cached for category 5, saving page 1
            // leaves only the new page 1 rows, while saving page 3 removes just the old page 3
            // rows. Request records of removed pages stay, but loadTopics finds no topic rows for
            // them.
            if (page == 1) {
                Logger.debug("Cleared " + database
                        .delete("topic", "cid =? ", new String[]
                                {
                                        categoryId
                                }) + " in table "
                        + "topic");
            } else {
                Logger.debug("Cleared " + database
                        .delete("topic", "cid =? and page =? ", new String[]
                                {
                                        categoryId,
                                        String.valueOf(page)
                                }) + " in table "
                        + "topic");
            }
            // Sixteen parameters in column order: category id, the topic fields, page and type;
            // any left unbound are stored as NULL.
            statement = database.compileStatement("INSERT INTO topic (cid,tid,prefix,title,author,author_id,date,replies,views,total_page,last_post_by,last_post_id,category,category_id,page,type) "
                    + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?); ");
            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                Object obj = iterator.next();
                // A SubCategory binds only parameters 1 to 4, 15 and 16, so without clearing the
                // previous TopicItem's author through category_id would be written into its row.
                statement.clearBindings();
                if ((obj instanceof TopicItem)) {
                    TopicItem topicItem = (TopicItem) obj;
                    statement.bindString(1, categoryId);
                    statement.bindString(2, topicItem.getId());
                    statement.bindString(3, topicItem.getPrefix());
                    statement.bindString(4, topicItem.getTitle());
                    statement.bindString(5, topicItem.getAuthor());
                    statement.bindString(6, topicItem.getAuthorId());
                    statement.bindString(7, topicItem.getDate());
                    statement.bindLong(8, topicItem.getReplies());
                    statement.bindLong(9, topicItem.getViews());
                    statement.bindLong(10, topicItem.getTotalPages());
                    statement.bindString(11, topicItem.getLastPostBy());
                    statement.bindString(12, topicItem.getLastPostId());
                    statement.bindString(13, topicItem.getCategory());
                    statement.bindString(14, topicItem.getCategoryId());
                    statement.bindLong(15, page);
                    statement.bindLong(16, 3L);
                } else if ((obj instanceof SubCategory)) {
                    SubCategory subCategory = (SubCategory) obj;
                    statement.bindString(1, categoryId);
                    statement.bindString(2, subCategory.getId());
                    // The subtitle is stored in the prefix column, which is where loadTopics reads
                    // it back for type 2 rows.
                    statement.bindString(3, subCategory.getSubtitle());
                    statement.bindString(4, subCategory.getTitle());
                    statement.bindLong(15, page);
                    statement.bindLong(16, 2L);
                } else {
                    // Objects of any other class write no row.
                    continue;
                }
                statement.execute();
            }
            database.setTransactionSuccessful();
            // The commit happens here, so the request date below is written after it and is not
            // part of the transaction.
            database.endTransaction();
            Logger.debug("Added " + list.size() + " rows in table " + "topic");
            // Keyed by category id and page, the same pair that loadTopics joins on to judge
            // freshness.
            RequestRecords.saveRequestDate(database, categoryId, page, null);
        } catch (SQLException e) {
            Logger.logError(e.toString());
        } finally {
            // After an exception that came before setTransactionSuccessful, ending the open
            // transaction rolls back the delete and inserts, keeping the old rows.
            if (database.inTransaction()) database.endTransaction();
            if (statement != null) statement.close();
            if (database != null)
                database.close();
        }
    }
}
