/*
 * Shows one lesson at a time on a tablet: a sticky-header lesson index that is docked in landscape
 * and opened as a dialog in portrait, and a WebView. The WebView's HTML is assembled from asset
 * templates for the pattern-sentence, conversation or related-pattern section. Each section build
 * also fills arrayReadIndex, the ordered "audioID^^highlightID^^tableID" list that every audio
 * path walks by m_iCurSentIndex; the same position is written into each "vid:" link, which the
 * page sends back through shouldOverrideUrlLoading. Normal mode reads one entry, or all of them
 * under the repeat, loop and auto-continue rules in finishPlaying, while shadow mode chains
 * original playback, recording and recorded playback. The lesson choice, display options and
 * scroll offset live in the AppPrefsFile preferences and in static Utilities fields that other
 * screens share.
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
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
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
import com.selvilia.oteklibrary2.FileLib;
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
import com.selvilia.talkengbravelibrary.list.CourseListAdapter;
import com.selvilia.talkengbravelibrary.list.EntryItem;
import com.selvilia.talkengbravelibrary.list.Item;
import com.selvilia.talkengbravelibrary.list.SectionItem;
import com.selvilia.talkengbravelibrary.tool.DataAccess;
import com.selvilia.talkengbravelibrary.tool.UserDataAccess;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Implements DataPassListener, so other components can send it commands through passData:
 * highlight and scroll, end of a read-all, look up the selected text, or refresh the index.
 */
public class ContentDetailTabletFragment extends Fragment implements DataPassListener
{
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;

    private final String kIndicatorColumnWidth = "8";
    private final String kBottomTemplateImageWidth = "46";
    private final String kLeadPictureImageWidth = "300";
    private final String kVocabularyPictureImageWidth = "110";
    private final int kMaxConversationPictureHeight = 130;
    private final int kWordCountToAddTopBottomLink = 20;
    private final int kSentenceCountToAddTopBottomLink = 15;

    /**
     * The page for the current section. The Java side calls the page's own functions
     * (hideindicator, showindicator, scrollToTable, window.scrollTo) through javascript: URLs, and
     * link clicks in the page come back to mWebClient as commands.
     */
    GestureWebView webView;
    /**
     * Goes into every %indicator_width placeholder of the templates this fragment fills, so all
     * indicator columns share one width.
     */
    final String kTableIndicatorWidth = "18";
    TextView labelPrompt;
    RelativeLayout layoutLoadingPanel;

    /**
     * Lower bound for the prompt label's width, in dp. showPrompt and clickChangeMode2 convert it
     * to pixels before comparing it with the measured text width.
     */
    final int kMinimumPromptLabelWidth = 220;
    /**
     * Margins in dp for the HTML head. The left margin is passed for both the left and the right
     * side in updateWebContent.
     */
    int kWebContentLeftMargin = 3;
    int kWebContentTopMargin = 5;

    Button btnRead;
    Button btnReadAll;
    Button btnChangeMode;
    Button btnChangeMode2;
    Button btnPlayLoop;
    Button btnPlayOriginal;
    Button btnPlayRecord;
    Button btnRecord;
    Button btnDisplayMode;
    RelativeLayout shadowingModeView;
    RelativeLayout normalModeView;
    Button btnReadPrev;
    Button btnReadNext;
    Button btnRecordPrev;
    Button btnRecordNext;
    FrameLayout layoutAudioPanel;
    Button btnLessonList;
    Button btnPlaySpeed;
    Button btnFontSize;
    Button btnAudioPanelSwitch;
    TextView labelTitle;
    Button btnSetting;
    Button btnBookmark;
    Button btnFind;
    Button btnPatternSentence;
    Button btnConversation;
    Button btnRelatedPattern;
    RelativeLayout layoutTitleBar;

    int m_iMainLayoutWidth;

    /**
     * Host activity, stored in onAttach. Most resource, preference and dialog calls go through it.
     * The buy and restore paths cast it to DataPassListener, so the host must implement that
     * interface.
     */
    Activity saveActivity = null;

    /**
     * Seconds shown in the prompt timer. Each play or record step resets it to 0, and
     * updateTimerThread adds one per tick.
     */
    int m_iRecordTime = 0;
    /**
     * Position in arrayReadIndex of the entry to read or play. Each section build sets it to -1,
     * and every reader clamps an out-of-range value to 0 before using it.
     */
    int m_iCurSentIndex = 0;
    /**
     * Picks the prompt text for updateTimerThread: 1 for original playback, 2 for recorded
     * playback, 3 for recording, matching the callers that set it.
     */
    int m_iUpdateTimerType = 0;
    boolean m_bPlayLoop = false;

    /**
     * Each of these handlers is created anew when its runnable is posted and set to null when
     * cancelled. A non-null handler therefore marks a pending run that removeCallbacks can still
     * cancel, and the remove-then-recreate order keeps a runnable from being queued twice.
     */
    private Handler mDelayedEnterShadowModeHandler = null;       // 遅延用Handler
    private Handler mDelayedHidePromptHandler = null;       // 遅延用Handler
    private Handler mDelayedReadHandler = null;       // 遅延用Handler
    private Handler mDelayedReadAllHandler = null;       // 遅延用Handler
    private Handler updateTimerHandler = null;       // 遅延用Handler

    /**
     * Database IDs of the lesson on screen, not list positions. onDestroy saves them to
     * preferences, and the settings and bookmark dialogs pass them back to loadLessonContent to
     * reload the same lesson.
     */
    int m_iCurMainCategory = 0;
    int m_iCurSubCategory = 0;
    int m_iCurLessonType = 0;

    /**
     * -1 while no read-all is running. During a read-all it holds the position of the entry being
     * read, and finishPlaying uses the != -1 test to tell a read-all from a single read.
     */
    int m_nNextReadIndex = -1;
    /**
     * List positions (section, row) of the lesson in Utilities.m_arrayMainGroup. loadLessonContent
     * recomputes them from the IDs only when the subcategory changes.
     */
    int m_iCurMainCatIndex = 0;
    int m_iCurSubCatIndex = 0;
    /**
     * Persisted under DisplayMode. A value of 2 makes the section builders pick the "no-trans"
     * templates and the conversation builder emit one row per sentence instead of two.
     */
    int m_iDisplayMode = 1;

    /**
     * 0 when idle, 1 while a single read runs, 2 while read-all runs. The read buttons act as stop
     * buttons while their own value is set.
     */
    int m_iNormalModeReadAudioType;
    /**
     * 0 when idle, 1 while the original is playing, 2 while the recording is playing.
     * clickPlayOriginal and clickPlayRecorded stop instead of start when their own value is set.
     */
    int m_iShadowModePlayAudioType;
    /**
     * The next shadow step finishPlaying takes when audio ends: 2 starts recording, 4 plays the
     * original again, 5 plays the recording again. Any other value (0, 6, 7) ends the chain.
     */
    int m_iShadowModeStatus;
    /**
     * Times the current entry has been read in this read-all. finishPlaying compares it with
     * Utilities.m_iWordSentReadingTimes to decide whether to repeat the entry or move on.
     */
    int m_iWordSentReadingTimes = 0;
    /**
     * Completed passes through the whole read list. It is compared with
     * Utilities.m_iUnitReadingTimes when the last entry finishes.
     */
    int m_iUnitReadintTimes = 0;
    boolean m_bReadingAll;

    /**
     * Persisted as AudioPanelOpenStatus. Switching to the pattern or conversation section
     * reapplies it, while the related-pattern section always hides the panel.
     */
    boolean m_bAudioPanelOpenned = true;

    String m_sCurReadVoiceID = "";
    String m_sWebContentBody = "";
    /**
     * Cached HTML bodies, one per section. An empty string makes the section builder read its data
     * from DataAccess first; resetWebContent empties all three whenever a lesson loads, so a new
     * lesson is always read fresh.
     */
    String m_sConversationWebContentBody = "";
    String m_sPatternSentenceWebContentBody = "";
    String m_sRelatedPatternWebContentBody = "";
    /**
     * 1 for pattern sentences, 3 for conversation, 4 for related patterns. It selects the body
     * updateWebContent shows, the section clickDisplayMode rebuilds and the next step of the
     * read-all chain.
     */
    int m_iContentType;
    /**
     * Scroll offset to restore once, after the next page load. onDestroy stores it divided by
     * density; 0 makes onPageFinished scroll to the top.
     */
    int m_iLastScrollPosition;
    /**
     * Copy of Utilities.m_iTransLanguage taken just before the settings dialog opens, so its
     * result can tell whether the translation language changed.
     */
    int m_iTransLanguage;
    /**
     * Flat index into arrayItem of the selected lesson. It counts every subgroup of every main
     * group in order.
     */
    int m_iCurSelectedRow;

    StringBuilder m_sSChExplain;
    StringBuilder m_sTChExplain;

    /**
     * Rebuilt from empty by each show*Section call. An entry's position must equal the number
     * written into that entry's vid link, because the vid command and the service's ReadIndex both
     * address entries by that number.
     */
    List<String> arrayReadIndex = new ArrayList<String>();
    /**
     * Filled together by the load*BookmarkInfo call of the section shown. checkIfMarked reads both
     * lists and setMark updates them as a pair when a bookmark icon is tapped.
     */
    List<String> arrayKeyData = new ArrayList<String>();
    List<Integer> arrayBookmark = new ArrayList<Integer>();
    /**
     * Section data for the current subgroup, read by DataAccess. They are read again only while
     * the matching body string is empty, so re-rendering after a display-mode change reuses what
     * is already loaded.
     */
    List<PatternSentenceData> m_arrayPatternSentence= new ArrayList<PatternSentenceData>();
    List<DialogData> m_arrayDialog= new ArrayList<DialogData>();
    List<WordData> m_arrayConversationWord= new ArrayList<WordData>();
    List<RelatedPattern> m_arrayRelatedPattern= new ArrayList<RelatedPattern>();

    /**
     * Header IDs in this list are section positions 0..n-1, which is why the collapse and expand
     * loops pass (long) i.
     */
    ExpandableStickyListHeadersListView listContentTable;
    /**
     * arrayItem holds one EntryItem per subgroup, in order; arrayHeader holds one SectionItem per
     * main group. Both are cleared and refilled by setListContent.
     */
    ArrayList<Item> arrayItem = new ArrayList<Item>();
    ArrayList<Item> arrayHeader = new ArrayList<Item>();
    CourseListAdapter listItemAdapter;
    LinearLayout panelMainCourseList;

    /**
     * Filled by readSubgroupData in loadLessonContent, which also stores its list positions in
     * iMainGroupIndex and iSubGroupIndex for the section builders.
     */
    public SubGroup m_curSubGroup = new SubGroup();

    /**
     * The portrait lesson-list dialog. doRotate dismisses it when the screen turns to landscape,
     * where the docked list takes its place.
     */
    DialogFragment newFragment;
    /**
     * Receives the lesson-list dialog's choice: a message with what 1 carries the flat row index
     * in arg1.
     */
    public Handler detailHandler;

    private InterstitialAd mInterstitialAd;
    /**
     * Set when an interstitial closes, so the next loadInterstitialAd call returns at once instead
     * of starting another ad.
     */
    boolean mbInterstitialAdJustClosed = false;

    public ContentDetailTabletFragment() {
        // Required empty public constructor
    }

    public static ContentDetailTabletFragment newInstance(String param1, String param2) {
        ContentDetailTabletFragment fragment = new ContentDetailTabletFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity){
            saveActivity=(Activity) context;
        }
    }

    /**
     * Only below API 23 (M) does this overload store the host; on later levels saveActivity comes
     * from onAttach(Context).
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            saveActivity=activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    /**
     * Builds the screen in a fixed order. Views and listeners come first, then setListContent
     * fills arrayItem and the adapter, which setListSelection needs, then the lesson or help page
     * to open, then the rotation layout. The handler that lesson-list dialogs post to is made
     * last.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View myView=inflater.inflate(R.layout.fragment_content_detail_tablet, container, false);

        Utilities utilities = new Utilities();

        // Screen size in dp. Its x and y are compared below to choose the landscape or portrait
        // layout.
        Point dim = OtekLib.getScreenSizeInDp(getActivity());
        m_iMainLayoutWidth = dim.x;

        findViews(myView);
        setListeners();

        setListContent();

        SharedPreferences sharedPref = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
        int iPresetMainCatID = -1;
        int iPresetSubCatID = -1;
        int iPresetType = 0;

        // A preset left in Utilities by another screen wins over the saved last lesson. Setting
        // m_iPresetMainCategory to -1 consumes it, so the next creation falls back to the
        // preferences.
        if (Utilities.m_iPresetMainCategory > 0) {
            iPresetMainCatID = Utilities.m_iPresetMainCategory;
            iPresetSubCatID = Utilities.m_iPresetSubCategory;
            iPresetType = Utilities.m_iPresetType;
            Utilities.m_iPresetMainCategory = -1;
            m_iLastScrollPosition = 0;

            // For preset types 3 and 4 the scroll preset is dropped, so onPageFinished takes its
            // other branch and, with m_iLastScrollPosition at 0, scrolls to the top.
            if (iPresetType == 3 || iPresetType == 4)
                Utilities.m_iPresetIndexForScroll = -1;

        }
        else {
            // Without a preset, the lesson and scroll offset saved by onDestroy are used; -1 means
            // nothing was saved, which leads to the help page.
            iPresetMainCatID = sharedPref.getInt("LastLessonCategory", -1);
            iPresetSubCatID  = sharedPref.getInt("LastLessonSubCategory", -1);
            m_iLastScrollPosition = sharedPref.getInt("LastLessonContentScrollPosition", 0);
        }

        m_iDisplayMode = sharedPref.getInt("DisplayMode", 1);
        m_bAudioPanelOpenned = sharedPref.getBoolean("AudioPanelOpenStatus", true);

        // The button shows the mode a tap will switch to; the same images are set in
        // clickDisplayMode.
        if (m_iDisplayMode == 2)
            btnDisplayMode.setBackground(saveActivity.getResources().getDrawable(R.drawable.toolbar_source_display_mode));
        else
            btnDisplayMode.setBackground(saveActivity.getResources().getDrawable(R.drawable.toolbar_source_trans_display_mode));

        setAudioPanelSwitchButtonImage(m_bAudioPanelOpenned);
        setFontSizeButtonImage(Utilities.m_iFontSize);
        setPlaySpeedButtonImage(Utilities.m_iReadSpeed);

        if (m_bAudioPanelOpenned == false)
            layoutAudioPanel.setVisibility(View.GONE);

        int iCatID = iPresetMainCatID;
        int iSubID = iPresetSubCatID;

        // Converts the subgroup ID into a flat list index by counting every subgroup in order,
        // starting from -1. For example, with 3 subgroups in group 0, the second subgroup of group
        // 1 gets index 4.
        int iListIndex = -1;
        if (iCatID > 0 && iSubID > 0) {
            MainGroup mainGroup;
            for (int i = 0 ; i < Utilities.m_arrayMainGroup.size() ; i++) {
                mainGroup = Utilities.m_arrayMainGroup.get(i);
                for (int j = 0 ; j < mainGroup.arraySubGroup.size() ; j++) {
                    iListIndex++;
                    if (mainGroup.arraySubGroup.get(j).iID == iSubID) {
                        m_iCurSelectedRow = iListIndex;
                        break;
                    }
                }
            }

            // Lesson type 1 goes to loadLessonContent's default case, the pattern-sentence
            // section.
            loadLessonContent(iCatID, iSubID, 1);
            setListSelection(m_iCurSelectedRow);
        }
        else {
            // With no saved or preset lesson, the help page fills the WebView and the audio panel
            // is hidden.
            showAppInfoPage();
        }

        // doRotate takes 2 for landscape and 1 for portrait, the same values as Configuration's
        // ORIENTATION_LANDSCAPE and ORIENTATION_PORTRAIT, so onConfigurationChanged can pass
        // newConfig.orientation straight in.
        if (dim.x > dim.y)
            doRotate(2);
        else
            doRotate(1);

        detailHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // The dialog reports a flat row. The EntryItem at that row gives the section and
                // item positions that selectRowAtIndex needs to load the lesson, and
                // setListSelection then highlights it in the docked list.
                if (msg.what == 1) {
                    m_iCurSelectedRow = msg.arg1;
                    EntryItem entryItem = (EntryItem)arrayItem.get(m_iCurSelectedRow);
                    selectRowAtIndex(entryItem.get_section_index(), entryItem.item_index);

                    setListSelection(m_iCurSelectedRow);
                }
            }
        };

        // A lesson list dialog that the system made anew has lost its handler: it gets this one.
        Fragment listDialog = getFragmentManager().findFragmentByTag("dialog");
        if (listDialog instanceof LessonListDialogFragment)
            ((LessonListDialogFragment) listDialog).detailHandler = detailHandler;

        utilities.saveCurrentTabIndex(saveActivity);

        return myView;
    }

    /**
     * Shows at most one interstitial per call, and only for the free version. No ad appears until
     * 24 hours after the stored install time, nor within 4 hours of the last attempt. The ad shows
     * itself from onAdLoaded as soon as it loads.
     */
    private void loadInterstitialAd() {
        // The flag set by onAdClosed skips exactly one call and is cleared here, so a later resume
        // can show ads again.
        if (mbInterstitialAdJustClosed) {
            mbInterstitialAdJustClosed = false;
            return;
        }

        if (Utilities.m_bIsFullVersion)
            return;

        // bPossible stays true when the install time is missing or cannot be parsed. Example:
        // installed 2019/05/01 10:00:00 gives a limit of 2019/05/02 10:00:00, and before that
        // moment cal2.after(now) is true, so no ad is shown.
        boolean bPossible = true;
        SharedPreferences sharedPref = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
        DateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String sInstalledTime = sharedPref.getString("AppInstalledTime", "");
        if (sInstalledTime.length() > 0) {
            try {
                Calendar cal2 = Calendar.getInstance();
                cal2.setTime(formatter.parse(sInstalledTime));
                cal2.add(Calendar.HOUR, 24);        // 24 hours

                Calendar now = Calendar.getInstance();
                bPossible = !cal2.after(now);
            } catch (Exception ex) {
            }
        }

        if (!bPossible)
            return;

        // Same check with a 4-hour window. If the last attempt was at 12:00, calls before 16:00
        // return without loading.
        String sLastSIATime = sharedPref.getString("LastSIATime", "");
        if (sLastSIATime.length() > 0) {
            try {
                Calendar cal2 = Calendar.getInstance();
                cal2.setTime(formatter.parse(sLastSIATime));
                cal2.add(Calendar.HOUR, 4);        // 4 hours

                Calendar now = Calendar.getInstance();
                if (cal2.after(now))
                    bPossible = false;
            } catch (Exception ex) {
            }
        }

        if (!bPossible)
            return;

        // The attempt time is written before the ad loads, so a load that fails still starts the
        // 4-hour wait.
        SharedPreferences.Editor editor = sharedPref.edit();
        Calendar cal = Calendar.getInstance();
        String now = formatter.format(cal.getTime());
        editor.putString("LastSIATime", now);
        editor.commit();

        mInterstitialAd = new InterstitialAd(saveActivity);
        // set the ad unit ID
        mInterstitialAd.setAdUnitId(Utilities.sInterstitial_ad_unit_id);

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                // isLoaded is checked before show, so the ad appears as soon as loading completes
                // rather than at a later point in the lifecycle.
                if (mInterstitialAd.isLoaded())
                    mInterstitialAd.show();
            }

            @Override
            public void onAdFailedToLoad(int error) {
                super.onAdFailedToLoad(error);
            }

            @Override
            public void onAdClosed() {
                mbInterstitialAdJustClosed = true;
            }
        });

        AdRequest adRequest = new AdRequest.Builder()
                .build();

        // Load ads into Interstitial Ads
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Looks up every view and wires the toolbar and audio-panel buttons. The listener fields are
     * initialised when the fragment is constructed, so they already exist here; setListeners later
     * attaches the same listeners again plus the remaining ones.
     */
    private void findViews(View myView) {
        float density = saveActivity.getResources().getDisplayMetrics().density;

        btnDisplayMode = (Button)myView. findViewById(R.id.btnDisplayMode);
        btnDisplayMode.setOnClickListener(clickDisplayMode);

        btnPlaySpeed = (Button)myView.findViewById(R.id.btnPlaySpeed);
        btnPlaySpeed.setOnClickListener(clickPlaySpeed);

        btnFontSize = (Button)myView.findViewById(R.id.btnFontSize);
        btnFontSize.setOnClickListener(clickFontSize);

        btnAudioPanelSwitch = (Button)myView.findViewById(R.id.btnAudioPanelSwitch);
        btnAudioPanelSwitch.setOnClickListener(clickAudioPanelSwitch);

        btnRead = (Button)myView.findViewById(R.id.btnRead);
        btnRead.setOnClickListener(clickReadCurSentence);

        btnReadPrev = (Button)myView.findViewById(R.id.btnReadPrev);
        btnReadPrev.setOnClickListener(clickReadPrev);

        btnReadNext = (Button)myView.findViewById(R.id.btnReadNext);
        btnReadNext.setOnClickListener(clickReadNext);

        btnReadAll = (Button)myView.findViewById(R.id.btnReadAll);
        btnReadAll.setOnClickListener(clickReadAll);

        btnPlayLoop = (Button)myView.findViewById(R.id.btnPlayLoop);
        btnPlayLoop.setOnClickListener(clickPlayLoop);

        btnChangeMode = (Button)myView.findViewById(R.id.btnChangeMode);
        btnChangeMode.setOnClickListener(clickChangeMode);

        btnPlayOriginal = (Button)myView.findViewById(R.id.btnPlayOriginal);
        btnPlayOriginal.setOnClickListener(clickPlayOriginal);

        btnPlayRecord = (Button)myView.findViewById(R.id.btnPlayRecord);
        btnPlayRecord.setOnClickListener(clickPlayRecorded);

        btnRecord = (Button)myView.findViewById(R.id.btnRecord);
        btnRecord.setOnClickListener(clickRecord);

        btnRecordPrev = (Button)myView.findViewById(R.id.btnRecordPrev);
        btnRecordPrev.setOnClickListener(clickRecordPrev);

        btnRecordNext = (Button)myView.findViewById(R.id.btnRecordNext);
        btnRecordNext.setOnClickListener(clickRecordNext);

        btnChangeMode2 = (Button)myView.findViewById(R.id.btnChangeMode2);
        btnChangeMode2.setOnClickListener(clickChangeMode2);

        normalModeView = (RelativeLayout) myView. findViewById(R.id.normalModeView);

        shadowingModeView = (RelativeLayout) myView.findViewById(R.id.shadowingModeView);
        // This view's visibility is the test for shadow mode across the fragment (onPause,
        // finishPlaying, the vid link, stopNormalAndShadowAudioFunction), so it must start
        // invisible.
        shadowingModeView.setVisibility(View.INVISIBLE);

        labelPrompt = (TextView) myView.findViewById(R.id.labelPrompt);
        layoutAudioPanel = (FrameLayout)myView.findViewById(R.id.layoutAudioPanel);
        webView = (GestureWebView)myView.findViewById(R.id.webView);

        // JavaScript must stay on: the indicator, scroll and text-selection calls all run script
        // in the page, and the templates' own functions serve them.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setWebViewClient(mWebClient);
        // A background colour of 0 is fully transparent, letting the layout behind show through
        // the page.
        webView.setBackgroundColor(0);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView wv, String message, String content, JsResult res) {
                return super.onJsAlert(wv, message, content, res);
            }
        });

        // Swipes detected by GestureWebView are posted to swipeHandler, which turns arg1 into next
        // or previous lesson.
        webView.setSwipeHandler(swipeHandler, density);

        btnLessonList = (Button)myView.findViewById(R.id.btnLessonList);
        btnPatternSentence = (Button)myView.findViewById(R.id.btnPatternSentence);
        btnConversation = (Button)myView.findViewById(R.id.btnConversation);
        btnRelatedPattern = (Button)myView.findViewById(R.id.btnRelatedPattern);

        btnSetting = (Button)myView.findViewById(R.id.btnSetting);
        btnBookmark = (Button)myView.findViewById(R.id.btnBookmark);
        btnFind = (Button)myView.findViewById(R.id.btnFind);

        panelMainCourseList = (LinearLayout)myView.findViewById(R.id.panelMainCourseList);
        listContentTable = (ExpandableStickyListHeadersListView)myView.findViewById(R.id.listContentTable);

        labelTitle= (TextView)myView.findViewById(R.id.labelTitle);
        layoutLoadingPanel = (RelativeLayout)myView.findViewById(R.id.layoutLoadingPanel);
        layoutTitleBar = (RelativeLayout)myView.findViewById(R.id.layoutTitleBar);
    }

    /**
     * Attaches click listeners to the audio, toolbar and section buttons, row selection to the
     * lesson index and, when allowed, header taps.
     */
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
        btnSetting.setOnClickListener(clickSetting);
        btnBookmark.setOnClickListener(clickBookmark);
        btnFind.setOnClickListener(clickFind);
        btnPatternSentence.setOnClickListener(clickPatternSentence);
        btnConversation.setOnClickListener(clickConversation);
        btnRelatedPattern.setOnClickListener(clickRelatedPattern);

        btnLessonList.setOnClickListener(clickLessonList);

        listContentTable.setOnItemClickListener(didSelectRowAtIndexPath);

        // Headers act as an accordion. Tapping a collapsed header collapses every open section and
        // then expands the tapped one, while tapping an open header only collapses it.
        if (Utilities.m_bIndexTableHeaderCanBeClosed) {
            listContentTable.setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener(){
                @Override
                public void onHeaderClick(StickyListHeadersListView listView, View header, int itemPosition, long headerId, boolean currentlySticky) {
                    if (listContentTable.isHeaderCollapsed(headerId)) {
                        for (int i = 0 ; i < arrayHeader.size() ; i++) {
                            if (!listContentTable.isHeaderCollapsed((long) i))
                                listContentTable.collapse((long) i);
                        }

                        listContentTable.expand(headerId);
                    } else
                        listContentTable.collapse(headerId);
                }
            });
        }
    }

    /**
     * Shadow mode always stops and returns to the normal view. In normal mode, audio keeps going
     * only when background play is on and the music service reports that it is playing; otherwise
     * every read stops, but stopAllAudioActions(false) leaves the service alone.
     */
    @Override
    public void onPause() {
        if (shadowingModeView.getVisibility() == View.VISIBLE)
            stopNormalAndShadowAudioFunction();
        else {
            boolean bStopAudio = true;
            if (Utilities.m_bBackgroundPlay) {
                if (Utilities.playMusicService != null && Utilities.playMusicService.isPlaying())
                    bStopAudio = false;
            }

            if (bStopAudio)
                stopAllAudioActions(false);
        }

        super.onPause();
    }

    /**
     * Stops any audio, then saves the lesson IDs and scroll offset that onCreateView restores on
     * the next creation.
     */
    @Override
    public  void onDestroy() {
        stopNormalAndShadowAudioFunction();

        float density = saveActivity.getResources().getDisplayMetrics().density;
        SharedPreferences sharedPref = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        if (webView != null) {
            editor.putInt("LastLessonCategory", m_iCurMainCategory);
            editor.putInt("LastLessonSubCategory", m_iCurSubCategory);
            editor.putInt("LastLessonType", m_iCurLessonType);
            // Pixel scroll divided by density, so the value matches the page's CSS units when
            // passed back to window.scrollTo. Example: scrollY 1500 at density 2.0 is stored as
            // 750.
            int scrollPos = (int)(webView.getScrollY() / density);
            editor.putInt("LastLessonContentScrollPosition", scrollPos);

        }

        editor.commit();

        super.onDestroy();
    }


    @Override
    public void onResume() {

        super.onResume();

        // The ad needs a live activity, so nothing loads while the fragment is detached.
        if (this.getActivity() != null)
            loadInterstitialAd();
    }

    /**
     * Shows the docked lesson list in landscape and the lesson-list button in portrait. Turning to
     * landscape also dismisses a lesson-list dialog that is still open, because the docked list
     * then replaces it.
     */
    private void doRotate(int iConfig) {
        OtekLib lib = new OtekLib(saveActivity);
        Point p = lib.getScreenSizeInDp(saveActivity);
        float density = saveActivity.getResources().getDisplayMetrics().density;

        // 2: landscape, 1: portrait
        if (iConfig == 2) {
            if (panelMainCourseList != null)
                panelMainCourseList.setVisibility(View.VISIBLE);
            if (newFragment != null)
                newFragment.dismiss();
            if (btnLessonList != null)
                btnLessonList.setVisibility(View.GONE);
        } else {
            if (panelMainCourseList != null)
                panelMainCourseList.setVisibility(View.GONE);
            if (btnLessonList != null)
                btnLessonList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the whole page: an HTML head sized for the usable width and current font size, the
     * cached body of the section in m_iContentType, then the closing tags. Callers must have
     * filled that body first.
     */
    private void updateWebContent(int iOrientationMode) {
        webView.invalidate();
        StringBuilder sContent = new StringBuilder("");
        Point dim = OtekLib.getScreenSizeInDp(saveActivity);
        OtekLib lib = new OtekLib(saveActivity);
        float density = saveActivity.getResources().getDisplayMetrics().density;
        // Width of the docked list, converted from pixels to dp so it can be subtracted from the
        // dp screen width.
        int iListWidth = (int) (saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonListViewWidth_Tablet) / density);

        int iContentWidth = dim.x;
        // In landscape the list takes part of the screen. Example: a 1280 dp wide screen with a
        // 320 dp list leaves 960 dp for the page.
        if (iOrientationMode == 2)
            iContentWidth = dim.x - iListWidth;

        sContent.append(lib.CreateHtmlHead(saveActivity, iContentWidth, -1, Utilities.m_iFontSize,
                kWebContentLeftMargin, kWebContentLeftMargin, kWebContentTopMargin, 20, "templates/header-template.htm", "contentstyle", "", ""));

        switch (m_iContentType) {
            case 3:
                sContent.append(m_sConversationWebContentBody);
                break;
            case 4:
                sContent.append(m_sRelatedPatternWebContentBody);
                break;
            default:
                sContent.append(m_sPatternSentenceWebContentBody);
                break;
        }

        sContent.append("</body></html>");
        // The asset root as base URL lets relative paths in the templates (styles, images) resolve
        // inside the APK's assets.
        webView.loadDataWithBaseURL("file:///android_asset/", sContent.toString(), "text/html", "utf-8", null);
    }

    /**
     * Messages from GestureWebView: arg1 1 moves to the next lesson and arg1 2 to the previous
     * one; other values are ignored.
     */
    @SuppressLint("HandlerLeak")
    Handler swipeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == 1)
                goNextLesson();
            else if (msg.arg1 == 2)
                goPrevLesson();
        }
    };

    /**
     * Switches the layout at once and rebuilds the page 100 ms later. delayedUpdateWebContent
     * measures the screen again at that point rather than trusting newConfig.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        doRotate(newConfig.orientation);

        new Handler().postDelayed(delayedUpdateWebContent, 100);
    }

    private Runnable delayedUpdateWebContent = new Runnable() {
        public void run() {
            Point dim = OtekLib.getScreenSizeInDp(saveActivity);

            if (dim.x > dim.y)
                updateWebContent(2);
            else
                updateWebContent(1);
        }
    };

    /**
     * Adds or removes one bookmark in the user database and clears the bookmark screen's
     * remembered selection and first row, so it does not restore a row that may have moved.
     */
    private void updateChangeToBookmark(String sKey, int iStatus) {
        Utilities utilities = new Utilities();

        UserDataAccess userDB = new UserDataAccess(saveActivity);

        if (iStatus == 1) {
            // The key is parsed as seven dash-separated integers: category, subcategory, type,
            // subcategory index, table, minor table and sub-minor table. For example,
            // "12-34-3-1-1-0-2" is a conversation item in dialog 1, sentence 2. A key with fewer
            // parts or non-numeric parts throws here.
            String [] arrayText = OtekLib.OtekStringSplit(sKey, "-");

            int iCatID = Integer.parseInt(arrayText[0]);
            int iSubID = Integer.parseInt(arrayText[1]);
            int iType = Integer.parseInt(arrayText[2]);
            int iSubCategoryIndex = Integer.parseInt(arrayText[3]);
            int iTableIndex = Integer.parseInt(arrayText[4]);
            int iMinorTableIndex = Integer.parseInt(arrayText[5]);
            int iSubMinorTableIndex = Integer.parseInt(arrayText[6]);

            // The stored data starts with the same seven numbers joined by "^", followed by the
            // item's text, which the type picks from the section's loaded list: type 3
            // conversation, type 4 related pattern, anything else pattern sentence.
            String sKeyData = String.format("%d^%d^%d^%d^%d^%d^%d^", iCatID, iSubID, iType, iSubCategoryIndex, iTableIndex, iMinorTableIndex, iSubMinorTableIndex);
            switch (iType) {
                case 3:
                    sKeyData += utilities.getConversationTextData(saveActivity, m_arrayDialog, iSubCategoryIndex, iSubMinorTableIndex);
                    break;

                case 4:
                    sKeyData += utilities.getRelatedPatternTextData(saveActivity, m_arrayRelatedPattern, iSubCategoryIndex);
                    break;

                default:
                    sKeyData += utilities.getPatternSentenceTextData(saveActivity, m_arrayPatternSentence, iTableIndex);
                    break;
            }

            userDB.addItemToBookmark(sKey, sKeyData);
        } else {
            userDB.removeItemFromBookmark(sKey);
        }

        // Either change can shift the rows of the bookmark list, so the remembered position in it
        // is dropped.
        SharedPreferences sharedPref = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove("LastBookmarkSelection");
        editor.remove("LastBookmarkFirstVisibleRow");
        editor.commit();
    }

    /**
     * Steps back one lesson through the shared Utilities section and row. Example: section 2 row 0
     * moves to the last row of section 1; section 0 row 0 only shows the "already first" toast.
     */
    private void goPrevLesson() {
        Utilities utilities = new Utilities();

        int iSection;
        int iRow;

        if (Utilities.m_iCurSelectedRow > 0) {
            iSection = Utilities.m_iCurSelectedSection;
            iRow = Utilities.m_iCurSelectedRow - 1;
        } else if (Utilities.m_iCurSelectedSection <= 0) {
            iSection = -1;
            iRow = -1;
        } else {
            iSection = Utilities.m_iCurSelectedSection - 1;
            iRow = Utilities.m_arrayMainGroup.get(iSection).arraySubGroup.size() - 1;
        }

        if (iSection != -1) {
            Utilities.m_iCurSelectedSection = iSection;
            Utilities.m_iCurSelectedRow = iRow;

            Animation animation = AnimationUtils.loadAnimation(saveActivity, R.anim.slide_in_left);
            webView.startAnimation(animation);

            MainGroup mainGroup = Utilities.m_arrayMainGroup.get(Utilities.m_iCurSelectedSection);
            int iSubID = mainGroup.arraySubGroup.get(Utilities.m_iCurSelectedRow).iID;
            setListSelection(utilities.getListItemIndexFromSubCategoryID(mainGroup.iID, iSubID));
            loadLessonContent(mainGroup.iID, iSubID, 1);

            // Tells other screens that read this flag that the chosen subgroup has changed.
            Utilities.m_bSelectedSubgroupChanged = true;
        } else
            Toast.makeText(saveActivity, R.string.AlreadyFirstLessonKey, Toast.LENGTH_SHORT).show();
    }

    // Returns 0 when moved, -1 at the last lesson, -2 when the next lesson needs the full version
    private int doGoNextLesson() {
        Utilities utilities = new Utilities();

        // Works out the next position. Example: in a group of 5, row 4 moves to row 0 of the next
        // group, and the last row of the last group yields -1.
        MainGroup curGroup = Utilities.m_arrayMainGroup.get(Utilities.m_iCurSelectedSection);
        int iResult = -1;
        int iSection;
        int iRow;

        if (Utilities.m_iCurSelectedRow < curGroup.arraySubGroup.size() - 1) {
            iSection = Utilities.m_iCurSelectedSection;
            iRow = Utilities.m_iCurSelectedRow + 1;
        } else if (Utilities.m_iCurSelectedSection < Utilities.m_arrayMainGroup.size() - 1) {
            iSection = Utilities.m_iCurSelectedSection + 1;
            iRow = 0;
        } else {
            iSection = -1;
            iRow = -1;
        }

        if (iSection != -1) {
            // In the free version, any subgroup whose ID reaches m_iStartDisabledSubgroupID is
            // locked. The move is refused with -2 and the shared selection stays unchanged.
            if (!Utilities.m_bIsFullVersion
                    && Utilities.m_arrayMainGroup.get(iSection).arraySubGroup.get(iRow).iID >= Utilities.m_iStartDisabledSubgroupID)
                iResult = -2;

            if (iResult != -2) {
                Utilities.m_iCurSelectedSection = iSection;
                Utilities.m_iCurSelectedRow = iRow;

                Animation animation = AnimationUtils.loadAnimation(saveActivity, R.anim.slide_in_right);
                webView.startAnimation(animation);

                MainGroup mainGroup = Utilities.m_arrayMainGroup.get(Utilities.m_iCurSelectedSection);
                int iSubID = mainGroup.arraySubGroup.get(Utilities.m_iCurSelectedRow).iID;
                setListSelection(utilities.getListItemIndexFromSubCategoryID(mainGroup.iID, iSubID));
                loadLessonContent(mainGroup.iID, iSubID, 1);

                Utilities.m_bSelectedSubgroupChanged = true;
                iResult = 0;
            }
        }

        return iResult;
    }

    /**
     * The interactive form of doGoNextLesson: it turns -2 into the purchase dialog and -1 into a
     * toast. The read-all chain calls doGoNextLesson directly, so it ends quietly at the last or a
     * locked lesson.
     */
    private void goNextLesson() {
        int iResult = doGoNextLesson();

        if (iResult == -2)
            showBuyProVersionMessage();
        else if (iResult == -1)
            Toast.makeText(saveActivity, R.string.AlreadyLastLessonKey, Toast.LENGTH_SHORT).show();
    }

    /**
     * Handles page events and the app's own link commands, which are written "command:param" into
     * the templates.
     */
    WebViewClient mWebClient = new WebViewClient() {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        // After each page load, it either jumps to a preset table or restores the saved scroll
        // offset once, then hides the loading panel that the section builder showed.
        @Override
        public void onPageFinished(WebView view, String url) {
            int h = webView.getMeasuredHeight();
            // Content height is read one second later, presumably once layout has settled;
            // "go:bottom" scrolls to that height.
            new Handler().postDelayed(delayedGetWebContentHeight, 1000);

            Utilities utilities = new Utilities();

            // The Utilities scroll preset is set by the bookmark and search dialogs. Its four
            // parts form a table ID, for example indexes 1, 3, 0, 0 give "table-1-3-0-0". The
            // preset is consumed here, so only the first page load after a jump uses it.
            if (utilities.m_iPresetIndexForScroll >= 0) {
                String sTableID = String.format("table-%d-%d-%d-%d",
                        utilities.m_iPresetIndexForScroll, utilities.m_iPresetSubIndexForScroll,
                        utilities.m_iPresetSubSubIndexForScroll, utilities.m_iPresetSubSubSubIndexForScroll);
                utilities.m_iPresetIndexForScroll = -1;
                highlightSentence(sTableID);

                // Scrolling is delayed 200 ms, giving the page time to lay out before the script
                // measures the table's position.
                Runnable runnable = new ScrollToTableRunnable(sTableID);
                new Handler().postDelayed(runnable, 200);

                // Finds the read-list entry whose third field is that table, so the next read
                // starts from the item jumped to. When none matches, m_iCurSentIndex keeps its -1
                // and the readers start at 0.
                for (int i = 0 ; i < arrayReadIndex.size() ; i++) {
                    String sIndex = arrayReadIndex.get(i);
                    String [] arrayIndex = OtekLib.OtekStringSplit(sIndex, "^^");

                    if (arrayIndex.length >= 3 && arrayIndex[2].equals(sTableID)) {
                        m_iCurSentIndex = i;
                        break;
                    }
                }
            }
            else {
                // The saved offset is used once and then zeroed, so later reloads of the same
                // lesson start at the top.
                if (m_iLastScrollPosition > 0) {
                    String sidescript = String.format("javascript:window.scrollTo(0.0, %d.0);", m_iLastScrollPosition);
                    m_iLastScrollPosition = 0;
                    webView.loadUrl(sidescript);
                } else
                    webView.loadUrl("javascript:window.scrollTo(0.0, 0.0);");
            }

            layoutLoadingPanel.setVisibility(View.GONE);
        }

        // Splits the URL at ":" into a command and a parameter. Example:
        // "vid:1023;table-1-2-0-0;3" gives command "vid" and parameter "1023;table-1-2-0-0;3".
        // Unknown commands, including ordinary schemes such as http, return false and the WebView
        // loads them as usual.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String linkArray[] = url.split(":");
            String sCommand = linkArray[0];
            String sParam = "";
            if (linkArray.length > 1)
                sParam = linkArray[1];

            Utilities utilities = new Utilities();

            // Image links are consumed without any action, so tapping a picture does not navigate.
            if (sCommand.equals("img")) {
            } else if (sCommand.equals("vid")) {
                // All normal-mode audio stops first. That also resets m_iNormalModeReadAudioType
                // to 0, so doClickReadCurSentence below starts a read instead of treating the tap
                // as a stop.
                stopAllAudioActions(true);

                String [] arrayVoiceInfo = sParam.split(";");
                if (arrayVoiceInfo.length > 2) {
                    // The third field is the read-list position written into the link when the
                    // page was built. A link with fewer fields is ignored.
                    m_iCurSentIndex = Integer.parseInt(arrayVoiceInfo[2]);

                    if (shadowingModeView.getVisibility() == View.INVISIBLE)
                        doClickReadCurSentence();
                    else {
                        // In shadow mode the tapped entry is played once. Status 0 has no case in
                        // finishPlaying's shadow switch, so no recording follows.
                        stopAllShadowAudioActions();
                        m_iShadowModeStatus = 0;

                        String voiceIndex = arrayReadIndex.get(m_iCurSentIndex);
                        String [] arrayIndex = OtekLib.OtekStringSplit(voiceIndex, "^^");
                        String sSentAudioID = arrayIndex[0];
                        String sHighlightText = "";
                        if (arrayIndex.length > 1)
                            sHighlightText =   arrayIndex[1];
                        String sScrollIndex = "";
                        if (arrayIndex.length > 2)
                            sScrollIndex =  arrayIndex[2];

                        if (sHighlightText.length() > 0)
                            highlightSentence(sHighlightText);
                        if (sScrollIndex.length() > 0)
                            scrollToTable(sScrollIndex, 0);

                        String sPath = readAndSetVoiceFile(sSentAudioID, 500L);

                        Utilities.setAudioCompletionListener(finishPlaying);
                        Utilities.playAudio();
                    }
                }
            } else if (sCommand.equals("go")) {
                // "top" and "bottom" scroll the page, using the height measured one second after
                // load; "nextlesson" and "prevlesson" use the same moves as swipes.
                if (sParam.equals("top"))
                    webView.loadUrl("javascript:window.scrollTo(0.0, 0.0);");

                if (sParam.equals("bottom")) {
                    String stemp = String.format("javascript:window.scrollTo(0.0, %d.0);", m_iWebContentHeight);
                    webView.loadUrl(stemp);
                }

                if (sParam.equals("nextlesson"))
                    goNextLesson();
                if (sParam.equals("prevlesson"))
                    goPrevLesson();

            } else if (sCommand.equals("bookmark")) {
                // Toggles the mark. The in-memory lists change first through setMark, then
                // updateChangeToBookmark writes the change to the database.
                int iMark = 1;

                if(utilities.checkIfMarked(arrayKeyData, arrayBookmark, sParam))
                    iMark = 0;

                utilities.setMark(sParam, arrayKeyData, arrayBookmark, iMark);
                updateChangeToBookmark(sParam, iMark);
            } else
                return false;

            // Returning true tells the WebView the command was handled, so it does not navigate
            // away from the lesson.
            return true;
        }
    };

    /**
     * Page content height taken one second after load; it is 0 until the first measurement.
     */
    int m_iWebContentHeight;

    private Runnable delayedGetWebContentHeight = new Runnable() {
        public void run() {
            m_iWebContentHeight = webView.getContentHeight();
        }
    };

    /**
     * Hiding the panel first stops all audio, since its controls are the only way to stop it. In
     * shadow mode the normal controls are shown again for the next opening. The new state is saved
     * for the next creation.
     */
    private View.OnClickListener clickAudioPanelSwitch = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (layoutAudioPanel.getVisibility() == View.VISIBLE) {
                if (shadowingModeView.getVisibility() == View.VISIBLE) {
                    stopAllShadowAudioActions();
                    normalModeView.setVisibility(View.VISIBLE);
                    shadowingModeView .setVisibility(View.INVISIBLE);
                } else
                    stopAllAudioActions(true);

                layoutAudioPanel.setVisibility(View.GONE);
                m_bAudioPanelOpenned = false;
            } else {
                layoutAudioPanel.setVisibility(View.VISIBLE);
                m_bAudioPanelOpenned = true;
            }

            setAudioPanelSwitchButtonImage(m_bAudioPanelOpenned);

            SharedPreferences sharedPref = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("AudioPanelOpenStatus", m_bAudioPanelOpenned);
            editor.apply();
        }
    };

    private View.OnClickListener clickDisplayMode = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 2: source text only, 1: source and translation
            if (m_iDisplayMode == 2) {
                m_iDisplayMode = 1;
                btnDisplayMode.setBackground(saveActivity.getResources().getDrawable(R.drawable.toolbar_source_trans_display_mode));
            } else {
                m_iDisplayMode = 2;
                btnDisplayMode.setBackground(saveActivity.getResources().getDrawable(R.drawable.toolbar_source_display_mode));
            }

            SharedPreferences sharedPref = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("DisplayMode", m_iDisplayMode);
            editor.apply();

            // The section on screen is rebuilt, so the translation lines appear or disappear at
            // once. The loaded data is reused because the body string is not empty.
            switch (m_iContentType) {
                case 3:
                    showConversationSection();
                    break;
                case 4:
                    showRelatedPatternSection();
                    break;
                default:
                    showPatternSentenceSection();
                    break;
            }
        }
    };

    /**
     * Steps through five speed settings and applies the matching rate to playback right away. On
     * API levels below 24 (N) only a toast appears and nothing changes.
     */
    private View.OnClickListener clickPlaySpeed = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                Toast.makeText(saveActivity, R.string.CannotSetRateKey, Toast.LENGTH_SHORT).show();
            else {
                // 0: 120%, 1: 100%, 2: 85%, 3: 70%, 4: 50%
                int iReadSpeed = 2;
                // Speeds cycle 1 → 2 → 3 → 4 → 0 → 1; any value not listed, including 1, falls to
                // the initial 2. Example: from 4 (50%) the next tap gives 0 (120%).
                switch (Utilities.m_iReadSpeed) {
                    case 0:
                        iReadSpeed = 1;
                        break;
                    case 2:
                        iReadSpeed = 3;
                        break;
                    case 3:
                        iReadSpeed = 4;
                        break;
                    case 4:
                        iReadSpeed = 0;
                        break;
                }
                Utilities.m_iReadSpeed = iReadSpeed;

                setPlaySpeedButtonImage(iReadSpeed);

                Utilities utilities = new Utilities();
                // The index is turned into the rate multiplier by Utilities and applied to the
                // current player; it is also saved as PlaySoundSpeed.
                float fread = utilities.getReadSpeedFactor(iReadSpeed);
                Utilities.setRate(fread);

                SharedPreferences sharedPref = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt("PlaySoundSpeed", iReadSpeed);
                editor.apply();
            }
        }
    };

    /**
     * Cycles the font size 0 → 1 → 2 → 0. The lesson index is rebuilt with the layouts and row
     * heights for the new size, and the page is rebuilt with the new head.
     */
    private View.OnClickListener clickFontSize = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 0: normal, 1: bigger, 2: biggest
            int iSize = 1;
            switch (Utilities.m_iFontSize) {
                case 1:
                    iSize = 2;
                    break;
                case 2:
                    iSize = 0;
                    break;
            }

            Utilities.m_iFontSize = iSize;
            setFontSizeButtonImage(iSize);

            setListContent();
            Point dim = OtekLib.getScreenSizeInDp(saveActivity);

            if (dim.x > dim.y)
                updateWebContent(2);
            else
                updateWebContent(1);

            SharedPreferences sharedPref = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("FontSize", iSize);
            editor.apply();
        }
    };

    // Read All
    private View.OnClickListener clickReadAll = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            doClickReadAll();
        }
    };

    /**
     * Starts the audio file that readAndSetVoiceFile prepared. The completion listener is set
     * again each time, so finishPlaying always receives the end of this playback.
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
     * Restarts read-all after a section or lesson change; by then the new section has rebuilt
     * arrayReadIndex.
     */
    private Runnable delayedReadAll = new Runnable() {
        public void run() {
            doClickReadAll();
        }
    };

    /**
     * The first original playback of shadow mode. Type 1 sets status 2, so recording starts when
     * it ends.
     */
    private Runnable delayedEnterShadowMode = new Runnable() {
        public void run() {
            doPlayOriginal(1);
        }
    };

    /**
     * Ticks once a second while a shadow step runs, showing the step name and elapsed time. It
     * reposts itself until removeCallbacks on updateTimerHandler stops it.
     */
    private Runnable updateTimerThread = new Runnable()
    {
        public void run()
        {
            m_iRecordTime++;

            String s = "";

            if (m_iUpdateTimerType == 1)
                s = getResources().getString(R.string.PlayOriginalAudioKey);
            else if (m_iUpdateTimerType == 3)
                s = getResources().getString(R.string.RecordingAudioKey);
            else if (m_iUpdateTimerType == 2)
                s = getResources().getString(R.string.PlayRecordAudioKey);

            // Minutes and zero-padded seconds. Example: 75 ticks show "… 1:15".
            s = String.format("%s %d:%02d", s, m_iRecordTime/60, m_iRecordTime%60);

            showPrompt(s);

            updateTimerHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Hides the prompt label; posted 2 seconds after entering or leaving shadow mode.
     */
    private Runnable delayedHidePrompt = new Runnable() {
        public void run() {
            labelPrompt.setVisibility(View.INVISIBLE);
        }
    };

    // Read (Normal Mode)
    private View.OnClickListener clickReadCurSentence = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            doClickReadCurSentence();
        }
    };

    // Read Loop
    private View.OnClickListener clickPlayLoop = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Toggles looping. It applies to a single read and to read-all in finishPlaying, and
            // it is passed to the music service when background play is on.
            if (m_bPlayLoop) {
                m_bPlayLoop = false;
                btnPlayLoop.setBackground(saveActivity.getResources().getDrawable(R.drawable.normal_unloop_status_ipad));
            } else {
                m_bPlayLoop = true;
                btnPlayLoop.setBackground(saveActivity.getResources().getDrawable(R.drawable.normal_loop_status_ipad));
            }

            if (Utilities.m_bBackgroundPlay && Utilities.playMusicService != null)
                Utilities.playMusicService.setPlayLoop(m_bPlayLoop);
        }
    };

    /**
     * Moves one entry back, but not before position 0, and restarts read-all from there. An empty
     * list only stops the audio.
     */
    private View.OnClickListener clickReadPrev = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            stopAllAudioActions(true);

            if (arrayReadIndex.size() <= 0)
                return;

            if (m_iCurSentIndex > 0)
                m_iCurSentIndex--;

            doReadAll();
        }
    };

    /**
     * Moves one entry forward, stopping at the last entry, then restarts read-all there.
     */
    private View.OnClickListener clickReadNext = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            stopAllAudioActions(true);

            if (arrayReadIndex.size() <= 0)
                return;

            if (m_iCurSentIndex < arrayReadIndex.size() - 1)
                m_iCurSentIndex++;

            doReadAll();
        }
    };

    /**
     * Shadow mode needs RECORD_AUDIO. Request code 222 must match onRequestPermissionsResult. The
     * request is this fragment's own, so its result comes back to this fragment.
     */
    private View.OnClickListener clickChangeMode = new View.OnClickListener() {
        // With the permission already granted it goes straight to shadow mode. If
        // shouldShowRequestPermissionRationale is false (never asked, or denied with "don't ask
        // again") the app's own message comes first, and otherwise the request is made directly. A
        // grant continues in onRequestPermissionsResult.
        @Override
        public void onClick(View v) {
            if (ContextCompat.checkSelfPermission(saveActivity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(saveActivity, Manifest.permission.RECORD_AUDIO)) {
                    showMessageOKCancel(getString(R.string.NeedRecordAudioPermissionKey),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    requestPermissions(
                                            new String[] { Manifest.permission.RECORD_AUDIO },
                                            222);
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                } else
                    requestPermissions(
                            new String[] { Manifest.permission.RECORD_AUDIO },
                            222);
            } else {
                doChangeMode();
            }
        }
    };

    /**
     * Leaves shadow mode: any playback or recording stops, the exit message shows for 2 seconds,
     * and the normal controls come back.
     */
    private View.OnClickListener clickChangeMode2 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Back to Normal Mode
            stopAllShadowAudioActions();

            labelPrompt.setText(getResources().getString(R.string.ExitShadowModeKey));
            Rect bounds = new Rect();

            // Text View width fit to String
            Paint textPaint = labelPrompt.getPaint();
            // The label is widened to fit the measured text, but never narrower than the minimum.
            // Example: at density 2.0 a 300 px text still gets 440 px.
            textPaint.getTextBounds(labelPrompt.getText().toString(), 0,labelPrompt.getText().length(), bounds);
            int length = bounds.width();
            if (length < OtekLib.convDpToPx(saveActivity, kMinimumPromptLabelWidth))
                length = OtekLib.convDpToPx(saveActivity, kMinimumPromptLabelWidth);
            labelPrompt.setWidth(length);
            labelPrompt.setVisibility(View.VISIBLE);

            if (mDelayedHidePromptHandler != null) {
                mDelayedHidePromptHandler.removeCallbacks(delayedHidePrompt);
                mDelayedHidePromptHandler = null;
            }
            mDelayedHidePromptHandler = new Handler();
            mDelayedHidePromptHandler.postDelayed(delayedHidePrompt, 2000);

            normalModeView.setVisibility(View.VISIBLE);
            shadowingModeView .setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Acts as a toggle. While the original is playing, the tap stops it and status 0 ends the
     * chain. Otherwise it plays the current entry once: type 0 gives status 6, which finishPlaying
     * does not continue.
     */
    private View.OnClickListener clickPlayOriginal = new View.OnClickListener() {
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

    /**
     * The same toggle for the recording. A plain playback uses type 0, giving status 7, which ends
     * the chain when it finishes.
     */
    private View.OnClickListener clickPlayRecorded = new View.OnClickListener() {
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

    /**
     * Moves one entry back, not before 0, and starts a new shadow cycle from the original (status
     * 2 → record next).
     */
    private View.OnClickListener clickRecordPrev = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            stopAllShadowAudioActions();

            if (m_iCurSentIndex > 0)
                m_iCurSentIndex--;

            doPlayOriginal(1);
        }
    };

    /**
     * Moves one entry forward, at most to the last, and starts a new shadow cycle there.
     */
    private View.OnClickListener clickRecordNext = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            stopAllShadowAudioActions();

            if (m_iCurSentIndex < arrayReadIndex.size() - 1)
                m_iCurSentIndex++;

            doPlayOriginal(1);
        }
    };

    private View.OnClickListener clickRecord = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            doClickRecord();
        }
    };

    /**
     * Decides what happens whenever a playback ends; the next step depends on the mode and the
     * counters. In normal mode, read-all repeats or advances, single reads loop or stop; in shadow
     * mode the status picks the next step of the cycle.
     */
    private MediaPlayer.OnCompletionListener finishPlaying = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer player) {
            boolean bStopAudio = true;

            if (shadowingModeView.getVisibility() == View.INVISIBLE) {
                // m_nNextReadIndex is set only by the local read-all path, so this branch is
                // read-all and the else branch further down is a single read.
                if (m_nNextReadIndex != -1) {
                    m_iWordSentReadingTimes++;
                    // Repeats the same entry until it has been read the set number of times.
                    // Example with a setting of 2: the first end raises the count to 1 and
                    // replays; the second end raises it to 2, resets it to 0 and moves on.
                    if (m_iWordSentReadingTimes < Utilities.m_iWordSentReadingTimes) {
                        if (mDelayedReadHandler != null) {
                            mDelayedReadHandler.removeCallbacks(delayedRead);
                            mDelayedReadHandler = null;
                        }

                        mDelayedReadHandler = new Handler();
                        mDelayedReadHandler.postDelayed(delayedRead, Utilities.m_readAllTimeDelay);

                        bStopAudio = false;
                    } else {
                        m_iWordSentReadingTimes = 0;

                        // Moves to the next entry and, if one exists, highlights, scrolls,
                        // prepares its audio and plays it after the read-all delay.
                        m_nNextReadIndex++;
                        if (m_nNextReadIndex < arrayReadIndex.size()) {
                            String audioIndex = arrayReadIndex.get(m_nNextReadIndex);
                            String [] arrayIndex = OtekLib.OtekStringSplit(audioIndex, "^^");
                            String sSentAudioID = arrayIndex[0];
                            String sHighlightText = "";
                            if (arrayIndex.length > 1)
                                sHighlightText =   arrayIndex[1];
                            String sScrollIndex = "";
                            if (arrayIndex.length > 2)
                                sScrollIndex =  arrayIndex[2];

                            if (sHighlightText.length() > 0)
                                highlightSentence(sHighlightText);
                            if (sScrollIndex.length() > 0)
                                scrollToTable(sScrollIndex, 0);

                            String sPath = readAndSetVoiceFile(sSentAudioID, Utilities.m_readAllTimeDelay);

                            m_iCurSentIndex = m_nNextReadIndex;

                            if (mDelayedReadHandler != null) {
                                mDelayedReadHandler.removeCallbacks(delayedRead);
                                mDelayedReadHandler = null;
                            }
                            mDelayedReadHandler = new Handler();
                            mDelayedReadHandler.postDelayed(delayedRead, Utilities.m_readAllTimeDelay);

                            bStopAudio = false;
                        } else {
                            // Play Loop
                            m_iUnitReadintTimes++;

                            // At the end of the list, looping restarts from entry 0 after the
                            // delay plus 500 ms and scrolls the page to the top first. The pass
                            // counter keeps growing but is not checked while looping.
                            if (m_bPlayLoop) {
                                webView.loadUrl("javascript:window.scrollTo(0.0, 0.0)");

                                m_nNextReadIndex = 0;
                                String audioIndex = arrayReadIndex.get(m_nNextReadIndex);
                                String [] arrayIndex = OtekLib.OtekStringSplit(audioIndex, "^^");
                                String sSentAudioID = arrayIndex[0];
                                String sHighlightText = "";
                                if (arrayIndex.length > 1)
                                    sHighlightText =   arrayIndex[1];
                                String sScrollIndex = "";
                                if (arrayIndex.length > 2)
                                    sScrollIndex =  arrayIndex[2];

                                if (sHighlightText.length() > 0)
                                    highlightSentence(sHighlightText);
                                if (sScrollIndex.length() > 0)
                                    scrollToTable(sScrollIndex, 0);

                                String sPath = readAndSetVoiceFile(sSentAudioID, Utilities.m_readAllTimeDelay + 500L);

                                m_iCurSentIndex = m_nNextReadIndex;

                                if (mDelayedReadHandler != null) {
                                    mDelayedReadHandler.removeCallbacks(delayedRead);
                                    mDelayedReadHandler = null;
                                }
                                mDelayedReadHandler = new Handler();
                                mDelayedReadHandler.postDelayed(delayedRead, Utilities.m_readAllTimeDelay + 500L);

                                bStopAudio = false;
                            } else if (m_iUnitReadintTimes < Utilities.m_iUnitReadingTimes) {
                                webView.loadUrl("javascript:window.scrollTo(0.0, 0.0)");

                                m_nNextReadIndex = 0;
                                String audioIndex = arrayReadIndex.get(m_nNextReadIndex);
                                String [] arrayIndex = OtekLib.OtekStringSplit(audioIndex, "^^");
                                String sSentAudioID = arrayIndex[0];
                                String sHighlightText = "";
                                if (arrayIndex.length > 1)
                                    sHighlightText =   arrayIndex[1];
                                String sScrollIndex = "";
                                if (arrayIndex.length > 2)
                                    sScrollIndex =  arrayIndex[2];

                                if (sHighlightText.length() > 0)
                                    highlightSentence(sHighlightText);
                                if (sScrollIndex.length() > 0)
                                    scrollToTable(sScrollIndex, 0);

                                String sPath = readAndSetVoiceFile(sSentAudioID, Utilities.m_readAllTimeDelay + 500L);

                                m_iCurSentIndex = m_nNextReadIndex;

                                if (mDelayedReadHandler != null) {
                                    mDelayedReadHandler.removeCallbacks(delayedRead);
                                    mDelayedReadHandler = null;
                                }
                                mDelayedReadHandler = new Handler();
                                mDelayedReadHandler.postDelayed(delayedRead, Utilities.m_readAllTimeDelay + 500L);

                                bStopAudio = false;
                            } else {
                                // All passes are done. The pattern section continues with the
                                // conversation; otherwise, auto-recycle goes back to the pattern
                                // section, or auto-next moves to the next lesson. Each case
                                // restarts read-all after the delay plus 500 ms.
                                m_iUnitReadintTimes = 0;

                                stopAllAudioActions(true);

                                if (m_iContentType == 1) {          // Pattern sentences, go on with the conversation
                                    doClickConversation();

                                    if (mDelayedReadAllHandler != null) {
                                        mDelayedReadAllHandler.removeCallbacks(delayedReadAll);
                                        mDelayedReadAllHandler = null;
                                    }
                                    mDelayedReadAllHandler = new Handler();
                                    mDelayedReadAllHandler.postDelayed(delayedReadAll, (Utilities.m_readAllTimeDelay + 500L));

                                    bStopAudio = false;
                                } else {
                                    if (Utilities.m_bAutoRecyclePlay) {
                                        doClickPatternSentence();
                                        if (mDelayedReadAllHandler != null) {
                                            mDelayedReadAllHandler.removeCallbacks(delayedReadAll);
                                            mDelayedReadAllHandler = null;
                                        }
                                        mDelayedReadAllHandler = new Handler();
                                        mDelayedReadAllHandler.postDelayed(delayedReadAll, (Utilities.m_readAllTimeDelay + 500L));

                                        bStopAudio = false;
                                    } else {
                                        // doGoNextLesson is used instead of goNextLesson, so at
                                        // the last or a locked lesson the read stops without a
                                        // toast or dialog.
                                        if (Utilities.m_bAutoPlayNext && doGoNextLesson() == 0) {
                                            if (mDelayedReadAllHandler != null) {
                                                mDelayedReadAllHandler.removeCallbacks(delayedReadAll);
                                                mDelayedReadAllHandler = null;
                                            }
                                            mDelayedReadAllHandler = new Handler();
                                            mDelayedReadAllHandler.postDelayed(delayedReadAll, (Utilities.m_readAllTimeDelay + 500L));

                                            bStopAudio = false;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // A single read replays the same prepared file while looping is on; otherwise
                    // bStopAudio stays true and everything stops.
                    if (m_bPlayLoop) {
                        if (mDelayedReadHandler != null) {
                            mDelayedReadHandler.removeCallbacks(delayedRead);
                            mDelayedReadHandler = null;
                        }
                        mDelayedReadHandler = new Handler();
                        mDelayedReadHandler.postDelayed(delayedRead, Utilities.m_readAllTimeDelay);

                        bStopAudio = false;
                    }
                }

                if (bStopAudio)
                    stopAllAudioActions(true);
            } else {
                // Each shadow step is cleaned up first, then the status picks the next one.
                // Example cycle: original with status 2 → recording starts; the user stops
                // recording → recording plays with status 4 → original again with status 5 →
                // recording again with status 4, alternating until stopped.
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
                }

            }
        }
    };

    /**
     * Opens the settings dialog with a ResultReceiver. The dialog reports back with a result code
     * rather than through this fragment's fields.
     */
    private View.OnClickListener clickSetting = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taken before the dialog opens, so result 1 can tell whether the translation language
            // changed.
            m_iTransLanguage = Utilities.m_iTransLanguage;

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

            SettingFragmentTablet dialogFragment= SettingFragmentTablet.newInstance();

            Bundle bundle=new Bundle();
            // Result 1 means settings changed. A new translation language rebuilds the index and
            // reloads the lesson; otherwise only the page is re-rendered. 2 reloads the lesson's
            // data, and 3 and 4 forward buy and restore to the host activity.
            final ResultReceiver receiver = new ResultReceiver(new Handler()) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    if (resultCode == 1) {
                        stopNormalAndShadowAudioFunction();

                        if (m_iTransLanguage != Utilities.m_iTransLanguage) {
                            m_iTransLanguage = Utilities.m_iTransLanguage;
                            setListContent();
                            setListSelection(m_iCurSelectedRow);

                            loadLessonContent(m_iCurMainCategory, m_iCurSubCategory, m_iCurLessonType);
                        } else {
                            Point dim = OtekLib.getScreenSizeInDp(saveActivity);

                            if (dim.x > dim.y)
                                updateWebContent(2);
                            else
                                updateWebContent(1);
                        }
                    }
                    if (resultCode == 2) {
                        // update content data;
                        loadLessonContent(m_iCurMainCategory, m_iCurSubCategory, m_iCurLessonType);
                    }

                    if (resultCode == 3) {
                        // User clicked Buy Full Version
                        ((DataPassListener) saveActivity).passData("LessonFragment", "", "BUY_PRO_VERSION", "0", null);
                    }

                    if (resultCode == 4) {
                        // User clicked Restore Purchase
                        ((DataPassListener) saveActivity).passData("LessonFragment", "", "RESTORE_PURCHASE", "0", null);
                    }

                }
            };
            bundle.putParcelable("Receiver", receiver);
            dialogFragment.setArguments(bundle);
            dialogFragment.show(fragmentTransaction, "dialog");
        }
    };


    /**
     * Opens the bookmark list. Result 1 carries a lesson and a table position to jump to, and
     * result 2 asks for the current lesson to be reloaded.
     */
    private View.OnClickListener clickBookmark = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            stopNormalAndShadowAudioFunction();

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            BookmarkDialogFragment dialogFragment= new BookmarkDialogFragment();
            dialogFragment.setCancelable(true);

            Bundle bundle=new Bundle();
            final ResultReceiver receiver = new ResultReceiver(new Handler()) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    if (resultCode == 1) {
                        int catID = resultData.getInt("PresetMainCategory");
                        int subID = resultData.getInt("PresetSubCategory");
                        int type  = resultData.getInt("PresetType");

                        // The four scroll indexes are left in Utilities before the load.
                        // onPageFinished consumes them and scrolls to and highlights that table.
                        Utilities.m_iPresetIndexForScroll      = resultData.getInt("PresetIndexForScroll");
                        Utilities.m_iPresetSubIndexForScroll      = resultData.getInt("PresetSubIndexForScroll");
                        Utilities.m_iPresetSubSubIndexForScroll      = resultData.getInt("PresetSubSubIndexForScroll");
                        Utilities.m_iPresetSubSubSubIndexForScroll      = resultData.getInt("PresetSubSubSubIndexForScroll");

                        loadLessonContent(catID, subID, type);

                        int selectedIndex = new Utilities().getListItemIndexFromSubCategoryID(catID, subID);
                        setListSelection(selectedIndex);
                    }
                    if (resultCode == 2) {
                        // update content data;
                        loadLessonContent(m_iCurMainCategory, m_iCurSubCategory, m_iCurLessonType);
                    }

                }
            };
            bundle.putParcelable("Receiver", receiver);
            dialogFragment.setArguments(bundle);
            dialogFragment.show(fragmentTransaction, "dialog");

        }
    };

    /**
     * Opens search. Result 1 jumps to the found lesson and table the same way as a bookmark;
     * result 3 forwards a purchase request to the host.
     */
    private View.OnClickListener clickFind = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            stopNormalAndShadowAudioFunction();

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            SearchDialogFragment dialogFragment= new SearchDialogFragment();
            dialogFragment.setCancelable(true);

            Bundle bundle=new Bundle();
            final ResultReceiver receiver = new ResultReceiver(new Handler()) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    if (resultCode == 1) {
                        int catID = resultData.getInt("PresetMainCategory");
                        int subID = resultData.getInt("PresetSubCategory");
                        int type  = resultData.getInt("PresetType");

                        Utilities.m_iPresetIndexForScroll      = resultData.getInt("PresetIndexForScroll");
                        Utilities.m_iPresetSubIndexForScroll      = resultData.getInt("PresetSubIndexForScroll");
                        Utilities.m_iPresetSubSubIndexForScroll      = resultData.getInt("PresetSubSubIndexForScroll");
                        Utilities.m_iPresetSubSubSubIndexForScroll      = resultData.getInt("PresetSubSubSubIndexForScroll");

                        loadLessonContent(catID, subID, type);
                        int selectedIndex = new Utilities().getListItemIndexFromSubCategoryID(catID, subID);
                        setListSelection(selectedIndex);
                    } else if (resultCode == 3) {
                        // User clicked Buy Full Version
                        ((DataPassListener) saveActivity).passData("LessonFragment", "", "BUY_PRO_VERSION", "0", null);
                    }

                }
            };
            bundle.putParcelable("Receiver", receiver);
            dialogFragment.setArguments(bundle);
            dialogFragment.show(fragmentTransaction, "dialog");

        }
    };

    private View.OnClickListener clickPatternSentence = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Read-all steps through the list of the section shown, which a section change
            // rebuilds, so it stops first.
            if (m_iNormalModeReadAudioType == 2)
                stopAllAudioActions(true);
            doClickPatternSentence();
        }
    };

    private View.OnClickListener clickConversation = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (m_iNormalModeReadAudioType == 2)
                stopAllAudioActions(true);
            doClickConversation();
        }
    };

    private View.OnClickListener clickRelatedPattern = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (m_iNormalModeReadAudioType == 2)
                stopAllAudioActions(true);
            doClickRelatedPattern();
        }
    };

    /**
     * Starts read-all at m_iCurSentIndex. With background play and a bound service, the service
     * plays the list; otherwise the first entry's audio is prepared and played 500 ms later by
     * delayedRead, and finishPlaying carries the sequence on.
     */
    private void doReadAll()
    {
        if (arrayReadIndex.size() <= 0)
            return;

        // A stale index, such as the -1 left by a section build, restarts at entry 0.
        if (m_iCurSentIndex < 0 || m_iCurSentIndex >= arrayReadIndex.size())
            m_iCurSentIndex = 0;

        // Clears earlier handlers and counters, so a second start never runs alongside the first.
        stopAllAudioActions(true);

        btnReadAll.setBackground(saveActivity.getResources().getDrawable(R.drawable.normal_stop_ipad));

        String audioIndex = arrayReadIndex.get(m_iCurSentIndex);
        String [] arrayIndex = OtekLib.OtekStringSplit(audioIndex, "^^");
        String sSentAudioID = arrayIndex[0];
        String sHighlightText = "";
        if (arrayIndex.length > 1)
            sHighlightText =   arrayIndex[1];
        String sScrollIndex = "";
        if (arrayIndex.length > 2)
            sScrollIndex =  arrayIndex[2];

        if (sHighlightText.length() > 0)
            highlightSentence(sHighlightText);
        if (sScrollIndex.length() > 0)
            scrollToTable(sScrollIndex, 0);

        // With background play and the service bound, the service gets a copy of the list plus
        // this fragment. A later rebuild of arrayReadIndex therefore does not change the sequence
        // already running.
        if (Utilities.m_bBackgroundPlay && Utilities.playMusicService != null)
            Utilities.playMusicService.setArrayList(new ArrayList<String>(arrayReadIndex), 0, m_iCurSentIndex, m_bPlayLoop, this);
        else {
            String sPath = readAndSetVoiceFile(sSentAudioID, 500L);

            // Marks read-all as running for finishPlaying; it holds the entry being read.
            m_nNextReadIndex = m_iCurSentIndex;
            if (mDelayedReadHandler != null) {
                mDelayedReadHandler.removeCallbacks(delayedRead);
                mDelayedReadHandler = null;
            }
            mDelayedReadHandler = new Handler();
            mDelayedReadHandler.postDelayed(delayedRead, 500L);
        }

        Window w = getActivity().getWindow();
        // Keeps the screen on for a long read; stopAllAudioActions clears the flag.
        w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        m_iNormalModeReadAudioType = 2;
    }

    /**
     * Toggles read-all. Starting from the last entry or beyond begins again at 0. Example: with 10
     * entries and index 9, read-all starts at 0.
     */
    private void doClickReadAll() {
        if (m_iNormalModeReadAudioType == 2)
            stopAllAudioActions(true);
        else {
            stopAllAudioActions(true);

            if (m_iCurSentIndex >= arrayReadIndex.size() - 1)
                m_iCurSentIndex = 0;
            doReadAll();
        }
    }

    /**
     * Ends every shadow-mode activity: prompt, timer, the pending shadow start, pending playback,
     * audio and recording. It then resets the three shadow buttons and the play type. The status
     * is left alone, so callers that want the chain to end set it to 0 themselves.
     */
    private void stopAllShadowAudioActions() {
        if (getActivity() == null)
            return;

        Window w = getActivity().getWindow();
        if (w == null)
            return;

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
     * Ends every normal-mode read: it clears keep-screen-on, cancels pending reads and restarts,
     * stops the player and resets the read counters. false leaves the background music service
     * playing, which onPause relies on.
     */
    private void stopAllAudioActions(boolean bStopMusicService) {
        if (getActivity() == null)
            return;

        Window w = getActivity().getWindow();
        if (w == null)
            return;

        w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (mDelayedReadHandler != null) {
            mDelayedReadHandler.removeCallbacks(delayedRead);
            mDelayedReadHandler = null;
        }
        if (mDelayedReadAllHandler != null) {
            mDelayedReadAllHandler.removeCallbacks(delayedReadAll);
            mDelayedReadAllHandler = null;
        }

        if (bStopMusicService && Utilities.playMusicService != null)
            Utilities.playMusicService.stopAllAudioActions();

        Utilities.stopAudio();

        // Resetting m_nNextReadIndex to -1 makes the next completion count as a single read until
        // doReadAll sets it again.
        m_iNormalModeReadAudioType = 0;
        m_nNextReadIndex = -1;
        m_iWordSentReadingTimes = 0;
        m_iUnitReadintTimes = 0;

        // The buttons exist only after onCreateView, and this method can run before that.
        if (btnRead != null) {
            btnRead.setBackground(saveActivity.getResources().getDrawable(R.drawable.normal_read_ipad));
            btnReadAll.setBackground(saveActivity.getResources().getDrawable(R.drawable.normal_read_all_ipad));
        }
    }

    /**
     * Stops whichever mode is active. Shadow mode also switches back to the normal controls, so a
     * new lesson or dialog always starts in normal mode.
     */
    private void stopNormalAndShadowAudioFunction() {
        if (getActivity() == null)
            return;

        Window w = getActivity().getWindow();
        if (w == null)
            return;

        if (shadowingModeView == null)
            return;

        if (shadowingModeView.getVisibility() != View.VISIBLE)          // Normal
            stopAllAudioActions(true);
        else {
            stopAllShadowAudioActions();

            normalModeView.setVisibility(View.VISIBLE);
            shadowingModeView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Plays the current entry's original audio in shadow mode, highlights and scrolls to it, and
     * starts the timer prompt. An empty read list does nothing.
     */
    private void doPlayOriginal(int iType)
    {
        if (arrayReadIndex.size() <= 0) {
            return;
        }

        if (m_iCurSentIndex < 0 || m_iCurSentIndex >= arrayReadIndex.size())
            m_iCurSentIndex = 0;

        String audioIndex = arrayReadIndex.get(m_iCurSentIndex);
        String [] arrayIndex = OtekLib.OtekStringSplit(audioIndex, "^^");
        String sSentAudioID = arrayIndex[0];
        String sHighlightText = "";
        if (arrayIndex.length > 1)
            sHighlightText =   arrayIndex[1];
        String sScrollIndex = "";
        if (arrayIndex.length > 2)
            sScrollIndex =  arrayIndex[2];

        if (sHighlightText.length() > 0)
            highlightSentence(sHighlightText);
        if (sScrollIndex.length() > 0)
            scrollToTable(sScrollIndex, 0);

        String sPath = readAndSetVoiceFile(sSentAudioID, 500L);

        Utilities.setAudioCompletionListener(finishPlaying);
        Utilities.playAudio();

        btnPlayOriginal.setBackground(saveActivity.getResources().getDrawable(R.drawable.normal_stop_ipad));

        m_iShadowModePlayAudioType = 1;

        m_iRecordTime = 0;
        String s = String.format("%s %d:%02d", getResources().getString(R.string.PlayOriginalAudioKey) ,
                m_iRecordTime/60, m_iRecordTime%60);
        showPrompt(s);

        if (updateTimerHandler != null) {
            updateTimerHandler.removeCallbacks(updateTimerThread);
            updateTimerHandler = null;
        }
        m_iUpdateTimerType = 1;
        updateTimerHandler = new Handler();
        updateTimerHandler.postDelayed(updateTimerThread, 1000);

        // The caller's type sets the next step: 1 (a new cycle) leads to recording, 4 (inside the
        // cycle) to the recording's playback, and any other type to the end of the chain.
        if (iType == 1)
            m_iShadowModeStatus = 2;
        else if (iType == 4)
            m_iShadowModeStatus = 5;
        else
            m_iShadowModeStatus = 6;
    }

    /**
     * Plays the saved recording 500 ms later through delayedRead and starts the timer prompt. When
     * setVoiceFile reports no usable file, only a toast appears.
     */
    private void doPlayRecorded(int iType)
    {
        if (Utilities.setVoiceFile(getActivity(), "recorded_word_file.caf", false)) {
            Utilities.setAudioCompletionListener(finishPlaying);

            if (mDelayedReadHandler != null) {
                mDelayedReadHandler.removeCallbacks(delayedRead);
                mDelayedReadHandler = null;
            }
            mDelayedReadHandler = new Handler();
            mDelayedReadHandler.postDelayed(delayedRead, 500L);

            m_iShadowModePlayAudioType = 2;

            btnPlayRecord.setBackground(saveActivity.getResources().getDrawable(R.drawable.normal_stop_ipad));

            m_iRecordTime = 0;
            String s = String.format("%s %d:%02d", getResources().getString(R.string.PlayRecordAudioKey) ,
                    m_iRecordTime/60, m_iRecordTime%60);
            showPrompt(s);

            if (updateTimerHandler != null) {
                updateTimerHandler.removeCallbacks(updateTimerThread);
                updateTimerHandler = null;
            }
            m_iUpdateTimerType = 2;
            updateTimerHandler = new Handler();
            updateTimerHandler.postDelayed(updateTimerThread, 1000);

            // Types 3 (right after recording) and 5 (inside the cycle) both lead back to the
            // original; type 0 gives 7, which ends the chain.
            if (iType == 3)
                m_iShadowModeStatus = 4;
            else if (iType == 5)
                m_iShadowModeStatus = 4;
            else
                m_iShadowModeStatus = 7;
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.NoRecordedFileKey), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Switches to the shadow controls, shows the entry message for 2 seconds and starts the first
     * original playback after 3 seconds. stopAllShadowAudioActions cancels that start if the user
     * acts first.
     */
    private void doEnterShadowMode()
    {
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
     * Toggles a single read of the current entry. It prepares the audio, then plays it through
     * delayedRead after a short pause; finishPlaying then loops it or stops, since
     * m_nNextReadIndex stays -1.
     */
    private void doClickReadCurSentence() {
        if (m_iNormalModeReadAudioType == 1)
            stopAllAudioActions(true);
        else {
            if (arrayReadIndex.size() <= 0) {
                return;
            }

            stopAllAudioActions(true);

            if (m_iCurSentIndex < 0 || m_iCurSentIndex >= arrayReadIndex.size())
                m_iCurSentIndex = 0;

            String audioIndex = arrayReadIndex.get(m_iCurSentIndex);
            String [] arrayIndex = OtekLib.OtekStringSplit(audioIndex, "^^");
            String sSentAudioID = arrayIndex[0];
            String sHighlightText = "";
            if (arrayIndex.length > 1)
                sHighlightText =   arrayIndex[1];
            String sScrollIndex = "";
            if (arrayIndex.length > 2)
                sScrollIndex =  arrayIndex[2];

            if (sHighlightText.length() > 0)
                highlightSentence(sHighlightText);
            if (sScrollIndex.length() > 0)
                scrollToTable(sScrollIndex, 0);

            String sPath = readAndSetVoiceFile(sSentAudioID, 500L);

            long iInterval = 500L;
            // Any speed other than index 1 (100%) gets a 700 ms pause instead of 500 ms.
            if (Utilities.m_iReadSpeed != 1)
                iInterval = 700L;
            if (mDelayedReadHandler != null) {
                mDelayedReadHandler.removeCallbacks(delayedRead);
                mDelayedReadHandler = null;
            }
            mDelayedReadHandler = new Handler();
            mDelayedReadHandler.postDelayed(delayedRead, iInterval);

            btnRead.setBackground(saveActivity.getResources().getDrawable(R.drawable.normal_stop_ipad));
            m_iNormalModeReadAudioType = 1;
        }
    }

    /**
     * Toggles recording. A stop plays the recording back at once with type 3, which continues the
     * shadow cycle; a start cancels other shadow audio first and records to the same file that
     * doPlayRecorded reads.
     */
    private void doClickRecord() {
        if (updateTimerHandler != null) {
            updateTimerHandler.removeCallbacks(updateTimerThread);
            updateTimerHandler = null;
        }

        if (Utilities.isRecording) {
            Utilities.StopRecord();

            labelPrompt.setVisibility(View.INVISIBLE);

            btnRecord.setBackground(saveActivity.getResources().getDrawable(R.drawable.shadow_record_ipad));

            doPlayRecorded(3);
        } else {
            stopAllShadowAudioActions();
            Utilities.RecordMyVoice(getActivity(), "recorded_word_file.caf");

            btnRecord.setBackground(saveActivity.getResources().getDrawable(R.drawable.shadow_stop_record_ipad));

            m_iRecordTime = 0;
            String s = String.format("%s %d:%02d", getResources().getString(R.string.RecordingAudioKey) ,
                    m_iRecordTime/60, m_iRecordTime%60);
            showPrompt(s);

            if (updateTimerHandler != null) {
                updateTimerHandler.removeCallbacks(updateTimerThread);
                updateTimerHandler = null;
            }
            m_iUpdateTimerType = 3;
            updateTimerHandler = new Handler();
            updateTimerHandler.postDelayed(updateTimerThread, 1000);
        }
    }

    /**
     * Normal-mode reading stops before the shadow controls appear. An empty read list, as in the
     * related-pattern section, leaves the fragment in normal mode.
     */
    private void doChangeMode()
    {
        stopAllAudioActions(true);

        if (arrayReadIndex.size() <= 0) {
            return;
        }

        doEnterShadowMode();
    }

    /**
     * The dialog cannot be dismissed by tapping outside, so one of the two listeners always runs.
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

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only request 222 with a grant continues into shadow mode; a denial does nothing further.
        if (requestCode == 222 && grantResults.length > 0) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED)
                return;

            doChangeMode();
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Maps font size 1 and 2 to their images; 0 and any other value use the normal image.
     */
    private void setFontSizeButtonImage(int iSize) {
        int id = R.drawable.toolbar_font_normal_ipad;

        switch (iSize) {
            case 1:
                id = R.drawable.toolbar_font_bigger_ipad;
                break;

            case 2:
                id = R.drawable.toolbar_font_biggest_ipad;
                break;
        }

        btnFontSize.setBackground(ResourcesCompat.getDrawable(getResources(), id, null));
    }

    private void setAudioPanelSwitchButtonImage(boolean bOpen) {
        int id = R.drawable.toolbar_audio_panel_open_status_ipad;

        if (!bOpen)
            id = R.drawable.toolbar_audio_panel_close_status_ipad;

        btnAudioPanelSwitch.setBackground(saveActivity.getResources().getDrawable(id));
    }

    /**
     * Maps speed indexes 0, 2, 3 and 4 to their images; 1 and any other value show the 1x image.
     */
    private void setPlaySpeedButtonImage(int iReadSpeed) {
        int id = R.drawable.toolbar_speed_1x_ipad;

        switch (iReadSpeed) {
            case 0:
                id = R.drawable.toolbar_speed_120x_ipad;
                break;
            case 2:
                id = R.drawable.toolbar_speed_085x_ipad;
                break;
            case 3:
                id = R.drawable.toolbar_speed_070x_ipad;
                break;
            case 4:
                id = R.drawable.toolbar_speed_050x_ipad;
                break;
        }

        btnPlaySpeed.setBackground(saveActivity.getResources().getDrawable(id));
    }

    /**
     * Shows a prompt and widens the label to its text, never below the minimum width. Example: at
     * density 1.5 the minimum is 330 px.
     */
    private void showPrompt(String s) {
        labelPrompt.setText(s);
        Rect bounds = new Rect();
        Paint textPaint = labelPrompt.getPaint();
        textPaint.getTextBounds(labelPrompt.getText().toString(), 0,labelPrompt.getText().length(), bounds);
        int length = bounds.width();
        if (length < OtekLib.convDpToPx(saveActivity, kMinimumPromptLabelWidth))
            length = OtekLib.convDpToPx(saveActivity, kMinimumPromptLabelWidth);
        labelPrompt.setWidth(length);
        labelPrompt.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the previous indicator first, so only one entry is marked, then shows "indicator-"
     * plus the given ID. Example: "table-1-2-0-0" shows "indicator-table-1-2-0-0".
     */
    private void highlightSentence(String sText) {
        String sID = String.format("indicator-%s", sText);
        String stemp = "";
        stemp = String.format("javascript:hideindicator();");
        webView.loadUrl(stemp);

        stemp = "javascript:showindicator('" + sID + "');";
        webView.loadUrl(stemp);
    }

    /**
     * The page's scrollToTable receives the same ID twice, plus the shadow flag, which every
     * caller here passes as 0.
     */
    private void scrollToTable(String sText, int iShadow) {
        String stemp = String.format("javascript:scrollToTable(\"%s\", \"%s\", %d)", sText, sText, iShadow);
        webView.loadUrl(stemp);
    }

    /**
     * Every read uses the fixed file word_audio_file.aac, so preparing a new entry replaces the
     * previous one's audio. The delay is passed on to Utilities.setVoiceFile; the returned path is
     * FILE_PATH plus that name.
     */
    private String readAndSetVoiceFile(String sID, long delay) {
        DataAccess dataAccess = new DataAccess(saveActivity);
        dataAccess.getVoiceData(sID, "word_audio_file.aac");

        Utilities.setVoiceFile(saveActivity, "word_audio_file.aac", true, delay);

        return Utilities.FILE_PATH + "word_audio_file.aac";
    }


    /**
     * Builds the pattern-sentence body: a chapter block for the subgroup, then one block per
     * pattern sentence with its words, derivatives and similar patterns, then the bottom links.
     * Read entries are added in page order, chapter first, so link numbers and list positions
     * match.
     */
    private void showPatternSentenceSection() {
        OtekLib lib = new OtekLib(saveActivity);
        OtekJapaneseLib japaneseLib = new OtekJapaneseLib();

        // The loading panel stays up until onPageFinished hides it.
        layoutLoadingPanel.setVisibility(View.VISIBLE);

        // Data is read only when no body is cached; a display-mode rebuild keeps the sentences
        // already loaded.
        if (m_sPatternSentenceWebContentBody.length() <= 0) {
            DataAccess dataAccess = new DataAccess(saveActivity);
            dataAccess.readPatternSentences(m_curSubGroup.iID, m_arrayPatternSentence);
        }

        // The read list and position are cleared because every entry is added again below, in page
        // order.
        arrayReadIndex.clear();
        m_iCurSentIndex = -1;

        StringBuilder sWebContent = new StringBuilder("");

        MainGroup mainGroup = Utilities.m_arrayMainGroup.get(m_curSubGroup.iMainGroupIndex);

        Utilities utilities = new Utilities();
        utilities.loadPatternSentenceBookmarkInfo(saveActivity, mainGroup.iID, m_curSubGroup.iID, m_arrayPatternSentence, arrayKeyData, arrayBookmark);

        m_sPatternSentenceWebContentBody = "";

        String sChapterTemplate = OtekLib.getTextFromFileInResource("templates/chapter-title-template.htm",saveActivity);
        String sSentenceTemplate;
        if (m_iDisplayMode == 2)
            sSentenceTemplate = OtekLib.getTextFromFileInResource("templates/pattern-sentence-no-trans-template.htm",saveActivity);
        else
            sSentenceTemplate = OtekLib.getTextFromFileInResource("templates/pattern-sentence-template.htm",saveActivity);

        // The title is split on ";;", and parts 1 and 2 fill the heading. Example: "Lesson 3;;Can
        // I ...?;;…" gives "Can I ...?" and the third part; missing parts become empty.
        String [] arrayTitle = OtekLib.OtekStringSplit(m_curSubGroup.sTitle, ";;");
        String sTableID = "table-0-0-0-0";
        String sOutput=  sChapterTemplate.replace("%tableid", sTableID);
        sOutput=  sOutput.replace("%english", arrayTitle.length > 1 ? arrayTitle[1] : "");
        sOutput = sOutput.replace("%translation", arrayTitle.length > 2 ? arrayTitle[2] : "");

        sOutput = sOutput.replace("%description", utilities.addEnglishTagToOneByteSubString(m_curSubGroup.sDetail, "PATTERN_DESCRIPTION_ENG", "PATTERN_DESCRIPTION"));
        sOutput = sOutput.replace("%indicator_width", kTableIndicatorWidth);

        String vid = String.format("%d", m_curSubGroup.iID);
        // The read index goes into the link before the entry is added, so the link number equals
        // the entry's position.
        sOutput = sOutput.replace("%vid", String.format("%s;%s;%d", vid, sTableID, arrayReadIndex.size()));

        // The chapter's read entry uses the subgroup ID as its audio ID, and its table ID serves
        // as both the highlight and the scroll target.
        String sAudioToRead = String.format("%s^^%s^^%s", m_curSubGroup.iID, sTableID, sTableID);
        arrayReadIndex.add(sAudioToRead);

        m_sPatternSentenceWebContentBody += sOutput;

        PatternSentenceData pattSentData;
        for (int i = 0 ; i < m_arrayPatternSentence.size() ; i++) {
            // A 10 px spacer table separates consecutive sentence blocks.
            if (i > 0) {
                m_sPatternSentenceWebContentBody += "<table width=\"100%\"><tr><td height=\"10px\"></td></tr></table>\r\n";
            }

            pattSentData = m_arrayPatternSentence.get(i);
            // Sentence i gets table ID "table-1-i-0-0"; that ID is used for highlighting,
            // scrolling and the preset jumps from bookmarks and search.
            sTableID = String.format("table-1-%d-0-0", i);
            sOutput = sSentenceTemplate.replace("%tableid", sTableID);

            // Text inside "((" and "))" is shown in brown. Example: "I ((can)) go" becomes I <font
            // color="brown">can</font> go.
            String sSentence = pattSentData.sSentence.replace("((", "<font color=\"brown\">");
            sSentence = sSentence.replace("))", "</font>");

            sOutput = sOutput.replace("%indicator_width", kTableIndicatorWidth);
            sOutput = sOutput.replace("%english", sSentence);
            sOutput = sOutput.replace("%translation", pattSentData.sTranslation);

            sOutput = sOutput.replace("%vid", String.format("%s;%s;%d", pattSentData.sSentAudioID, sTableID, arrayReadIndex.size()));

            // Bookmark key for sentence i: type 1, table index i. updateChangeToBookmark later
            // reads its fifth number to find the sentence.
            String sKey = utilities.getKeyFromIndexes(mainGroup.iID, m_curSubGroup.iID, 1, 1, i, 0, 0);

            // Icon name for the bookmark image: "s2" for a marked sentence, "s1" otherwise.
            String sImageName = "s1";
            boolean bMarked = utilities.checkIfMarked(arrayKeyData, arrayBookmark, sKey);
            if (bMarked)
                sImageName = "s2";

            sOutput = sOutput.replace("%datakey", sKey);
            sOutput = sOutput.replace("%icontype", sImageName);

            String srid = String.format("%s^^%s^^%s", pattSentData.sSentAudioID, sTableID, sTableID);
            arrayReadIndex.add(srid);

            String sWordInfo = "";
            String sWordTextData = pattSentData.sWordData;
            // Word data holds entries separated by "||", each with "^^" fields: the word, two
            // translation parts and a derivative string. An entry with fewer than four fields
            // throws here.
            if (sWordTextData.length() > 0) {
                String [] arrayWord = OtekLib.OtekStringSplit(sWordTextData, "||");

                String wordTemplate = OtekLib.getTextFromFileInResource("templates/pattern-word-template.htm",saveActivity);
                wordTemplate = wordTemplate.replace("%indicator_width", kTableIndicatorWidth);
                wordTemplate = wordTemplate.replace("%additionalwordtitle", saveActivity.getString(R.string.AdditionalWordTitleKey));

                for (int j = 0 ; j < arrayWord.length ; j++) {
                    String [] arrayText = OtekLib.OtekStringSplit(arrayWord[j], "^^");
                    String sWord = wordTemplate.replace("%word", arrayText[0]);
                    String stemp = String.format("%s %s", arrayText[1], arrayText[2]);
                    sWord = sWord.replace("%translation", stemp);

                    sWord = sWord.replace("%indicator_width", kTableIndicatorWidth);

                    // Make Derivative String
                    stemp = arrayText[3];
                    if (stemp.length() > 0) {
                        // Derivatives are separated by "$$". Each may start with a
                        // case-insensitive mark that selects a localized header and is cut off;
                        // text without a mark gets an empty header.
                        String [] arrayDerivative = OtekLib.OtekStringSplit(stemp, "$$");
                        int iStart = 0;
                        String derivativeTemplate = OtekLib.getTextFromFileInResource("templates/one-line-derivative-template.htm",saveActivity);
                        for (int k = 0 ; k < arrayDerivative.length ; k++) {
                            stemp = arrayDerivative[k];
                            String sField = "";
                            String sText = stemp.toUpperCase();
                            // Skip the leading mark, e.g. "%SYNONYM", when one is present
                            if (sText.indexOf("%SYNONYM") == 0) {
                                sField = saveActivity.getString(R.string.SynonymKey);
                                // The cut is the mark's length. Example: "%Synonym large" is
                                // matched upper-cased as "%SYNONYM", and substring(8) leaves "
                                // large".
                                iStart = 8;
                            } else if (sText.indexOf("%ANTONYM") == 0) {
                                sField = saveActivity.getString(R.string.AntonymKey);
                                iStart = 8;
                            } else if (sText.indexOf("%PHRASE") == 0) {
                                sField = saveActivity.getString(R.string.PhraseKey);
                                iStart = 7;
                            } else if (sText.indexOf("%TENSE") == 0) {
                                sField = saveActivity.getString(R.string.TenseKey);
                                iStart = 6;
                            } else if (sText.indexOf("%DERIVATIVE") == 0) {
                                sField = saveActivity.getString(R.string.DerivativeKey);
                                iStart = 11;
                            }

                            if (sField.length() > 0) {
                                stemp = arrayDerivative[k].substring(iStart);
                            } else
                                stemp = arrayDerivative[k];

                            String oneLine = derivativeTemplate.replace("%header", sField);
                            oneLine = oneLine.replace("%indicator_width", kTableIndicatorWidth);
                            oneLine = oneLine.replace("%text", stemp);
                            sWord += oneLine;
                        }
                    }

                    sWordInfo += sWord;
                }
            }

            sOutput = sOutput.replace("%wordinfo", sWordInfo);

            // Similar Pattern String
            String sSimilarPattern = "";

            // Similar patterns are "||"-separated "english^^translation" pairs, rendered with the
            // no-translation template when display mode is 2.
            String sPatternTextData = pattSentData.sSimilarPattern;
            if (sPatternTextData.length() > 0) {
                String [] arrayPattern = OtekLib.OtekStringSplit(sPatternTextData, "||");

                String patternTemplate;
                if (m_iDisplayMode == 2)
                    patternTemplate = OtekLib.getTextFromFileInResource("templates/similar-pattern-no-trans-template.htm",saveActivity);
                else
                    patternTemplate = OtekLib.getTextFromFileInResource("templates/similar-pattern-template.htm",saveActivity);
                patternTemplate = patternTemplate.replace("%indicator_width", kTableIndicatorWidth);

                patternTemplate = patternTemplate.replace("%similarpatterntitle", saveActivity.getString(R.string.SimilarPatternTitleKey));

                for (int j = 0 ; j < arrayPattern.length ; j++) {
                    String [] arrayText = OtekLib.OtekStringSplit(arrayPattern[j], "^^");
                    String sTemp = patternTemplate.replace("%english", arrayText[0]);
                    sTemp = sTemp.replace("%translation", arrayText[1]);

                    sSimilarPattern += sTemp;
                }
            }

            sOutput = sOutput.replace("%similarpatterninfo", sSimilarPattern);

            m_sPatternSentenceWebContentBody += sOutput;
        }

        // The bottom template adds the page's navigation links, such as the "go:" commands.
        sOutput = getBottomTemplateHtml();
        m_sPatternSentenceWebContentBody += sOutput;

        showContent();
    }

    /**
     * Builds the conversation body: for each dialog, a box with one source row per sentence and,
     * unless display mode is 2, a translation row. A word table follows each dialog.
     */
    private void showConversationSection()
    {
        OtekLib lib = new OtekLib(saveActivity);
        OtekJapaneseLib japaneseLib = new OtekJapaneseLib();

        layoutLoadingPanel.setVisibility(View.VISIBLE);

        if (m_sConversationWebContentBody.length() <= 0) {
            DataAccess dataAccess = new DataAccess(saveActivity);
            dataAccess.readConversationDialogs(m_curSubGroup.iID, m_arrayDialog);

            // Word data is read with flag 1 when the display language is 3, and 0 otherwise.
            boolean bPresetChineseSound = Utilities.m_iDispLanguage == 3;
            dataAccess.readCoversationWords(m_curSubGroup.iID, m_arrayConversationWord, bPresetChineseSound ? 1 : 0);
        }

        arrayReadIndex.clear();
        m_iCurSentIndex = -1;

        StringBuilder sWebContent = new StringBuilder("");

        MainGroup mainGroup = Utilities.m_arrayMainGroup.get(m_curSubGroup.iMainGroupIndex);
        Utilities utilities = new Utilities();
        utilities.loadConversationBookmarkInfo(saveActivity, mainGroup.iID, m_curSubGroup.iID, m_arrayDialog, arrayKeyData, arrayBookmark);

        m_sConversationWebContentBody = "";
        DialogData dialogData;

        for (int i = 0 ; i < m_arrayDialog.size() ; i++) {
            if (i > 0) {
                m_sConversationWebContentBody += "<table width=\"100%\"><tr><td height=\"10px\"></td></tr></table>\n";
            }

            dialogData = m_arrayDialog.get(i);

            // k counts the rows per sentence: row 0 is the source text and row 1 the translation.
            // Display mode 2 skips row 1.
            int iSentenceRowCount = 2;
            if (m_iDisplayMode == 2)
                iSentenceRowCount = 1;

            String sOutput;

            m_sConversationWebContentBody += "<table width=\"100%\" class=\"table_box\">\n<tr>\n<td height=\"10px\">\n";
            for (int j = 0 ; j < dialogData.arraySentence.size() ; j++) {
                SentenceData sentData = dialogData.arraySentence.get(j);

                String sSpeaker = "";

                for (int k = 0 ; k < iSentenceRowCount ; k++) {
                    String talkerTemplate;
                    String noTalkerTemplate;

                    if (k == 0) {
                        talkerTemplate = OtekLib.getTextFromFileInResource("templates/conversation-source-sentence-template.htm",saveActivity);
                        noTalkerTemplate = OtekLib.getTextFromFileInResource("templates/conversation-no-speaker-source-sentence-template.htm",saveActivity);
                    } else {
                        talkerTemplate = OtekLib.getTextFromFileInResource("templates/conversation-trans-sentence-template.htm",saveActivity);
                        noTalkerTemplate = OtekLib.getTextFromFileInResource("templates/conversation-no-speaker-trans-sentence-template.htm",saveActivity);
                    }

                    // Sentences without a speaker use the no-speaker templates.
                    String sSentenceTemplate = (sentData.m_sSpeaker.length() > 0) ? talkerTemplate : noTalkerTemplate;
                    // IDs are "table-dialog-1-row-sentence". Example: the source row of sentence 2
                    // in dialog 0 is "table-0-1-0-2".
                    String tmpID = String.format("table-%d-1-%d-%d", i, k, j);
                    sOutput = sSentenceTemplate.replace("%tableid", tmpID);
                    sOutput = sOutput.replace("%indicator_width", kTableIndicatorWidth);

                    // The speaker field holds "^^"-separated names: part 3 is the source-row name,
                    // and parts 0 to 2 are the translation names picked by display language. It
                    // needs four parts whenever it is not empty.
                    String [] arraySpk = OtekLib.OtekStringSplit(sentData.m_sSpeaker, "^^");
                    if (k == 0) {
                        sOutput = sOutput.replace("%speaker", sentData.m_sSpeaker.length() > 0 ? arraySpk[3] :  "");
                        sSpeaker = sentData.m_sEngName.replace("((", "<font color=\"brown\">");
                        sSpeaker = sSpeaker.replace("))", "</font>");
                        sOutput = sOutput.replace("%sentence", sSpeaker);
                        sOutput = sOutput.replace("%vid", String.format("%s;%s;%d", sentData.m_sEngAudioID, tmpID, arrayReadIndex.size()));
                    }
                    else {
                        String sSentence;
                        // Display language 3 uses m_sSChName and language 4 m_sJpnName; any other
                        // value uses m_sTChName, with the matching speaker name.
                        switch (Utilities.iDisplayLanguage) {
                            case 3:
                                sSpeaker = sentData.m_sSpeaker.length() > 0 ? arraySpk[1] :  "";
                                sSentence = sentData.m_sSChName;
                                break;

                            case 4:
                                sSpeaker = sentData.m_sSpeaker.length() > 0 ? arraySpk[2] :  "";
                                sSentence = sentData.m_sJpnName;
                                break;

                            default:
                                sSpeaker = sentData.m_sSpeaker.length() > 0 ? arraySpk[0] :  "";
                                sSentence = sentData.m_sTChName;
                                break;
                        }

                        sSentence = sSentence.replace("((", "<font color=\"brown\">");
                        sSentence = sSentence.replace("))", "</font>");
                        sOutput = sOutput.replace("%speaker", sSpeaker);
                        sOutput = sOutput.replace("%sentence", sSentence);

                    }

                    // Only the source row can be bookmarked. Its key is type 3, dialog i, sentence
                    // j, which updateChangeToBookmark reads back to fetch the conversation text.
                    if (k == 0) {
                        String sKey = utilities.getKeyFromIndexes(mainGroup.iID, m_curSubGroup.iID, 3, i, 1, k, j);

                        String sImageName = "s1";
                        boolean bMarked = utilities.checkIfMarked(arrayKeyData, arrayBookmark, sKey);
                        if (bMarked)
                            sImageName = "s2";

                        sOutput = sOutput.replace("%datakey", sKey);
                        sOutput = sOutput.replace("%icontype", sImageName);
                    }

                    m_sConversationWebContentBody += sOutput;

                    // Only source rows with a speaker join the read list, so narration without a
                    // speaker is never read by read-all.
                    if (k == 0 && sentData.m_sSpeaker.length() > 0) {
                        String srid = String.format("%s^^%s^^%s", sentData.m_sEngAudioID, tmpID, tmpID);
                        arrayReadIndex.add(srid);
                    }
                }
            }
            m_sConversationWebContentBody += "</td>\n</tr>\n</table>\n";

            // Word Table
            dialogData.m_sPictureID.length();

            // The word table follows each dialog and lists all of the subgroup's conversation
            // words. With two dialogs the list appears twice, with IDs "table-0-99-j" and
            // "table-1-99-j", each copy adding its own read entries.
            sOutput = OtekLib.getTextFromFileInResource("templates/conversation-word-header-template.htm",saveActivity);
            sOutput = sOutput.replace("%header", saveActivity.getString(R.string.AdditionalWordTitleKey));
            m_sConversationWebContentBody += sOutput;

            String sWordTemplate = OtekLib.getTextFromFileInResource("templates/conversation-word-template.htm",saveActivity);
            for (int j = 0 ; j < m_arrayConversationWord.size() ; j++) {
                WordData wordData = m_arrayConversationWord.get(j);
                String tmpID = String.format("table-%d-99-%d", i, j);
                sOutput = sWordTemplate.replace("%tableid", tmpID);
                sOutput = sOutput.replace("%indicator_width", kTableIndicatorWidth);
                sOutput = sOutput.replace("%word", wordData.sWord);
                sOutput = sOutput.replace("%phonet", wordData.sPronounciation);
                sOutput = sOutput.replace("%translation", wordData.sTranslation);
                sOutput = sOutput.replace("%vid", String.format("%s;%s;%d", wordData.sWordSound, tmpID, arrayReadIndex.size()));
                m_sConversationWebContentBody += sOutput;

                String srid = String.format("%s^^%s^^%s", wordData.sWordSound, tmpID, tmpID);
                arrayReadIndex.add(srid);
            }
        }

        String sOutput = getBottomTemplateHtml();
        m_sConversationWebContentBody += sOutput;

        showContent();
    }

    /**
     * Builds the related-pattern body: one box per pattern with an optional example. No read
     * entries are added, so the read list stays empty and every read or shadow action does nothing
     * in this section.
     */
    private void showRelatedPatternSection()
    {
        OtekLib lib = new OtekLib(saveActivity);
        OtekJapaneseLib japaneseLib = new OtekJapaneseLib();

        layoutLoadingPanel.setVisibility(View.VISIBLE);

        if (m_sRelatedPatternWebContentBody.length() <= 0) {
            DataAccess dataAccess = new DataAccess(saveActivity);
            dataAccess.readRelatedPatterns(m_curSubGroup.iID, m_arrayRelatedPattern);
        }

        arrayReadIndex.clear();
        m_iCurSentIndex = -1;

        StringBuilder sWebContent = new StringBuilder("");

        MainGroup mainGroup = Utilities.m_arrayMainGroup.get(m_curSubGroup.iMainGroupIndex);

        Utilities utilities = new Utilities();
        utilities.loadRelatedPatternBookmarkInfo(saveActivity, mainGroup.iID, m_curSubGroup.iID, m_arrayRelatedPattern, arrayKeyData, arrayBookmark);

        m_sRelatedPatternWebContentBody = "";

        String sPatternTemplate;

        if (m_iDisplayMode == 2)
            sPatternTemplate = OtekLib.getTextFromFileInResource("templates/relatedpattern-example-no-trans-template.htm",saveActivity);
        else
            sPatternTemplate = OtekLib.getTextFromFileInResource("templates/relatedpattern-example-template.htm",saveActivity);
        String patternInfoTemplate = OtekLib.getTextFromFileInResource("templates/relatedpattern-template.htm",saveActivity);
        String rpdescTemplate = OtekLib.getTextFromFileInResource("templates/relatedpattern-with-desc-template.htm",saveActivity);

        for (int i = 0 ; i < m_arrayRelatedPattern.size() ; i++) {
            m_sRelatedPatternWebContentBody += "<table width=\"100%\" class=\"table_box\">\n<tr>\n<td>\n";

            RelatedPattern rpData = m_arrayRelatedPattern.get(i);

            String sOutput;
            String tmpID;

            // Patterns with a description use the template that has a description slot.
            String sTemplate = (rpData.sDescription.length() > 0) ? rpdescTemplate : patternInfoTemplate;
            tmpID = String.format("table-%d-0-0-0", i);
            sOutput = sTemplate.replace("%tableid", tmpID);
            sOutput = sOutput.replace("%indicator_width", kTableIndicatorWidth);
            sOutput = sOutput.replace("%pattern", rpData.sPattern);
            sOutput = sOutput.replace("%translation", rpData.sTranslation);
            String sDesc = utilities.addEnglishTagToOneByteSubString(rpData.sDescription, "PATTERN_DESCRIPTION_ENG", "PATTERN_DESCRIPTION");
            sOutput = sOutput.replace("%description", sDesc);

            m_sRelatedPatternWebContentBody += sOutput;

            // An example is "english^^translation"; a missing translation leaves the slot empty.
            // Its ID is "table-i-1-0-0", next to the pattern's "table-i-0-0-0".
            if (rpData.sExamples.length() > 0) {
                String [] arrayText = OtekLib.OtekStringSplit(rpData.sExamples, "^^");

                tmpID = String.format("table-%d-1-0-0", i);
                sOutput = sPatternTemplate.replace("%tableid", tmpID);
                sOutput = sOutput.replace("%indicator_width", kTableIndicatorWidth);
                sOutput = sOutput.replace("%english", arrayText[0]);
                if (arrayText.length > 1)
                    sOutput = sOutput.replace("%translation", arrayText[1]);
                else
                    sOutput = sOutput.replace("%translation", "");

                m_sRelatedPatternWebContentBody += sOutput;
            }

            m_sRelatedPatternWebContentBody += "</td>\n</tr>\n</table>\n";
        }

        String sOutput = getBottomTemplateHtml();
        m_sRelatedPatternWebContentBody += sOutput;

        showContent();
    }

    /**
     * Fills the button class and image width of the bottom navigation template.
     */
    private String getBottomTemplateHtml()
    {
        String bottomTemplate = OtekLib.getTextFromFileInResource("templates/lesson-bottom-template.htm",saveActivity);

        bottomTemplate = bottomTemplate.replace("%table_btn_class", "table_btn_iphone");

        bottomTemplate = bottomTemplate.replace("%image_width", kBottomTemplateImageWidth);

        return bottomTemplate;
    }

    private String getTopBottomTemplateHtml()
    {
        String topbottomTemplate = OtekLib.getTextFromFileInResource("templates/lesson-top-bottom-template.htm",saveActivity);

        topbottomTemplate = topbottomTemplate.replace("%table_btn_class", "table_btn_top_bottom");

        topbottomTemplate = topbottomTemplate.replace("%image_width", kBottomTemplateImageWidth);

        return topbottomTemplate;
    }

    /**
     * Selects a flat index in the lesson list: other sections collapse and the target section
     * expands. When the list has no layout yet, or the row is off screen, scrolling and selection
     * are posted with delays. Out-of-range indexes are ignored.
     */
    private void setListSelection(int iIndex) {
        if (iIndex < 0 || iIndex >= arrayItem.size())
            return;

        EntryItem entryItem = (EntryItem) arrayItem.get(iIndex);

        long lID = entryItem.get_section_index();
        for (int i = 0 ; i < arrayHeader.size() ; i++) {
            if (i != lID)
                listContentTable.collapse((long) i);
        }
        if (listContentTable.isHeaderCollapsed(lID))
            listContentTable.expand(lID);

        int iFirstVisibleItem = listContentTable.getFirstVisiblePosition();
        int iLastVisibleItem = listContentTable.getLastVisiblePosition();

        m_iCurSelectedRow = iIndex;

        // A last visible position below the first means the list has not laid out its rows yet, so
        // both the scroll and the selection wait for a later pass.
        if (iLastVisibleItem < iFirstVisibleItem) {
            new Handler().postDelayed(delayedScrollToItem, Constants.kScrollToItemDelayTime);

            new Handler().postDelayed(delayedSelectLesson, Constants.kSelectLessonDelayTime);
        } else if (iIndex < iFirstVisibleItem || iIndex > iLastVisibleItem) {
            listContentTable.setSelection(iIndex);
            new Handler().postDelayed(delayedSelectLesson, Constants.kSelectLessonDelayTimeAfterScrollToItem);
        } else
            listItemAdapter.setSelectedPosition(iIndex);
    }

    /**
     * Scrolls so that the row above the selected one is on top when both are in the same section,
     * leaving the previous lesson in view. Example: with rows 4 and 5 in one section, selecting 5
     * scrolls to 4.
     */
    private Runnable delayedScrollToItem = new Runnable() {
        public void run() {
            if (m_iCurSelectedRow >= 0) {
                int iIndex = m_iCurSelectedRow;

                if (m_iCurSelectedRow > 0) {
                    EntryItem entryItem = (EntryItem) arrayItem.get(m_iCurSelectedRow - 1);
                    EntryItem entryItem2 = (EntryItem) arrayItem.get(m_iCurSelectedRow);

                    if (entryItem.get_section_index() == entryItem2.get_section_index())
                        iIndex = m_iCurSelectedRow - 1;
                }
                listContentTable.setSelection(iIndex);
            }
        }
    };

    /**
     * Applies the selection only to rows whose pro_version_only is 0.
     */
    private Runnable delayedSelectLesson = new Runnable() {
        public void run() {
            if (m_iCurSelectedRow >= 0) {
                EntryItem entryItem = (EntryItem) arrayItem.get(m_iCurSelectedRow);
                if (entryItem.pro_version_only == 0) {
                    listContentTable.setListItemClick(m_iCurSelectedRow);
                    listItemAdapter.setSelectedPosition(m_iCurSelectedRow);
                }
            }
        }
    };

    /**
     * Rebuilds both lists and the adapter from Utilities.m_arrayMainGroup, using the layouts and
     * row height for the current font size. Any failure is printed and leaves the list as far as
     * it got.
     */
    public void setListContent() {
        try {
            String sTempTitle;
            OtekLib lib = new OtekLib(saveActivity);
            Point dim = OtekLib.getScreenSizeInDp(saveActivity);

            arrayHeader.clear();
            arrayItem.clear();
            for (int i = 0 ; i < Utilities.m_arrayMainGroup.size() ; i++) {
                MainGroup mainGroup = Utilities.m_arrayMainGroup.get(i);

                // Section headers are numbered from 1. Example: main group 0 titled "Greetings"
                // shows "1. Greetings".
                sTempTitle = String.format("%d. ", (i + 1)) + mainGroup.sTitle;
                arrayHeader.add(new SectionItem(sTempTitle));

                for (int j = 0 ; j < mainGroup.arraySubGroup.size() ; j++) {
                    SubGroup subGroup = mainGroup.arraySubGroup.get(j);

                    // Subgroup titles need three ";;" parts: the first two go on line one and the
                    // third on line two. Example: "L1;;Hello;;…" gives "L1  Hello" and a second
                    // line.
                    String[] arrayLine = OtekLib.OtekStringSplit(subGroup.sTitle, ";;");
                    sTempTitle = arrayLine[0] + "  " + arrayLine[1];
                    String Title = sTempTitle + "\n" + arrayLine[2];

                    arrayItem.add(new EntryItem(i, j, Title, 0));
                }
            }
            float density = saveActivity.getResources().getDisplayMetrics().density;
            int iListWidth = (int) (saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonListViewWidth_Tablet) / density);
            int iHeaderHeight = (int) (saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonIndexTableHeaderHeight) / density);
            int headerResourceID =  R.drawable.index_header_bkground;
            int rowResourceID =  R.drawable.lessonindex_rowbkground;
            int rowSelectedResourceID =  R.drawable.lessonindex_rowbkground_selected;

            int mainLayoutID = R.layout.list_item_section;
            int itemLayoutID = R.layout.list_item_course_entry;

            int iRowHeight = saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonIndexTableRowHeight);

            switch (Utilities.m_iFontSize) {
                case 1:
                    mainLayoutID = R.layout.list_item_section_bigger;
                    itemLayoutID = R.layout.list_item_course_entry_bigger;
                    iRowHeight = saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonIndexTableRowHeightBigger);
                    break;

                case 2:
                    mainLayoutID = R.layout.list_item_section_biggest;
                    itemLayoutID = R.layout.list_item_course_entry_biggest;
                    iRowHeight = saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonIndexTableRowHeightBiggest);
                    break;
            }
            // Row height is converted to dp, matching the header height and list width passed to
            // the adapter.
            iRowHeight = (int) (iRowHeight / density);

            Point p;
            int iHeaderImageWidth;
            float fHeaderImageRatio;

            // Ratio of image pixel height to the dp height, given to the adapter for scaling the
            // backgrounds. Example: an 88 px header image with a 44 dp header gives 2.0.
            p = lib.getImageSize(saveActivity, headerResourceID);
            iHeaderImageWidth = p.x;
            fHeaderImageRatio = (float) p.y / (float) iHeaderHeight;

            int iRowImageWidth;
            float fRowImageRatio;
            p = lib.getImageSize(saveActivity, rowResourceID);
            iRowImageWidth = p.x;
            fRowImageRatio = (float) p.y / (float) iRowHeight;

            listItemAdapter = new CourseListAdapter(saveActivity, arrayItem, arrayHeader, mainLayoutID, itemLayoutID,
                    iListWidth, iHeaderHeight, headerResourceID,
                    fHeaderImageRatio, iRowHeight, rowResourceID, rowSelectedResourceID, fRowImageRatio);

            // The free version marks rows from the first locked category on as disabled.
            if (!Utilities.m_bIsFullVersion) {
                int iDisabledSubGroupStartIndex = new Utilities().getStartDisabledCategoryIndexForFree();
                listItemAdapter.setStartDisabledRow(iDisabledSubGroupStartIndex);
            }

            listContentTable.setAdapter(listItemAdapter);

            // When sections can be closed, all of them start collapsed; setListSelection later
            // opens the one holding the chosen lesson.
            if (Utilities.m_bIndexTableHeaderCanBeClosed) {
                for (int i = 0 ; i < arrayHeader.size() ; i++) {
                    listContentTable.collapse((long) i);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the help page with the screen width in dp put into %webwidth. The audio panel is
     * hidden because the page has no read entries.
     */
    private void showAppInfoPage()
    {
        String sFileName = getString(R.string.helpfilepad) + ".htm";
        int iIndex = sFileName.lastIndexOf("/");
        String sBase = "file:///android_asset/";
        if (iIndex > 0)
            sBase += sFileName.substring(0, iIndex + 1);
        FileLib fileLib = new FileLib(saveActivity);
        String stemp;
        String s = fileLib.readAllTextFromFileInAssets(sFileName);

        Resources res = getResources();
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) saveActivity. getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);

        Point point = new Point();
        display.getSize(point);

        int iWebWidth = (int) (point.x / metrics.density);

        stemp = String.format("%d", iWebWidth);
        s = s.replace("%webwidth", stemp);

        try {
            webView.loadDataWithBaseURL(sBase, s, "text/html", "utf-8", "about:blank");
        }
        catch(Exception ex) {
        }

        labelTitle.setText(getString(R.string.app_full_name));

        layoutAudioPanel.setVisibility(View.GONE);
    }

    private String getLessonTitleHtml(int iLevel, int iCatID, String sTitle, int iStart) {
        return "";
    }


    private void setPhraseWebContent(int iCatID, int iType, int iSubID, int iSubIndex){
    }


    private void showPhraseTable()
    {
    }


    /**
     * Commands from other components through DataPassListener. The first argument to the command
     * comparisons must not be null, and HighlighAndScrollToTable needs the optional bundle.
     */
    @Override
    public void passData(String sender, String receiver, String command, String message, Bundle optional)
    {
        // Marks and scrolls to a table and sets the read position from ReadIndex, keeping the page
        // and m_iCurSentIndex in step with a read done elsewhere.
        if (command.equals("HighlighAndScrollToTable")) {
            String indicatorID = optional.getString("WordID");
            String scrollID = optional.getString("TableID");
            m_iCurSentIndex = optional.getInt("ReadIndex");

            message.length();

            if (indicatorID.length() > 0)
                highlightSentence(indicatorID);
            if (scrollID.length() > 0)
                scrollToTable(scrollID, 0);
        }

        // The end of a read-all run elsewhere continues the same chain as finishPlaying's last
        // case: conversation after patterns, then auto-recycle or auto-next, each restarting after
        // the delay plus 500 ms.
        if (command.equals("OnCompletionListener")) {
            stopAllAudioActions(true);

            if (m_iContentType == 1) {          // Pattern sentences, go on with the conversation
                doClickConversation();
                if (mDelayedReadAllHandler != null) {
                    mDelayedReadAllHandler.removeCallbacks(delayedReadAll);
                    mDelayedReadAllHandler = null;
                }
                mDelayedReadAllHandler = new Handler();
                mDelayedReadAllHandler.postDelayed(delayedReadAll, (Utilities.m_readAllTimeDelay + 500L));
            } else {
                if (Utilities.m_bAutoRecyclePlay) {
                    doClickPatternSentence();
                    if (mDelayedReadAllHandler != null) {
                        mDelayedReadAllHandler.removeCallbacks(delayedReadAll);
                        mDelayedReadAllHandler = null;
                    }
                    mDelayedReadAllHandler = new Handler();
                    mDelayedReadAllHandler.postDelayed(delayedReadAll, (Utilities.m_readAllTimeDelay + 500L));
                } else {
                    if (Utilities.m_bAutoPlayNext && doGoNextLesson() == 0) {
                        if (mDelayedReadAllHandler != null) {
                            mDelayedReadAllHandler.removeCallbacks(delayedReadAll);
                            mDelayedReadAllHandler = null;
                        }
                        mDelayedReadAllHandler = new Handler();
                        mDelayedReadAllHandler.postDelayed(delayedReadAll, (Utilities.m_readAllTimeDelay + 500L));
                    }
                }
            }
        }

        // Reads the page's current text selection and hands it to the dictionary call. When that
        // call reports failure, a purchase prompt is shown.
        if (command.equals("getSelectText")) {
            if (webView != null) {
                webView.getSettings().setJavaScriptEnabled(true);
                webView.evaluateJavascript("(function(){return window.getSelection().toString()})()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        if (value != null && value.length() > 0) {
                            value = value.trim();

                            // evaluateJavascript returns a JSON value, so a string arrives wrapped
                            // in double quotes. Example: "\"hello\"" becomes hello.
                            if (value.charAt(0) == '"')
                                value = value.substring(1);
                            if (value.charAt(value.length() - 1) == '"')
                                value = value.substring(0, value.length() - 1);

                            if (value.length() > 0) {
                                int iTransFlag = 1;

                                // A first character at or above 128 (non-ASCII) picks flag 3 or 4,
                                // and an ASCII one flag 1 or 2; the higher flag of each pair is
                                // used when the display language is 3.
                                if (value.charAt(0) >= 128)
                                    iTransFlag = (Utilities.iDisplayLanguage == 3) ? 4 : 3;
                                else
                                    iTransFlag = (Utilities.iDisplayLanguage == 3) ? 2 : 1;

                                Utilities utilities = new Utilities();
                                boolean checkDictResult = utilities.CallTranswhizDict(saveActivity, value, iTransFlag);
                                if (checkDictResult == false) // not installed
                                    showBuyTranswhizMessage();
                            }
                        }
                    }
                });
            }
        }

        // Rebuilds the lesson list, for example after a purchase changes which rows are locked,
        // and selects the same row again.
        if (command.equalsIgnoreCase("REFRESH_VIEW")) {
            setListContent();
            setListSelection(m_iCurSelectedRow);
        }
    }

    /**
     * Carries a table ID into a delayed scroll, since the Runnable runs after the calling method
     * has returned.
     */
    class ScrollToTableRunnable implements Runnable{
        private String sTableID;

        public ScrollToTableRunnable(String sID){
            sTableID = sID;
        }

        @Override
        public void run() {
            scrollToTable(sTableID, 0);
        }
    }

    /**
     * Offers the full version. Buy Now forwards BUY_PRO_VERSION to the host activity, and the
     * other button only closes the dialog.
     */
    private void showBuyProVersionMessage() {
        String message = saveActivity.getString(R.string.IfPurchaseNowKey);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
        builder.setMessage(message);

        builder.setPositiveButton(saveActivity.getString(R.string.BuyNowKey),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // User clicked Buy Full Version
                        ((DataPassListener) saveActivity).passData("LessonFragment", "", "BUY_PRO_VERSION", "0", null);
                    }
                });

        builder.setNegativeButton(saveActivity.getString(R.string.ConsiderLaterKey),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // User cancelled the dialog
                    }
                });

        builder.show();
    }

    /**
     * Returns true, after showing the purchase dialog, when the free version reaches a locked
     * subgroup. The full version always returns false.
     */
    private Boolean showAlertIfUnavailableCourse(int iMainCategoryIndex, int iSubCategoryIndex) {
        boolean bUnavailable = false;

        if (!Utilities.m_bIsFullVersion) {
            MainGroup mainGroup = Utilities.m_arrayMainGroup.get(iMainCategoryIndex);

            SubGroup subGroup;
            subGroup = mainGroup.arraySubGroup.get(iSubCategoryIndex);

            if (subGroup.iID >= Utilities.m_iStartDisabledSubgroupID)
                bUnavailable = true;

            if (bUnavailable)
                showBuyProVersionMessage();
        }

        return bUnavailable;
    }

    /**
     * Loads the lesson at the given section and item positions, always opening its
     * pattern-sentence section.
     */
    private void selectRowAtIndex(int iMainCategoryIndex, int iSubCategoryIndex) {
        MainGroup mainGroup = Utilities.m_arrayMainGroup.get(iMainCategoryIndex);
        SubGroup subGroup = mainGroup.arraySubGroup.get(iSubCategoryIndex);

        // Load Lesson Content
        loadLessonContent(mainGroup.iID, subGroup.iID, 1);
    }

    /**
     * Row taps from the lesson index. A negative ID only records the selection; locked rows in the
     * free version open the purchase dialog instead of loading.
     */
    AdapterView.OnItemClickListener didSelectRowAtIndexPath = new AdapterView.OnItemClickListener(){
        public void onItemClick(AdapterView<?> parent, View view, int iItemPosition, long iSectionID){
            if (iSectionID < 0) {
                m_iCurSelectedRow = iItemPosition;
                listItemAdapter.setSelectedPosition(iItemPosition);
                return;
            }

            if (iSectionID >= 0 && !Utilities.m_bIsFullVersion) {
                EntryItem entryItem = (EntryItem)arrayItem.get(iItemPosition);
                boolean bUnavailable = showAlertIfUnavailableCourse(entryItem.get_section_index(), entryItem.item_index);
                if (bUnavailable)       // 无料版未提供的内容
                    return;
            }

            view.setSelected(true);

            if (iSectionID >= 0) {
                m_iCurSelectedRow = iItemPosition;
                listItemAdapter.setSelectedPosition(iItemPosition);

                EntryItem entryItem = (EntryItem)arrayItem.get(iItemPosition);

                selectRowAtIndex(entryItem.get_section_index(), entryItem.item_index);
            }
        }
    };

    private View.OnClickListener clickLessonList = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            doClickLessonList();
        }
    };

    /**
     * Only in portrait opens the list as a dialog; in landscape the list is already docked.
     */
    void doClickLessonList() {
        Point dim = OtekLib.getScreenSizeInDp(saveActivity);
        int x = dim.x;
        int y = dim.y;
        if (x < y)
            showLessonListDialog();
    }

    /**
     * Any earlier "dialog" fragment is removed first, so only one is shown. addToBackStack lets
     * the back button close it.
     */
    private void showLessonListDialog()
    {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        newFragment = LessonListDialogFragment.newInstance(2, m_iCurSelectedRow, detailHandler);
        newFragment.show(ft, "dialog");
    }

    /**
     * Loads a lesson by category and subcategory ID, in order: stop audio, drop cached bodies,
     * resolve the list positions, read the subgroup, set the title and build the section for the
     * lesson type.
     */
    private void loadLessonContent(int iCatID, int iSubID, int iLessonType) {
        OtekLib lib = new OtekLib(saveActivity);
        Utilities utilities = new Utilities();

        // Audio must stop before the read list is rebuilt, since every reader addresses entries by
        // position.
        stopNormalAndShadowAudioFunction();

        // Emptying the cached bodies makes the section builders read the new subgroup's data.
        resetWebContent();

        // Positions are looked up only when the subcategory changes; otherwise the previous
        // positions and lesson type are kept.
        if (m_iCurSubCategory != iSubID) {
            m_iCurMainCategory = iCatID;
            m_iCurSubCategory = iSubID;
            m_iCurLessonType = iLessonType;

            IndexPath ip = utilities.getCategoryIndex(iCatID, iSubID);
            m_iCurMainCatIndex = ip.section;
            m_iCurSubCatIndex = ip.row;
        }

        MainGroup mainGroup = Utilities.m_arrayMainGroup.get(m_iCurMainCatIndex);
        SubGroup subGroup = mainGroup.arraySubGroup.get(m_iCurSubCatIndex);

        // The shared section and row are what goPrevLesson and doGoNextLesson step from.
        Utilities.m_iCurSelectedSection = m_iCurMainCatIndex;
        Utilities.m_iCurSelectedRow     = m_iCurSubCatIndex;

        DataAccess dataAccess = new DataAccess(saveActivity);
        dataAccess.readSubgroupData(subGroup.iID, m_curSubGroup);
        m_curSubGroup.iMainGroupIndex = Utilities.m_iCurSelectedSection;
        m_curSubGroup.iSubGroupIndex = Utilities.m_iCurSelectedRow;

        String  [] arrayLine = OtekLib.OtekStringSplit(subGroup.sTitle, ";;");

        // The title bar shows all three ";;" parts of the subgroup title, separated by commas.
        String sTitle = String.format("%s, %s, %s", arrayLine[0], arrayLine[1], arrayLine[2]);
        labelTitle.setText(sTitle);

        switch(iLessonType) {
            case 3:
                doClickConversation();
                break;

            case 4:
                doClickRelatedPattern();
                break;

            default:
                doClickPatternSentence();
                break;
        }

        if (m_bAudioPanelOpenned)
            layoutAudioPanel.setVisibility(View.VISIBLE);

        // Resetting both indexes makes the next read start at entry 0 and count as new, whatever
        // the builder left behind.
        m_nNextReadIndex = -1;
        m_iCurSentIndex = -1;
    }

    /**
     * Empties the three cached bodies, so each builder reads its section's data again.
     */
    private void resetWebContent()
    {
        m_sPatternSentenceWebContentBody = "";
        m_sConversationWebContentBody = "";
        m_sRelatedPatternWebContentBody = "";
    }

    /**
     * Renders the cached body for the current orientation: the landscape width is reduced by the
     * docked list.
     */
    private void showContent() {
        Point dim = OtekLib.getScreenSizeInDp(saveActivity);

        if (dim.x > dim.y)
            updateWebContent(2);
        else
            updateWebContent(1);
    }

    /**
     * Selects the pattern-sentence tab, reapplies the audio panel state and builds that section.
     */
    private void doClickPatternSentence() {
        btnPatternSentence.setSelected(true);
        btnConversation.setSelected(false);
        btnRelatedPattern.setSelected(false);

        if (m_bAudioPanelOpenned)
            layoutAudioPanel.setVisibility(View.VISIBLE);
        else
            layoutAudioPanel.setVisibility(View.GONE);

        m_iContentType = 1;
        showPatternSentenceSection();
    }

    private void doClickConversation() {
        btnPatternSentence.setSelected(false);
        btnConversation.setSelected(true);
        btnRelatedPattern.setSelected(false);

        if (m_bAudioPanelOpenned)
            layoutAudioPanel.setVisibility(View.VISIBLE);
        else
            layoutAudioPanel.setVisibility(View.GONE);

        m_iContentType = 3;
        showConversationSection();
    }

    /**
     * The related-pattern section has no read entries, so the audio panel is always hidden here.
     */
    private void doClickRelatedPattern() {
        btnPatternSentence.setSelected(false);
        btnConversation.setSelected(false);
        btnRelatedPattern.setSelected(true);

        layoutAudioPanel.setVisibility(View.GONE);

        m_iContentType = 4;
        showRelatedPatternSection();
    }

    /**
     * Offers to buy the dictionary package used for text lookup; Buy Now passes
     * Utilities.m_sTranswhizPackageName to purchaseFullVersion.
     */
    private void showBuyTranswhizMessage() {
        String sMessage = saveActivity.getString(R.string.IfPurchaseTranswhizNowKey);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);

        builder.setMessage(sMessage);
        builder.setPositiveButton(saveActivity.getString(R.string.BuyNowKey),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        OtekLib lib = new OtekLib(saveActivity);
                        lib.purchaseFullVersion(saveActivity, Utilities.m_sTranswhizPackageName);
                    }
                });

        builder.setNegativeButton(saveActivity.getString(R.string.ConsiderLaterKey),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // User cancelled the dialog
                    }
                });

        builder.show();
    }


}
