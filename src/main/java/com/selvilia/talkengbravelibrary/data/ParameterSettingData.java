package com.selvilia.talkengbravelibrary.data;

/**
 * Values keep Java defaults until set: all flags false, font size 0 (standard), and speed 0 and
 * language 0, which are outside 60~160 and 1-4.
 */
public class ParameterSettingData {
    // Stores user's setting parameters

    // Background play
    // True: continue play the audio after user exits App
    // False: stop audio play immediately when user exits App
    private boolean m_bBackgroundPlay;

    // Auto recycle play
    // In easy play mode, if True, automatically return to first sentence for repeated play when reaching the last sentence
    private boolean m_bAutoRecyclePlay;

    // Auto play next lesson
    // if True, automatically play the next lesson after the current lesson is played completely
    private boolean m_bAutoPlayNext;

    // Play speed, between 60~160, 100 as normal
    private int m_iPlaySpeed;

    // Translation language
    // 1-4 繁中/簡中/日文/英文
    private int m_iTransLanguage;

    // Font size
    // 0/1/2 標準 / 大 / 更大
    private int m_iFontSize;

    public boolean get_bBackgroundPlay() {
        return m_bBackgroundPlay;
    }

    public void set_bBackgroundPlay(boolean m_bBackgroundPlay) {
        this.m_bBackgroundPlay = m_bBackgroundPlay;
    }

    public boolean get_bAutoRecyclePlay() {
        return m_bAutoRecyclePlay;
    }

    public void set_bAutoRecyclePlay(boolean m_bAutoRecyclePlay) {
        this.m_bAutoRecyclePlay = m_bAutoRecyclePlay;
    }

    public boolean get_bAutoPlayNext() {
        return m_bAutoPlayNext;
    }

    public void set_bAutoPlayNext(boolean m_bAutoPlayNext) {
        this.m_bAutoPlayNext = m_bAutoPlayNext;
    }

    public int get_iPlaySpeed() {
        return m_iPlaySpeed;
    }

    /**
     * Stored as given with no range check, so callers must keep speed within 60~160.
     */
    public void set_iPlaySpeed(int m_iPlaySpeed) {
        this.m_iPlaySpeed = m_iPlaySpeed;
    }

    public int get_iTransLanguage() {
        return m_iTransLanguage;
    }

    public void set_iTransLanguage(int m_iTransLanguage) {
        // Stored unchecked; only 1-4 name a translation language.
        this.m_iTransLanguage = m_iTransLanguage;
    }

    public int get_iFontSize() {
        return m_iFontSize;
    }

    public void set_iFontSize(int m_iFontSize) {
        this.m_iFontSize = m_iFontSize;
    }
}
