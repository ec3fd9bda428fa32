package com.drarania.mobilarian.thread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A post of a thread page. Text fields start as empty strings, so the cache never binds null and
 * the adapter can test for "".
 */
public class PostItem {
    private String postId, date, author, authorUrl, avatarUrl, rank, content, lastEdited, signature;
    private String attachedFiles;
    private List<String> thumbnails = new ArrayList<>();
    private boolean selected;

    public PostItem(String postId) {
        // All text fields start as "" and the thumbnails list empty; selected starts false in
        // every constructor.
        this(postId, "", "", "", "", "", "", "", "", "", "");
    }

    /**
     * thumbnails is the comma-joined list RequestRecords.joinWithComma stored.
     */
    public PostItem(String postId, String date, String author, String authorUrl, String avatarUrl, String rank,
                    String content, String lastEdited, String signature, String thumbnails, String attachedFiles) {
        this.postId = postId;
        this.date = date;
        this.author = author;
        this.authorUrl = authorUrl;
        this.avatarUrl = avatarUrl;
        this.rank = rank;
        this.content = content;
        this.lastEdited = lastEdited;
        this.signature = signature;
        this.attachedFiles = attachedFiles;
        // Splitting "" would give one empty url, hence the test. "a,b" gives [a, b]; split drops
        // trailing empties, so "a,b," also gives [a, b], but ",a" keeps a leading "". A null
        // string throws here.
        if (!thumbnails.equals("")) this.thumbnails.addAll(Arrays.asList(thumbnails.split(",")));
    }

    /**
     * The id has no setter, so it stays as constructed.
     */
    public String getPostId() {
        return postId;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    /**
     * The poster's profile link, relative to the forum address.
     */
    public String getAuthorUrl() {
        return authorUrl;
    }

    public void setAuthorUrl(String authorUrl) {
        this.authorUrl = authorUrl;
    }

    /**
     * "" when the poster has no avatar.
     */
    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    /**
     * The rank, html.
     */
    public String getRank() {
        return rank;
    }

    public void setRank(String rank) {
        this.rank = rank;
    }

    /**
     * The post content, html.
     */
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getLastEdited() {
        return lastEdited;
    }

    public void setLastEdited(String lastEdited) {
        this.lastEdited = lastEdited;
    }

    /**
     * The parser does not read a signature, so it stays "" unless restored from the cache.
     */
    public String getSignature() {
        return signature;
    }

    /**
     * The attached thumbnails' urls.
     */
    public List<String> getThumbnails() {
        // This is the live list, not a copy: adding to it, here or through addThumbnail, changes
        // this item.
        return thumbnails;
    }

    /**
     * Appends as given; duplicates are kept.
     */
    public void addThumbnail(String url) {
        thumbnails.add(url);
    }

    /**
     * The attached files list, html.
     */
    public String getAttachedFiles() {
        return attachedFiles;
    }

    public void setAttachedFiles(String attachedFiles) {
        this.attachedFiles = attachedFiles;
    }

    /**
     * True for the post scrolled to, which gets the selected border; not stored.
     */
    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
