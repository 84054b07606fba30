/*
 * Holds the counts of known and unknown items for one category, all starting at zero.
 */
package com.selvilia.drammajapaneselibrary.data;

public class CategoryMemorizeStatusData {
	public int	iCategory = 0;
	public int	iKnowCount = 0;
	public int	iDontKnowCount = 0;	
}
