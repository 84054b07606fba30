/*
 * Holds one dialog's sentences and speakers in three languages as strings that default to empty
 * text.
 */
package com.selvilia.drammajapaneselibrary.data;

public class Dialog {
	public String m_sTChSentences = "";
	public String m_sSChSentences = "";
	public String m_sJpnSentences = "";
	public String m_sTChSpeakers = "";
	public String m_sSChSpeakers = "";
	public String m_sJpnSpeakers = "";
	
	/**
	 * Replaces only the sentence fields; the speaker fields are left as they were.
	 */
	public void addSentences(String sTChSentences, String sSChSentences, String sJpnSentences) {
		m_sTChSentences = sTChSentences;
		m_sSChSentences = sSChSentences;
		m_sJpnSentences = sJpnSentences;
	}

}
