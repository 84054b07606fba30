/*
 * Holds a message text and its post time, both null until set, and renders the message as a short
 * preview.
 */
package com.selvilia.drammajapaneselibrary.data;

public class LTTCMessageData {
	private String 		m_sMessage;
	private String 		m_sPostTime;

	public String get_sMessage() {
		return m_sMessage;
	}
	public void set_sMessage(String sMessage) {
		this.m_sMessage = sMessage;
	}
	public String get_sPostTime() {
		return m_sPostTime;
	}
	public void set_sPostTime(String sPostTime) {
		this.m_sPostTime = sPostTime;
	}

	/**
	 * Returns at most the first 50 characters plus "...", so a 60-character message gives 53
	 * characters, and a null message gives empty text.
	 */
	public String toString() {
		String sMessage = "";
		if (m_sMessage != null) {
			if (m_sMessage.length() > 50) {
				sMessage = m_sMessage.substring(0, 50) + "...";
			} else {
				sMessage = m_sMessage;
			}
		}
		return sMessage;
	}

}
