/*
 * Caches the forum's category list in the categories table of mobi.db, which this helper neither
 * creates nor migrates. saveCategories replaces every row in one transaction, storing a
 * CategoryItem as type 1 with only its title and a SubCategory as type 2 with id, title and
 * subtitle, then records a request date under the key "categories", page 0. loadCategories joins
 * the rows with that request record and returns them only while the date is under a day old. Both
 * methods close the database they open.
 */
package com.drarania.mobilarian.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.drarania.mobilarian.base.Logger;
import com.drarania.mobilarian.category.CategoryItem;
import com.drarania.mobilarian.forum.SubCategory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CategoryDbHelper extends SQLiteOpenHelper {

    public CategoryDbHelper(Context context) {
        // TokenDbHelper and TopicDbHelper use the same file name and version 2, so all three open
        // one database.
        super(context, "mobi.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private final String tableName = "categories";

    public List<Object> loadCategories() {
        SQLiteDatabase database = null;
        Cursor c = null;
        List<Object> list = new ArrayList<>();
        try {
            database = getReadableDatabase();
            // The join compares the literal 'categories' with b.rid at page 0, and the where
            // clause binds the same key, so with no request record every row is filtered out and
            // the list stays empty.
            c = database.rawQuery("select a.cid," + " a.title," + " a.description," + " a.type," + " b.date_requested" + " from " + "categories" + " a left join " + "request_date" + " b on" +
                    " '" + "categories" + "'" + " = b.rid" + " and " + "0" + " = b.page where b.rid = ? ", new String[]{"categories"});
            // Freshness is judged from the first row's date; a cache a day old or more returns an
            // empty list.
            if ((c.moveToFirst()) && (!DateUtils.isOlderThanDay(c.getString(c.getColumnIndex("date_requested"))))) {
                while (!c.isAfterLast()) {
                    int type = c.getInt(c.getColumnIndex("type"));
                    // Type 1 rebuilds a CategoryItem from the title alone; any other type becomes
                    // a SubCategory from cid, title and description.
                    if (type == 1) {
                        list.add(new CategoryItem(c.getString(c.getColumnIndex("title"))));
                    } else
                        list.add(new SubCategory(c.getString(c.getColumnIndex("cid")), c.getString(c
                                .getColumnIndex("title")), c.getString(c.getColumnIndex("description"))));

                    c.moveToNext();
                }
            }
        } catch (SQLException e) {
            // An SQL error is logged and the items read so far are returned.
            Logger.logError(e.toString());
        } finally {
            if (c != null)
                c.close();
            if (database != null)
                database.close();
        }

        return list;
    }


    public void saveCategories(List<Object> list) {
        SQLiteDatabase database = getWritableDatabase();
        SQLiteStatement statement = null;
        try {
            // Every category is deleted inside the insert transaction, so a failure during inserts
            // keeps the old rows.
            database.beginTransaction();
            Logger.debug("Cleared " + database.delete("categories", null, null) + " in table " + "categories");
            statement = database.compileStatement("INSERT INTO categories (cid,title,description,type) VALUES (?,?,?,?); ");
            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                Object obj = iterator.next();
                // Clearing matters because a CategoryItem binds only title and type; otherwise the
                // previous SubCategory's cid and description would be written into its row.
                statement.clearBindings();
                if ((obj instanceof CategoryItem)) {
                    statement.bindString(2, ((CategoryItem) obj).getTitle());
                    statement.bindLong(4, 1L);
                } else if ((obj instanceof SubCategory)) {
                    SubCategory subCategory = (SubCategory) obj;
                    statement.bindString(1, subCategory.getId());
                    statement.bindString(2, subCategory.getTitle());
                    statement.bindString(3, subCategory.getSubtitle());
                    statement.bindLong(4, 2L);
                } else {
                    // Objects of any other class write no row.
                    continue;
                }
                statement.execute();
            }
            database.setTransactionSuccessful();
            // The transaction ends here, so the request date below is written outside it.
            database.endTransaction();
            Logger.debug("Added " + list.size() + " rows in table " + "categories");
            // This record, keyed "categories" at page 0, is what loadCategories joins on to decide
            // freshness.
            RequestRecords.saveRequestDate(database, "categories", 0, null);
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
