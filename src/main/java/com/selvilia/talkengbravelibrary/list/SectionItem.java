/*
 * Holds a header's title, subtitle and progress; the adapter looks it up by section index and
 * shows only its title.
 */
package com.selvilia.talkengbravelibrary.list;

public class SectionItem implements Item {

	public final int section_index;
	private final String title;
	public final String subtitle;
	public final int item_progress;

	/**
	 * Title-only form: section index -1 and zero progress.
	 */
	public SectionItem(String title) {
		this.title = title;
		this.section_index = -1;
		this.subtitle = "0.0%";
		this.item_progress = 0;
	}

	public SectionItem(int section_index, String title, String subtitle, int item_progress) {
		this.section_index = section_index;
		this.title = title;
		this.subtitle = subtitle;
		this.item_progress = item_progress;
	}

	@Override
	public int get_section_index() {
		return section_index;
	}

	public String getTitle() {
		return title;
	}

	public boolean isSection() {
		return true;
	}
}
