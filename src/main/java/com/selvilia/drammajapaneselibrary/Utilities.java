package com.selvilia.drammajapaneselibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.widget.TabHost;

import com.selvilia.drammajapaneselibrary.data.CategoryMemorizeStatusData;
import com.selvilia.drammajapaneselibrary.data.ContentCategory;
import com.selvilia.drammajapaneselibrary.data.Dialog;
import com.selvilia.drammajapaneselibrary.data.PracticeData;
import com.selvilia.drammajapaneselibrary.data.PracticeUserData;
import com.selvilia.drammajapaneselibrary.data.SubCategory;
import com.selvilia.drammajapaneselibrary.tool.DataAccess;
import com.selvilia.drammajapaneselibrary.tool.UserDataAccess;
import com.selvilia.oteklibrary2.FileLib;
import com.selvilia.oteklibrary2.OtekJapaneseLib;
import com.selvilia.oteklibrary2.OtekLib;
import com.selvilia.oteklibrary2.data.IndexPath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shared state of the screens (the catalogue, the settings mirrors, the open lesson and a pending
 * jump), the foreground player and recorder, the lesson page and the unit test helpers. The start
 * Activity sets FILE_PATH, isPad, the bar heights, the language fields and the settings mirrors
 * (prefs "FontSize", "PlaySoundSpeed", "AutoPlayNext", "BackgroundPlay"), and calls loadCategories.
 */
public class Utilities {
    // folder of the temporary audio files, ending in "/"; set by the start Activity
    public static String FILE_PATH = "";
    // catalogue: list index = section, ContentCategory.m_iCategoryIndex = index + 1
    public static List<ContentCategory> m_arrayCategory = new ArrayList<>();
    // wrong items of the last unit test, in the order of its "PracticeNumbers"
    public static List<PracticeUserData> m_arrayUserData = new ArrayList<>();

    // open lesson: category index and row inside the category
    public static int m_iCurSelectedSection = 0;
    public static int m_iCurSelectedRow = 0;
    // pending jump from a bookmark or search hit; -1 = none
    public static int m_iPresetMainCategory = -1;
    public static int m_iPresetSubCategory = -1;
    public static int m_iPresetType = -1;
    public static int m_iPresetIndexForScroll = -1;
    public static int m_iPresetSubIndexForScroll = -1;
    public static int m_iPresetSubSubIndexForScroll = -1;
    public static boolean m_bSelectedSubgroupChanged = false;
    public static boolean m_bSubGroupMemorizeStatusChange = false;

    // free version: lessons with a SUBCAT_ID from this one on are locked (the sample data's last lesson)
    public static boolean m_bIsFullVersion = false;
    public static int m_iStartDisabledSubgroupID = 4;
    public static String m_sTranswhizPackageName = "com.example.dictionary";

    public static boolean m_bIndexTableHeaderCanBeClosed = true;
    public static boolean m_bCustomizeMainBackgroundImage = false;

    // settings mirrors: prefs "FontSize" (0..2), "PlaySoundSpeed" (0..4, 1 = normal), "AutoPlayNext", "BackgroundPlay"
    public static int m_iFontSize = 0;
    public static int m_iReadSpeed = 1;
    public static boolean m_bAutoPlayNext = false;
    public static boolean m_bBackgroundPlay = false;
    // 1 = short answer flash in the unit test
    public static int m_iAnswerFlashTime = 0;
    // languages: 2 = TCh, 3 = SCh; m_iChineseType: 0 = TCh, 3 = SCh
    public static int m_iTransLanguage = 2;
    public static int m_iDispLanguage = 2;
    public static int iDisplayLanguage = 2;
    public static int m_iChineseType = 0;

    public static int m_iTabHeightInDp = 48;
    public static int m_iStatusBarInDp = 24;
    public static int kMaxLessonIndexBackgroundViewHeight = 800;
    public static boolean isPad = false;
    public static boolean isRecording = false;
    public static float m_adjustVolumeFactor = 0.5f;
    // set by the host when it binds the service
    public static PlayMusicService playMusicService = null;

    static MediaPlayer m_player = null;
    static MediaRecorder m_recorder = null;

    public Utilities() {
    }

    /**
     * Loads the catalogue (categories and their lessons) from the content database into
     * m_arrayCategory; the start Activity calls it once the database is in place.
     */
    public static void loadCategories(Context context) {
        new DataAccess(context).readCategories(m_arrayCategory);
    }

    //------------------------------------------------------------------------
    // foreground player and recorder
    //------------------------------------------------------------------------

    private static MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            setRate(new Utilities().getReadSpeedFactor(m_iReadSpeed));
        }
    };

    /**
     * Prepares FILE_PATH + fileName; at a read speed other than 1 (and bAdjustableSpeed) the rate
     * is set once prepared. False when the file is missing or cannot be prepared.
     */
    public static boolean setVoiceFile(Context context, String fileName, boolean bAdjustableSpeed) {
        if (m_player == null) {
            m_player = new MediaPlayer();
        } else {
            if (m_player.isPlaying())
                m_player.stop();
            m_player.reset();
        }
        String sAudioPath = FILE_PATH + fileName;
        if (!FileLib.isFileExsist(sAudioPath))
            return false;
        try {
            m_player.setDataSource(sAudioPath);
            m_player.setOnPreparedListener(bAdjustableSpeed && m_iReadSpeed != 1 ? preparedListener : null);
            m_player.prepare();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void playAudio() {
        if (m_player != null)
            m_player.start();
    }

    public static void stopAudio() {
        if (m_player != null && m_player.isPlaying())
            m_player.stop();
    }

    public static boolean IsPlayingAudio() {
        return m_player != null && m_player.isPlaying();
    }

    public static void setAudioCompletionListener(MediaPlayer.OnCompletionListener listener) {
        if (m_player != null)
            m_player.setOnCompletionListener(listener);
    }

    public static void setRate(float fRate) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && m_player != null)
                m_player.setPlaybackParams(m_player.getPlaybackParams().setSpeed(fRate));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void RecordMyVoice(Context context, String fileName) {
        StopRecord();
        m_recorder = new MediaRecorder();
        try {
            m_recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            m_recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            m_recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            m_recorder.setOutputFile(FILE_PATH + fileName);
            m_recorder.prepare();
            m_recorder.start();
            isRecording = true;
        } catch (Exception e) {
            e.printStackTrace();
            m_recorder.release();
            m_recorder = null;
        }
    }

    public static void StopRecord() {
        if (m_recorder != null) {
            try {
                m_recorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            m_recorder.release();
            m_recorder = null;
        }
        isRecording = false;
    }

    /**
     * 0 = 1.2x, 1 = 1.0x, 2 = 0.85x, 3 = 0.70x, 4 = 0.50x.
     */
    public float getReadSpeedFactor(int iSpeed) {
        switch (iSpeed) {
            case 0: return 1.2f;
            case 2: return 0.85f;
            case 3: return 0.7f;
            case 4: return 0.5f;
            default: return 1.0f;
        }
    }

    //------------------------------------------------------------------------
    // catalogue
    //------------------------------------------------------------------------

    /**
     * Section and row of the lesson with the given category and lesson IDs; (-1, -1) when not found.
     */
    public IndexPath getCategoryIndex(int iCategoryID, int iSubCategoryID) {
        for (int i = 0; i < m_arrayCategory.size(); i++) {
            ContentCategory category = m_arrayCategory.get(i);
            if (category.m_iCategoryIndex != iCategoryID)
                continue;
            for (int j = 0; j < category.m_arraySubCategory.size(); j++) {
                if (Integer.parseInt(category.m_arraySubCategory.get(j).get_sSubCatID()) == iSubCategoryID)
                    return new IndexPath(i, j);
            }
        }
        return new IndexPath(-1, -1);
    }

    /**
     * Flat row of the lesson in the lesson list (the lessons of all categories in order); -1 when not found.
     */
    public int getListItemIndexFromSubCategoryID(int iCategoryID, int iSubCategoryID) {
        int iIndex = 0;
        for (ContentCategory category : m_arrayCategory) {
            for (int j = 0; j < category.m_arraySubCategory.size(); j++, iIndex++) {
                if (category.m_iCategoryIndex == iCategoryID && Integer.parseInt(category.m_arraySubCategory.get(j).get_sSubCatID()) == iSubCategoryID)
                    return iIndex;
            }
        }
        return -1;
    }

    /**
     * First flat row whose lesson is locked in the free version; -1 when none is.
     */
    public int getStartDisabledCategoryIndexForFree() {
        int iIndex = 0;
        for (ContentCategory category : m_arrayCategory) {
            for (int j = 0; j < category.m_arraySubCategory.size(); j++, iIndex++) {
                if (Integer.parseInt(category.m_arraySubCategory.get(j).get_sSubCatID()) >= m_iStartDisabledSubgroupID)
                    return iIndex;
            }
        }
        return -1;
    }

    /**
     * Name of the category with the given ID (index + 1) in the translation language.
     */
    public String getCategoryName(int iCategoryID) {
        ContentCategory category = m_arrayCategory.get(iCategoryID - 1);
        return m_iTransLanguage == 3 ? category.m_sSChName : category.m_sTChName;
    }

    public void saveCurrentTabIndex(Context context) {
        if (!(context instanceof Activity))
            return;
        TabHost tabHost = (TabHost) ((Activity) context).findViewById(android.R.id.tabhost);
        if (tabHost == null)
            return;
        SharedPreferences.Editor editor = context.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE).edit();
        editor.putInt("LastTabIndex", tabHost.getCurrentTab());
        editor.apply();
    }

    /**
     * Starts the dictionary app with the text and the language code (5 = TCh, 6 = SCh); false when
     * it is not installed.
     */
    public boolean CallTranswhizDict(Context context, String sText, int iLanguage) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(m_sTranswhizPackageName);
        if (intent == null)
            return false;
        intent.putExtra(Intent.EXTRA_TEXT, sText);
        intent.putExtra("Direction", iLanguage);
        context.startActivity(intent);
        return true;
    }

    //------------------------------------------------------------------------
    // lesson page
    //------------------------------------------------------------------------

    /**
     * Fills the lesson's dialogs, its explanations and the title voice ID.
     */
    public void readConversation(Context context, String sSubCatID, List<Dialog> arrayDialog, StringBuilder sTChExplain, StringBuilder sSChExplain, StringBuilder sJpnAudioID) {
        DataAccess dataAccess = new DataAccess(context);
        dataAccess.getExplainsAndAudio(sSubCatID, sTChExplain, sSChExplain, sJpnAudioID);
        dataAccess.getConversationDialogs(sSubCatID, arrayDialog);
    }

    /**
     * "cat^sub^dialog^sentence", the key of a sentence's bookmark.
     */
    private String getBookmarkKey(int iCategoryID, int iSubCategoryID, int iDialog, int iSentence) {
        return String.format("%d^%d^%d^%d", iCategoryID, iSubCategoryID, iDialog, iSentence);
    }

    /**
     * One key per sentence, dialog by dialog, and its bookmark status (1 = marked).
     */
    public void loadConversationBookmarkInfo(Context context, int iCategoryID, int iSubCategoryID, List<Dialog> arrayDialog, List<String> arrayKey, List<Integer> arrayMark) {
        arrayKey.clear();
        for (int x = 0; x < arrayDialog.size(); x++) {
            String[] listSentence = OtekLib.OtekStringSplit(arrayDialog.get(x).m_sJpnSentences, "||");
            for (int i = 0; i < listSentence.length; i++)
                arrayKey.add(getBookmarkKey(iCategoryID, iSubCategoryID, x, i));
        }
        new UserDataAccess(context).loadBookmarkInfo(arrayKey, arrayMark);
    }

    public boolean checkIfMarked(List<String> arrayKey, List<Integer> arrayMark, String sKey) {
        int i = arrayKey.indexOf(sKey);
        return i >= 0 && arrayMark.get(i) == 1;
    }

    public void setMark(String sKey, List<String> arrayKey, List<Integer> arrayMark, int iMark) {
        int i = arrayKey.indexOf(sKey);
        if (i >= 0) {
            arrayMark.set(i, iMark);
        } else {
            arrayKey.add(sKey);
            arrayMark.add(iMark);
        }
    }

    /**
     * "DD-LL-SS", the id of a line's table: dialog, 0 = Japanese / 1 = translation line, sentence.
     */
    public String createFormattedIDForIndexes(int iIndex, int iSubIndex, int iSubSubIndex) {
        return String.format("%02d-%02d-%02d", iIndex, iSubIndex, iSubSubIndex);
    }

    /**
     * Bookmark text of sentence iSubIndex of dialog iIndex: "TCh;;SCh;;Jpn;;voiceID".
     */
    public String getConversationTextData(Context context, List<Dialog> arrayDialog, int iIndex, int iSubIndex, int iSubSubIndex) {
        Dialog dialog = arrayDialog.get(iIndex);
        String[] listJpn = OtekLib.OtekStringSplit(OtekLib.OtekStringSplit(dialog.m_sJpnSentences, "||")[iSubIndex], "##");
        return OtekLib.OtekStringSplit(dialog.m_sTChSentences, "||")[iSubIndex] + ";;"
                + OtekLib.OtekStringSplit(dialog.m_sSChSentences, "||")[iSubIndex] + ";;"
                + listJpn[0] + ";;" + (listJpn.length > 1 ? listJpn[1] : "");
    }

    private String getJapaneseHtml(Context context, String sText, boolean bShowHiragana) {
        if (bShowHiragana) {
            sText = new OtekJapaneseLib().setRubyTagToJapaneseText(sText, "<H>", "</H>", "CAT1", "RTWORD", true);
        } else {
            sText = sText.replace("<K>", "").replace("</K>", "");
            sText = new OtekLib(context).removeTextWithingMarks(sText, "<H>", "</H>", true);
        }
        return sText.replace("<BREAK>", "<br>");
    }

    /**
     * The dialogs' part of the lesson page. Each sentence is a table "DD-00-SS" with its speaker,
     * the Japanese line as a "vid:voiceID;DD-00-SS;readIndex" link and a "bookmark:key" link; in
     * display mode 1 a table "DD-01-SS" with the translation follows. Every table holds an
     * element "indicator-<table id>". Each sentence adds "voiceID^^DD-00-SS^^DD-00-SS" to arrayReadIndex.
     */
    public String setConversationWebContent(Context context, int iCategoryID, int iSubCategoryID, int iTransLanguage, int iFontSize, boolean bShowHiragana,
                                            List<Dialog> arrayDialog, List<String> arrayKey, List<Integer> arrayMark, int iDevice, int iDisplayMode, List<String> arrayReadIndex) {
        StringBuilder sb = new StringBuilder();
        for (int x = 0; x < arrayDialog.size(); x++) {
            Dialog dialog = arrayDialog.get(x);
            String[] listJpn = OtekLib.OtekStringSplit(dialog.m_sJpnSentences, "||");
            String[] listJpnSpeaker = OtekLib.OtekStringSplit(dialog.m_sJpnSpeakers, "||");
            String[] listTrans = OtekLib.OtekStringSplit(iTransLanguage == 3 ? dialog.m_sSChSentences : dialog.m_sTChSentences, "||");
            String[] listTransSpeaker = OtekLib.OtekStringSplit(iTransLanguage == 3 ? dialog.m_sSChSpeakers : dialog.m_sTChSpeakers, "||");

            sb.append("<div class=\"dialog\">\n");
            for (int i = 0; i < listJpn.length; i++) {
                String[] listItem = OtekLib.OtekStringSplit(listJpn[i], "##");
                String sVoiceID = listItem.length > 1 ? listItem[1] : "";
                String sTableID = createFormattedIDForIndexes(x, 0, i);
                String sKey = getBookmarkKey(iCategoryID, iSubCategoryID, x, i);
                String sImage = checkIfMarked(arrayKey, arrayMark, sKey) ? "bookmark_s2.png" : "bookmark_s1.png";

                sb.append(String.format("<table id=\"%s\" class=\"sentence_table\"><tr><td><span class=\"indicator\" id=\"indicator-%s\">&nbsp;</span></td>", sTableID, sTableID));
                sb.append(String.format("<td class=\"speaker\">%s</td>", i < listJpnSpeaker.length ? listJpnSpeaker[i] : ""));
                sb.append(String.format("<td class=\"sentence\" width=\"100%%\"><a class=\"vid\" href=\"vid:%s;%s;%d\">%s</a></td>",
                        sVoiceID, sTableID, arrayReadIndex.size(), getJapaneseHtml(context, listItem[0], bShowHiragana)));
                sb.append(String.format("<td><a href=\"bookmark:%s\" onclick=\"togglebookmark(this)\"><img src=\"images/%s\" width=\"24\" height=\"24\"></a></td></tr></table>\n", sKey, sImage));
                arrayReadIndex.add(String.format("%s^^%s^^%s", sVoiceID, sTableID, sTableID));

                if (iDisplayMode != 2) {
                    String sTransID = createFormattedIDForIndexes(x, 1, i);
                    sb.append(String.format("<table id=\"%s\" class=\"sentence_table\"><tr><td><span class=\"indicator\" id=\"indicator-%s\">&nbsp;</span></td>", sTransID, sTransID));
                    sb.append(String.format("<td class=\"speaker\">%s</td><td class=\"translation\" width=\"100%%\">%s</td></tr></table>\n",
                            i < listTransSpeaker.length ? listTransSpeaker[i] : "", i < listTrans.length ? listTrans[i] : ""));
                }
            }
            sb.append("</div>\n");
        }
        return sb.toString();
    }

    //------------------------------------------------------------------------
    // unit test
    //------------------------------------------------------------------------

    /**
     * Sentence text to HTML: the kanji readings as ruby, "<BREAK>" as a line break.
     */
    public String processSpacialCharacters(String sText) {
        sText = new OtekJapaneseLib().setRubyTagToJapaneseText(sText, "<H>", "</H>", "CAT1", "RTWORD", true);
        return sText.replace("<BREAK>", "<br>");
    }

    /**
     * "1" -> "A", "2" -> "B" …, lower case when bUpperCase is false; "-" for "0" (not answered).
     */
    public static String answerNumberToLetter(String sNumber, boolean bUpperCase) {
        int iNumber = Integer.parseInt(sNumber);
        if (iNumber < 1 || iNumber > 26)
            return "-";
        return String.valueOf((char) ((bUpperCase ? 'A' : 'a') + iNumber - 1));
    }

    /**
     * The other form of OtekLib.CreateHtmlHead: the template comes last, the margins are left
     * (and right), top and bottom.
     */
    public static String CreateHtmlHead(Context context, int iWidth, int iHeight, int iFontSize, int iLeftMargin, int iTopMargin, int iBottomMargin,
                                        String sBackground, String sStyle, String sTemplate) {
        return new OtekLib(context).CreateHtmlHead(context, iWidth, iHeight, iFontSize, iLeftMargin, iTopMargin, iBottomMargin, sTemplate, sStyle, sBackground);
    }

    /**
     * Splits the practices of a category (0 = all) into those the user knows (KnowPractice) and
     * the others.
     */
    public void loadWordArrayForLessonContentFromMainCategory(Context context, int iCategoryID, List<PracticeData> arrayKnow, List<PracticeData> arrayDontKnow) {
        List<PracticeData> arrayPractice = new ArrayList<>();
        new DataAccess(context).readPracticesByMainCategory(iCategoryID, arrayPractice);
        List<String> arrayKnowNumber = new ArrayList<>();
        new UserDataAccess(context).readPracticesFromMemorizeTable(iCategoryID, 1, arrayKnowNumber);

        arrayKnow.clear();
        arrayDontKnow.clear();
        for (PracticeData practice : arrayPractice) {
            if (arrayKnowNumber.contains(practice.iPracticeNumber + "^" + practice.iMainCategory))
                arrayKnow.add(practice);
            else
                arrayDontKnow.add(practice);
        }
    }

    /**
     * A random set of at most iCount questions from the known (iWordType 2), unknown (3) or both
     * (1) lists: arrayIndex gets the position in its list, arrayStatus 1 for the known list, 0 for
     * the unknown one. Returns the set's size.
     */
    public int prepareSentencesForPractice(Context context, int iWordType, List<PracticeData> arrayKnow, List<PracticeData> arrayDontKnow,
                                           List<Integer> arrayIndex, List<Integer> arrayStatus, int iCount) {
        List<int[]> arrayPool = new ArrayList<>();
        if (iWordType != 3) {
            for (int i = 0; i < arrayKnow.size(); i++)
                arrayPool.add(new int[]{i, 1});
        }
        if (iWordType != 2) {
            for (int i = 0; i < arrayDontKnow.size(); i++)
                arrayPool.add(new int[]{i, 0});
        }
        Collections.shuffle(arrayPool);

        arrayIndex.clear();
        arrayStatus.clear();
        for (int i = 0; i < arrayPool.size() && i < iCount; i++) {
            arrayIndex.add(arrayPool.get(i)[0]);
            arrayStatus.add(arrayPool.get(i)[1]);
        }
        return arrayIndex.size();
    }

    /**
     * The question page: the dialog's lines ("speaker##sentence||…") as a table, in a full page
     * iWidth dp wide.
     */
    public String setWebContent(Context context, String sDialog, int iWidth, int iFontSize) {
        StringBuilder sb = new StringBuilder();
        sb.append(new OtekLib(context).CreateHtmlHead(context, iWidth, -1, iFontSize, 6, 6, 6,
                "templates/testresult-header-template.htm", "contentstyle", "#ffffff"));
        String sTemplate = OtekLib.getTextFromFileInResource("templates/practice-sentence-template.htm", context);
        sb.append("<table width=\"100%\" class=\"question_table\">\n");
        String[] listSentence = OtekLib.OtekStringSplit(sDialog, "||");
        for (int i = 0; i < listSentence.length; i++) {
            String[] listItem = OtekLib.OtekStringSplit(listSentence[i], "##");
            sb.append(sTemplate.replace("%speaker", listItem[0]).replace("%sentence", processSpacialCharacters(listItem[listItem.length - 1])));
        }
        sb.append("</table>\n</body></html>");
        return sb.toString();
    }

    /**
     * Shuffles the practice's options ("o1||o2||o3"): arrayOption gets the texts in the new order,
     * arrayOptionNumber their 1-based stored numbers. Returns the 0-based position of the correct one.
     */
    public int prepareAnswerOptions(Context context, PracticeData practiceData, List<String> arrayOption, List<Integer> arrayOptionNumber) {
        String[] listOption = OtekLib.OtekStringSplit(practiceData.sOptions, "||");
        arrayOptionNumber.clear();
        for (int i = 1; i <= listOption.length; i++)
            arrayOptionNumber.add(i);
        Collections.shuffle(arrayOptionNumber);

        arrayOption.clear();
        for (int iNumber : arrayOptionNumber)
            arrayOption.add(listOption[iNumber - 1]);
        return arrayOptionNumber.indexOf(practiceData.iCorrectAnswer);
    }

    /**
     * Recounts each category's known and unknown practices into CategoryMemorizeStatus and the catalogue.
     */
    public void setMemorizeStatusToCategory(Context context) {
        UserDataAccess userDataAccess = new UserDataAccess(context);
        for (ContentCategory category : m_arrayCategory) {
            CategoryMemorizeStatusData statusData = new CategoryMemorizeStatusData();
            userDataAccess.getCategoryMemorizeStatus(category.m_iCategoryIndex, statusData);
            userDataAccess.setCategoryMemorizeStatus(category.m_iCategoryIndex, statusData.iKnowCount, statusData.iDontKnowCount);
            category.m_iKnowCount = statusData.iKnowCount;
            category.m_iDontKnowCount = statusData.iDontKnowCount;
        }
    }

    /**
     * Forgets the test results of the category (0 = all) and recounts the categories.
     */
    public void resetMemorizeData(Context context, int iCategoryID) {
        new UserDataAccess(context).resetMemorizeStatus(iCategoryID);
        setMemorizeStatusToCategory(context);
    }
}
