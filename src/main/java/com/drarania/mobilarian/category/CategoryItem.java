package com.drarania.mobilarian.category;

/**
 * A header of the forum index; the sub-forums that follow it in the list belong to it.
 */
public class CategoryItem {
    private String title;

    /**
     * Only the title is kept; CategoryFragment turns it into a ValueHolder header row.
     */
    public CategoryItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
