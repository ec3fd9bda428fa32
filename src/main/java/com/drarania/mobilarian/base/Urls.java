/*
 * Relative paths to the forum's PHP pages, which must be joined to a base address before use.
 * Entries ending in "=" expect an id appended, for example threadPage + 123 gives
 * "showthread.php?t=123". The fields are not final, so any reassignment affects every later
 * caller.
 */
package com.drarania.mobilarian.base;

public class Urls {

    public static String indexPage = "index.php";
    public static String loginPage = "login.php?do=login";
    public static String forumPage = "forumdisplay.php?f=";
    public static String newThreadsSearch = "search.php?do=getnew&contenttype=vBForum_Post";
    public static String dailySearch = "search.php?do=getdaily&contenttype=vBForum_Post";
    public static String searchProcess = "search.php?do=process&type[]=1&replyless=1&replylimit=0&exclude=30&nocache=1";
    public static String searchPage = "search.php";
    public static String threadPage = "showthread.php?t=";
    public static String ajaxPage = "ajax.php";
    public static String replyPage = "newreply.php?do=postreply&t=";
    public static String subscriptionList = "subscription.php?folderid=all";
    public static String addSubscription = "subscription.php?do=doaddsubscription&threadid=";
    public static String removeSubscription = "subscription.php?do=removesubscription&t=";
    public static String subscriptionStuff = "subscription.php?do=dostuff&folderid=0";
    public static String newThreadPage = "newthread.php?do=newthread&f=";

}
