/*
 * Shows one lesson of a conversation course on a tablet: a sticky, collapsible index of all
 * lessons beside a WebView page built from HTML templates, plus a panel of audio controls.
 * Choosing a lesson runs loadLessonContent, then showConversation, then setConversationWebContent,
 * then updateWebContent. That rebuilds the page body and the read list arrayReadIndex, whose
 * entries have the form "voice^^word^^table" and drive every playback path. Normal mode plays one
 * sentence or chains through the list, either here through finishPlaying and m_nNextReadIndex or
 * in the background music service, which reports back through passData. Shadowing mode alternates
 * between playing the original, recording the user's voice and playing the recording back, stepped
 * along by m_iShadowModeStatus. The selected lesson, font size and read speed live in static
 * Utilities fields shared with other screens, and user choices are saved in the "AppPrefsFile"
 * preferences.
 */
package com.selvilia.drammajapaneselibrary.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JsResult;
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

import com.selvilia.drammajapaneselibrary.Constants;
import com.selvilia.drammajapaneselibrary.R;
import com.selvilia.drammajapaneselibrary.Utilities;
import com.selvilia.drammajapaneselibrary.data.ContentCategory;
import com.selvilia.drammajapaneselibrary.data.Dialog;
import com.selvilia.drammajapaneselibrary.data.SubCategory;
import com.selvilia.drammajapaneselibrary.list.CourseListAdapter;
import com.selvilia.drammajapaneselibrary.list.EntryItem;
import com.selvilia.drammajapaneselibrary.list.Item;
import com.selvilia.drammajapaneselibrary.list.SectionItem;
import com.selvilia.drammajapaneselibrary.tool.DataAccess;
import com.selvilia.drammajapaneselibrary.tool.UserDataAccess;
import com.selvilia.oteklibrary2.DataPassListener;
import com.selvilia.oteklibrary2.FileLib;
import com.selvilia.oteklibrary2.GestureWebView;
import com.selvilia.oteklibrary2.OtekJapaneseLib;
import com.selvilia.oteklibrary2.OtekLib;
import com.selvilia.oteklibrary2.data.IndexPath;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * As a DataPassListener it receives "HighlighAndScrollToTable" and "OnCompletionListener" messages
 * from the background play service, and "REFRESH_VIEW" requests. The host activity must also
 * implement DataPassListener, because purchase requests are cast to it and sent there.
 */
public class ContentDetailTabletFragment extends Fragment
        implements DataPassListener {

    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private final String kIndicatorColumnWidth = "8";
    /**
     * Substituted for the %image_width placeholder by getBottomTemplateHtml and
     * getTopBottomTemplateHtml.
     */
    private final String kBottomTemplateImageWidth = "46";

    private final String kLeadPictureImageWidth = "300";
    private final String kVocabularyPictureImageWidth = "110";

    private final int kMaxConversationPictureHeight = 130;
    private final int kWordCountToAddTopBottomLink = 20;
    private final int kSentenceCountToAddTopBottomLink = 15;

    /**
     * Scale applied to the saved scroll position when ruby readings are switched on or off. For
     * example, 238 dp with hiragana shown becomes 238 / 1.19 = 200 dp once they are hidden.
     */
    private final float kHeightRatioForHiraganaON = 1.19f;
    /**
     * Minimum prompt label width in dp: showPrompt widens any label whose measured text is
     * narrower than this.
     */
    final int kMinimumPromptLabelWidth = 220;
    // ====== MEMBER VARIABLES ============

    Button btnDisplayMode;
    Button btnPlaySpeed;
    Button btnFontSize;
    Button btnAudioPanelSwitch;
    Button btnLessonList;
    Button btnRead;
    Button btnReadPrev;
    Button btnReadNext;
    Button btnReadAll;
    Button btnPlayLoop;
    Button btnChangeMode;
    Button btnPlayOriginal;
    Button btnPlayRecord;
    Button btnRecord;
    Button btnRecordPrev;
    Button btnRecordNext;
    Button btnSetting;
    Button btnBookmark;
    TextView labelTitle;
    TextView labelPrompt;
    Button btnFind;
    Button btnChangeMode2;
    Button btnDisplayHiragana;
    FrameLayout layoutAudioPanel;
    RelativeLayout layoutTitleBar;
    LinearLayout panelMainCourseList;
    TextView labelRecordTime;
    RelativeLayout normalModeView;
    RelativeLayout shadowingModeView;
    RelativeLayout layoutLoadingPanel;

    /**
     * Positions in this list index arrayItem, one row per subcategory. Header ids are section
     * indexes, which is why collapse(i) and expand(i) are called with values from 0 up to
     * arrayHeader.size() - 1.
     */
    ExpandableStickyListHeadersListView listContentTable;

    GestureWebView webView;

    /**
     * Margins handed to CreateHtmlHead when the page head is built; the left margin is passed for
     * both side arguments.
     */
    int kWebContentLeftMargin = 3;
    int kWebContentTopMargin = 5;

    /**
     * Holds the lesson list dialog shown in portrait, so that doRotate can dismiss it when the
     * side panel appears. Only showLessonListDialog assigns it; the settings, bookmark and find
     * handlers declare local variables of the same name.
     */
    DialogFragment newFragment;
    CourseListAdapter listItemAdapter;

	/**
	 * Host activity captured in onAttach and used for resources, preferences and dialogs. It stays
	 * null until the fragment is attached.
	 */
	Activity saveActivity = null;

    /**
     * Flat row in arrayItem, counting subcategories across all sections with headers excluded.
     * Both setListSelection and the delayed list runnables read it.
     */
    int m_iCurSelectedRow;
    int m_iMainLayoutWidth;
    /**
     * Vertical page offset in dp that onPageFinished scrolls to once and then resets to 0.
     */
    int m_iLastScrollPosition;
    /**
     * Normal-mode reading state: 0 when idle, 1 while one sentence is read, 2 while reading all.
     * The read buttons use it to decide whether a tap starts or stops playback.
     */
    int m_iNormalModeReadAudioType;
    /**
     * Step in the shadowing chain, read by finishPlaying when a clip ends. Entering the mode sets
     * 2, so the original is followed by recording. Stopping a recording sets 4, so the playback is
     * followed by the original (which sets 5). Status 5 leads to the recording again (which sets
     * 4), so the two alternate until stopped. Manual plays set 6 or 7 and end the chain.
     */
    int m_iShadowModeStatus;
    /**
     * Which shadow-mode clip is playing: 0 none, 1 original, 2 recording. The play buttons use it
     * to stop on a second tap.
     */
    int m_iShadowModePlayAudioType;
    /**
     * Translation language saved when the settings dialog opens, so that its result can tell
     * whether the language changed.
     */
    int m_iTransLanguage;
    /**
     * Page content height, read one second after the page finishes loading. The "go:bottom" link
     * scrolls to it; it is 0 until the first read.
     */
    int m_iWebContentHeight;
    /**
     * Seconds shown in the prompt, formatted as m:ss. For example, 75 prints as "1:15".
     */
    int m_iRecordTime = 0;
    /**
     * Index into arrayReadIndex of the current sentence. loadLessonContent sets it to -1, and each
     * reader clamps an out-of-range value to 0 before using it.
     */
    int m_iCurSentIndex = 0;

    /**
     * Chooses the prompt text for updateTimerThread: 1 playing original, 2 playing recording, 3
     * recording.
     */
    int m_iUpdateTimerType = 0;
    boolean m_bPlayLoop = false;

    boolean m_bReadingAll;

    /**
     * Explanation texts filled by readConversation. getLessonTitleHtml puts the simplified one
     * into the title when the translation language is 3, and the other one otherwise.
     */
    StringBuilder m_sTChExplain;
    StringBuilder m_sSChExplain;

    /**
     * Each handler below holds at most one pending runnable. Before scheduling, callers remove the
     * old callback and drop the handler, so the same action is never queued twice.
     */
    private Handler mDelayedEnterShadowModeHandler = null;
    private Handler mDelayedHidePromptHandler = null;
    private Handler mDelayedReadHandler = null;
    private Handler mDelayedReadAllHandler = null;
    private Handler updateTimerHandler = null;

    /**
     * Category and subcategory ids as passed to loadLessonContent. These differ from
     * m_iCurMainCatIndex and m_iCurSubCatIndex, which are positions in Utilities.m_arrayCategory.
     */
    int m_iCurMainCategory = 0;
    int m_iCurSubCategory = 0;
    int m_iCurLessonType = 0;
    /**
     * Index of the sentence being read by an in-fragment read-all chain, or -1 when no chain is
     * active. finishPlaying advances it.
     */
    int m_nNextReadIndex = -1;
    int m_iCurMainCatIndex = 0;
    int m_iCurSubCatIndex = 0;
    /**
     * Page layout choice, 1 or 2, toggled by the display mode button and saved as "DisplayMode".
     */
    int m_iDisplayMode = 1;

    boolean m_bDisplayHiragana = true;

    boolean m_bAudioPanelOpenned = true;

    String m_sCurReadVoiceID = "";
    /**
     * Page body without its head. updateWebContent wraps it with a head sized for the current
     * width and font, so rotation and font changes re-render without rebuilding the lesson.
     */
    String m_sWebContentBody = "";
    /**
     * Read list for the page, rebuilt whenever the body is built. Entry 0 is the lesson title, and
     * the page's "vid" links carry an index into this list as their third field.
     */
    List<String> arrayReadIndex = new ArrayList<String>();
    /**
     * Parallel lists of bookmark keys and flags filled by loadConversationBookmarkInfo. The
     * "bookmark" link toggles entries in them through checkIfMarked and setMark.
     */
    List<String> arrayKeyData = new ArrayList<String>();
    List<Integer> arrayBookmark = new ArrayList<Integer>();
    List<Dialog> arrayDialog = new ArrayList<Dialog>();

    /**
     * Model of the lesson index: one SectionItem per category and one EntryItem per subcategory,
     * each entry carrying its section and item position.
     */
    ArrayList<Item> arrayItem = new ArrayList<Item>();
    ArrayList<Item> arrayHeader = new ArrayList<Item>();

    /**
     * Passed to the lesson list dialog. Message 1 carries the chosen flat row in arg1.
     */
    public Handler detailHandler;

    private String mParam1;
    private String mParam2;

    public ContentDetailTabletFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment ContentDetailTabletFragment.
     */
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
        // Arguments are absent when the fragment is built with the plain constructor rather than
        // newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Keeps the host activity for later use whenever the context passed in is an Activity.
        if (context instanceof Activity){
            saveActivity =(Activity) context;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Below API 23 this overload stores the activity; from API 23 on only the Context overload
        // sets saveActivity.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            saveActivity = activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_content_detail_tablet, container, false);

        Utilities myUtilities = new Utilities();

        // Screen size in dp, also used below to pick the starting orientation.
        Point screenSize = OtekLib.getScreenSizeInDp(getActivity());
        int iMainLayoutWidthInDp = screenSize.x;
        m_iMainLayoutWidth = iMainLayoutWidthInDp;

        // findViews must run first, because setListeners and setListContent dereference the views
        // it looks up. setListContent must also fill arrayItem before setListSelection is called
        // further down.
        findViews(view);

        setListeners();

        setListContent();

        int iInitialMainCategory, iInitialSubCategory, iInitialLessonType;

        // A lesson preset by another screen wins over the last lesson saved in preferences.
        SharedPreferences CurSetting = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
        if (Utilities.m_iPresetMainCategory > 0) {
            // A preset lesson takes precedence over the last one viewed.
            iInitialMainCategory = Utilities.m_iPresetMainCategory;
            iInitialSubCategory = Utilities.m_iPresetSubCategory;
            iInitialLessonType = Utilities.m_iPresetType;

            // Resetting the preset makes it apply to one opening only.
            Utilities.m_iPresetMainCategory = -1;
            m_iLastScrollPosition = 0;

            // Lesson types 3 and 4 open the lesson without scrolling to a preset item
            if (iInitialLessonType == 3 || iInitialLessonType == 4) {
                Utilities.m_iPresetIndexForScroll = -1;
            }
        }
        else {
            // Without a preset, the last lesson saved by onDestroy is reopened. A missing value
            // reads as -1, which leads to the app info page.
            iInitialMainCategory = CurSetting.getInt("LastLessonCategory", -1);
            iInitialSubCategory = CurSetting.getInt("LastLessonSubCategory", -1);
            m_iLastScrollPosition = CurSetting.getInt("LastLessonContentScrollPosition", 0);
        }

        // Display mode 2 shows the source-only toolbar image; any other value shows the
        // source-plus-translation image.
        m_iDisplayMode = CurSetting.getInt("DisplayMode", 1);
        m_bAudioPanelOpenned = CurSetting.getBoolean("AudioPanelOpenStatus", true);
        int iResId;
        if (m_iDisplayMode == 2)
            iResId = R.drawable.toolbar_source_display_mode_ipad;
        else
            iResId = R.drawable.toolbar_source_trans_display_mode_ipad;

        btnDisplayMode.setBackground(saveActivity.getResources().getDrawable(iResId));

        setAudioPanelSwitchButtonImage(m_bAudioPanelOpenned);
        setFontSizeButtonImage(Utilities.m_iFontSize);
        // The audio panel starts hidden when the user last closed it.
        if (!m_bAudioPanelOpenned)
            layoutAudioPanel.setVisibility(View.GONE);

        m_bDisplayHiragana = CurSetting.getBoolean("LessonShowHiragana", true);
        if (!m_bDisplayHiragana)
        {
            btnDisplayHiragana.setBackground(ResourcesCompat.getDrawable(getResources(),
                    R.drawable.toolbar_hiragana_closed_ipad, null));
        }

        // Turns the subcategory id into a flat row by counting every subcategory in order. With
        // categories of sizes 3 and 4, the second subcategory of the second category is row 4. The
        // break ends only the inner loop, and the row is written only on an id match.
        // Integer.parseInt throws if an id is not numeric.
        if(iInitialMainCategory>0 && iInitialSubCategory>0) {
            int kCount = -1;
            for (int i = 0; i < Utilities.m_arrayCategory.size(); i++) {
                ContentCategory category = Utilities.m_arrayCategory.get(i);
                for (int j = 0; j < category.m_arraySubCategory.size(); j++) {
                    kCount++;
                    SubCategory subcategory = category.m_arraySubCategory.get(j);
                    if (Integer.parseInt(subcategory.get_sSubCatID()) != iInitialSubCategory)
                        continue;

                    m_iCurSelectedRow = kCount;
                    break;
                }
            }
            // Lesson type 1 loads a conversation.
            loadLessonContent(iInitialMainCategory, iInitialSubCategory, 1);
            setListSelection(m_iCurSelectedRow);
        }
        else {
            // When no lesson is known, the help page from assets is shown instead.
            showAppInfoPage();
        }

        // Orientation is inferred from the dp screen size rather than from the configuration.
        if (screenSize.x > screenSize.y)
            doRotate(Configuration.ORIENTATION_LANDSCAPE);
        else
            doRotate(Configuration.ORIENTATION_PORTRAIT);


        // Created after the first lesson load. A message 1 selects the row in arg1, loads its
        // lesson and moves the list selection to it; arg1 must be a valid index into arrayItem.
        detailHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                EntryItem item;
                switch (msg.what) {
                    case 1:
                        m_iCurSelectedRow = msg.arg1;
                        item = (EntryItem) arrayItem.get(m_iCurSelectedRow);
                        selectRowAtIndex(item.get_section_index(), item.item_index);

                        setListSelection(m_iCurSelectedRow);
                        break;
                }
            }
        };

        myUtilities.saveCurrentTabIndex(saveActivity);

        return view;
    }

    /**
     * Looks up every view and sets up the WebView used for lesson pages. setListeners later
     * assigns the same listener objects to most of these buttons.
     */
    private void findViews(View view) {
        float density = saveActivity.getResources().getDisplayMetrics().density;

        btnDisplayMode = (Button)view.findViewById(R.id.btnDisplayMode);
        btnDisplayMode.setOnClickListener(clickDisplayMode);

        btnPlaySpeed = (Button)view.findViewById(R.id.btnPlaySpeed);
        btnPlaySpeed.setOnClickListener(clickPlaySpeed);

        btnFontSize = (Button)view.findViewById(R.id.btnFontSize);
        btnFontSize.setOnClickListener(clickFontSize);

        btnAudioPanelSwitch = (Button)view.findViewById(R.id.btnAudioPanelSwitch);
        btnAudioPanelSwitch.setOnClickListener(clickAudioPanelSwitch);

        btnRead = (Button)view.findViewById(R.id.btnRead);
        btnRead.setOnClickListener(clickReadCurSentence);

        btnReadPrev = (Button)view.findViewById(R.id.btnReadPrev);
        btnReadPrev.setOnClickListener(clickReadPrev);

        btnReadNext = (Button)view.findViewById(R.id.btnReadNext);
        btnReadNext.setOnClickListener(clickReadNext);

        btnReadAll = (Button)view.findViewById(R.id.btnReadAll);
        btnReadAll.setOnClickListener(clickReadAll);

        btnPlayLoop = (Button)view.findViewById(R.id.btnPlayLoop);
        btnPlayLoop.setOnClickListener(clickPlayLoop);

        btnChangeMode = (Button)view.findViewById(R.id.btnChangeMode);
        btnChangeMode.setOnClickListener(clickChangeMode);

        btnPlayOriginal = (Button)view.findViewById(R.id.btnPlayOriginal);
        btnPlayOriginal.setOnClickListener(clickPlayOriginal);

        btnPlayRecord = (Button)view.findViewById(R.id.btnPlayRecord);
        btnPlayRecord.setOnClickListener(clickPlayRecorded);

        btnRecord = (Button)view.findViewById(R.id.btnRecord);
        btnRecord.setOnClickListener(clickRecord);

        btnRecordPrev = (Button)view.findViewById(R.id.btnRecordPrev);
        btnRecordPrev.setOnClickListener(clickRecordPrev);

        btnRecordNext = (Button)view.findViewById(R.id.btnRecordNext);
        btnRecordNext.setOnClickListener(clickRecordNext);

        btnChangeMode2 = (Button)view.findViewById(R.id.btnChangeMode2);
        btnChangeMode2.setOnClickListener(clickChangeMode2);

        normalModeView = (RelativeLayout)view.findViewById(R.id.normalModeView);
        shadowingModeView = (RelativeLayout)view.findViewById(R.id.shadowingModeView);
        // The visibility of this view serves as the mode flag: VISIBLE means shadowing mode, and
        // the audio handlers check it before choosing a path.
        shadowingModeView.setVisibility(View.INVISIBLE);

        labelPrompt = (TextView)view.findViewById(R.id.labelPrompt);

        layoutAudioPanel = (FrameLayout)view.findViewById(R.id.layoutAudioPanel);
        webView = (GestureWebView)view.findViewById(R.id.webView);

        // JavaScript must be on because highlighting and scrolling run javascript: URLs that call
        // functions in the loaded page.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        webView.setWebViewClient(mWebClient);
        // A fully transparent background lets the fragment's own background show through the page.
        webView.setBackgroundColor(0x00000000);
        // Passes alerts to the default chrome client handling, so the WebView shows its own dialog
        // for them.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });

        // ====== ADDING SWIPE CAPABILITY ==============
        webView.setSwipeHandler(swipeHandler, density);

        btnLessonList = (Button)view.findViewById(R.id.btnLessonList);
        btnSetting = (Button)view.findViewById(R.id.btnSetting);
        btnBookmark = (Button)view.findViewById(R.id.btnBookmark);
        btnFind = (Button)view.findViewById(R.id.btnFind);
        btnDisplayHiragana = (Button)view.findViewById(R.id.btnDisplayHiragana);
        panelMainCourseList = (LinearLayout) view.findViewById(R.id.panelMainCourseList);

        listContentTable = (ExpandableStickyListHeadersListView) view.findViewById(R.id.listContentTable);

        labelTitle = (TextView)view.findViewById(R.id.labelTitle);

        labelRecordTime = (TextView)view.findViewById(R.id.labelRecordTime);

        layoutLoadingPanel = (RelativeLayout) view.findViewById(R.id.layoutLoadingPanel);

        layoutTitleBar = (RelativeLayout)view.findViewById(R.id.layoutTitleBar);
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
        btnSetting.setOnClickListener(clickSetting);
        btnBookmark.setOnClickListener(clickBookmark);
        btnFind.setOnClickListener(clickFind);
        btnDisplayHiragana.setOnClickListener(clickDisplayHiragana);
        btnLessonList.setOnClickListener(clickLessonList);

        listContentTable.setOnItemClickListener(didSelectRowAtIndexPath);

        // Makes headers behave like an accordion. Tapping a collapsed header closes every other
        // section and opens it; tapping an open header closes it.
        if (Utilities.m_bIndexTableHeaderCanBeClosed) {
            listContentTable.setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener() {
                @Override
                public void onHeaderClick(StickyListHeadersListView l, View header,
                                          int itemPosition, long headerId, boolean currentlySticky) {
                    if (listContentTable.isHeaderCollapsed(headerId)) {
                        for (int i = 0; i < arrayHeader.size(); i++) {
                            if (listContentTable.isHeaderCollapsed(i) != true)
                                listContentTable.collapse(i);
                        }
                        listContentTable.expand(headerId);
                    }
                    else
                        listContentTable.collapse(headerId);
                }
            });
        }
    }

    /**
     * Leaving the screen ends shadowing mode entirely. In normal mode, audio keeps going only when
     * background play is enabled and the service is playing. Otherwise only the fragment's own
     * audio is stopped, with false leaving the service alone.
     */
    @Override
    public void onPause() {
        if (shadowingModeView.getVisibility() == View.VISIBLE)
            stopNormalAndShadowAudioFunction();
        else {
            boolean bStopAudioAction = true;
            if (Utilities.m_bBackgroundPlay && Utilities.playMusicService != null) {
                if (Utilities.playMusicService.isPlaying()) {
                    bStopAudioAction = false;
                }
            }

            if (bStopAudioAction) {
                stopAllAudioActions(false);
            }

        }

        super.onPause();
    }

    /**
     * Saves the current lesson, hiragana choice and scroll offset for the next onCreateView. The
     * offset is stored in dp: a scrollY of 900 px at density 2 is saved as 450, later passed to
     * window.scrollTo. commit writes synchronously, before the fragment goes away.
     */
    @Override
    public void onDestroy() {
        stopNormalAndShadowAudioFunction();

        float density = saveActivity.getResources().getDisplayMetrics().density;

        SharedPreferences settings = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        if (webView != null) {
            editor.putInt("LastLessonCategory", m_iCurMainCategory);
            editor.putInt("LastLessonSubCategory", m_iCurSubCategory);
            editor.putInt("LastLessonType", m_iCurLessonType);
            editor.putBoolean("LessonShowHiragana", m_bDisplayHiragana);
            int yPos = (int) ((webView.getScrollY()) / density);
            editor.putInt("LastLessonContentScrollPosition", yPos);
        }

        editor.commit();

        super.onDestroy();
    }

    /**
     * In landscape the lesson list panel is shown beside the page, so the list button is hidden
     * and any open list dialog is dismissed. The title bar background is sized to the screen width
     * minus the panel width: 1280 dp minus 320 dp gives 960 by 60. In portrait the panel is hidden
     * and the bar spans the full width.
     */
    private void doRotate(int newOrientation) {
        int iResId, iTitleBarWidth, iTitleBarHeight;

        OtekLib myLib = new OtekLib(saveActivity);
        Point screenSize = OtekLib.getScreenSizeInDp(saveActivity);

        float density = saveActivity.getResources().getDisplayMetrics().density;

        if (newOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Hide LessonListDialogFragment
            if (panelMainCourseList != null )
                panelMainCourseList.setVisibility(View.VISIBLE);

            if (newFragment != null)
                newFragment.dismiss();

            if (btnLessonList != null )
                btnLessonList.setVisibility(View.GONE);

            int iLessonListViewWidth;
            // Converts the pixel dimension back to dp, so it can be subtracted from the dp screen
            // width.
            iLessonListViewWidth = (int)
                    (saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonListViewWidth_Tablet)
                            / density);



            iResId = R.drawable.title_bkground_ipad;
            iTitleBarWidth = screenSize.x - iLessonListViewWidth;
            iTitleBarHeight = 60;

            // Create a background
            Drawable d = myLib.getTailoredDrawable(saveActivity, iResId, iTitleBarWidth, iTitleBarHeight, 1.0f);
            layoutTitleBar.setBackground(d);

        }
        else {
            if (panelMainCourseList != null )
                panelMainCourseList.setVisibility(View.GONE);

            if (btnLessonList != null )
                btnLessonList.setVisibility(View.VISIBLE);

            iResId = R.drawable.title_bkground_ipad;
            iTitleBarWidth = screenSize.x;
            iTitleBarHeight = 60;

            // Create a background
            Drawable d = myLib.getTailoredDrawable(saveActivity, iResId, iTitleBarWidth, iTitleBarHeight, 1.0f);
            layoutTitleBar.setBackground(d);
        }
    }

    /**
     * Re-renders the page from m_sWebContentBody with a head built for the current width, using
     * the same panel width rule as doRotate. It does not rebuild the lesson body or the read list.
     */
    private void updateWebContent(int orientation) {
        webView.invalidate();

        StringBuilder sWebContent = new StringBuilder("");

        Point screenSize = OtekLib.getScreenSizeInDp(saveActivity);
        OtekLib myLib = new OtekLib(saveActivity);

        float density = saveActivity.getResources().getDisplayMetrics().density;

        int iLessonListViewWidth = (int)
                (saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonListViewWidth_Tablet) / density);

        int webViewWidth;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            webViewWidth = screenSize.x - iLessonListViewWidth;
        }
        else {
            webViewWidth = screenSize.x;
        }

        String sHtmlHead;

        sHtmlHead = myLib.CreateHtmlHead(saveActivity, webViewWidth, -1,
                Utilities.m_iFontSize,
                kWebContentLeftMargin, kWebContentLeftMargin, kWebContentTopMargin,
                20, "templates/header-template.htm", "contentstyle", "", "");
        sWebContent.append(sHtmlHead);

        sWebContent.append(m_sWebContentBody);

        sWebContent.append("</body></html>");

        // The asset base URL lets relative references in the templates resolve against the app's
        // assets folder.
        webView.loadDataWithBaseURL("file:///android_asset/", sWebContent.toString(), "text/html", "utf-8", null);
    }

    /**
     * Runs only if the activity handles configuration changes itself. The page is redrawn 100 ms
     * later from a fresh screen size measurement, not from newConfig.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        doRotate(newConfig.orientation);

        Handler delayedReadHandler = new Handler();
        delayedReadHandler.postDelayed(delayedUpdateWebContent, 100);
    }

    private Runnable delayedUpdateWebContent = new Runnable() {

        @Override
        public void run() {
            Point screenSize = OtekLib.getScreenSizeInDp(saveActivity);
            if (screenSize.x > screenSize.y)
                updateWebContent(Configuration.ORIENTATION_LANDSCAPE);
            else
                updateWebContent(Configuration.ORIENTATION_PORTRAIT);
        }

    };

    /**
     * Status 1 adds a bookmark whose key has at least four "^"-separated fields: fields 2 and 3
     * are the dialog index and sub-index. The stored data is a "mainIndex^subIndex^1^" prefix
     * followed by that line's conversation text, so main index 0 and sub index 4 give "0^4^1^...".
     * Any other status removes the key.
     */
    private void updateChangeToBookmark(String sKey, int iStatus) {
        Utilities myUtilities = new Utilities();

        UserDataAccess userDataAccess = new UserDataAccess(saveActivity);

        if (iStatus == 1) {
            String[] listItem = OtekLib.OtekStringSplit(sKey,  "^");

            int iIndex = Integer.parseInt(listItem[2]);
            int iSubIndex = Integer.parseInt(listItem[3]);
            int	iSubSubIndex = 0;

            String sDataPrefix = String.format("%d^%d^%d^",
                    m_iCurMainCatIndex, m_iCurSubCatIndex, 1);
            String ss = myUtilities.getConversationTextData(saveActivity,
                    arrayDialog, iIndex, iSubIndex, iSubSubIndex);

            String sData = sDataPrefix + ss;

            userDataAccess.addItemToBookmark(sKey, sData);
        }
        else {
            userDataAccess.removeItemFromBookmark(sKey);
        }

        // Delete bookmark search result from memory
        SharedPreferences setting = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        editor.remove("LastBookmarkSelection");
        editor.remove("LastBookmarkFirstVisibleRow");
        editor.commit();
    }

    /**
     * Intercepts the page's custom links, splitting the URL at ':' into scheme and payload. "img"
     * links are consumed and ignored, "vid" plays a sentence, "go" scrolls or changes lesson, and
     * "bookmark" toggles a mark. Any other scheme returns false so the WebView loads it normally.
     */
    WebViewClient mWebClient = new WebViewClient () {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url){
            String myUrl1, myUrl2 = "";
            String[] url_list = url.split(":");

            myUrl1 = url_list[0];
            if (url_list.length > 1)
                myUrl2 = url_list[1];

            Utilities myUtilites = new Utilities();

            if (myUrl1.equals("img")) {

            }
            else if (myUrl1.equals("vid")) {
                // Stops everything, including the service, before the tapped sentence plays. This
                // also resets m_iNormalModeReadAudioType to 0, so doClickReadCurSentence below
                // starts playback instead of treating the tap as a stop.
                stopAllAudioActions(true);

                String[] listSubItem = myUrl2.split(";");
                if (listSubItem.length > 2) {
                    // The payload is "voice;word;index", and the index must be within
                    // arrayReadIndex, otherwise get throws.
                    m_iCurSentIndex = Integer.parseInt(listSubItem[2]);

                    if (shadowingModeView.getVisibility() == View.INVISIBLE)
                        doClickReadCurSentence();
                    else {
                        // In shadowing mode the sentence plays at once, without the read delay.
                        // Status 0 keeps finishPlaying from starting a recording afterwards.
                        stopAllShadowAudioActions();

                        m_iShadowModeStatus = 0;

                        String sVoiceID = "";
                        String sWordID = "";
                        String sTableID = "";

                        String[] listItem = OtekLib.OtekStringSplit(arrayReadIndex.get(m_iCurSentIndex), "^^");
                        sVoiceID = listItem[0];
                        if (listItem.length > 1)
                            sWordID = listItem[1];
                        if (listItem.length > 2)
                            sTableID = listItem[2];

                        if (sWordID.length() > 0)
                            highlightSentence(sWordID);
                        if (sTableID.length() > 0)
                            scrollToTable(sTableID, 0);

                        readAndSetVoiceFile(sVoiceID);
                        Utilities.setAudioCompletionListener(finishPlaying);
                        Utilities.playAudio();
                    }
                }
            }
            else if (myUrl1.equals("go")) {
                if (myUrl2.equals("top")) {
                    webView.loadUrl("javascript:window.scrollTo(0.0, 0.0);");
                }
                if (myUrl2.equals("bottom")) {
                    // Uses the height recorded by delayedGetWebContentHeight; before that runs the
                    // value is 0 and the page scrolls to the top.
                    String ss = String.format("javascript:window.scrollTo(0.0, %d.0);", m_iWebContentHeight);
                    webView.loadUrl(ss);
                }
                if (myUrl2.equals("nextlesson")) {
                    goNextLesson();
                }
                if (myUrl2.equals("prevlesson")) {
                    goPrevLesson();
                }
            }
            else if (myUrl1.equals("bookmark")) {
                int iNewStatus;
                // Flips the current mark, then saves or deletes the bookmark in user data.
                if (!myUtilites.checkIfMarked(arrayKeyData, arrayBookmark, myUrl2))
                    iNewStatus = 1;
                else
                    iNewStatus = 0;
                myUtilites.setMark(myUrl2, arrayKeyData, arrayBookmark, iNewStatus);

                updateChangeToBookmark(myUrl2, iNewStatus);
            }
            else {
                return false;
            }

            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            int iApproxWebViewHeight = (int) (webView.getMeasuredHeight() / 1.5);

            // Read the content height once the page has been laid out
            Handler handler = new Handler();
            handler.postDelayed(delayedGetWebContentHeight, 1000);

            Utilities myUtilities = new Utilities();

            // A preset from bookmark or search highlights its table and scrolls to it after 200
            // ms. It then points m_iCurSentIndex at the read entry with the same table id, so
            // reading starts there. Without a match the index keeps the -1 set by
            // loadLessonContent, which the readers clamp to 0.
            if (Utilities.m_iPresetIndexForScroll >= 0) {
                String sTableID = myUtilities.createFormattedIDForIndexes(Utilities.m_iPresetIndexForScroll,
                        Utilities.m_iPresetSubIndexForScroll, Utilities.m_iPresetSubSubIndexForScroll);
                Utilities.m_iPresetIndexForScroll = -1;

                highlightSentence(sTableID);

                ScrollToTableRunnable delayedScrollToTable = new ScrollToTableRunnable(sTableID);
                new Handler().postDelayed(delayedScrollToTable, 200);

                for (int i = 0; i < arrayReadIndex.size(); i++) {
                    String[] listItem = OtekLib.OtekStringSplit(arrayReadIndex.get(i), "^^");

                    if (listItem.length >= 3 && listItem[2].equals(sTableID)) {
                        m_iCurSentIndex = i;
                        break;
                    }
                }
            }
            else {
                // A remembered offset is applied once and then cleared; otherwise the page starts
                // at the top.
                if (m_iLastScrollPosition > 0) {
                    String ss = String.format("javascript:window.scrollTo(0.0, %d.0);", m_iLastScrollPosition);
                    m_iLastScrollPosition = 0;
                    webView.loadUrl(ss);
                }
                else {
                    webView.loadUrl("javascript:window.scrollTo(0.0, 0.0);");
                }
            }
            // Hides the loading panel shown by showConversation and by the display mode button.
            layoutLoadingPanel.setVisibility(View.GONE);
        }
    };

    private Runnable delayedGetWebContentHeight = new Runnable() {

        @Override
        public void run() {
            m_iWebContentHeight = webView.getContentHeight();
        }
    };

    /**
     * Steps back one lesson using the shared Utilities.m_iCurSelectedSection and
     * Utilities.m_iCurSelectedRow positions. From row 0 of section 2 it goes to the last row of
     * section 1; at section 0, row 0 it only shows a toast. The list selection is moved by flat
     * index and the lesson loads by category and subcategory id.
     */
    private void goPrevLesson() {
        int iNewMainCatIndex = -1;
        int iNewSubCatIndex = -1;

        Utilities myUtilities = new Utilities();

        if (Utilities.m_iCurSelectedRow > 0) {
            iNewMainCatIndex = Utilities.m_iCurSelectedSection;
            iNewSubCatIndex = Utilities.m_iCurSelectedRow-1;
        }
        else
        if (Utilities.m_iCurSelectedSection > 0) {
            iNewMainCatIndex = Utilities.m_iCurSelectedSection-1;
            ContentCategory category = Utilities.m_arrayCategory.get(iNewMainCatIndex);
            iNewSubCatIndex = category.m_arraySubCategory.size()-1;
        }

        if (iNewMainCatIndex != -1) {
            Utilities.m_iCurSelectedSection = iNewMainCatIndex;
            Utilities.m_iCurSelectedRow = iNewSubCatIndex;

            Animation anim1 = AnimationUtils.loadAnimation(saveActivity, R.anim.slide_in_left);
            webView.startAnimation(anim1);

            ContentCategory category = Utilities.m_arrayCategory.get(Utilities.m_iCurSelectedSection);
            SubCategory subCategory = category.m_arraySubCategory.get(Utilities.m_iCurSelectedRow);
            int iSubCateogry = Integer.parseInt(subCategory.get_sSubCatID());

            int iSelectRowIndex = myUtilities.getListItemIndexFromSubCategoryID(category.m_iCategoryIndex, iSubCateogry);
            setListSelection(iSelectRowIndex);

            loadLessonContent(category.m_iCategoryIndex, iSubCateogry, 1);

            Utilities.m_bSelectedSubgroupChanged = true;
        }
        else {
            Toast t = Toast.makeText(saveActivity,
                    R.string.AlreadyFirstLessonKey,
                    Toast.LENGTH_SHORT);
            t.show();
        }
    }

    /**
     * Advances to the next lesson and returns 0 on success, -1 when already at the last lesson, or
     * -2 when the free version locks the target. A lesson is locked when its subcategory id is at
     * least m_iStartDisabledSubgroupID. For a section with 5 lessons, row 4 moves to row 0 of the
     * next section. On -1 or -2 no shared state changes, so callers can react to the code.
     */
    private int doGoNextLesson() {
        int iRetCode = -1;

        int iNewMainCatIndex = -1;
        int iNewSubCatIndex = -1;

        Utilities myUtilities = new Utilities();

        ContentCategory category = Utilities.m_arrayCategory.get(Utilities.m_iCurSelectedSection);
        if (Utilities.m_iCurSelectedRow < category.m_arraySubCategory.size()-1) {
            iNewMainCatIndex = Utilities.m_iCurSelectedSection;
            iNewSubCatIndex = Utilities.m_iCurSelectedRow+1;
        }
        else if (Utilities.m_iCurSelectedSection < Utilities.m_arrayCategory.size()-1) {
            iNewMainCatIndex = Utilities.m_iCurSelectedSection+1;
            iNewSubCatIndex = 0;
        }

        if (iNewMainCatIndex != -1) {
            if (Utilities.m_bIsFullVersion == false) {
                ContentCategory mainCategory = Utilities.m_arrayCategory.get(iNewMainCatIndex);
                SubCategory subCategory = mainCategory.m_arraySubCategory.get(iNewSubCatIndex);

                if (Integer.parseInt(subCategory.get_sSubCatID()) >= Utilities.m_iStartDisabledSubgroupID) {
                    iRetCode = -2;
                }
            }

            if (iRetCode != -2) {
                Utilities.m_iCurSelectedSection = iNewMainCatIndex;
                Utilities.m_iCurSelectedRow = iNewSubCatIndex;

                Animation anim1 = AnimationUtils.loadAnimation(saveActivity, R.anim.slide_in_right);
                webView.startAnimation(anim1);

                ContentCategory category1 = Utilities.m_arrayCategory.get(Utilities.m_iCurSelectedSection);
                SubCategory subCategory = category1.m_arraySubCategory.get(Utilities.m_iCurSelectedRow);
                int iSubCateogry = Integer.parseInt(subCategory.get_sSubCatID());

                int iSelectRowIndex = myUtilities.getListItemIndexFromSubCategoryID(category1.m_iCategoryIndex, iSubCateogry);

                setListSelection(iSelectRowIndex);

                loadLessonContent(category1.m_iCategoryIndex, iSubCateogry, 1);

                Utilities.m_bSelectedSubgroupChanged = true;

                iRetCode = 0;
            }
        }

        return iRetCode;
    }

    /**
     * Turns doGoNextLesson's failure codes into either the purchase prompt or a "last lesson"
     * toast.
     */
    private void goNextLesson() {
        int iRetCode = doGoNextLesson();

        if (iRetCode == -2) {
            showBuyProVersionMessage();
        }
        else if (iRetCode == -1) {
            Toast t = Toast.makeText(saveActivity,
                    R.string.AlreadyLastLessonKey,
                    Toast.LENGTH_SHORT);
            t.show();
        }
    }

    @SuppressLint("HandlerLeak")
    Handler swipeHandler = new OnSwipe();

    /**
     * Swipe messages from the WebView: arg1 1 goes to the next lesson, 2 to the previous one.
     */
    private class OnSwipe extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == 1)
                goNextLesson();
            else
            if (msg.arg1 == 2)
                goPrevLesson();
        }
    }

    private void resetWebContent() {
        m_sWebContentBody = "";
    }

    private void setPhraseWebContent(int iTransLanguage, int iFontSize, int iLessonType, int iDisplayMode) {

    }

    /**
     * Builds m_sWebContentBody from the title block, then the conversation, then the bottom
     * template. The title must come first: getLessonTitleHtml appends its read entry before
     * arrayReadIndex is handed to the conversation builder. The read list is rebuilt with the
     * page, so the title is entry 0 again.
     */
    private void setConversationWebContent(int iMainCategory, int iSubCategory, int iTransLanguage, int iFontSize, int iDisplayMode) {
        Utilities myUtilities = new Utilities();
        // Clearing here means the title entry added by getLessonTitleHtml becomes index 0.
        arrayReadIndex.clear();

        StringBuilder sWebContent = new StringBuilder("");

        String ss = getLessonTitleHtml(iTransLanguage, iFontSize, "contenttitlebg.png", iDisplayMode);
        sWebContent.append(ss);

        // The shared builder appends one read entry per sentence to arrayReadIndex and marks
        // bookmarked lines from arrayKeyData and arrayBookmark.
        ss = myUtilities.setConversationWebContent(saveActivity, iMainCategory,
                iSubCategory, iTransLanguage, iFontSize, m_bDisplayHiragana,
                arrayDialog, arrayKeyData, arrayBookmark, 2, iDisplayMode,
                arrayReadIndex);
        sWebContent.append(ss);

        String sSubHtml = OtekLib.getTextFromFileInResource("templates/lesson-bottom-template.htm", saveActivity);
        sSubHtml = sSubHtml.replace("%table_btn_class", "table_btn_iphone");
        sSubHtml = sSubHtml.replace("%image_width", "40");
        sWebContent.append(sSubHtml);

        m_sWebContentBody = sWebContent.toString();
    }

    private void showPhraseTable() {
    }

    /**
     * readConversation fills arrayDialog, the explanation builders and the title audio id. The
     * audio id must be stored on the subcategory before the body is built, because
     * getLessonTitleHtml reads it for the title's read entry. Bookmarks are loaded before the body
     * too, so the builder can mark them.
     */
    private void showConversation(SubCategory subCategory) {
        Utilities myUtilities = new Utilities();

        layoutLoadingPanel.setVisibility(View.VISIBLE);

        m_iCurSentIndex = -1;
        arrayReadIndex.clear();

        m_sTChExplain = new StringBuilder("");
        m_sSChExplain = new StringBuilder("");

        StringBuilder sJpnAudio = new StringBuilder("");

        myUtilities.readConversation(saveActivity, subCategory.get_sSubCatID(),
                arrayDialog, m_sTChExplain, m_sSChExplain, sJpnAudio);
        subCategory.set_sJpnAudioID(sJpnAudio.toString());

        myUtilities.loadConversationBookmarkInfo(saveActivity, m_iCurMainCategory,
                m_iCurSubCategory, arrayDialog, arrayKeyData, arrayBookmark);

        setConversationWebContent(m_iCurMainCategory, m_iCurSubCategory,
                Utilities.m_iTransLanguage, Utilities.m_iFontSize, m_iDisplayMode);
        showContent();

    }

    private void showContent() {
        Point screenSize = OtekLib.getScreenSizeInDp(saveActivity);

        if (screenSize.x > screenSize.y)
            updateWebContent(Configuration.ORIENTATION_LANDSCAPE);
        else
            updateWebContent(Configuration.ORIENTATION_PORTRAIT);
    }

    // iLessonType:  1= Conversations, 2=Phrases
    private void loadLessonContent(int iCategory, int iSubCategory, int iLessonType) {
        OtekLib myLib = new OtekLib(saveActivity);

        Utilities myUtilities = new Utilities();

        // Stops all audio first, so no pending read or completion callback keeps stepping through
        // the old lesson's read list after it is replaced.
        stopNormalAndShadowAudioFunction();

        resetWebContent();

        // Ids and list positions change only when the subcategory id differs. Reloading the same
        // lesson, for example after settings change, reuses the stored positions and lesson type.
        if (m_iCurSubCategory != iSubCategory) {
            m_iCurMainCategory = iCategory;
            m_iCurSubCategory = iSubCategory;
            m_iCurLessonType = iLessonType;

            IndexPath indexPath = myUtilities.getCategoryIndex(iCategory, iSubCategory);
            m_iCurMainCatIndex = indexPath.section;
            m_iCurSubCatIndex = indexPath.row;
        }

        ContentCategory category = Utilities.m_arrayCategory.get(m_iCurMainCatIndex);
        SubCategory subcategory = category.m_arraySubCategory.get(m_iCurSubCatIndex);

        // Keeps the shared selection in step, because next and previous lesson navigation start
        // from it.
        Utilities.m_iCurSelectedSection = m_iCurMainCatIndex;
        Utilities.m_iCurSelectedRow = m_iCurSubCatIndex;

        if (iLessonType == 1) {
            showConversation(subcategory);
        }
        else {
            showPhraseTable();
        }

        // Pads the id to three digits for the title: 7 becomes "007" and 42 becomes "042", while
        // longer ids are left as they are.
        String ss = String.format("%d", iSubCategory);

        if (ss.length() == 1)
            ss = "00" + ss;
        else
        if (ss.length() == 2)
            ss = "0" + ss;

        // The title drops the <K> tags and passes the text through removeTextWithingMarks with the
        // <H> and </H> marks.
        String sProcessedText = subcategory.get_sJpnName().replace("<K>", "");
        sProcessedText = sProcessedText.replace("</K>", "");
        sProcessedText = myLib.removeTextWithingMarks(sProcessedText, "<H>", "</H>", true);
        ss = String.format("%s %s", ss, sProcessedText);

        labelTitle.setText(ss);

        // The panel reopens after showAppInfoPage hid it, but only when the user left it open.
        if (m_bAudioPanelOpenned)
            layoutAudioPanel.setVisibility(View.VISIBLE);

        // A new lesson starts with no read-all chain and no current sentence.
        m_nNextReadIndex = -1;
        m_iCurSentIndex = -1;
    }

    /**
     * Closing the panel stops whatever is playing in the current mode, and shadowing mode falls
     * back to the normal view. The open state is saved with apply, which writes asynchronously.
     */
    private View.OnClickListener clickAudioPanelSwitch = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (layoutAudioPanel.getVisibility() == View.VISIBLE) {
                if (shadowingModeView.getVisibility() == View.VISIBLE) {
                    stopAllShadowAudioActions();
                    normalModeView.setVisibility(View.VISIBLE);
                    shadowingModeView.setVisibility(View.INVISIBLE);
                }
                else {
                    stopAllAudioActions(true);
                }
                layoutAudioPanel.setVisibility(View.GONE);
                m_bAudioPanelOpenned = false;
            }
            else {
                layoutAudioPanel.setVisibility(View.VISIBLE);
                m_bAudioPanelOpenned = true;
            }

            setAudioPanelSwitchButtonImage(m_bAudioPanelOpenned);

            SharedPreferences.Editor settings =
                    getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE).edit();
            settings.putBoolean("AudioPanelOpenStatus", m_bAudioPanelOpenned);
            settings.apply();
        }
    };

    /**
     * Font size 1 and 2 get their own images; any other value shows the normal image.
     */
    private void setFontSizeButtonImage(int iFontSize) {
        int iResId = R.drawable.toolbar_font_normal_ipad;
        switch(iFontSize) {
            case 1:
                iResId = R.drawable.toolbar_font_bigger_ipad;
                break;
            case 2:
                iResId = R.drawable.toolbar_font_biggest_ipad;
                break;
        }

        btnFontSize.setBackground(ResourcesCompat.getDrawable(getResources(), iResId, null));
    }

    private void setAudioPanelSwitchButtonImage(boolean bIsOpen) {
        int iResId;
        if (bIsOpen) {
            iResId = R.drawable.toolbar_audio_panel_open_status_ipad;
        }
        else {
            iResId = R.drawable.toolbar_audio_panel_close_status_ipad;
        }

        btnAudioPanelSwitch.setBackground(saveActivity.getResources().getDrawable(iResId));
    }

    /**
     * Picks the toolbar image for speed codes 0 to 4; other values keep the toolbar_speed_1x_ipad
     * image.
     */
    private void setPlaySpeedButtonImage(int iPlaySpeed) {
        int iResId = R.drawable.toolbar_speed_1x_ipad;

        switch (iPlaySpeed) {
            case 0:
                iResId = R.drawable.toolbar_speed_120x_ipad;
                break;
            case 1:
                iResId = R.drawable.toolbar_speed_1x_ipad;
                break;
            case 2:
                iResId = R.drawable.toolbar_speed_085x_ipad;
                break;
            case 3:
                iResId = R.drawable.toolbar_speed_070x_ipad;
                break;
            case 4:
                iResId = R.drawable.toolbar_speed_050x_ipad;
                break;
        }

        btnPlaySpeed.setBackground(saveActivity.getResources().getDrawable(iResId));
    }

    /**
     * Sizes the prompt to its text. The text width is measured in pixels, converted to dp, raised
     * to at least kMinimumPromptLabelWidth and converted back. At density 2, a 300 px text gives
     * 150 dp, which is raised to 220 dp and set as 440 px.
     */
    private void showPrompt(String sMessage) {
        labelPrompt.setText(sMessage);

        Rect bounds = new Rect();

        labelPrompt.getPaint().getTextBounds(labelPrompt.getText().toString(), 0, labelPrompt.getText().length(), bounds);

        int expectedLabelSizeWidth = (int) (bounds.width() / saveActivity.getResources().getDisplayMetrics().density);

        if (expectedLabelSizeWidth < kMinimumPromptLabelWidth)
            expectedLabelSizeWidth = kMinimumPromptLabelWidth;

        labelPrompt.setWidth(OtekLib.convDpToPx(saveActivity, expectedLabelSizeWidth));

        labelPrompt.setVisibility(View.VISIBLE);
    }

    /**
     * Starts reading from the current sentence, clamped to 0 when out of range. Background play
     * hands the list to the service; otherwise the chain runs here through finishPlaying. Either
     * way the screen is kept on and the state becomes 2, so the read-all button stops the chain on
     * its next tap.
     */
    private void doReadAll() {
        if (arrayReadIndex.size() > 0) {
            if (m_iCurSentIndex < 0 || m_iCurSentIndex >= arrayReadIndex.size())
                m_iCurSentIndex = 0;

            stopAllAudioActions(true);

            Drawable myImage = saveActivity.getResources().getDrawable(R.drawable.normal_stop_ipad);
            btnReadAll.setBackground(myImage);

            String sVoiceID = "";
            String sWordID = "";
            String sTableID = "";

            String[] listItem = OtekLib.OtekStringSplit(arrayReadIndex.get(m_iCurSentIndex), "^^");
            sVoiceID = listItem[0];
            if (listItem.length > 1)
                sWordID = listItem[1];
            if (listItem.length > 2)
                sTableID = listItem[2];

            if (sWordID.length() > 0)
                highlightSentence(sWordID);
            if (sTableID.length() > 0)
                scrollToTable(sTableID, 0);

            // With background play and the service bound, the service gets a copy of the list and
            // this fragment as listener, and it reports back through passData. Otherwise the chain
            // runs here: m_nNextReadIndex marks it active and finishPlaying advances it.
            if (Utilities.m_bBackgroundPlay == true && Utilities.playMusicService != null) {
                Utilities.playMusicService.setArrayList(new ArrayList<>(arrayReadIndex), 0,
                        m_iCurSentIndex, m_bPlayLoop, this);
            }
            else {
                // finishPlaying increments this before each next sentence, so the chain continues
                // from the sentence read first.
                m_nNextReadIndex = m_iCurSentIndex;
                readAndSetVoiceFile(sVoiceID);

                long timeDelay;
                // Read speed 1 waits 500 ms before playing; every other speed waits 700 ms.
                if (Utilities.m_iReadSpeed == 1)
                    timeDelay = 500;
                else
                    timeDelay = 700;

                if (mDelayedReadHandler != null) {
                    mDelayedReadHandler.removeCallbacks(delayedRead);
                    mDelayedReadHandler = null;
                }

                mDelayedReadHandler = new Handler();
                mDelayedReadHandler.postDelayed(delayedRead, timeDelay);
            }

            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            m_iNormalModeReadAudioType = 2;
        }
    }

    /**
     * A second tap stops reading all. Otherwise reading starts from the current sentence, unless
     * that is the last one or past it: with 10 entries, an index of 9 restarts at 0.
     */
    private void doClickReadAll() {
        if (m_iNormalModeReadAudioType == 2) {
            stopAllAudioActions(true);
        }
        else {
            stopAllAudioActions(true);

            if (m_iCurSentIndex >= arrayReadIndex.size()-1)
                m_iCurSentIndex = 0;

            doReadAll();
        }

    }

    /**
     * Plays the file prepared by readAndSetVoiceFile or setVoiceFile, with finishPlaying as the
     * completion listener. Dropping its own handler first marks that no delayed read is pending
     * any more.
     */
    private Runnable delayedRead = new Runnable() {

        @Override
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
     * Scheduled after an automatic move to the next lesson. Since stopAllAudioActions reset the
     * reading state and loadLessonContent set the index to -1, doClickReadAll starts a fresh
     * read-all from entry 0.
     */
    private Runnable delayedReadAll = new Runnable() {

        @Override
        public void run() {
            doClickReadAll();
        }

    };

    /**
     * Cancels the shadow-mode timers, stops playback and recording, hides the prompt, restores the
     * three shadow buttons and clears the clip type. It does nothing while the fragment has no
     * activity window.
     */
    private void stopAllShadowAudioActions()
    {
        if (getActivity() != null && getActivity().getWindow() != null) {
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

            Utilities.stopAudio();
            Utilities.StopRecord();

            labelPrompt.setVisibility(View.INVISIBLE);

            Drawable myImage;

            myImage = saveActivity.getResources().getDrawable(R.drawable.shadow_play_original_ipad);
            btnPlayOriginal.setBackground(myImage);

            myImage = saveActivity.getResources().getDrawable(R.drawable.shadow_play_record_ipad);
            btnPlayRecord.setBackground(myImage);

            myImage = saveActivity.getResources().getDrawable(R.drawable.shadow_record_ipad);
            btnRecord.setBackground(myImage);

            m_iShadowModePlayAudioType = 0;
        }
    }

    /**
     * Ends every normal-mode action: clears keep-screen-on, cancels pending reads, stops playback,
     * resets the reading state and ends any read-all chain. The service is stopped only when
     * asked, which is how onPause keeps background play alive.
     */
    private void stopAllAudioActions(boolean bAlsoStopBackgroundAudio) {
        if (getActivity() != null && getActivity().getWindow() != null) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            if (mDelayedReadHandler != null) {
                mDelayedReadHandler.removeCallbacks(delayedRead);
                mDelayedReadHandler = null;
            }

            if (mDelayedReadAllHandler != null) {
                mDelayedReadAllHandler.removeCallbacks(delayedReadAll);
                mDelayedReadAllHandler = null;
            }

            if (bAlsoStopBackgroundAudio && Utilities.playMusicService != null)
                Utilities.playMusicService.stopAllAudioActions();

            Utilities.stopAudio();

            m_iNormalModeReadAudioType = 0;

            m_nNextReadIndex = -1;

            if (btnRead != null) {
                Drawable myImage = saveActivity.getResources().getDrawable(R.drawable.normal_read_ipad);

                btnRead.setBackground(myImage);

                myImage = saveActivity.getResources().getDrawable(R.drawable.normal_read_all_ipad);

                btnReadAll.setBackground(myImage);
            }
        }
    }

    /**
     * Stops audio for whichever mode is active; leaving shadowing mode also brings back the normal
     * view.
     */
    private void stopNormalAndShadowAudioFunction() {
        if (getActivity() != null && getActivity().getWindow() != null && shadowingModeView != null) {
            if (shadowingModeView.getVisibility() != View.VISIBLE) {
                stopAllAudioActions(true);
            } else {
                stopAllShadowAudioActions();

                normalModeView.setVisibility(View.VISIBLE);
                shadowingModeView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Plays the current sentence at once and starts the one-second prompt timer. The previous
     * status sets the next step: 1 gives 2 (record next), 4 gives 5 (play the recording next), and
     * anything else gives 6 (stop). An empty read list does nothing.
     */
    private void doPlayOriginal(int iPrevPlayStatus) {
        if (arrayReadIndex.size() > 0) {
            if (m_iCurSentIndex < 0 || m_iCurSentIndex >= arrayReadIndex.size())
                m_iCurSentIndex = 0;

            String sVoiceID = "";
            String sWordID = "";
            String sTableID = "";

            String[] listItem = OtekLib.OtekStringSplit(arrayReadIndex.get(m_iCurSentIndex), "^^");
            sVoiceID = listItem[0];
            if (listItem.length > 1)
                sWordID = listItem[1];
            if (listItem.length > 2)
                sTableID = listItem[2];

            if (sWordID.length() > 0) highlightSentence(sWordID);
            if (sTableID.length() > 0) scrollToTable(sTableID, 0);

            readAndSetVoiceFile(sVoiceID);

            Utilities.setAudioCompletionListener(finishPlaying);
            Utilities.playAudio();

            btnPlayOriginal.setBackground(saveActivity.getResources().getDrawable(R.drawable.normal_stop_ipad));

            m_iShadowModePlayAudioType = 1;

            m_iRecordTime = 0;
            String ss = getResources().getString(R.string.PlayOriginalAudioKey);
            ss = String.format("%s %d:%02d", ss, m_iRecordTime/60, m_iRecordTime%60);
            showPrompt(ss);
            if (updateTimerHandler != null) {
                updateTimerHandler.removeCallbacks(updateTimerThread);
                updateTimerHandler = null;
            }
            m_iUpdateTimerType = 1;
            updateTimerHandler = new Handler();
            updateTimerHandler.postDelayed(updateTimerThread, 1000);

            if (iPrevPlayStatus == 1)
                m_iShadowModeStatus = 2;
            else if (iPrevPlayStatus == 4)
                m_iShadowModeStatus = 5;
            else
                m_iShadowModeStatus = 6;
        }
    }

    /**
     * Plays the last recording after 500 ms. If Utilities.setVoiceFile returns false for the
     * recording file, only a toast is shown. A previous status of 3 or 5 gives 4 (play the
     * original next); anything else gives 7 (stop).
     */
    private void doPlayRecorded(int iPrevPlayState) {
        if (Utilities.setVoiceFile(getActivity(), "recorded_word_file.caf", false)) {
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
            String ss = getResources().getString(R.string.PlayRecordAudioKey);
            ss = String.format("%s %d:%02d", ss, m_iRecordTime/60, m_iRecordTime%60);
            showPrompt(ss);
            if (updateTimerHandler != null) {
                updateTimerHandler.removeCallbacks(updateTimerThread);
                updateTimerHandler = null;
            }
            m_iUpdateTimerType = 2;
            updateTimerHandler = new Handler();
            updateTimerHandler.postDelayed(updateTimerThread, 1000);

            if (iPrevPlayState == 3)
                m_iShadowModeStatus = 4;
            else if (iPrevPlayState == 5)
                m_iShadowModeStatus = 4;
            else
                m_iShadowModeStatus = 7;
        }
        else {
            Toast.makeText(getActivity(),
                    getResources().getString(R.string.NoRecordedFileKey),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Switches to the shadowing view and shows a prompt that hides after 2 s. After 3 s the
     * original plays through doPlayOriginal(1), whose status 2 starts recording when it ends.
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
     * Toggles reading of the current sentence. m_nNextReadIndex stays -1 from stopAllAudioActions,
     * so finishPlaying does not chain on; with loop on it replays the same sentence instead.
     */
    private void doClickReadCurSentence() {
        if (m_iNormalModeReadAudioType == 1) {
            stopAllAudioActions(true);
        }
        else {
            if (arrayReadIndex.size() > 0) {
                stopAllAudioActions(true);

                if (m_iCurSentIndex < 0 || m_iCurSentIndex >= arrayReadIndex.size())
                    m_iCurSentIndex = 0;

                String sWordID = "";
                String sTableID = "";

                String[] listItem = OtekLib.OtekStringSplit(arrayReadIndex.get(m_iCurSentIndex), "^^");
                String sVoiceID = listItem[0];
                if (listItem.length > 1)
                    sWordID = listItem[1];
                if (listItem.length > 2)
                    sTableID = listItem[2];

                if (sWordID.length() > 0)
                    highlightSentence(sWordID);
                if (sTableID.length() > 0)
                    scrollToTable(sTableID, 0);

                readAndSetVoiceFile(sVoiceID);

                long timeDelay;
                if (Utilities.m_iReadSpeed == 1)
                    timeDelay = 500;
                else
                    timeDelay = 700;

                if (mDelayedReadHandler != null) {
                    mDelayedReadHandler.removeCallbacks(delayedRead);
                    mDelayedReadHandler = null;
                }

                mDelayedReadHandler = new Handler();
                mDelayedReadHandler.postDelayed(delayedRead, timeDelay);

                btnRead.setBackground(saveActivity.getResources().getDrawable(R.drawable.normal_stop_ipad));

                m_iNormalModeReadAudioType = 1;
            }
        }
    }

    /**
     * While recording, a tap stops it and plays the recording with status 3, so the original
     * follows. Otherwise it records into "recorded_word_file.caf" with a timer of type 3. The
     * running timer is cancelled first in both cases, so only one ever ticks.
     */
    private void doClickRecord() {
        if (updateTimerHandler != null) {
            updateTimerHandler.removeCallbacks(updateTimerThread);
            updateTimerHandler = null;
        }

        int iResId;
        if (Utilities.isRecording) {
            Utilities.StopRecord();

            labelPrompt.setVisibility(View.INVISIBLE);

            iResId = R.drawable.shadow_record_ipad;
            doPlayRecorded(3);
        }
        else {
            stopAllShadowAudioActions();

            Utilities.RecordMyVoice(getActivity(), "recorded_word_file.caf");

            iResId = R.drawable.shadow_stop_record_ipad;

            m_iRecordTime = 0;
            String ss = getResources().getString(R.string.RecordingAudioKey);
            ss = String.format("%s %d:%02d", ss, m_iRecordTime/60, m_iRecordTime%60);
            showPrompt(ss);
            if (updateTimerHandler != null) {
                updateTimerHandler.removeCallbacks(updateTimerThread);
                updateTimerHandler = null;
            }
            m_iUpdateTimerType = 3;
            updateTimerHandler = new Handler();
            updateTimerHandler.postDelayed(updateTimerThread, 1000);

        }

        Drawable myImage = saveActivity.getResources().getDrawable(iResId);
        btnRecord.setBackground(myImage);
    }

    /**
     * Shadowing mode needs read entries, so nothing happens while the help page or an empty lesson
     * is shown.
     */
    private void doChangeMode() {
        stopAllAudioActions(true);

        if (arrayReadIndex.size() > 0) {
            doEnterShadowMode();
        }
    }

    /**
     * The display mode is built into the page body, so the body and read list are rebuilt before
     * the page is redrawn.
     */
    private View.OnClickListener
            clickDisplayMode = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Drawable myImage;
            if (m_iDisplayMode == 2) {
                m_iDisplayMode = 1;
                myImage = saveActivity.getResources().getDrawable(R.drawable.toolbar_source_trans_display_mode_ipad);
            }
            else {
                m_iDisplayMode = 2;
                myImage = saveActivity.getResources().getDrawable(R.drawable.toolbar_source_display_mode_ipad);
            }

            btnDisplayMode.setBackground(myImage);

            SharedPreferences.Editor settings =
                    getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE).edit();
            settings.putInt("DisplayMode", m_iDisplayMode);
            settings.apply();

            layoutLoadingPanel.setVisibility(View.VISIBLE);

            setConversationWebContent(m_iCurMainCategory, m_iCurSubCategory,
                    Utilities.m_iTransLanguage, Utilities.m_iFontSize, m_iDisplayMode);
            showContent();
        }
    };

    private View.OnClickListener clickPlaySpeed = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Below API 24 the speed is left unchanged and a toast is shown.
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                Toast t = Toast.makeText(saveActivity,
                        R.string.CannotSetRateKey,
                        Toast.LENGTH_SHORT);
                t.show();
            }
            else {
                int iNewPlaySpeed;
                // Cycles the speed code 0, 1, 2, 3, 4 and back to 0; an unknown code jumps to 2.
                // The factor from getReadSpeedFactor is applied and the code saved as
                // "PlaySoundSpeed".
                switch(Utilities.m_iReadSpeed) {
                    case 0:
                        iNewPlaySpeed = 1;
                        break;
                    case 1:
                        iNewPlaySpeed = 2;
                        break;
                    case 2:
                        iNewPlaySpeed = 3;
                        break;
                    case 3:
                        iNewPlaySpeed = 4;
                        break;
                    case 4:
                        iNewPlaySpeed = 0;
                        break;
                    default:
                        iNewPlaySpeed = 2;
                        break;
                }

                Utilities.m_iReadSpeed = iNewPlaySpeed;
                setPlaySpeedButtonImage(iNewPlaySpeed);

                Utilities myUtilities = new Utilities();
                float playSpeed = myUtilities.getReadSpeedFactor(iNewPlaySpeed);
                Utilities.setRate(playSpeed);

                SharedPreferences.Editor settings =
                        getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE).edit();
                settings.putInt("PlaySoundSpeed", iNewPlaySpeed);
                settings.apply();


            }
        }
    };

    private View.OnClickListener clickFontSize = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int iNewFontSize;

            // Cycles the font size 0, 1, 2 and back to 0; any other value becomes 1. The index is
            // rebuilt because its row layouts depend on the font size, while the page only gets a
            // new head around the same body.
            switch(Utilities.m_iFontSize) {
                case 1:
                    iNewFontSize = 2;
                    break;
                case 2:
                    iNewFontSize = 0;
                    break;
                default:
                    iNewFontSize = 1;
                    break;
            }

            Utilities.m_iFontSize = iNewFontSize;
            setFontSizeButtonImage(iNewFontSize);

            setListContent();
            setListSelection(m_iCurSelectedRow);

            Point screenSize = OtekLib.getScreenSizeInDp(saveActivity);

            if (screenSize.x > screenSize.y)
                updateWebContent(Configuration.ORIENTATION_LANDSCAPE);
            else
                updateWebContent(Configuration.ORIENTATION_PORTRAIT);

            // Save in preferences
            SharedPreferences.Editor settings =
                    getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE).edit();
            settings.putInt("FontSize", iNewFontSize);
            settings.apply();
        }
    };

    private View.OnClickListener clickReadAll = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            doClickReadAll();
        }
    };

    private View.OnClickListener clickReadCurSentence = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            doClickReadCurSentence();
        }
    };

    /**
     * Toggles looping and passes it to the service when background play is on, because the service
     * runs its own chain.
     */
    private View.OnClickListener clickPlayLoop = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Drawable myImage;
            if (m_bPlayLoop) {
                m_bPlayLoop = false;
                myImage = saveActivity.getResources().getDrawable(
                        R.drawable.normal_unloop_status_ipad);
            }
            else {
                m_bPlayLoop = true;
                myImage = saveActivity.getResources().getDrawable(
                        R.drawable.normal_loop_status_ipad);
            }

            btnPlayLoop.setBackground(myImage);

            if (Utilities.m_bBackgroundPlay == true && Utilities.playMusicService != null) {
                Utilities.playMusicService.setPlayLoop(m_bPlayLoop);
            }
        }
    };

    /**
     * Steps back one sentence, staying at 0, and starts a read-all chain from there instead of
     * reading a single sentence.
     */
    private View.OnClickListener clickReadPrev = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            stopAllAudioActions(true);

            if (arrayReadIndex.size() > 0) {
                if (m_iCurSentIndex > 0)
                    m_iCurSentIndex--;
                doReadAll();
            }
        }
    };

    /**
     * Steps forward one sentence, staying at the last entry, and starts a read-all chain from
     * there.
     */
    private View.OnClickListener clickReadNext = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            stopAllAudioActions(true);

            if (arrayReadIndex.size() > 0) {
                if (m_iCurSentIndex < arrayReadIndex.size()-1)
                    m_iCurSentIndex++;

                doReadAll();
            }
        }
    };

    /**
     * Shadowing needs the microphone. When no rationale is due, a confirmation dialog explains the
     * need and requests the permission on OK; otherwise the request goes out directly. Request
     * code 222 is matched in onRequestPermissionsResult. With the permission already granted the
     * mode starts at once.
     */
    private View.OnClickListener clickChangeMode = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int hasRecordPermissonResult = ContextCompat.checkSelfPermission(saveActivity, Manifest.permission.RECORD_AUDIO);
            if (hasRecordPermissonResult != PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(saveActivity, Manifest.permission.RECORD_AUDIO)) {
                    showMessageOKCancel(getString(R.string.NeedRecordAudioPermissionKey),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(saveActivity,
                                            new String[]{Manifest.permission.RECORD_AUDIO}, 222);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //Do nothing
                                }
                            });
                } else {
                    ActivityCompat.requestPermissions(saveActivity,
                            new String[]{Manifest.permission.RECORD_AUDIO}, 222);
                }
            }
            else {
                doChangeMode();
            }
        }
    };

    /**
     * Not cancelable, so the dialog closes only through one of its two buttons.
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
     * A grant for request 222 enters shadowing mode. A denial returns early, without calling the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 222:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        doChangeMode();
                    }
                    else {
                        return;
                    }
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * A second tap stops the original; status 0 keeps the chain from continuing. Otherwise the
     * original plays with status 6, as a single clip.
     */
    private View.OnClickListener clickPlayOriginal = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (m_iShadowModePlayAudioType == 1) {
                m_iShadowModeStatus = 0;
                stopAllShadowAudioActions();
            }
            else {
                stopAllShadowAudioActions();

                doPlayOriginal(0);
            }
        }
    };

    /**
     * A second tap stops the recording. Otherwise it plays with status 7, as a single clip.
     */
    private View.OnClickListener clickPlayRecorded = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (m_iShadowModePlayAudioType == 2) {
                m_iShadowModeStatus = 0;
                stopAllShadowAudioActions();
            }
            else {
                stopAllShadowAudioActions();

                doPlayRecorded(0);
            }
        }
    };

    private View.OnClickListener clickRecord = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            doClickRecord();
        }
    };

    /**
     * Moves back one sentence, staying at 0, and plays it with status 2, so recording starts when
     * it ends.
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
     * Moves forward one sentence, staying at the last entry, and plays it with status 2, so
     * recording starts when it ends.
     */
    private View.OnClickListener clickRecordNext = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            stopAllShadowAudioActions();

            if (m_iCurSentIndex < arrayReadIndex.size()-1)
                m_iCurSentIndex++;

            doPlayOriginal(1);
        }
    };

    /**
     * Leaves shadowing mode with a prompt that hides after 2 s.
     */
    private View.OnClickListener clickChangeMode2 = new View.OnClickListener() {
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

    private Runnable delayedEnterShadowMode = new Runnable() {

        @Override
        public void run() {
            doPlayOriginal(1);
        }

    };

    /**
     * Each tick adds one second and shows the text chosen by m_iUpdateTimerType, then schedules
     * itself again. It stops only when a caller removes the callback from updateTimerHandler.
     */
    private Runnable updateTimerThread = new Runnable() {
        @Override
        public void run() {
            String ss = "";

            m_iRecordTime++;
            if (m_iUpdateTimerType == 1)
                ss = getResources().getString(R.string.PlayOriginalAudioKey);
            else if (m_iUpdateTimerType == 3)
                ss = getResources().getString(R.string.RecordingAudioKey);
            else if (m_iUpdateTimerType == 2)
                ss = getResources().getString(R.string.PlayRecordAudioKey);

            ss = String.format("%s %d:%02d", ss, m_iRecordTime / 60, m_iRecordTime % 60);
            showPrompt(ss);

            updateTimerHandler.postDelayed(this, 1000);
        }

    };

    private Runnable delayedHidePrompt = new Runnable() {

        @Override
        public void run() {
            labelPrompt.setVisibility(View.INVISIBLE);
        }

    };

    /**
     * Called when a clip ends. In normal mode an active chain reads the next entry. Past the last
     * entry it either loops to entry 0 after a longer pause, or with auto-play next moves to the
     * next lesson and starts reading all there after 1.3 s. In shadowing mode the status picks the
     * next step.
     */
    private MediaPlayer.OnCompletionListener finishPlaying = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            Boolean bJobDone = true;
            if (shadowingModeView.getVisibility() == View.INVISIBLE) {

                // With 5 entries, finishing entry 3 moves to 4 and reads it. Finishing entry 4
                // gives 5, which is not below the size, so the end-of-list branches decide.
                if (m_nNextReadIndex != -1) {
                    m_nNextReadIndex++;

                    if (m_nNextReadIndex < arrayReadIndex.size()) {
                        String sVoiceID = "";
                        String sWordID = "";
                        String sTableID = "";

                        String[] listItem = OtekLib.OtekStringSplit(arrayReadIndex.get(m_nNextReadIndex), "^^");
                        sVoiceID = listItem[0];
                        if (listItem.length > 1)
                            sWordID = listItem[1];
                        if (listItem.length > 2)
                            sTableID = listItem[2];

                        if (sWordID.length() > 0)
                            highlightSentence(sWordID);
                        if (sTableID.length() > 0)
                            scrollToTable(sTableID, 0);

                        readAndSetVoiceFile(sVoiceID);
                        m_iCurSentIndex = m_nNextReadIndex;

                        long timeDelay;
                        if (Utilities.m_iReadSpeed == 1)
                            timeDelay = 500;
                        else
                            timeDelay = 700;

                        if (mDelayedReadHandler != null) {
                            mDelayedReadHandler.removeCallbacks(delayedRead);
                            mDelayedReadHandler = null;
                        }

                        mDelayedReadHandler = new Handler();
                        mDelayedReadHandler.postDelayed(delayedRead, timeDelay);

                        bJobDone = false;
                    }
                    else if (m_bPlayLoop) {
                        webView.loadUrl("javascript:window.scrollTo(0.0, 0.0)");

                        m_nNextReadIndex = 0;

                        String sVoiceID = "";
                        String sWordID = "";
                        String sTableID = "";

                        String[] listItem = OtekLib.OtekStringSplit(arrayReadIndex.get(m_nNextReadIndex), "^^");
                        sVoiceID = listItem[0];
                        if (listItem.length > 1) sWordID = listItem[1];
                        if (listItem.length > 2) sTableID = listItem[2];

                        if (sWordID.length() > 0) highlightSentence(sWordID);
                        if (sTableID.length() > 0) scrollToTable(sTableID, 0);

                        readAndSetVoiceFile(sVoiceID);
                        m_iCurSentIndex = m_nNextReadIndex;

                        long timeDelay;
                        // Restarting from the top waits 1300 or 1500 ms instead of the usual 500
                        // or 700.
                        if (Utilities.m_iReadSpeed == 1)
                            timeDelay = 1300;
                        else
                            timeDelay = 1500;

                        if (mDelayedReadHandler != null) {
                            mDelayedReadHandler.removeCallbacks(delayedRead);
                            mDelayedReadHandler = null;
                        }

                        mDelayedReadHandler = new Handler();
                        mDelayedReadHandler.postDelayed(delayedRead, timeDelay);

                        bJobDone = false;
                    }
                    else if (Utilities.m_bAutoPlayNext) {
                        stopAllAudioActions(true);

                        // A locked or missing next lesson leaves bJobDone true, so the code below
                        // stops playback.
                        if (doGoNextLesson() == 0) {
                            if (mDelayedReadAllHandler != null) {
                                mDelayedReadAllHandler.removeCallbacks(delayedReadAll);
                                mDelayedReadAllHandler = null;
                            }

                            mDelayedReadAllHandler = new Handler();
                            mDelayedReadAllHandler.postDelayed(delayedReadAll, 1300);

                            bJobDone = false;
                        }
                    }
                    else {
                        m_nNextReadIndex = -1;
                    }
                }

                if (bJobDone) {
                    // Loop with no chain replays the file last prepared, since nothing loads
                    // another one; this is how a single sentence repeats.
                    if (m_bPlayLoop) {
                        long timeDelay;
                        if (Utilities.m_iReadSpeed == 1)
                            timeDelay = 500;
                        else
                            timeDelay = 500;

                        if (mDelayedReadHandler != null) {
                            mDelayedReadHandler.removeCallbacks(delayedRead);
                            mDelayedReadHandler = null;
                        }

                        mDelayedReadHandler = new Handler();
                        mDelayedReadHandler.postDelayed(delayedRead, timeDelay);

                        bJobDone = false;
                    }

                    if (bJobDone)
                        stopAllAudioActions(true);
                }
            }
            else {
                // Everything is stopped before the next step, so each step starts from a clean
                // state. Statuses other than 2, 4 and 5 end the chain.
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
     * Opens the settings dialog and handles its result on the main thread. Result 1 means settings
     * changed: a new translation language rebuilds the index and reloads the lesson, and any other
     * change only re-renders the page. Result 2 reloads the lesson; results 3 and 4 forward
     * purchase or restore requests to the host activity.
     */
    private View.OnClickListener clickSetting = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            m_iTransLanguage = Utilities.m_iTransLanguage;
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            DialogFragment newFragment = SettingFragmentTablet.newInstance();
            Bundle bundle = new Bundle();

            final Handler handler = new Handler();

            ResultReceiver receiver = new ResultReceiver(handler) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    if (resultCode == 1) {
                        stopNormalAndShadowAudioFunction();

                        if (m_iTransLanguage != Utilities.m_iTransLanguage) {
                            m_iTransLanguage = Utilities.m_iTransLanguage;

                            setListContent();
                            setListSelection(m_iCurSelectedRow);
                            loadLessonContent(m_iCurMainCategory, m_iCurSubCategory, m_iCurLessonType);
                        }
                        else {
                            Point screenSize = OtekLib.getScreenSizeInDp(saveActivity);
                            if (screenSize.x > screenSize.y)
                                updateWebContent(Configuration.ORIENTATION_LANDSCAPE);
                            else
                                updateWebContent(Configuration.ORIENTATION_PORTRAIT);
                        }
                    }

                    if (resultCode == 2) {
                        loadLessonContent(m_iCurMainCategory, m_iCurSubCategory, m_iCurLessonType);
                    }

                    if (resultCode == 3) {
                        ((DataPassListener) saveActivity).passData(
                                "LessonFragment",
                                "",
                                "BUY_PRO_VERSION", "0", null);
                    }

                    if (resultCode == 4) {
                        ((DataPassListener) saveActivity).passData(
                                "LessonFragment",
                                "",
                                "RESTORE_PURCHASE", "0", null);
                    }
                }
            };

            bundle.putParcelable("Receiver", receiver);
            newFragment.setArguments(bundle);
            newFragment.show(ft, "dialog");
        }
    };

    /**
     * Opens the bookmark dialog. Result 1 jumps to the chosen lesson, with preset indexes that
     * onPageFinished uses to highlight and scroll to the line. Result 2 reloads the current lesson
     * so its marks are redrawn.
     */
    private View.OnClickListener clickBookmark = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            stopNormalAndShadowAudioFunction();

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            DialogFragment newFragment = new BookmarkDialogFragment();
            newFragment.setCancelable(true);

            Bundle bundle = new Bundle();

            final Handler handler = new Handler();

            ResultReceiver receiver = new ResultReceiver(handler) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    if (resultCode == 1) {
                        int iPresetMainCategory = resultData.getInt("PresetMainCategory");
                        int iPresetSubCategory = resultData.getInt("PresetSubCategory");
                        int iPresetType = resultData.getInt("PresetType");

                        Utilities.m_iPresetIndexForScroll = resultData.getInt("PresetIndexForScroll");
                        Utilities.m_iPresetSubIndexForScroll = resultData.getInt("PresetSubIndexForScroll");
                        Utilities.m_iPresetSubSubIndexForScroll = resultData.getInt("PresetSubSubIndexForScroll");

                        loadLessonContent(iPresetMainCategory, iPresetSubCategory, iPresetType);

                        Utilities myUtilities = new Utilities();

                        int iSelectedRowIndex = myUtilities.getListItemIndexFromSubCategoryID(iPresetMainCategory, iPresetSubCategory);
                        setListSelection(iSelectedRowIndex);
                    }

                    if (resultCode == 2) {
                        loadLessonContent(m_iCurMainCategory, m_iCurSubCategory, m_iCurLessonType);
                    }
                }
            };

            bundle.putParcelable("Receiver", receiver);
            newFragment.setArguments(bundle);
            newFragment.show(ft, "dialog");
        }
    };

    private View.OnClickListener clickDisplayHiragana = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            stopNormalAndShadowAudioFunction();

            float density = saveActivity.getResources().getDisplayMetrics().density;
            // The scroll offset is taken in dp and then scaled by kHeightRatioForHiraganaON to
            // keep roughly the same text in view. Hiding readings at 595 dp gives 500 dp, and
            // showing them multiplies by 1.19.
            m_iLastScrollPosition = (int) (webView.getScrollY() / density);

            if (m_bDisplayHiragana) {
                btnDisplayHiragana.setBackground(ResourcesCompat.getDrawable(getResources(),
                        R.drawable.toolbar_hiragana_closed_ipad, null));
                m_bDisplayHiragana = false;

                m_iLastScrollPosition = (int) ((float) m_iLastScrollPosition / kHeightRatioForHiraganaON);
            }
            else {
                btnDisplayHiragana.setBackground(ResourcesCompat.getDrawable(getResources(),
                        R.drawable.toolbar_hiragana_openned_ipad, null));
                m_bDisplayHiragana = true;

                m_iLastScrollPosition = (int) ((float) m_iLastScrollPosition * kHeightRatioForHiraganaON);
            }

            // The readings are part of the body, so it is rebuilt and redrawn, and onPageFinished
            // restores the scaled offset. The new choice is saved by onDestroy.
            setConversationWebContent(m_iCurMainCategory, m_iCurSubCategory,
                    Utilities.m_iTransLanguage, Utilities.m_iFontSize, m_iDisplayMode);
            showContent();
        }
    };

    /**
     * Opens the search dialog. Result 1 opens the found lesson as a conversation, scrolled to the
     * hit through the preset indexes; result 3 forwards a purchase request.
     */
    private View.OnClickListener clickFind = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            stopNormalAndShadowAudioFunction();

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            DialogFragment newFragment = new SearchDialogFragment();
            newFragment.setCancelable(true);

            Bundle bundle = new Bundle();

            final Handler handler = new Handler();

            ResultReceiver receiver = new ResultReceiver(handler) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    if (resultCode == 1) {
                        int iPresetMainCategory = resultData.getInt("PresetMainCategory");
                        int iPresetSubCategory = resultData.getInt("PresetSubCategory");

                        Utilities.m_iPresetIndexForScroll = resultData.getInt("PresetIndexForScroll");
                        Utilities.m_iPresetSubIndexForScroll = resultData.getInt("PresetSubIndexForScroll");
                        Utilities.m_iPresetSubSubIndexForScroll = resultData.getInt("PresetSubSubIndexForScroll");

                        loadLessonContent(iPresetMainCategory, iPresetSubCategory, 1);

                        Utilities myUtilities = new Utilities();

                        int iSelectedRowIndex = myUtilities.getListItemIndexFromSubCategoryID(iPresetMainCategory, iPresetSubCategory);
                        setListSelection(iSelectedRowIndex);

                    }

                    if (resultCode == 3) {
                        ((DataPassListener) saveActivity).passData(
                                "LessonFragment",
                                "",
                                "BUY_PRO_VERSION", "0", null);
                    }
                }
            };

            bundle.putParcelable("Receiver", receiver);
            newFragment.setArguments(bundle);
            newFragment.show(ft, "dialog");
        }
    };

    /**
     * Selects a flat row in the index, ignoring indexes out of range. Every other section is
     * collapsed and the row's own section expanded. If the list is not laid out yet, scrolling and
     * selection are delayed; an off-screen row is scrolled to and then selected after a delay; a
     * visible row is highlighted at once. m_iCurSelectedRow is set before the runnables are
     * posted, because they read it.
     */
    private void setListSelection(int iSelectedIndex) {
        if (iSelectedIndex >= 0 && iSelectedIndex < arrayItem.size()) {
            EntryItem item = (EntryItem) arrayItem.get(iSelectedIndex);
            int iSelectedSectionIndex = item.get_section_index();
            for (int i = 0; i < arrayHeader.size(); i++) {
                if (i != iSelectedSectionIndex)
                    listContentTable.collapse(i);
            }

            if (listContentTable.isHeaderCollapsed(iSelectedSectionIndex))
                listContentTable.expand(iSelectedSectionIndex);

            int iFirstVisiblePostion = listContentTable.getFirstVisiblePosition();
            int iLastVisiblePosition = listContentTable.getLastVisiblePosition();

            m_iCurSelectedRow = iSelectedIndex;

            // The list has not been laid out yet, so scroll and select after a delay
            if (iLastVisiblePosition < iFirstVisiblePostion) {
                Handler scrollHandler = new Handler();
                scrollHandler.postDelayed(delayedScrollToItem, Constants.kScrollToItemDelayTime);

                Handler selectHandler = new Handler();
                selectHandler.postDelayed(delayedSelectLesson, Constants.kSelectLessonDelayTime);
            }
            else {
                if (iSelectedIndex < iFirstVisiblePostion || iSelectedIndex > iLastVisiblePosition) {
                    listContentTable.setSelection(iSelectedIndex);
                    Handler selectHandler = new Handler();
                    selectHandler.postDelayed(delayedSelectLesson, Constants.kSelectLessonDelayTimeAfterScrollToItem);
                }
                else {
                    listItemAdapter.setSelectedPosition(iSelectedIndex);
                }
            }
        }
    }

    /**
     * Scrolls so that the row above shows too when it belongs to the same section. Row 7 with row
     * 6 in its section scrolls to 6, while the first row of a section scrolls to itself.
     */
    private Runnable delayedScrollToItem = new Runnable() {

        @Override
        public void run() {
            if (m_iCurSelectedRow >= 0) {
                int iScrollToRowIndex = m_iCurSelectedRow;

                if (m_iCurSelectedRow > 0) {
                    EntryItem prev_item = (EntryItem) arrayItem.get(m_iCurSelectedRow - 1);
                    EntryItem item = (EntryItem) arrayItem.get(m_iCurSelectedRow);

                    if (prev_item.get_section_index() == item.get_section_index())
                        iScrollToRowIndex = m_iCurSelectedRow - 1;
                }

                listContentTable.setSelection(iScrollToRowIndex);
            }
        }

    };

    /**
     * Clicks and highlights the stored row, but only when its pro_version_only value is 0.
     */
    private Runnable delayedSelectLesson = new Runnable() {

        @Override
        public void run() {
            if (m_iCurSelectedRow >= 0) {
                EntryItem item = (EntryItem) arrayItem.get(m_iCurSelectedRow);
                if (item.pro_version_only == 0) {
                    listContentTable.setListItemClick(m_iCurSelectedRow);
                    listItemAdapter.setSelectedPosition(m_iCurSelectedRow);
                }
            }
        }

    };

    /**
     * Carries a table id into a delayed scroll.
     */
    class ScrollToTableRunnable implements Runnable {
        private String sTableID;

        public ScrollToTableRunnable (String sTableID) {
            this.sTableID = sTableID;
        }

        @Override
        public void run() {
            scrollToTable(sTableID, 0);
        }
    }

    /**
     * Hides the current indicator, then shows the one with the id "indicator-" followed by the
     * given id.
     */
    private void highlightSentence(String sIndicatorID) {
        String ss;

        String sProcessedIndicatorID = String.format("indicator-%s", sIndicatorID);

        webView.loadUrl("javascript:hideindicator();");
        ss = "javascript:showindicator('" + sProcessedIndicatorID + "');";
        webView.loadUrl(ss);
    }

    /**
     * Asks the page to scroll to the table, passing the id for both arguments and an extra offset.
     */
    private void scrollToTable(String sTableID, int iAdjustOffset) {
        String ss = String.format("javascript:scrollToTable(\"%s\", \"%s\", %d)", sTableID, sTableID, iAdjustOffset);

        webView.loadUrl(ss);
    }

    /**
     * Writes the sentence audio into the fixed file "word_audio_file.aac" and makes it the current
     * voice file. Each call overwrites it, so only one prepared sentence exists at a time; callers
     * ignore the returned path.
     */
    private String readAndSetVoiceFile(String sVoiceID) {
        DataAccess myDataAccess = new DataAccess(saveActivity);
        myDataAccess.getVoiceData(sVoiceID, "word_audio_file.aac");

        Utilities.setVoiceFile(saveActivity, "word_audio_file.aac", true);

        return Utilities.FILE_PATH +"word_audio_file.aac";
    }

    private String getLessonTitleHtml (int iTransLanguage, int iFontSize, String sBkgroundImage, int iDisplayMode) {
        OtekLib myLib = new OtekLib(saveActivity);
        OtekJapaneseLib japaneseLib = new OtekJapaneseLib();
        Utilities myUtilities = new Utilities();

        ContentCategory category = Utilities.m_arrayCategory.get(m_iCurMainCatIndex);
        SubCategory subcategory = category.m_arraySubCategory.get(m_iCurSubCatIndex);

        String sTitleTemplate = OtekLib.getTextFromFileInResource("templates/lesson-title-template.htm", saveActivity);
        sTitleTemplate = sTitleTemplate.replace("%table_class", "lessontitle");

        // The picture number is the main category position plus one: index 0 uses "1".
        String sPicID = String.valueOf(m_iCurMainCatIndex+1);
        String sSubHtml = sTitleTemplate.replace("%image", sPicID);

        String sProcessedText = subcategory.get_sJpnName();
        // With hiragana on, readings are turned into ruby markup; otherwise the tags are removed
        // just as in the toolbar title.
        if (m_bDisplayHiragana) {
            sProcessedText = japaneseLib.setRubyTagToJapaneseText(sProcessedText,
                    "<H>", "</H>", "CAT1", "RTWORD", true);
        }
        else {
            sProcessedText = sProcessedText.replace("<K>", "");
            sProcessedText = sProcessedText.replace("</K>", "");
            sProcessedText = myLib.removeTextWithingMarks(sProcessedText, "<H>", "</H>", true);
        }

        sSubHtml = sSubHtml.replace("%source", sProcessedText);

        if (Utilities.m_iTransLanguage == 3) {
            sSubHtml = sSubHtml.replace("%translation", subcategory.get_sSChName());
        }
        else {
            sSubHtml = sSubHtml.replace("%translation", subcategory.get_sTChName());
        }

        // Link the title audio to the read-list entry added below
        String sVidData = String.format("%s;%s;%d",
                subcategory.get_sJpnAudioID(), "", arrayReadIndex.size());
        sSubHtml = sSubHtml.replace("%vid", sVidData);

        if (Utilities.m_iTransLanguage == 3)
            sSubHtml = sSubHtml.replace("%explain", m_sSChExplain.toString());
        else
            sSubHtml = sSubHtml.replace("%explain", m_sTChExplain.toString());

        String sReadIndexEntry;
        sReadIndexEntry = String.format("%s^^%s^^%s", subcategory.get_sJpnAudioID(), "", "99-99-99");
        arrayReadIndex.add(sReadIndexEntry);

        return sSubHtml;
    }

    /**
     * Loads the bottom link template with the button class and image width filled in.
     */
    private String getBottomTemplateHtml() {
        String sSubHtml = OtekLib.getTextFromFileInResource("templates/lesson-bottom-template.htm", saveActivity);
        sSubHtml = sSubHtml.replace("%table_btn_class", "table_btn_iphone");
        sSubHtml = sSubHtml.replace("%image_width", kBottomTemplateImageWidth);

        return sSubHtml;
    }

    /**
     * Loads the top-and-bottom link template with its own button class and the same image width.
     */
    private String getTopBottomTemplateHtml() {
        String sSubHtml = OtekLib.getTextFromFileInResource("templates/lesson-top-bottom-template.htm", saveActivity);
        sSubHtml = sSubHtml.replace("%table_btn_class", "table_btn_top_bottom");
        sSubHtml = sSubHtml.replace("%image_width", kBottomTemplateImageWidth);

        return sSubHtml;
    }

    /**
     * Rebuilds the lesson index from Utilities.m_arrayCategory. Header titles are "1. " plus the
     * name, a newline and the translation; rows are the padded id and title, a newline and the
     * translation. The free version greys rows from getStartDisabledCategoryIndexForFree onward.
     * With collapsible headers every section starts closed. Any exception is printed and the
     * method returns, which can leave the list partly built.
     */
    public void setListContent() {
        try{
            OtekLib myLib = new OtekLib(saveActivity);
            Point screenSize = OtekLib.getScreenSizeInDp(saveActivity);

            arrayHeader.clear();
            arrayItem.clear();

            for (int i = 0; i < Utilities.m_arrayCategory.size(); i++) {
                String sHeaderTitle;

                ContentCategory mainCategory = Utilities.m_arrayCategory.get(i);
                String sSource = mainCategory.m_sJpnName;
                String sTranslation;
                // Display language 3 uses the simplified names; any other value uses the other
                // set.
                if (Utilities.m_iDispLanguage == 3)
                    sTranslation = mainCategory.m_sSChName;
                else
                    sTranslation = mainCategory.m_sTChName;
                String ss = String.format("%d. ", i+1);
                sHeaderTitle = ss + sSource + "\n" + sTranslation;

                arrayHeader.add(new SectionItem(sHeaderTitle));
                for (int j = 0; j < mainCategory.m_arraySubCategory.size(); j++) {
                    SubCategory subCategory = mainCategory.m_arraySubCategory.get(j);
                    ss = subCategory.get_sSubCatID();
                    if (ss.length() == 1)
                        ss = "00" + ss;
                    else if (ss.length() == 2)
                        ss = "0" + ss;

                    String sProcessedText = subCategory.get_sJpnName().replace("<K>", "");
                    sProcessedText = sProcessedText.replace("</K>", "");
                    sProcessedText = myLib.removeTextWithingMarks(sProcessedText, "<H>", "</H>", true);

                    sSource = ss + " " + sProcessedText;

                    if (Utilities.m_iDispLanguage == 3)
                        sTranslation = subCategory.get_sSChName();
                    else
                        sTranslation = subCategory.get_sTChName();

                    String sTitle = sSource + "\n" + sTranslation;

                    arrayItem.add(new EntryItem(i, j, sTitle, 0));
                }
            }

            // The row width used for the backgrounds is the screen height in dp.
            int iTableRowWidthDp = screenSize.y;
            int iTableRowWidthDpLessMargin = iTableRowWidthDp + 0 - 40;
            int iTableRowWidthDpPlain = iTableRowWidthDp + 0;

            float density = saveActivity.getResources().getDisplayMetrics().density;
            int iTableHeaderHeight = (int)
                    (saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonIndexTableHeaderHeight) / density);

            int iHeaderBackgroundResId = R.drawable.index_header_bkground;
            int iTableRowBackgroundResId = R.drawable.lessonindex_rowbkground;
            int iTableRowBackgroundSelectedResId = R.drawable.lessonindex_rowbkground_selected;

            int iHeaderResId, iTableRowResId, iTableRowHeightDp;

            switch (Utilities.m_iFontSize) {
                case 1:
                    iHeaderResId = R.layout.list_item_section_bigger;
                    iTableRowResId = R.layout.list_item_course_entry_bigger;
                    iTableRowHeightDp = (int)
                            (saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonIndexTableRowHeightBigger) / density);
                    break;
                case 2:
                    iHeaderResId = R.layout.list_item_section_biggest;
                    iTableRowResId = R.layout.list_item_course_entry_biggest;
                    iTableRowHeightDp = (int)
                            (saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonIndexTableRowHeightBiggest) / density);
                    break;
                default:
                    iHeaderResId = R.layout.list_item_section;
                    iTableRowResId = R.layout.list_item_course_entry;
                    iTableRowHeightDp = (int)
                            (saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonIndexTableRowHeight) / density);
                    break;
            }

            Point imageSize;
            float scaleRatioWidth;
            float scaleRatioHeight;

            // for header
            imageSize = myLib.getImageSize(saveActivity, iHeaderBackgroundResId);
            // Each background is scaled by the smaller of its width and height ratios. A 640 by 88
            // image for an 800 dp row and a 44 dp header gives 0.8 and 2.0, so 0.8 is used.
            scaleRatioWidth = imageSize.x / (float)iTableRowWidthDp;
            scaleRatioHeight = imageSize.y / (float)iTableHeaderHeight;
            float headerImageScaleRatio;
            if (scaleRatioWidth > scaleRatioHeight)
                headerImageScaleRatio = scaleRatioHeight;
            else
                headerImageScaleRatio = scaleRatioWidth;

            // for row
            imageSize = myLib.getImageSize(saveActivity, iTableRowBackgroundResId);
            scaleRatioWidth = imageSize.x / (float)iTableRowWidthDp;
            scaleRatioHeight = imageSize.y / (float)iTableRowHeightDp;
            float tableRowBackgroundImageScaleRatio;
            if (scaleRatioWidth > scaleRatioHeight)
                tableRowBackgroundImageScaleRatio = scaleRatioHeight;
            else
                tableRowBackgroundImageScaleRatio = scaleRatioWidth;

            listItemAdapter = new CourseListAdapter(
                    saveActivity, arrayItem, arrayHeader, iHeaderResId, iTableRowResId,
                    iTableRowWidthDp, iTableHeaderHeight, iHeaderBackgroundResId, headerImageScaleRatio,
                    iTableRowHeightDp, iTableRowBackgroundResId, iTableRowBackgroundSelectedResId, tableRowBackgroundImageScaleRatio);

            if (Utilities.m_bIsFullVersion == false) {
                Utilities myUtilities = new Utilities();
                int iStartDisabledRowIndex = myUtilities.getStartDisabledCategoryIndexForFree();
                listItemAdapter.setStartDisabledRow(iStartDisabledRowIndex);
            }

            listContentTable.setAdapter(listItemAdapter);

            if (Utilities.m_bIndexTableHeaderCanBeClosed) {
                for (int i = 0; i < arrayHeader.size(); i++) {
                    listContentTable.collapse(i);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers the purchase; buying forwards "BUY_PRO_VERSION" to the host activity, and the other
     * button only closes the dialog.
     */
    private void showBuyProVersionMessage() {
        String ss;
        ss = saveActivity.getString(R.string.IfPurchaseNowKey);

        AlertDialog.Builder promptAsk = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
        promptAsk.setMessage(ss);
        promptAsk.setPositiveButton(saveActivity.getString(R.string.BuyNowKey),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        ((DataPassListener) saveActivity).passData(
                                "LessonFragment",
                                "",
                                "BUY_PRO_VERSION", "0", null);
                    }
                });
        promptAsk.setNegativeButton(saveActivity.getString(R.string.ConsiderLaterKey),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {

                    }
                });
        promptAsk.show();
    }

    /**
     * Returns true, and shows the purchase prompt, when the free version locks the lesson at this
     * section and row. The full version always returns false.
     */
    private Boolean showAlertIfUnavailableCourse(int iSelectedSection, int iSelectedRow) {

        Boolean bNotSupported = false;
        if (Utilities.m_bIsFullVersion == false) {
            ContentCategory mainCategory = Utilities.m_arrayCategory.get(iSelectedSection);
            SubCategory subCategory = mainCategory.m_arraySubCategory.get(iSelectedRow);

            if (Integer.parseInt(subCategory.get_sSubCatID()) >= Utilities.m_iStartDisabledSubgroupID)
                bNotSupported = true;

            if (bNotSupported) {
                showBuyProVersionMessage();
            }
        }

        return bNotSupported;
    }

    /**
     * Converts a section and row position into the ids loadLessonContent expects, and loads the
     * lesson as a conversation.
     */
    private void selectRowAtIndex(int iSection, int iRow) {
        ContentCategory category = Utilities.m_arrayCategory.get(iSection);
        SubCategory subcategory = category.m_arraySubCategory.get(iRow);

        loadLessonContent(category.m_iCategoryIndex, Integer.parseInt(subcategory.get_sSubCatID()), 1);
    }

    /**
     * The id sign tells headers and lessons apart. A lesson locked in the free version only shows
     * the purchase prompt; any other lesson is selected and loaded.
     */
    AdapterView.OnItemClickListener didSelectRowAtIndexPath = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            if (id < 0) //it is header
            {
                m_iCurSelectedRow = position;

                listItemAdapter.setSelectedPosition(position);
            }
            else {

                if (id >= 0 && Utilities.m_bIsFullVersion == false) {
                    EntryItem item = (EntryItem) arrayItem.get(position);
                    if (showAlertIfUnavailableCourse(item.get_section_index(), item.item_index))
                        return;
                }


                view.setSelected(true);

                if (id >= 0) {
                    m_iCurSelectedRow = position;

                    listItemAdapter.setSelectedPosition(position);

                    EntryItem item = (EntryItem) arrayItem.get(position);
                    selectRowAtIndex(item.get_section_index(), item.item_index);
                }

            }
        }
    };

    /**
     * Any dialog already tagged "dialog" is removed before the lesson list is shown. The list gets
     * the current row and detailHandler, which handles its message 1.
     */
    private void showLessonListDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        newFragment = LessonListDialogFragment.newInstance(2, m_iCurSelectedRow, detailHandler);
        newFragment.show(ft, "dialog");
    }

    @SuppressWarnings("UnusedParameters")
    private View.OnClickListener clickLessonList = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            doClickLessonList();
        }
    };

    /**
     * The list dialog is offered only in portrait, because landscape already shows the side panel.
     */
    void doClickLessonList() {
        Point screenSize = OtekLib.getScreenSizeInDp(saveActivity);

        if (screenSize.x < screenSize.y) {
            showLessonListDialog();
        }
    }

    /**
     * Handles messages from the background play service and the host. "HighlighAndScrollToTable"
     * needs a bundle with WordID and TableID strings and a ReadIndex. "OnCompletionListener" ends
     * playback and, with auto-play next, moves on and starts reading all after 1.3 s, like
     * finishPlaying. "REFRESH_VIEW" rebuilds the index and keeps the current row selected.
     */
    @Override
    public void passData(String src_fragment, String traget_fragment,
                         String action, String data, Bundle bundle) {
        if (action.equals("HighlighAndScrollToTable")) {
            String sWordID = bundle.getString("WordID");
            String sTableID = bundle.getString("TableID");
            m_iCurSentIndex = bundle.getInt("ReadIndex");

            if (data.length() > 0) {
            }
            if (sWordID.length() > 0) highlightSentence(sWordID);
            if (sTableID.length() > 0) scrollToTable(sTableID, 0);
        }

        if (action.equals("OnCompletionListener")) {
            stopAllAudioActions(true);

            if (Utilities.m_bAutoPlayNext) {
                if (doGoNextLesson() == 0) {
                    long timeDelay = 1300;

                    if (mDelayedReadAllHandler != null) {
                        mDelayedReadAllHandler.removeCallbacks(delayedReadAll);
                        mDelayedReadAllHandler = null;
                    }

                    mDelayedReadAllHandler = new Handler();
                    mDelayedReadAllHandler.postDelayed(delayedReadAll, timeDelay);
                }
            }
        }

        if (action.equalsIgnoreCase("REFRESH_VIEW")) {
            setListContent();
            setListSelection(m_iCurSelectedRow);
        }
    }

    private void showAppInfoPage() {
        String sHtmlFile = getString(R.string.helpfilepad) + ".htm";
        String sSubFolder = "";

        int offset = sHtmlFile.lastIndexOf("/");

        if (offset > 0) {
            sSubFolder = sHtmlFile.substring(0, offset + 1);
        }

        String sBaseUrl = "file:///android_asset/" + sSubFolder;

        FileLib flib = new FileLib(saveActivity);

        String sHtmlContent = flib.readAllTextFromFileInAssets(sHtmlFile);

        getResources();

        DisplayMetrics metrics = new DisplayMetrics();

        WindowManager wm = (WindowManager) saveActivity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        display.getMetrics(metrics);

        int ScreenWidth;

        Point size = new Point();
        display.getSize(size);
        ScreenWidth = size.x;

        ScreenWidth = (int) (ScreenWidth / metrics.density);

        sHtmlContent = sHtmlContent.replace("%webwidth", String.format("%d", ScreenWidth));

        try {
            webView.loadDataWithBaseURL(sBaseUrl, sHtmlContent, "text/html", "utf-8", "about:blank");
        } catch (Exception e) {

        }

        labelTitle.setText(getString(R.string.app_full_name));

        layoutAudioPanel.setVisibility(View.GONE);
    }
}
