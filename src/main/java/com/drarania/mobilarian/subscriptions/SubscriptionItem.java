package com.drarania.mobilarian.subscriptions;

/**
 * A subscribed thread. Column pairing in the subscription table: prefix holds the display title
 * (html), author_id the starter's profile link, last_post_by and last_post_id the last poster's
 * name and profile link, delete_box the name of the row's delete checkbox, which is also the key a
 * removal goes by. Text fields start as empty strings, so the cache never binds null.
 */
public class SubscriptionItem {
    private String id, displayTitle, title, author, authorUrl, date;
    private String lastAuthor, lastAuthorUrl, lastPostDate, deleteBoxName;
    private int pageCount;
    /**
     * This flag is not a constructor argument, so every new item starts with it false.
     */
    private boolean removing;

    public SubscriptionItem(String id) {
        // Ten empty strings and one page: every text field starts non-null and pageCount starts at
        // 1.
        this(id, "", "", "", "", "", "", "", "", "", 1);
    }

    /**
     * This takes eleven positional arguments, ten of them String. The order follows the fields,
     * not the table columns.
     */
    public SubscriptionItem(String id, String displayTitle, String title, String author, String authorUrl,
                            String date, String lastAuthor, String lastAuthorUrl, String lastPostDate,
                            String deleteBoxName, int pageCount) {
        this.id = id;
        this.displayTitle = displayTitle;
        this.title = title;
        this.author = author;
        this.authorUrl = authorUrl;
        this.date = date;
        this.lastAuthor = lastAuthor;
        this.lastAuthorUrl = lastAuthorUrl;
        this.lastPostDate = lastPostDate;
        this.deleteBoxName = deleteBoxName;
        this.pageCount = pageCount;
    }

    public String getId() {
        return id;
    }

    /**
     * The display title, html; stored in the prefix column.
     */
    public String getPrefix() {
        return displayTitle;
    }

    public void setDisplayTitle(String displayTitle) {
        this.displayTitle = displayTitle;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getAuthorId() {
        return authorUrl;
    }

    public void setAuthorUrl(String authorUrl) {
        this.authorUrl = authorUrl;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * This is the last poster's name, the value kept in last_post_by.
     */
    public String getLastPostBy() {
        return lastAuthor;
    }

    public void setLastAuthor(String lastAuthor) {
        this.lastAuthor = lastAuthor;
    }

    /**
     * This is the last poster's profile link, returned under the name of the last_post_id column.
     */
    public String getLastPostId() {
        return lastAuthorUrl;
    }

    public void setLastAuthorUrl(String lastAuthorUrl) {
        this.lastAuthorUrl = lastAuthorUrl;
    }

    public String getLastPostDate() {
        return lastPostDate;
    }

    public void setLastPostDate(String lastPostDate) {
        this.lastPostDate = lastPostDate;
    }

    public String getDeleteBox() {
        return deleteBoxName;
    }

    public void setDeleteBoxName(String deleteBoxName) {
        this.deleteBoxName = deleteBoxName;
    }

    public int getTotalPages() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    /**
     * True while a removal request for this row is running; not stored.
     */
    public boolean isRemoving() {
        return removing;
    }

    /**
     * The flag is kept in memory only, so an item rebuilt from the cache starts as not removing.
     */
    public void setRemoving(boolean removing) {
        this.removing = removing;
    }
}
