package com.selvilia.talkengbravelibrary.data;

public class PatternSentenceData {

    // Sentence index, start 0
    public int iSentIndex;

    // Sentence
    public String sSentence;

    // For example "我要上廁所/天亮了"
    public String sTranslation;

    // For each word/pause, the data is represented using "word_duration". For example "We_243 are_598//earlier_1474"
    // If this is a pause, " " should take the place of the word and the duration should represented in the negative value of the duration in milliseconds. For example " _-500" means a pause of 0.5 secs
    public String sWordData;

    // The IDs of sentences that are similar to the current sentence, splitted by ";". For example "2;10;11;13;17;18"
    public String sSimilarPattern;

    // Audio ID
    public String sSentAudioID;

    /**
     * Every field starts empty or 0. In sWordData a 1.2 second pause is written " _-1200", and
     * "We_243" pairs the word "We" with 243.
     */
    public PatternSentenceData()
    {
        iSentIndex = 0;
        sSentence = "";
        sTranslation = "";
        sWordData = "";
        sSimilarPattern = "";
        sSentAudioID = "";
    }

}
