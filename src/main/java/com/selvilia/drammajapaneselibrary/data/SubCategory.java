/*
 * Holds one sub-category's ID, its names in three languages and an audio ID behind getters and
 * setters, plus a public explanation string. The private fields stay null until they are set,
 * while m_sExplain starts as empty text, so anyone reading the names must allow for null.
 */
package com.selvilia.drammajapaneselibrary.data;

public class SubCategory {
	private String m_sSubCatID;
	private String m_sTChName;
	private String m_sSChName;
	private String m_sJpnName;
	private String m_sJpnAudioID;
	public String	m_sExplain = "";

	public String get_sSubCatID() {
		return m_sSubCatID;
	}
	public void set_sSubCatID(String sSubCatID) {
		this.m_sSubCatID = sSubCatID;
	}
	public String get_sTChName() {
		return m_sTChName;
	}
	public void set_sTChName(String sTChName) {
		this.m_sTChName = sTChName;
	}
	public String get_sSChName() {
		return m_sSChName;
	}
	public void set_sSChName(String sSChName) {
		this.m_sSChName = sSChName;
	}
	public String get_sJpnName() {
		return m_sJpnName;
	}
	public void set_sJpnName(String sJpnName) {
		this.m_sJpnName = sJpnName;
	}
	public String get_sJpnAudioID() {
		return m_sJpnAudioID;
	}
	public void set_sJpnAudioID(String sJpnAudioID) {
		this.m_sJpnAudioID = sJpnAudioID;
	}

}
