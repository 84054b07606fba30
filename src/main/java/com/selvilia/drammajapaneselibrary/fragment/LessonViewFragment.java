/*
 * Shows one lesson of the selected category as HTML in a GestureWebView, and drives sentence
 * read-aloud and a shadowing mode (play the original, record, play the recording back) from that
 * page. The current lesson is the static selection Utilities.m_iCurSelectedSection and
 * m_iCurSelectedRow. Swipes, in-page go: links and auto-play change that selection and call
 * loadLesson, which reads the conversation, builds the HTML body and arrayReadIndex, and loads the
 * page through showContent. Sentence playback reads "voice^^word^^table" entries from
 * arrayReadIndex at m_iCurSentIndex and continues through the finishPlaying completion listener
 * and one-shot Handler posts, most of which are cancelled and nulled before each repost. Links
 * clicked in the page go to mWebClient, and display choices are stored in the "AppPrefsFile"
 * shared preferences.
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
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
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

import com.selvilia.drammajapaneselibrary.R;
import com.selvilia.drammajapaneselibrary.Utilities;
import com.selvilia.drammajapaneselibrary.data.ContentCategory;
import com.selvilia.drammajapaneselibrary.data.Dialog;
import com.selvilia.drammajapaneselibrary.data.SubCategory;
import com.selvilia.drammajapaneselibrary.tool.DataAccess;
import com.selvilia.drammajapaneselibrary.tool.UserDataAccess;
import com.selvilia.oteklibrary2.DataPassListener;
import com.selvilia.oteklibrary2.GestureWebView;
import com.selvilia.oteklibrary2.OtekJapaneseLib;
import com.selvilia.oteklibrary2.OtekLib;
import com.selvilia.oteklibrary2.data.IndexPath;
import com.selvilia.drammajapaneselibrary.list.Item;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Acts as a click listener only for the back button. As a DataPassListener it receives actions
 * through passData: doReadAll hands itself to the background play service, and the host activity
 * can call it too.
 */
public class LessonViewFragment extends Fragment implements View.OnClickListener, DataPassListener {

	final int kWebContentTopMargin = 4;
	final int kWebContentLeftMargin = 4;
	/**
	 * Worked example: a 238 dp offset with hiragana shown becomes (int)(238 / 1.19) = 200 dp once
	 * it is hidden, and 200 × 1.19 gives 238 again.
	 */
	private final float kHeightRatioForHiraganaON = 1.19f;			// scroll position ratio between hiragana ON and OFF

	/**
	 * Minimum prompt width in dp; showPrompt widens shorter labels to this value before converting
	 * to pixels.
	 */
	final int kMinimumPromptLabelWidth = 220;
	/**
	 * Seconds counted by updateTimerThread for the current shadowing step. It is reset to 0 when
	 * playing, recording or playback starts and shown as m:ss.
	 */
	int m_iRecordTime = 0;
	/**
	 * Index into arrayReadIndex of the sentence to read. loadLesson sets it to -1, and each reader
	 * clamps an out-of-range value to 0 before using it.
	 */
	int m_iCurSentIndex = 0;
	/**
	 * Selects the label updateTimerThread shows: 1 for playing the original, 2 for playing the
	 * recording, 3 for recording.
	 */
	int m_iUpdateTimerType = 0;
	
	/**
	 * Each Handler below is created for one delayed post and set to null when its runnable is
	 * removed. Code checks for null before cancelling, so at most one post per handler is pending.
	 */
	private Handler mDelayedReadHandler = null;
	private Handler mDelayedReadAllHandler = null;
	private Handler mDelayedEnterShadowModeHandler = null;
	private Handler mDelayedHidePromptHandler = null;
	private Handler updateTimerHandler = null;
	private Handler mDelayedClosePanelHandler = null;

	final List<Map<String, Object>> itemsDoc = new ArrayList<Map<String, Object>>();
	ArrayList<Item> items = new ArrayList<>();
	/**
	 * Position within a read-all sequence that runs on the local player. -1 means no sequence, so
	 * finishPlaying treats a completion as the end of a single sentence.
	 */
	int m_nNextReadIndex = -1;
	/**
	 * Height of the page content, sampled 500 ms after a page finishes loading; the go:bottom link
	 * scrolls to it.
	 */
	int m_iWebContentHeight;
	/**
	 * Scroll offset in dp (scrollY divided by density). onPageFinished applies it once and sets it
	 * back to 0, unless a preset scroll target takes precedence.
	 */
	int m_iLastScrollPosition = 0;
	/**
	 * Either 1 or 2, toggled by clickDisplayMode and stored under "DisplayMode". It is passed to
	 * the content builder and picks the display-mode button image.
	 */
	int m_iDisplayMode = 1;
	boolean m_bPlayLoop = false;
	/**
	 * Stored under "AudioPanelOpenStatus". loadLesson re-applies it to the panel on every lesson
	 * load.
	 */
	boolean m_bAudioPanelOpenned = true;
	/**
	 * Stored under "LessonShowHiragana". When true, the title gets ruby markup; when false, the
	 * <H> reading text is stripped.
	 */
	boolean m_bDisplayHiragana = true;
	/**
	 * Page body without the head. showContent prepends the generated head and appends the closing
	 * body and html tags.
	 */
	String m_sWebContentBody = "";
	/**
	 * Activity saved in onAttach. It is used for resources and dialogs instead of getActivity
	 * throughout the fragment.
	 */
	Activity saveActivity = null;
	LinearLayout layoutBackground = null;
	int m_iNormalModeReadAudioType;					// 0: stop, 1: read current sentence, 2: read all
	int m_iShadowModePlayAudioType;					// 0: stop, 1: play original, 2: play record
	/**
	 * State read by finishPlaying in shadowing mode. 2 starts recording when the original ends, 4
	 * plays the original after the recording, and 5 plays the recording after the original. Any
	 * other value (0, 6, 7) ends the chain.
	 */
	int m_iShadowModeStatus;
	int m_iCurFunction;
	private int m_iTotalWordInSubGroup;
	/**
	 * Explanation text filled by readConversation. m_sSChExplain is used when
	 * Utilities.m_iTransLanguage is 3, and m_sTChExplain otherwise.
	 */
	StringBuilder m_sTChExplain;
	StringBuilder m_sSChExplain;
	
	/**
	 * Screen width in dp, passed to CreateHtmlHead as the layout width of the page.
	 */
	private int m_iMainLayoutWidth = 0;
	
	private int m_iSaveSelectedSection = 0;
	private int m_iSaveSelectedRow = 0;

	public SubCategory m_subGroup = new SubCategory();

	/**
	 * Conversation lines filled by readConversation. They are used to render the page and to build
	 * the text stored with a new bookmark.
	 */
	List<Dialog> arrayDialog = new ArrayList<Dialog>();
	/**
	 * One entry per readable item in page order: "voiceID^^wordID^^tableID". Entry 0 is the lesson
	 * title, with an empty word ID and the fixed table ID "99-99-99". Content entries follow,
	 * appended by Utilities.setConversationWebContent.
	 */
	List<String> arrayReadIndex = new ArrayList<String>();
	/**
	 * Filled together with arrayBookmark by loadConversationBookmarkInfo. checkIfMarked and
	 * setMark then query and update both lists with a bookmark key from the page.
	 */
	List<String> arrayKeyData = new ArrayList<String>();
	List<Integer> arrayBookmark = new ArrayList<Integer>();

	Button btnBack, btnRead, btnReadAll, btnReadPrev, btnReadNext, btnPlayLoop, btnChangeMode, btnPlayOriginal, btnPlayRecord, btnRecord, btnRecordPrev, btnRecordNext, btnChangeMode2;
	Button btnMorePanel, btnFontSize, btnDisplayMode, btnDisplayHiragana, btnPlaySpeed, btnAudioPanelSwitch;
	RelativeLayout normalModeView, shadowingModeView, layoutLoadingPanel, layoutMorePanel;
	FrameLayout layoutAudioPanel;
	TextView labelTitle, labelPrompt;
	GestureWebView webView;
	FragmentManager fragmentManager;
    FragmentTransaction transaction;

	/**
	 * GestureWebView posts swipe messages here. arg1 1 goes to the next lesson, arg1 2 goes to the
	 * previous one, and other values are ignored.
	 */
	@SuppressLint("HandlerLeak")
	Handler swipeHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.arg1 == 1) {
				goNextLesson();
			} else if (msg.arg1 == 2) {
				goPrevLesson();
			}
		}
	};

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view hierarchy must be inflated and findViews run before loadLesson, which touches
        // the web view, panels and labels.
        final View view = inflater.inflate(R.layout.course_subindex, container, false);

        int iAdViewHeight = 0;

		// Arguments are optional; without them the ad height stays 0.
		Bundle bundle = this.getArguments();
		if (bundle != null) {
			iAdViewHeight = bundle.getInt("iAdViewHeight");
		}

        Point screenSize = OtekLib.getScreenSizeInDp(getActivity());

		float density = saveActivity.getResources().getDisplayMetrics().density;
		final int MyLessonIndexBackgroundViewTopMargin = (int)(saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonIndexBackgroundViewTopMargin) / density);

        // Screen width in dp becomes the HTML layout width used by showContent.
        m_iMainLayoutWidth = screenSize.x; 								// in Dip

		OtekLib myLib= new OtekLib(getActivity());

		layoutBackground = (LinearLayout) view.findViewById(R.id.layoutBackground);
		setBackgroundLayout(iAdViewHeight);

		btnBack = (Button) view.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		findViews(view);
		setListeners();

        // Stored display settings are read before the button images are set, so each button starts
        // in its saved state.
        SharedPreferences settings = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
        m_iDisplayMode = settings.getInt("DisplayMode", 1);

        m_bAudioPanelOpenned = settings.getBoolean("AudioPanelOpenStatus", true);
        m_bDisplayHiragana = settings.getBoolean("LessonShowHiragana", true);
        if (m_iDisplayMode == 2) {
            btnDisplayMode.setBackground(saveActivity.getResources().getDrawable(R.drawable.more_source_display_mode));
        } else {
            btnDisplayMode.setBackground(saveActivity.getResources().getDrawable(R.drawable.more_source_trans_display_mode));
        }
        setAudioPanelSwitchButtonImage(m_bAudioPanelOpenned);
        setFontSizeButtonImage(Utilities.m_iFontSize);
        setDisplayHiraganaButtonImage(m_bDisplayHiragana);

        if (!m_bAudioPanelOpenned) {
            layoutAudioPanel.setVisibility(View.GONE);
        }

        btnPlaySpeed.setVisibility(View.VISIBLE);
        setPlaySpeedButtonImage(Utilities.m_iReadSpeed);

        Utilities myUtilities = new Utilities();
        // A preset lesson is a one-shot request. It is consumed and m_iPresetMainCategory is reset
        // to -1, so recreating the view does not jump to it again. Types 3 and 4 also drop any
        // preset scroll target.
        if (Utilities.m_iPresetMainCategory != -1) {
            int iInitialMainCategory = Utilities.m_iPresetMainCategory;
            int iInitialSubCategory = Utilities.m_iPresetSubCategory;
            int iInitialLessonType = Utilities.m_iPresetType;
            Utilities.m_iPresetMainCategory = -1;
            if ((iInitialLessonType == 3) || (iInitialLessonType == 4)) {
                Utilities.m_iPresetIndexForScroll = -1;
            }

            // The slide direction comes from comparing the target with the current selection. For
            // example, current section 2 row 5 and target section 2 row 3 slide in from the left.
            // The same position gives no animation.
            IndexPath indexPath = myUtilities.getCategoryIndex(iInitialMainCategory, iInitialSubCategory);
            int iAnimation = 0;
            if (indexPath.section < Utilities.m_iCurSelectedSection) {
				iAnimation = R.anim.slide_in_left;
            } else if (indexPath.section > Utilities.m_iCurSelectedSection) {
				iAnimation = R.anim.slide_in_right;
            } else {
                if (indexPath.row < Utilities.m_iCurSelectedRow) {
					iAnimation = R.anim.slide_in_left;
                } else if (indexPath.row > Utilities.m_iCurSelectedRow) {
					iAnimation = R.anim.slide_in_right;
                }
            }

            Utilities.m_iCurSelectedSection = indexPath.section;
            Utilities.m_iCurSelectedRow = indexPath.row;

			if (iAnimation != 0) {
				Animation anim1 = AnimationUtils.loadAnimation(saveActivity, iAnimation);
				webView.startAnimation(anim1);
			}
			// Forget the old scroll offset so the new lesson opens at the top or at the preset
			// target.
			m_iLastScrollPosition = 0;
        }

        // Loads whatever the static selection now points to: the preset target, or the lesson
        // already selected.
        loadLesson();

        return view;
    }

	@Override
	public void onClick(View v) {
		// Only the back button is registered with this listener; the other buttons get their own
		// listener fields in setListeners.
		int id = v.getId();
		if (id == R.id.btnBack) {
			clickBack();
		}
	}

	private void findViews(View view) {
		labelTitle = (TextView) view.findViewById(R.id.labelTitle);
		float density = saveActivity.getResources().getDisplayMetrics().density;
		webView = (GestureWebView) view.findViewById(R.id.webView);
		// JavaScript is required because the fragment drives the page through javascript: URLs
		// (hideindicator, showindicator, scrollToTable, window.scrollTo) and evaluateJavascript.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);

		// mWebClient intercepts the page's custom links and restores the scroll position when a
		// load finishes.
		webView.setWebViewClient(mWebClient);
		webView.setBackgroundColor(Color.TRANSPARENT);

		// Alerts from the page get the default chrome handling.
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
		});
		// Density lets the web view convert the swipe into dp before it posts to swipeHandler.
		webView.setSwipeHandler(swipeHandler, density);

		btnRead = (Button) view.findViewById(R.id.btnRead);
		btnReadPrev = (Button) view.findViewById(R.id.btnReadPrev);
		btnReadNext = (Button) view.findViewById(R.id.btnReadNext);
		btnReadAll = (Button) view.findViewById(R.id.btnReadAll);
		btnPlayLoop = (Button) view.findViewById(R.id.btnPlayLoop);
		btnChangeMode = (Button) view.findViewById(R.id.btnChangeMode);
		btnPlayOriginal = (Button) view.findViewById(R.id.btnPlayOriginal);
		btnPlayRecord = (Button) view.findViewById(R.id.btnPlayRecord);
		btnRecord = (Button) view.findViewById(R.id.btnRecord);
		btnRecordPrev = (Button) view.findViewById(R.id.btnRecordPrev);
		btnRecordNext = (Button) view.findViewById(R.id.btnRecordNext);
		btnChangeMode2 = (Button) view.findViewById(R.id.btnChangeMode2);

		normalModeView = (RelativeLayout) view.findViewById(R.id.normalModeView);
		shadowingModeView = (RelativeLayout) view.findViewById(R.id.shadowingModeView);
		// Normal mode is identified by this view being INVISIBLE. finishPlaying and the vid link
		// test for INVISIBLE exactly, so shadowing mode must be left with INVISIBLE, not GONE.
		shadowingModeView.setVisibility(View.INVISIBLE);
		
		labelPrompt = (TextView) view.findViewById(R.id.labelPrompt);

		btnMorePanel = (Button) view.findViewById(R.id.btnMorePanel);
		btnFontSize = (Button) view.findViewById(R.id.btnFontSize);
		btnDisplayMode = (Button) view.findViewById(R.id.btnDisplayMode);
		btnPlaySpeed = (Button) view.findViewById(R.id.btnPlaySpeed);
		btnDisplayHiragana = (Button) view.findViewById(R.id.btnDisplayHiragana);
		btnAudioPanelSwitch = (Button) view.findViewById(R.id.btnAudioPanelSwitch);
		layoutLoadingPanel = (RelativeLayout) view.findViewById(R.id.layoutLoadingPanel);
		layoutMorePanel = (RelativeLayout) view.findViewById(R.id.layoutMorePanel);
		layoutAudioPanel = (FrameLayout) view.findViewById(R.id.layoutAudioPanel);
	}

	/**
	 * Wires each audio and panel button to its own listener field; the back button is wired
	 * separately in onCreateView.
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
		
		btnAudioPanelSwitch.setOnClickListener(clickAudioPanelSwitch);
		btnMorePanel.setOnClickListener(clickMorePanel);
		btnPlaySpeed.setOnClickListener(clickPlaySpeed);
		btnDisplayHiragana.setOnClickListener(clickDisplayHiragana);
		btnFontSize.setOnClickListener(clickFontSize);
		btnDisplayMode.setOnClickListener(clickDisplayMode);
	}

	@Override
	public void onPause() {

		// In shadowing mode everything stops and the normal panel returns.
		if (shadowingModeView.getVisibility() == View.VISIBLE) {
			stopNormalAndShadowAudioFunction();
		} else {
			// In normal mode, audio keeps going only when background play is on and the service is
			// playing. Otherwise local audio stops, and the false argument leaves the service
			// untouched.
			boolean m_bStopAudioAction = true;
			if ((Utilities.m_bBackgroundPlay) && (Utilities.playMusicService != null)) {
				if (Utilities.playMusicService.isPlaying()) {
					m_bStopAudioAction = false;
				}
			}

			if (m_bStopAudioAction) {
				stopAllAudioActions(false);
			}
		}
	
		super.onPause();
	}
	
	@Override
	public void onStop() {
		// Cancel a pending panel auto-close so it cannot run after the fragment stops.
		if (mDelayedClosePanelHandler != null) {
			mDelayedClosePanelHandler.removeCallbacks(delayedClosePanel);
			mDelayedClosePanelHandler = null;
		}
		
		float density = saveActivity.getResources().getDisplayMetrics().density;

		SharedPreferences settings = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Saves the current lesson as the last one opened. The sub category ID must parse as an
		// int, or parseInt throws.
		ContentCategory mainCategory = Utilities.m_arrayCategory.get(Utilities.m_iCurSelectedSection);
		SubCategory subCategory = mainCategory.m_arraySubCategory.get(Utilities.m_iCurSelectedRow);

		editor.putInt("LastLessonCategory", mainCategory.m_iCategoryIndex);
		editor.putInt("LastLessonSubCategory", Integer.parseInt(subCategory.get_sSubCatID()));

		// Keeps the scroll offset in dp, so a reload of the same view can return to it in
		// onPageFinished.
		if (webView != null) {
			m_iLastScrollPosition = (int)(webView.getScrollY() / density);
		}
		// commit writes synchronously, so the values are on disk before onStop returns.
		editor.commit();

		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Stops the background service audio too, since this fragment no longer exists to react to
		// its completions.
		stopAllAudioActions(true);
        super.onDestroy();
	}

	
	private void setBackgroundLayout(int iAdViewHeight)
	{
	}
	
	/**
	 * Toggles the more panel. Opening it schedules delayedClosePanel 4000 ms later; closing it
	 * only cancels any pending close.
	 */
	private void doClickMorePanel() {
		if (mDelayedClosePanelHandler != null) {
			mDelayedClosePanelHandler.removeCallbacks(delayedClosePanel);
			mDelayedClosePanelHandler = null;
		}
		
		if (layoutMorePanel.getVisibility() != View.VISIBLE) {
			layoutMorePanel.setVisibility(View.VISIBLE);
			btnMorePanel.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.close_panel, null));
			
			setFontSizeButtonImage(Utilities.m_iFontSize);
			
			if (mDelayedClosePanelHandler != null) {
				mDelayedClosePanelHandler.removeCallbacks(delayedClosePanel);
				mDelayedClosePanelHandler = null;
			}
			mDelayedClosePanelHandler = new Handler();
			mDelayedClosePanelHandler.postDelayed(delayedClosePanel, 4000);
			
		} else {
			layoutMorePanel.setVisibility(View.GONE);
			btnMorePanel.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.open_panel, null));
		}
	}
	
	private void doClickAudioPanelSwitch() {
		if (mDelayedClosePanelHandler != null) {
			mDelayedClosePanelHandler.removeCallbacks(delayedClosePanel);
			mDelayedClosePanelHandler = null;
		}
		
		// Closing the audio panel stops whatever mode is playing and returns from shadowing mode
		// to normal mode, so no hidden control keeps audio running.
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

		setAudioPanelSwitchButtonImage(m_bAudioPanelOpenned);
		
		// apply stores the new panel state asynchronously; onCreateView and loadLesson read it
		// back.
		SharedPreferences.Editor settings = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE).edit();
		settings.putBoolean("AudioPanelOpenStatus",m_bAudioPanelOpenned);
		settings.apply();
		
		if (mDelayedClosePanelHandler != null) {
			mDelayedClosePanelHandler.removeCallbacks(delayedClosePanel);
			mDelayedClosePanelHandler = null;
		}
		// The more panel is also scheduled to auto-close after 4000 ms, even when this switch is
		// clicked.
		mDelayedClosePanelHandler = new Handler();
		mDelayedClosePanelHandler.postDelayed(delayedClosePanel, 4000);
	}

	private void setDisplayHiraganaButtonImage(boolean bDisplayHiragana) {
		int iResId;
		if (bDisplayHiragana) {
			iResId = R.drawable.hiragana_openned;
		} else {
			iResId = R.drawable.hiragana_closed;
		}
		btnDisplayHiragana.setBackground(ResourcesCompat.getDrawable(getResources(), iResId, null));
	}
	
	private void setDisplayModeButtonImage(int iDisplayMode) {
		int iResId;
		if (iDisplayMode == 2) {
			iResId = R.drawable.more_source_display_mode;
		} else {
			iResId = R.drawable.more_source_trans_display_mode;
		}
		btnDisplayMode.setBackground(ResourcesCompat.getDrawable(getResources(), iResId, null));
	}
	
	
	/**
	 * 1 and 2 select the larger images and any other value the normal one, matching the 0 → 1 → 2
	 * → 0 cycle in clickFontSize.
	 */
	private void setFontSizeButtonImage(int iFontSize) {
		int iResId;
		switch(iFontSize)
		{
		case 1:
			iResId = R.drawable.more_font_bigger;
			break;
		case 2:
			iResId = R.drawable.more_font_biggest;
			break;
		default:
			iResId = R.drawable.more_font_normal;
			break;
		}
		btnFontSize.setBackground(saveActivity.getResources().getDrawable(iResId));
	}
	
	private void setAudioPanelSwitchButtonImage(boolean bIsOpen) {
		int iResId;
		if (bIsOpen) {
			iResId = R.drawable.audio_panel_open_status;
		} else {
			iResId = R.drawable.audio_panel_close_status;
		}
		btnAudioPanelSwitch.setBackground(saveActivity.getResources().getDrawable(iResId));
	}
	
	/**
	 * Speeds 0, 2, 3 and 4 have their own images; any other value, including 1, keeps
	 * more_speed_1x.
	 */
	private void setPlaySpeedButtonImage(int iPlaySpeed) {
		int iResId = R.drawable.more_speed_1x;
		switch(iPlaySpeed) {
		case 0:
			iResId = R.drawable.more_speed_120x;
			break;
		case 2:
			iResId = R.drawable.more_speed_085x;
			break;
		case 3:
			iResId = R.drawable.more_speed_070x;
			break;
		case 4:
			iResId = R.drawable.more_speed_050x;
			break;
		}
		btnPlaySpeed.setBackground(saveActivity.getResources().getDrawable(iResId));
	}
	
	/**
	 * Sends a synthetic back key down and up to the activity, so the activity's own back handling
	 * decides what to do.
	 */
	private void clickBack() {
		getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}
	
	/**
	 * Status 1 adds a bookmark and any other status removes one. When adding, the key is split on
	 * "^", and fields 2 and 3 must be integers giving the dialog index and sub index; fewer fields
	 * or non-numbers throw.
	 */
	private void updateChangeToBookmark(String sKey, int iStatus) {
		Utilities myUtilities = new Utilities();
		 
		UserDataAccess userDataAccess = new UserDataAccess(saveActivity);
		if (iStatus == 1) {			
			String[] listItem = OtekLib.OtekStringSplit(sKey, "^");

			int iIndex = Integer.parseInt(listItem[2]);
			int iSubIndex = Integer.parseInt(listItem[3]);
			int iSubSubIndex = 0;
			
			// Stored data starts with "section^row^1^". For example, section 0 row 4 gives
			// "0^4^1^" followed by the conversation text of the marked line.
			String sDataPrefix = String.format("%d^%d^%d^", Utilities.m_iCurSelectedSection, Utilities.m_iCurSelectedRow, 1);
			
			String ss = myUtilities.getConversationTextData(saveActivity, arrayDialog, iIndex, iSubIndex, iSubSubIndex);
			String sData = sDataPrefix + ss;
			userDataAccess.addItemToBookmark(sKey, sData);
		} else {
			userDataAccess.removeItemFromBookmark(sKey);
		}
		
		SharedPreferences setting = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);    
        SharedPreferences.Editor editor = setting.edit();
        
        // Any saved bookmark-list selection and first visible row are dropped, since the bookmark
        // contents just changed.
        editor.remove("LastBookmarkSelection");
        editor.remove("LastBookmarkFirstVisibleRow");
        editor.commit();
	}
	
	/**
	 * Steps back one row, or to the last row of the previous section. For example, section 2 row 0
	 * moves to section 1 at row size - 1. At section 0 row 0 only a toast is shown.
	 */
	private void goPrevLesson() {
		int iNewMainCatIndex = -1;
		int iNewSubCatIndex = -1;

		if (Utilities.m_iCurSelectedRow > 0) {
			iNewMainCatIndex = Utilities.m_iCurSelectedSection;
			iNewSubCatIndex = Utilities.m_iCurSelectedRow - 1;
		} else if (Utilities.m_iCurSelectedSection > 0) {
			iNewMainCatIndex = Utilities.m_iCurSelectedSection - 1;
			ContentCategory category = Utilities.m_arrayCategory.get(iNewMainCatIndex);
			iNewSubCatIndex = category.m_arraySubCategory.size() - 1;
		}

		if (iNewMainCatIndex != -1) {
			Utilities.m_iCurSelectedSection = iNewMainCatIndex;
			Utilities.m_iCurSelectedRow = iNewSubCatIndex;
			Animation anim1 = AnimationUtils.loadAnimation(saveActivity, R.anim.slide_in_left);
			webView.startAnimation(anim1);
			loadLesson();
			// Flags the selection change in shared static state.
			Utilities.m_bSelectedSubgroupChanged = true;
		} else {
			Toast t = Toast.makeText(saveActivity, R.string.AlreadyFirstLessonKey, Toast.LENGTH_SHORT);
			t.show();
		}
	}
	
	/**
	 * Returns 0 after moving and loading, -1 when already on the last lesson, and -2 when the
	 * target is blocked. A target is blocked when the full version is off and its sub category ID
	 * is at least Utilities.m_iStartDisabledSubgroupID. The selection is left unchanged on -1 and
	 * -2.
	 */
	private int doGoNextLesson() {
		int iRetCode = -1;
		int iNewMainCatIndex = -1;
		int iNewSubCatIndex = -1;
		ContentCategory category = Utilities.m_arrayCategory.get(Utilities.m_iCurSelectedSection);

		// Advances within the section, or wraps to row 0 of the next section. For example, the
		// last row of section 1 moves to section 2 row 0.
		if (Utilities.m_iCurSelectedRow < category.m_arraySubCategory.size() - 1) {
			iNewMainCatIndex = Utilities.m_iCurSelectedSection;
			iNewSubCatIndex = Utilities.m_iCurSelectedRow + 1;
		} else if (Utilities.m_iCurSelectedSection < Utilities.m_arrayCategory.size() - 1) {
			iNewMainCatIndex = Utilities.m_iCurSelectedSection + 1;
			iNewSubCatIndex = 0;
		}

		if (iNewMainCatIndex != -1) {

			if (!Utilities.m_bIsFullVersion) {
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
				loadLesson();
				Utilities.m_bSelectedSubgroupChanged = true;
				iRetCode = 0;
			}
		}

		return iRetCode;
	}

	/**
	 * The buy button asks the host activity, through DataPassListener, to run its
	 * "BUY_PRO_VERSION" action. The other button just closes the dialog.
	 */
	private void showBuyProVersionMessage() {
		String ss = saveActivity.getString(R.string.IfPurchaseNowKey);
		AlertDialog.Builder promptAsk = new AlertDialog.Builder(saveActivity, R.style.MyAlertDialogStyle);
		promptAsk.setMessage(ss);
		promptAsk.setPositiveButton(saveActivity.getString(R.string.BuyNowKey), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				((DataPassListener) saveActivity).passData("LessonFragment", "", "BUY_PRO_VERSION", "0", null);
			}
		});

		promptAsk.setNegativeButton(saveActivity.getString(R.string.ConsiderLaterKey), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {

			}
		});
		promptAsk.show();
	}

	/**
	 * Shows feedback for the two failure codes of doGoNextLesson.
	 */
	private void goNextLesson() {

		int iRetCode = doGoNextLesson();
		if (iRetCode == -2) {		// you are trying to access the pro version sub group in lite version
			showBuyProVersionMessage();
		} else if (iRetCode == -1) {

			Toast t = Toast.makeText(saveActivity, R.string.AlreadyLastLessonKey, Toast.LENGTH_SHORT);
			t.show();
		}
	}
	
	private void resetWebContent() {
		m_sWebContentBody = "";
	}
	
	/**
	 * Rebuilds everything for the lesson at the static selection. Audio is stopped first because
	 * completions and delayed reads index into arrayReadIndex, which is cleared and rebuilt here.
	 * The loading panel stays visible until onPageFinished hides it.
	 */
	private void loadLesson() {
		
		OtekLib myLib= new OtekLib(saveActivity);
		
		stopNormalAndShadowAudioFunction();		// stop audio before loading new lesson
		
		resetWebContent();
	
		if (m_bAudioPanelOpenned) {
			layoutAudioPanel.setVisibility(View.VISIBLE);
		} else {
			layoutAudioPanel.setVisibility(View.GONE);
		}
		
		Utilities myUtilities = new Utilities();

		layoutLoadingPanel.setVisibility(View.VISIBLE);
		
		// -1 means no sentence is chosen yet; readers clamp it to the title entry 0.
		m_iCurSentIndex = -1;
		arrayReadIndex.clear();
				
		ContentCategory mainCategory = Utilities.m_arrayCategory.get(Utilities.m_iCurSelectedSection);
		SubCategory subCategory = mainCategory.m_arraySubCategory.get(Utilities.m_iCurSelectedRow);
		int iMainCategory = mainCategory.m_iCategoryIndex;

		int iSubCategory = Integer.parseInt(subCategory.get_sSubCatID());
		// Title number zero-padded to three digits: ID 7 gives "007", 42 gives "042", and 123
		// stays "123".
		String ss = String.format("%d", iSubCategory);
		if (ss.length() == 1) {
			ss = "00" + ss;	
		} else if (ss.length() == 2) {
			ss = "0" + ss;	
		}

		String sProcessedText = subCategory.get_sJpnName();

		// The label shows plain text: <K> tags are removed, and text between <H> and </H> is
		// dropped entirely.
		sProcessedText = sProcessedText.replace("<K>", "");
		sProcessedText = sProcessedText.replace("</K>", "");

		sProcessedText = myLib.removeTextWithingMarks(sProcessedText, "<H>", "</H>", true);

		ss = String.format("%s %s", ss, sProcessedText);
		labelTitle.setText(ss);
		
		m_sTChExplain = new StringBuilder("");
		m_sSChExplain = new StringBuilder("");
		StringBuilder sJpnAudio = new StringBuilder("");
		// readConversation fills arrayDialog and both explanations, and returns the title audio
		// ID. That ID is stored on the sub category before getLessonTitleHtml reads it.
		myUtilities.readConversation(saveActivity, subCategory.get_sSubCatID(), arrayDialog, m_sTChExplain, m_sSChExplain, sJpnAudio);
		subCategory.set_sJpnAudioID(sJpnAudio.toString());
		
		// Bookmark state is loaded before the page is built, so the marks can be rendered with the
		// content.
		myUtilities.loadConversationBookmarkInfo(saveActivity, iMainCategory, iSubCategory, arrayDialog, arrayKeyData, arrayBookmark);
		
		setConversationWebContent(iMainCategory, iSubCategory, Utilities.m_iTransLanguage, Utilities.m_iFontSize, m_iDisplayMode);
		showContent();
        
        return;
	}

	/**
	 * The head carries the font size, so clickFontSize can call this without rebuilding the body.
	 * The asset base URL lets relative references in the templates load from the app's assets.
	 */
	private void showContent() {
		OtekLib myLib= new OtekLib(saveActivity);
		String sHtmlHead = myLib.CreateHtmlHead(saveActivity, m_iMainLayoutWidth, Integer.valueOf(-1), Integer.valueOf(Utilities.m_iFontSize), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0),
				"templates/header-template.htm", "contentstyle", "#fff7d3", "");

		webView.loadDataWithBaseURL("file:///android_asset/", sHtmlHead + m_sWebContentBody + "</body></html>", "text/html", "utf-8", null);
	}

	/**
	 * Fills the title template's placeholders and appends the title's entry to arrayReadIndex. It
	 * must run right after arrayReadIndex is cleared, so that the title becomes entry 0.
	 */
	private String getLessonTitleHtml(int iTransLanguage, int iFontSize, String sBkgroundImage, int iDisplayMode) {
		OtekLib myLib= new OtekLib(saveActivity);
        String ss;
        String ss2;
    
        final OtekJapaneseLib japaneseLib = new OtekJapaneseLib();
        
        Utilities myUtilities = new Utilities();
        ContentCategory category = Utilities.m_arrayCategory.get(Utilities.m_iCurSelectedSection);
        SubCategory subcategory = category.m_arraySubCategory.get(Utilities.m_iCurSelectedRow);

		String sTitleTemplate = OtekLib.getTextFromFileInResource("templates/lesson-title-template.htm", saveActivity);

		sTitleTemplate = sTitleTemplate.replace("%table_class", "lessontitle");

		// The title image placeholder gets the one-based section number; section index 0 gives
		// "1".
		ss = String.valueOf(Utilities.m_iCurSelectedSection + 1);
		String sSubHtml = sTitleTemplate.replace("%image", ss);

		String sProcessedText = subcategory.get_sJpnName();		
		if (m_bDisplayHiragana) {
			sProcessedText = japaneseLib.setRubyTagToJapaneseText(sProcessedText, "<H>", "</H>", "CAT1", "RTWORD", true);				
		} else {
			sProcessedText = sProcessedText.replace("<K>", "");
			sProcessedText = sProcessedText.replace("</K>", "");
			sProcessedText = myLib.removeTextWithingMarks(sProcessedText, "<H>", "</H>", true);
		}
		sSubHtml = sSubHtml.replace("%source", sProcessedText);

		if (Utilities.m_iTransLanguage == 3) {
			sSubHtml = sSubHtml.replace("%translation", subcategory.get_sSChName());		
		} else {
			sSubHtml = sSubHtml.replace("%translation", subcategory.get_sTChName());
		}

		// The vid value is "audioID;;count", with the count taken before the title entry is added.
		// After a clear this is "audioID;;0"; shouldOverrideUrlLoading splits it on ';' into three
		// parts and reads 0 as the read index.
		ss = String.format("%s;%s;%d", subcategory.get_sJpnAudioID(), "", arrayReadIndex.size());
		sSubHtml = sSubHtml.replace("%vid", ss);

		if (Utilities.m_iTransLanguage == 3) {
			sSubHtml = sSubHtml.replace("%explain", m_sSChExplain.toString());				
		} else {
			sSubHtml = sSubHtml.replace("%explain", m_sTChExplain.toString());
		}

		// The title entry has no word ID, so no sentence indicator is highlighted for it. Its
		// fixed table ID is used for scrolling.
		ss2 = String.format("%s^^%s^^%s",
				subcategory.get_sJpnAudioID(),
				"",
				"99-99-99");
		arrayReadIndex.add(ss2);

        return sSubHtml;
	}
	
	/**
	 * Body order is title, conversation, then the bottom template. The conversation builder
	 * appends its own entries to arrayReadIndex after the title entry, so entry positions follow
	 * the page order.
	 */
	private void setConversationWebContent(int iMainCategory, int iSubCategory, int iTransLanguage, int iFontSize, int iDisplayMode) {
		Utilities myUtilities = new Utilities();
		StringBuilder sWebContent = new StringBuilder("");
		// The read list is rebuilt with the page, so the title is entry 0 again.
		arrayReadIndex.clear();
		
		String ss = getLessonTitleHtml(iTransLanguage, iFontSize, "contenttitlebg.png", iDisplayMode);
		sWebContent.append(ss);
		
		ss = myUtilities.setConversationWebContent(saveActivity, iMainCategory, iSubCategory, iTransLanguage, iFontSize, m_bDisplayHiragana, arrayDialog, arrayKeyData, arrayBookmark, 1, iDisplayMode, arrayReadIndex);
		sWebContent.append(ss);
		
		String sSubHtml = OtekLib.getTextFromFileInResource("templates/lesson-bottom-template.htm", saveActivity);

		// The bottom template gets its button table class and a 40 image width.
		sSubHtml = sSubHtml.replace("%table_btn_class", "table_btn_iphone");
		sSubHtml = sSubHtml.replace("%image_width", "40");
		sWebContent.append(sSubHtml);		
		
		m_sWebContentBody = sWebContent.toString();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept for use by the methods that run before or after the activity is reachable through
		// getActivity.
		saveActivity = activity;
	}

	/**
	 * The ID is prefixed with "indicator-", so "12" becomes "indicator-12". hideindicator runs
	 * first so only one sentence stays marked.
	 */
	private void highlightSentence(String sIndicatorID) {
		sIndicatorID = String.format("indicator-%s", sIndicatorID);

		String ss = "javascript:hideindicator();";
		webView.loadUrl(ss);

		ss = "javascript:showindicator('" + sIndicatorID + "');";
		webView.loadUrl(ss);
	}

	private void scrollToTable(String sTableID, int iAdjustOffset) {
		// The same table ID fills both string arguments of the page's scrollToTable function,
		// followed by the pixel offset.
		String ss = String.format("javascript:scrollToTable(\"%s\", \"%s\", %d)", sTableID, sTableID, iAdjustOffset);
		webView.loadUrl(ss);
	}

	/**
	 * Writes the voice data to a single fixed file name, overwriting the previous sentence, and
	 * prepares it for the next playAudio call. Callers ignore the returned path.
	 */
	private String readAndSetVoiceFile(String sVoiceID) {
		DataAccess dataAccess = new DataAccess(saveActivity);
		dataAccess.getVoiceData(sVoiceID, "word_audio_file.mp3");
		Utilities.setVoiceFile(saveActivity, "word_audio_file.mp3", true);

		return Utilities.FILE_PATH + "word_audio_file.mp3";
	}

	/**
	 * Carries a table ID into a delayed post, so the scroll runs after the page has had time to
	 * lay out.
	 */
	class ScrollToTableRunnable implements Runnable {
		private String sTableID;

		public ScrollToTableRunnable(String sTableID) {
			this.sTableID = sTableID;
		}

		public void run() {
			scrollToTable(sTableID, 0);
		}
	}

	WebViewClient mWebClient = new WebViewClient() {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {


		}

		// Upon link follow
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The URL is split on ':' into a keyword and a payload; anything after a second ':' is
			// dropped.
			String[] url_list = url.split(":");
			String myUrl2 = "";
			String myUrl1 = url_list[0];
			if (url_list.length > 1) {
				myUrl2 = url_list[1];
			}

			boolean bRtnValue = false;

			Utilities myUtilites = new Utilities();
			// img links are consumed so the web view never loads them.
			if (myUrl1.equals("img")) {
				// filter out this type of link //
				bRtnValue = true;
			} else if(myUrl1.equals("vid")) // for "vid" keyword handling
			{
				// Stopping first also resets m_iNormalModeReadAudioType to 0. As a result,
				// doClickReadCurSentence below starts reading instead of treating the tap as a
				// stop.
				stopAllAudioActions(true);

				String[] listSubItem = myUrl2.split(";");

				// The payload is "voice;;index". With fewer than three ';' parts, the link is
				// consumed without playing.
				if (listSubItem.length > 2) {
					m_iCurSentIndex = Integer.parseInt(listSubItem[2]);
					if (shadowingModeView.getVisibility() == View.INVISIBLE) {
						doClickReadCurSentence();
					} else {
						String sWordID = "";
						String sTableID = "";

						stopAllShadowAudioActions();

						// Status 0 keeps finishPlaying from chaining into recording after this
						// single play.
						int iNewShadowModeStatus = 0;
						m_iShadowModeStatus = iNewShadowModeStatus;

						String[] listItem = OtekLib.OtekStringSplit(arrayReadIndex.get(m_iCurSentIndex), "^^");
						String sVoiceID = listItem[0];
						if (listItem.length > 1) {
							sWordID = listItem[1];
						}
						if (listItem.length > 2) {
							sTableID = listItem[2];
						}
						if (sWordID.length() > 0) {
							highlightSentence(sWordID);
						}

						if (sTableID.length() > 0) {
							scrollToTable(sTableID, 0);
						}

						readAndSetVoiceFile(sVoiceID);

						Utilities.setAudioCompletionListener(finishPlaying);
						Utilities.playAudio();
					}
				}
				bRtnValue = true;
			} else if(myUrl1.equals("go")) {
				if (myUrl2.equals("top")) {
					webView.loadUrl("javascript:window.scrollTo(0.0, 0.0);");
				}

				if (myUrl2.equals("bottom")) {
					String ss = String.format("javascript:window.scrollTo(0.0, %d.0);", m_iWebContentHeight);
					webView.loadUrl(ss);
				}

				if (myUrl2.equals("nextlesson")) {
					goNextLesson();
				}

				if (myUrl2.equals("prevlesson")) {
					goPrevLesson();
				}
				bRtnValue = true;
			} else if(myUrl1.equals("bookmark")) {
				int iNewStatus;
				boolean bIsSelected = myUtilites.checkIfMarked(arrayKeyData, arrayBookmark, myUrl2);
				if (!bIsSelected) {
					iNewStatus = 1;
				} else {
					iNewStatus = 0;
				}

				myUtilites.setMark(myUrl2, arrayKeyData, arrayBookmark, iNewStatus);			
				updateChangeToBookmark(myUrl2, iNewStatus);				

				bRtnValue = true;
			}

			// Returning false lets the web view load every other URL itself.
			return bRtnValue;
		}

		// Called when the page load finishes
		@Override
		public void onPageFinished(WebView view, String url) {

			// calculate size of container
			Handler handler2 = new Handler();
			// Content height is read 500 ms later, after layout has settled, for go:bottom.
			handler2.postDelayed(delayedGetWebContentHeight, 500);

			Utilities myUtilities = new Utilities();

			// A preset scroll target is used once and then reset to -1. The sentence is
			// highlighted at once, while the scroll waits 200 ms.
			if (Utilities.m_iPresetIndexForScroll >= 0) {
				String sTableID = myUtilities.createFormattedIDForIndexes(Utilities.m_iPresetIndexForScroll,
						Utilities.m_iPresetSubIndexForScroll,
						Utilities.m_iPresetSubSubIndexForScroll);
				Utilities.m_iPresetIndexForScroll = -1;

				highlightSentence(sTableID);
				ScrollToTableRunnable delayedScrollToTable = new ScrollToTableRunnable(sTableID);
				(new Handler()).postDelayed(delayedScrollToTable, 200);

				// Finds the read entry whose table ID (field 2) matches the target, so the next
				// read starts from that sentence.
				for (int i = 0;i < arrayReadIndex.size(); i++) {
					String sKeysRead = arrayReadIndex.get(i);
					String[] listItem = OtekLib.OtekStringSplit(sKeysRead, "^^");
					String sTableREF;

					if (listItem.length >= 3) {
						sTableREF = listItem[2];

						if (sTableREF.equals(sTableID)) {
							m_iCurSentIndex = i;
							break;
						}
					}
				}
			} else if (m_iLastScrollPosition > 0) {
				// Otherwise a saved offset is restored once and cleared, so a later reload of the
				// same content starts at the top.
				String ss = String.format("javascript:window.scrollTo(0.0, %d.0);", m_iLastScrollPosition);

				m_iLastScrollPosition = 0;
				webView.loadUrl(ss);
			} else {
				webView.loadUrl("javascript:window.scrollTo(0.0, 0.0);");
			}

			// Hides the loading panel shown by loadLesson and the display toggles.
			layoutLoadingPanel.setVisibility(View.GONE);
		}
	};

	private Runnable delayedGetWebContentHeight = new Runnable() {

		@Override
		public void run() {
			m_iWebContentHeight = webView.getContentHeight();
		}};

	/**
	 * Invoked when the player completes. In normal mode it advances a read-all sequence; in
	 * shadowing mode it moves the shadowing chain on according to m_iShadowModeStatus.
	 */
	private MediaPlayer.OnCompletionListener finishPlaying = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			Boolean bJobDone = true;

			if (shadowingModeView.getVisibility() == View.INVISIBLE) {
				// Only a running read-all sequence (m_nNextReadIndex not -1) advances. A single
				// sentence falls through to the bJobDone handling below.
				if (m_nNextReadIndex != -1) {
					String sWordID = "";
					String sTableID = "";

					m_nNextReadIndex++;
					if (m_nNextReadIndex < arrayReadIndex.size()) {

						String[] listItem = OtekLib.OtekStringSplit(arrayReadIndex.get(m_nNextReadIndex), "^^");
						String sVoiceID = listItem[0];
						if (listItem.length > 1) {
							sWordID = listItem[1];
						}
						if (listItem.length > 2) {
							sTableID = listItem[2];
						}
						if (sWordID.length() > 0) {
							highlightSentence(sWordID);
						}
						if (sTableID.length() > 0) {
							scrollToTable(sTableID, 0);
						}

						readAndSetVoiceFile(sVoiceID);

						m_iCurSentIndex = m_nNextReadIndex;

						// The gap before the next sentence is 500 ms at read speed 1 and 700 ms at
						// any other speed.
						long timeDelay;
						if (Utilities.m_iReadSpeed == 1) {
							timeDelay = 500;
						} else {
							timeDelay = 700;
						}

						if (mDelayedReadHandler != null) {
							mDelayedReadHandler.removeCallbacks(delayedRead);
							mDelayedReadHandler = null;
						}
						mDelayedReadHandler = new Handler();
						mDelayedReadHandler.postDelayed(delayedRead, timeDelay);

						bJobDone = false;
					} else {
						// At the end of the list, loop mode restarts from entry 0 after 1300 or
						// 1500 ms. Without loop, auto-play-next moves on, or the sequence ends.
						if (m_bPlayLoop) {
							webView.loadUrl("javascript:window.scrollTo(0.0, 0.0)");
							m_nNextReadIndex = 0;

							String[] listItem = OtekLib.OtekStringSplit(arrayReadIndex.get(m_nNextReadIndex), "^^");
							String sVoiceID = listItem[0];
							if (listItem.length > 1) {
								sWordID = listItem[1];
							}
							if (listItem.length > 2) {
								sTableID = listItem[2];
							}
							if (sWordID.length() > 0) {
								highlightSentence(sWordID);
							}
							if (sTableID.length() > 0) {
								scrollToTable(sTableID, 0);
							}

							readAndSetVoiceFile(sVoiceID);

							m_iCurSentIndex = m_nNextReadIndex;

							long timeDelay;
							if (Utilities.m_iReadSpeed == 1) {
								timeDelay = 1300;
							} else {
								timeDelay = 1500;
							}

							if (mDelayedReadHandler != null) {
								mDelayedReadHandler.removeCallbacks(delayedRead);
								mDelayedReadHandler = null;
							}
							mDelayedReadHandler = new Handler();
							mDelayedReadHandler.postDelayed(delayedRead, timeDelay);

							bJobDone = false;
						} else {
							if (Utilities.m_bAutoPlayNext) {
								stopAllAudioActions(true);
								// When the next lesson loads, reading all starts 1300 ms later. If
								// doGoNextLesson fails, bJobDone stays true and the audio stops
								// below.
								if (doGoNextLesson() == 0) {
									if (mDelayedReadAllHandler != null) {
										mDelayedReadAllHandler.removeCallbacks(delayedReadAll);
										mDelayedReadAllHandler = null;
									}
									mDelayedReadAllHandler = new Handler();
									mDelayedReadAllHandler.postDelayed(delayedReadAll, 1300);

									bJobDone = false;
								}
							} else {
								m_nNextReadIndex = -1;
							}
						}
					}
				}

				// Reached after a single sentence, or when a sequence ends. With loop on,
				// delayedRead plays the file already prepared 500 ms later, repeating the last
				// sentence.
				if (bJobDone) {
					if (m_bPlayLoop) {
						long timeDelay;
						if (Utilities.m_iReadSpeed == 1) {
							timeDelay = 500;
						} else {
							timeDelay = 500;
						}

						if (mDelayedReadHandler != null) {
							mDelayedReadHandler.removeCallbacks(delayedRead);
							mDelayedReadHandler = null;
						}
						mDelayedReadHandler = new Handler();
						mDelayedReadHandler.postDelayed(delayedRead, timeDelay);

						bJobDone = false;
					}

					if (bJobDone) {
						stopAllAudioActions(true);
					}
				}
			} else {
				// The shadowing audio and timers are reset first. m_iShadowModeStatus is left as
				// it was, so the switch below still sees it.
				stopAllShadowAudioActions();

				// Trace: entering shadowing mode plays the original with status 2; its end starts
				// recording. Stopping the recording plays it with status 4, whose end plays the
				// original with status 5, whose end plays the recording with status 4 again. The
				// two alternate until the user stops them.
				switch(m_iShadowModeStatus) {
				case 2:	// original finished, start recording
					doClickRecord();
					break;

				case 4:	// recording playback finished, play original again
					doPlayOriginal(4);
					break;

				case 5:	// original finished, play recording again
					doPlayRecorded(5);
					break;
				}
			}
		}
	};

	/**
	 * Starts continuous reading from m_iCurSentIndex, clamped to 0 when out of range. It does
	 * nothing on an empty list. Reading runs in the background service when it is available, and
	 * on the local player otherwise.
	 */
	private void doReadAll() {
		if (arrayReadIndex.size() > 0) {
			if (m_iCurSentIndex < 0 || m_iCurSentIndex >= arrayReadIndex.size()) {
				m_iCurSentIndex = 0;
			}

			stopAllAudioActions(true);
			btnReadAll.setBackground(saveActivity.getResources().getDrawable(R.drawable.normal_stop_ipad));

			String sVoiceID, sTableID = "", sWordID = "";
			String[] listItem = OtekLib.OtekStringSplit(arrayReadIndex.get(m_iCurSentIndex), "^^");
			sVoiceID = listItem[0];
			if (listItem.length > 1) {
				sWordID = listItem[1];
			}
			if (listItem.length > 2) {
				sTableID = listItem[2];
			}

			if (sWordID.length() > 0) {
				highlightSentence(sWordID);
			}

			if (sTableID.length() > 0) {
				scrollToTable(sTableID, 0);
			}

			if ((Utilities.m_bBackgroundPlay) && (Utilities.playMusicService != null)) {
				// With background play the bound service receives a copy of the list. A later clear
				// of arrayReadIndex, on the next lesson load, does not change what the service plays.
				Utilities.playMusicService.setArrayList(new ArrayList<>(arrayReadIndex), 0, m_iCurSentIndex, m_bPlayLoop, this);
			} else {
				// The local sequence starts at the current entry. finishPlaying then advances
				// m_nNextReadIndex one entry per completion.
				m_nNextReadIndex = m_iCurSentIndex;
				readAndSetVoiceFile(sVoiceID);

				long timeDelay;
				if (Utilities.m_iReadSpeed == 1) {
					timeDelay = 500;
				} else {
					timeDelay = 700;
				}

				if (mDelayedReadHandler != null) {
					mDelayedReadHandler.removeCallbacks(delayedRead);
					mDelayedReadHandler = null;
				}
				mDelayedReadHandler = new Handler();
				mDelayedReadHandler.postDelayed(delayedRead, timeDelay);
			}

			// The screen stays on while reading all; stopAllAudioActions clears the flag.
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			m_iNormalModeReadAudioType = 2;
		}
	}

	/**
	 * Acts as a toggle: a second tap while reading all stops it. Starting from the last entry or
	 * beyond restarts at 0; for example, with 5 entries an index of 4 becomes 0.
	 */
	private void doClickReadAll() {
		if (m_iNormalModeReadAudioType == 2) {
			stopAllAudioActions(true);
		} else {

			stopAllAudioActions(true);		// stop reading current sentence

			if (m_iCurSentIndex >= arrayReadIndex.size() - 1) {
				m_iCurSentIndex = 0;
			}

			doReadAll();
		}
	}
	
	/**
	 * Clears its own handler reference, so later code does not try to cancel a post that has
	 * already run. The completion listener is set before every play so the end of the audio
	 * reaches finishPlaying.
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
	 * Runs after an auto-advance. By then stopAllAudioActions has set the read type to 0 and
	 * loadLesson has set the index to -1, so doClickReadAll starts reading from entry 0.
	 */
	private Runnable delayedReadAll = new Runnable() {
		
        @Override
        public void run() {
        	doClickReadAll();
        }
    };

    /**
     * Request code shared by the RECORD_AUDIO requests and onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CODE = 222;

    private View.OnClickListener clickReadAll = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			doClickReadAll();	
		}
	};
	
	/**
	 * Does nothing once the fragment has no activity or window. m_iShadowModeStatus is left alone;
	 * each caller sets it.
	 */
	private void stopAllShadowAudioActions() {
		if (getActivity() == null || getActivity().getWindow() == null) {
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
		
		Utilities.stopAudio();
		Utilities.StopRecord();
		
		labelPrompt.setVisibility(View.INVISIBLE);
		btnPlayOriginal.setBackground(saveActivity.getResources().getDrawable(R.drawable.shadow_play_original_ipad));
		btnPlayRecord.setBackground(saveActivity.getResources().getDrawable(R.drawable.shadow_play_record_ipad));
		btnRecord.setBackground(saveActivity.getResources().getDrawable(R.drawable.shadow_record_ipad));
		m_iShadowModePlayAudioType = 0;
	}
	
	/**
	 * Does nothing once the fragment has no activity or window. The argument decides whether the
	 * background service is told to stop as well. The local player, pending reads and read state
	 * are always reset.
	 */
	private void stopAllAudioActions(boolean bAlsoStopBackgroundAudio) {

		if (getActivity() == null || getActivity().getWindow() == null) {
			return;
		}

		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		if (mDelayedReadHandler != null) {
			mDelayedReadHandler.removeCallbacks(delayedRead);	
			mDelayedReadHandler = null;
		}
		
		if (mDelayedReadAllHandler != null) {
			mDelayedReadAllHandler.removeCallbacks(delayedReadAll);
			mDelayedReadAllHandler = null;
		}
		
		if (bAlsoStopBackgroundAudio) {
			if ((Utilities.m_bBackgroundPlay) && (Utilities.playMusicService != null)) {
				Utilities.playMusicService.stopAllAudioActions();
			}
		}
		Utilities.stopAudio();
		
		m_iNormalModeReadAudioType = 0;
		m_nNextReadIndex = -1;
		
		// The button check guards calls made before findViews has run.
		if (btnRead != null) {
			btnRead.setBackground(saveActivity.getResources().getDrawable(R.drawable.normal_read_ipad));
			btnReadAll.setBackground(saveActivity.getResources().getDrawable(R.drawable.normal_read_all_ipad));
		}
	}
	
	/**
	 * Returns the fragment to normal mode with no audio running, whichever mode was active.
	 */
	private void stopNormalAndShadowAudioFunction() {
		if (getActivity() == null || getActivity().getWindow() == null || shadowingModeView == null) {
			return;
		}
		
		if (shadowingModeView.getVisibility() != View.VISIBLE) {
			stopAllAudioActions(true);
		} else {
			stopAllShadowAudioActions();

			normalModeView.setVisibility(View.VISIBLE);
			shadowingModeView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Receives actions from the host activity or the background play service. Bundle-based actions
	 * need a non-null bundle with the expected keys.
	 */
	public void passData(String src_fragment, String traget_fragment, String action, String data, Bundle bundle) {
		// Sent while the service reads in the background, so the page and m_iCurSentIndex follow
		// the sentence being played.
		if (action.equals("HighlighAndScrollToTable")) {
			String sWordID = bundle.getString("WordID");
			String sTableID = bundle.getString("TableID");
			m_iCurSentIndex = bundle.getInt("ReadIndex");

			if (data.length() > 0) {
			}

			if (sWordID.length() > 0) {
				highlightSentence(sWordID);
			}

			if (sTableID.length() > 0) {
				scrollToTable(sTableID, 0);
			}
		}

		// The service finished its list. The handling matches the local end-of-list path: stop,
		// then optionally move to the next lesson and read it all after 1300 ms.
		if (action.equals("OnCompletionListener")) {
			{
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
		}

		if (action.equals("getSelectText")) {
			webView.getSettings().setJavaScriptEnabled(true);
			// Reads the page selection through JavaScript. The callback receives the result as a
			// JSON string literal.
			webView.evaluateJavascript(
					"(function(){return window.getSelection().toString()})()",
					new ValueCallback<String>() {
						@Override
						public void onReceiveValue(String value) {

							if (value != null && value.length() > 0) {
								String ss = value.trim();


								// The JSON quotes are stripped. An empty selection arrives as two
								// quote characters: removing the first leaves one, removing the
								// last leaves "", and the method returns.
								if (ss.charAt(0) == '"') {
									ss = ss.substring(1);
								}
								if (ss.charAt(ss.length() - 1) == '"') {
									ss = ss.substring(0, ss.length() - 1);
								}

								// nothing selected
								if (ss.length() == 0) {
									return;
								}

								int iTransLanguage;

								// Display language 3 passes 6 to the lookup, and any other
								// language passes 5.
								if (Utilities.iDisplayLanguage == 3) {
									iTransLanguage = 6;
								} else {
									iTransLanguage = 5;
								}

								char ch = ss.charAt(0);

								Utilities myUtilities = new Utilities();
								// When the lookup call returns false, the user is offered the
								// purchase.
								if (!myUtilities.CallTranswhizDict(saveActivity, ss, iTransLanguage)) {
									showBuyTranswhizMessage();
								}
							}
						}
					});
		}

		// The ad height arrives as decimal text in data.
		if (action.equals("onAdLoaded") && data.length() > 0) {
			int iAdViewHeight = Integer.parseInt(data);
			setBackgroundLayout(iAdViewHeight);
		}

		if (action.equals("onAdFailedToLoad")) {
			setBackgroundLayout(0);
		}
	}

	/**
	 * Plays the current sentence at once in shadowing mode, with no start delay, and starts the
	 * one-second timer. The argument describes the previous step: 1 leads to status 2 (record
	 * next), 4 to status 5, and anything else to status 6, which ends the chain.
	 */
	private void doPlayOriginal(int iPrevPlayStatus) {
		if (arrayReadIndex.size() > 0) {
			if (m_iCurSentIndex < 0 || m_iCurSentIndex >= arrayReadIndex.size()) {
				m_iCurSentIndex = 0;
			}

			String sVoiceID, sTableID = "", sWordID = "";
			String[] listItem = OtekLib.OtekStringSplit(arrayReadIndex.get(m_iCurSentIndex), "^^");
			sVoiceID = listItem[0];
			if (listItem.length > 1) {
				sWordID = listItem[1];
			}
			if (listItem.length > 2) {
				sTableID = listItem[2];
			}

			if (sWordID.length() > 0) {
				highlightSentence(sWordID);
			}

			if (sTableID.length() > 0) {
				scrollToTable(sTableID, 0);
			}

			readAndSetVoiceFile(sVoiceID);
			Utilities.setAudioCompletionListener(finishPlaying);
			Utilities.playAudio();

			btnPlayOriginal.setBackground(saveActivity.getResources().getDrawable(R.drawable.normal_stop_ipad));
			m_iShadowModePlayAudioType = 1;		// 1: play original


			m_iRecordTime = 0;
			String ss = getResources().getString(R.string.PlayOriginalAudioKey);
			// The timer starts at "0:00"; for example, 75 seconds later it shows "1:15".
			ss = String.format("%s %d:%02d", ss, m_iRecordTime / 60, m_iRecordTime % 60);
			showPrompt(ss);

			if (updateTimerHandler != null) {
				updateTimerHandler.removeCallbacks(updateTimerThread);
				updateTimerHandler = null;
			}

			m_iUpdateTimerType = 1;
			updateTimerHandler = new Handler();
			updateTimerHandler.postDelayed(updateTimerThread, 1000);

			if (iPrevPlayStatus == 1) {
				m_iShadowModeStatus = 2;
			} else {
				if (iPrevPlayStatus == 4) {
					m_iShadowModeStatus = 5;
				} else {
					m_iShadowModeStatus = 6;
				}
			}
		}
	}
	
	/**
	 * Plays the recorded file only when setVoiceFile reports that it is available, after a 500 ms
	 * delay through delayedRead. A previous step of 3 or 5 sets status 4, which continues the
	 * chain; anything else sets 7, which ends it. Without a file, a toast is shown.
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
            
			m_iShadowModePlayAudioType = 2;		// 2: play record
			btnPlayRecord.setBackground(saveActivity.getResources().getDrawable(R.drawable.normal_stop_ipad));

			m_iRecordTime = 0;
			String ss = getResources().getString(R.string.PlayRecordAudioKey);
			ss = String.format("%s %d:%02d", ss, m_iRecordTime / 60, m_iRecordTime % 60);
			showPrompt(ss);
			
			if (updateTimerHandler != null) {
				updateTimerHandler.removeCallbacks(updateTimerThread);
				updateTimerHandler = null;
			}
			m_iUpdateTimerType = 2;
			updateTimerHandler = new Handler();
			updateTimerHandler.postDelayed(updateTimerThread, 1000);
			
			if (iPrevPlayState == 3) {
				m_iShadowModeStatus = 4;
			} else {
				if (iPrevPlayState == 5) {
					m_iShadowModeStatus = 4;
				} else {
					m_iShadowModeStatus = 7;
				}
			}
		} else {
			String ss = getResources().getString(R.string.NoRecordedFileKey);
			 
			Toast.makeText(getActivity(), ss, Toast.LENGTH_SHORT).show();
		}
	}
	
	private Runnable delayedHidePrompt = new Runnable() {
		@Override
		public void run() {
			labelPrompt.setVisibility(View.INVISIBLE);
		}
	};
	
	/**
	 * Starts the shadowing chain with status 2 for the current sentence.
	 */
	private Runnable delayedEnterShadowMode = new Runnable() {
		@Override
		public void run() {
			doPlayOriginal(1);			
		}
	};
	
	/**
	 * Shows the mode prompt, hides it after 2000 ms, and plays the original at 3000 ms, after the
	 * prompt is gone.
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
	 * Adds a second, relabels the prompt by m_iUpdateTimerType, and reposts itself every 1000 ms.
	 * It stops only when updateTimerHandler's callbacks are removed, either in
	 * stopAllShadowAudioActions or doClickRecord.
	 */
	private Runnable updateTimerThread = new Runnable()
	{
		public void run()
		{
			String ss = "";
			m_iRecordTime++;

			if (m_iUpdateTimerType == 1) {
				ss = getResources().getString(R.string.PlayOriginalAudioKey);
			} else {
				if (m_iUpdateTimerType == 3) {
					ss = getResources().getString(R.string.RecordingAudioKey);
				} else {
					if (m_iUpdateTimerType == 2) {
						ss = getResources().getString(R.string.PlayRecordAudioKey);
					}
				}
			}

			ss = String.format("%s %d:%02d", ss, m_iRecordTime / 60, m_iRecordTime % 60);
			showPrompt(ss);
			updateTimerHandler.postDelayed(this, 1000);
		}
	};
	
	private View.OnClickListener clickReadCurSentence = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			doClickReadCurSentence();	
		}
	};
	
	/**
	 * Acts as a toggle for one sentence. After stopAllAudioActions, m_nNextReadIndex is -1, so
	 * finishPlaying ends after this sentence unless loop mode repeats it.
	 */
	private void doClickReadCurSentence() {
		if (m_iNormalModeReadAudioType == 1) {
			stopAllAudioActions(true);
		} else {
			if (arrayReadIndex.size() > 0) {
				stopAllAudioActions(true);					// stop reading all first, then read selected sentence
				
				if (m_iCurSentIndex < 0 || m_iCurSentIndex >= arrayReadIndex.size()) {
					m_iCurSentIndex = 0;
				}

				String sVoiceID, sTableID = "", sWordID = "";
				String[] listItem = OtekLib.OtekStringSplit(arrayReadIndex.get(m_iCurSentIndex), "^^");
				sVoiceID = listItem[0];
				if (listItem.length > 1) {
					sWordID = listItem[1];
				}
				if (listItem.length > 2) {
					sTableID = listItem[2];
				}

				if (sWordID.length() > 0) {
					highlightSentence(sWordID);
				}

				if (sTableID.length() > 0) {
					scrollToTable(sTableID, 0);
				}

				readAndSetVoiceFile(sVoiceID);

				long timeDelay;
				if (Utilities.m_iReadSpeed == 1) {
					timeDelay = 500;
				} else {
					timeDelay = 700;
				}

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
	 * Toggles loop mode and forwards it to the background service, so a running background
	 * sequence follows the change.
	 */
	private View.OnClickListener clickPlayLoop = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (m_bPlayLoop) {
				m_bPlayLoop = false;
				btnPlayLoop.setBackground(saveActivity.getResources().getDrawable(R.drawable.normal_unloop_status_ipad));
			} else {
				m_bPlayLoop = true;
				btnPlayLoop.setBackground(saveActivity.getResources().getDrawable(R.drawable.normal_loop_status_ipad));
			}

			if ((Utilities.m_bBackgroundPlay) && (Utilities.playMusicService != null)) {
				Utilities.playMusicService.setPlayLoop(m_bPlayLoop);
			}
		}
	};
	
	/**
	 * Steps back one entry, not below 0, and reads continuously from there. An index of -1 is
	 * clamped to 0 by doReadAll.
	 */
	private View.OnClickListener clickReadPrev = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			stopAllAudioActions(true);
			
			if (arrayReadIndex.size() > 0) {
				if (m_iCurSentIndex > 0) {
					m_iCurSentIndex--;
				}
                doReadAll();
			}
		}
	};
		
	/**
	 * Steps forward one entry, staying on the last one, and reads continuously from there.
	 */
	private View.OnClickListener clickReadNext = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			
			stopAllAudioActions(true);			// stop playing, but now starting new action
			
			if (arrayReadIndex.size() > 0) {
				if (m_iCurSentIndex < arrayReadIndex.size() - 1) {
					m_iCurSentIndex++;
				}
                doReadAll();
			}
		}
	};
	
	/**
	 * Shadowing needs RECORD_AUDIO. Without it, an explanation dialog is shown when no rationale
	 * is pending (its OK button requests the permission); otherwise the permission is requested
	 * directly. With the permission already granted, the mode switches at once.
	 */
	private View.OnClickListener clickChangeMode = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int iPermissionCode = ContextCompat.checkSelfPermission(saveActivity, Manifest.permission.RECORD_AUDIO);
			if (iPermissionCode != PackageManager.PERMISSION_GRANTED) {
				if (!ActivityCompat.shouldShowRequestPermissionRationale(saveActivity, Manifest.permission.RECORD_AUDIO)) {
					showMessageOKCancel(getString(R.string.NeedRecordAudioPermissionKey),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									ActivityCompat.requestPermissions(saveActivity, new String[]{Manifest.permission.RECORD_AUDIO},
											PERMISSION_REQUEST_CODE);
								}
							},
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});
				} else {
					ActivityCompat.requestPermissions(saveActivity, new String[] {Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST_CODE);
				}
			} else {
				doChangeMode();
			}
		}
	};

	/**
	 * Leaves shadowing mode: stops audio and recording, shows the exit prompt for 2000 ms, and
	 * shows the normal controls again.
	 */
	private View.OnClickListener clickChangeMode2 = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			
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
	
	/**
	 * Acts as a toggle. Stopping sets status 0 so no chain step follows. Starting passes 0, so the
	 * play gets status 6 and ends without recording.
	 */
	private View.OnClickListener clickPlayOriginal = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			if (m_iShadowModePlayAudioType == 1) {			// stop audio playing
				m_iShadowModeStatus = 0;
				stopAllShadowAudioActions();				
				return;
			} else {
				stopAllShadowAudioActions();		// stop other audio playing				
				doPlayOriginal(0);
			}
		}
	};
	
	/**
	 * Acts as a toggle. Stopping sets status 0. Starting passes 0, so playback gets status 7 and
	 * ends without replaying the original.
	 */
	private View.OnClickListener clickPlayRecorded = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			if (m_iShadowModePlayAudioType == 2) {				// stop audio playing
				m_iShadowModeStatus = 0;
				stopAllShadowAudioActions();
			} else {
				stopAllShadowAudioActions();
				doPlayRecorded(0);
			}					
		}
	};
	
	/**
	 * Steps back one sentence, not below 0, and restarts the shadowing chain there with status 2.
	 */
	private View.OnClickListener clickRecordPrev = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			stopAllShadowAudioActions();
			if (m_iCurSentIndex > 0) {
				m_iCurSentIndex--;
			}			
			doPlayOriginal(1);
		}
	};
	
	/**
	 * Steps forward one sentence, staying on the last, and restarts the shadowing chain there.
	 */
	private View.OnClickListener clickRecordNext = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			stopAllShadowAudioActions();
			if (m_iCurSentIndex < arrayReadIndex.size() - 1) {
				m_iCurSentIndex++;
			}
			doPlayOriginal(1);
		}
	};
	
	private View.OnClickListener clickRecord = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			doClickRecord();
		}
	};
	
	/**
	 * The timer is cancelled first in both branches so old ticks stop. Stopping a recording plays
	 * it back with previous step 3, which continues the chain. Starting one clears other shadowing
	 * audio, records to the fixed file and counts with timer type 3.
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
		} else {
			stopAllShadowAudioActions();
			Utilities.RecordMyVoice(getActivity(), "recorded_word_file.caf");
			iResId = R.drawable.shadow_stop_record_ipad;
			
			m_iRecordTime = 0;
			String ss = getResources().getString(R.string.RecordingAudioKey);
			ss = String.format("%s %d:%02d", ss, m_iRecordTime / 60, m_iRecordTime % 60);
			showPrompt(ss);
			
			if (updateTimerHandler != null) {
				updateTimerHandler.removeCallbacks(updateTimerThread);
				updateTimerHandler = null;
			}
			m_iUpdateTimerType = 3;
			updateTimerHandler = new Handler();
			updateTimerHandler.postDelayed(updateTimerThread, 1000);
		}
		btnRecord.setBackground(saveActivity.getResources().getDrawable(iResId));
	}
	
	/**
	 * Sizes the prompt to its text, with a minimum. For example, at density 2 a 300 px text is 150
	 * dp, which is raised to 220 dp and set as 440 px.
	 */
	private void showPrompt(String sMessage) {
	    labelPrompt.setText(sMessage);
	    
	    Rect bounds = new Rect();
	    Paint textPaint = labelPrompt.getPaint();
	    textPaint.getTextBounds(labelPrompt.getText().toString(), 0, labelPrompt.getText().length(), bounds);
	    int expectedLabelSizeWidth = (int)(bounds.width() / saveActivity.getResources().getDisplayMetrics().density);
	    if (expectedLabelSizeWidth < kMinimumPromptLabelWidth) {
	    	expectedLabelSizeWidth = kMinimumPromptLabelWidth;
	    }
	    
	    labelPrompt.setWidth(OtekLib.convDpToPx(saveActivity, expectedLabelSizeWidth));
		labelPrompt.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Clears its handler reference, then closes the more panel and restores the open-panel image.
	 */
	private Runnable delayedClosePanel = new Runnable() {
		
		@Override
		public void run() {
			if (mDelayedClosePanelHandler != null) {
				mDelayedClosePanelHandler.removeCallbacks(delayedClosePanel);
				mDelayedClosePanelHandler = null;
			}
			layoutMorePanel.setVisibility(View.GONE);
			btnMorePanel.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.open_panel, null));
		}
	};
	
	private View.OnClickListener clickMorePanel = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			doClickMorePanel();
		}
	};

	private View.OnClickListener clickAudioPanelSwitch = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			doClickAudioPanelSwitch();
		}
	};

	private View.OnClickListener clickPlaySpeed = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Below Android N the rate is not changed and only a toast is shown.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				Toast t = Toast.makeText(saveActivity, R.string.CannotSetRateKey, Toast.LENGTH_SHORT);
				t.show();
			} else {
				if (mDelayedClosePanelHandler != null) {
					mDelayedClosePanelHandler.removeCallbacks(delayedClosePanel);
					mDelayedClosePanelHandler = null;
				}

				// cycle the read speed: 1 -> 2 -> 3 -> 4 -> 0 -> 1
				int iNewPlaySpeed;
				if (Utilities.m_iReadSpeed == 4) {
					iNewPlaySpeed = 0;
				} else if (Utilities.m_iReadSpeed == 3) {
					iNewPlaySpeed = 4;
				} else if (Utilities.m_iReadSpeed == 2) {
					iNewPlaySpeed = 3;
				} else if (Utilities.m_iReadSpeed == 0) {
					iNewPlaySpeed = 1;
				} else {
					iNewPlaySpeed = 2;
				}
				Utilities.m_iReadSpeed = iNewPlaySpeed;
				setPlaySpeedButtonImage(iNewPlaySpeed);

				Utilities myUtilities = new Utilities();
				// The new speed's factor is applied to the player at once and stored under
				// "PlaySoundSpeed". Read delays elsewhere are shorter only at speed 1.
				float playSpeed = myUtilities.getReadSpeedFactor(iNewPlaySpeed);
				Utilities.setRate(playSpeed);

				SharedPreferences.Editor settings = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE).edit();
				settings.putInt("PlaySoundSpeed", iNewPlaySpeed);
				settings.apply();

				if (mDelayedClosePanelHandler != null) {
					mDelayedClosePanelHandler.removeCallbacks(delayedClosePanel);
					mDelayedClosePanelHandler = null;
				}
				mDelayedClosePanelHandler = new Handler();
				mDelayedClosePanelHandler.postDelayed(delayedClosePanel, 4000);
			}
		}
	};

	private View.OnClickListener clickDisplayMode = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Audio is stopped because rebuilding the page rebuilds arrayReadIndex.
			stopNormalAndShadowAudioFunction();

			if (mDelayedClosePanelHandler != null) {
				mDelayedClosePanelHandler.removeCallbacks(delayedClosePanel);
				mDelayedClosePanelHandler = null;
			}

			if (m_iDisplayMode == 2) {
				m_iDisplayMode = 1;
			} else {
				m_iDisplayMode = 2;
			}

			SharedPreferences.Editor settings = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE).edit();
			settings.putInt("DisplayMode", m_iDisplayMode);
			settings.apply();

			setDisplayModeButtonImage(m_iDisplayMode);

			layoutLoadingPanel.setVisibility(View.VISIBLE);

			ContentCategory mainCategory = Utilities.m_arrayCategory.get(Utilities.m_iCurSelectedSection);
			SubCategory subCategory = mainCategory.m_arraySubCategory.get(Utilities.m_iCurSelectedRow);
			int iMainCategory = mainCategory.m_iCategoryIndex;
			int iSubCategory = Integer.parseInt(subCategory.get_sSubCatID());

			// Only the HTML is rebuilt; arrayDialog and the bookmark lists from the last
			// loadLesson are reused.
			setConversationWebContent(iMainCategory, iSubCategory, Utilities.m_iTransLanguage, Utilities.m_iFontSize, m_iDisplayMode);
			showContent();

			if (mDelayedClosePanelHandler != null) {
				mDelayedClosePanelHandler.removeCallbacks(delayedClosePanel);
				mDelayedClosePanelHandler = null;
			}
			mDelayedClosePanelHandler = new Handler();
			mDelayedClosePanelHandler.postDelayed(delayedClosePanel, 4000);
		}
	};

	private View.OnClickListener clickDisplayHiragana = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			stopNormalAndShadowAudioFunction();

			if (mDelayedClosePanelHandler != null) {
				mDelayedClosePanelHandler.removeCallbacks(delayedClosePanel);
				mDelayedClosePanelHandler = null;
			}

			// keep roughly the same reading position after the content height changes
			float density = saveActivity.getResources().getDisplayMetrics().density;
			// Example: scrollY 476 px at density 2 gives 238 dp. Hiding hiragana stores 200 dp;
			// showing it again turns 200 into 238.
			m_iLastScrollPosition = (int)(webView.getScrollY() / density);

			if (m_bDisplayHiragana) {
				btnDisplayHiragana.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.hiragana_closed, null));
				m_bDisplayHiragana = false;
				m_iLastScrollPosition = (int)(m_iLastScrollPosition / kHeightRatioForHiraganaON);
			} else {
				btnDisplayHiragana.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.hiragana_openned, null));
				m_bDisplayHiragana = true;
				m_iLastScrollPosition = (int)(m_iLastScrollPosition * kHeightRatioForHiraganaON);
			}

			SharedPreferences.Editor settings = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE).edit();
			settings.putBoolean("LessonShowHiragana", m_bDisplayHiragana);
			settings.apply();

			layoutLoadingPanel.setVisibility(View.VISIBLE);

			ContentCategory mainCategory = Utilities.m_arrayCategory.get(Utilities.m_iCurSelectedSection);
			SubCategory subCategory = mainCategory.m_arraySubCategory.get(Utilities.m_iCurSelectedRow);
			int iMainCategory = mainCategory.m_iCategoryIndex;
			int iSubCategory = Integer.parseInt(subCategory.get_sSubCatID());

			setConversationWebContent(iMainCategory, iSubCategory, Utilities.m_iTransLanguage, Utilities.m_iFontSize, m_iDisplayMode);
			showContent();

			if (mDelayedClosePanelHandler != null) {
				mDelayedClosePanelHandler.removeCallbacks(delayedClosePanel);
				mDelayedClosePanelHandler = null;
			}
			mDelayedClosePanelHandler = new Handler();
			mDelayedClosePanelHandler.postDelayed(delayedClosePanel, 4000);
		}
	};

	private View.OnClickListener clickFontSize = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mDelayedClosePanelHandler != null) {
				mDelayedClosePanelHandler.removeCallbacks(delayedClosePanel);
				mDelayedClosePanelHandler = null;
			}

			int iNewFontSize;
			// Cycles 0 → 1 → 2 → 0, and any unknown value goes to 1. Only the head changes, so
			// showContent reloads the existing body and arrayReadIndex stays valid.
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
			showContent();

			SharedPreferences.Editor settings = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE).edit();
			settings.putInt("FontSize", iNewFontSize);
			settings.apply();

			if (mDelayedClosePanelHandler != null) {
				mDelayedClosePanelHandler.removeCallbacks(delayedClosePanel);
				mDelayedClosePanelHandler = null;
			}
			mDelayedClosePanelHandler = new Handler();
			mDelayedClosePanelHandler.postDelayed(delayedClosePanel, 4000);
		}
	};

	/**
	 * Shadowing mode is entered only when the lesson has readable entries; otherwise the tap only
	 * stops the audio.
	 */
	private void doChangeMode() {
		stopAllAudioActions(true);		// stop reading all first
		if (arrayReadIndex.size() > 0) {
			// enter shadow mode
			doEnterShadowMode();
		}
	}

	/**
	 * The dialog cannot be cancelled, so it closes only through one of its two buttons.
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
	 * When the permission is granted, shadowing mode starts and the call reaches super. A denial
	 * returns without calling super, and empty results fall through to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case PERMISSION_REQUEST_CODE: {
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						doChangeMode();
						break;
					}
					return;
				}
				break;
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * The buy button starts the purchase of the package named by
	 * Utilities.m_sTranswhizPackageName, and the other button only closes the dialog.
	 */
	private void showBuyTranswhizMessage() {

		String ss = saveActivity.getString(R.string.IfPurchaseTranswhizNowKey);
		AlertDialog.Builder promptAsk = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
		promptAsk.setMessage(ss);
		promptAsk.setPositiveButton(saveActivity.getString(R.string.BuyNowKey), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				OtekLib myLib = new OtekLib(saveActivity);
				myLib.purchaseFullVersion(saveActivity, Utilities.m_sTranswhizPackageName);
			}
		});

		promptAsk.setNegativeButton(saveActivity.getString(R.string.ConsiderLaterKey), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {

			}
		});
		promptAsk.show();
	}
}
