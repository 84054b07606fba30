package com.selvilia.talkengbravelibrary.data;

// Show the knew count/not memorized count of a Practice Category
public class CategoryMemorizeStatusData {

    // Practice Category value:1/2/3/4(千句懂千句不懂/千句不懂萬句不懂/百字懂百字不懂/百字不懂千字不懂)
    public int iCategory;

    // Knew count
    public int iKnowCount;

    // Don't knew count
    public int iDontKnowCount;

    /**
     * All counts start at zero. An iCategory of 0 matches none of the categories 1-4.
     */
    public CategoryMemorizeStatusData() {
        iCategory = 0;
        iKnowCount = 0;
        iDontKnowCount = 0;
    }
}
