/*
 * A list row that stores its section index, an item index, its title and a mutable
 * pro_version_only value. isSection is false, and get_section_index returns the index that the
 * adapters use to group rows under headers.
 */
package com.selvilia.drammajapaneselibrary.list;

/**
 * An item that represents an Entry in the list of sections.
 */
public class EntryItem implements Item {

    public final int section_index;
    public final int item_index;
    public final String title;
    public int pro_version_only;

    public EntryItem(int i_section_index, int i_item_index, String title, int pro_version_only) {
        this.section_index = i_section_index;
        this.item_index = i_item_index;
        this.title = title;
        this.pro_version_only = pro_version_only;
    }

    @Override
    public boolean isSection() {
        return false;
    }

    @Override
    public int get_section_index() {
        return section_index;
    }

}
