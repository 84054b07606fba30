/*
 * Holds one bookmark record as public fields that start as empty text or zero.
 */
package com.selvilia.drammajapaneselibrary.data;

public class BookmarkItem {
	public String sPrimaryKey = "";
    public String sData = "";
    public Integer	iSelect = 0;
    public String sCreateTime = "";
}
