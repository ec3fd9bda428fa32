/*
 * Writes errors to the Android log under the tag "Mobilarian" and discards debug messages.
 */
package com.drarania.mobilarian.base;

import android.util.Log;

public class Logger {

    public static void debug(String s){
    }

    public static void logError(String error){
        Log.e("Mobilarian", error);
    }
}
