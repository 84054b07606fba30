/*
 * Holds a user's randomized option order and answers for one practice.
 */
package com.selvilia.drammajapaneselibrary.data;

public class PracticeUserData {
	public int		iRandomizedAnswer = 0;
	public int		iMyAnswer = 0;
	public String	sRandomizedOptionIndexes = "";
}
