/*
 * Opens the mobi.db database shared with the other helpers and empties its tokens and subscription
 * tables, logging how many rows each delete removed; it creates and migrates no tables itself.
 */
package com.drarania.mobilarian.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.drarania.mobilarian.base.Logger;

public class TokenDbHelper extends SQLiteOpenHelper {

    public TokenDbHelper(Context context) {
        super(context, "mobi.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void clearTokens() {
        SQLiteDatabase database = getWritableDatabase();
        try {
            Logger.debug("Cleared " + database.delete("tokens", null, null) + " rows in table " + "tokens");
            // The two deletes run without a transaction, so an SQL error here leaves the tokens
            // table already cleared.
            Logger.debug("Cleared " + database.delete("subscription", null, null) + " rows in table " + "subscription");
        } catch (SQLException e) {
            Logger.logError(e.toString());
        } finally {
            if (database != null)
                database.close();
        }
    }
}
