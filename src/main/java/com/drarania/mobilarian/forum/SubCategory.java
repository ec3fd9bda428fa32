/*
 * A sub-forum row model: the id is fixed, while the title and subtitle are editable; the
 * one-argument constructor starts both texts empty.
 */
package com.drarania.mobilarian.forum;

public class SubCategory {
    private String id, title, subtitle;

    public SubCategory(String id) {
        this.id = id;
        this.title = "";
        this.subtitle = "";
    }

    /**
     * ForumTopicsFragment parses this id as "forum" followed by a number.
     */
    public SubCategory(String id, String title, String subtitle) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
    }

    public String getId() {
        return id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getSubtitle() {
        return subtitle;
    }
}
