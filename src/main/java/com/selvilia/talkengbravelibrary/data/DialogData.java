/*
 * Holds one dialog: a title, picture ID and sentence list, each starting empty rather than null.
 */
package com.selvilia.talkengbravelibrary.data;

import java.util.ArrayList;
import java.util.List;

public class DialogData {

    public String m_sTitle;
    public String m_sPictureID;

    public List<SentenceData> arraySentence;

    public DialogData()
    {
        m_sTitle = "";
        m_sPictureID = "";

        arraySentence = new ArrayList<SentenceData>();
    }
}
