/*
 * Common row contract: section index plus whether the row is a section.
 */
package com.selvilia.talkengbravelibrary.list;

public interface Item {
	public int get_section_index();
	public boolean isSection();
}
