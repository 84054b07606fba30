package com.selvilia.talkengbravelibrary.data;

public class PracticeUserData {

    // Randomized answer, 0-3
    public int iRandomizedAnswer;

    // My answer, 0-3
    public int iMyAnswer;

    // The order of the 4 options, for example "231"/"0123"
    public String sRandomizedOptionIndexes;

    /**
     * Both answers default to 0, which is also a valid option (a).
     */
    public PracticeUserData()
    {
        iRandomizedAnswer = 0;
        iMyAnswer = 0;
        sRandomizedOptionIndexes = "";
    }
}
