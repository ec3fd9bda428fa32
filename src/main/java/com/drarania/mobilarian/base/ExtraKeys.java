/*
 * Shared string keys that callers use to put and read values under named entries; LoginActivity,
 * for example, stores a page's layout resource id under LAYOUT_KEY in fragment arguments. The
 * fields are static but not final, so assigning a new value changes the key for every later reader
 * and writer in the process. Both sides must use the same constant, because a key is matched only
 * on its exact string.
 */
package com.drarania.mobilarian.base;

public class ExtraKeys {

    public static String ID_KEY = "id";
    public static String PID_KEY = "pid";
    public static String USERNAME_KEY = "username";
    public static String T_KEY = "_t";
    public static String SESSION_KEY = "session";
    public static String TYPE_KEY = "type";
    public static String SLUG1_KEY = "slug1";
    public static String SLUG2_KEY = "slug2";
    public static String SUBS_KEY = "subs";
    public static String IMAGE_KEY = "image";
    public static String IMAGES_KEY = "images";
    public static String ARRAY_IMAGES_KEY = "array_images";
    public static String SELECTED_KEY = "selected";
    /**
     * LoginActivity's page fragments write the layout id under this key in newInstance and read it
     * back in onCreateView, so both sides must keep using this one constant.
     */
    public static String LAYOUT_KEY = "layout";
    public static String DATA_KEY = "data";
    public static String HTML_KEY = "html";
    public static String FROM_REPLY_KEY = "from_reply";
    public static String ALLOW_REWARD_KEY = "allow_reward";
    public static String ALLOW_WEB_KEY = "allow_web";
    public static String TOKEN_KEY = "token";
    public static String TOKEN_DATE_KEY = "token_date";
    public static String REFRESH_KEY = "refresh";
    public static String ORIGIN_KEY = "origin";
    public static String SESSION_EXPIRED_KEY = "session_expired";
    public static String SETTINGS_KEY = "settings";
    public static String BASE_KEY = "base";
    public static String COOKIES_KEY = "cookies";
    public static String GUEST_KEY = "guest";
    public static String USER_KEY = "user_key";
    public static String USER_VALUE_KEY = "user_value";
    public static String PASS_KEY = "pass_key";
    public static String PASS_VALUE_KEY = "pass_value";
    public static String HASH_KEY = "hash_key";
    public static String HASH_VALUE_KEY = "hash_value";
    public static String QUERY_KEY = "query";
    public static String IS_LOGIN_KEY = "is_login";
    public static String LAST_KEY = "last";
    public static String DIALOG_SLIDE_SHOW_KEY = "dialog_slide_show";
    public static String DIALOG_PAGER_KEY = "dialog_pager";
    public static String DIALOG_CONTENT_KEY = "dialog_content";
    public static String DIALOG_TOKEN_KEY = "dialog_token";
    public static String DIALOG_FORUM_SELECT_KEY = "dialog_forum_select";
    public static String DIALOG_WATCH_THREAD_KEY = "dialog_watch_thread";
    public static String DIALOG_ADS_CONSENT_KEY = "dialog_ads_consent";
    public static String DIALOG_LEAVE_CONVERSATION_KEY = "dialog_leave_conversation";
    public static String URL_KEY = "url";
    public static String TITLE_KEY = "title";
    public static String POSITION_KEY = "position";
    public static String PAGE_KEY = "page";
    /**
     * This value contains a space, so any code that writes this entry and any code that reads it
     * must use the exact string "total page".
     */
    public static String TOTAL_PAGE_KEY = "total page";

}
