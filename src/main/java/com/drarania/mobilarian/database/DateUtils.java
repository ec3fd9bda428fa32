/*
 * Decides from the time elapsed since a yyyy-MM-dd HH:mm:ss timestamp whether cached data is at
 * least thirty minutes or one day old, using one shared static formatter; both checks answer true
 * when the text cannot be parsed.
 */
package com.drarania.mobilarian.database;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static boolean isStale(String dateStart) {
        try {
            Date dateStarted = dateFormat.parse(dateStart);
            //date right now
            Date dateNow = new Date();
            //time difference in milliseconds

            long difference = dateNow.getTime() - dateStarted.getTime();
            // Example: 95 minutes elapsed gives minutes 35, hours 1 and days 0, so the hours
            // branch returns true; 29 minutes returns false.
            long minutes = (difference / (1000 * 60)) % 60;
            long hours = (difference / (1000 * 60 * 60)) % 24;
            long days = (difference / (1000 * 60 * 60 * 24));

            if (days > 0)
                return true;
            else if (hours > 0)
                return true;
            else if (minutes < 30)
                return false;
            else
                return true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception, so a null or unparseable date counts as stale.
        return true;
    }

    public static boolean isOlderThanDay(String dateStart) {
        try {
            Date dateStarted = dateFormat.parse(dateStart);
            //date right now
            Date dateNow = new Date();
            //time difference in milliseconds

            long difference = dateNow.getTime() - dateStarted.getTime();
            long hours = (difference / (1000 * 60 * 60)) % 24;
            long days = (difference / (1000 * 60 * 60 * 24));

            // True from a full 24 hours on; 23 hours 59 minutes still gives days 0.
            if (days < 1)
                return false;
            else
                return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
}
