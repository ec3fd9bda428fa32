package com.drarania.mobilarian.create.topic;

/**
 * A post icon offered by the new-thread form: its alt text, image url and the third value
 * ThreadFormTask reads from the icon's img element.
 */
public class ThreadIcon {
    private String alt, src, id;

    /**
     * All three values are stored exactly as read from the form's img element, and none of them is
     * checked.
     */
    public ThreadIcon(String alt, String src, String id) {
        this.alt = alt;
        this.src = src;
        this.id = id;
    }
}
