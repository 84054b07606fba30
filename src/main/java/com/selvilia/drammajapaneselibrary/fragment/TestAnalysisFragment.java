/*
 * Shows the answer analysis of practice questions in a dialog, one question at a time. The
 * arguments give a starting index, a semicolon-separated list of question numbers and a
 * ResultReceiver. Each page is built as HTML from asset templates, DataAccess records and the
 * user's answers in Utilities.m_arrayUserData, then loaded into a GestureWebView. The Prev and
 * Next buttons and swipe messages from the web view move the index. On destroy the final index is
 * sent back through the receiver. Phones get a full-screen theme and a fitted layout in
 * onCreateView; tablets get a fixed-size centred window on resume and on configuration changes.
 */
package com.selvilia.drammajapaneselibrary.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.os.ResultReceiver;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvilia.drammajapaneselibrary.R;
import com.selvilia.drammajapaneselibrary.Utilities;
import com.selvilia.drammajapaneselibrary.data.PracticeData;
import com.selvilia.drammajapaneselibrary.data.PracticeUserData;
import com.selvilia.drammajapaneselibrary.data.SubCategory;
import com.selvilia.drammajapaneselibrary.tool.DataAccess;
import com.selvilia.oteklibrary2.GestureWebView;
import com.selvilia.oteklibrary2.OtekJapaneseLib;
import com.selvilia.oteklibrary2.OtekLib;

public class TestAnalysisFragment extends DialogFragment {
    public Fragment testFragment;

    /**
     * Passed to Utilities.CreateHtmlHead as the left and top content margins of every page.
     */
    int kWebContentLeftMargin = 6, kWebContentTopMargin = 12;
    GestureWebView analysisWebView;
    Context saveActivity = null;

    Button btnBack, btnPrev, btnNext;
    TextView labelQuestionNumber;

    /**
     * Page width in dp handed to CreateHtmlHead. setMainLayout sets it on phones (the screen
     * width, capped at 400) and setDialogSize sets it on tablets (560).
     */
    int m_iMainLayoutWidth;

    /**
     * m_sPracticeNumbers holds question numbers joined by ";", and m_arrayPracticeNumber is the
     * split result. m_iCurIndex is a position in that array, not a question number.
     */
    String m_sPracticeNumbers = "", m_arrayPracticeNumber[];
    int m_iCurIndex;
    /**
     * One instance is reused for every page: readPracticeData refills it, then the user-answer
     * fields are overwritten from Utilities.m_arrayUserData.
     */
    PracticeData m_curPracticeData = new PracticeData();

    /**
     * Taken from the "Receiver" argument; onDestroy sends result code 1 to it with the current
     * index.
     */
    ResultReceiver resultReceiver;

    // Save the context
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        saveActivity = context;
    }

    public static TestAnalysisFragment newInstance() {
        TestAnalysisFragment fragment = new TestAnalysisFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The given fragment is stored in the public field directly, not in the arguments bundle.
     */
    public static TestAnalysisFragment newInstance(final Fragment testFragment) {
        TestAnalysisFragment fragment = new TestAnalysisFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.testFragment = testFragment;

        return fragment;
    }

    public TestAnalysisFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only phones switch to the full-screen theme; tablets keep the default dialog style and
        // are sized later in setDialogSize.
        if (!Utilities.isPad) {
            // Put the dialog's width to full screen
            setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_test_analysis, container, false);

        // Remove title bar
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // From Android 5.0 (API 21) - set the status bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The status bar colour set on the next call is only drawn when the window has this
            // flag.
            getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getDialog().getWindow()
                    .setStatusBarColor(ContextCompat.getColor(saveActivity, R.color.top_bar_background));
        }

        // Reads the keys "iCurIndex", "PracticeNumbers" and "Receiver". newInstance stores an
        // empty bundle, so the caller has to add these before the dialog is shown. A missing
        // "iCurIndex" reads as 0.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            m_iCurIndex = bundle.getInt("iCurIndex");
            m_sPracticeNumbers = bundle.getString("PracticeNumbers");
            resultReceiver = bundle.getParcelable("Receiver");
        }

        // On phones the layout is fitted assuming a navigation bar and no tab bar.
        if (!Utilities.isPad) {
            setMainLayout(view, true, false);
        }

        // Split the list of question numbers
        m_arrayPracticeNumber = OtekLib.OtekStringSplit(m_sPracticeNumbers, ";");

        // Order matters here: initViewStatus needs the views from findViews and the split number
        // array above, and the listeners need the buttons to exist.
        findViews(view);
        setListener();
        initViewStatus();

        return view;
    }

    /**
     * The web view posts swipe messages here. arg1 == 1 (swipe left) goes to the next question,
     * arg1 == 2 (swipe right) goes to the previous one, and any other value is ignored.
     */
    @SuppressLint("HandlerLeak")
    Handler swipeHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.arg1 == 1) {
                swipeLeft();
            } else if (msg.arg1 == 2) {
                swipeRight();
            }
        }
    };

    // Fit the main layout on phones
    private void setMainLayout(View savedView, boolean bNavigationBarExist, boolean bTabBarExist) {
        OtekLib myLib = new OtekLib(getActivity());

        LinearLayout layoutBackground = (LinearLayout) savedView.findViewById(R.id.layoutBackground);

        // Everything is worked in dp. Pixel dimensions are turned into dp by dividing by density;
        // for example, a 96 px navigation bar at density 2 counts as 48 dp.
        Point screenSize = OtekLib.getScreenSizeInDp(getActivity());
        float density  = saveActivity.getResources().getDisplayMetrics().density;

        int iNavigationBarHeight = 0, iTabBarHeight = 0;

        if (bNavigationBarExist) {
            iNavigationBarHeight = (int) (saveActivity.getResources().getDimensionPixelSize(R.dimen.NavigationBarHeight) / density);
        }
        if (bTabBarExist) {
            iTabBarHeight = Utilities.m_iTabHeightInDp;
        }

        int iBackgroundViewTopMargin = (int) (saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonIndexBackgroundViewTopMargin) / density);

        // First fit the width
        Point mainLayoutSize = new Point();
        LinearLayout.LayoutParams framelp = (LinearLayout.LayoutParams) layoutBackground.getLayoutParams();
        mainLayoutSize.x = screenSize.x;
        // The height is what is left after subtracting the tab bar, the top margin, the status bar
        // and the navigation bar. It is used only to test against the maximum; below the maximum
        // the layout height is left unchanged.
        mainLayoutSize.y = screenSize.y - iTabBarHeight - iBackgroundViewTopMargin - Utilities.m_iStatusBarInDp - iNavigationBarHeight;

        // If the screen size is larger than the maximum, set the scroll view to the maximum width
        if (screenSize.x > 400) {
            framelp.width = OtekLib.convDpToPx(saveActivity, 400.0F);
            mainLayoutSize.x = 400;
        }
        // If the screen size is larger than the maximum, set the scroll view to the maximum height
        if (mainLayoutSize.y > Utilities.kMaxLessonIndexBackgroundViewHeight) {
            framelp.height = OtekLib.convDpToPx(saveActivity, Utilities.kMaxLessonIndexBackgroundViewHeight);
            mainLayoutSize.y = Utilities.kMaxLessonIndexBackgroundViewHeight;
        }

        // m_iMainLayoutWidth is set from the capped width after the parameters are applied.
        layoutBackground.setLayoutParams(framelp);

        // After set the layout, get the page width
        m_iMainLayoutWidth = mainLayoutSize.x;
    }

    protected void findViews(View view) {
        // The display density is read here so the web view can scale its swipe detection.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        btnBack = (Button) view.findViewById(R.id.btnBack);
        btnPrev = (Button) view.findViewById(R.id.BtnPrev);
        btnNext = (Button) view.findViewById(R.id.BtnNext);
        analysisWebView = (GestureWebView) view.findViewById(R.id.analysisWebView);
        analysisWebView.setSwipeHandler(swipeHandler, metrics.density);

        labelQuestionNumber = (TextView) view.findViewById(R.id.labelQuestionNumber);
    }

    protected void setListener() {
        btnBack.setOnClickListener(clickBack);
        btnPrev.setOnClickListener(clickPrev);
        btnNext.setOnClickListener(clickNext);
    }

    private void swipeLeft() {
        doClickNext();
    }

    private void swipeRight() {
        doClickPrev();
    }

    /**
     * An index outside the list shows nothing: the page, the label and the button states stay as
     * inflated.
     */
    protected void initViewStatus() {
        if (m_iCurIndex >= 0 && m_iCurIndex < m_arrayPracticeNumber.length)
            showWordDetail(m_iCurIndex);
    }

    /**
     * Tablets only. The window is 560 dp wide and its height is the screen height in pixels minus
     * 40 dp, centred. The page width is set to 560 for the pages built after this.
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
                int width;

                width = 560;

                window.setLayout(OtekLib.convDpToPx(saveActivity, width), size.y - OtekLib.convDpToPx(saveActivity, 40));
                window.setGravity(Gravity.CENTER);

                m_iMainLayoutWidth = width;
            }
        }
    }

    @Override
    public void onDestroy() {
        // The index is returned under "CurIndex", which differs from the "iCurIndex" key used in
        // the arguments. It runs on every destroy, including after Back dismisses the dialog.
        Bundle bundle = new Bundle();
        bundle.putInt("CurIndex", m_iCurIndex);
        resultReceiver.send(1, bundle);

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume and onConfigurationChanged both reapply the tablet size, so the window keeps
        // its size after a rotation.
        setDialogSize();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        setDialogSize();
    }

    private View.OnClickListener clickBack = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dismissing leads to onDestroy, which reports the current index to the receiver.
            getDialog().dismiss();
        }
    };

    /**
     * Both moves are clamped: with 5 questions, Prev at index 0 and Next at index 4 do nothing.
     * The same methods serve both the buttons and the swipes.
     */
    public void doClickPrev() {
        if (m_iCurIndex > 0) {
            m_iCurIndex--;
            showWordDetail(m_iCurIndex);
        }
    }

    public void doClickNext() {
        if (m_iCurIndex < m_arrayPracticeNumber.length - 1) {
            m_iCurIndex++;
            showWordDetail(m_iCurIndex);
        }
    }

    private View.OnClickListener clickPrev = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            doClickPrev();
        }
    };

    private View.OnClickListener clickNext = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            doClickNext();
        }
    };

    /**
     * The index is used twice: to pick the question number from m_arrayPracticeNumber and to pick
     * the user's answers from Utilities.m_arrayUserData at the same position. This means both
     * lists must be in the same order.
     */
    protected void showWordDetail(int iCurIndex) {
        // Find the data of the word at index

        int iQuestionNumber = Integer.parseInt(m_arrayPracticeNumber[iCurIndex]);
        DataAccess myDataAccess = new DataAccess(saveActivity);
        myDataAccess.readPracticeData(iQuestionNumber, m_curPracticeData);

        // Replace the user setting from the array list
        PracticeUserData userData = Utilities.m_arrayUserData.get(iCurIndex);
        m_curPracticeData.sRandomizedOptionIndexes = userData.sRandomizedOptionIndexes;
        m_curPracticeData.iRandomizedAnswer = userData.iRandomizedAnswer;
        m_curPracticeData.iMyAnswer = userData.iMyAnswer;

        // An empty randomized order falls back to "1||2||3||4", which shows the four options in
        // their stored order.
        if (m_curPracticeData.sRandomizedOptionIndexes.length() <= 0) {
            m_curPracticeData.sRandomizedOptionIndexes = "1||2||3||4";
        }

        int webViewWidth = 320, webViewHeight = 640;

        // Prepare the content on web view 1
        String sWebContent = "";

        sWebContent = prepareAnalysisWebContent(m_curPracticeData, webViewWidth, webViewHeight);

        // Load the HTML to the web view
        String sHtml = Utilities.CreateHtmlHead(saveActivity, m_iMainLayoutWidth, -1, Utilities.m_iFontSize, kWebContentLeftMargin, kWebContentTopMargin, 12, "dictionary_bkground.png", "contentstyle", "templates/testresult-header-template.htm");
        // The page is the template head followed by the analysis content, then the body and html
        // tags are closed.
        sHtml += sWebContent;

        sHtml += "</body>\n" + "</html>";

        // With the asset base URL, relative references in the HTML, such as the background image
        // named in the head, resolve to files in the app's assets.
        analysisWebView.loadDataWithBaseURL("file:///android_asset/", sHtml, "text/html", "utf-8", null);

        // The label is 1-based; for example, index 2 of 5 questions shows "3/5".
        labelQuestionNumber.setText(String.format("%d/%d", m_iCurIndex + 1, m_arrayPracticeNumber.length));

        // The buttons are disabled at the ends of the list, matching the bounds checked in
        // doClickPrev and doClickNext.
        if (m_iCurIndex > 0) {
            btnPrev.setEnabled(true);
        }
        else {
            btnPrev.setEnabled(false);
        }

        if (m_iCurIndex < m_arrayPracticeNumber.length - 1) {
            btnNext.setEnabled(true);
        }
        else {
            btnNext.setEnabled(false);
        }
    }

    // Create all HTML content for a question
    protected String prepareAnalysisWebContent(PracticeData practiceData, int iWebViewWidth, int iWebViewHeight) {
        // Fills the placeholders of the answer-analysis template one by one with String.replace,
        // which replaces every occurrence of each placeholder.
        String sHtml;

        OtekLib.getScreenSizeInDp(saveActivity);

        OtekJapaneseLib japaneseLib = new OtekJapaneseLib();
        OtekLib myOtekLib = new OtekLib(saveActivity);
        Utilities myUtilities = new Utilities();

        StringBuilder sWebContent = new StringBuilder();

        // Main frame
        String sTemplate = OtekLib.getTextFromFileInResource("templates/answer-analysis-template.htm", saveActivity);

        // No bookmark in the analysis
        String sLine = "";
        sHtml = sTemplate.replace("%bookmark", sLine);

        // Chinese type 3 uses the "_cn" variant of the see-analysis image.
        if (Utilities.m_iChineseType == 3) {
            sHtml = sHtml.replace("%seeanalysisimage", "seeaudiotext_cn.png");
        }
        else {
            sHtml = sHtml.replace("%seeanalysisimage", "seeaudiotext.png");
        }

        // Prepare the text
        sHtml = sHtml.replace("%title", saveActivity.getString(R.string.QuestionAnalysisKey));
        sHtml = sHtml.replace("%levelnumber", String.valueOf(practiceData.iMainCategory));

        String sAnswer;

        // An iRandomizedAnswer of 0 means no randomized answer was stored, so the correct answer
        // comes from iCorrectAnswer. Both numbers and iMyAnswer are turned into option letters.
        if (practiceData.iRandomizedAnswer == 0)
            sAnswer = Utilities.answerNumberToLetter(String.valueOf(practiceData.iCorrectAnswer), true);
        else
            sAnswer = Utilities.answerNumberToLetter(String.valueOf(practiceData.iRandomizedAnswer), true);

        sHtml = sHtml.replace("%answer", sAnswer);

        sAnswer = Utilities.answerNumberToLetter(String.valueOf(practiceData.iMyAnswer), true);
        sHtml = sHtml.replace("%myanswer", sAnswer);

        // Prepare the question paragraph
        String[] listSentence = OtekLib.OtekStringSplit(practiceData.sDialog, "||");

        // Sentence template
        String sSentenceLine;
        // sDialog holds lines separated by "||", and each line is a speaker and a sentence
        // separated by "##"; for example, "A##text1||B##text2" gives two table rows.
        String sSubTemplate = OtekLib.getTextFromFileInResource("templates/practice-sentence-template.htm", saveActivity);
        StringBuilder sSubWebContent = new StringBuilder();
        String sSubHtml;

        // Output the table tag
        sSubWebContent.append("<table width=\"100%\" class=\"question_table\">\n");

        for (int sentIndex = 0; sentIndex < listSentence.length; sentIndex++) {
            sSentenceLine = listSentence[sentIndex];

            // Split it to separated parts
            String[] listItem = OtekLib.OtekStringSplit(sSentenceLine, "##");

            String sSpeaker = listItem[0];
            String sSentence = listItem[1];

            // Only the sentence goes through processSpacialCharacters; the speaker is inserted as
            // it is.
            sSentence = myUtilities.processSpacialCharacters(sSentence);

            // Prepare HTML for this line
            sSubHtml = sSubTemplate.replace("%speaker", sSpeaker);
            sSubHtml = sSubHtml.replace("%sentence", sSentence);
            sSubWebContent.append(sSubHtml);
        }

        sSubWebContent.append("</table>\n");

        // The whole dialog, as a single table, goes into %question.
        sHtml = sHtml.replace("%question", sSubWebContent.toString());

        // Get the details of this category
        DataAccess myDataAccess = new DataAccess(saveActivity);
        SubCategory subCategory = new SubCategory();
        // The subcategory is read with the current Chinese type, and that type also picks the name
        // below: 0 uses the traditional name, any other value the simplified one.
        myDataAccess.readSubCategoryData(practiceData.iSubCategory, subCategory, Utilities.m_iChineseType);

        // Display the subcategory name with Ruby
        sLine = japaneseLib.setRubyTagToJapaneseText(subCategory.get_sJpnName(), "<H>", "</H>", "CAT1", "RTWORD", true);
        sHtml = sHtml.replace("%jpnname", sLine);

        if (Utilities.m_iChineseType == 0) {
            sHtml = sHtml.replace("%chiname", subCategory.get_sTChName());
        }
        else {
            sHtml = sHtml.replace("%chiname", subCategory.get_sSChName());
        }

        sHtml = sHtml.replace("%explain", subCategory.m_sExplain);

        // Process all options
        String arrayRandomizedOptionIndex[] = OtekLib.OtekStringSplit(practiceData.sRandomizedOptionIndexes, "||");
        String arrayOption[] = OtekLib.OtekStringSplit(practiceData.sOptions, "||");
        String sOption;
        int iOptionIdx;

        for (int i = 0; i < arrayRandomizedOptionIndex.length; i++) {
            iOptionIdx = Integer.parseInt(arrayRandomizedOptionIndex[i]);
            sOption = arrayOption[iOptionIdx - 1];

            // Only the first four positions have a placeholder; any later entries are read but not
            // placed.
            switch (i) {
                case 0:
                    sHtml = sHtml.replace("%option1", sOption);
                    break;
                case 1:
                    sHtml = sHtml.replace("%option2", sOption);
                    break;
                case 2:
                    sHtml = sHtml.replace("%option3", sOption);
                    break;
                case 3:
                    sHtml = sHtml.replace("%option4", sOption);
                    break;
            }
        }

        // Display the category name
        if (practiceData.iMainCategory > 0) {
            sAnswer = myUtilities.getCategoryName(practiceData.iMainCategory);
        }
        else {
            sAnswer = getString(R.string.AllCategoryKey);
        }

        sHtml = sHtml.replace("%category", sAnswer);

        // The finished template text is the whole result; the StringBuilder holds only this one
        // string.
        sWebContent.append(sHtml);

        return sWebContent.toString();
    }
}
