package com.drarania.mobilarian.thread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A post of a thread page. The getter names are the ones the thread cache and ThreadAdapter pair
 * with the thread table's columns: getAuthor is the date, getEmail the poster's name, getLink the
 * poster's profile link, getMessage the avatar url, getSubject the rank, getTitle the content,
 * getImageUrl the last edit note, getCaptcha the signature, getAttachments the thumbnail urls
 * (att_images) and getExtra the attached files html (att_files). Text fields start as empty
 * strings, so the cache never binds null and the adapter can test for "".
 */
public class PostItem {
    private String postId, date, author, authorUrl, avatarUrl, rank, content, lastEdited, signature;
    private String attachedFiles;
    private List<String> thumbnails = new ArrayList<>();
    private boolean locked;

    public PostItem(String postId) {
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
        if (!thumbnails.equals("")) this.thumbnails.addAll(Arrays.asList(thumbnails.split(",")));
    }

    public String getPostId() {
        return postId;
    }

    /**
     * The post date.
     */
    public String getAuthor() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * The poster's name.
     */
    public String getEmail() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    /**
     * The poster's profile link, relative to the forum address.
     */
    public String getLink() {
        return authorUrl;
    }

    public void setAuthorUrl(String authorUrl) {
        this.authorUrl = authorUrl;
    }

    /**
     * The avatar url, "" when the poster has none.
     */
    public String getMessage() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    /**
     * The rank, html.
     */
    public String getSubject() {
        return rank;
    }

    public void setRank(String rank) {
        this.rank = rank;
    }

    /**
     * The post content, html.
     */
    public String getTitle() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * The last edit note.
     */
    public String getImageUrl() {
        return lastEdited;
    }

    public void setLastEdited(String lastEdited) {
        this.lastEdited = lastEdited;
    }

    /**
     * The signature; the parser does not read one, so it stays "" unless restored from the cache.
     */
    public String getCaptcha() {
        return signature;
    }

    public List<String> getAttachments() {
        return thumbnails;
    }

    public void addThumbnail(String url) {
        thumbnails.add(url);
    }

    /**
     * The attached files list, html.
     */
    public String getExtra() {
        return attachedFiles;
    }

    public void setAttachments(String attachedFiles) {
        this.attachedFiles = attachedFiles;
    }

    /**
     * True for the post scrolled to, which gets the selected border; not stored.
     */
    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
