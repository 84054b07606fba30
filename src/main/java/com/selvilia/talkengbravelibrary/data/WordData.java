package com.selvilia.talkengbravelibrary.data;

public class WordData {

    // Word
    public String sWord;

    // Pronounciation, represented with "-" and "," etc
    public String sPronounciation;

    // Chinese translation using Traditional Chinese characters
    public String sTranslation;

    // Audio ID
    public String sWordSound;

    /**
     * All four fields start as empty strings, never null.
     */
    public WordData()
    {
        sWord = "";
        sPronounciation = "";
        sTranslation = "";
        sWordSound = "";
    }
}
