/*
 * A mutable record of a topic's id, title, summary and extra text; only the id is set at
 * construction, and the other three start empty until their setters run.
 */
package com.drarania.mobilarian.forum;

/**
 * Holds reference information about a topic.
 */

public class TopicSummary {
    private String id, title, summary, extra;

    public TopicSummary(String id) {
        this.id = id;
        this.title = "";
        this.summary = "";
        this.extra = "";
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

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getSummary() {
        return summary;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getExtra() {
        return extra;
    }
}
