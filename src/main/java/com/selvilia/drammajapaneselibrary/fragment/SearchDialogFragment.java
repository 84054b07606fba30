/*
 * Shows a search dialog where the user types a keyword, searches stored records in one of two
 * languages through DataAccess, and lists the matches with the keyword highlighted. A
 * recent-search list is kept for each language in the "AppPrefsFile" preferences as one
 * ";;"-joined string, and the dialog shows either that list or the results list. searchRecord
 * fills the parallel arrays and listViewItems, and those row indices are later used to find the
 * record key when a row is tapped. Reopening the dialog restores the last keyword, the selected
 * row and the scroll position saved by onStop. Picking a row sends the record's position to the
 * caller through a ResultReceiver with code 1, or offers a purchase (code 3) for locked subgroups.
 */
package com.selvilia.drammajapaneselibrary.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selvilia.drammajapaneselibrary.Constants;
import com.selvilia.drammajapaneselibrary.R;
import com.selvilia.drammajapaneselibrary.Utilities;
import com.selvilia.drammajapaneselibrary.data.ContentCategory;
import com.selvilia.drammajapaneselibrary.tool.DataAccess;
import com.selvilia.oteklibrary2.OtekLib;
import com.selvilia.oteklibrary2.list.MySimpleListAdapter;
import com.selvilia.oteklibrary2.segmented.SegmentedRadioGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SearchDialogFragment extends DialogFragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private final String kIndicatorColumnWidth = "8";		// the view width of the indicator column
    private final String kBottomTemplateImageWidth = "40";	// the width of the bottomTemplate image if any
    /**
     * Upper bound on the recent-search list, enforced in searchRecord before each new keyword is
     * inserted.
     */
    private final int kMaxRecentSearchToSave = 10;
    private final int kSentenceCountToAddTopBottomLink = 3 * 5;

    Context saveActivity = null;
    ResultReceiver resultReceiver;

    int m_iMainLayoutWidth;

    int m_iCurMainCategory = 0;
    int m_iCurMainCatIndex = 0;
    int m_iCurLessonType = 0;

    /**
     * Result row the user last tapped, or -1 for none; onStop saves it and onCreateView restores
     * it after re-running the last search.
     */
    int m_nNextReadIndex = -1;
    int m_iCurSentIndex;
    int m_iCurSelectedRow;
    int m_iSelectedRow = -1;

    /**
     * While true, the focus listener does not switch to the recent-search view, so text set by the
     * program keeps the results visible; delayedClearSetEditorFlag resets it.
     */
    boolean m_bSetEditTextByProgram = false;
    boolean bInEditing = false;             // editing the text field

    /**
     * Becomes true only after onCreateView has loaded the recent list once, so the check() calls
     * made during setup do not reload it a second time through changeLangType.
     */
    boolean m_bInitialized = false;
    int m_nSearchLangType;  // 0: main language, 1: secondary language

    String m_sVocabularyWebContentBody = "";
    String m_sKeyTermWebContentBody = "";
    String m_sConversationWebContentBody = "";
    String m_sUsefulExpressionWebContentBody = "";
    String m_sUsefulInformationWebContentBody = "";
    String m_sCurReadVoiceID = "";

    // layout components
    Button btnBack;
    Button btnFind;
    Button btnClear;

    LinearLayout layoutRecentSearch;

    SegmentedRadioGroup langTypeSegment;
    EditText editInputWord;

    ListView listViewRecentSearch;
    MySimpleListAdapter listItemAdapterRecentSearch;
    /**
     * Recent keywords, each a map with the single key "title", newest at index 0.
     */
    ArrayList<Map<String, String>> listViewItems_RecentSearch = new ArrayList<Map<String, String>>();

    ListView myListView;
    MySimpleListAdapter listItemAdapter;
    /**
     * Result rows keyed "original" and "translation"; row i matches entry i of arrayKey,
     * arrayLanguage1 and arrayLanguage2.
     */
    ArrayList<Map<String, String>> listViewItems = new ArrayList<Map<String, String>>();
    /**
     * Filled by DataAccess.getDataContainKeyword; each key is a "^"-separated string that
     * ReturnToCallerRunnable splits into six integers.
     */
    ArrayList<String> arrayKey = new ArrayList<String>();
    ArrayList<String> arrayLanguage1 = new ArrayList<String>();
    ArrayList<String> arrayLanguage2 = new ArrayList<String>();

    TextView labelEmptyContent;

    int m_iLastScrollPosition;

    /**
     * Posted one second after onCreateView so that focus events caused by restoring the last
     * keyword have passed before user focus is handled again.
     */
    private Runnable delayedClearSetEditorFlag = new Runnable() {
        @Override
        public void run() {
            m_bSetEditTextByProgram = false;
        }
    };

    private String mParam1;
    private String mParam2;

    /**
     * Language code passed to DataAccess: 2 or 3 for the main language depending on
     * Utilities.m_iTransLanguage, 4 for the secondary one.
     */
    int m_iSearchLang;

    public SearchDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Only param1 and param2 are stored here; onCreateView reads a ResultReceiver under "Receiver"
     * from the same arguments bundle, so a caller that wants results must add it there.
     */
    public static SearchDialogFragment newInstance(String param1, String param2) {
        SearchDialogFragment fragment = new SearchDialogFragment();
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
        // Kept as the context for preferences, system services, adapters and alerts in every later
        // callback, so it has to be set before onCreateView runs.
        saveActivity = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_dialog, container, false);

        // Window features must be requested before the dialog window receives its content, so the
        // title bar is removed here rather than after the view is shown.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // If no receiver is supplied, row picks and purchase choices still dismiss the dialog,
            // but nothing is sent.
            resultReceiver = bundle.getParcelable("Receiver");
        }

        // Views must be bound before listeners are attached and before the preference restore
        // below touches them.
        findViews(view);
        setListeners();

        // set display language between Japanese and Chinese
        SharedPreferences settings = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);

        // show recent search words

        m_nSearchLangType = settings.getInt("RecentSearchLang", 0);
        // check() fires changeLangType, which sets m_nSearchLangType again but does not reload,
        // because m_bInitialized is still false; the explicit doChangeLangType call then loads the
        // list once.
        if (m_nSearchLangType == 0) {
            langTypeSegment.check(R.id.btnLanguage1);
        } else {
            langTypeSegment.check(R.id.btnLanguage2);
        }
        doChangeLangType(m_nSearchLangType);

        m_bInitialized = true;
        String sLastSearchKeyword = settings.getString("LastSearchKeyword", "");
        if (sLastSearchKeyword.length() > 0) {
            // Set before setText so that any focus change caused by the restore does not hide the
            // results that searchRecord is about to show.
            m_bSetEditTextByProgram = true;
            editInputWord.setText(sLastSearchKeyword);
            // bShowMessage is false so no "not found" alert appears on open; if the saved keyword
            // now finds nothing, the results list is simply empty.
            searchRecord(sLastSearchKeyword, false);
            int iLastSelectedRow = settings.getInt("LastSearchResultSelectedRow", -1);
            // Assigned after searchRecord because a successful search resets m_iSelectedRow to -1.
            m_iSelectedRow = iLastSelectedRow;
            if (iLastSelectedRow >= 0) {
                setListSelection(iLastSelectedRow);
            } else {
                if (listViewItems.size() > 0) {
                    int iLastFirstVisibleRow = settings.getInt("LastSearchFirstVisibleRow", -1);
                    if (iLastFirstVisibleRow != -1) {
                        // Only used when no row was selected; a saved first-visible row of -1
                        // means onStop found no results to scroll. The 500 ms delay gives the new
                        // adapter time to lay out.
                        ScrollToItemRunnable delayedScrollToItem = new ScrollToItemRunnable(iLastFirstVisibleRow, false);
                        Handler handler = new Handler();
                        handler.postDelayed(delayedScrollToItem, 500);
                    }
                }
            }
        }

        Handler delayedClearSetEditorFlagHandler = new Handler();
        delayedClearSetEditorFlagHandler.postDelayed(delayedClearSetEditorFlag, 1000);

        return view;
    }


    private void findViews(View view) {
        btnBack = (Button) view.findViewById(R.id.btnBack);
        btnFind = (Button) view.findViewById(R.id.btnFind);
        btnClear = (Button) view.findViewById(R.id.btnClear);

        layoutRecentSearch = (LinearLayout) view.findViewById(R.id.layoutRecentSearch);
        langTypeSegment = (SegmentedRadioGroup) view.findViewById(R.id.langTypeSegment);
        listViewRecentSearch = (ListView) view.findViewById(R.id.listViewRecentSearch);

        myListView = (ListView) view.findViewById(R.id.myListView);
        editInputWord = (EditText) view.findViewById(R.id.editInputWord);
    }

    private void setListeners() {
        langTypeSegment.setOnCheckedChangeListener(changeLangType);
        editInputWord.setOnClickListener(clickInputWord);
        editInputWord.setOnKeyListener(onSoftKeyboardDonePress);
        editInputWord.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Code to run when editText obtains focus
                    if (!m_bSetEditTextByProgram)
                        searchBarTextDidBeginEditing();
                }
            }
        });

        btnBack.setOnClickListener(clickBack);
        btnFind.setOnClickListener(clickFind);
        btnClear.setOnClickListener(clickClear);

        listViewRecentSearch.setOnItemClickListener(didSelectRowAtIndexPath_RecentSearch);

        myListView.setOnItemClickListener(didSelectRowAtIndexPath);
    }

    @Override
    public void onStop() {
        // Stays -1 when there are no results, which onCreateView reads as "nothing to scroll to".
        int iLastFirstVisibleRow = -1;
        if (listViewItems.size() > 0) {
            iLastFirstVisibleRow = myListView.getFirstVisiblePosition();
        }
        // save current settings
        SharedPreferences settings = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("LastSearchResultSelectedRow", m_iSelectedRow);
        editor.putInt("LastSearchFirstVisibleRow", iLastFirstVisibleRow);
        editor.putInt("RecentSearchLang", m_nSearchLangType);
        // LastSearchKeyword is not written here; searchRecord stores it only when a search finds
        // records.
        editor.commit();

        super.onStop();
    }

    @Override
    public void onResume() {
        // for the dialog size
        super.onResume();
        setDialogSize();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setDialogSize();
    }

    /**
     * Width is fixed at 590 dp; height is the screen height in dp minus 40, capped at 640. For
     * example, an 800 dp screen gives 760 and is capped to 640, while a 600 dp screen gives 560.
     */
    private void setDialogSize() {
        final DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) saveActivity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);

        Point size = new Point();
        display.getSize(size);

        Window window = getDialog().getWindow();
        if (window != null) {
            Point screenSize = OtekLib.getScreenSizeInDp(saveActivity);

            int height = screenSize.y - 40;
            if (height > 640)
                height = 640;

            window.setLayout(OtekLib.convDpToPx(saveActivity, 590), OtekLib.convDpToPx(saveActivity, height));
            window.setGravity(Gravity.CENTER);
        }
    }

    /**
     * Shows the recent keywords in place of the results; searchRecord switches back after a
     * successful search.
     */
    private void searchBarTextDidBeginEditing() {
        myListView.setVisibility(View.GONE);
        layoutRecentSearch.setVisibility(View.VISIBLE);
    }

    /**
     * Show the soft keyboard
     */
    private void showSoftKeyboard(EditText edit) {
        InputMethodManager imm = (InputMethodManager) saveActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(edit, 0);
    }

    /**
     * Static and called with the saved context, so it can close the keyboard from searchRecord
     * without needing an activity reference.
     */
    public static void hideSoftKeyboard2(Context activity, EditText edit) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(edit.getWindowToken(), 0);
    }

    // ******************************
    // action methods
    // ******************************
    private void doClickFind() {
        // An empty field does nothing; a non-empty one searches with the "not found" alert
        // enabled.
        String sWord = editInputWord.getText().toString();
        if (sWord.length() > 0) {
            searchRecord(sWord, true);
        }
    }

    // ******************************
    // private methods
    // ******************************
    private Runnable delayedSelectLesson = new Runnable() {
        public void run() {
            if (m_iCurSelectedRow >= 0)
                listItemAdapter.setSelectedPosition(m_iCurSelectedRow);
        }
    };

    /**
     * Returns true when records were found; on a miss it clears the results, optionally shows an
     * alert, and returns false, because bRecordsFound is never set.
     */
    private boolean searchRecord(String sKeyword, boolean bShowMessage) {
        String sByLang = "";
        boolean bRecordsFound = false;

        int iHighlightedViewIndex = -1;

        // Main language (type 0) highlights view index 1 and uses language 3 or 2, while the
        // secondary language highlights index 0 and uses language 4. Value 4 sets nothing here, so
        // m_iSearchLang keeps its previous value, sByLang stays empty and the highlight index
        // stays -1.
        switch (Utilities.m_iTransLanguage) {
            case 3:
                if (m_nSearchLangType == 0) {
                    m_iSearchLang = 3;
                    sByLang = getString(R.string.ChineseLangKey);
                    iHighlightedViewIndex = 1;
                } else {
                    m_iSearchLang = 4;
                    sByLang = getString(R.string.JapaneseLangKey);
                    iHighlightedViewIndex = 0;
                }
                break;
            case 4:
                break;
            default:
                if (m_nSearchLangType == 0) {
                    m_iSearchLang = 2;
                    sByLang = getString(R.string.ChineseLangKey);
                    iHighlightedViewIndex = 1;
                } else {
                    m_iSearchLang = 4;
                    sByLang = getString(R.string.JapaneseLangKey);
                    iHighlightedViewIndex = 0;
                }
                break;
        }
        DataAccess dataAccess = new DataAccess(saveActivity);

        int nVocabularyCountToFind = 150;
        // At most 150 matches are requested; the loop below reads entries 0 to iTotalFound-1 from
        // the arrays passed in, so they must hold at least that many entries.
        int iTotalFound = dataAccess.getDataContainKeyword(m_iSearchLang, sKeyword, nVocabularyCountToFind, arrayKey, arrayLanguage1, arrayLanguage2, Utilities.m_iTransLanguage);
        if (iTotalFound > 0) {
            // hide blank keyboard screen
            hideSoftKeyboard2(saveActivity, editInputWord);

            // save last search keyword
            int i;
            // Removes an earlier copy of the same keyword so that it moves to the top instead of
            // being listed twice. With ten entries that already include the keyword, removing the
            // copy leaves nine, so no other entry is dropped.
            for (i = 0; i < listViewItems_RecentSearch.size(); i++) {
                Map<String, String> item = listViewItems_RecentSearch.get(i);
                if (item.get("title").equals(sKeyword)) {
                    listViewItems_RecentSearch.remove(i);
                    break;
                }
            }

            // Drops the last (oldest) entry before the new keyword is inserted at index 0, so at
            // most kMaxRecentSearchToSave are kept.
            if (listViewItems_RecentSearch.size() >= kMaxRecentSearchToSave)
                listViewItems_RecentSearch.remove(listViewItems_RecentSearch.size() - 1);

            Map<String, String> item = new HashMap<String, String>();
            item.put("title", sKeyword);
            listViewItems_RecentSearch.add(0, item);

            setListContent_RecentSearch();

            // save the recent search words
            SharedPreferences settings = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
            // Each language keeps its own list under "RecentKeyWordLangIndex0" or
            // "RecentKeyWordLangIndex1"; doChangeLangType reads it back with the same key and
            // separator.
            String sKey = String.format("RecentKeyWordLangIndex%d", m_nSearchLangType);
            String sData = "";
            // Joins titles newest first with ";;", for example ["cat", "dog"] becomes "cat;;dog".
            for (i = 0; i < listViewItems_RecentSearch.size(); i++) {
                if (sData.length() > 0)
                    sData += ";;";
                item = listViewItems_RecentSearch.get(i);
                sData += item.get("title");
            }

            SharedPreferences.Editor editor = settings.edit();
            editor.putString(sKey, sData);
            editor.putString("LastSearchKeyword", sKeyword);
            editor.commit();

            listViewItems.clear();

            // The "original" column comes from arrayLanguage2 and the "translation" column from
            // arrayLanguage1, row by row.
            for (i = 0; i < iTotalFound; i++) {
                Map<String, String> item_Search = new HashMap<String, String>();
                item_Search.put("original", arrayLanguage2.get(i));
                item_Search.put("translation", arrayLanguage1.get(i));
                listViewItems.add(item_Search);
            }
            setListContent(iHighlightedViewIndex, sKeyword);

            layoutRecentSearch.setVisibility(View.GONE);
            myListView.setVisibility(View.VISIBLE);

            // A new result list invalidates any earlier selection, so the index saved by onStop
            // starts from none.
            m_iSelectedRow = -1;    // unselect any row
            return true;
        }
        // The adapter is rebuilt with an empty list, so earlier results disappear even when no
        // alert is shown.
        listViewItems.clear();
        setListContent(iHighlightedViewIndex, sKeyword);

        if (bShowMessage) {
            AlertDialog alertDialog = new AlertDialog.Builder(saveActivity).create();
            // The title is formatted with the searched language's name; in the branch that sets no
            // language, sByLang is an empty string.
            String ss = String.format(saveActivity.getString(R.string.SearchTitleKey), sByLang);
            alertDialog.setTitle(ss);

            alertDialog.setMessage(getString(R.string.SearchNotFoundKey));
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.OkKey),

                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }
            );

            alertDialog.show();
        }

        return bRecordsFound;
    }

    /**
     * Replaces the in-memory recent list with the stored one for the given language and rebuilds
     * its adapter, so switching the segment shows only that language's history.
     */
    private void doChangeLangType(int iSearchLangType) {

        // display recent search words
        SharedPreferences settings = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);

        String sKey = String.format("RecentKeyWordLangIndex%d", iSearchLangType);
        String sData = settings.getString(sKey, "");
        listViewItems_RecentSearch.clear();
        if (sData.length() > 0) {
            // An empty stored string skips the split, so the list stays empty and not a single
            // blank entry.
            String[] listItem = OtekLib.OtekStringSplit(sData, ";;");
            for (int i = 0; i < listItem.length; i++) {
                Map<String, String> item = new HashMap<String, String>();
                item.put("title", listItem[i]);
                listViewItems_RecentSearch.add(item);
            }
        }
        setListContent_RecentSearch();
    }

    /**
     * A new adapter is built on every call, which also discards any earlier selection in the
     * recent list.
     */
    private void setListContent_RecentSearch() {
        OtekLib.getScreenSizeInDp(saveActivity);

        int iListRowLayout_ResourceId = R.layout.list_item_recent_search;

        int iTableRowWidthDp = 580;
        int iTableRowHeightDp = 44;

        OtekLib myLib = new OtekLib(saveActivity);
        Point imageSize = myLib.getImageSize(saveActivity, R.drawable.recentsearch_rowbkground);
        // The ratio is the background image's measured height over the 44 dp row height; for
        // example, an image 88 px high gives 2.0.
        float imageScaleRatio = ((float) imageSize.y) / iTableRowHeightDp;

        listItemAdapterRecentSearch = new MySimpleListAdapter(
                saveActivity, listViewItems_RecentSearch, iListRowLayout_ResourceId,
                new String[]{"title"},
                new int[]{R.id.labelTitle},
                iTableRowWidthDp, iTableRowHeightDp,
                R.drawable.recentsearch_rowbkground, R.drawable.recentsearch_rowbkground_selected,
                imageScaleRatio);
        listViewRecentSearch.setAdapter(listItemAdapterRecentSearch);

        if (listViewItems_RecentSearch.size() > 0) {
            listViewRecentSearch.setSelection(0);
        }
    }

    /* set selected row */
    private void setListSelection(int iSelectedIndex)
    {
        // Out-of-range indices, including -1, are ignored, so a stale saved row larger than the
        // new result count selects nothing.
        if ((iSelectedIndex >= 0) && (iSelectedIndex < listViewItems.size())) {
            int iFirstVisiblePostion = myListView.getFirstVisiblePosition();
            int iLastVisiblePosition = myListView.getLastVisiblePosition();

            m_iCurSelectedRow = iSelectedIndex;

            // A last visible position below the first means no rows are laid out yet, so both
            // scrolling and marking the row are delayed.
            if (iLastVisiblePosition < iFirstVisiblePostion) {
                ScrollToItemRunnable delayedScrollToItem = new ScrollToItemRunnable(iSelectedIndex, true);
                Handler handler = new Handler();
                handler.postDelayed(delayedScrollToItem, Constants.kScrollToItemDelayTime);

                Handler select_handler = new Handler();
                select_handler.postDelayed(delayedSelectLesson, Constants.kSelectLessonDelayTime);
            } else {
                // A row already on screen is marked at once; otherwise the list jumps to it first
                // and the mark is applied after a delay.
                if (iSelectedIndex >= iFirstVisiblePostion && iSelectedIndex <= iLastVisiblePosition) {
                    // direct select it
                    listItemAdapter.setSelectedPosition(iSelectedIndex);
                } else {
                    myListView.setSelection(iSelectedIndex);

                    Handler select_handler = new Handler();
                    select_handler.postDelayed(delayedSelectLesson, Constants.kSelectLessonDelayTimeAfterScrollToItem);
                }
            }
        }
    }

    /* set list content for the search results */
    private void setListContent(int iHighlightedViewIndex, String sKeyword)
    {
        OtekLib.getScreenSizeInDp(saveActivity);

        int list_item_recent_search = R.layout.list_item_recent_search;

        int iTableRowWidthDp = 580;

        int iViewResId;
        int iNormalBackgroundResId;
        int iSelectedBackgroundResId;
        int iTableRowHeightDp;
        float imageScaleRatio;

        // Row heights are read as pixel dimensions and divided by density to get dp, for example
        // 120 px at density 2.0 gives 60 dp.
        float density = saveActivity.getResources().getDisplayMetrics().density;

        // Utilities.m_iFontSize selects the row layout, backgrounds and height: 1 for bigger, 2
        // for biggest, any other value for normal.
        switch (Utilities.m_iFontSize) {
            case 1:     // bigger
            {
                iViewResId = R.layout.wordtranslist_item_bigger;
                iNormalBackgroundResId = R.drawable.bookmark_rowbkground_bigger;
                iSelectedBackgroundResId = R.drawable.bookmark_rowbkground_selected_bigger;
                iTableRowHeightDp = (int) (saveActivity.getResources().getDimensionPixelSize(R.dimen.BookmarkRowBkgroundHeightBigger) / density);

                // 116 divided by the row height in dp; with a 60 dp row this gives about 1.93.
                imageScaleRatio = (float) 116 / iTableRowHeightDp;
            }
            break;
            case 2:     // biggest
            {
                iViewResId = R.layout.wordtranslist_item_biggest;
                iNormalBackgroundResId = R.drawable.bookmark_rowbkground_biggest;
                iSelectedBackgroundResId = R.drawable.bookmark_rowbkground_selected_biggest;
                iTableRowHeightDp = (int) (saveActivity.getResources().getDimensionPixelSize(R.dimen.BookmarkRowBkgroundHeightBiggest) / density);

                imageScaleRatio = (float) 123 / iTableRowHeightDp;
            }
            break;
            default:        // normal
            {
                iViewResId = R.layout.wordtranslist_item;
                iNormalBackgroundResId = R.drawable.bookmark_rowbkground;
                iSelectedBackgroundResId = R.drawable.bookmark_rowbkground_selected;
                iTableRowHeightDp = (int) (saveActivity.getResources().getDimensionPixelSize(R.dimen.BookmarkRowBkgroundHeight) / density);

                imageScaleRatio = (float) 109 / iTableRowHeightDp;
            }
            break;
        }

        listItemAdapter = new MySimpleListAdapter(
                saveActivity, listViewItems, iViewResId,
                new String[]{"original", "translation"},
                new int[]{R.id.WordItem, R.id.TransItem},
                iTableRowWidthDp, iTableRowHeightDp,
                iNormalBackgroundResId, iSelectedBackgroundResId,
                imageScaleRatio);
        // Keyword matches are drawn with blue-on-white colours in the column chosen by
        // iHighlightedViewIndex.
        listItemAdapter.setHighlightedKeyword(iHighlightedViewIndex, sKeyword, Color.rgb(0, 122, 255), Color.rgb(255, 255, 255));

        myListView.setAdapter(listItemAdapter);

        if (listViewItems.size() > 0) {
            // Returns to the top of the new results; setDividerHeight(0) is applied only when
            // there are rows.
            myListView.setSelection(0);
            myListView.setDividerHeight(0);
        }
    }

    /**
     * Maps search type 0 to 1 and any other value to 0, giving the opposite language's index.
     */
    private int getDisplayLanguageIndex(int iSelectedLanguageIndex) {
        int iDisplayLanguageIndex;

        if (iSelectedLanguageIndex == 0)
            iDisplayLanguageIndex = 1;
        else
            iDisplayLanguageIndex = 0;

        return iDisplayLanguageIndex;
    }

    private void showBuyProVersionMessage() {
        String ss = saveActivity.getString(R.string.IfPurchaseNowKey);
        // Uses the framework AlertDialog with a Material light theme, tied to the hosting
        // activity.
        android.app.AlertDialog.Builder promptAsk = new android.app.AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);

        promptAsk.setMessage(ss);
        promptAsk.setPositiveButton(saveActivity.getString(R.string.BuyNowKey), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Sends code 3 with an empty bundle, then closes the search dialog whether or not
                // a receiver exists.
                if (resultReceiver != null) {
                    Bundle bundle = new Bundle();
                    resultReceiver.send(3, bundle);
                }
                getDialog().dismiss();
            }
        });
        // "Consider later" closes only the prompt, leaving the search dialog open.
        promptAsk.setNegativeButton(saveActivity.getString(R.string.ConsiderLaterKey), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                return;
            }
        });
        promptAsk.show();
    }

    private View.OnClickListener clickInputWord = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            searchBarTextDidBeginEditing();
        }
    };

    private View.OnKeyListener onSoftKeyboardDonePress = new View.OnKeyListener() {
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean bKeyHandled = false;

            // Enter starts a search on its key-down; its key-up is taken too. Empty text does
            // nothing in doClickFind.
            if ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                    doClickFind();
                bKeyHandled = true;
            }
            return bKeyHandled;
        }
    };

    private View.OnClickListener clickBack = new View.OnClickListener() {
        public void onClick(View v) {
            getDialog().dismiss();
        }
    };

    private View.OnClickListener clickFind = new View.OnClickListener() {
        public void onClick(View v) {
            doClickFind();
        }
    };

    /**
     * Empties the field and gives it focus; if the flag is clear, gaining focus switches to the
     * recent-search view through the focus listener.
     */
    private View.OnClickListener clickClear = new View.OnClickListener() {
        public void onClick(View v) {
            editInputWord.setText("");
            editInputWord.requestFocus();
            showSoftKeyboard(editInputWord);
        }
    };

    /**
     * Only copies the chosen keyword into the field; the user still has to press Find or Enter to
     * run the search.
     */
    private AdapterView.OnItemClickListener didSelectRowAtIndexPath_RecentSearch = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final int iRowNum = position;
            listItemAdapterRecentSearch.setSelectedPosition(iRowNum);
            Map<String, String> item = listViewItems_RecentSearch.get(iRowNum);
            // fill text
            editInputWord.setText(item.get("title"));
        }
    };

    private RadioGroup.OnCheckedChangeListener changeLangType
            = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Any id other than btnLanguage1 counts as the secondary language.
            if (checkedId == R.id.btnLanguage1) {
                m_nSearchLangType = 0;
            } else {
                m_nSearchLangType = 1;
            }
            if (m_bInitialized)
                doChangeLangType(m_nSearchLangType);
        }
    };

    /**
     * Posted with a delay so that scrolling happens after the list has laid out its new adapter.
     * Index 0 is skipped because setListContent already sets selection 0.
     */
    class ScrollToItemRunnable implements Runnable {
        private int iRowIndex;
        private boolean bAvoidAtBeginning = false;

        public ScrollToItemRunnable(int iRowIndex, boolean bAvoidAtBeginning) {
            this.iRowIndex = iRowIndex;
            this.bAvoidAtBeginning = bAvoidAtBeginning;
        }

        @Override
        public void run() {
            // The row index is checked against listViewItems when the runnable runs, so a result
            // list that has shrunk in the meantime is not scrolled.
            if ((iRowIndex > 0) && (iRowIndex < listViewItems.size())) {
                // With bAvoidAtBeginning set, the list scrolls to one row above the target so that
                // it is not at the top edge; for example, row 5 scrolls to row 4.
                if (bAvoidAtBeginning) {
                    int iScrollToRowIndex = iRowIndex;

                    if (iRowIndex > 0)
                        iScrollToRowIndex = iRowIndex - 1;

                    myListView.setSelection(iScrollToRowIndex);
                } else {
                    myListView.setSelection(iRowIndex);
                }
            }
        }
    }

    /**
     * Decodes the tapped row's key and either returns the record's position to the caller or, for
     * a locked subgroup, asks the user to buy the full version.
     */
    class ReturnToCallerRunnable implements Runnable {
        private int iRowIndex;

        public ReturnToCallerRunnable(int iRowIndex) {
            this.iRowIndex = iRowIndex;
        }

        @Override
        public void run() {
            // The key must hold six "^"-separated integers, in order: subcategory, index,
            // subindex, category list position, main category index and lesson type.
            String[] listItem = OtekLib.OtekStringSplit(arrayKey.get(iRowIndex), "^");
            int iSubCategory = Integer.parseInt(listItem[0]);
            int iIndex = Integer.parseInt(listItem[1]);
            int iSubIndex = Integer.parseInt(listItem[2]);
            int iMainCategoryIndex = Integer.parseInt(listItem[3]);
            int iMainCatIndex = Integer.parseInt(listItem[4]);
            int iLessonType = Integer.parseInt(listItem[5]);

            // The fourth field indexes Utilities.m_arrayCategory, and that category's own
            // m_iCategoryIndex is what the caller receives.
            ContentCategory category = Utilities.m_arrayCategory.get(iMainCategoryIndex);

            Integer selectedLanguageIndex = getDisplayLanguageIndex(m_nSearchLangType);

            // Without the full version, subcategories at or above m_iStartDisabledSubgroupID only
            // show the purchase prompt and the dialog stays open.
            if ((!Utilities.m_bIsFullVersion) && (iSubCategory >= Utilities.m_iStartDisabledSubgroupID)) {
                showBuyProVersionMessage();
            } else {
                // return the selected record to the caller
                int iPresetMainCategory = category.m_iCategoryIndex;
                int iPresetSubCategory = iSubCategory;
                int iPresetType = iLessonType;

                int iPresetIndexForScroll = iIndex;
                // Same mapping as getDisplayLanguageIndex: search type 0 gives 1 and type 1 gives
                // 0.
                int iPresetSubIndexForScroll = m_nSearchLangType == 0 ? 1 : 0;
                int iPresetSubSubIndexForScroll = iSubIndex;

                if (resultReceiver != null) {
                    Bundle bundle = new Bundle();

                    bundle.putInt("PresetMainCategory", iPresetMainCategory);
                    bundle.putInt("PresetSubCategory", iPresetSubCategory);
                    bundle.putInt("PresetType", iPresetType);

                    bundle.putInt("PresetIndexForScroll", iPresetIndexForScroll);
                    bundle.putInt("PresetSubIndexForScroll", iPresetSubIndexForScroll);
                    bundle.putInt("PresetSubSubIndexForScroll", iPresetSubSubIndexForScroll);

                    // Code 1 carries the six preset values; the dialog then closes even when no
                    // receiver was supplied.
                    resultReceiver.send(1, bundle);
                }

                getDialog().dismiss();
            }
        }
    }

    /**
     * Marks the tapped row as selected first and acts on it 100 ms later, so the selected
     * background can appear before the dialog closes.
     */
    private AdapterView.OnItemClickListener didSelectRowAtIndexPath = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final int iRowNum = position;

            // Stored so that onStop persists the tapped row and a reopened dialog can select it
            // again.
            m_iSelectedRow = iRowNum;
            listItemAdapter.setSelectedPosition(m_iSelectedRow);

            ReturnToCallerRunnable delayedReturnToCaller = new ReturnToCallerRunnable(iRowNum);
            Handler delayedHandler = new Handler();
            delayedHandler.postDelayed(delayedReturnToCaller, 100);
        }
    };
}
