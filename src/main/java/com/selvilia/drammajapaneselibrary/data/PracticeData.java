/*
 * Holds one practice question, with its number, categories, correct answer, dialog text and
 * options, together with the user's randomized option order and chosen answer.
 */
package com.selvilia.drammajapaneselibrary.data;

public class PracticeData {
	public int		iPracticeNumber = 0;
	public int 		iMainCategory = 0;
	public int 		iSubCategory = 0;
	public int		iCorrectAnswer = 0;
	public int		iRandomizedAnswer = 0;
	public int		iMyAnswer = 0;
	public String	sDialog = "";								// 題目     
	public String	sOptions = "";		// 選項
	public String	sRandomizedOptionIndexes = "";

	/**
	 * Copies only the question fields, and the strings are shared by reference; iRandomizedAnswer,
	 * iMyAnswer and sRandomizedOptionIndexes on this object keep their own values.
	 */
	public void duplicateFromPracticeData(PracticeData practeiceData2) {
		this.iMainCategory = practeiceData2.iMainCategory;
		this.iSubCategory = practeiceData2.iSubCategory;
		this.iPracticeNumber = practeiceData2.iPracticeNumber;
		this.iCorrectAnswer = practeiceData2.iCorrectAnswer;
		this.sDialog = practeiceData2.sDialog;
		this.sOptions = practeiceData2.sOptions;
	}
}
