package com.drarania.mobilarian.common;

/**
 * Request codes for startActivityForResult, and the origins a thread screen hands back under
 * ExtraKeys.ORIGIN_KEY so MainActivity knows which list to reload.
 */
public class RequestCodes {
    /**
     * The request codes must stay distinct from each other so that onActivityResult can tell the
     * results apart.
     */
    public static final int LOGIN_REQUEST = 1001;
    public static final int VIEW_REQUEST = 1003;

    public static final int FORUM_TOPIC = 1;
    public static final int SEARCH_TOPIC = 2;
    public static final int SUBSCRIPTION_ORIGIN = 3;
}
