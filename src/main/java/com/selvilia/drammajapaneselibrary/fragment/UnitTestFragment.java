/*
 * Runs a timed multiple-choice test over practice sentences inside a dialog, which moves between
 * three panels: settings, question and result. onCreateView restores saved choices from shared
 * preferences, loads the memorized and unmemorized sentence lists for one category and prepares a
 * random question order. Go posts delayedStart, which calls setQuestion, and each tap or
 * answerTimeOut advances m_iCurQuestionIndex until showResult. The answer timer, the three flash
 * timers and audio replay each run on their own Handler, and the paths that change question or
 * leave the test cancel them first. After a test, the correct/wrong record is written to the user
 * database, the in-memory lists are rebuilt to match, and a fresh question set is prepared for the
 * next run.
 */
package com.selvilia.drammajapaneselibrary.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.os.ResultReceiver;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selvilia.drammajapaneselibrary.R;
import com.selvilia.drammajapaneselibrary.Utilities;
import com.selvilia.drammajapaneselibrary.data.CategoryMemorizeStatusData;
import com.selvilia.drammajapaneselibrary.data.ContentCategory;
import com.selvilia.drammajapaneselibrary.data.PracticeData;
import com.selvilia.drammajapaneselibrary.data.PracticeUserData;
import com.selvilia.drammajapaneselibrary.data.SubCategory;
import com.selvilia.drammajapaneselibrary.tool.DataAccess;
import com.selvilia.drammajapaneselibrary.tool.UserDataAccess;
import com.selvilia.oteklibrary2.OtekJapaneseLib;
import com.selvilia.oteklibrary2.OtekLib;
import com.selvilia.oteklibrary2.segmented.SegmentedRadioGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements the click and seek-bar callbacks itself. onClick dispatches by view id, and the seek
 * bar sets the time limit for each question.
 */
public class UnitTestFragment extends DialogFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Width limit in dp on tablets; the sizing code adds 80 to it, giving 540 dp.
     */
    final int kMaxMainLayoutWidth = 460;
    final int kMaxMainLayoutHeight = 540;
    final int kTitleBarHeight = 50;
    final int kTopOffset = 30;

    int kMaxWordCountToChooseQuestion = 500;
    int kTestRangeSegmentFontSize = 14;
    int kWebContentLeftMargin = 3;
    int kWebContentTopMargin = 5;
    int m_iMainCategory;
    TextView labelTitle;
    LinearLayout layoutTitle;
    TextView labelKnowWordInfo;
    TextView labelPercentage;
    TextView labelReponseTime;
    SeekBar responseTimeSlider;
    SegmentedRadioGroup testRangeSegment;
    SegmentedRadioGroup questionCountSegment;
    TextView labelQuestionCount;
    TextView labelQuestionCountPrompt;
    Button btn10;
    Button btn50;
    Button btnGo;
    Button btnBack;
    LinearLayout settingView;

    TextView labelCurWordCount;
    LinearLayout practiceView;
    TextView txtOption1;
    TextView txtOption2;
    TextView txtOption3;
    ImageView imgOption1;
    ImageView imgOption2;
    ImageView imgOption3;
    Button btnEnd;
    Button btnPause;

    TextView labelResultTotalQuestion;
    TextView labelResultKnowCount;
    TextView labelResultDontKnowCount;
    TextView labelResultPecentage;
    Button btnPracticeWrong;
    Button btnDetail;
    Button btnTryAgain;
    LinearLayout resultView;

    /**
     * Set when opening the analysis dialog paused a running timer, so that closing the dialog
     * restarts it. It is false when the test was already paused before the click.
     */
    boolean m_bResumeTestAfterSeeAnalysis;
    boolean m_bMemorizedStatusChanged;
    private Handler delayedStartTimerHandler = null;
    private Handler timerHint1Handler = null;
    private Handler timerHint2Handler = null;
    private Handler timerHint3Handler = null;
    int countdown1;
    int countdown2;
    int countdown3;
    int countdown4;
    /**
     * Drives the time limit for each question. A non-null value means the timer is running;
     * doClickPause and the tap handlers treat null as paused or stopped.
     */
    private Handler answerTimeTimerHandler = null;
    private Handler sendPostCardInfoForProcessingHandler = null;
    private Handler sendPostCardInfoForUpdatingMemorizeStatusOfSentenceHandler = null;
    /**
     * Activity captured in onAttach. View setup and resource lookups go through it, so it has to
     * be set before onCreateView runs, which the fragment lifecycle ensures.
     */
    Activity saveActivity;
    /**
     * Parallel with m_arrayMemorizeStatus. Entry i indexes m_arrayMemorizedPractice when status i
     * is nonzero and m_arrayUnMemorizedPractice otherwise, which gives the sentence for question
     * i.
     */
    List<Integer> m_arrayRandomWordIndex = new ArrayList<>();
    List<Integer> m_arrayMemorizeStatus = new ArrayList<>();

    List<PracticeData> m_arrayMemorizedPractice = new ArrayList<>();
    List<PracticeData> m_arrayUnMemorizedPractice = new ArrayList<>();
    /**
     * Holds at most one entry per question, in question order. Each writer adds only when the size
     * does not exceed the current index, so a question is scored once.
     */
    final List<Integer> m_arrayCorrectStatus = new ArrayList<>();   // 1: correct; 0: wrong
    /**
     * Practice numbers (not list indexes) of the questions answered wrongly or left unanswered,
     * filled by showResult.
     */
    List<Integer> m_arrayWrongPractice = new ArrayList<>();
    /**
     * Snapshot of the question order taken in showResult. rearrangeSentencesInMemorizeCategory
     * works from these copies rather than from the live arrays, which
     * sendPostCardInfoForProcessing replaces with the next question set.
     */
    List<Integer> m_arraySaveRandomWordIndex = new ArrayList<>();
    List<Integer> m_arraySaveMemorizeStatus = new ArrayList<>();
    int m_iTotalQuestion;
    /**
     * Zero-based position in m_arrayRandomWordIndex of the question on screen.
     */
    int m_iCurQuestionIndex = 0;
    int m_iAnswerCorrectCount = 0;
    /**
     * 1 tests all sentences, 2 only memorized ones, 3 only unmemorized ones. The value is stored
     * under the UnitTestWordType preference.
     */
    int m_iSelectedWordType;
    /**
     * Seconds allowed per question. It is kept between 4 and 50 by the clamp in onCreateView and
     * by the slider offset in onProgressChanged.
     */
    int m_iAnswerTime;
    /**
     * Blink interval in ms for the answer icons. onCreateView sets it together with the blink
     * count, both from Utilities.m_iAnswerFlashTime.
     */
    int m_iTimeIntervalToFlashCorrectAnswer;
    int m_iAnswerFlashTimes;
    int m_iReadCount = 0;
    int m_iReadWordTimes;
    /**
     * Index of the checked question-count button: 0, 1 or 2 for btn10, btn30 and btn50, and 3 for
     * any other id.
     */
    int m_iQuestionCountType;
    int m_iQuestionType;
    /**
     * Zero-based position of the right answer among the three shown options, as returned by
     * prepareAnswerOptions.
     */
    int m_iCorrectOptionIndex;
    int m_iKnowWordCount;
    int m_iDontKnowWordCount;
    /**
     * Available is the sentence count for the chosen range. Minimum is that count capped at 10,
     * and maximum is it capped at 100; maximum is refreshed only when more than 30 sentences are
     * available.
     */
    int m_iAvailableQuestionCount;
    int m_iMinimumQuestionCount;
    int m_iMaximumQuestionCount;
    /**
     * Content width in dp. setQuestion subtracts 12 from it to size the question WebView.
     */
    int wordBackgroundImageWidth;
    /**
     * False while onCreateView sets up the segments. While it is false, the checked-change
     * listeners ignore the programmatic check() calls, so they neither write preferences nor start
     * preparation.
     */
    boolean m_bInitialized;
    /**
     * True while the current run uses only the previously wrong items, whose indexes
     * clickPracticeWrong remapped into m_arrayUnMemorizedPractice.
     */
    boolean m_bTestFromPracticingWrongItem = false;
    RelativeLayout selectQuestionCountLayout;
    LinearLayout mainFrameLayout;
    /**
     * StartPractice sets this to 1.0 or 2.5, depending on the flash setting.
     */
    float minimumTimeToKeepAnswer = 2.5f;
    /**
     * Layout height in dp after setMainLayoutSize trims it to fit the screen; setDialogSize reads
     * it.
     */
    private int m_iAdjustedLayoutHeight;
    private int m_iMainLayoutWidth;
    private int m_iMainLayoutHeight;
    int m_iPracticeStatus;  // 1: Waiting answer; 2: Tapped; 3: Timed out, showing the answer
    WebView questionView;
    ResultReceiver resultReceiver;
    Button btnReset;
    Button btnSeeAnalysis;

    WebViewClient mWebClient = new WebViewClient() {

        // Returning true tells the WebView that the host handled the URL. Nothing else is done
        // with it, so tapping a link in the question leaves the page as it is.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    float density = saveActivity.getResources().getDisplayMetrics().density;
                    if (density > 0) {
                        int iWebViewHeight = (int) (questionView.getMeasuredHeight() / density);
                        int iScrollHeight = questionView.getContentHeight();
                    }
                }
            }, 500);
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The no-title feature has to be requested before the dialog's content is set, which is
        // why it comes first here.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);
        View view;
        if (Utilities.isPad) {
            view = inflater.inflate(R.layout.unit_test, container, false);
        } else {
            view = inflater.inflate(R.layout.unit_test, container, false);
        }

        // The root view takes focus so that the key listener below receives the back key. Back
        // closes the dialog and consumes the event; other keys fall through.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean bResult = false;
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    getDialog().dismiss();
                    bResult = true;
                }
                return bResult;
            }
        });

        // On phones running Lollipop or later, the window draws its own status bar background,
        // tinted with the top bar colour.
        if (!Utilities.isPad) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getDialog().getWindow().setStatusBarColor(ContextCompat.getColor(saveActivity, R.color.top_bar_background));
            }
        }

        // MainCategory is a 1-based category number, and loadLessonContent treats 0 as all
        // categories. Receiver is notified when the dialog stops.
        Bundle bundle = getArguments();
        if (bundle != null) {
            m_iMainCategory = bundle.getInt("MainCategory");
            resultReceiver = bundle.getParcelable("Receiver");
        }

        // This OtekLib instance is used below to measure images and to build tailored backgrounds.
        OtekLib mylib = new OtekLib(getActivity());
        Point screenSize = OtekLib.getScreenSizeInDp(getActivity());
        float density = saveActivity.getResources().getDisplayMetrics().density;
        // The top margin resource is in pixels. Dividing it by density converts it to dp, matching
        // the screen size returned by getScreenSizeInDp.
        int iBackgroundViewTopMargin = (int) (saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonIndexBackgroundViewTopMargin) / density);
        Point mainLayoutSize = new Point();
        mainFrameLayout = (LinearLayout) view.findViewById(R.id.layoutBackground);
        // On tablets the width is 540 dp, or the screen width in portrait when the screen is
        // narrower, and the height is fixed at 610 dp. For example, a 480 dp wide portrait screen
        // gives a 480 by 610 layout.
        if (Utilities.isPad) {
            if (screenSize.y > screenSize.x) {
                // in portrait view
                if (screenSize.x > kMaxMainLayoutWidth + 80) {
                    mainLayoutSize.x = kMaxMainLayoutWidth + 80;
                } else {
                    mainLayoutSize.x = screenSize.x;
                }
            } else {
                mainLayoutSize.x = kMaxMainLayoutWidth + 80;
            }
            mainLayoutSize.y = 610;
            m_iMainLayoutWidth = mainLayoutSize.x;
            m_iMainLayoutHeight = mainLayoutSize.y;
            LinearLayout.LayoutParams framelp = (LinearLayout.LayoutParams) mainFrameLayout.getLayoutParams();
            framelp.width = OtekLib.convDpToPx(saveActivity, m_iMainLayoutWidth);
            framelp.height = OtekLib.convDpToPx(saveActivity, m_iMainLayoutHeight);
            mainFrameLayout.setLayoutParams(framelp);
        } else {
            // On phones the layout fills the screen below the top margin and the status bar. The
            // width is then capped at 400 dp and the height at
            // kMaxLessonIndexBackgroundViewHeight; framelp keeps its existing value for any
            // dimension that is not capped.
            mainLayoutSize.x = screenSize.x;
            mainLayoutSize.y = screenSize.y - iBackgroundViewTopMargin - Utilities.m_iStatusBarInDp;
            LinearLayout.LayoutParams framelp = (LinearLayout.LayoutParams) mainFrameLayout.getLayoutParams();

            if (screenSize.x > 400) {
                framelp.width = OtekLib.convDpToPx(saveActivity, 400.0f);
                mainLayoutSize.x = 400;
            }

            if (mainLayoutSize.y > Utilities.kMaxLessonIndexBackgroundViewHeight) {
                framelp.height = OtekLib.convDpToPx(saveActivity, Utilities.kMaxLessonIndexBackgroundViewHeight);
                mainLayoutSize.y = Utilities.kMaxLessonIndexBackgroundViewHeight;
            }
            mainFrameLayout.setLayoutParams(framelp);

            // The tailored background is built at the final dp size, so it has to come after the
            // caps above.
            if (Utilities.m_bCustomizeMainBackgroundImage) {
                Drawable d = mylib.getTailoredDrawable(saveActivity, R.drawable.lessonindex_bkground2, mainLayoutSize.x, mainLayoutSize.y, 1.5f);
                mainFrameLayout.setBackground(d);
            }
        }
        // Stored after capping, so question content is laid out for the width actually shown.
        wordBackgroundImageWidth = mainLayoutSize.x;

        // Trims the tablet height to the screen and sizes the window to match.
        if (Utilities.isPad) {
            setMainLayoutSize();
        }

        // Result banner image: the ratio is the source width over the 250 dp target height, and
        // the image is drawn 60 dp narrower than the layout. For example, a 500 px wide image
        // gives a ratio of 2.0.
        int height = 250;
        Point imageSize = mylib.getImageSize(saveActivity, R.drawable.practice_result_bkground);
        float imageScaleRatio = (float) imageSize.x / (float) height;
        LinearLayout linearlayout = (LinearLayout) view.findViewById(R.id.practiceResultBackgroundImageLayout);
        Drawable d = mylib.getTailoredDrawable(saveActivity, R.drawable.practice_result_bkground, mainLayoutSize.x - 60, height, imageScaleRatio);
        linearlayout.setBackground(d);

        // The range defaults to all sentences until a saved value replaces it below.
        m_iSelectedWordType = 1;
        settingView = (LinearLayout) view.findViewById(R.id.settingView);
        labelTitle = (TextView) view.findViewById(R.id.labelTitle);
        labelKnowWordInfo = (TextView) view.findViewById(R.id.labelKnowWordInfo);
        labelPercentage = (TextView) view.findViewById(R.id.labelPercentage);
        labelReponseTime = (TextView) view.findViewById(R.id.labelReponseTime);
        responseTimeSlider = (SeekBar) view.findViewById(R.id.responseTimeSlider);
        responseTimeSlider.setOnSeekBarChangeListener(this);
        testRangeSegment = (SegmentedRadioGroup) view.findViewById(R.id.testRangeSegment);
        testRangeSegment.setOnCheckedChangeListener(changeTestRange);
        questionCountSegment = (SegmentedRadioGroup) view.findViewById(R.id.questionCountSegment);
        questionCountSegment.setOnCheckedChangeListener(changeQuestionCount);
        labelQuestionCount = (TextView) view.findViewById(R.id.labelQuestionCount);
        labelQuestionCountPrompt = (TextView) view.findViewById(R.id.labelQuestionCountPrompt);
        btn10 = (Button) view.findViewById(R.id.btn10);
        btn10.setOnClickListener(this);
        btn50 = (Button) view.findViewById(R.id.btn50);
        btn50.setOnClickListener(this);
        btnGo = (Button) view.findViewById(R.id.btnGo);
        btnGo.setOnClickListener(this);
        btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        practiceView = (LinearLayout) view.findViewById(R.id.practiceView);
        labelCurWordCount = (TextView) view.findViewById(R.id.labelCurWordCount);
        txtOption1 = (TextView) view.findViewById(R.id.txtOption1);
        txtOption1.setOnClickListener(this);
        txtOption2 = (TextView) view.findViewById(R.id.txtOption2);
        txtOption2.setOnClickListener(this);
        txtOption3 = (TextView) view.findViewById(R.id.txtOption3);
        txtOption3.setOnClickListener(this);
        imgOption1 = (ImageView) view.findViewById(R.id.imgOption1);
        imgOption2 = (ImageView) view.findViewById(R.id.imgOption2);
        imgOption3 = (ImageView) view.findViewById(R.id.imgOption3);
        btnEnd = (Button) view.findViewById(R.id.BtnEnd);
        btnEnd.setOnClickListener(this);
        btnPause = (Button) view.findViewById(R.id.BtnPause);
        btnPause.setOnClickListener(this);

        resultView = (LinearLayout) view.findViewById(R.id.resultView);
        labelResultTotalQuestion = (TextView) view.findViewById(R.id.labelResultTotalQuestion);
        labelResultKnowCount = (TextView) view.findViewById(R.id.labelResultKnowCount);
        labelResultDontKnowCount = (TextView) view.findViewById(R.id.labelResultDontKnowCount);
        labelResultPecentage = (TextView) view.findViewById(R.id.labelResultPecentage);
        btnPracticeWrong = (Button) view.findViewById(R.id.btnPracticeWrong);
        btnPracticeWrong.setOnClickListener(this);
        btnDetail = (Button) view.findViewById(R.id.btnDetail);
        btnDetail.setOnClickListener(this);
        btnTryAgain = (Button) view.findViewById(R.id.btnTryAgain);
        btnTryAgain.setOnClickListener(this);

        // findViews has to run before setListeners, which attaches handlers to the buttons it
        // finds.
        findViews(view);
        // Starts on the settings panel; delayedStart and showResult show the practice and result
        // panels later.
        settingView.setVisibility(View.VISIBLE);
        practiceView.setVisibility(View.GONE);
        resultView.setVisibility(View.GONE);
        selectQuestionCountLayout = (RelativeLayout) view.findViewById(R.id.selectquestionCountLayout);
        // Defaults until preferences override them: one read, question type 0, 6 seconds, and the
        // first count button.
        m_bInitialized = false;
        m_iReadWordTimes = 1;
        m_iQuestionType = 0;
        m_iAnswerTime = 6;
        m_iQuestionCountType = 0;

        // Most settings are stored as strings and parsed here, falling back to the defaults above
        // when a value is empty or not a number. Only TestAnswerTime is stored as an int.
        SharedPreferences settings = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
        String sWordType = settings.getString("UnitTestWordType", "");
        if (sWordType.length() > 0) {
            try {
                m_iSelectedWordType = Integer.parseInt(sWordType);
            } catch (NumberFormatException nfe) {
                m_iSelectedWordType = 1;  // All words: memorized and unmemorized words
            }
        }

        sWordType = settings.getString("TestReadWordTimes", "");
        if (sWordType.length() > 0) {
            try {
                m_iReadWordTimes = Integer.parseInt(sWordType);
            } catch (NumberFormatException nfe) {
                m_iReadWordTimes = 1;
            }
        }

        // Clamped so that the slider position, m_iAnswerTime - 4, set in DisplaySettingContent
        // stays non-negative. A stored 2 becomes 4, and a stored 80 becomes 50.
        m_iAnswerTime = settings.getInt("TestAnswerTime", 6);
        if (m_iAnswerTime < 4) {
            m_iAnswerTime = 4;
        } else if (m_iAnswerTime > 50) {
            m_iAnswerTime = 50;
        }

        sWordType = settings.getString("UnitTestQuestionCount", "");
        if (sWordType.length() > 0) {
            try {
                m_iQuestionCountType = Integer.parseInt(sWordType);
            } catch (NumberFormatException nfe) {
                m_iQuestionCountType = 0;
            }
        }
        // A stored index beyond the segment's buttons falls back to the first button.
        if (m_iQuestionCountType >= questionCountSegment.getChildCount()) {
            m_iQuestionCountType = 0;
        }

        sWordType = settings.getString("TestQuestionType", "");
        if (sWordType.length() > 0) {
            try {
                m_iQuestionType = Integer.parseInt(sWordType);
            } catch (NumberFormatException nfe) {
                m_iQuestionType = 0;
            }
        }

        // The segments are checked here while m_bInitialized is still false, so their listeners do
        // nothing. loadLessonContent then prepares the first question set once, and only after
        // that are the listeners allowed to act.
        DisplaySettingContent();

        loadLessonContent(m_iMainCategory);
        m_bInitialized = true;
        // Flash setting 1 blinks 3 times at 200 ms, about 0.6 s in all. Any other value blinks 5
        // times at 300 ms, about 1.5 s.
        if (Utilities.m_iAnswerFlashTime == 1) {
            m_iTimeIntervalToFlashCorrectAnswer = 200;
            m_iAnswerFlashTimes = 3;
        } else {
            m_iTimeIntervalToFlashCorrectAnswer = 300;
            m_iAnswerFlashTimes = 5;
        }

        setListeners();

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Phones show the dialog with the full Theme_Black style. Tablets keep the default dialog
        // style and are sized by setDialogSize.
        if (!Utilities.isPad) {
            setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black);
        }
    }

    /**
     * Acts only on tablets: the window is set to the layout size plus 24 dp each way and centred.
     * For a 540 by 610 layout that fits the screen, this gives 564 by 634 dp.
     */
    private void setDialogSize() {
        if (Utilities.isPad) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) saveActivity.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            display.getMetrics(metrics);
            Point size = new Point();

            display.getSize(size);
            Window window = getDialog().getWindow();
            if (window != null) {
                window.setLayout(OtekLib.convDpToPx(saveActivity, m_iMainLayoutWidth + 24), OtekLib.convDpToPx(saveActivity, m_iAdjustedLayoutHeight + 24));
                window.setGravity(Gravity.CENTER);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies the tablet window size once the dialog window exists, using the height computed
        // earlier by setMainLayoutSize.
        setDialogSize();
    }

    @Override
    public void onStop() {
        // Leaving the dialog first rolls any pending sub-group memorize changes into the category
        // totals. It then cancels the listed pending timers so their runnables stop touching
        // views, and finally sends result code 1 with an empty bundle to the caller's receiver.
        Utilities myUtilities = new Utilities();
        if (Utilities.m_bSubGroupMemorizeStatusChange) {
            myUtilities.setMemorizeStatusToCategory(saveActivity);
            Utilities.m_bSubGroupMemorizeStatusChange = false;
        }

        if (mDelayedReadHandler != null) {
            mDelayedReadHandler.removeCallbacks(delayedRead);
            mDelayedReadHandler = null;
        }

        if (answerTimeTimerHandler != null) {
            answerTimeTimerHandler.removeCallbacks(answerTimeOut);
            answerTimeTimerHandler = null;
        }

        if (sendPostCardInfoForProcessingHandler != null) {
            sendPostCardInfoForProcessingHandler.removeCallbacks(sendPostCardInfoForProcessing);
            sendPostCardInfoForProcessingHandler = null;
        }

        if (delayedStartTimerHandler != null) {
            delayedStartTimerHandler.removeCallbacks(delayedStart);
            delayedStartTimerHandler = null;
        }

        if (timerHint1Handler != null) {
            timerHint1Handler.removeCallbacks(handleTimerHint1);
            timerHint1Handler = null;
        }

        if (timerHint2Handler != null) {
            timerHint2Handler.removeCallbacks(handleTimerHint2);
            timerHint2Handler = null;
        }

        if (timerHint3Handler != null) {
            timerHint3Handler.removeCallbacks(handleTimerHint3);
            timerHint3Handler = null;
        }

        if (resultReceiver != null) {
            Bundle bundle = new Bundle();
            resultReceiver.send(1, bundle);
        }

        super.onStop();
    }

    /**
     * Looks up the reset button, the analysis button and the question WebView. The WebView gets
     * mWebClient so link taps are absorbed, and its scroll bars overlay the content instead of
     * taking width.
     */
    private void findViews(View view) {
        labelTitle = (TextView) view.findViewById(R.id.labelTitle);
        btnReset = (Button) view.findViewById(R.id.btnReset);
        btnSeeAnalysis = (Button) view.findViewById(R.id.btnSeeAnalysis);
        questionView = (WebView) view.findViewById(R.id.questionView);
        questionView.setWebViewClient(mWebClient);
        questionView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    }

    private void setListeners() {
        btnReset.setOnClickListener(clickReset);
        btnSeeAnalysis.setOnClickListener(clickSeeAnalysis);
    }

    /**
     * Shows the loaded settings in the controls. The slider position is seconds minus 4, so 6 s
     * sets progress 2, and the word type and count index pick which segment button is checked.
     * Values outside the listed cases leave the segment unchanged.
     */
    protected void DisplaySettingContent() {
        responseTimeSlider.setProgress(m_iAnswerTime - 4);
        String s = String.format(getActivity().getString(R.string.TimeLimitEachQuestionKey), m_iAnswerTime);
        labelReponseTime.setText(s);

        if (m_iSelectedWordType == 1) {
            testRangeSegment.check(R.id.btnAll);
        } else if (m_iSelectedWordType == 2) {
            testRangeSegment.check(R.id.btnRecog);
        } else if (m_iSelectedWordType == 3) {
            testRangeSegment.check(R.id.btnUnrecog);
        }

        if (m_iQuestionCountType == 0) {
            questionCountSegment.check(R.id.btn10);
        } else if (m_iQuestionCountType == 1) {
            questionCountSegment.check(R.id.btn30);
        } else if (m_iQuestionCountType == 2) {
            questionCountSegment.check(R.id.btn50);
        }
    }

    /**
     * Builds the title, reloads both sentence lists for the category and refreshes the counts. It
     * then prepares a random question set and enables Go only when at least one question was
     * prepared. A positive category reads m_arrayCategory at the number minus 1.
     */
    private void loadLessonContent(int iMainCategory) {
        Utilities myUtilities = new Utilities();
        String sTitle;

        if (iMainCategory > 0) {
            ContentCategory mainCategory = Utilities.m_arrayCategory.get(iMainCategory - 1);
            String ss = String.format(getString(R.string.CategoryNumberKey), iMainCategory);
            // Translation language 3 selects the simplified Chinese name; anything else selects
            // the traditional name.
            if (Utilities.m_iTransLanguage == 3) {
                sTitle = String.format("%s, %s", ss, mainCategory.m_sSChName);
            } else {
                sTitle = String.format("%s, %s", ss, mainCategory.m_sTChName);
            }
        } else {
            sTitle = getString(R.string.AllCategoryKey);
        }
        labelTitle.setText(sTitle);

        myUtilities.loadWordArrayForLessonContentFromMainCategory(saveActivity, iMainCategory, m_arrayMemorizedPractice, m_arrayUnMemorizedPractice);
        updateQuestionCountInfo();

        // When 30 or fewer sentences are available, the static label is visible and all of them
        // are used. Otherwise the checked button chooses the minimum (up to 10), 30, or the
        // maximum (up to 100). For example, 45 available with the third button gives 45.
        int iQuestionCount;
        if (labelQuestionCount.getVisibility() != View.VISIBLE) {
            int iSelectedIndex = questionCountSegment.getCheckedRadioButtonId();
            if (iSelectedIndex == R.id.btn10) {
                iQuestionCount = m_iMinimumQuestionCount;
            } else if (iSelectedIndex == R.id.btn30) {
                iQuestionCount = 30;
            } else {
                iQuestionCount = m_iMaximumQuestionCount;
            }
        } else {
            iQuestionCount = m_iAvailableQuestionCount;
        }

        // A request larger than what is available, such as 30 when only 25 qualify, prepares
        // nothing and leaves Go disabled.
        if (iQuestionCount <= m_iAvailableQuestionCount) {
            m_iTotalQuestion = myUtilities.prepareSentencesForPractice(saveActivity, m_iSelectedWordType, m_arrayMemorizedPractice, m_arrayUnMemorizedPractice, m_arrayRandomWordIndex, m_arrayMemorizeStatus, iQuestionCount);
        } else {
            m_iTotalQuestion = 0;
        }

        if (m_iTotalQuestion > 0) {
            btnGo.setEnabled(true);
        } else {
            btnGo.setEnabled(false);
        }
    }

    /**
     * Recomputes the known and unknown counts from the list sizes and shows the total, both counts
     * and the known percentage; 12 known out of 40 shows 30.0%. It then refreshes the
     * question-count controls.
     */
    private void updateQuestionCountInfo() {
        m_iKnowWordCount = m_arrayMemorizedPractice.size();
        m_iDontKnowWordCount = m_arrayUnMemorizedPractice.size();
        float percentage = (float) (m_iKnowWordCount * 100) / (float) (m_iKnowWordCount + m_iDontKnowWordCount);
        String sPercentage = String.format(Locale.getDefault(), "%.1f%%", percentage);

        String ss = saveActivity.getString(R.string.SentenceTestInfoKey);
        ss = String.format(ss, m_iKnowWordCount + m_iDontKnowWordCount, m_iKnowWordCount, m_iDontKnowWordCount);
        labelKnowWordInfo.setText(ss);

        ss = saveActivity.getString(R.string.SentenceTestPercentageInfoKey);
        ss = String.format(ss, sPercentage);
        labelPercentage.setText(ss);

        // Set tested sentences count
        switch (m_iSelectedWordType) {
            // The displayed count follows the selected range. For example, 12 known and 40 unknown
            // with range 3 gives 40, which the cap below reduces to 30.
            case 1:
                m_iTotalQuestion = m_iKnowWordCount + m_iDontKnowWordCount;
                break;
            case 2:
                m_iTotalQuestion = m_iKnowWordCount;
                break;
            case 3:
                m_iTotalQuestion = m_iDontKnowWordCount;
                break;
        }

        if (m_iTotalQuestion > 30) {
            m_iTotalQuestion = 30;
        }

        // When 30 or fewer sentences qualify, setMinimumAndMaximumQuestionCount rewrites this
        // label right after with the same count.
        ss = String.format(saveActivity.getString(R.string.TestQuestionCountKey), m_iTotalQuestion);
        labelQuestionCount.setText(ss);
        setMinimumAndMaximumQuestionCount();
    }

    /**
     * Derives the available, minimum and maximum counts for the selected range. It then switches
     * between a static label (30 or fewer available) and the count buttons, whose first and last
     * captions become the minimum and the maximum. With 150 available the buttons read 10 and 100;
     * with 45 they read 10 and 45.
     */
    private void setMinimumAndMaximumQuestionCount() {
        switch (m_iSelectedWordType) {
            case 1:
                m_iMinimumQuestionCount = m_iKnowWordCount + m_iDontKnowWordCount;
                m_iAvailableQuestionCount = m_iKnowWordCount + m_iDontKnowWordCount;
                break;
            case 2:
                m_iMinimumQuestionCount = m_iKnowWordCount;
                m_iAvailableQuestionCount = m_iKnowWordCount;
                break;
            case 3:
                m_iMinimumQuestionCount = m_iDontKnowWordCount;
                m_iAvailableQuestionCount = m_iDontKnowWordCount;
                break;
        }

        if (m_iMinimumQuestionCount > 10) {
            m_iMinimumQuestionCount = 10;
        }

        if (m_iAvailableQuestionCount <= 30) {
            // Show static question count label
            String ss = String.format(saveActivity.getString(R.string.TestQuestionCountKey), m_iAvailableQuestionCount);
            labelQuestionCount.setText(ss);
            selectQuestionCountLayout.setVisibility(View.INVISIBLE);
            labelQuestionCount.setVisibility(View.VISIBLE);
        } else {
            selectQuestionCountLayout.setVisibility(View.VISIBLE);
            labelQuestionCount.setVisibility(View.INVISIBLE);
            if (m_iAvailableQuestionCount > 100) {
                m_iMaximumQuestionCount = 100;
            } else {
                m_iMaximumQuestionCount = m_iAvailableQuestionCount;
            }
            btn10.setText(String.valueOf(m_iMinimumQuestionCount));
            btn50.setText(String.valueOf(m_iMaximumQuestionCount));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Several callbacks use this saved activity instead of getActivity().
        saveActivity = activity;
    }

    /**
     * Posted by StartPractice. It fills the first question, then swaps from the settings or result
     * panel to the practice panel.
     */
    private Runnable delayedStart = new Runnable() {
        @Override
        public void run() {
            setQuestion();
            settingView.setVisibility(View.GONE);
            practiceView.setVisibility(View.VISIBLE);
            resultView.setVisibility(View.GONE);
        }
    };

    /**
     * Runs twice for an unanswered question and once for an answered one. In state 1 (time ran
     * out) it scores the question wrong, flashes the hint icon on the right option, moves to state
     * 3 and fires again 2 s later. In state 2 or 3 it advances to the next question or, after the
     * last one, shows the result.
     */
    private Runnable answerTimeOut = new Runnable() {
        @Override
        public void run() {
            Utilities.stopAudio();
            switch (m_iPracticeStatus) {
                case 1:
                    // Not switched question for a period, return incorrect
                    if (m_arrayCorrectStatus.size() <= m_iCurQuestionIndex) {
                        m_arrayCorrectStatus.add(0);
                    }
                    setCorrectOption(2);    // the reponse indicator for not answered
                    break;
            }

            if (m_iPracticeStatus == 1) {
                m_iPracticeStatus = 3;
                // answerTimeTimerHandler is non-null here because this runnable runs only while
                // that handler is set; stopping or pausing removes this callback and then sets the
                // handler to null.
                answerTimeTimerHandler.postDelayed(this, 2000);
            } else {
                // For 10 questions, the result appears after the question at index 9.
                if (m_iCurQuestionIndex >= (m_arrayRandomWordIndex.size()) - 1) {
                    showResult();
                } else {
                    m_iCurQuestionIndex++;
                    setQuestion();
                }
            }
        }
    };

    /**
     * Cancels all timers first, so blinks or timeouts from the previous question cannot act on the
     * reset icons. It then loads the sentence, fills the three options, records the shuffled order
     * on the PracticeData, and starts the answer timer in state 1.
     */
    private void setQuestion() {
        Utilities myUtilities = new Utilities();

        if (mDelayedReadHandler != null) {
            mDelayedReadHandler.removeCallbacks(delayedRead);
            mDelayedReadHandler = null;
        }

        if (answerTimeTimerHandler != null) {
            answerTimeTimerHandler.removeCallbacks(answerTimeOut);
            answerTimeTimerHandler = null;
        }

        if (timerHint1Handler != null) {
            timerHint1Handler.removeCallbacks(handleTimerHint1);
            timerHint1Handler = null;
        }

        if (timerHint2Handler != null) {
            timerHint2Handler.removeCallbacks(handleTimerHint2);
            timerHint2Handler = null;
        }

        if (timerHint3Handler != null) {
            timerHint3Handler.removeCallbacks(handleTimerHint3);
            timerHint3Handler = null;
        }

        imgOption1.setVisibility(View.GONE);
        imgOption2.setVisibility(View.GONE);
        imgOption3.setVisibility(View.GONE);

        txtOption1.setBackgroundResource(R.drawable.practice_option_bkground);
        txtOption2.setBackgroundResource(R.drawable.practice_option_bkground);
        txtOption3.setBackgroundResource(R.drawable.practice_option_bkground);

        String sOption;
        PracticeData practiceData;
        int iWordIndex = m_arrayRandomWordIndex.get(m_iCurQuestionIndex);
        int iMemorizeStatus = m_arrayMemorizeStatus.get(m_iCurQuestionIndex);
        // A nonzero status selects the memorized list, the same rule
        // getPracticeDataInRandomIndexArray uses.
        if (iMemorizeStatus != 0) {
            practiceData = m_arrayMemorizedPractice.get(iWordIndex);
        } else {
            practiceData = m_arrayUnMemorizedPractice.get(iWordIndex);
        }

        // The WebView content is laid out 12 dp narrower than the dialog width. The HTML uses the
        // asset folder as its base URL, so relative resources load from the assets.
        int iWebViewWidth = wordBackgroundImageWidth - 12;
        String ss = myUtilities.setWebContent(saveActivity, practiceData.sDialog, iWebViewWidth, Utilities.m_iFontSize);
        questionView.loadDataWithBaseURL("file:///android_asset/", ss, "text/html", "utf-8", null);

        // The counter shows a 1-based position, for example 3/10.
        ss = (m_iCurQuestionIndex + 1) + "/" + m_arrayRandomWordIndex.size();
        labelCurWordCount.setText(ss);

        txtOption1.setText("");
        txtOption2.setText("");
        txtOption3.setText("");

        List<String> arrayOption = new ArrayList<String>();
        List<Integer> arrayOptionIndex = new ArrayList<Integer>();

        // prepareAnswerOptions fills the option texts and their stored indexes and returns the
        // zero-based position of the correct one. The indexes are joined with ||, so 2, 3 and 1
        // become 2||3||1, which prepareAnalysisWebContent later splits to restore the same order.
        m_iCorrectOptionIndex = myUtilities.prepareAnswerOptions(saveActivity, practiceData, arrayOption, arrayOptionIndex);
        practiceData.sRandomizedOptionIndexes = "";
        // 3 options, index = 0, 1, 2
        for (int i = 0; i < arrayOption.size(); i++) {
            if (i > 0) {
                practiceData.sRandomizedOptionIndexes += "||";
            }
            ss = String.format("%d", arrayOptionIndex.get(i));
            practiceData.sRandomizedOptionIndexes += ss;

            sOption = arrayOption.get(i);
            // Only three text views exist, so options past the third are kept in the index string
            // but not shown.
            switch (i) {
                case 0:
                    txtOption1.setText(String.format("1. %s", sOption));
                    break;
                case 1:
                    txtOption2.setText(String.format("2. %s", sOption));
                    break;
                case 2:
                    txtOption3.setText(String.format("3. %s", sOption));
                    break;
            }
        }
        arrayOption.clear();
        // Answers are stored 1-based. iMyAnswer 0 means no answer yet, and the tap handlers set it
        // to 1, 2 or 3.
        practiceData.iRandomizedAnswer = m_iCorrectOptionIndex + 1;
        practiceData.iMyAnswer = 0;

        m_iPracticeStatus = 1;
        // The timer restarts in full for each question; for example, 6 s posts after 6000 ms.
        if (m_iAnswerTime != 0) {
            if (answerTimeTimerHandler != null) {
                answerTimeTimerHandler.removeCallbacks(answerTimeOut);
                answerTimeTimerHandler = null;
            }
            answerTimeTimerHandler = new Handler();
            answerTimeTimerHandler.postDelayed(answerTimeOut, m_iAnswerTime * 1000);
        }
    }

    /**
     * Ends the test: cancels the timers, collects the wrong items and fills the result panel. It
     * also snapshots the question order and schedules the database update and the preparation of
     * the next set.
     */
    private void showResult() {
        if (mDelayedReadHandler != null) {
            mDelayedReadHandler.removeCallbacks(delayedRead);
            mDelayedReadHandler = null;
        }

        if (answerTimeTimerHandler != null) {
            answerTimeTimerHandler.removeCallbacks(answerTimeOut);
            answerTimeTimerHandler = null;
        }

        if (timerHint1Handler != null) {
            timerHint1Handler.removeCallbacks(handleTimerHint1);
            timerHint1Handler = null;
        }

        if (timerHint2Handler != null) {
            timerHint2Handler.removeCallbacks(handleTimerHint2);
            timerHint2Handler = null;
        }

        if (timerHint3Handler != null) {
            timerHint3Handler.removeCallbacks(handleTimerHint3);
            timerHint3Handler = null;
        }

        // Utilities.m_arrayUserData is shared state, rebuilt here with one entry per wrong
        // question. Each entry holds the question's shuffled order, correct answer and given
        // answer.
        Utilities.m_arrayUserData.clear();
        m_arrayWrongPractice.clear();

        // Only scored questions are examined, so questions never reached before End are not listed
        // as wrong here.
        for (int i = 0; i < m_arrayCorrectStatus.size(); i++) {
            if (m_arrayCorrectStatus.get(i) != 1) {
                int iMemorizeStatus = m_arrayMemorizeStatus.get(i);
                int iWordIndex = m_arrayRandomWordIndex.get(i);
                PracticeData practiceData;
                if (iMemorizeStatus == 1) {
                    practiceData = m_arrayMemorizedPractice.get(iWordIndex);
                } else {
                    practiceData = m_arrayUnMemorizedPractice.get(iWordIndex);
                }
                m_arrayWrongPractice.add(practiceData.iPracticeNumber);

                PracticeUserData userData = new PracticeUserData();
                userData.sRandomizedOptionIndexes = practiceData.sRandomizedOptionIndexes;
                userData.iRandomizedAnswer = practiceData.iRandomizedAnswer;
                userData.iMyAnswer = practiceData.iMyAnswer;
                Utilities.m_arrayUserData.add(userData);
            }
        }

        labelResultTotalQuestion.setText(String.valueOf(m_arrayRandomWordIndex.size()));
        // The percentage divides by the full question count, so questions never reached lower it;
        // 7 correct out of 10 shows 70.0%. The don't-know figure is total minus correct, which
        // also counts questions never reached.
        float percentage = (float) (m_iAnswerCorrectCount * 100) / (float) m_arrayRandomWordIndex.size();
        labelResultPecentage.setText(String.format("%.1f%%", percentage));
        labelResultKnowCount.setText(String.valueOf(m_iAnswerCorrectCount));
        labelResultDontKnowCount.setText(String.valueOf(m_arrayRandomWordIndex.size() - m_iAnswerCorrectCount));

        m_arraySaveRandomWordIndex.clear();
        m_arraySaveMemorizeStatus.clear();
        int iTotalWords = m_arrayRandomWordIndex.size();
        for (int i = 0; i < iTotalWords; i++) {
            m_arraySaveRandomWordIndex.add(m_arrayRandomWordIndex.get(i));
            m_arraySaveMemorizeStatus.add(m_arrayMemorizeStatus.get(i));
        }

        // The memorize update is posted before the preparation runnable and both wait 10 ms, so
        // the update runs first. When it finishes, it reposts the preparation so the next set is
        // drawn from the rearranged lists.
        if (sendPostCardInfoForUpdatingMemorizeStatusOfSentenceHandler != null) {
            sendPostCardInfoForUpdatingMemorizeStatusOfSentenceHandler.removeCallbacks(sendPostCardInfoForUpdatingMemorizeStatusOfSentence);
            sendPostCardInfoForUpdatingMemorizeStatusOfSentenceHandler = null;
        }

        sendPostCardInfoForUpdatingMemorizeStatusOfSentenceHandler = new Handler();
        sendPostCardInfoForUpdatingMemorizeStatusOfSentenceHandler.postDelayed(sendPostCardInfoForUpdatingMemorizeStatusOfSentence, 10);

        // See if new words are prepared for practice
        if (!m_bTestFromPracticingWrongItem) {
            // Detail and Try again stay disabled until donePrepareWordsForPractice enables them
            // once the new set is ready.
            btnDetail.setEnabled(false);
            btnTryAgain.setEnabled(false);
            if (sendPostCardInfoForProcessingHandler != null) {
                sendPostCardInfoForProcessingHandler.removeCallbacks(sendPostCardInfoForProcessing);
                sendPostCardInfoForProcessingHandler = null;
            }
            sendPostCardInfoForProcessingHandler = new Handler();
            sendPostCardInfoForProcessingHandler.postDelayed(sendPostCardInfoForProcessing, 10);
        }

        practiceView.setVisibility(View.GONE);
        resultView.setVisibility(View.VISIBLE);

        // Practice wrong and Detail are offered only when at least one question was wrong or
        // unanswered.
        if (m_arrayWrongPractice.size() > 0) {
            btnPracticeWrong.setEnabled(true);
            btnDetail.setVisibility(View.VISIBLE);
        } else {
            btnPracticeWrong.setEnabled(false);
            btnDetail.setVisibility(View.INVISIBLE);
        }
    }

    private Handler mDelayedReadHandler = null;
    /**
     * Starts audio playback; finishPlaying reposts it until the sentence has been read the
     * configured number of times.
     */
    private Runnable delayedRead = new Runnable() {
        @Override
        public void run() {
            Utilities.playAudio();
        }
    };

    /**
     * Counts completed plays and replays after 10 ms while the count is below m_iReadWordTimes.
     * With a setting of 2, the first completion replays and the second stops.
     */
    private MediaPlayer.OnCompletionListener finishPlaying = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            Boolean bJobDone = true;
            m_iReadCount++;
            if (m_iReadCount < m_iReadWordTimes) {
                mDelayedReadHandler = new Handler();
                mDelayedReadHandler.postDelayed(delayedRead, 10);
                bJobDone = false;
            }

            if (bJobDone) {
            }
        }
    };

    /**
     * Prepares the next random question set with the same count rules as loadLessonContent, then
     * updates labels and buttons through donePrepareWordsForPractice. It replaces
     * m_arrayRandomWordIndex and m_arrayMemorizeStatus, which map every question of a test to its
     * sentence.
     */
    private Runnable sendPostCardInfoForProcessing = new Runnable() {
        @Override
        public void run() {
            int iQuestionCount;
            if (labelQuestionCount.getVisibility() != View.VISIBLE) {
                int iSelectedIndex = questionCountSegment.getCheckedRadioButtonId();
                if (iSelectedIndex == R.id.btn10) {
                    iQuestionCount = m_iMinimumQuestionCount;
                } else if (iSelectedIndex == R.id.btn30) {
                    iQuestionCount = 30;
                } else {
                    iQuestionCount = m_iMaximumQuestionCount;
                }
            } else {
                iQuestionCount = m_iAvailableQuestionCount;
            }

            if (iQuestionCount <= m_iAvailableQuestionCount) {
                Utilities myUtilities = new Utilities();
                m_iTotalQuestion = myUtilities.prepareSentencesForPractice(saveActivity, m_iSelectedWordType, m_arrayMemorizedPractice, m_arrayUnMemorizedPractice, m_arrayRandomWordIndex, m_arrayMemorizeStatus, iQuestionCount);
            } else {
                m_iTotalQuestion = 0;
            }
            donePrepareWordsForPractice();
        }
    };

    /**
     * Shows the prepared count and enables the buttons that showResult disabled. Go needs at least
     * one prepared question, and Practice wrong needs at least one wrong item.
     */
    protected void donePrepareWordsForPractice() {
        String ss = String.format(saveActivity.getString(R.string.TestQuestionCountKey), m_iTotalQuestion);
        labelQuestionCount.setText(ss);
        btnDetail.setEnabled(true);
        btnTryAgain.setEnabled(true);

        if (m_iTotalQuestion > 0) {
            btnGo.setEnabled(true);
        } else {
            btnGo.setEnabled(false);
        }

        if (m_arrayWrongPractice.size() > 0) {
            btnPracticeWrong.setEnabled(true);
        } else {
            btnPracticeWrong.setEnabled(false);
        }
    }

    /**
     * Writes the outcome of the last test to the user database. A question changes status only
     * when its score differs from its current state: correct while unmemorized becomes memorized,
     * and wrong or unanswered while memorized becomes unmemorized.
     */
    private Runnable sendPostCardInfoForUpdatingMemorizeStatusOfSentence = new Runnable() {
        @Override
        public void run() {
            String sIDListToSetMemorized = "";
            String sIDListToSetUnmemorized = "";
            List<Integer> arrayChangedSubGroup = new ArrayList<Integer>();
            String ss;
            for (int i = 0; i < m_arrayCorrectStatus.size(); i++) {
                int iCorrectStatus = m_arrayCorrectStatus.get(i);
                int iCurMemorizeStatus = m_arrayMemorizeStatus.get(i);
                if (iCorrectStatus != iCurMemorizeStatus) {
                    if (iCorrectStatus == 1) {
                        // IDs are built as practiceNumber^category and joined with semicolons, for
                        // example 12^3;45^3.
                        if (sIDListToSetMemorized.length() > 0) {
                            sIDListToSetMemorized += ";";
                        }
                        int iPracticeIndex = m_arrayRandomWordIndex.get(i);
                        PracticeData practiceData = m_arrayUnMemorizedPractice.get(iPracticeIndex);
                        ss = String.format("%d^%d", practiceData.iPracticeNumber, practiceData.iMainCategory);
                        sIDListToSetMemorized += ss;

                        // Linear search for the category. j equal to the list size means it was
                        // not found, so each changed category is added only once.
                        int j = 0;
                        for (j = 0; j < arrayChangedSubGroup.size(); j++) {
                            if (practiceData.iMainCategory == arrayChangedSubGroup.get(j)) {
                                break;
                            }
                        }
                        if (j >= arrayChangedSubGroup.size()) {
                            arrayChangedSubGroup.add(practiceData.iMainCategory);
                        }
                    } else {
                        if (sIDListToSetUnmemorized.length() > 0) {
                            sIDListToSetUnmemorized += ";";
                        }
                        int iPracticeIndex = m_arrayRandomWordIndex.get(i);
                        PracticeData practiceData = m_arrayMemorizedPractice.get(iPracticeIndex);
                        ss = String.format("%d^%d", practiceData.iPracticeNumber, practiceData.iMainCategory);
                        sIDListToSetUnmemorized += ss;

                        int j = 0;
                        for (j = 0; j < arrayChangedSubGroup.size(); j++) {
                            if (practiceData.iMainCategory == arrayChangedSubGroup.get(j)) {
                                break;
                            }
                        }
                        if (j >= arrayChangedSubGroup.size()) {
                            arrayChangedSubGroup.add(practiceData.iMainCategory);
                        }
                    }
                }
            }

            UserDataAccess myDataAccess = new UserDataAccess(saveActivity);
            int iMainCategory;
            // Both status updates pass the dialog's main category. Afterwards, each changed
            // category's known and unknown counts are read with getCategoryMemorizeStatus and
            // written back with setCategoryMemorizeStatus.
            myDataAccess.updateMemorizeStatusOfPractice(m_iMainCategory, sIDListToSetMemorized, 1);
            myDataAccess.updateMemorizeStatusOfPractice(m_iMainCategory, sIDListToSetUnmemorized, 0);

            CategoryMemorizeStatusData memorizeStatusData = new CategoryMemorizeStatusData();
            for (int i = 0; i < arrayChangedSubGroup.size(); i++) {
                iMainCategory = arrayChangedSubGroup.get(i);
                myDataAccess.getCategoryMemorizeStatus(iMainCategory, memorizeStatusData);
                myDataAccess.setCategoryMemorizeStatus(iMainCategory, memorizeStatusData.iKnowCount, memorizeStatusData.iDontKnowCount);
            }

            // The in-memory lists have to match the database before the next question set is
            // drawn, so rearranging comes before doneUpdatingSentenceMemorizeStatus.
            rearrangeSentencesInMemorizeCategory();
            doneUpdatingSentenceMemorizeStatus();
        }
    };

    /**
     * Refreshes the counts from the rearranged lists and replaces any pending preparation with a
     * fresh one, so the next set indexes the updated lists.
     */
    private void doneUpdatingSentenceMemorizeStatus() {
        updateQuestionCountInfo();
        if (sendPostCardInfoForProcessingHandler != null) {
            sendPostCardInfoForProcessingHandler.removeCallbacks(sendPostCardInfoForProcessing);
            sendPostCardInfoForProcessingHandler = null;
        }
        sendPostCardInfoForProcessingHandler = new Handler();
        sendPostCardInfoForProcessingHandler.postDelayed(sendPostCardInfoForProcessing, 10);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Slider progress 0 means 4 s, so progress 10 means 14 s. The label and the TestAnswerTime
        // preference are updated on every change.
        m_iAnswerTime = progress + 4;
        String s = String.format(saveActivity.getString(R.string.TimeLimitEachQuestionKey), m_iAnswerTime);
        labelReponseTime.setText(s);

        SharedPreferences settings = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("TestAnswerTime", m_iAnswerTime);
        editor.apply();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // After a configuration change on a tablet, such as rotation, the height and window size
        // are refitted to the new screen.
        super.onConfigurationChanged(newConfig);
        if (Utilities.isPad) {
            setMainLayoutSize();
        }
    }

    /**
     * Keeps a 30 dp margin: when the layout height plus 30 exceeds the screen height, the height
     * shrinks to the screen height minus 30. For example, 610 on a 600 dp screen becomes 570. The
     * window is then resized to match.
     */
    private void setMainLayoutSize() {
        Point screenSize = OtekLib.getScreenSizeInDp(getActivity());

        LinearLayout.LayoutParams framelp = (LinearLayout.LayoutParams) mainFrameLayout.getLayoutParams();
        framelp.width = OtekLib.convDpToPx(saveActivity, m_iMainLayoutWidth);
        m_iAdjustedLayoutHeight = m_iMainLayoutHeight;

        if (m_iMainLayoutHeight + 30 > screenSize.y) {
            m_iAdjustedLayoutHeight = screenSize.y - 30;
        }
        framelp.height = OtekLib.convDpToPx(saveActivity, m_iAdjustedLayoutHeight);
        mainFrameLayout.setLayoutParams(framelp);

        new OtekLib(getActivity());
        setDialogSize();
    }

    private View.OnClickListener clickReset = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Asks for confirmation, naming this category or all categories. On OK the memorize
            // data is reset, and loadLessonContent reloads the lists, counts and question set.
            // Cancel does nothing.
            Utilities myUtilities = new Utilities();

            String ss;
            if (m_iMainCategory == 0) {
                ss = getString(R.string.AllCategoryKey);
            } else {
                String sCategoryName = myUtilities.getCategoryName(m_iMainCategory);
                ss = String.format(getString(R.string.ThisCategoryKey), sCategoryName);
            }

            ss = String.format(getString(R.string.IfResetMemorizeDataKey), ss);

            AlertDialog.Builder promptAsk = new AlertDialog.Builder(saveActivity, R.style.StackedAlertDialogStyle);

            final Utilities finalUtilities = myUtilities;
            promptAsk.setMessage(ss)
                    .setPositiveButton(saveActivity.getString(R.string.OkKey),
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int i) {

                                    finalUtilities.resetMemorizeData( saveActivity, m_iMainCategory );
                                    loadLessonContent(m_iMainCategory);     // Refresh data concerning memorizing status
                                }
                            });
            promptAsk.setNegativeButton(saveActivity.getString( R.string.CancelKey ),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {
                        }
                    });

            promptAsk.show();
        }
    };

    /*
    * Process Analysis Dialog
    * */
    private View.OnClickListener clickSeeAnalysis = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Pauses a running timer while the analysis dialog is open. Result code 1 from that
            // dialog restarts it through doClickPause, but only when this click did the pausing.
            // Because doClickPause then finds no timer, it restarts with either the full limit or
            // 2.5 s, depending on the state.
            int iWebViewWidth = 320;
            int iWebViewHeight = 640;
            if (answerTimeTimerHandler != null) {
                answerTimeTimerHandler.removeCallbacks(answerTimeOut);
                answerTimeTimerHandler = null;

                // The caption switches to Resume, matching the state doClickPause expects for a
                // stopped timer.
                btnPause.setText(saveActivity.getString(R.string.ResumeKey));

                m_bResumeTestAfterSeeAnalysis = true;
            } else {
                m_bResumeTestAfterSeeAnalysis = false;
            }

            String sWebContent = prepareAnalysisWebContent(iWebViewWidth, iWebViewHeight);

            Bundle bundle = new Bundle();
            bundle.putString("WebContentBody", sWebContent);

            // The receiver delivers results through the Handler created here on the main thread,
            // so the resume runs on that thread.
            ResultReceiver receiver = new ResultReceiver(new Handler()) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {

                    if (resultCode == 1) {
                        if (m_bResumeTestAfterSeeAnalysis) {
                            doClickPause();
                        }
                    }
                }
            };

            bundle.putParcelable("Receiver", receiver);

            // The bundle carries the analysis HTML and the receiver; the dialog is shown with the
            // tag dialog.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            AnalysisDialogFragment newFragment = AnalysisDialogFragment.newInstance();
            newFragment.setArguments(bundle);
            newFragment.show(ft, "dialog");
        }
    };

    private RadioGroup.OnCheckedChangeListener changeTestRange = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Saves the range, disables Go while the new set is prepared, recomputes the count
            // limits and replaces any pending preparation. donePrepareWordsForPractice enables Go
            // again.
            if (m_bInitialized) {
                if (checkedId == R.id.btnAll) {
                    m_iSelectedWordType = 1;    // Memorized and unmemorized words
                } else if (checkedId == R.id.btnRecog) {
                    m_iSelectedWordType = 2;    // Memorized words
                } else if (checkedId == R.id.btnUnrecog) {
                    m_iSelectedWordType = 3;    // Unmemorized words
                }

                SharedPreferences settings = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("UnitTestWordType", String.valueOf(m_iSelectedWordType));
                editor.apply();

                btnGo.setEnabled(false);
                setMinimumAndMaximumQuestionCount();
                if (sendPostCardInfoForProcessingHandler != null) {
                    sendPostCardInfoForProcessingHandler.removeCallbacks(sendPostCardInfoForProcessing);
                    sendPostCardInfoForProcessingHandler = null;
                }
                sendPostCardInfoForProcessingHandler = new Handler();
                sendPostCardInfoForProcessingHandler.postDelayed(sendPostCardInfoForProcessing, 10);
            }
        }
    };

    private RadioGroup.OnCheckedChangeListener changeQuestionCount = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Saves the chosen button index and schedules a fresh question set for the new count.
            if (m_bInitialized) {
                if (checkedId == R.id.btn10) {
                    m_iQuestionCountType = 0;
                } else if (checkedId == R.id.btn30) {
                    m_iQuestionCountType = 1;
                } else if (checkedId == R.id.btn50) {
                    m_iQuestionCountType = 2;
                } else {
                    m_iQuestionCountType = 3;
                }

                SharedPreferences settings = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("UnitTestQuestionCount", String.valueOf(m_iQuestionCountType));
                editor.apply();

                if (sendPostCardInfoForProcessingHandler != null) {
                    sendPostCardInfoForProcessingHandler.removeCallbacks(sendPostCardInfoForProcessing);
                    sendPostCardInfoForProcessingHandler = null;
                }
                sendPostCardInfoForProcessingHandler = new Handler();
                sendPostCardInfoForProcessingHandler.postDelayed(sendPostCardInfoForProcessing, 10);
            }
        }
    };

    private RadioGroup.OnCheckedChangeListener changeReadTimesValue = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Maps the read-times buttons to 0, 1 or 2 plays and saves the value under
            // TestReadWordTimes.
            if (m_bInitialized) {
                if (checkedId == R.id.btnReadTimes0) {
                    m_iReadWordTimes = 0;
                } else if (checkedId == R.id.btnReadTimes1) {
                    m_iReadWordTimes = 1;
                } else if (checkedId == R.id.btnReadTimes2) {
                    m_iReadWordTimes = 2;
                }

                if (m_bInitialized) {
                    SharedPreferences settings = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("TestReadWordTimes", String.valueOf(m_iReadWordTimes));
                    editor.apply();
                }
            }
        }
    };

    // Events when answer is made
    void setCorrectOption(int iIconType) {
        // Marks the right option. Icon type 1 shows the correct icon, and any other value (the
        // timeout case) shows the hint icon. An index outside 0 to 2 marks nothing.
        switch (m_iCorrectOptionIndex) {
            case 0:
                setCorrectOption1(iIconType);
                break;
            case 1:
                setCorrectOption2(iIconType);
                break;
            case 2:
                setCorrectOption3(iIconType);
                break;
        }
    }

    /**
     * Shows the icon, then starts its blink. Any earlier blink for this option is cancelled first,
     * so only one countdown runs.
     */
    void setCorrectOption1(int iIconType) {
        if (iIconType == 1) {
            imgOption1.setImageResource(R.drawable.correct_option);
        } else {
            imgOption1.setImageResource(R.drawable.hint_option);
        }
        imgOption1.setVisibility(View.VISIBLE);

        countdown1 = m_iAnswerFlashTimes;
        if (timerHint1Handler != null) {
            timerHint1Handler.removeCallbacks(handleTimerHint1);
            timerHint1Handler = null;
        }
        timerHint1Handler = new Handler();
        timerHint1Handler.postDelayed(handleTimerHint1, m_iTimeIntervalToFlashCorrectAnswer);
    }

    /**
     * Each tick counts down and toggles the icon; at zero it leaves the icon visible and stops.
     * With 3 blinks at 200 ms, the icon is hidden at 200 ms, shown at 400 ms and left visible at
     * 600 ms.
     */
    private Runnable handleTimerHint1 = new Runnable() {
        @Override
        public void run() {
            countdown1--;
            if (countdown1 <= 0) {
                imgOption1.setVisibility(View.VISIBLE);
            } else {
                if (imgOption1.getVisibility() == View.VISIBLE) {
                    imgOption1.setVisibility(View.GONE);
                } else {
                    imgOption1.setVisibility(View.VISIBLE);
                }
                timerHint1Handler.postDelayed(this, m_iTimeIntervalToFlashCorrectAnswer);
            }
        }
    };

    /**
     * Same flow as setCorrectOption1 for the second option, with its own handler and countdown.
     */
    void setCorrectOption2(int iIconType) {
        if (iIconType == 1) {
            imgOption2.setImageResource(R.drawable.correct_option);
        } else {
            imgOption2.setImageResource(R.drawable.hint_option);
        }
        imgOption2.setVisibility(View.VISIBLE);

        countdown2 = m_iAnswerFlashTimes;
        if (timerHint2Handler != null) {
            timerHint2Handler.removeCallbacks(handleTimerHint2);
            timerHint2Handler = null;
        }
        timerHint2Handler = new Handler();
        timerHint2Handler.postDelayed(handleTimerHint2, m_iTimeIntervalToFlashCorrectAnswer);
    }

    /**
     * Blink countdown for the second option, following the same rules as handleTimerHint1.
     */
    private Runnable handleTimerHint2 = new Runnable() {
        @Override
        public void run() {
            countdown2--;
            if (countdown2 <= 0) {
                imgOption2.setVisibility(View.VISIBLE);
            } else {
                if (imgOption2.getVisibility() == View.VISIBLE) {
                    imgOption2.setVisibility(View.GONE);
                } else {
                    imgOption2.setVisibility(View.VISIBLE);
                }
                timerHint2Handler.postDelayed(this, m_iTimeIntervalToFlashCorrectAnswer);
            }
        }
    };

    /**
     * Same flow as setCorrectOption1 for the third option, with its own handler and countdown.
     */
    void setCorrectOption3(int iIconType) {
        if (iIconType == 1) {
            imgOption3.setImageResource(R.drawable.correct_option);
        } else {
            imgOption3.setImageResource(R.drawable.hint_option);
        }
        imgOption3.setVisibility(View.VISIBLE);

        countdown3 = m_iAnswerFlashTimes;
        if (timerHint3Handler != null) {
            timerHint3Handler.removeCallbacks(handleTimerHint3);
            timerHint3Handler = null;
        }
        timerHint3Handler = new Handler();
        timerHint3Handler.postDelayed(handleTimerHint3, m_iTimeIntervalToFlashCorrectAnswer);
    }

    /**
     * Blink countdown for the third option, following the same rules as handleTimerHint1.
     */
    private Runnable handleTimerHint3 = new Runnable() {
        @Override
        public void run() {
            countdown3--;
            if (countdown3 <= 0) {
                imgOption3.setVisibility(View.VISIBLE);
            } else {
                if (imgOption3.getVisibility() == View.VISIBLE) {
                    imgOption3.setVisibility(View.GONE);
                } else {
                    imgOption3.setVisibility(View.VISIBLE);
                }
                timerHint3Handler.postDelayed(this, m_iTimeIntervalToFlashCorrectAnswer);
            }
        }
    };

    // Events when clicked
    @Override
    public void onClick(View v) {
        // Dispatches by view id. Ids not listed here, such as the count segment buttons, do
        // nothing in this method.
        int id = v.getId();
        if (id == R.id.btnGo) {
            clickGo();
        } else if (id == R.id.txtOption1) {
            labelTap1();
        } else if (id == R.id.txtOption2) {
            labelTap2();
        } else if (id == R.id.txtOption3) {
            labelTap3();
        } else if (id == R.id.BtnEnd) {
            clickStop();
        } else if (id == R.id.BtnPause) {
            clickPause();
        } else if (id == R.id.btnTryAgain) {
            clickTryAgain();
        } else if (id == R.id.btnPracticeWrong) {
            clickPracticeWrong();
        } else if (id == R.id.btnDetail) {
            clickDetail();
        } else if (id == R.id.btnBack) {
            clickBack();
        }
    }

    /**
     * Returns the PracticeData object held in the list for question position i, so fields set on
     * it, such as iMyAnswer, stay on that list entry.
     */
    PracticeData getPracticeDataInRandomIndexArray(int iQuestionIndex) {
        int iWordIndex = m_arrayRandomWordIndex.get(iQuestionIndex);
        int iMemorizeStatus = m_arrayMemorizeStatus.get(iQuestionIndex);
        PracticeData practiceData;
        if (iMemorizeStatus != 0) {
            practiceData = m_arrayMemorizedPractice.get(iWordIndex);
        } else {
            practiceData = m_arrayUnMemorizedPractice.get(iWordIndex);
        }

        return practiceData;
    }

    /**
     * Builds the analysis page for the current question. It rereads the practice row by number and
     * carries over the shuffled order and the given answer. It then fills the analysis template
     * with the title, level, both answers, dialog lines, sub-category names and explanation, the
     * options in shown order, and the category name.
     */
    protected String prepareAnalysisWebContent(int iWebViewWidth, int iWebViewHeight) {
        Point screenSize = OtekLib.getScreenSizeInDp(saveActivity);
        OtekJapaneseLib japaneseLib = new OtekJapaneseLib();

        Utilities myUtilities = new Utilities();
        PracticeData practiceData2 = getPracticeDataInRandomIndexArray(m_iCurQuestionIndex);
        int iQuestionNumber = practiceData2.iPracticeNumber;

        PracticeData practiceData = new PracticeData();

        DataAccess myDataAccess = new DataAccess(saveActivity);
        myDataAccess.readPracticeData(iQuestionNumber, practiceData);
        practiceData.sRandomizedOptionIndexes = practiceData2.sRandomizedOptionIndexes;
        practiceData.iMyAnswer = practiceData2.iMyAnswer;

        // Record the webview strings in the string buffer
        StringBuilder sWebContent = new StringBuilder();

        // Read Template
        String sTemplate = OtekLib.getTextFromFileInResource("templates/see-analysis-template.htm", saveActivity);

        // Part I. Setup Bookmark String
        String sBookmark = "";
        sTemplate = sTemplate.replace("%bookmark", sBookmark);

        // Part II. Setup HTML Texts
        sTemplate = sTemplate.replace("%title", saveActivity.getString(R.string.QuestionAnalysisKey));
        sTemplate = sTemplate.replace("%levelnumber", String.valueOf(practiceData.iMainCategory));

        String ss;
        // Both answers are 1-based: the correct one comes from m_iCorrectOptionIndex + 1, and the
        // given one from iMyAnswer, where 0 means none was given.
        ss = Utilities.answerNumberToLetter(String.valueOf(m_iCorrectOptionIndex + 1), true);
        sTemplate = sTemplate.replace("%answer", ss);

        ss = Utilities.answerNumberToLetter(String.valueOf(practiceData.iMyAnswer), true);
        sTemplate = sTemplate.replace("%myanswer", ss);

        // Dialog lines are separated by ||, and each line has the form speaker##sentence. Each
        // line fills one copy of the sentence template, all inside one table.
        String[] listSentence = OtekLib.OtekStringSplit(practiceData.sDialog, "||");

        // Part III. Setup Practice Question and Dialog
        String sSubTemplate = OtekLib.getTextFromFileInResource("templates/practice-sentence-template.htm", saveActivity);

        StringBuilder sSubWebContent = new StringBuilder();
        sSubWebContent.append("<table width=\"100%\" class=\"question_table\">\n");

        for (int sentIndex = 0; sentIndex < listSentence.length; sentIndex++) {
            ss = listSentence[sentIndex];
            String[] listItem = OtekLib.OtekStringSplit(ss, "##");
            String sSpeaker = listItem[0];
            String sSentence = listItem[1];

            sSentence = myUtilities.processSpacialCharacters( sSentence );

            String sSubHtml = sSubTemplate.replace("%speaker", sSpeaker);
            sSubHtml = sSubHtml.replace("%sentence", sSentence );
            sSubWebContent.append(sSubHtml);
        }
        sSubWebContent.append("</table>\n");
        sTemplate = sTemplate.replace("%question", sSubWebContent.toString());

        SubCategory subCategory = new SubCategory();
        myDataAccess.readSubCategoryData(practiceData.iSubCategory, subCategory, Utilities.m_iChineseType);
        String sProcessedText = japaneseLib.setRubyTagToJapaneseText(subCategory.get_sJpnName(), "<H>", "</H>", "CAT1", "RTWORD", true);
        sTemplate = sTemplate.replace("%jpnname", sProcessedText);

        // Chinese type 0 selects the traditional name; any other value selects the simplified
        // name.
        if (Utilities.m_iChineseType == 0) {
            sTemplate = sTemplate.replace("%chiname", subCategory.get_sTChName());
        } else {
            sTemplate = sTemplate.replace("%chiname", subCategory.get_sSChName());
        }

        sTemplate = sTemplate.replace("%explain", subCategory.m_sExplain);

        // Part IV. Setup options in the randomized order
        String[] arrayRandomizedOptionIndex = OtekLib.OtekStringSplit(practiceData.sRandomizedOptionIndexes, "||");
        String[] arrayOption = OtekLib.OtekStringSplit(practiceData.sOptions, "||");
        // Stored indexes are 1-based positions in sOptions, so a saved order of 3||1||2 puts the
        // third stored option in the %option1 slot.
        for (int i = 0; i < arrayRandomizedOptionIndex.length; i++) {
            String sOption = arrayOption[Integer.parseInt(arrayRandomizedOptionIndex[i]) - 1];

            switch (i) {
                case 0:
                    sTemplate = sTemplate.replace("%option1", sOption);
                    break;
                case 1:
                    sTemplate = sTemplate.replace("%option2", sOption);
                    break;
                case 2:
                    sTemplate = sTemplate.replace("%option3", sOption);
                    break;
                case 3:
                    sTemplate = sTemplate.replace("%option4", sOption);
                    break;
            }
        }

        // Category 0 is shown as all categories.
        if (m_iMainCategory > 0) {
            ss = myUtilities.getCategoryName(m_iMainCategory);
        } else {
            ss = getString(R.string.AllCategoryKey);
        }
        sTemplate = sTemplate.replace("%category", ss);

        sWebContent.append(sTemplate);

        return sWebContent.toString();
    }

    private void clickTryAgain() {
        if (m_bTestFromPracticingWrongItem) {
            // The question list was replaced by the wrong items, reload the content
            loadLessonContent(m_iMainCategory);
        }
        // Returns to the settings panel, where Go starts the set already prepared.
        resultView.setVisibility(View.GONE);
        settingView.setVisibility( View.VISIBLE);
    }

    protected void clickBack() {
        getDialog().dismiss();
    }

    protected void clickGo() {
        // Clears the wrong-items flag, so the next showResult schedules the normal preparation.
        m_bTestFromPracticingWrongItem = false;
        StartPractice();
    }

    protected void clickStop() {
        // End cancels reading and the answer timer, stops audio and resets the pause caption
        // before showing the result, so the next run does not start with Resume on the button.
        if (mDelayedReadHandler != null) {
            mDelayedReadHandler.removeCallbacks(delayedRead);
            mDelayedReadHandler = null;
        }

        if (answerTimeTimerHandler != null) {
            answerTimeTimerHandler.removeCallbacks(answerTimeOut);
            answerTimeTimerHandler = null;
        }

        Utilities.stopAudio();
        btnPause.setText(saveActivity.getString(R.string.PauseKey)); // Reset the button text to Pause
        showResult();
    }

    private void doClickPause() {
        // Toggles the answer timer. A running timer is cancelled and the button reads Resume. A
        // stopped timer restarts with a 2.5 s wait after a tap or timeout, and otherwise with the
        // full limit rather than the time that was left, for example 6000 ms for 6 s.
        String sText;
        if (answerTimeTimerHandler != null) {
            answerTimeTimerHandler.removeCallbacks(answerTimeOut);
            answerTimeTimerHandler = null;
            sText = saveActivity.getString(R.string.ResumeKey);
        } else {
            float waitTime;

            switch (m_iPracticeStatus) {
                case 2:
                case 3:
                    // tapped or timed out
                    waitTime = 2500.0f;
                    break;
                default:
                    waitTime = m_iAnswerTime * 1000.0f;
                    break;
            }

            answerTimeTimerHandler = new Handler();
            answerTimeTimerHandler.postDelayed(answerTimeOut, (long) waitTime);

            sText = saveActivity.getString(R.string.PauseKey);
        }
        btnPause.setText(sText);
    }

    protected void clickPause() {
        doClickPause();
    }

    protected void labelTap1() {
        // Ignored once the question has been answered or has timed out. When the test is paused,
        // the tap resumes it first; the timer is then replaced by a 2.5 s wait that answerTimeOut,
        // finding state 2, uses to move on. A right tap scores and flashes the correct icon; a
        // wrong one shows the wrong icon here and flashes the correct icon on the right option.
        if (m_iPracticeStatus == 2 || m_iPracticeStatus == 3) {
            return;
        }

        txtOption1.setBackgroundResource(R.drawable.practice_option_bkground_selected);
        if (answerTimeTimerHandler == null) {
            clickPause();
        }

        // Under the clamps m_iAnswerTime is at least 4, so this branch runs for every accepted
        // tap.
        if (m_iAnswerTime > 0) {
            if (answerTimeTimerHandler != null) {
                answerTimeTimerHandler.removeCallbacks(answerTimeOut);
                answerTimeTimerHandler = null;
            }
            answerTimeTimerHandler = new Handler();
            answerTimeTimerHandler.postDelayed(answerTimeOut, 2500);
        }

        m_iPracticeStatus = 2;
        PracticeData practiceData = getPracticeDataInRandomIndexArray(m_iCurQuestionIndex);
        practiceData.iMyAnswer = 1;
        if (m_iCorrectOptionIndex == 0) {
            m_iAnswerCorrectCount++;
            setCorrectOption1(1);
            if (m_arrayCorrectStatus.size() <= m_iCurQuestionIndex) {
                m_arrayCorrectStatus.add(1);
            }
        } else {
            imgOption1.setImageResource(R.drawable.wrong_option);
            imgOption1.setVisibility(View.VISIBLE);
            setCorrectOption(1);
            if (m_arrayCorrectStatus.size() <= m_iCurQuestionIndex) {
                m_arrayCorrectStatus.add(0);
            }
        }
    }

    protected void labelTap2() {
        // Same flow as labelTap1 for the second option: it records answer 2 and checks against
        // correct index 1.
        if (m_iPracticeStatus == 2 || m_iPracticeStatus == 3) {
            return;
        }

        txtOption2.setBackgroundResource(R.drawable.practice_option_bkground_selected);
        if (answerTimeTimerHandler == null) {
            clickPause();
        }

        if (m_iAnswerTime > 0) {
            if (answerTimeTimerHandler != null) {
                answerTimeTimerHandler.removeCallbacks(answerTimeOut);
                answerTimeTimerHandler = null;
            }
            answerTimeTimerHandler = new Handler();
            answerTimeTimerHandler.postDelayed(answerTimeOut, 2500);
        }

        m_iPracticeStatus = 2;
        PracticeData practiceData = getPracticeDataInRandomIndexArray(m_iCurQuestionIndex);
        practiceData.iMyAnswer = 2;
        if (m_iCorrectOptionIndex == 1) {
            m_iAnswerCorrectCount++;
            setCorrectOption2(1);
            if (m_arrayCorrectStatus.size() <= m_iCurQuestionIndex) {
                m_arrayCorrectStatus.add(1);
            }
        } else {
            imgOption2.setImageResource(R.drawable.wrong_option);
            imgOption2.setVisibility(View.VISIBLE);
            setCorrectOption(1);
            if (m_arrayCorrectStatus.size() <= m_iCurQuestionIndex) {
                m_arrayCorrectStatus.add(0);
            }
        }
    }

    protected void labelTap3() {
        // Same flow as labelTap1 for the third option: it records answer 3 and checks against
        // correct index 2.
        if (m_iPracticeStatus == 2 || m_iPracticeStatus == 3) {
            return;
        }

        txtOption3.setBackgroundResource(R.drawable.practice_option_bkground_selected);
        if (answerTimeTimerHandler == null) {
            clickPause();
        }

        if (m_iAnswerTime > 0) {
            if (answerTimeTimerHandler != null) {
                answerTimeTimerHandler.removeCallbacks(answerTimeOut);
                answerTimeTimerHandler = null;
            }
            answerTimeTimerHandler = new Handler();
            answerTimeTimerHandler.postDelayed(answerTimeOut, 2500);
        }

        m_iPracticeStatus = 2;
        PracticeData practiceData = getPracticeDataInRandomIndexArray(m_iCurQuestionIndex);
        practiceData.iMyAnswer = 3;
        if (m_iCorrectOptionIndex == 2) {
            m_iAnswerCorrectCount++;
            setCorrectOption3(1);
            if (m_arrayCorrectStatus.size() <= m_iCurQuestionIndex) {
                m_arrayCorrectStatus.add(1);
            }
        } else {
            imgOption3.setImageResource(R.drawable.wrong_option);
            imgOption3.setVisibility( View.VISIBLE );
            setCorrectOption(1);
            if (m_arrayCorrectStatus.size() <= m_iCurQuestionIndex) {
                m_arrayCorrectStatus.add(0);
            }
        }
    }

    protected void clickFinish() {
        // Switches back to the settings panel without changing any test data.
        settingView.setVisibility( View.VISIBLE );
        practiceView.setVisibility( View.GONE);
        resultView.setVisibility(View.GONE);
    }

    protected void clickPracticeWrong() {
        // Builds a run from the wrong items. Once the memorize update has run, every wrong item
        // has been moved into m_arrayUnMemorizedPractice, so only that list is searched, matching
        // by practice number and copying each item found.
        Utilities myUtilities = new Utilities();
        List<PracticeData> arrayMemorizedWord = new ArrayList<PracticeData>();
        List<PracticeData> arrayUnMemorizedWord = new ArrayList<PracticeData>();
        int iWordIndex;

        for (iWordIndex = 0; iWordIndex < m_arrayWrongPractice.size(); iWordIndex++) {
            int iQuestionNumber = m_arrayWrongPractice.get(iWordIndex);
            int i = 0;
            for (i = 0; i < m_arrayUnMemorizedPractice.size(); i++) {
                PracticeData practiceData = m_arrayUnMemorizedPractice.get(i);
                if (practiceData.iPracticeNumber == iQuestionNumber) {
                    PracticeData practiceData2 = new PracticeData();
                    practiceData2.duplicateFromPracticeData(practiceData);
                    arrayUnMemorizedWord.add(practiceData2);
                    break;
                }
            }
        }

        int iTotalWrongWords = arrayMemorizedWord.size() + arrayUnMemorizedWord.size();
        if (iTotalWrongWords > 0) {
            // Range 3 draws from the unmemorized copies, and the requested count equals the number
            // of copies, so all of them are asked for.
            m_iTotalQuestion = myUtilities.prepareSentencesForPractice(saveActivity, 3, arrayMemorizedWord, arrayUnMemorizedWord, m_arrayRandomWordIndex, m_arrayMemorizeStatus, iTotalWrongWords);

            // Remap m_arrayRandomWordIndex to entries of m_arrayUnMemorizedPractice
            for (iWordIndex = 0; iWordIndex < m_arrayRandomWordIndex.size(); iWordIndex++) {
                int iWordIndex2 = m_arrayRandomWordIndex.get(iWordIndex);

                int i;
                if (m_arrayMemorizeStatus.get(iWordIndex) == 1) {
                    continue;
                }
                PracticeData practiceData = arrayUnMemorizedWord.get(iWordIndex2);
                int iQuestionNumber = practiceData.iPracticeNumber;
                for (i = 0; i < m_arrayUnMemorizedPractice.size(); i++) {
                    PracticeData practiceData2 = m_arrayUnMemorizedPractice.get(i);
                    if (practiceData2.iPracticeNumber == iQuestionNumber) {
                        m_arrayRandomWordIndex.set(iWordIndex, i);
                        break;
                    }
                }
                // An item without a match is dropped from both parallel lists, and the index steps
                // back so that the entry shifted into this slot is checked next.
                if (i >= m_arrayUnMemorizedPractice.size()) {
                    m_arrayRandomWordIndex.remove(iWordIndex);
                    m_arrayMemorizeStatus.remove(iWordIndex);
                    iWordIndex--;
                }
            }
        }

        // The run starts only if at least one item remains; otherwise the result panel stays.
        if (m_arrayRandomWordIndex.size() > 0) {
            m_bTestFromPracticingWrongItem = true;
            resultView.setVisibility(View.GONE);
            StartPractice();
        }
    }

    protected void clickDetail() {
        // Passes the wrong practice numbers joined by semicolons, for example 12;45;7, under
        // PracticeNumbers.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        DontKnowDetailFragment newFragment = DontKnowDetailFragment.newInstance();
        String sWordNumbers = "";
        for (int i = 0; i < m_arrayWrongPractice.size(); i++) {
            if (sWordNumbers.length() > 0) {
                sWordNumbers += ";";
            }
            String ss = String.format("%d", m_arrayWrongPractice.get(i));
            sWordNumbers += ss;
        }
        Bundle bundle = new Bundle();
        bundle.putString("PracticeNumbers", sWordNumbers);
        newFragment.setArguments(bundle);
        newFragment.show(ft, "dialog");
    }

    /**
     * Moves every item whose score differs from its status at test time into the other list,
     * working from the snapshot taken in showResult.
     */
    private void rearrangeSentencesInMemorizeCategory() {
        // Sort the tested positions by their word index, from small to large
        List<Integer> arraySortIndex = new ArrayList<>();
        int iTotalWords = m_arraySaveRandomWordIndex.size();
        for (int i = 0; i < iTotalWords; i++) {
            arraySortIndex.add(i);
        }

        // Exchange sort of positions by word index; saved indexes 5, 2 and 9 give the order 1, 0,
        // 2. Indexes from both lists are sorted together, so each list is also walked from high to
        // low in the loop below.
        for (int i = 0; i < iTotalWords - 1; i++) {
            int index = arraySortIndex.get(i);
            int iWordIndex = m_arraySaveRandomWordIndex.get(index);
            for (int j = i + 1; j < iTotalWords; j++) {
                int index2 = arraySortIndex.get(j);
                int iWordIndex2 = m_arraySaveRandomWordIndex.get(index2);
                if (iWordIndex2 < iWordIndex) {
                    arraySortIndex.set(i, index2);
                    arraySortIndex.set(j, index);
                    index = index2;
                    iWordIndex = iWordIndex2;
                }
            }
        }

        // Move changed items from the largest index down, so earlier indexes stay valid
        int iWordIndex;
        PracticeData practiceData2;
        PracticeData practiceData;
        for (int i = iTotalWords - 1; i >= 0; i--) {
            int index = arraySortIndex.get(i);
            // Positions after the point where End was pressed have no score and are skipped.
            if (index >= m_arrayCorrectStatus.size()) {
                continue;
            }
            int iCorrectStatus = m_arrayCorrectStatus.get(index);
            int iOldMemorizeStatus = m_arraySaveMemorizeStatus.get(index);
            if (iCorrectStatus != iOldMemorizeStatus) {
                iWordIndex = m_arraySaveRandomWordIndex.get(index);
                if (iOldMemorizeStatus != 0) {
                    practiceData2 = m_arrayMemorizedPractice.get(iWordIndex);
                } else {
                    practiceData2 = m_arrayUnMemorizedPractice.get(iWordIndex);
                }
                // A copy is appended to the end of the other list, which leaves every lower index
                // there unchanged, and the original is then removed from its list.
                practiceData = new PracticeData();
                practiceData.duplicateFromPracticeData(practiceData2);

                if (iCorrectStatus == 1) {
                    m_arrayMemorizedPractice.add(practiceData);
                    m_arrayUnMemorizedPractice.remove(iWordIndex);
                } else {
                    m_arrayUnMemorizedPractice.add(practiceData);
                    m_arrayMemorizedPractice.remove(iWordIndex);
                }
            }
        }
    }

    /**
     * Resets the scoring state for a new run and posts delayedStart after 1 ms, so the first
     * question is set on a later pass of the message loop. Read times is set to 0, and the pause
     * button is shown only when there is a time limit.
     */
    private void StartPractice() {
        m_iReadWordTimes = 0;

        if (Utilities.m_iAnswerFlashTime == 1) {
            minimumTimeToKeepAnswer = 1.0f;
        } else {
            minimumTimeToKeepAnswer = 2.5f;
        }

        // Cleared here so that each question's score lands at its own index, starting from 0.
        m_arrayCorrectStatus.clear();

        if (m_iAnswerTime > 0) {
            btnPause.setVisibility(View.VISIBLE);
        } else {
            btnPause.setVisibility(View.INVISIBLE);
        }
        m_iCurQuestionIndex = 0;
        m_iAnswerCorrectCount = 0;

        if (delayedStartTimerHandler != null) {
            delayedStartTimerHandler.removeCallbacks(delayedStart);
            delayedStartTimerHandler = null;
        }
        delayedStartTimerHandler = new Handler();
        delayedStartTimerHandler.postDelayed(delayedStart, 1);
    }
}
