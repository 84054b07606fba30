/*
 * Holds one dialog line: four name strings, an audio ID and a speaker, all empty strings until
 * set.
 */
package com.selvilia.talkengbravelibrary.data;

public class SentenceData {

    public String m_sTChName;
    public String m_sSChName;
    public String m_sJpnName;
    public String m_sEngName;
    public String m_sEngAudioID;
    public String m_sSpeaker;

    public SentenceData()
    {
        m_sTChName = "";
        m_sSChName = "";
        m_sJpnName = "";
        m_sEngName = "";
        m_sEngAudioID = "";
        m_sSpeaker = "";
    }

    /**
     * Overwrites all six fields in argument order, storing each value exactly as passed, null
     * included.
     */
    public void setContent(String sTChName, String sSChName, String sJpnName, String sEngName, String sEngAudioID, String sSpeaker)
    {
        m_sTChName = sTChName;
        m_sSChName = sSChName;
        m_sJpnName = sJpnName;
        m_sEngName = sEngName;
        m_sEngAudioID = sEngAudioID;
        m_sSpeaker = sSpeaker;
    }
}
