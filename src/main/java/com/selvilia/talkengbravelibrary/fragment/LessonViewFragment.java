/*
 * Shows one lesson of the course in a WebView and plays its audio, in three sections: pattern
 * sentences (content type 1), conversation (3) and related patterns (4). loadLesson reads the sub
 * group picked by the static Utilities.m_iCurSelectedSection and m_iCurSelectedRow. Each
 * show*Section method then fills its data list through DataAccess, builds an HTML body from
 * templates and rebuilds arrayReadIndex, whose entries hold "voiceID^^highlightID^^tableID" for
 * each readable item, and showContent wraps that body and loads it. Taps in the page come back as
 * "command:param" URLs to mWebClient, which reads items, scrolls, changes lesson or toggles
 * bookmarks. Audio runs either in normal mode, where finishPlaying chains single reads, repeats,
 * whole-list passes and section or lesson changes through delayed Handler posts, or in shadowing
 * mode, where m_iShadowModeStatus drives a play-original, record, play-recorded cycle; onAttach
 * stores saveActivity, which onCreateView and most other methods use.
 */
package com.selvilia.talkengbravelibrary.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.selvilia.oteklibrary2.DataPassListener;
import com.selvilia.oteklibrary2.GestureWebView;
import com.selvilia.oteklibrary2.OtekJapaneseLib;
import com.selvilia.oteklibrary2.OtekLib;
import com.selvilia.oteklibrary2.data.IndexPath;
import com.selvilia.talkengbravelibrary.Constants;
import com.selvilia.talkengbravelibrary.R;
import com.selvilia.talkengbravelibrary.Utilities;
import com.selvilia.talkengbravelibrary.data.DialogData;
import com.selvilia.talkengbravelibrary.data.MainGroup;
import com.selvilia.talkengbravelibrary.data.PatternSentenceData;
import com.selvilia.talkengbravelibrary.data.RelatedPattern;
import com.selvilia.talkengbravelibrary.data.SentenceData;
import com.selvilia.talkengbravelibrary.data.SubGroup;
import com.selvilia.talkengbravelibrary.data.WordData;
import com.selvilia.talkengbravelibrary.list.Item;
import com.selvilia.talkengbravelibrary.tool.DataAccess;
import com.selvilia.talkengbravelibrary.tool.UserDataAccess;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class LessonViewFragment extends Fragment implements View.OnClickListener, DataPassListener {

    /**
     * Section currently shown: 3 is conversation, 4 is related patterns, and 1 or any other value
     * is pattern sentences. showContent and the display-mode refresh pick the body by it, and
     * finishPlaying and passData use it to choose what follows a finished read-all.
     */
    int m_iContentType;
    TextView labelTitle;
    GestureWebView webView;
    FragmentManager fragmentManager;
    FragmentTransaction transaction;

    /**
     * Page margins handed to OtekLib.CreateHtmlHead by showContent; the left margin value is
     * passed for both the left and the right side.
     */
    final int kWebContentTopMargin = 5;
    final int kWebContentBottomMargin = 6;
    final int kWebContentLeftMargin = 3;
    private final float kHeightRatioForHiraganaON = 1.19f;

    final int kMinimumPromptLabelWidth = 220;

    /**
     * Text put in place of %indicator_width in every item template the section builders fill.
     */
    final String kTableIndicatorWidth = "12";
    /**
     * Text put in place of %image_width in the bottom template by getBottomTemplateHtml.
     */
    final String kBottomTemplateImageWidth = "40";

    Button btnBack;

    Button btnPlayLoop, btnChangeMode;

    /**
     * Page height read by delayedGetWebContentHeight 500 ms after each page load and used by the
     * "go:bottom" link; it stays 0 until the first read, so before then that link scrolls to the
     * top.
     */
    int m_iWebContentHeight;

    private int m_iTotalWordInSubGroup;
    StringBuilder m_sSChExplain;
    StringBuilder m_sTChExplain;

    /**
     * Seconds shown in the shadowing prompt; every start of playing or recording resets it to 0,
     * and each tick of updateTimerThread adds one.
     */
    int m_iRecordTime = 0;
    /**
     * Shadow audio that is playing: 0 none, 1 the original, 2 the recording. The two play buttons
     * read it to act as start and stop toggles, and stopAllShadowAudioActions sets it back to 0.
     */
    int m_iShadowModePlayAudioType;
    /**
     * Next step finishPlaying takes when shadow audio ends: 2 starts recording, 4 plays the
     * original again, 5 plays the recording, and 0, 6, 7 or any other value do nothing. Traced
     * cycle: doPlayOriginal(1) sets 2, the end of the original starts recording, tapping record
     * stops it and doPlayRecorded(3) sets 4, its end runs doPlayOriginal(4) which sets 5, whose
     * end runs doPlayRecorded(5) which sets 4 again, so original and recording alternate until
     * something stops them.
     */
    int m_iShadowModeStatus;
    /**
     * Position in arrayReadIndex of the item being read or last picked. Every section rebuild sets
     * it to -1, and each reading path resets a value outside 0..size-1 to 0 before it indexes the
     * list.
     */
    int m_iCurSentIndex = 0;
    /**
     * Chooses the prompt text updateTimerThread shows: 1 playing the original, 2 playing the
     * recording, 3 recording.
     */
    int m_iUpdateTimerType = 0;

    /**
     * Each of these Handlers holds at most one pending Runnable: every poster first removes the
     * old callback and drops the Handler, then makes a new one, so a null field means nothing of
     * that kind is waiting.
     */
    private Handler mDelayedReadHandler = null;
    private Handler mDelayedReadAllHandler = null;
    private Handler mDelayedEnterShadowModeHandler = null;
    private Handler mDelayedHidePromptHandler = null;
    private Handler updateTimerHandler = null;
    private Handler mDelayedClosePanelHandler = null;

    /**
     * Interstitial made and loaded by loadInterstitialAd, whose listener shows it as soon as it
     * has loaded.
     */
    private InterstitialAd mInterstitialAd;

    final List<Map<String, Object>> itemsDoc = new ArrayList<>();
    ArrayList<Item> items = new ArrayList<Item>();
    /**
     * Normal-mode reading state: 0 idle, 1 reading the current item, 2 reading the whole list. The
     * read and read-all buttons act as stop when it already holds their value, and
     * stopAllAudioActions sets it to 0.
     */
    int m_iNormalModeReadAudioType;

    /**
     * Index of the item a read-all is on, or -1 when no read-all runs in the fragment.
     * finishPlaying tells a read-all from a single read by this value; doReadAll sets it only when
     * it plays the list itself rather than through the background service.
     */
    int m_nNextReadIndex = -1;
    /**
     * Scroll offset saved by onStop as scrollY divided by screen density. onPageFinished scrolls
     * there once and sets it back to 0, and a jump requested by another screen clears it so the
     * jump target wins.
     */
    int m_iLastScrollPosition = 0;

    /**
     * 2 shows only the source text, by picking the "no-trans" templates and building one line per
     * conversation sentence; any other value also shows translations. Stored under "DisplayMode".
     */
    int m_iDisplayMode = 1;


    /**
     * How many times the current read-all item has played so far; finishPlaying replays the item
     * until this reaches Utilities.m_iWordSentReadingTimes, then sets it to 0 and moves on.
     */
    int m_iWordSentReadingTimes = 0;
    /**
     * Completed passes over the whole read list in a read-all; the list restarts from the top
     * until this reaches Utilities.m_iUnitReadingTimes, unless loop play is on.
     */
    int m_iUnitReadintTimes = 0;
    /**
     * When true, a single read repeats the same item and a read-all restarts from the first item
     * with no end.
     */
    boolean m_bPlayLoop = false;

    /**
     * Whether the audio panel is shown; stored under "AudioPanelOpenStatus" and reapplied by
     * loadLesson and the pattern sentence and conversation tabs, while the related pattern tab
     * always hides the panel.
     */
    boolean m_bAudioPanelOpenned = true;

    boolean m_bDisplayHiragana = true;

    /**
     * HTML body of each section. An empty string makes the matching show*Section method read its
     * data from DataAccess again; resetWebContent empties all three for a new lesson, while a
     * section or display-mode switch keeps the loaded data lists and only rebuilds the HTML.
     */
    String m_sConversationWebContentBody = "";
    String m_sPatternSentenceWebContentBody = "";
    String m_sRelatedPatternWebContentBody = "";

    /**
     * Activity stored by onAttach; used for resources, preferences and dialogs, including in
     * places that do not check getActivity().
     */
    Activity saveActivity = null;

    LinearLayout layoutBackground = null;
    /**
     * Screen width in dp, passed to CreateHtmlHead as the page width.
     */
    private int m_iMainLayoutWidth = 0;

    private int m_iSaveSelectedSection = 0;
    private int m_iSaveSelectedRow = 0;

    /**
     * Lesson being shown; loadLesson fills it through DataAccess.readSubgroupData and records its
     * section and row, which the section builders use to find the main group ID for bookmark keys.
     */
    public SubGroup m_curSubGroup = new SubGroup();
    /**
     * Data of the sections, filled by DataAccess when the matching body cache is empty;
     * updateChangeToBookmark also reads them to get the text stored with a new bookmark.
     */
    List<PatternSentenceData> m_arrayPatternSentence = new ArrayList<PatternSentenceData>();
    List<DialogData> m_arrayDialog = new ArrayList<DialogData>();
    List<WordData> m_arrayConversationWord = new ArrayList<WordData>();
    List<RelatedPattern> m_arrayRelatedPattern = new ArrayList<RelatedPattern>();

    /**
     * One entry per readable item in page order, as "voiceID^^highlightID^^tableID". The position
     * of an entry is also written as the third ';' field of the item's vid link, so a tap in the
     * page finds the same entry; each section builder and loadLesson clear and rebuild it.
     */
    List<String> arrayReadIndex = new ArrayList<String>();
    /**
     * Parallel lists of bookmark keys and their marks for the shown section, filled by the
     * Utilities load*BookmarkInfo calls, read by checkIfMarked and changed by setMark when a
     * bookmark link is tapped.
     */
    List<String> arrayKeyData = new ArrayList<String>();
    List<Integer> arrayBookmark = new ArrayList<Integer>();

    RelativeLayout layoutLoadingPanel;
    RelativeLayout layoutMorePanel;
    FrameLayout layoutAudioPanel;
    Button btnPanelSwitch, btnFontSize, btnDisplayMode, btnPlaySpeed, btnAudioPanelSwitch;

    Button btnRead, btnReadAll;
    RelativeLayout normalModeView, shadowingModeView;
    Button btnPlayOriginal, btnPlayRecord, btnRecord, btnChangeMode2;
    Button btnReadPrev, btnReadNext, btnRecordPrev, btnRecordNext;
    TextView labelPrompt;

    Button btnPatternSentence, btnConversation, btnRelatedPattern;

    /**
     * Receives swipe results from the GestureWebView set up in findViews: arg1 1 goes to the next
     * lesson and 2 to the previous one; other values are ignored.
     */
    @SuppressLint("HandlerLeak")
    Handler swipeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == 1) {
                goNextLesson();
            } else if (msg.arg1 == 2) {
                goPrevLesson();
            }
        }
    };


    // 設定播放速度
    private OnClickListener clickPlaySpeed = new OnClickListener() {
        // Moves the speed code one step in the cycle 0, 1, 2, 3, 4, 0; an unknown code goes to 2.
        // Below Android N (API 24) only a toast shows and nothing changes. The new code is applied
        // through Utilities.setRate and saved under "PlaySoundSpeed"; the more panel's auto-close
        // timer is cancelled at the start and posted again at the end, so the panel stays open for
        // the full delay after the last tap.
        public void onClick(View v) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                Toast.makeText(saveActivity, R.string.CannotSetRateKey, Toast.LENGTH_SHORT).show();
                return;
            }

            if (mDelayedClosePanelHandler != null) {
                mDelayedClosePanelHandler.removeCallbacks(delayedClosePanel);
                mDelayedClosePanelHandler = null;
            }

            int iNewFlag = 0;
            if (Utilities.m_iReadSpeed == 4) {
                iNewFlag = 0;
            } else if (Utilities.m_iReadSpeed == 3) {
                iNewFlag = 4;
            } else if (Utilities.m_iReadSpeed == 2) {
                iNewFlag = 3;
            } else if (Utilities.m_iReadSpeed == 0) {
                iNewFlag = 1;
            } else {
                iNewFlag = 2;
            }
            Utilities.m_iReadSpeed = iNewFlag;
            setPlaySpeedButtonImage(iNewFlag);

            Utilities utilities = new Utilities();
            Utilities.setRate(utilities.getReadSpeedFactor(Utilities.m_iReadSpeed));

            SharedPreferences prefsPrivate = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsPrivateEditor = prefsPrivate.edit();
            prefsPrivateEditor.putInt("PlaySoundSpeed", iNewFlag);
            prefsPrivateEditor.apply();


            if (mDelayedClosePanelHandler != null) {
                mDelayedClosePanelHandler.removeCallbacks(delayedClosePanel);
                mDelayedClosePanelHandler = null;
            }
            mDelayedClosePanelHandler = new Handler();
            mDelayedClosePanelHandler.postDelayed(delayedClosePanel, Constants.kTimeDurationToClosePanel);
        }
    };

    private OnClickListener clickMorePanel = new OnClickListener() {
        public void onClick(View v) {
            doClickMorePanel();
        }
    };

    private OnClickListener clickAudioPanelSwitch = new OnClickListener() {
        public void onClick(View v) {
            doClickAudioPanelSwitch();
        }
    };

    /**
     * Closes the more panel when its timer fires; clearing the Handler field first keeps the rule
     * that a null field means nothing is pending.
     */
    private Runnable delayedClosePanel = new Runnable() {
        public void run() {
            if (mDelayedClosePanelHandler != null) {
                mDelayedClosePanelHandler.removeCallbacks(delayedClosePanel);
                mDelayedClosePanelHandler = null;
            }

            layoutMorePanel.setVisibility(View.GONE);
            Drawable drawableButton = ResourcesCompat.getDrawable(getResources(), R.drawable.open_panel, null);
            btnPanelSwitch.setBackground(drawableButton);
        }
    };

    private OnClickListener clickDisplayMode = new OnClickListener() {
        // Toggles between source only (2) and source with translations (1), stores the choice
        // under "DisplayMode" and rebuilds the shown section with the matching templates. Audio
        // stops first because the rebuild clears arrayReadIndex and resets the current index,
        // which a running read would still be stepping through.
        public void onClick(View v) {
            stopNormalAndShadowAudioFunction();
            if (m_iDisplayMode == 2) {
                m_iDisplayMode = 1;
            } else {
                m_iDisplayMode = 2;
            }


            SharedPreferences prefsPrivate = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsPrivateEditor = prefsPrivate.edit();
            prefsPrivateEditor.putInt("DisplayMode", m_iDisplayMode);
            prefsPrivateEditor.apply();

            setDisplayModeButtonImage(m_iDisplayMode);
            layoutLoadingPanel.setVisibility(View.VISIBLE);

            switch (m_iContentType) {
                case 3:
                    showConversationSection();
                    break;

                case 4:
                    showRelatedPatternSection();
                    break;

                case 1:
                default:
                    showPatternSentenceSection();
                    break;
            }
        }
    };

    private OnClickListener clickFontSize = new OnClickListener() {
        // Cycles the font size code 0, 1, 2, 0, with any other code going to 1, and saves it under
        // "FontSize". showContent reloads the page with a head made for the new size but reuses
        // the already built body. The panel timer restarts as with the speed button.
        public void onClick(View v) {

            if (mDelayedClosePanelHandler != null) {
                mDelayedClosePanelHandler.removeCallbacks(delayedClosePanel);
                mDelayedClosePanelHandler = null;
            }

            int iNewFlag = 0;
            if (Utilities.m_iFontSize == 1) {
                iNewFlag = 2;
            } else if (Utilities.m_iFontSize == 2) {
                iNewFlag = 0;
            } else {
                iNewFlag = 1;
            }

            Utilities.m_iFontSize = iNewFlag;
            setFontSizeButtonImage(iNewFlag);
            showContent();

            SharedPreferences prefsPrivate = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsPrivateEditor = prefsPrivate.edit();
            prefsPrivateEditor.putInt("FontSize", iNewFlag);
            prefsPrivateEditor.apply();


            if (mDelayedClosePanelHandler != null) {
                mDelayedClosePanelHandler.removeCallbacks(delayedClosePanel);
                mDelayedClosePanelHandler = null;
            }
            mDelayedClosePanelHandler = new Handler();
            mDelayedClosePanelHandler.postDelayed(delayedClosePanel, Constants.kTimeDurationToClosePanel);
        }
    };

    /**
     * Routes link taps in the lesson page back to the fragment and, after each load, restores a
     * jump target or scroll position.
     */
    WebViewClient mWebClient = new WebViewClient() {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        // Reads the URL as "command:param" split at ':', using only the first two fields. "img" is
        // swallowed, "vid" reads an item, "go" scrolls or changes lesson, and "bookmark" toggles a
        // mark; all four return true so the WebView does not navigate, and any other URL returns
        // false and loads normally.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            String sCommand = "";
            String sParam = "";
            String sLeftPlay = "";

            String[] sResult = url.split(":");
            sCommand = sResult[0];
            if (sResult.length > 1) {
                sParam = sResult[1];
            }

            Utilities utilities = new Utilities();

            if (sCommand.equals("img")) {
                return true;
            } else if (sCommand.equals("vid")) {

                // The stop sets the normal read state to 0, so the doClickReadCurSentence call
                // below starts a read rather than taking the tap as a stop.
                stopAllAudioActions(true);

                // The vid parameter is "voiceID;tableID;readIndex" as the section builders write
                // it; for example "1203;table-1-2-0-0;3" gives read index 3. With fewer than three
                // fields the tap only stops normal-mode audio.
                sResult = sParam.split(";");

                if (sResult.length > 2) {

                    m_iCurSentIndex = Integer.parseInt(sResult[2]);

                    // An invisible shadowing view means normal mode, where the tap reads the item
                    // once. In shadowing mode it plays the item at once with no delay, and status
                    // 0 makes its end do nothing, so a tap never starts the record cycle.
                    if (shadowingModeView.getVisibility() == View.INVISIBLE) {
                        doClickReadCurSentence();
                    } else {
                        stopAllShadowAudioActions();
                        m_iShadowModeStatus = 0;


                        String sReadingItem = arrayReadIndex.get(m_iCurSentIndex);

                        String[] sTmp = OtekLib.OtekStringSplit(sReadingItem, "^^");
                        String sReadingVoiceID = sTmp[0];
                        String sHighlightID = "";
                        String sScrollTableID = "";

                        if (sTmp.length > 1) {
                            sHighlightID = sTmp[1];
                        }
                        if (sTmp.length > 2) {
                            sScrollTableID = sTmp[2];
                        }

                        if (sHighlightID.length() > 0) {
                            highlightSentence(sHighlightID);
                        }

                        if (sScrollTableID.length() > 0) {
                            scrollToTable(sScrollTableID, 0);
                        }

                        readAndSetVoiceFile(sReadingVoiceID, 0);

                        Utilities.setAudioCompletionListener(finishPlaying);
                        Utilities.playAudio();
                    }
                }

                return true;
            } else if (sCommand.equals("go")) {
                // "go:top" and "go:bottom" scroll through JavaScript; bottom uses the height
                // measured after the last load.
                sLeftPlay = sParam;
                if (sLeftPlay.equals("top")) {
                    webView.loadUrl("javascript:window.scrollTo(0.0, 0.0);");
                }

                if (sLeftPlay.equals("bottom")) {

                    String sJavaScript = "javascript:window.scrollTo(0.0, " + String.format("%d", m_iWebContentHeight) + ".0);";
                    webView.loadUrl(sJavaScript);
                }

                if (sLeftPlay.equals("nextlesson")) {
                    goNextLesson();
                }

                if (sLeftPlay.equals("prevlesson")) {
                    goPrevLesson();
                }

                return true;
            } else if (sCommand.equals("bookmark")) {

                // The parameter is the bookmark key, seven '-'-separated numbers as parsed in
                // updateChangeToBookmark; the mark is flipped in the in-memory lists first and
                // then in the stored bookmarks.
                String sKeyData = sParam;
                boolean bMarked = utilities.checkIfMarked(arrayKeyData, arrayBookmark, sKeyData);

                int iNewMarkFlag = 0;
                if (bMarked == false) {
                    iNewMarkFlag = 1;
                }
                utilities.setMark(sKeyData, arrayKeyData, arrayBookmark, iNewMarkFlag);

                updateChangeToBookmark(sKeyData, iNewMarkFlag);

                return true;
            }

            return false;
        }


        // Runs after each loadDataWithBaseURL and reads the content height 500 ms later. If a
        // preset scroll target is waiting in Utilities, the page jumps to that table; otherwise a
        // saved scroll position is restored once, or the page goes to the top. The loading panel
        // is hidden last.
        @Override
        public void onPageFinished(WebView view, String url) {
            new Handler().postDelayed(delayedGetWebContentHeight, 500);

            Utilities utilities = new Utilities();
            if (utilities.m_iPresetIndexForScroll >= 0) {

                // Builds the table ID from the four preset indexes, for example 1, 2, 0, 0 gives
                // "table-1-2-0-0", and clears the preset to -1 so the next load does not jump
                // again.
                String sScrollTableID = String.format("table-%d-%d-%d-%d", utilities.m_iPresetIndexForScroll, utilities.m_iPresetSubIndexForScroll, utilities.m_iPresetSubSubIndexForScroll, utilities.m_iPresetSubSubSubIndexForScroll);

                utilities.m_iPresetIndexForScroll = -1;
                highlightSentence(sScrollTableID);


                // The highlight is sent at once while the scroll waits 200 ms.
                ScrollToTableRunnable scrollToTable = new ScrollToTableRunnable(sScrollTableID);
                new Handler().postDelayed(scrollToTable, 200);


                // Points m_iCurSentIndex at the read entry whose table ID matches, so the next
                // read starts from the item jumped to; with no match it stays -1 and reads start
                // at 0.
                for (int i = 0; i < arrayReadIndex.size(); i++) {
                    String sReadingItem = arrayReadIndex.get(i);

                    String[] sTmp = OtekLib.OtekStringSplit(sReadingItem, "^^");
                    if (sTmp.length >= 3) {
                        String sCompareTableID = sTmp[2];
                        if (sCompareTableID.equals(sScrollTableID)) {
                            m_iCurSentIndex = i;
                            break;
                        }
                    }
                }
            } else {
                if (m_iLastScrollPosition > 0) {

                    String sJavaScript = "javascript:window.scrollTo(0.0, " + String.format("%d", m_iLastScrollPosition) + ".0);";

                    m_iLastScrollPosition = 0;

                    webView.loadUrl(sJavaScript);
                } else {
                    webView.loadUrl("javascript:window.scrollTo(0.0, 0.0);");
                }
            }

            layoutLoadingPanel.setVisibility(View.GONE);
        }
    };

    /**
     * Stores the page height used by "go:bottom".
     */
    private Runnable delayedGetWebContentHeight = new Runnable() {
        public void run() {
            m_iWebContentHeight = webView.getContentHeight();
        }
    };

    private OnClickListener clickPatternSentence = new OnClickListener() {
        public void onClick(View v) {
            // Read-all steps through the list of the section shown, which a section change
            // rebuilds, so it stops first.
            if (m_iNormalModeReadAudioType == 2) {
                stopAllAudioActions(true);
            }
            doClickPatternSentence();
        }
    };

    private OnClickListener clickConversation = new OnClickListener() {
        public void onClick(View v) {
            if (m_iNormalModeReadAudioType == 2) {
                stopAllAudioActions(true);
            }
            doClickConversation();
        }
    };

    private OnClickListener clickRelatedPattern = new OnClickListener() {
        public void onClick(View v) {
            if (m_iNormalModeReadAudioType == 2) {
                stopAllAudioActions(true);
            }
            doClickRelatedPattern();
        }
    };

    /**
     * Called when audio played in the fragment ends and decides what plays next. In normal mode it
     * drives single reads and read-all; in shadowing mode it first stops shadow audio and then
     * follows m_iShadowModeStatus. bAutoCall stays true when nothing new was posted, and then
     * everything stops, which also resets the read buttons.
     */
    private MediaPlayer.OnCompletionListener finishPlaying = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer player) {
            boolean bAutoCall = true;

            if (shadowingModeView.getVisibility() == View.INVISIBLE) {
                if (m_nNextReadIndex != -1) {

                    // Repeat count per item: with Utilities.m_iWordSentReadingTimes at 3 the
                    // counter goes to 1 and then 2 with a replay of the same prepared file each
                    // time, and at 3 it drops to 0 and the list advances.
                    m_iWordSentReadingTimes++;
                    if (m_iWordSentReadingTimes < Utilities.m_iWordSentReadingTimes) {

                        if (mDelayedReadHandler != null) {
                            mDelayedReadHandler.removeCallbacks(delayedRead);
                            mDelayedReadHandler = null;
                        }

                        mDelayedReadHandler = new Handler();
                        mDelayedReadHandler.postDelayed(delayedRead, Utilities.m_readAllTimeDelay);

                        return;
                    } else {
                        m_iWordSentReadingTimes = 0;
                    }


                    // Next item: highlight, scroll and prepare its file, then play it after
                    // m_readAllTimeDelay through delayedRead, which sets the completion listener
                    // again.
                    m_nNextReadIndex = m_nNextReadIndex + 1;

                    if (m_nNextReadIndex < arrayReadIndex.size()) {
                        String sReadingItem = arrayReadIndex.get(m_nNextReadIndex);

                        String[] sTmp = OtekLib.OtekStringSplit(sReadingItem, "^^");
                        String sReadingVoiceID = sTmp[0];
                        String sHighlightID = "";
                        String sScrollTableID = "";

                        if (sTmp.length > 1) {
                            sHighlightID = sTmp[1];
                        }
                        if (sTmp.length > 2) {
                            sScrollTableID = sTmp[2];
                        }

                        if (sHighlightID.length() > 0) {
                            highlightSentence(sHighlightID);
                        }

                        if (sScrollTableID.length() > 0) {
                            scrollToTable(sScrollTableID, 0);
                        }

                        readAndSetVoiceFile(sReadingVoiceID, Utilities.m_readAllTimeDelay);

                        m_iCurSentIndex = m_nNextReadIndex;


                        if (mDelayedReadHandler != null) {
                            mDelayedReadHandler.removeCallbacks(delayedRead);
                            mDelayedReadHandler = null;
                        }

                        mDelayedReadHandler = new Handler();
                        mDelayedReadHandler.postDelayed(delayedRead, Utilities.m_readAllTimeDelay);

                        bAutoCall = false;
                    } else {

                        // Past the last item one pass is done. Loop play restarts at item 0 with
                        // 500 ms added to the delay; otherwise the list restarts until the pass
                        // count reaches Utilities.m_iUnitReadingTimes. An empty list starts
                        // nothing and falls through to the stop at the end.
                        m_iUnitReadintTimes++;

                        if (m_bPlayLoop) {
                            webView.loadUrl("javascript:window.scrollTo(0.0, 0.0)");
                            m_nNextReadIndex = 0;

                            if (arrayReadIndex.size() > m_nNextReadIndex) {
                                String sReadingItem = arrayReadIndex.get(m_nNextReadIndex);

                                String[] sTmp = OtekLib.OtekStringSplit(sReadingItem, "^^");
                                String sReadingVoiceID = sTmp[0];
                                String sHighlightID = "";
                                String sScrollTableID = "";

                                if (sTmp.length > 1) {
                                    sHighlightID = sTmp[1];
                                }
                                if (sTmp.length > 2) {
                                    sScrollTableID = sTmp[2];
                                }

                                if (sHighlightID.length() > 0) {
                                    highlightSentence(sHighlightID);
                                }

                                if (sScrollTableID.length() > 0) {
                                    scrollToTable(sScrollTableID, 0);
                                }

                                readAndSetVoiceFile(sReadingVoiceID, Utilities.m_readAllTimeDelay + 500);

                                m_iCurSentIndex = m_nNextReadIndex;

                                if (mDelayedReadHandler != null) {
                                    mDelayedReadHandler.removeCallbacks(delayedRead);
                                    mDelayedReadHandler = null;
                                }

                                mDelayedReadHandler = new Handler();
                                mDelayedReadHandler.postDelayed(delayedRead, Utilities.m_readAllTimeDelay + 500);

                                bAutoCall = false;
                            }
                        } else {

                            if (m_iUnitReadintTimes < Utilities.m_iUnitReadingTimes) {
                                webView.loadUrl("javascript:window.scrollTo(0.0, 0.0)");

                                m_nNextReadIndex = 0;

                                if (arrayReadIndex.size() > m_nNextReadIndex) {
                                    String sReadingItem = arrayReadIndex.get(m_nNextReadIndex);

                                    String[] sTmp = OtekLib.OtekStringSplit(sReadingItem, "^^");
                                    String sReadingVoiceID = sTmp[0];
                                    String sHighlightID = "";
                                    String sScrollTableID = "";

                                    if (sTmp.length > 1) {
                                        sHighlightID = sTmp[1];
                                    }
                                    if (sTmp.length > 2) {
                                        sScrollTableID = sTmp[2];
                                    }

                                    if (sHighlightID.length() > 0) {
                                        highlightSentence(sHighlightID);
                                    }

                                    if (sScrollTableID.length() > 0) {
                                        scrollToTable(sScrollTableID, 0);
                                    }

                                    readAndSetVoiceFile(sReadingVoiceID, Utilities.m_readAllTimeDelay + 500);

                                    m_iCurSentIndex = m_nNextReadIndex;

                                    if (mDelayedReadHandler != null) {
                                        mDelayedReadHandler.removeCallbacks(delayedRead);
                                        mDelayedReadHandler = null;
                                    }

                                    mDelayedReadHandler = new Handler();
                                    mDelayedReadHandler.postDelayed(delayedRead, Utilities.m_readAllTimeDelay + 500);

                                    bAutoCall = false;
                                }
                            } else {

                                // All passes done: pattern sentences continue with the
                                // conversation section, and other sections go back to pattern
                                // sentences when auto recycle is on, or else to the next lesson
                                // when auto play next is on. Each switch starts a new read-all
                                // after m_readAllTimeDelay plus 500 ms; it starts rather than
                                // stops because the stop here has cleared the read state. These
                                // branches never lead to related patterns.
                                m_iUnitReadintTimes = 0;
                                stopAllAudioActions(true);

                                if (m_iContentType == 1) {

                                    doClickConversation();

                                    if (mDelayedReadAllHandler != null) {
                                        mDelayedReadAllHandler.removeCallbacks(delayedReadAll);
                                        mDelayedReadAllHandler = null;
                                    }
                                    mDelayedReadAllHandler = new Handler();
                                    mDelayedReadAllHandler.postDelayed(delayedReadAll, Utilities.m_readAllTimeDelay + 500);

                                    bAutoCall = false;
                                } else {

                                    if (Utilities.m_bAutoRecyclePlay == true) {
                                        doClickPatternSentence();

                                        if (mDelayedReadAllHandler != null) {
                                            mDelayedReadAllHandler.removeCallbacks(delayedReadAll);
                                            mDelayedReadAllHandler = null;
                                        }
                                        mDelayedReadAllHandler = new Handler();
                                        mDelayedReadAllHandler.postDelayed(delayedReadAll, Utilities.m_readAllTimeDelay + 500);

                                        bAutoCall = false;
                                    } else {

                                        if (Utilities.m_bAutoPlayNext == true) {

                                            // 自動播放下一章的功能 :
                                            int iRet = doGoNextLesson();
                                            // doGoNextLesson returns 0 only when it moved; at the
                                            // last lesson or a locked one, reading stops here
                                            // without a message.
                                            if (iRet == 0) {

                                                if (mDelayedReadAllHandler != null) {
                                                    mDelayedReadAllHandler.removeCallbacks(delayedReadAll);
                                                    mDelayedReadAllHandler = null;
                                                }
                                                mDelayedReadAllHandler = new Handler();
                                                mDelayedReadAllHandler.postDelayed(delayedReadAll, Utilities.m_readAllTimeDelay + 500);

                                                bAutoCall = false;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {

                    // A single read (m_nNextReadIndex at -1) replays its item only in loop play;
                    // otherwise it ends.
                    if (m_bPlayLoop) {

                        if (mDelayedReadHandler != null) {
                            mDelayedReadHandler.removeCallbacks(delayedRead);
                            mDelayedReadHandler = null;
                        }

                        mDelayedReadHandler = new Handler();
                        mDelayedReadHandler.postDelayed(delayedRead, Utilities.m_readAllTimeDelay);

                        bAutoCall = false;
                    }
                }

                if (bAutoCall == true) {
                    stopAllAudioActions(true);
                }
            } else {
                // Shadow audio stops before the status switch so the next step starts from a clean
                // state; recording, if any, is stopped too.
                stopAllShadowAudioActions();

                switch (m_iShadowModeStatus) {
                    case 2:
                        doClickRecord();
                        break;

                    case 4:
                        doPlayOriginal(4);
                        break;

                    case 5:
                        doPlayRecorded(5);
                        break;

                    default:
                        break;
                }
            }
        }
    };

    private OnClickListener clickReadAll = new OnClickListener() {
        public void onClick(View v) {
            doClickReadAll();
        }
    };

    /**
     * Starts the file readAndSetVoiceFile last prepared, with finishPlaying as completion
     * listener; the post delay leaves a gap between the highlight and the sound.
     */
    private Runnable delayedRead = new Runnable() {
        public void run() {

            if (mDelayedReadHandler != null) {
                mDelayedReadHandler.removeCallbacks(delayedRead);
                mDelayedReadHandler = null;
            }


            Utilities.setAudioCompletionListener(finishPlaying);
            Utilities.playAudio();
        }
    };

    /**
     * Posted after a section or lesson change at the end of a read-all; since the stop before it
     * left the read state at 0, doClickReadAll starts reading instead of stopping.
     */
    private Runnable delayedReadAll = new Runnable() {
        public void run() {
            doClickReadAll();
        }
    };

    /**
     * Plays the first original of shadowing mode with next step 2, so recording follows.
     */
    private Runnable delayedEnterShadowMode = new Runnable() {
        public void run() {
            doPlayOriginal(1);
        }
    };

    /**
     * Adds one second and shows the prompt as "title m:ss", for example 75 gives "1:15". It
     * reposts itself every 1000 ms until updateTimerHandler is cancelled by a new timer or by
     * stopAllShadowAudioActions.
     */
    private Runnable updateTimerThread = new Runnable() {
        public void run() {
            m_iRecordTime = m_iRecordTime + 1;

            String sTitle = "";
            if (m_iUpdateTimerType == 1) {
                sTitle = getResources().getString(R.string.PlayOriginalAudioKey);
            } else if (m_iUpdateTimerType == 3) {
                sTitle = getResources().getString(R.string.RecordingAudioKey);
            } else if (m_iUpdateTimerType == 2) {
                sTitle = getResources().getString(R.string.PlayRecordAudioKey);
            }


            String sMessage = String.format("%s %d:%02d", sTitle, (m_iRecordTime / 60), m_iRecordTime % 60);
            showPrompt(sMessage);

            updateTimerHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Hides the prompt two seconds after shadowing mode is entered or left.
     */
    private Runnable delayedHidePrompt = new Runnable() {
        public void run() {
            labelPrompt.setVisibility(View.INVISIBLE);
        }
    };

    private OnClickListener clickReadCurSentence = new OnClickListener() {
        public void onClick(View v) {
            doClickReadCurSentence();
        }
    };

    private OnClickListener clickPlayLoop = new OnClickListener() {
        // Toggles loop play and its button image; when background play is on and the service
        // exists, the service gets the new value too, so a read-all running there follows it.
        public void onClick(View v) {

            if (m_bPlayLoop == true) {
                m_bPlayLoop = false;
                btnPlayLoop.setBackground(saveActivity.getResources().getDrawable(R.drawable.normal_unloop_status_ipad));
            } else {
                m_bPlayLoop = true;
                btnPlayLoop.setBackground(saveActivity.getResources().getDrawable(R.drawable.normal_loop_status_ipad));
            }

            if (Utilities.m_bBackgroundPlay == true && Utilities.playMusicService != null) {
                Utilities.playMusicService.setPlayLoop(m_bPlayLoop);
            }
        }
    };

    private OnClickListener clickReadPrev = new OnClickListener() {
        // Stops audio and starts a read-all one item back; at item 0, or with index -1, it starts
        // from the first item. With an empty list it only stops.
        @Override
        public void onClick(View v) {
            stopAllAudioActions(true);

            if (arrayReadIndex.size() <= 0) {
                return;
            }

            if (m_iCurSentIndex > 0) {
                m_iCurSentIndex = m_iCurSentIndex - 1;
            }

            doReadAll();
        }
    };

    private OnClickListener clickReadNext = new OnClickListener() {
        // Stops audio and starts a read-all one item forward, staying on the last item at the end.
        // With an empty list it only stops.
        @Override
        public void onClick(View v) {
            stopAllAudioActions(true);

            if (arrayReadIndex.size() <= 0) {
                return;
            }

            if (m_iCurSentIndex < arrayReadIndex.size() - 1) {
                m_iCurSentIndex = m_iCurSentIndex + 1;
            }

            doReadAll();
        }
    };

    private OnClickListener clickChangeMode = new OnClickListener() {
        // Shadowing mode records, so RECORD_AUDIO is needed. Without it, an explaining dialog
        // shows only when shouldShowRequestPermissionRationale returns false, and its OK sends the
        // request; when that call returns true the request goes out at once. Request code 222 must
        // match onRequestPermissionsResult, which enters the mode after a grant. With the
        // permission, doChangeMode runs directly.
        @Override
        public void onClick(View v) {

            if (ContextCompat.checkSelfPermission(saveActivity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

                if (!ActivityCompat.shouldShowRequestPermissionRationale(saveActivity, Manifest.permission.RECORD_AUDIO)) {
                    showMessageOKCancel(getString(R.string.NeedRecordAudioPermissionKey),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    final int REQUEST_CODE_ASK_RECORD_AUDIO_PERMISSIONS = 222;

                                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                                            REQUEST_CODE_ASK_RECORD_AUDIO_PERMISSIONS);
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                    return;
                }

                final int REQUEST_CODE_ASK_RECORD_AUDIO_PERMISSIONS = 222;

                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                        REQUEST_CODE_ASK_RECORD_AUDIO_PERMISSIONS);

            } else {

                doChangeMode();
            }

        }
    };

    private OnClickListener clickChangeMode2 = new OnClickListener() {
        // Leaves shadowing mode: stops its audio and recording, shows the exit prompt for two
        // seconds and swaps the mode views back.
        @Override
        public void onClick(View v) {

            stopAllShadowAudioActions();
            showPrompt(getResources().getString(R.string.ExitShadowModeKey));

            if (mDelayedHidePromptHandler != null) {
                mDelayedHidePromptHandler.removeCallbacks(delayedHidePrompt);
                mDelayedHidePromptHandler = null;
            }
            mDelayedHidePromptHandler = new Handler();
            mDelayedHidePromptHandler.postDelayed(delayedHidePrompt, 2000);


            normalModeView.setVisibility(View.VISIBLE);
            shadowingModeView.setVisibility(View.INVISIBLE);
        }
    };

    private OnClickListener clickPlayOriginal = new OnClickListener() {
        // Play-original toggle: while the original plays, status 0 and a stop make sure no
        // follow-up runs. Otherwise doPlayOriginal(0) plays the current item and sets status 6, so
        // it also ends after one play.
        @Override
        public void onClick(View v) {

            if (m_iShadowModePlayAudioType == 1) {
                m_iShadowModeStatus = 0;
                stopAllShadowAudioActions();
            } else {
                stopAllShadowAudioActions();
                doPlayOriginal(0);
            }
        }
    };

    private OnClickListener clickPlayRecorded = new OnClickListener() {
        // Same toggle for the recording; doPlayRecorded(0) sets status 7, which ends after one
        // play, and without a recording only a toast shows.
        @Override
        public void onClick(View v) {

            if (m_iShadowModePlayAudioType == 2) {
                m_iShadowModeStatus = 0;
                stopAllShadowAudioActions();
            } else {
                stopAllShadowAudioActions();
                doPlayRecorded(0);
            }
        }
    };

    private OnClickListener clickRecordPrev = new OnClickListener() {
        // Moves one item back, not below 0, and restarts the full shadow cycle on it with
        // doPlayOriginal(1).
        @Override
        public void onClick(View v) {
            stopAllShadowAudioActions();

            if (m_iCurSentIndex > 0) {
                m_iCurSentIndex = m_iCurSentIndex - 1;
            }

            doPlayOriginal(1);
        }
    };

    private OnClickListener clickRecordNext = new OnClickListener() {
        // Moves one item forward, not past the last, and restarts the full shadow cycle.
        @Override
        public void onClick(View v) {
            stopAllShadowAudioActions();

            if (m_iCurSentIndex < arrayReadIndex.size() - 1) {
                m_iCurSentIndex = m_iCurSentIndex + 1;
            }

            doPlayOriginal(1);
        }
    };

    private OnClickListener clickRecord = new OnClickListener() {
        @Override
        public void onClick(View v) {
            doClickRecord();
        }
    };


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Builds the view, restores saved display mode and panel state, then loads a lesson. A jump
     * requested by another screen through the Utilities preset fields wins over the fragment
     * arguments, and without either the pattern sentence section shows. saveActivity is used here,
     * so onAttach must already have run.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.course_subindex, container, false);

        Point screen = OtekLib.getScreenSizeInDp(getActivity());
        float density = saveActivity.getResources().getDisplayMetrics().density;
        int iAdViewHeight = saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonIndexBackgroundViewTopMargin);
        this.m_iMainLayoutWidth = screen.x;

        new OtekLib(getActivity());

        int iContentType = 1;

        this.layoutBackground = view.findViewById(R.id.layoutBackground);
        setBackgroundLayout(iAdViewHeight);

        btnBack = view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        findViews(view);
        setListeners();


        // Only the display mode, audio panel and hiragana flags come from preferences here; font
        // size and speed are read from the static Utilities fields.
        SharedPreferences prefsPrivate = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
        m_iDisplayMode = prefsPrivate.getInt("DisplayMode", 1);
        m_bAudioPanelOpenned = prefsPrivate.getBoolean("AudioPanelOpenStatus", true);
        m_bDisplayHiragana = prefsPrivate.getBoolean("LessonShowHiragana", true);


        if (m_iDisplayMode == 2) {
            btnDisplayMode.setBackground(saveActivity.getResources().getDrawable(R.drawable.source_display_mode));
        } else {
            btnDisplayMode.setBackground(saveActivity.getResources().getDrawable(R.drawable.source_trans_display_mode));
        }

        setAudioPanelSwitchButtonImage(this.m_bAudioPanelOpenned);
        setFontSizeButtonImage(Utilities.m_iFontSize);


        if (this.m_bAudioPanelOpenned == false) {
            layoutAudioPanel.setVisibility(View.GONE);
        }


        btnPlaySpeed.setVisibility(View.VISIBLE);
        setPlaySpeedButtonImage(Utilities.m_iReadSpeed);

        Utilities utilities = new Utilities();

        Bundle args = getArguments();

        // 處理從其他頁面想直接跳至某功能頁的方式 :
        if (utilities.m_iPresetMainCategory != -1) {
            // The preset is consumed by setting it to -1, so a later recreate uses the arguments
            // again. The slide compares the target (section, row) with the current one: an earlier
            // lesson slides in from the left and a later one from the right, for example row 3
            // after row 5 of the same section slides from the left, and the same lesson has no
            // animation.
            int mainID = utilities.m_iPresetMainCategory;
            utilities.m_iPresetMainCategory = -1;

            int subID = utilities.m_iPresetSubCategory;

            iContentType = utilities.m_iPresetType;

            IndexPath ip = utilities.getCategoryIndex(mainID, subID);

            int iAnimID = 0;
            if (ip.section < Utilities.m_iCurSelectedSection) {
                iAnimID = R.anim.slide_in_left;
            } else if (ip.section > Utilities.m_iCurSelectedSection) {
                iAnimID = R.anim.slide_in_right;
            } else if (ip.row < Utilities.m_iCurSelectedRow) {
                iAnimID = R.anim.slide_in_left;
            } else if (ip.row > Utilities.m_iCurSelectedRow) {
                iAnimID = R.anim.slide_in_right;
            }


            Utilities.m_iCurSelectedSection = ip.section;
            Utilities.m_iCurSelectedRow = ip.row;


            if (iAnimID != 0) {
                Animation animation = AnimationUtils.loadAnimation(saveActivity, iAnimID);
                webView.startAnimation(animation);
            }

            // A jump does not restore the saved scroll position.
            m_iLastScrollPosition = 0;
        } else {

            // getInt gives 0 when "iContentType" is missing, and loadLesson shows pattern
            // sentences for 0.
            if (args != null) {
                args.getInt("iAdViewHeight");
                iContentType = args.getInt("iContentType");
            }
        }

        loadLesson(iContentType);

        loadInterstitialAd();

        return view;
    }

    /**
     * Shows an interstitial only in the free version, only once the app has been installed for a
     * day, and at most once every four hours. For example, installed at 10:00 and opened at 09:00
     * the next day, install time plus 24 hours is still after now, so no ad. A missing or
     * unreadable time counts as passed. The request time is saved with commit before loading, so a
     * failed load also starts the four-hour wait.
     */
    private void loadInterstitialAd() {

        if (Utilities.m_bIsFullVersion == true) {
            return;
        }

        // +++ 確認是否安裝軟體滿一天 +++
        boolean bShowAd = true;
        SharedPreferences prefsPrivate = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
        DateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

        String sAppInstalledTime = prefsPrivate.getString("AppInstalledTime", "");
        if (sAppInstalledTime.length() > 0) {

            try {
                Calendar calLastUsedTime = Calendar.getInstance();
                calLastUsedTime.setTime(formatter.parse(sAppInstalledTime));
                calLastUsedTime.add(Calendar.HOUR, 24);

                // bShowAd becomes true once the stored time plus the interval is not after now.
                bShowAd = !calLastUsedTime.after(Calendar.getInstance());
            } catch (Exception ex) {
            }
        }

        if (bShowAd == false) {
            return;
        }
        // +++ 確認是否安裝軟體滿一天 +++


        // +++ 確認最後一次廣告呼叫時間距離現在至少 4 小時 +++
        bShowAd = true;
        String sLastSIATime = prefsPrivate.getString("LastSIATime", "");
        if (sLastSIATime.length() > 0) {

            try {
                Calendar calLastUsedTime = Calendar.getInstance();
                calLastUsedTime.setTime(formatter.parse(sLastSIATime));
                calLastUsedTime.add(Calendar.HOUR, 4);

                bShowAd = !calLastUsedTime.after(Calendar.getInstance());
            } catch (Exception ex) {
            }
        }

        if (bShowAd == false) {
            return;
        }

        // 紀錄最後一次呼叫廣告時間
        SharedPreferences.Editor prefsPrivateEditor = prefsPrivate.edit();
        String sTime = formatter.format(Calendar.getInstance().getTime());
        prefsPrivateEditor.putString("LastSIATime", sTime);
        prefsPrivateEditor.commit();
        // +++ 確認最後一次廣告呼叫時間距離現在至少 4 小時 +++


        mInterstitialAd = new InterstitialAd(saveActivity);
        mInterstitialAd.setAdUnitId(Utilities.sInterstitial_ad_unit_id);

        mInterstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }
        });

        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Only the back button uses this listener; the other buttons have their own.
     */
    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.btnBack) {
            clickBack();
        }
    }

    private void setBackgroundLayout(int iAdViewHeight) {
    }


    /**
     * Finds the views and sets up the WebView. JavaScript must be on because highlighting and
     * scrolling run as javascript: URLs calling functions in the page.
     */
    private void findViews(View view) {
        labelTitle = (TextView) view.findViewById(R.id.labelTitle);
        float density = saveActivity.getResources().getDisplayMetrics().density;


        webView = view.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setWebViewClient(mWebClient);

        webView.setBackgroundColor(0x00000000);
        webView.setWebChromeClient(new WebChromeClient() {
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });

        // Gives the swipe handler and screen density to the GestureWebView so horizontal swipes
        // can change lesson.
        webView.setSwipeHandler(this.swipeHandler, density);


        btnRead = view.findViewById(R.id.btnRead);
        btnReadPrev = view.findViewById(R.id.btnReadPrev);
        btnReadNext = view.findViewById(R.id.btnReadNext);
        btnReadAll = view.findViewById(R.id.btnReadAll);

        btnPlayLoop = view.findViewById(R.id.btnPlayLoop);

        btnChangeMode = view.findViewById(R.id.btnChangeMode);

        btnPlayOriginal = view.findViewById(R.id.btnPlayOriginal);
        btnPlayRecord = view.findViewById(R.id.btnPlayRecord);
        btnRecord = view.findViewById(R.id.btnRecord);
        btnRecordPrev = view.findViewById(R.id.btnRecordPrev);
        btnRecordNext = view.findViewById(R.id.btnRecordNext);
        btnChangeMode2 = view.findViewById(R.id.btnChangeMode2);
        normalModeView = view.findViewById(R.id.normalModeView);
        shadowingModeView = view.findViewById(R.id.shadowingModeView);
        // Starts in normal mode; the visibility of shadowingModeView is the mode flag throughout
        // the class, VISIBLE meaning shadowing.
        shadowingModeView.setVisibility(View.INVISIBLE);
        labelPrompt = view.findViewById(R.id.labelPrompt);
        btnPanelSwitch = view.findViewById(R.id.btnPanelSwitch);
        btnFontSize = view.findViewById(R.id.btnFontSize);
        btnDisplayMode = view.findViewById(R.id.btnDisplayMode);
        btnPlaySpeed = view.findViewById(R.id.btnPlaySpeed);
        btnAudioPanelSwitch = view.findViewById(R.id.btnAudioPanelSwitch);
        btnPatternSentence = view.findViewById(R.id.btnPatternSentence);

        btnConversation = view.findViewById(R.id.btnConversation);

        btnRelatedPattern = view.findViewById(R.id.btnRelatedPattern);


        layoutLoadingPanel = view.findViewById(R.id.layoutLoadingPanel);
        layoutMorePanel = view.findViewById(R.id.layoutMorePanel);
        layoutAudioPanel = view.findViewById(R.id.layoutAudioPanel);
    }


    private void setListeners() {

        btnRead.setOnClickListener(clickReadCurSentence);
        btnReadPrev.setOnClickListener(clickReadPrev);
        btnReadNext.setOnClickListener(clickReadNext);
        btnReadAll.setOnClickListener(clickReadAll);

        btnPlayLoop.setOnClickListener(clickPlayLoop);

        btnChangeMode.setOnClickListener(clickChangeMode);

        btnPlayOriginal.setOnClickListener(clickPlayOriginal);
        btnPlayRecord.setOnClickListener(clickPlayRecorded);
        btnRecord.setOnClickListener(clickRecord);
        btnRecordPrev.setOnClickListener(clickRecordPrev);
        btnRecordNext.setOnClickListener(clickRecordNext);
        btnChangeMode2.setOnClickListener(clickChangeMode2);
        btnPatternSentence.setOnClickListener(clickPatternSentence);

        btnConversation.setOnClickListener(clickConversation);

        btnRelatedPattern.setOnClickListener(clickRelatedPattern);


        btnAudioPanelSwitch.setOnClickListener(clickAudioPanelSwitch);
        btnPanelSwitch.setOnClickListener(clickMorePanel);
        btnPlaySpeed.setOnClickListener(clickPlaySpeed);
        btnFontSize.setOnClickListener(clickFontSize);
        btnDisplayMode.setOnClickListener(clickDisplayMode);
    }


    @Override
    public void onPause() {

        if (shadowingModeView.getVisibility() == View.VISIBLE) {
            stopNormalAndShadowAudioFunction();
        } else {

            boolean bStopAudio = true;
            if (Utilities.m_bBackgroundPlay == true && Utilities.playMusicService != null && Utilities.playMusicService.isPlaying() == true) {
                bStopAudio = false;
            }

            if (bStopAudio == true) {
                stopAllAudioActions(false);
            }
        }

        super.onPause();
    }

    @Override
    public void onStop() {

        if (mDelayedClosePanelHandler != null) {
            mDelayedClosePanelHandler.removeCallbacks(delayedClosePanel);
            mDelayedClosePanelHandler = null;
        }

        float density = saveActivity.getResources().getDisplayMetrics().density;

        SharedPreferences prefsPrivate = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsPrivateEditor = prefsPrivate.edit();

        MainGroup mainGroup = Utilities.m_arrayMainGroup.get(Utilities.m_iCurSelectedSection);
        SubGroup subGroup = mainGroup.arraySubGroup.get(Utilities.m_iCurSelectedRow);
        prefsPrivateEditor.putInt("LastLessonCategory", mainGroup.iID);
        prefsPrivateEditor.putInt("LastLessonSubCategory", subGroup.iID);

        if (webView != null) {
            m_iLastScrollPosition = (int) (webView.getScrollY() / density);
        }

        prefsPrivateEditor.commit();

        super.onStop();
    }

    @Override
    public void onDestroy() {

        stopNormalAndShadowAudioFunction();

        super.onDestroy();
    }


    /**
     * Opens the more panel with the current font image and starts its auto-close timer, or closes
     * it at once.
     */
    private void doClickMorePanel() {

        if (mDelayedClosePanelHandler != null) {
            mDelayedClosePanelHandler.removeCallbacks(delayedClosePanel);
            mDelayedClosePanelHandler = null;
        }


        if (layoutMorePanel.getVisibility() != View.VISIBLE) {
            layoutMorePanel.setVisibility(View.VISIBLE);

            Drawable drawableButton = ResourcesCompat.getDrawable(getResources(), R.drawable.close_panel, null);
            btnPanelSwitch.setBackground(drawableButton);

            setFontSizeButtonImage(Utilities.m_iFontSize);


            if (mDelayedClosePanelHandler != null) {
                mDelayedClosePanelHandler.removeCallbacks(delayedClosePanel);
                mDelayedClosePanelHandler = null;
            }

            mDelayedClosePanelHandler = new Handler();
            mDelayedClosePanelHandler.postDelayed(delayedClosePanel, Constants.kTimeDurationToClosePanel);
        } else {
            layoutMorePanel.setVisibility(View.GONE);

            Drawable drawableButton = ResourcesCompat.getDrawable(getResources(), R.drawable.open_panel, null);
            btnPanelSwitch.setBackground(drawableButton);
        }
    }

    /**
     * Closing the audio panel stops any audio and leaves shadowing mode, since its controls go
     * away; the state is stored under "AudioPanelOpenStatus", and the more panel's auto-close
     * timer then restarts.
     */
    private void doClickAudioPanelSwitch() {

        if (mDelayedClosePanelHandler != null) {
            mDelayedClosePanelHandler.removeCallbacks(delayedClosePanel);
            mDelayedClosePanelHandler = null;
        }


        if (layoutAudioPanel.getVisibility() == View.VISIBLE) {
            if (shadowingModeView.getVisibility() == View.VISIBLE) {
                stopAllShadowAudioActions();
                normalModeView.setVisibility(View.VISIBLE);
                shadowingModeView.setVisibility(View.INVISIBLE);
            } else {
                stopAllAudioActions(true);
            }

            layoutAudioPanel.setVisibility(View.GONE);
            m_bAudioPanelOpenned = false;
        } else {
            layoutAudioPanel.setVisibility(View.VISIBLE);
            m_bAudioPanelOpenned = true;
        }

        setAudioPanelSwitchButtonImage(this.m_bAudioPanelOpenned);


        SharedPreferences prefsPrivate = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsPrivateEditor = prefsPrivate.edit();
        prefsPrivateEditor.putBoolean("AudioPanelOpenStatus", this.m_bAudioPanelOpenned);
        prefsPrivateEditor.apply();


        if (mDelayedClosePanelHandler != null) {
            mDelayedClosePanelHandler.removeCallbacks(delayedClosePanel);
            mDelayedClosePanelHandler = null;
        }
        mDelayedClosePanelHandler = new Handler();
        mDelayedClosePanelHandler.postDelayed(delayedClosePanel, Constants.kTimeDurationToClosePanel);
    }

    private void setDisplayModeButtonImage(int iDisplayMode) {
        int iButtonImageResourceID = 0;
        if (iDisplayMode == 2) {
            iButtonImageResourceID = R.drawable.source_display_mode;
        } else {
            iButtonImageResourceID = R.drawable.source_trans_display_mode;
        }
        Drawable drawableButton = ResourcesCompat.getDrawable(getResources(), iButtonImageResourceID, null);
        btnDisplayMode.setBackground(drawableButton);
    }

    private void setFontSizeButtonImage(int iFontSize) {
        int iButtonImageResourceID = 0;
        if (iFontSize == 1) {
            iButtonImageResourceID = R.drawable.more_font_bigger;
        } else if (iFontSize == 2) {
            iButtonImageResourceID = R.drawable.more_font_biggest;
        } else {
            iButtonImageResourceID = R.drawable.more_font_normal;
        }

        btnFontSize.setBackground(saveActivity.getResources().getDrawable(iButtonImageResourceID));
    }

    private void setAudioPanelSwitchButtonImage(boolean bOpenned) {
        int iButtonImageResourceID = 0;
        if (bOpenned == true) {
            iButtonImageResourceID = R.drawable.audio_panel_open_status;
        } else {
            iButtonImageResourceID = R.drawable.audio_panel_close_status;
        }

        btnAudioPanelSwitch.setBackground(saveActivity.getResources().getDrawable(iButtonImageResourceID));
    }

    /**
     * Maps speed codes to button images; an unknown code uses the same image as code 1.
     */
    private void setPlaySpeedButtonImage(int iSpeed) {
        int iButtonImageResourceID = 0;
        switch (iSpeed) {
            case 3:
                iButtonImageResourceID = R.drawable.more_speed_070x;
                break;

            case 2:
                iButtonImageResourceID = R.drawable.more_speed_085x;
                break;

            case 1:
                iButtonImageResourceID = R.drawable.more_speed_1x;
                break;

            case 4:
                iButtonImageResourceID = R.drawable.more_speed_050x;
                break;

            case 0:
                iButtonImageResourceID = R.drawable.more_speed_120x;
                break;

            default:
                iButtonImageResourceID = R.drawable.more_speed_1x;
                break;
        }

        btnPlaySpeed.setBackground(saveActivity.getResources().getDrawable(iButtonImageResourceID));
    }

    /**
     * Sends a back key press and release to the activity so this button behaves like the system
     * back key.
     */
    private void clickBack() {

        KeyEvent event;
        event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        getActivity().dispatchKeyEvent(event);
        event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        getActivity().dispatchKeyEvent(event);

    }

    /**
     * Adds or removes a stored bookmark for the key. On adding, the key's seven '-'-separated
     * numbers are read as main group, sub group, section type and four table indexes;
     * "12-3-1-1-2-0-0" gives the prefix "12^3^1^1^2^0^0^" and the text of pattern sentence 2, and
     * the stored title is prefix plus text. A key with fewer than seven parts or a part that is
     * not a number throws.
     */
    private void updateChangeToBookmark(String sKeyData, int iNewMarkFlag) {

        Utilities utilities = new Utilities();
        UserDataAccess ud = new UserDataAccess(saveActivity);

        if (iNewMarkFlag == 1) {

            String sText = "";
            String sMarkCommandData = "";

            String[] sMarkItem = OtekLib.OtekStringSplit(sKeyData, "-");
            int iMainCategory = Integer.parseInt(sMarkItem[0]);
            int iSubCategory = Integer.parseInt(sMarkItem[1]);
            int iType = Integer.parseInt(sMarkItem[2]);
            int iTableID1 = Integer.parseInt(sMarkItem[3]);
            int iTableID2 = Integer.parseInt(sMarkItem[4]);
            int iTableID3 = Integer.parseInt(sMarkItem[5]);
            int iTableID4 = Integer.parseInt(sMarkItem[6]);


            sMarkCommandData = String.format("%d^%d^%d^%d^%d^%d^%d^", iMainCategory, iSubCategory, iType, iTableID1, iTableID2, iTableID3, iTableID4);

            // The index that names the item differs by section, matching how the builders make
            // keys: conversation uses the first (dialog) and fourth (sentence) table index,
            // related patterns the first, pattern sentences the second.
            switch (iType) {
                case 3:
                    sText = utilities.getConversationTextData(saveActivity, this.m_arrayDialog, iTableID1, iTableID4);
                    break;

                case 4:
                    sText = utilities.getRelatedPatternTextData(saveActivity, this.m_arrayRelatedPattern, iTableID1);
                    break;

                case 1:
                default:
                    sText = utilities.getPatternSentenceTextData(saveActivity, this.m_arrayPatternSentence, iTableID2);
                    break;
            }


            String sTitle = sMarkCommandData + sText;

            ud.addItemToBookmark(sKeyData, sTitle);
        } else {
            ud.removeItemFromBookmark(sKeyData);
        }


        // Drops the saved bookmark list selection and first visible row, since adding or removing
        // an item can move the rows they point to.
        SharedPreferences prefsPrivate = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);

        SharedPreferences.Editor prefsPrivateEditor = prefsPrivate.edit();
        prefsPrivateEditor.remove("LastBookmarkSelection");
        prefsPrivateEditor.remove("LastBookmarkFirstVisibleRow");
        prefsPrivateEditor.commit();
    }

    /**
     * Steps to the previous lesson: one row up, or the last row of the previous section; at the
     * first lesson it only shows a toast. The new lesson always opens on pattern sentences, slides
     * in from the left and sets m_bSelectedSubgroupChanged.
     */
    private void goPrevLesson() {

        int iSection = -1;
        int iRow = -1;

        if (Utilities.m_iCurSelectedRow > 0) {
            iSection = Utilities.m_iCurSelectedSection;
            iRow = Utilities.m_iCurSelectedRow - 1;
        } else if (Utilities.m_iCurSelectedSection > 0) {
            iSection = Utilities.m_iCurSelectedSection - 1;
            MainGroup mainGroup = Utilities.m_arrayMainGroup.get(iSection);
            iRow = mainGroup.arraySubGroup.size() - 1;
        }

        if (iSection != -1) {
            Utilities.m_iCurSelectedSection = iSection;
            Utilities.m_iCurSelectedRow = iRow;


            Animation animation = AnimationUtils.loadAnimation(saveActivity, R.anim.slide_in_left);
            webView.startAnimation(animation);

            loadLesson(1);
            Utilities.m_bSelectedSubgroupChanged = true;
        } else {
            Toast.makeText(saveActivity, R.string.AlreadyFirstLessonKey, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Finds the next lesson and loads it. Returns 0 after moving, -1 at the very last lesson, and
     * -2 without moving when the free version would reach a sub group whose ID is at or above
     * Utilities.m_iStartDisabledSubgroupID. For example, from the last row of section 2 out of 5
     * it moves to row 0 of section 3.
     */
    private int doGoNextLesson() {
        int iRet = 0;

        int iSection = -1;
        int iRow = -1;

        MainGroup mainGroup = Utilities.m_arrayMainGroup.get(Utilities.m_iCurSelectedSection);
        if (Utilities.m_iCurSelectedRow < mainGroup.arraySubGroup.size() - 1) {
            iSection = Utilities.m_iCurSelectedSection;
            iRow = Utilities.m_iCurSelectedRow + 1;
        } else if (Utilities.m_iCurSelectedSection < Utilities.m_arrayMainGroup.size() - 1) {
            iSection = Utilities.m_iCurSelectedSection + 1;
            iRow = 0;
        }

        if (iSection != -1) {
            iRet = 0;

            if (Utilities.m_bIsFullVersion == false) {
                MainGroup nextMainGroup = Utilities.m_arrayMainGroup.get(iSection);
                SubGroup nextSubGroup = nextMainGroup.arraySubGroup.get(iRow);

                if (nextSubGroup.iID >= Utilities.m_iStartDisabledSubgroupID) {
                    iRet = -2;
                }
            }

            if (iRet != -2) {
                Utilities.m_iCurSelectedSection = iSection;
                Utilities.m_iCurSelectedRow = iRow;

                Animation animation = AnimationUtils.loadAnimation(saveActivity, R.anim.slide_in_right);
                webView.startAnimation(animation);

                loadLesson(1);
                Utilities.m_bSelectedSubgroupChanged = true;
            }
        } else {
            iRet = -1;
        }

        return iRet;
    }

    /**
     * Offers the paid version; Buy passes "BUY_PRO_VERSION" with data "0" to the activity, which
     * must implement DataPassListener or the cast throws.
     */
    private void showBuyProVersionMessage() {

        String sMessage = saveActivity.getString(R.string.IfPurchaseNowKey);

        AlertDialog.Builder builder = new AlertDialog.Builder(saveActivity, R.style.MyAlertDialogStyle);
        builder.setMessage(sMessage);
        builder.setPositiveButton(saveActivity.getString(R.string.BuyNowKey),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        DataPassListener activity = (DataPassListener) saveActivity;
                        int iNextSubgroupID = 0;
                        activity.passData("LessonFragment", "", "BUY_PRO_VERSION", "" + iNextSubgroupID, null);
                    }
                });
        builder.setNegativeButton(saveActivity.getString(R.string.ConsiderLaterKey), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });
        builder.show();
    }

    /**
     * Turns a -2 from doGoNextLesson into a purchase offer and a -1 into a toast; 0 needs nothing
     * more.
     */
    private void goNextLesson() {

        int iResult = doGoNextLesson();
        if (iResult == -2) {
            showBuyProVersionMessage();
        } else if (iResult == -1) {
            Toast.makeText(saveActivity, R.string.AlreadyLastLessonKey, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Emptying the bodies makes each section read its data from DataAccess again the next time it
     * is shown.
     */
    private void resetWebContent() {
        m_sPatternSentenceWebContentBody = "";
        m_sConversationWebContentBody = "";
        m_sRelatedPatternWebContentBody = "";
    }

    /**
     * Loads the lesson at the current static section and row. Audio stops and the caches are
     * dropped first because the read list and data lists are about to be replaced. The sub group
     * title is split on ";;" and needs at least three parts, which form the header text; then the
     * wanted section shows, with unknown types showing pattern sentences.
     */
    private void loadLesson(int iContentType) {

        OtekLib otekLib = new OtekLib(saveActivity);
        this.stopNormalAndShadowAudioFunction();
        resetWebContent();

        if (m_bAudioPanelOpenned == true) {
            layoutAudioPanel.setVisibility(View.VISIBLE);
        } else {
            layoutAudioPanel.setVisibility(View.GONE);
        }

        Utilities utilities = new Utilities();

        layoutLoadingPanel.setVisibility(View.VISIBLE);


        m_iCurSentIndex = -1;
        arrayReadIndex.clear();


        SubGroup subGroup = Utilities.m_arrayMainGroup.get(Utilities.m_iCurSelectedSection).arraySubGroup.get(Utilities.m_iCurSelectedRow);
        DataAccess m_da = new DataAccess(saveActivity);
        m_da.readSubgroupData(subGroup.iID, m_curSubGroup);


        m_curSubGroup.iMainGroupIndex = Utilities.m_iCurSelectedSection;
        m_curSubGroup.iSubGroupIndex = Utilities.m_iCurSelectedRow;

        String sTitle = "";
        String[] sParam = OtekLib.OtekStringSplit(subGroup.sTitle, ";;");

        sTitle = String.format("%s, %s, %s", sParam[0], sParam[1], sParam[2]);

        labelTitle.setText(sTitle);

        switch (iContentType) {
            case 1:
                doClickPatternSentence();
                break;
            case 3:
                doClickConversation();
                break;
            case 4:
                doClickRelatedPattern();
                break;
            default:
                doClickPatternSentence();
        }
    }


    /**
     * Reads the bottom template and fills its two placeholders; the result ends every section
     * body.
     */
    private String getBottomTemplateHtml() {

        String string = OtekLib.getTextFromFileInResource("templates/lesson-bottom-template.htm", this.saveActivity);

        string = string.replace("%table_btn_class", "table_btn_iphone");
        string = string.replace("%image_width", kBottomTemplateImageWidth);

        return string;
    }

    /**
     * Builds the pattern sentence body: a header item "table-0-0-0-0", then one item
     * "table-1-i-0-0" per sentence with its extra words and similar patterns, then the bottom
     * template. Read entries go to the header, using the sub group ID as voice ID, and to each
     * sentence, so entry i+1 is sentence i. Data is read only when the body cache is empty.
     */
    private void showPatternSentenceSection() {

        OtekLib otekLib = new OtekLib(saveActivity);
        OtekJapaneseLib otekJapaneseLib = new OtekJapaneseLib();


        this.layoutLoadingPanel.setVisibility(View.VISIBLE);

        if (m_sPatternSentenceWebContentBody.length() <= 0) {
            DataAccess m_da = new DataAccess(saveActivity);
            m_da.readPatternSentences(m_curSubGroup.iID, m_arrayPatternSentence);
        }

        arrayReadIndex.clear();
        m_iCurSentIndex = -1;

        String sText = "";


        MainGroup mainGroup = Utilities.m_arrayMainGroup.get(m_curSubGroup.iMainGroupIndex);

        Utilities utilities = new Utilities();
        // Fills arrayKeyData and arrayBookmark for this section before the items ask
        // checkIfMarked.
        utilities.loadPatternSentenceBookmarkInfo(saveActivity, mainGroup.iID, m_curSubGroup.iID, this.m_arrayPatternSentence, this.arrayKeyData, this.arrayBookmark);


        m_sPatternSentenceWebContentBody = "";

        String sHeaderTemplate = OtekLib.getTextFromFileInResource("templates/chapter-title-template.htm", saveActivity);

        String sContentTemplate = "";
        if (m_iDisplayMode == 2) {
            sContentTemplate = OtekLib.getTextFromFileInResource("templates/pattern-sentence-no-trans-template.htm", saveActivity);
        } else {
            sContentTemplate = OtekLib.getTextFromFileInResource("templates/pattern-sentence-template.htm", saveActivity);
        }


        String sTableID = "table-0-0-0-0";
        // The second and third ";;" parts of the sub group title fill %english and %translation,
        // so the title needs at least three parts.
        String[] sTitle = OtekLib.OtekStringSplit(m_curSubGroup.sTitle, ";;");


        sText = sHeaderTemplate.replace("%tableid", sTableID);
        sText = sText.replace("%english", sTitle[1]);
        sText = sText.replace("%translation", sTitle[2]);
        sText = sText.replace("%description", utilities.addEnglishTagToOneByteSubString(m_curSubGroup.sDetail, "PATTERN_DESCRIPTION_ENG", "PATTERN_DESCRIPTION"));
        sText = sText.replace("%indicator_width", kTableIndicatorWidth);

        String sVid = String.format("%d", m_curSubGroup.iID);
        // The vid value carries arrayReadIndex.size(), the index the entry added right after will
        // get.
        sText = sText.replace("%vid", String.format("%s;%s;%d", sVid, sTableID, arrayReadIndex.size()));


        String sReadWord = String.format("%s^^%s^^%s", sVid, sTableID, sTableID);
        arrayReadIndex.add(sReadWord);

        m_sPatternSentenceWebContentBody = m_sPatternSentenceWebContentBody + sText;


        for (int i = 0; i < m_arrayPatternSentence.size(); i++) {

            if (i > 0) {
                // An empty 10px table spaces the sentences apart.
                m_sPatternSentenceWebContentBody = m_sPatternSentenceWebContentBody + "<table width=\"100%\"><tr><td height=\"" + "10px" + "\"></td></tr></table>\r\n";
            }

            PatternSentenceData patternSentence = m_arrayPatternSentence.get(i);


            sTableID = String.format("table-1-%d-0-0", i);

            sText = sContentTemplate.replace("%tableid", sTableID);

            String sEnglishSentence = patternSentence.sSentence;
            // Text between "((" and "))" is shown in brown.
            sEnglishSentence = sEnglishSentence.replace("((", "<font color=\"brown\">");
            sEnglishSentence = sEnglishSentence.replace("))", "</font>");

            sText = sText.replace("%indicator_width", kTableIndicatorWidth);

            sText = sText.replace("%english", sEnglishSentence);


            sText = sText.replace("%translation", patternSentence.sTranslation);


            sText = sText.replace("%vid", String.format("%s;%s;%d", patternSentence.sSentAudioID, sTableID, arrayReadIndex.size()));

            // Pattern sentence keys use type 1 with the sentence index as second table index; "s2"
            // marks a bookmarked item and "s1" an unmarked one in the %icontype slot.
            String sMarkID = utilities.getKeyFromIndexes(mainGroup.iID, m_curSubGroup.iID, 1, 1, i, 0, 0);
            String sValue = utilities.checkIfMarked(this.arrayKeyData, this.arrayBookmark, sMarkID) ? "s2" : "s1";
            sText = sText.replace("%datakey", sMarkID);
            sText = sText.replace("%icontype", sValue);


            sReadWord = String.format("%s^^%s^^%s", patternSentence.sSentAudioID, sTableID, sTableID);

            arrayReadIndex.add(sReadWord);


            String sWordTableText = "";
            String sSimilarPatternTableText = "";

            if (patternSentence.sWordData.length() > 0) {

                String sWordData = patternSentence.sWordData;

                // Extra words are "||"-separated, and each has "^^" columns for the word, two
                // translation parts joined by a space, and a "$$" list of related words, so four
                // columns are needed.
                String[] sWord = OtekLib.OtekStringSplit(sWordData, "||");

                String sTableTitleTemplate =
                        OtekLib.getTextFromFileInResource("templates/pattern-word-template.htm", saveActivity);

                sTableTitleTemplate = sTableTitleTemplate.replace("%indicator_width", kTableIndicatorWidth);

                String sAdditionalWordTitleText = saveActivity.getString(R.string.AdditionalWordTitleKey);
                sTableTitleTemplate = sTableTitleTemplate.replace("%additionalwordtitle", sAdditionalWordTitleText);


                for (int j = 0; j < sWord.length; j++) {

                    String sWordString = sWord[j];
                    String[] sColumn = OtekLib.OtekStringSplit(sWordString, "^^");


                    // +++  補充詞彙  +++
                    String sItemText = sTableTitleTemplate.replace("%word", sColumn[0]);
                    String sLanguageString = String.format("%s %s", sColumn[1], sColumn[2]);
                    sItemText = sItemText.replace("%translation", sLanguageString);
                    sItemText = sItemText.replace("%indicator_width", kTableIndicatorWidth);

                    sWordTableText = sWordTableText + sItemText;


                    String sAdditionalWordID = sColumn[3];
                    if (sAdditionalWordID.length() > 0) {
                        String[] sDerivateWords = OtekLib.OtekStringSplit(sAdditionalWordID, "$$");

                        String sDerivateTemplate =
                                OtekLib.getTextFromFileInResource("templates/one-line-derivative-template.htm", saveActivity);


                        // A related word starts with a tag matched without regard to case; the
                        // header is looked up and the tag's length is cut from the original text.
                        // "%Synonym large" upper-cases to "%SYNONYM LARGE", matches, and
                        // substring(8) leaves " large". A word with no known tag gets an empty
                        // header and stays in its upper-cased form.
                        int iWordTypeStringSize = 0;

                        for (int k = 0; k < sDerivateWords.length; k++) {

                            String sDerivateWord = sDerivateWords[k];
                            sDerivateWord = sDerivateWord.toUpperCase();
                            String sTitleID;

                            if (sDerivateWord.indexOf("%SYNONYM") == 0) {
                                sTitleID = saveActivity.getString(R.string.SynonymKey);
                                iWordTypeStringSize = 8;
                            } else if (sDerivateWord.indexOf("%ANTONYM") == 0) {
                                sTitleID = saveActivity.getString(R.string.AntonymKey);
                                iWordTypeStringSize = 8;
                            } else if (sDerivateWord.indexOf("%PHRASE") == 0) {
                                sTitleID = saveActivity.getString(R.string.PhraseKey);
                                iWordTypeStringSize = 7;
                            } else if (sDerivateWord.indexOf("%TENSE") == 0) {
                                sTitleID = saveActivity.getString(R.string.TenseKey);
                                iWordTypeStringSize = 6;
                            } else if (sDerivateWord.indexOf("%DERIVATIVE") == 0) {
                                sTitleID = saveActivity.getString(R.string.DerivativeKey);
                                iWordTypeStringSize = 11;
                            } else {
                                sTitleID = "";
                            }

                            if (sTitleID.length() > 0) {
                                sDerivateWord = sDerivateWords[k].substring(iWordTypeStringSize);
                            }

                            sItemText = sDerivateTemplate.replace("%header", sTitleID);
                            sItemText = sItemText.replace("%indicator_width", kTableIndicatorWidth);
                            sItemText = sItemText.replace("%text", sDerivateWord);

                            sWordTableText = sWordTableText + sItemText;
                        }
                    }
                    // --- 補充詞彙  ---
                }
            }


            if (patternSentence.sSimilarPattern.length() > 0) {

                String sSimilarPatternData = patternSentence.sSimilarPattern;


                // Similar patterns are "||"-separated pairs "english^^translation", and each needs
                // both parts.
                String[] sSimilarPattern = OtekLib.OtekStringSplit(sSimilarPatternData, "||");

                StringBuilder sSimilarPatternBuilder = new StringBuilder();
                String sTableTitleTemplate = "";

                // 依據顯示模式決定要用哪一個相似句型模板 :
                if (m_iDisplayMode == 2) {
                    sTableTitleTemplate = OtekLib.getTextFromFileInResource("templates/similar-pattern-no-trans-template.htm", this.saveActivity);
                } else {
                    sTableTitleTemplate = OtekLib.getTextFromFileInResource("templates/similar-pattern-template.htm", this.saveActivity);
                }


                sTableTitleTemplate = sTableTitleTemplate.replace("%indicator_width", kTableIndicatorWidth);
                String sSimilarPatternTitleText = saveActivity.getString(R.string.SimilarPatternTitleKey);
                sTableTitleTemplate = sTableTitleTemplate.replace("%similarpatterntitle", sSimilarPatternTitleText);


                for (int j = 0; j < sSimilarPattern.length; j++) {

                    String sSimilarPatternString = sSimilarPattern[j];
                    String[] sColumn = OtekLib.OtekStringSplit(sSimilarPatternString, "^^");

                    // +++  相似句型  +++
                    String sItemText = sTableTitleTemplate.replace("%english", sColumn[0]);
                    sItemText = sItemText.replace("%translation", sColumn[1]);

                    sSimilarPatternBuilder.append(sItemText);
                }

                sSimilarPatternTableText = sSimilarPatternBuilder.toString();
            }


            // Both slots are left empty when a sentence has no extra words or similar patterns.
            sText = sText.replace("%wordinfo", sWordTableText);
            sText = sText.replace("%similarpatterninfo", sSimilarPatternTableText);

            m_sPatternSentenceWebContentBody = m_sPatternSentenceWebContentBody + sText;
        }


        sText = getBottomTemplateHtml();

        m_sPatternSentenceWebContentBody = m_sPatternSentenceWebContentBody + sText;

        showContent();
    }


    /**
     * Builds the conversation body. Each dialog becomes one box with a source line per sentence
     * and, unless display mode is 2, a translation line; line j of sentence i in dialog x gets ID
     * "table-x-1-j-i". After each box comes a word header and the whole conversation word list
     * with IDs "table-x-99-i", so with two dialogs the words are listed and read twice.
     */
    private void showConversationSection() {

        OtekLib otekLib = new OtekLib(saveActivity);
        OtekJapaneseLib otekJapaneseLib = new OtekJapaneseLib();


        this.layoutLoadingPanel.setVisibility(View.VISIBLE);

        if (m_sConversationWebContentBody.length() <= 0) {
            DataAccess m_da = new DataAccess(saveActivity);
            m_da.readConversationDialogs(m_curSubGroup.iID, m_arrayDialog);

            // Word display option 1 is used when Utilities.m_iDispLanguage is 3, otherwise 0;
            // DataAccess decides what the option does.
            int iDisplayOption = 0;
            if (Utilities.m_iDispLanguage == 3) {
                iDisplayOption = 1;
            }

            m_da.readCoversationWords(m_curSubGroup.iID, m_arrayConversationWord, iDisplayOption);
        }

        arrayReadIndex.clear();
        m_iCurSentIndex = -1;

        String sText = "";

        MainGroup mainGroup = Utilities.m_arrayMainGroup.get(m_curSubGroup.iMainGroupIndex);


        Utilities utilities = new Utilities();
        utilities.loadConversationBookmarkInfo(saveActivity, mainGroup.iID, m_curSubGroup.iID, this.m_arrayDialog, this.arrayKeyData, this.arrayBookmark);


        m_sConversationWebContentBody = "";

        String sWebTemplate = "";

        for (int x = 0; x < m_arrayDialog.size(); x++) {

            if (x > 0) {
                m_sConversationWebContentBody = m_sConversationWebContentBody + "<table width=\"100%\"><tr><td height=\"" + "10px" + "\"></td></tr></table>\n";
            }

            DialogData dialogData = m_arrayDialog.get(x);

            m_sConversationWebContentBody = m_sConversationWebContentBody + "<table width=\"100%\" class=\"table_box\">\n" +
                    "<tr>\n" +
                    "<td height=\"10px\">\n";

            for (int i = 0; i < dialogData.arraySentence.size(); i++) {

                SentenceData sentenceData = dialogData.arraySentence.get(i);


                int iDisplayTypeCount = 0;

                // In display mode 2 only the source line (j = 0) is built for each sentence.
                if (m_iDisplayMode == 2) {
                    iDisplayTypeCount = 1;
                } else {
                    iDisplayTypeCount = 2;
                }

                for (int j = 0; j < iDisplayTypeCount; j++) {
                    String sDispText = "";
                    String sFullLineDispText = "";


                    if (j == 0) {
                        sWebTemplate = OtekLib.getTextFromFileInResource("templates/conversation-source-sentence-template.htm", this.saveActivity);
                        sFullLineDispText = OtekLib.getTextFromFileInResource("templates/conversation-no-speaker-source-sentence-template.htm", this.saveActivity);

                    } else {
                        sWebTemplate = OtekLib.getTextFromFileInResource("templates/conversation-trans-sentence-template.htm", this.saveActivity);
                        sFullLineDispText = OtekLib.getTextFromFileInResource("templates/conversation-no-speaker-trans-sentence-template.htm", this.saveActivity);
                    }

                    String sTableID = String.format("table-%d-1-%d-%d", x, j, i);


                    // A sentence with a speaker uses the template with a speaker column, one
                    // without uses the full-width template.
                    if (sentenceData.m_sSpeaker.length() > 0) {
                        sDispText = sWebTemplate.replace("%tableid", sTableID);
                    } else {
                        sDispText = sFullLineDispText.replace("%tableid", sTableID);
                    }

                    sDispText = sDispText.replace("%indicator_width", kTableIndicatorWidth);


                    String sTitle = sentenceData.m_sSpeaker;

                    // The speaker field holds "^^"-separated names and needs four parts when
                    // present; the source line takes part 3.
                    String[] sSpeaker = OtekLib.OtekStringSplit(sTitle, "^^");
                    if (j == 0) {
                        if (sentenceData.m_sSpeaker.length() > 0) {
                            sTitle = sSpeaker[3];
                        } else {
                            sTitle = "";
                        }

                        String sEnglishSentence = sentenceData.m_sEngName;
                        sEnglishSentence = sEnglishSentence.replace("((", "<font color=\"brown\">");
                        sEnglishSentence = sEnglishSentence.replace("))", "</font>");

                        sText = sDispText.replace("%speaker", sTitle);
                        sText = sText.replace("%sentence", sEnglishSentence);
                        sText = sText.replace("%vid", String.format("%s;%s;%d", sentenceData.m_sEngAudioID, sTableID, arrayReadIndex.size()));
                    } else {

                        String sTransSentence;

                        // For translations Utilities.iDisplayLanguage picks the name part and the
                        // sentence field together: 3 uses part 1 and m_sSChName, 4 uses part 2 and
                        // m_sJpnName, and any other value part 0 and m_sTChName.
                        switch (Utilities.iDisplayLanguage) {
                            case 3: {
                                sTitle = sentenceData.m_sSpeaker.length() > 0 ? sSpeaker[1] : "";
                                sTransSentence = sentenceData.m_sSChName;
                            }
                            break;

                            case 4: {
                                sTitle = sentenceData.m_sSpeaker.length() > 0 ? sSpeaker[2] : "";
                                sTransSentence = sentenceData.m_sJpnName;
                            }
                            break;

                            default: {
                                sTitle = sentenceData.m_sSpeaker.length() > 0 ? sSpeaker[0] : "";
                                sTransSentence = sentenceData.m_sTChName;
                            }
                            break;
                        }

                        sTransSentence = sTransSentence.replace("((", "<font color=\"brown\">");
                        sTransSentence = sTransSentence.replace("))", "</font>");

                        sText = sDispText.replace("%speaker", sTitle);
                        sText = sText.replace("%sentence", sTransSentence);
                    }


                    // Only source lines carry a bookmark key, of type 3 with the dialog index and
                    // the sentence index; translation lines get no %datakey.
                    if (j == 0) {
                        String sDataKey = utilities.getKeyFromIndexes(mainGroup.iID, m_curSubGroup.iID, 3, x, 1, j, i);
                        boolean bBookmarkStatus = utilities.checkIfMarked(this.arrayKeyData, this.arrayBookmark, sDataKey);

                        String sBookmarkMark = "s1";
                        if (bBookmarkStatus == true) {
                            sBookmarkMark = "s2";
                        }
                        sText = sText.replace("%datakey", sDataKey);
                        sText = sText.replace("%icontype", sBookmarkMark);
                    }


                    m_sConversationWebContentBody = m_sConversationWebContentBody + sText;


                    // A source line without a speaker is shown but gets no read entry, and
                    // translation lines never get one.
                    if (j == 0) {
                        if (sentenceData.m_sSpeaker.length() > 0) {
                            String sReadWord = String.format("%s^^%s^^%s", sentenceData.m_sEngAudioID, sTableID, sTableID);
                            arrayReadIndex.add(sReadWord);
                        }
                    }
                }
            }


            m_sConversationWebContentBody = m_sConversationWebContentBody + "</td>\n</tr>\n</table>\n";


            sWebTemplate = OtekLib.getTextFromFileInResource("templates/conversation-word-header-template.htm", this.saveActivity);

            String sWordTitleText = saveActivity.getString(R.string.AdditionalWordTitleKey);
            sWebTemplate = sWebTemplate.replace("%header", sWordTitleText);


            m_sConversationWebContentBody = m_sConversationWebContentBody + sWebTemplate;

            //+++  補充詞彙  +++
            sWebTemplate = OtekLib.getTextFromFileInResource("templates/conversation-word-template.htm", this.saveActivity);
            // Every word gets a read entry with its sound ID, and its vid carries that entry's
            // index.
            for (int i = 0; i < m_arrayConversationWord.size(); i++) {

                WordData wordData = m_arrayConversationWord.get(i);

                String sTableID = String.format("table-%d-99-%d", x, i);

                sText = sWebTemplate.replace("%tableid", sTableID);
                sText = sText.replace("%indicator_width", kTableIndicatorWidth);

                sText = sText.replace("%word", wordData.sWord);

                sText = sText.replace("%phonet", wordData.sPronounciation);
                sText = sText.replace("%translation", wordData.sTranslation);
                sText = sText.replace("%vid", String.format("%s;%s;%d", wordData.sWordSound, sTableID, arrayReadIndex.size()));


                String sReadWord = String.format("%s^^%s^^%s", wordData.sWordSound, sTableID, sTableID);
                arrayReadIndex.add(sReadWord);

                m_sConversationWebContentBody = m_sConversationWebContentBody + sText;
            }
        }


        sText = getBottomTemplateHtml();

        m_sConversationWebContentBody = m_sConversationWebContentBody + sText;

        showContent();
    }


    /**
     * Builds the related pattern body: one box per pattern with ID "table-i-0-0-0", using the
     * description template when a description exists, plus an example line "table-i-1-0-0" when
     * examples exist. No item gets a read entry or a %datakey, so the read buttons find an empty
     * list in this section.
     */
    private void showRelatedPatternSection() {

        OtekLib otekLib = new OtekLib(saveActivity);
        OtekJapaneseLib otekJapaneseLib = new OtekJapaneseLib();


        this.layoutLoadingPanel.setVisibility(View.VISIBLE);

        if (m_sRelatedPatternWebContentBody.length() <= 0) {
            DataAccess m_da = new DataAccess(saveActivity);
            m_da.readRelatedPatterns(m_curSubGroup.iID, m_arrayRelatedPattern);
        }

        arrayReadIndex.clear();
        m_iCurSentIndex = -1;

        String sText = "";


        MainGroup mainGroup = Utilities.m_arrayMainGroup.get(m_curSubGroup.iMainGroupIndex);

        Utilities utilities = new Utilities();
        utilities.loadRelatedPatternBookmarkInfo(saveActivity, mainGroup.iID, m_curSubGroup.iID, this.m_arrayRelatedPattern, this.arrayKeyData, this.arrayBookmark);


        m_sRelatedPatternWebContentBody = "";

        String sContentTemplate = "";
        if (m_iDisplayMode == 2) {
            sContentTemplate = OtekLib.getTextFromFileInResource("templates/relatedpattern-example-no-trans-template.htm", this.saveActivity);
        } else {
            sContentTemplate = OtekLib.getTextFromFileInResource("templates/relatedpattern-example-template.htm", this.saveActivity);
        }

        String sContentTemplatePattern = OtekLib.getTextFromFileInResource("templates/relatedpattern-template.htm", this.saveActivity);

        String sContentTemplatePatternDescription = OtekLib.getTextFromFileInResource("templates/relatedpattern-with-desc-template.htm", this.saveActivity);


        for (int i = 0; i < m_arrayRelatedPattern.size(); i++) {

            m_sRelatedPatternWebContentBody = m_sRelatedPatternWebContentBody + "<table width=\"100%\" class=\"table_box\">\n<tr>\n<td>\n";


            RelatedPattern relatedPatternData = m_arrayRelatedPattern.get(i);

            String sTableID = String.format("table-%d-0-0-0", i);

            String sPatternText = "";
            if (relatedPatternData.sDescription.length() > 0) {
                sPatternText = sContentTemplatePatternDescription.replace("%tableid", sTableID);
            } else {
                sPatternText = sContentTemplatePattern.replace("%tableid", sTableID);
            }

            sPatternText = sPatternText.replace("%indicator_width", kTableIndicatorWidth);
            sPatternText = sPatternText.replace("%pattern", relatedPatternData.sPattern);
            sPatternText = sPatternText.replace("%translation", relatedPatternData.sTranslation);
            sPatternText = sPatternText.replace("%description", utilities.addEnglishTagToOneByteSubString(relatedPatternData.sDescription, "PATTERN_DESCRIPTION_ENG", "PATTERN_DESCRIPTION"));


            m_sRelatedPatternWebContentBody = m_sRelatedPatternWebContentBody + sPatternText;


            if (relatedPatternData.sExamples.length() > 0) {

                sTableID = String.format("table-%d-1-0-0", i);

                String sExampleData = relatedPatternData.sExamples;

                // The example field is "english^^translation"; a missing translation leaves its
                // slot empty.
                String[] sExamples = OtekLib.OtekStringSplit(sExampleData, "^^");

                sText = sContentTemplate.replace("%tableid", sTableID);
                sText = sText.replace("%indicator_width", kTableIndicatorWidth);

                sText = sText.replace("%english", sExamples[0]);

                if (sExamples.length > 1) {
                    sText = sText.replace("%translation", sExamples[1]);
                } else {
                    sText = sText.replace("%translation", "");
                }

                m_sRelatedPatternWebContentBody = m_sRelatedPatternWebContentBody + sText;
            }


            m_sRelatedPatternWebContentBody = m_sRelatedPatternWebContentBody + "</td>\n</tr>\n</table>\n";
        }


        String sBody = getBottomTemplateHtml();

        m_sRelatedPatternWebContentBody = m_sRelatedPatternWebContentBody + sBody;

        showContent();
    }

    /**
     * Selects the tab, applies the stored audio panel state and shows the section; m_iContentType
     * is set before building because showContent picks the body by it.
     */
    private void doClickPatternSentence() {
        this.btnPatternSentence.setSelected(true);

        this.btnConversation.setSelected(false);
        this.btnRelatedPattern.setSelected(false);


        if (m_bAudioPanelOpenned == true) {
            layoutAudioPanel.setVisibility(View.VISIBLE);
        } else {
            layoutAudioPanel.setVisibility(View.GONE);
        }


        m_iContentType = 1;
        showPatternSentenceSection();
    }

    private void doClickConversation() {

        this.btnPatternSentence.setSelected(false);
        this.btnConversation.setSelected(true);

        this.btnRelatedPattern.setSelected(false);


        if (m_bAudioPanelOpenned == true) {
            layoutAudioPanel.setVisibility(View.VISIBLE);
        } else {
            layoutAudioPanel.setVisibility(View.GONE);
        }


        m_iContentType = 3;
        showConversationSection();
    }

    /**
     * Related patterns have nothing to read, so the audio panel is hidden whatever the stored
     * state.
     */
    private void doClickRelatedPattern() {
        this.btnPatternSentence.setSelected(false);

        this.btnConversation.setSelected(false);
        this.btnRelatedPattern.setSelected(true);


        layoutAudioPanel.setVisibility(View.GONE);


        m_iContentType = 4;
        showRelatedPatternSection();
    }

    /**
     * Joins the generated head (page width, font size code and margins), the body of the current
     * section and the closing tags. The asset base URL lets relative references in the page
     * resolve to the app's assets.
     */
    private void showContent() {

        OtekLib otekLib = new OtekLib(saveActivity);

        String sHtml = otekLib.CreateHtmlHead(saveActivity, m_iMainLayoutWidth,
                -1, Utilities.m_iFontSize, kWebContentLeftMargin, kWebContentLeftMargin, kWebContentTopMargin, kWebContentBottomMargin,
                "templates/header-template.htm", "contentstyle", "dictionary_bkground.png", "");


        StringBuilder stringBuffer = new StringBuilder("");

        stringBuffer.append(sHtml);

        switch (m_iContentType) {
            case 3:
                stringBuffer.append(m_sConversationWebContentBody);
                break;


            case 4:
                stringBuffer.append(m_sRelatedPatternWebContentBody);
                break;


            case 1:
            default:
                stringBuffer.append(m_sPatternSentenceWebContentBody);
                break;
        }

        stringBuffer.append("</body></html>");
        String html = stringBuffer.toString();


        webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);

    }

    /**
     * Keeps the activity for later callbacks; onCreateView already depends on it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.saveActivity = activity;
    }

    /**
     * Hides every indicator through the page's hideindicator(), then shows the one named
     * "indicator-" plus the ID, for example "indicator-table-1-2-0-0".
     */
    private void highlightSentence(String sID) {

        String sIndicatorID = String.format("indicator-%s", sID);

        String url = "javascript:hideindicator();";
        webView.loadUrl(url);

        url = "javascript:showindicator('" + sIndicatorID + "');";
        webView.loadUrl(url);
    }


    /**
     * Calls the page's scrollToTable() with the table ID as both of its first two arguments and
     * the mode as third; every caller passes mode 0.
     */
    private void scrollToTable(String sTableID, int iMode) {
        String url = String.format("javascript:scrollToTable(\"%s\", \"%s\", %d)", sTableID, sTableID, iMode);
        webView.loadUrl(url);
    }

    /**
     * Writes the audio for a voice ID to one fixed file and hands it to Utilities with the delay;
     * each call replaces the file, so only the last prepared item can play. Returns the file's
     * full path under Utilities.FILE_PATH.
     */
    private String readAndSetVoiceFile(String sVoiceID, long lDelayTime) {

        String sVoiceFileName = "word_audio_file.mp3";

        DataAccess dataAccess = new DataAccess(saveActivity);
        dataAccess.getVoiceData(sVoiceID, sVoiceFileName);
        Utilities.setVoiceFile(saveActivity, sVoiceFileName, true, lDelayTime);

        return Utilities.FILE_PATH + sVoiceFileName;
    }

    /**
     * Sets the prompt text and width and shows it; hiding is left to the callers.
     */
    private void showPrompt(String sText) {
        labelPrompt.setText(sText);


        // 調整抬頭最大和最小尺寸 :
        Rect rectText = new Rect();
        labelPrompt.getPaint().getTextBounds(labelPrompt.getText().toString(), 0, labelPrompt.getText().length(), rectText);

        // The label is never narrower than kMinimumPromptLabelWidth, which is in dp; the text
        // width is already in px.
        int iWidth = OtekLib.convDpToPx(saveActivity, kMinimumPromptLabelWidth);
        // Text wider than the minimum widens the label to its measured width.
        if (rectText.width() > iWidth) {
            iWidth = rectText.width();
        }

        labelPrompt.setWidth(iWidth);


        labelPrompt.setVisibility(View.VISIBLE);
    }

    /**
     * Starts a read-all at m_iCurSentIndex, reset to 0 when outside the list, after stopping other
     * audio and marking the first item. With background play and a service, the service gets the
     * list, start index, loop flag and this fragment as listener; otherwise the fragment prepares
     * the file and plays it after 500 ms, or 700 ms for any speed code other than 1. The screen
     * stays on until stopAllAudioActions clears the flag. An empty list does nothing.
     */
    private void doReadAll() {

        if (arrayReadIndex.size() <= 0) {
            return;
        }


        if (m_iCurSentIndex < 0 || m_iCurSentIndex >= arrayReadIndex.size()) {
            m_iCurSentIndex = 0;
        }

        stopAllAudioActions(true);

        btnReadAll.setBackground(saveActivity.getResources().getDrawable(R.drawable.normal_stop_ipad));

        String sReadingItem = arrayReadIndex.get(m_iCurSentIndex);

        String[] sTmp = OtekLib.OtekStringSplit(sReadingItem, "^^");
        String sReadingVoiceID = sTmp[0];
        String sHighlightID = "";
        String sScrollTableID = "";

        if (sTmp.length > 1) {
            sHighlightID = sTmp[1];
        }
        if (sTmp.length > 2) {
            sScrollTableID = sTmp[2];
        }

        if (sHighlightID.length() > 0) {
            highlightSentence(sHighlightID);
        }

        if (sScrollTableID.length() > 0) {
            scrollToTable(sScrollTableID, 0);
        }


        if (Utilities.m_bBackgroundPlay == true && Utilities.playMusicService != null) {

            // The copy keeps the service's list intact when a section rebuild clears
            // arrayReadIndex.
            Utilities.playMusicService.setArrayList(new ArrayList<>(arrayReadIndex), 0, m_iCurSentIndex, m_bPlayLoop, this);
        } else {

            long lDelayTime = 500;

            m_nNextReadIndex = m_iCurSentIndex;
            readAndSetVoiceFile(sReadingVoiceID, lDelayTime);


            // 慢速時延遲時間改變為 700ms
            if (Utilities.m_iReadSpeed != 1) {
                lDelayTime = 700;
            }

            if (mDelayedReadHandler != null) {
                mDelayedReadHandler.removeCallbacks(delayedRead);
                mDelayedReadHandler = null;
            }

            mDelayedReadHandler = new Handler();
            mDelayedReadHandler.postDelayed(delayedRead, lDelayTime);
        }


        // Keep screen ON
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        m_iNormalModeReadAudioType = 2;
    }

    /**
     * Read-all button: stops a running read-all, otherwise starts one. Starting from the last item
     * wraps to the first; with 5 items, index 4 restarts at 0, while index 2 continues from item
     * 2.
     */
    private void doClickReadAll() {

        if (m_iNormalModeReadAudioType == 2) {
            stopAllAudioActions(true);
        } else {
            stopAllAudioActions(true);

            if (m_iCurSentIndex >= arrayReadIndex.size() - 1) {
                m_iCurSentIndex = 0;
            }

            doReadAll();
        }
    }

    /**
     * Stops everything of shadowing mode: the prompt timer, the seconds timer, a pending start of
     * the mode, a pending delayed play, playback and recording, and resets the three buttons. It
     * returns early when there is no activity or window. m_iShadowModeStatus is left as is, so
     * callers that want no follow-up set it to 0 themselves.
     */
    private void stopAllShadowAudioActions() {

        if (getActivity() == null) {
            return;
        }

        if (getActivity().getWindow() == null) {
            return;
        }

        if (mDelayedHidePromptHandler != null) {
            mDelayedHidePromptHandler.removeCallbacks(delayedHidePrompt);
            mDelayedHidePromptHandler = null;
        }
        if (updateTimerHandler != null) {
            updateTimerHandler.removeCallbacks(updateTimerThread);
            updateTimerHandler = null;
        }
        if (mDelayedEnterShadowModeHandler != null) {
            mDelayedEnterShadowModeHandler.removeCallbacks(delayedEnterShadowMode);
            mDelayedEnterShadowModeHandler = null;
        }
        if (mDelayedReadHandler != null) {
            mDelayedReadHandler.removeCallbacks(delayedRead);
            mDelayedReadHandler = null;
        }

        Utilities.stopAudio();
        Utilities.StopRecord();

        labelPrompt.setVisibility(View.INVISIBLE);

        btnPlayOriginal.setBackground(saveActivity.getResources().getDrawable(R.drawable.shadow_play_original_ipad));
        btnPlayRecord.setBackground(saveActivity.getResources().getDrawable(R.drawable.shadow_play_record_ipad));
        btnRecord.setBackground(saveActivity.getResources().getDrawable(R.drawable.shadow_record_ipad));

        m_iShadowModePlayAudioType = 0;
    }

    /**
     * Stops normal-mode reading and clears its state: the keep-screen-on flag, pending plays and
     * read-all restarts, the counters and m_nNextReadIndex. bByUser true also stops the background
     * service; onPause is the only caller that passes false. It returns early without activity or
     * window, and the button check covers calls before findViews.
     */
    private void stopAllAudioActions(boolean bByUser) {

        if (getActivity() == null) {
            return;
        }

        if (getActivity().getWindow() == null) {
            return;
        }


        // Now, user can leave screen turn off automatically
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        if (mDelayedReadHandler != null) {
            mDelayedReadHandler.removeCallbacks(delayedRead);
            mDelayedReadHandler = null;
        }

        if (mDelayedReadAllHandler != null) {
            mDelayedReadAllHandler.removeCallbacks(delayedReadAll);
            mDelayedReadAllHandler = null;
        }

        if (bByUser == true) {
            if (Utilities.playMusicService != null) {
                Utilities.playMusicService.stopAllAudioActions();
            }
        }

        Utilities.stopAudio();


        m_iNormalModeReadAudioType = 0;
        m_nNextReadIndex = -1;
        m_iWordSentReadingTimes = 0;
        m_iUnitReadintTimes = 0;

        if (btnRead != null) {
            btnRead.setBackground(saveActivity.getResources().getDrawable(R.drawable.normal_read_ipad));
            btnReadAll.setBackground(saveActivity.getResources().getDrawable(R.drawable.normal_read_all_ipad));
        }
    }

    /**
     * Stops whichever mode is active, and in shadowing mode also returns to the normal view; it
     * does nothing without an activity window or before findViews.
     */
    private void stopNormalAndShadowAudioFunction() {

        if (getActivity() == null) {
            return;
        }

        if (getActivity().getWindow() == null) {
            return;
        }

        if (shadowingModeView == null) {
            return;
        }


        if (shadowingModeView.getVisibility() != View.VISIBLE) {
            this.stopAllAudioActions(true);
        } else {
            stopAllShadowAudioActions();
            normalModeView.setVisibility(View.VISIBLE);
            shadowingModeView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Plays the original of the current item in shadowing mode: highlight, scroll, immediate play
     * and the seconds prompt. The argument sets the next status: 1 gives 2 (record next), 4 gives
     * 5 (recording next), any other gives 6 (nothing next). An empty list does nothing.
     */
    private void doPlayOriginal(int iNextStatusType) {

        if (arrayReadIndex.size() <= 0) {
            return;
        }


        if (m_iCurSentIndex < 0 || m_iCurSentIndex >= arrayReadIndex.size()) {
            m_iCurSentIndex = 0;
        }

        String sReadingItem = arrayReadIndex.get(m_iCurSentIndex);

        String[] sTmp = OtekLib.OtekStringSplit(sReadingItem, "^^");
        String sReadingVoiceID = sTmp[0];
        String sHighlightID = "";
        String sScrollTableID = "";

        if (sTmp.length > 1) {
            sHighlightID = sTmp[1];
        }
        if (sTmp.length > 2) {
            sScrollTableID = sTmp[2];
        }

        if (sHighlightID.length() > 0) {
            highlightSentence(sHighlightID);
        }

        if (sScrollTableID.length() > 0) {
            scrollToTable(sScrollTableID, 0);
        }

        long lDelayTime = 500;
        readAndSetVoiceFile(sReadingVoiceID, lDelayTime);

        Utilities.setAudioCompletionListener(finishPlaying);
        Utilities.playAudio();

        btnPlayOriginal.setBackground(saveActivity.getResources().getDrawable(R.drawable.normal_stop_ipad));
        m_iShadowModePlayAudioType = 1;


        m_iRecordTime = 0;

        String sTitle = getResources().getString(R.string.PlayOriginalAudioKey);
        String sMessage = String.format("%s %d:%02d", sTitle, (m_iRecordTime / 60), m_iRecordTime % 60);
        showPrompt(sMessage);

        if (updateTimerHandler != null) {
            updateTimerHandler.removeCallbacks(updateTimerThread);
            updateTimerHandler = null;
        }
        m_iUpdateTimerType = 1;
        updateTimerHandler = new Handler();
        updateTimerHandler.postDelayed(updateTimerThread, 1000);


        if (iNextStatusType == 1) {
            m_iShadowModeStatus = 2;
        } else if (iNextStatusType == 4) {
            m_iShadowModeStatus = 5;
        } else {
            m_iShadowModeStatus = 6;
        }
    }

    /**
     * Plays the fixed recording file after 500 ms through delayedRead, with the seconds prompt;
     * when setVoiceFile returns false only a toast shows. Arguments 3 and 5 set status 4 (original
     * next), any other sets 7 (nothing next).
     */
    private void doPlayRecorded(int iNextStatusType) {

        if (Utilities.setVoiceFile(this.getActivity(), "recorded_word_file.caf", false) == true) {

            Utilities.setAudioCompletionListener(finishPlaying);

            if (mDelayedReadHandler != null) {
                mDelayedReadHandler.removeCallbacks(delayedRead);
                mDelayedReadHandler = null;
            }
            mDelayedReadHandler = new Handler();
            mDelayedReadHandler.postDelayed(delayedRead, 500);

            m_iShadowModePlayAudioType = 2;
            btnPlayRecord.setBackground(saveActivity.getResources().getDrawable(R.drawable.normal_stop_ipad));


            m_iRecordTime = 0;

            String sTitle = getResources().getString(R.string.PlayRecordAudioKey);
            String sMessage = String.format("%s %d:%02d", sTitle, (m_iRecordTime / 60), m_iRecordTime % 60);
            showPrompt(sMessage);

            if (updateTimerHandler != null) {
                updateTimerHandler.removeCallbacks(updateTimerThread);
                updateTimerHandler = null;
            }
            m_iUpdateTimerType = 2;
            updateTimerHandler = new Handler();
            updateTimerHandler.postDelayed(updateTimerThread, 1000);


            if (iNextStatusType == 3) {
                m_iShadowModeStatus = 4;
            } else if (iNextStatusType == 5) {
                m_iShadowModeStatus = 4;
            } else {
                m_iShadowModeStatus = 7;
            }

        } else {
            Toast.makeText(this.getActivity(), getResources().getString(R.string.NoRecordedFileKey), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Switches to shadowing mode, shows the opening prompt for two seconds and starts the first
     * cycle three seconds later, after the prompt is gone.
     */
    private void doEnterShadowMode() {

        normalModeView.setVisibility(View.INVISIBLE);
        shadowingModeView.setVisibility(View.VISIBLE);


        showPrompt(getResources().getString(R.string.OpenShadowModeKey));

        if (mDelayedHidePromptHandler != null) {
            mDelayedHidePromptHandler.removeCallbacks(delayedHidePrompt);
            mDelayedHidePromptHandler = null;
        }
        mDelayedHidePromptHandler = new Handler();
        mDelayedHidePromptHandler.postDelayed(delayedHidePrompt, 2000);


        mDelayedEnterShadowModeHandler = new Handler();
        mDelayedEnterShadowModeHandler.postDelayed(delayedEnterShadowMode, 3000);
    }

    /**
     * Read button: stops a running single read, otherwise reads the current item once, using item
     * 0 when the index is outside the list. Like doReadAll it plays after 500 ms, or 700 ms for
     * any speed code other than 1; with loop play on, finishPlaying repeats it.
     */
    private void doClickReadCurSentence() {

        if (m_iNormalModeReadAudioType == 1) {
            stopAllAudioActions(true);
            return;
        } else {
            if (this.arrayReadIndex.size() <= 0) {
                return;
            }

            stopAllAudioActions(true);

            if (m_iCurSentIndex < 0 || m_iCurSentIndex >= arrayReadIndex.size()) {
                m_iCurSentIndex = 0;
            }

            String sReadingItem = arrayReadIndex.get(m_iCurSentIndex);

            String[] sTmp = OtekLib.OtekStringSplit(sReadingItem, "^^");
            String sReadingVoiceID = sTmp[0];
            String sHighlightID = "";
            String sScrollTableID = "";

            if (sTmp.length > 1) {
                sHighlightID = sTmp[1];
            }
            if (sTmp.length > 2) {
                sScrollTableID = sTmp[2];
            }

            if (sHighlightID.length() > 0) {
                highlightSentence(sHighlightID);
            }

            if (sScrollTableID.length() > 0) {
                scrollToTable(sScrollTableID, 0);
            }


            long lDelayTime = 500;
            readAndSetVoiceFile(sReadingVoiceID, lDelayTime);


            // 慢速時延遲時間改變為 700ms
            if (Utilities.m_iReadSpeed != 1) {
                lDelayTime = 700;
            }


            if (mDelayedReadHandler != null) {
                mDelayedReadHandler.removeCallbacks(delayedRead);
                mDelayedReadHandler = null;
            }

            mDelayedReadHandler = new Handler();
            mDelayedReadHandler.postDelayed(delayedRead, lDelayTime);


            btnRead.setBackground(saveActivity.getResources().getDrawable(R.drawable.normal_stop_ipad));
            m_iNormalModeReadAudioType = 1;
        }
    }

    /**
     * Record button in shadowing mode. While recording it stops, hides the prompt and plays the
     * recording back with doPlayRecorded(3), so the original follows. Otherwise it stops all
     * shadow audio and starts recording to the file doPlayRecorded reads, with the seconds prompt.
     * The seconds timer is cancelled first in both cases.
     */
    private void doClickRecord() {

        if (updateTimerHandler != null) {
            updateTimerHandler.removeCallbacks(updateTimerThread);
            updateTimerHandler = null;
        }

        int imgResource = 0;

        if (Utilities.isRecording == true) {
            Utilities.StopRecord();
            labelPrompt.setVisibility(View.INVISIBLE);

            imgResource = R.drawable.shadow_record_ipad;
            doPlayRecorded(3);
        } else {
            stopAllShadowAudioActions();
            Utilities.RecordMyVoice(getActivity(), "recorded_word_file.caf");


            imgResource = R.drawable.shadow_stop_record_ipad;


            m_iRecordTime = 0;

            String sTitle = getResources().getString(R.string.RecordingAudioKey);
            String sMessage = String.format("%s %d:%02d", sTitle, (m_iRecordTime / 60), m_iRecordTime % 60);
            showPrompt(sMessage);

            if (updateTimerHandler != null) {
                updateTimerHandler.removeCallbacks(updateTimerThread);
                updateTimerHandler = null;
            }
            m_iUpdateTimerType = 3;
            updateTimerHandler = new Handler();
            updateTimerHandler.postDelayed(updateTimerThread, 1000);

        }


        btnRecord.setBackground(saveActivity.getResources().getDrawable(imgResource));
    }

    /**
     * Enters shadowing mode after stopping normal reading; with nothing to read it stays in normal
     * mode.
     */
    private void doChangeMode() {
        stopAllAudioActions(true);

        if (this.arrayReadIndex.size() <= 0) {
            return;
        }

        doEnterShadowMode();
    }


    /**
     * Not cancelable, so the back key and taps outside do not close the dialog; only its two
     * buttons do.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        new AlertDialog.Builder(saveActivity, R.style.MyAlertDialogStyle)
                .setMessage(message)
                .setPositiveButton(R.string.OkKey, okListener)
                .setNegativeButton(R.string.CancelKey, cancelListener)
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Enters shadowing mode once RECORD_AUDIO is granted for request 222; an empty result, as
     * Android gives for an interrupted request, or a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        final int REQUEST_CODE_ASK_RECORD_AUDIO_PERMISSIONS = 222;

        switch (requestCode) {
            case REQUEST_CODE_ASK_RECORD_AUDIO_PERMISSIONS: {
                if (grantResults.length > 0) {
                    // permission denied: nothing more to do
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }

                    doChangeMode();
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Offers to buy the dictionary package named in Utilities when a lookup of selected text
     * fails.
     */
    private void showBuyTranswhizMessage() {

        String sMessage = saveActivity.getString(R.string.IfPurchaseTranswhizNowKey);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);

        builder.setMessage(sMessage);
        builder.setPositiveButton(saveActivity.getString(R.string.BuyNowKey),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        OtekLib otekLib = new OtekLib(saveActivity);
                        otekLib.purchaseFullVersion(saveActivity, Utilities.m_sTranswhizPackageName);
                    }
                });
        builder.setNegativeButton(saveActivity.getString(R.string.ConsiderLaterKey), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });
        builder.show();
    }

    /**
     * Handles three actions. "HighlighAndScrollToTable" marks an item and takes its index, and
     * needs the extras WordID, TableID and ReadIndex. "OnCompletionListener" continues with the
     * same section and lesson chain finishPlaying uses after a finished read-all. "getSelectText"
     * looks up the page's selected text.
     */
    @Override
    public void passData(String from, String to, String action, String data, Bundle extra) {

        if (action.equals("HighlighAndScrollToTable")) {

            String sHighlightID = extra.getString("WordID");
            String sScrollTableID = extra.getString("TableID");

            this.m_iCurSentIndex = extra.getInt("ReadIndex");

            if (sHighlightID.length() > 0) {
                highlightSentence(sHighlightID);
            }

            if (sScrollTableID.length() > 0) {
                scrollToTable(sScrollTableID, 0);
            }
        }

        if (action.equals("OnCompletionListener")) {

            // Stops first so the read state is 0 and the delayed doClickReadAll starts reading in
            // the new section or lesson.
            stopAllAudioActions(true);

            if (m_iContentType == 1) {
                doClickConversation();

                if (mDelayedReadAllHandler != null) {
                    mDelayedReadAllHandler.removeCallbacks(delayedReadAll);
                    mDelayedReadAllHandler = null;
                }
                mDelayedReadAllHandler = new Handler();
                mDelayedReadAllHandler.postDelayed(delayedReadAll, Utilities.m_readAllTimeDelay + 500);
            } else {

                if (Utilities.m_bAutoRecyclePlay == true) {
                    doClickPatternSentence();

                    if (mDelayedReadAllHandler != null) {
                        mDelayedReadAllHandler.removeCallbacks(delayedReadAll);
                        mDelayedReadAllHandler = null;
                    }
                    mDelayedReadAllHandler = new Handler();
                    mDelayedReadAllHandler.postDelayed(delayedReadAll, Utilities.m_readAllTimeDelay + 500);
                } else {

                    if (Utilities.m_bAutoPlayNext == true) {

                        // 自動播放下一章的功能 :
                        int iRet = doGoNextLesson();
                        if (iRet == 0) {

                            if (mDelayedReadAllHandler != null) {
                                mDelayedReadAllHandler.removeCallbacks(delayedReadAll);
                                mDelayedReadAllHandler = null;
                            }
                            mDelayedReadAllHandler = new Handler();
                            mDelayedReadAllHandler.postDelayed(delayedReadAll, Utilities.m_readAllTimeDelay + 500);
                        }
                    }
                }
            }
        }

        if (action.equals("getSelectText")) {

            if (this.webView != null) {
                this.webView.getSettings().setJavaScriptEnabled(true);


                // evaluateJavascript gives the result as a JSON string, so the selection hello
                // arrives as "\"hello\"" and the quotes are cut off; an empty selection ends up
                // empty and is skipped.
                this.webView.evaluateJavascript("(function(){return window.getSelection().toString()})()",
                        new ValueCallback<String>() {

                            @Override
                            public void onReceiveValue(String value) {
                                if (value != null && value.length() > 0) {
                                    String sText = value.trim();

                                    char heading = sText.charAt(0);
                                    if (heading == '\"') {
                                        sText = sText.substring(1);
                                    }

                                    char ending = sText.charAt(sText.length() - 1);
                                    if (ending == '\"') {
                                        sText = sText.substring(0, sText.length() - 1);
                                    }

                                    if (sText.length() > 0) {
                                        int iLangDirection = 1;

                                        // The direction code depends on the first character and
                                        // the display language: a character at or above 128 gives
                                        // 4 when Utilities.iDisplayLanguage is 3, else 3; a lower
                                        // one gives 2 when it is 3, else 1. A false result shows
                                        // the purchase offer.
                                        char ch = sText.charAt(0);
                                        if (ch >= 128) {
                                            if (Utilities.iDisplayLanguage == 3) {
                                                iLangDirection = 4;
                                            } else {
                                                iLangDirection = 3;
                                            }
                                        } else {
                                            if (Utilities.iDisplayLanguage == 3) {
                                                iLangDirection = 2;
                                            }
                                        }

                                        Utilities utilities = new Utilities();
                                        boolean result = utilities.CallTranswhizDict(saveActivity, sText, iLangDirection);
                                        if (!result) {
                                            showBuyTranswhizMessage();
                                        }
                                    }
                                }
                            }
                        });
            }
        }
    }

    private String getLessonTitleHtml(int mainIndex, int index, String str, int iTemplateType) {
        return "";
    }

    /**
     * Carries a table ID so a scroll can be posted with a delay, as onPageFinished does.
     */
    class ScrollToTableRunnable implements Runnable {

        private String sTableID;

        public ScrollToTableRunnable(String sTableID) {
            this.sTableID = sTableID;
        }

        @Override
        public void run() {
            scrollToTable(this.sTableID, 0);
        }
    }
}
