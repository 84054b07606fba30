package com.selvilia.talkengbravelibrary.list;

/**
 * One list row; section_index chooses its header, and pro_version_only is stored but not read
 * here.
 */
public class EntryItem implements Item {

	public final int section_index;
	public final String title; //'\n' separates the title from a second line shown in another color
	public final int item_index;
	public int pro_version_only = 0;
	public EntryItem(int section_index, int item_index, String title, int pro_version_only) {
		this.section_index = section_index;
		this.item_index = item_index;
		this.title = title;
		this.pro_version_only = pro_version_only;
	}

	@Override
	public boolean isSection() {
		return false;
	}

	public int get_section_index() {
		return section_index;
	}
}
