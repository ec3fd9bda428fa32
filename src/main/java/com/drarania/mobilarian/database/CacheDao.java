package com.drarania.mobilarian.database;

/**
 * A cached security token with the date it was stored and its age category from RequestRecords:
 * 1 still good, 2 to be refreshed, 3 or 0 to be fetched anew.
 */
public class CacheDao {
    private String token, date;
    private int state;

    public CacheDao(String token, String date, int state) {
        this.token = token;
        this.date = date;
        this.state = state;
    }

    public String getToken() {
        return token;
    }

    /**
     * SubscriptionListTask renews the token only when this is 2; every other state uses the token
     * as it is.
     */
    public int getState() {
        return state;
    }
}
