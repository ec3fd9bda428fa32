/*
 * A plain forum model: the id is fixed at construction, and the title and description can be
 * changed through setters.
 */
package com.drarania.mobilarian.forum;

public class Forum {
    private String id;
    private String title;
    private String description;

    /**
     * Title and description start as empty strings, so the getters return text rather than null
     * until a setter changes them.
     */
    public Forum(String id) {
        this.id = id;
        this.title = "";
        this.description = "";
    }

    public Forum(String id, String title, String description) {
        this.id = id;
        this.title = title;
        this.description = description;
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

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
