/*
 * Holds a section's title, subtitle and progress value for list headers. get_section_index returns
 * the index that rows refer to.
 */
package com.selvilia.drammajapaneselibrary.list;

/**
 * An item that represents a Section in the list of sections.
 *
 */
public class SectionItem implements Item {
    public final int section_index;
    private final String title;
    public final String subtitle;
    public final int item_progress;

    /**
     * Title-only form: section index -1, subtitle "0.0%" and zero progress.
     */
    public SectionItem(String title) {
        this.title = title;
        this.section_index = -1;
        subtitle = "0.0%";
        item_progress = 0;
    }

    public SectionItem(int i_section_index, String title, String subtitle, int progress) {
        this.section_index = i_section_index;
        this.title = title;
        this.subtitle = subtitle;
        item_progress = progress;
    }

    public String getTitle(){
        return title;
    }

    @Override
    public boolean isSection() {
        return true;
    }

    @Override
    public int get_section_index() {
        return section_index;
    }
}
