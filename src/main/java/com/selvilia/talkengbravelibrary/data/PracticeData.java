package com.selvilia.talkengbravelibrary.data;

public class PracticeData {

    // Starts with 1
    public int iPracticeNumber;

    // Practice type/Main category
    public int iMainCategory;

    // Subgroup ID
    public int iSubCategory;

    // Correct answer
    public int iCorrectAnswer;

    // Randomized answer
    public int iRandomizedAnswer;

    // My answer
    public int iMyAnswer;

    // Statement
    public String sDialog;

    // 4 options, for example
    // 0~3=a~d, and the Chinese translation, "This is me//這是我" for example
    public String sOptions;

    // The order of the 4 options, for example "231"/"0123"
    public String sRandomizedOptionIndexes;

    /**
     * The 0 defaults mark no practice yet, since iPracticeNumber counts from 1.
     */
    public PracticeData()
    {
        iPracticeNumber = 0;
        iMainCategory = 0;
        iSubCategory = 0;
        iCorrectAnswer = 0;
        iRandomizedAnswer = 0;
        iMyAnswer = 0;
        sDialog = "";
        sOptions = "";
        sRandomizedOptionIndexes = "";
    }

    /**
     * Copies the question fields only; iRandomizedAnswer, iMyAnswer and sRandomizedOptionIndexes
     * keep this object's current values. objData must not be null.
     */
    public void duplicateFromPracticeData(PracticeData objData)
    {
        // Duplicate items from objData to the current object
        this.iMainCategory = objData.iMainCategory;
        this.iSubCategory = objData.iSubCategory;
        this.iPracticeNumber = objData.iPracticeNumber;
        this.iCorrectAnswer = objData.iCorrectAnswer;
        this.sDialog = objData.sDialog;
        this.sOptions = objData.sOptions;
    }
}
