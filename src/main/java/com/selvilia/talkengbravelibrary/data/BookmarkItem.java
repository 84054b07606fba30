package com.selvilia.talkengbravelibrary.data;

/**
 * One bookmark row. Every field starts as an empty string or 0, so none of them is null at first.
 */
public class BookmarkItem {

    // The row's primary key ID
    // The format is subgroupID-audioID. For example, bookmark for "health-1" is stored as "health-1"
    public String sPrimaryKey = "";

    // The data being saved, in a string format
    public String sData = "";

    // 0/1 (Not selected/selected for editing)
    public Integer iSelect = 0;

    // Creation time
    public String sCreateTime = "";

}
