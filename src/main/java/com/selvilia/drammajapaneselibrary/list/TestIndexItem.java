package com.selvilia.drammajapaneselibrary.list;

/**
 * An item that represents a Title in the list of test title.
 *
 */
public class TestIndexItem {

    /**
     * For two-line rows, holds both lines joined by ";;".
     */
    public String sTitle = "";
    public String sPercentageTitle = "";
    /**
     * Percentage from 0 to 100; sets the progress bar's share of the cover width.
     */
    public int iProgress = 0;

    public TestIndexItem(String sTitle, String sPercentageTitle, int iProgress) {
        this.sTitle = sTitle;
        this.sPercentageTitle = sPercentageTitle;
        this.iProgress = iProgress;
    }
}
