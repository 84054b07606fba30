package com.selvilia.talkengbravelibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.RadioGroup;

import com.selvilia.oteklibrary2.FileLib;
import com.selvilia.oteklibrary2.OtekLib;
import com.selvilia.oteklibrary2.data.IndexPath;
import com.selvilia.talkengbravelibrary.data.DialogData;
import com.selvilia.talkengbravelibrary.data.MainGroup;
import com.selvilia.talkengbravelibrary.data.PatternSentenceData;
import com.selvilia.talkengbravelibrary.data.RelatedPattern;
import com.selvilia.talkengbravelibrary.data.SentenceData;
import com.selvilia.talkengbravelibrary.tool.UserDataAccess;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared state of the screens (the course tree, the settings mirrors, the open lesson and a
 * pending jump), the foreground player and recorder, and the key and bookmark helpers. The
 * settings mirrors are loaded from the preferences by the start Activity.
 */
public class Utilities {
    // folder of the temporary audio files, ending in "/"; set by the start Activity
    public static String FILE_PATH = "";
    // course database file under the expansion-file save path
    public static String m_sWordDBPath = Constants.COURSES_DB_NAME_TARGET;
    public static List<MainGroup> m_arrayMainGroup = new ArrayList<>();

    // open lesson: group index and row inside the group; before any, row -1 of group 0, so the
    // next lesson is the first
    public static int m_iCurSelectedSection = 0;
    public static int m_iCurSelectedRow = -1;
    // pending jump from a bookmark or search hit; -1 = none
    public static int m_iPresetMainCategory = -1;
    public static int m_iPresetSubCategory = -1;
    public static int m_iPresetType = -1;
    public static int m_iPresetIndexForScroll = -1;
    public static int m_iPresetSubIndexForScroll = -1;
    public static int m_iPresetSubSubIndexForScroll = -1;
    public static int m_iPresetSubSubSubIndexForScroll = -1;
    public static Fragment subCourseFragment = null;

    // free version: subgroups with an ID from this one on are locked
    public static boolean m_bIsFullVersion = false;
    public static int m_iStartDisabledSubgroupID = 202;
    public static boolean m_bSupportInAppPurchase = true;
    public static String m_sFullVersionPackageName = "com.example.talkeng.full";
    public static String m_sTranswhizPackageName = "com.example.dictionary";
    public static String sInterstitial_ad_unit_id = "interstitial-stand-in";

    public static boolean m_bIndexTableHeaderCanBeClosed = true;
    public static boolean m_bSingleSectionLessonIndexTable = false;
    public static boolean m_bCustomizeMainBackgroundImage = false;

    // settings mirrors (prefs "FontSize", "PlaySoundSpeed", "ReadAllTimeDelay", ...)
    public static int m_iFontSize = 0;
    public static int m_iReadSpeed = 1;
    public static long m_readAllTimeDelay = 1000;
    public static int m_iWordSentReadingTimes = 1;
    public static int m_iUnitReadingTimes = 1;
    public static boolean m_bAutoPlayNext = false;
    public static boolean m_bAutoRecyclePlay = false;
    public static boolean m_bBackgroundPlay = false;
    // translation language: 3 = SCH, 4 = JPN, else TCH
    public static int m_iTransLanguage = 2;
    public static int m_iDispLanguage = 2;
    public static int iDisplayLanguage = 2;
    public static boolean m_bSelectedSubgroupChanged = false;

    public static int m_iTabHeightInDp = 48;
    public static int m_iStatusBarInDp = 24;
    public static int kMaxLessonIndexBackgroundViewHeight = 800;
    public static boolean isPad = false;
    public static boolean isRecording = false;
    public static float m_adjustVolumeFactor = 0.5f;
    public static PlayMusicService playMusicService = null;

    static MediaPlayer m_player = null;
    static MediaRecorder m_recorder = null;

    public Utilities() {
    }

    public static String decodeVoiceID(String sVoiceID, int iET) {
        return OtekLib.decodeVoiceID(sVoiceID, iET);
    }

    //------------------------------------------------------------------------
    // foreground player and recorder
    //------------------------------------------------------------------------

    /**
     * Prepares FILE_PATH + fileName. At a speed other than 1 the rate is set timeDelay ms after
     * preparing. False when the file is missing or cannot be prepared.
     */
    public static boolean setVoiceFile(Context context, String fileName, boolean isAudioPlay, long timeDelay) {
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
            m_player.prepare();
            if (isAudioPlay && m_iReadSpeed != 1) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        setRate(new Utilities().getReadSpeedFactor(m_iReadSpeed));
                    }
                }, timeDelay > 0 ? timeDelay : 1);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean setVoiceFile(Context context, String fileName, boolean isAudioPlay) {
        return setVoiceFile(context, fileName, isAudioPlay, 0);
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

    public static void RecordMyVoice(Activity activity, String fileName) {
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

    //------------------------------------------------------------------------
    // course tree
    //------------------------------------------------------------------------

    /**
     * Group index and row inside the group of the given IDs; (-1, -1) when not found.
     */
    public IndexPath getCategoryIndex(int iMainGroupID, int iSubGroupID) {
        for (int i = 0; i < m_arrayMainGroup.size(); i++) {
            MainGroup mainGroup = m_arrayMainGroup.get(i);
            if (mainGroup.iID != iMainGroupID)
                continue;
            for (int j = 0; j < mainGroup.arraySubGroup.size(); j++) {
                if (mainGroup.arraySubGroup.get(j).iID == iSubGroupID)
                    return new IndexPath(i, j);
            }
        }
        return new IndexPath(-1, -1);
    }

    /**
     * Flat row of the subgroup in the lesson list (rows of all groups in order); -1 when not found.
     */
    public int getListItemIndexFromSubCategoryID(int iMainGroupID, int iSubGroupID) {
        int iIndex = 0;
        for (MainGroup mainGroup : m_arrayMainGroup) {
            for (int j = 0; j < mainGroup.arraySubGroup.size(); j++, iIndex++) {
                if (mainGroup.iID == iMainGroupID && mainGroup.arraySubGroup.get(j).iID == iSubGroupID)
                    return iIndex;
            }
        }
        return -1;
    }

    /**
     * First flat row whose subgroup is locked in the free version; -1 when none is.
     */
    public int getStartDisabledCategoryIndexForFree() {
        int iIndex = 0;
        for (MainGroup mainGroup : m_arrayMainGroup) {
            for (int j = 0; j < mainGroup.arraySubGroup.size(); j++, iIndex++) {
                if (mainGroup.arraySubGroup.get(j).iID >= m_iStartDisabledSubgroupID)
                    return iIndex;
            }
        }
        return -1;
    }

    public void saveCurrentTabIndex(Activity activity) {
        RadioGroup tabs = (RadioGroup) activity.findViewById(R.id.talkeng_tabs);
        if (tabs == null || tabs.getVisibility() != View.VISIBLE)
            return;
        SharedPreferences.Editor editor = activity.getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(Constants.kLastTabIndexKey, tabs.indexOfChild(tabs.findViewById(tabs.getCheckedRadioButtonId())));
        editor.apply();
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
    // bookmarks
    //------------------------------------------------------------------------

    /**
     * "main-sub-type-a-b-c-d", the key the lesson pages link as "bookmark:<key>" and parse back.
     */
    public String getKeyFromIndexes(int iMainID, int iSubID, int iType, int a, int b, int c, int d) {
        return String.format("%d-%d-%d-%d-%d-%d-%d", iMainID, iSubID, iType, a, b, c, d);
    }

    public boolean checkIfMarked(List<String> keys, List<Integer> marks, String sKey) {
        int i = keys.indexOf(sKey);
        return i >= 0 && marks.get(i) == 1;
    }

    public void setMark(String sKey, List<String> keys, List<Integer> marks, int iMark) {
        int i = keys.indexOf(sKey);
        if (i >= 0) {
            marks.set(i, iMark);
        } else {
            keys.add(sKey);
            marks.add(iMark);
        }
    }

    // pattern sentence i: (main, sub, 1, 1, i, 0, 0)
    public void loadPatternSentenceBookmarkInfo(Context context, int iMainID, int iSubID, List<PatternSentenceData> sentences, List<String> keys, List<Integer> marks) {
        keys.clear();
        for (int i = 0; i < sentences.size(); i++)
            keys.add(getKeyFromIndexes(iMainID, iSubID, 1, 1, i, 0, 0));
        new UserDataAccess(context).loadBookmarkInfo(keys, marks);
    }

    // sentence i of dialog x: (main, sub, 3, x, 1, 0, i)
    public void loadConversationBookmarkInfo(Context context, int iMainID, int iSubID, List<DialogData> dialogs, List<String> keys, List<Integer> marks) {
        keys.clear();
        for (int x = 0; x < dialogs.size(); x++) {
            for (int i = 0; i < dialogs.get(x).arraySentence.size(); i++)
                keys.add(getKeyFromIndexes(iMainID, iSubID, 3, x, 1, 0, i));
        }
        new UserDataAccess(context).loadBookmarkInfo(keys, marks);
    }

    // related pattern i: (main, sub, 4, i, 0, 0, 0)
    public void loadRelatedPatternBookmarkInfo(Context context, int iMainID, int iSubID, List<RelatedPattern> patterns, List<String> keys, List<Integer> marks) {
        keys.clear();
        for (int i = 0; i < patterns.size(); i++)
            keys.add(getKeyFromIndexes(iMainID, iSubID, 4, i, 0, 0, 0));
        new UserDataAccess(context).loadBookmarkInfo(keys, marks);
    }

    /**
     * Bookmark text "source;;translation;;voiceID", split so by the bookmark lists.
     */
    public String getPatternSentenceTextData(Context context, List<PatternSentenceData> sentences, int iIndex) {
        PatternSentenceData data = sentences.get(iIndex);
        return data.sSentence + ";;" + data.sTranslation + ";;" + data.sSentAudioID;
    }

    public String getConversationTextData(Context context, List<DialogData> dialogs, int iDialog, int iSentence) {
        SentenceData data = dialogs.get(iDialog).arraySentence.get(iSentence);
        String sTrans = iDisplayLanguage == 3 ? data.m_sSChName : (iDisplayLanguage == 4 ? data.m_sJpnName : data.m_sTChName);
        return data.m_sEngName + ";;" + sTrans + ";;" + data.m_sEngAudioID;
    }

    // related patterns have no audio: "pattern;;translation"
    public String getRelatedPatternTextData(Context context, List<RelatedPattern> patterns, int iIndex) {
        RelatedPattern data = patterns.get(iIndex);
        return data.sPattern + ";;" + data.sTranslation;
    }

    /**
     * Wraps each run of one-byte characters in a span of class sEngClass and each other run in a
     * span of class sOtherClass, e.g. "ab中" gives two spans.
     */
    public String addEnglishTagToOneByteSubString(String sText, String sEngClass, String sOtherClass) {
        StringBuilder sb = new StringBuilder();
        int start = 0;
        for (int i = 1; i <= sText.length(); i++) {
            if (i == sText.length() || (sText.charAt(i) < 128) != (sText.charAt(start) < 128)) {
                String sClass = sText.charAt(start) < 128 ? sEngClass : sOtherClass;
                sb.append("<span class=\"").append(sClass).append("\">").append(sText, start, i).append("</span>");
                start = i;
            }
        }
        return sb.toString();
    }

    /**
     * Starts the dictionary app with the text and the direction (1, 2: from a one-byte text; 3,
     * 4: from another); false when it is not installed.
     */
    public boolean CallTranswhizDict(Activity activity, String sText, int iDirection) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(m_sTranswhizPackageName);
        if (intent == null)
            return false;
        intent.putExtra(Intent.EXTRA_TEXT, sText);
        intent.putExtra("Direction", iDirection);
        activity.startActivity(intent);
        return true;
    }
}
