package com.selvilia.talkengbravelibrary.data;

public class RelatedPattern {

    // The main idea of the pattern, for example "One should be satisfied with..."
    public String sPattern;

    // For example "...不應該太...比..."
    public String sTranslation;

    // Detailed description about the pattern
    public String sDescription;

    // Example
    public String sExamples;

    /**
     * All text fields start as empty strings, so they can be shown or joined without null checks.
     */
    public RelatedPattern()
    {
        sPattern = "";
        sTranslation = "";
        sDescription = "";
        sExamples = "";
    }
}
