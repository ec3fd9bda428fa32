package com.drarania.mobilarian.forum;

/**
 * A thread row of a forum page or a search result. Column pairing in the topic table: prefix holds
 * the display title (the heading as html, prefix markup and highlighted title), title the plain
 * title, author_id the author's profile link and category, category_id the forum a search result
 * was posted in (name and link). Text fields start as empty strings, so the caches never bind null.
 */
public class TopicItem {
    private String id, displayTitle, title, author, authorUrl, date;
    private String lastPostBy, lastPostId, forumName, forumUrl;
    private int replies, views, pageCount;

    public TopicItem(String id) {
        // The defaults are empty strings, zero replies and views, and one page, so a new thread
        // counts as having its first page.
        this(id, "", "", "", "", "", 0, 0, 1, "", "", "", "");
    }

    /**
     * This takes thirteen positional arguments, most of them String, so swapping two still
     * compiles. Keep the order in step with the field list.
     */
    public TopicItem(String id, String displayTitle, String title, String author, String authorUrl, String date,
                     int replies, int views, int pageCount, String lastPostBy, String lastPostId,
                     String forumName, String forumUrl) {
        this.id = id;
        this.displayTitle = displayTitle;
        this.title = title;
        this.author = author;
        this.authorUrl = authorUrl;
        this.date = date;
        this.replies = replies;
        this.views = views;
        this.pageCount = pageCount;
        this.lastPostBy = lastPostBy;
        this.lastPostId = lastPostId;
        this.forumName = forumName;
        this.forumUrl = forumUrl;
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

    /**
     * The author's profile link; stored in the author_id column.
     */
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

    public int getReplies() {
        return replies;
    }

    /**
     * The count is not checked, so a negative value is stored as given.
     */
    public void setReplies(int replies) {
        this.replies = replies;
    }

    public int getViews() {
        return views;
    }

    public void setViews(int views) {
        this.views = views;
    }

    /**
     * This returns pageCount, which is 1 unless a constructor or setPageCount set otherwise.
     */
    public int getTotalPages() {
        return pageCount;
    }

    /**
     * There is no range check: 0 or a negative value is stored as is, even though the short
     * constructor starts at 1.
     */
    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    /**
     * lastPostBy and lastPostId have no setters; only the full constructor fills them.
     */
    public String getLastPostBy() {
        return lastPostBy;
    }

    public String getLastPostId() {
        return lastPostId;
    }

    /**
     * The forum a search result was posted in; stored in the category column.
     */
    public String getCategory() {
        return forumName;
    }

    public void setForumName(String forumName) {
        this.forumName = forumName;
    }

    /**
     * That forum's link; stored in the category_id column.
     */
    public String getCategoryId() {
        return forumUrl;
    }

    public void setForumUrl(String forumUrl) {
        this.forumUrl = forumUrl;
    }
}
