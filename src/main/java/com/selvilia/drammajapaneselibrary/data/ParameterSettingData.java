/*
 * Holds six settings read and written through plain getters and setters: three boolean playback
 * flags and three integers for play speed, translation language and font size. No setter checks
 * its value, so any int is stored as given. Each field starts as false or 0 until it is set.
 */
package com.selvilia.drammajapaneselibrary.data;

public class ParameterSettingData {
	private boolean		m_bBackgroundPlay;
	private boolean		m_bAutoRecyclePlay;
	private boolean		m_bAutoPlayNext;
	private int			m_iPlaySpeed;
	private int			m_iTransLanguage;
	private int			m_iFontSize;
	

	public boolean get_bBackgroundPlay() {
		return m_bBackgroundPlay;
	}
	public void set_bBackgroundPlay(boolean bBackgroundPlay) {
		this.m_bBackgroundPlay = bBackgroundPlay;
	}
	public boolean get_bAutoRecyclePlay() {
		return m_bAutoRecyclePlay;
	}
	public void set_bAutoRecyclePlay(boolean bAutoRecyclePlay) {
		this.m_bAutoRecyclePlay = bAutoRecyclePlay;
	}
	public boolean get_bAutoPlayNext() {
		return m_bAutoPlayNext;
	}
	public void set_bAutoPlayNext(boolean bAutoPlayNext) {
		this.m_bAutoPlayNext = bAutoPlayNext;
	}
	public int get_iPlaySpeed() {
		return m_iPlaySpeed;
	}
	public void set_iPlaySpeed(int iPlaySpeed) {
		this.m_iPlaySpeed = iPlaySpeed;
	}
	public int get_iTransLanguage() {
		return m_iTransLanguage;
	}
	public void set_iTransLanguage(int iTransLanguage) {
		this.m_iTransLanguage = iTransLanguage;
	}
	public int get_iFontSize() {
		return m_iFontSize;
	}
	public void set_iFontSize(int iFontSize) {
		this.m_iFontSize = iFontSize;
	}

}
