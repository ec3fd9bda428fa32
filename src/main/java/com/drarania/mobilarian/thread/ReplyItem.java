package com.drarania.mobilarian.thread;

/**
 * The reply box at the end of a thread page: its draft text, and whether it should take focus
 * and show the keyboard on its next bind.
 */
public class ReplyItem {
    private String text = "";
    /**
     * Starts false, so a new box does not take focus until setEnabled(true).
     */
    private boolean enabled;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
