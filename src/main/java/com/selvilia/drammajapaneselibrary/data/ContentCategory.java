/*
 * Holds one category's names in three languages, its index, its know, don't-know and practice
 * counters, and a list of sub-categories that starts empty.
 */
package com.selvilia.drammajapaneselibrary.data;

import java.util.ArrayList;
import java.util.List;

public class ContentCategory {
	public String	m_sTChName = "";
	public String	m_sSChName = "";
	public String	m_sJpnName = "";
	public String	m_sEngName = "";
	public int		m_iCategoryIndex = 0;
	public int		m_iKnowCount = 0;
	public int		m_iDontKnowCount = 0;
	public int		m_iTotalPractices = 0;
	public List<SubCategory> m_arraySubCategory = new ArrayList<SubCategory>();

	/**
	 * Sets only the three names; the English name, the index and all counts keep their current
	 * values.
	 */
	public void setContent(String sTChName, String sSChName, String sJpnName) {
		m_sTChName = sTChName;
		m_sSChName = sSChName;
		m_sJpnName = sJpnName;
	}

}
