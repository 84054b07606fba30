/*
 * Runs a keyword search screen over lesson content in two search directions and keeps a short
 * per-direction history of past keywords. DataAccess fills index-aligned key and language arrays,
 * and searchRecord turns them into rows of a keyword-highlighted list. The history, the last
 * keyword, the selected row, the first visible row and the chosen direction are kept in the
 * "AppPrefsFile" preferences; onCreateView restores them and onDestroy saves them. Tapping a
 * result splits its key on "^", writes preset fields on Utilities and asks the host activity to
 * open the lesson, or offers the full version when that content is locked. List scrolling and
 * selection are restored through delayed Handler posts, because the ListView may not be laid out
 * yet.
 */
package com.selvilia.drammajapaneselibrary.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvilia.drammajapaneselibrary.Constants;
import com.selvilia.drammajapaneselibrary.R;
import com.selvilia.drammajapaneselibrary.Utilities;
import com.selvilia.drammajapaneselibrary.data.ContentCategory;
import com.selvilia.drammajapaneselibrary.tool.DataAccess;
import com.selvilia.oteklibrary2.DataPassListener;
import com.selvilia.oteklibrary2.OtekLib;
import com.selvilia.oteklibrary2.list.MySimpleListAdapter;
import com.selvilia.oteklibrary2.segmented.SegmentedRadioGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * View references are bound in findViews, and the list data are shared between searchRecord and
 * the row click handlers, so a search must complete before a result row can be tapped.
 */
public class SearchFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private final String kIndicatorColumnWidth = "8";

    private final String kBottomTemplateImageWidth = "40";
    /**
     * History cap per search direction, enforced in searchRecord, so each saved history string
     * holds at most 10 keywords.
     */
    private final int kMaxRecentSearchToSave = 10;
    private final int kSentenceCountToAddTopBottomLink = 15;

    private String mParam1;
    private String mParam2;

    /**
     * Set in onAttach and used both as the Context for preferences, resources and dialogs and, by
     * cast, as the DataPassListener that receives navigation requests.
     */
    Context saveActivity = null;
    ListView myListView;
    ListView listViewRecentSearch;
    LinearLayout layoutRecentSearch;
    RelativeLayout layoutNavigationBar;

    Button btnClearHistory;
    Button btnFind;
    Button btnClear;

    int m_iLastScrollPosition;

    EditText editInputWord;
    TextView labelEmptyContent;
    /**
     * Width in dp of the centred background, at most 400; both list builders use it as the row
     * width, so it must be set before any list is built.
     */
    int m_iMainLayoutWidth;
    int m_iCurMainCategory = 0;
    int m_iCurMainCatIndex = 0;
    int m_iCurLessonType = 0;
    int m_nNextReadIndex = -1;
    /**
     * -1 means no result row is selected; a tap sets it, a successful search resets it to -1, and
     * onDestroy saves it for the next launch.
     */
    int m_iSelectedRow = -1;

    /**
     * While true, gaining focus does not swap the result list for the history panel; it lets
     * onCreateView restore text without that side effect.
     */
    boolean m_bSetEditTextByProgram = false;
    boolean bInEditing = false;
    boolean m_bInitialized = false;

    String m_sVocabularyWebContentBody = "";
    String m_sKeyTermWebContentBody = "";
    String m_sConversationWebContentBody = "";
    String m_sUsefulExpressionWebContentBody = "";
    String m_sUsefulInformationWebContentBody = "";

    String m_sCurReadVoiceID = "";
    int m_iCurSentIndex;
    /**
     * Result rows with "original" and "translation" keys; row i belongs to entry i of arrayKey.
     */
    ArrayList<Map<String, String>> listViewItems = new ArrayList<Map<String, String>>();
    /**
     * History rows with a single "title" key, newest first.
     */
    ArrayList<Map<String, String>> listViewItems_RecentSearch = new ArrayList<Map<String, String>>();
    /**
     * Filled by DataAccess.getDataContainKeyword; arrayKey holds the "^"-separated location key
     * read when a result row is tapped.
     */
    ArrayList<String> arrayKey = new ArrayList<String>();
    ArrayList<String> arrayLanguage1 = new ArrayList<String>();
    ArrayList<String> arrayLanguage2 = new ArrayList<String>();

    private Handler mDelayedReadHandler = null;
    /**
     * Posted 1000 ms after onCreateView so that focus events during the restore are ignored, after
     * which focus works normally.
     */
    private Runnable delayedClearSetEditorFlag = new Runnable() {
        public void run() {
            m_bSetEditTextByProgram = false;
        }
    };

    MySimpleListAdapter listItemAdapter;
    MySimpleListAdapter listItemAdapterRecentSearch;

    RadioButton btnLanguage1;
    RadioButton btnLanguage2;
    /**
     * 0 or 1, taken from the segmented control; it picks the search language, the highlighted
     * column and the history preference key suffix.
     */
    int m_nSearchLangType;

    /**
     * The row that delayedSelectLesson highlights; it is read when that Runnable runs, so the most
     * recent setListSelection call wins.
     */
    int m_iCurSelectedRow;
    /**
     * Language code passed to DataAccess, chosen in searchRecord from the translation language and
     * m_nSearchLangType.
     */
    int m_iSearchLang;

    SegmentedRadioGroup langTypeSegment;

    public SearchFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SearchFragment.
     */
    public static SearchFragment newInstance(String param1, String param2) {
        SearchFragment fragment = new SearchFragment();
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
        saveActivity = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        // Screen size in dp; the background is sized in dp and converted to px only when layout
        // params are set.
        Point screenSize = OtekLib.getScreenSizeInDp(saveActivity);
        float density = saveActivity.getResources().getDisplayMetrics().density;
        int iBackgroundViewTopMargin = 0;

        OtekLib myLib = new OtekLib(getActivity());

        Point mainLayoutSize = new Point();
        mainLayoutSize.x = screenSize.x;
        // Usable height is the screen height minus the tab bar and status bar heights; the top
        // margin term is 0 here.
        mainLayoutSize.y = screenSize.y - Utilities.m_iTabHeightInDp - iBackgroundViewTopMargin - Utilities.m_iStatusBarInDp;

        LinearLayout layoutBackground = (LinearLayout) view.findViewById(R.id.layoutBackground);
        LinearLayout.LayoutParams framelp = (LinearLayout.LayoutParams) layoutBackground.getLayoutParams();

        // Caps the width at 400 dp; for example, a 411 dp wide screen gets a background of
        // convDpToPx(400) px and m_iMainLayoutWidth becomes 400.
        if (screenSize.x > 400) {
            framelp.width = OtekLib.convDpToPx(saveActivity, 400.0F);
            mainLayoutSize.x = 400;
        }

        // Height is likewise capped at Utilities.kMaxLessonIndexBackgroundViewHeight dp, so tall
        // screens keep a fixed-size panel.
        if (mainLayoutSize.y > Utilities.kMaxLessonIndexBackgroundViewHeight) {
            framelp.height = OtekLib.convDpToPx(saveActivity, Utilities.kMaxLessonIndexBackgroundViewHeight);
            mainLayoutSize.y = Utilities.kMaxLessonIndexBackgroundViewHeight;
        }

        layoutBackground.setLayoutParams(framelp);

        m_iMainLayoutWidth = mainLayoutSize.x;

        // Views must be bound before listeners are attached and before anything below touches
        // them.
        findViews(view);
        setListeners();

        // The navigation bar gets the same width value as the background, so the two stay aligned
        // when the width is capped.
        ViewGroup.LayoutParams params = layoutNavigationBar.getLayoutParams();
        params.width = framelp.width;

        SharedPreferences setting = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
        m_nSearchLangType = setting.getInt("RecentSearchLang", 0);

        // check() fires changeLangType, which sets m_nSearchLangType; since m_bInitialized is
        // still false it does not load history, so the call below loads it exactly once.
        if (m_nSearchLangType == 0) {
            langTypeSegment.check(R.id.btnLanguage1);
        } else {
            langTypeSegment.check(R.id.btnLanguage2);
        }

        doChangeLangType(m_nSearchLangType);

        // From here on, switching the segment reloads the history list for the new direction.
        m_bInitialized = true;

        String sLastSearchKeyword = setting.getString("LastSearchKeyword", "");
        if (sLastSearchKeyword.length() > 0) {
            // Set before setText so the programmatic text and any focus it causes do not open the
            // history panel.
            m_bSetEditTextByProgram = true;
            editInputWord.setText(sLastSearchKeyword);

            // Restores the previous results without a "not found" dialog. It also resets
            // m_iSelectedRow to -1, so the saved row is read from preferences and put back in the
            // field.
            searchRecord(sLastSearchKeyword, false);
            // Overrides the -1 written by searchRecord with the saved row, so the selection
            // survives a restart.
            int iLastSelectedRow = setting.getInt("LastSearchResultSelectedRow", -1);
            m_iSelectedRow = iLastSelectedRow;
            // A saved row is scrolled to and highlighted; with no selection, only the earlier
            // scroll position is restored.
            if (iLastSelectedRow >= 0) {
                setListSelection(iLastSelectedRow);
            } else {
                if (listViewItems.size() > 0) {
                    int iLastFirstVisibleRow = setting.getInt("LastSearchFirstVisibleRow", -1);
                    if (iLastFirstVisibleRow != -1) {
                        // Waits 500 ms for the list to lay out; a saved position of 0 is skipped
                        // by ScrollToItemRunnable, since the adapter already starts at row 0.
                        ScrollToItemRunnable delayedScrollToItem = new ScrollToItemRunnable(iLastFirstVisibleRow, false);
                        Handler h = new Handler();
                        h.postDelayed(delayedScrollToItem, 500);
                    }
                }
            }
        }

        Handler delayedClearSetEditorFlagHandler = new Handler();
        delayedClearSetEditorFlagHandler.postDelayed(delayedClearSetEditorFlag, 1000);

        return view;
    }

    /**
     * Binds every view field from the inflated layout; it must run before setListeners.
     */
    private void findViews(View view) {
        btnClearHistory = (Button) view.findViewById(R.id.btnClearHistory);
        btnFind = (Button) view.findViewById(R.id.btnFind);
        btnClear = (Button) view.findViewById(R.id.btnClear);

        layoutNavigationBar = (RelativeLayout) view.findViewById(R.id.layoutNavigationBar);
        layoutRecentSearch = (LinearLayout) view.findViewById(R.id.layoutRecentSearch);
        langTypeSegment = (SegmentedRadioGroup) view.findViewById(R.id.langTypeSegment);

        listViewRecentSearch = (ListView) view.findViewById(R.id.listViewRecentSearch);
        myListView = (ListView) view.findViewById(R.id.myListView);

        editInputWord = (EditText) view.findViewById(R.id.editInputWord);

        btnLanguage1 = (RadioButton) view.findViewById(R.id.btnLanguage1);

        btnLanguage2 = (RadioButton) view.findViewById(R.id.btnLanguage2);
    }

    private void setListeners() {
        langTypeSegment.setOnCheckedChangeListener(changeLangType);

        editInputWord.setOnClickListener(clickInputWord);
        editInputWord.setOnKeyListener(onSoftKeyboardDonePress);
        // Focus gained by the user, not by the restore in onCreateView, switches to the history
        // panel just as a tap does.
        editInputWord.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus && !m_bSetEditTextByProgram) {
                    searchBarTextDidBeginEditing();
                }
            }
        });

        btnClearHistory.setOnClickListener(clickClearHistory);
        btnFind.setOnClickListener(clickFind);
        btnClear.setOnClickListener(clickClear);

        listViewRecentSearch.setOnItemClickListener(didSelectRowAtIndexPath_RecentSearch);
        myListView.setOnItemClickListener(didSelectRowAtIndexPath);
    }

    @Override
    public void onDestroy() {
        int iLastFirstVisibleRow = -1;
        // The first visible position is saved only when results exist; otherwise -1 is stored, so
        // no scroll is attempted on restore.
        if (listViewItems.size() > 0) {
            iLastFirstVisibleRow = myListView.getFirstVisiblePosition();
        }
        SharedPreferences setting = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        editor.putInt("LastSearchResultSelectedRow", m_iSelectedRow);
        editor.putInt("LastSearchFirstVisibleRow", iLastFirstVisibleRow);
        editor.putInt("RecentSearchLang", m_nSearchLangType);
        editor.commit();

        super.onDestroy();
    }

    private View.OnClickListener clickInputWord = new View.OnClickListener() {
        public void onClick(View v) {
            searchBarTextDidBeginEditing();
        }
    };

    /**
     * Hides the results and shows the history panel; a successful searchRecord swaps them back.
     */
    private void searchBarTextDidBeginEditing() {
        myListView.setVisibility(View.GONE);
        layoutRecentSearch.setVisibility(View.VISIBLE);
    }

    /**
     * Falls back to a new View when nothing has focus, so the input method call always has a view
     * argument.
     */
    private void showSoftKeyboard() {
        InputMethodManager m = (InputMethodManager) saveActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getActivity().getCurrentFocus();
        if(view == null) {
            view = new View(saveActivity);
        }
        m.showSoftInput(view, 0);
    }

    /**
     * Uses the focused view's window token to close the keyboard, with the same fallback when
     * nothing has focus.
     */
    private void hideSoftKeyboard() {
        InputMethodManager m = (InputMethodManager) saveActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getActivity().getCurrentFocus();
        if(view == null) {
            view = new View(saveActivity);
        }
        m.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private View.OnKeyListener onSoftKeyboardDonePress = new View.OnKeyListener() {
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            // The Enter key starts the search on its key-down; its key-up is taken too
            boolean bRet = false;
            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                    doClickFind();
                bRet = true;
            }
            // Keys other than Enter return false, so the EditText still handles normal typing.
            return bRet;
        }
    };

    /**
     * Deletes the saved history for both directions, suffix 0 and suffix 1, not only the current
     * one, and empties the visible list.
     */
    private View.OnClickListener clickClearHistory = new View.OnClickListener() {
        public void onClick(View v) {
            SharedPreferences setting = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = setting.edit();
            String sKey = String.format("RecentKeyWordLangIndex0");
            editor.remove(sKey);
            sKey = String.format("RecentKeyWordLangIndex1");
            editor.remove(sKey);
            editor.commit();

            listViewItems_RecentSearch.clear();
            setListContent_RecentSearch();
        }
    };

    private View.OnClickListener clickFind = new View.OnClickListener() {
        public void onClick(View v) {
            doClickFind();
        }
    };

    /**
     * Empties the field, focuses it and opens the keyboard; the focus change can also bring up the
     * history panel.
     */
    private View.OnClickListener clickClear = new View.OnClickListener() {
        public void onClick(View v) {
            editInputWord.setText("");
            editInputWord.requestFocus();
            showSoftKeyboard();
        }
    };

    /**
     * Empty input is ignored; a user-started search passes true so a not-found dialog is shown.
     */
    private void doClickFind() {
        String sWord = editInputWord.getText().toString();
        if (sWord.length() > 0) {
            searchRecord(sWord, true);
        }
    }

    /**
     * Maps the translation language and direction to a DataAccess language code and a highlight
     * column; for translation language 3, direction 0 uses 3 and direction 1 uses 4, while other
     * values use 2 or 4. For value 4 nothing is set, so m_iSearchLang keeps its previous value,
     * sByLang stays empty and no column is highlighted (-1). Column 1 is the "translation" view
     * and 0 the "original" view, matching the adapter's field order.
     */
    private void searchRecord(String sKeyword, boolean bShowMessage) {
        String sByLang = "";
        int iHighlightedViewIndex = -1;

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
        // Asks for at most 150 matches; the return value is used as the count of valid entries in
        // the three arrays.
        int iTotalFound = dataAccess.getDataContainKeyword(m_iSearchLang, sKeyword, 150,
                arrayKey, arrayLanguage1, arrayLanguage2,
                Utilities.m_iTransLanguage);

        if (iTotalFound > 0) {
            hideSoftKeyboard();
            int i;
            // A repeated keyword is taken out first so it moves to the top instead of appearing
            // twice; for example, history [a, b, c] searched with b becomes [b, a, c].
            for (i = 0; i < listViewItems_RecentSearch.size(); i++) {
                Map<String, String> item = listViewItems_RecentSearch.get(i);
                if (item.get("title").equals(sKeyword)) {
                    listViewItems_RecentSearch.remove(i);
                    break;
                }
            }

            // Drops the oldest entry once kMaxRecentSearchToSave are held, before the new keyword
            // is put at position 0.
            if (listViewItems_RecentSearch.size() >= kMaxRecentSearchToSave) {
                listViewItems_RecentSearch.remove(listViewItems_RecentSearch.size() - 1);
            }
            Map<String, String> item = new HashMap<String, String>();
            item.put("title", sKeyword);
            listViewItems_RecentSearch.add(0, item);
            setListContent_RecentSearch();

            SharedPreferences setting = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
            // Saved under the key for the current direction, so each direction keeps its own list.
            String sKey = String.format("RecentKeyWordLangIndex%d", m_nSearchLangType);
            String sData = "";

            // Entries are joined with ";;", which doChangeLangType splits on; for example, [b, a]
            // is stored as "b;;a".
            for (i = 0; i < listViewItems_RecentSearch.size(); i++) {
                if (sData.length() > 0) {
                    sData += ";;";
                }
                item = listViewItems_RecentSearch.get(i);
                sData += item.get("title");
            }

            SharedPreferences.Editor editor = setting.edit();
            editor.putString(sKey, sData);
            // Only a keyword that found results is kept as the one restored at next launch.
            editor.putString("LastSearchKeyword", sKeyword);
            editor.commit();

            listViewItems.clear();
            // Row i takes "original" from arrayLanguage2 and "translation" from arrayLanguage1,
            // keeping it aligned with arrayKey index i used on tap.
            for (i = 0; i < iTotalFound; i++) {
                Map<String, String> item2 = new HashMap<String, String>();
                item2.put("original", arrayLanguage2.get(i));
                item2.put("translation", arrayLanguage1.get(i));
                listViewItems.add(item2);
            }
            setListContent(iHighlightedViewIndex, sKeyword);

            layoutRecentSearch.setVisibility(View.GONE);
            myListView.setVisibility(View.VISIBLE);
            // Clears any earlier selection because the rows now belong to a new result set.
            m_iSelectedRow = -1;
        } else {
            // With no matches the list is emptied but the history and saved keyword stay
            // unchanged; the dialog appears only for user-started searches.
            listViewItems.clear();
            setListContent(iHighlightedViewIndex, sKeyword);
            if (bShowMessage) {
                AlertDialog alertDialog = new AlertDialog.Builder(saveActivity).create();
                // The dialog title is the formatted template with the searched language's name
                // inserted.
                String ss = String.format(saveActivity.getString(R.string.SearchTitleKey), sByLang);
                alertDialog.setTitle(ss);
                alertDialog.setMessage(getString(R.string.SearchNotFoundKey));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.OkKey), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        }
    }

    /**
     * Rebuilds the history list from the saved string for the given direction; a missing or empty
     * value gives an empty list.
     */
    private void doChangeLangType(int iSearchLangType) {
        SharedPreferences setting = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
        String sKey = String.format("RecentKeyWordLangIndex%d", iSearchLangType);
        String sData = setting.getString(sKey, "");

        listViewItems_RecentSearch.clear();
        if (sData.length() > 0) {
            String[] listItem = OtekLib.OtekStringSplit(sData, ";;");
            int i;
            for (i = 0; i < listItem.length; i++) {
                Map<String, String> item = new HashMap<String, String>();
                item.put("title", listItem[i]);
                listViewItems_RecentSearch.add(item);
            }
        }

        setListContent_RecentSearch();
    }

    /**
     * Builds a new adapter on each call, with rows 44 dp high and as wide as the main layout.
     */
    private void setListContent_RecentSearch() {
        Point screenSize = OtekLib.getScreenSizeInDp(saveActivity);
        int iListRowLayout_ResourceId = R.layout.list_item_recent_search;

        int iTableRowWidthDp = m_iMainLayoutWidth;
        int iTableRowHeightDp = 44;
        int iRowWidthMinusPadding = iTableRowWidthDp + 0 - 40;
        int iRowWidthWithPadding = iTableRowWidthDp + 0;

        OtekLib myLib = new OtekLib(saveActivity);
        Point imageSize = myLib.getImageSize(saveActivity, R.drawable.recentsearch_rowbkground);

        // Background image height divided by the 44 dp row height, passed so the adapter can scale
        // the row image; an image 88 high gives 2.0.
        float imageScaleRatio = (float) imageSize.y / (float) iTableRowHeightDp;

        listItemAdapterRecentSearch = new MySimpleListAdapter(saveActivity, listViewItems_RecentSearch, iListRowLayout_ResourceId,
                new String[] { "title" },
                new int[] { R.id.labelTitle },
                iTableRowWidthDp,
                iTableRowHeightDp,
                R.drawable.recentsearch_rowbkground, R.drawable.recentsearch_rowbkground_selected, imageScaleRatio);

        listViewRecentSearch.setAdapter(listItemAdapterRecentSearch);

        // Scrolls to the top and removes dividers only when there are entries.
        if ( listViewItems_RecentSearch.size() > 0) {
            listViewRecentSearch.setSelection(0);
            listViewRecentSearch.setDividerHeight(0);
        }

    }

    /**
     * Out-of-range indexes, including -1, are ignored, so a stale saved row from a shorter result
     * set does nothing.
     */
    private void setListSelection(int iSelectedIndex) {
        if (iSelectedIndex >= 0 && iSelectedIndex < listViewItems.size()) {
            int iFirstVisiblePostion = myListView.getFirstVisiblePosition();
            int iLastVisiblePosition = myListView.getLastVisiblePosition();
            m_iCurSelectedRow = iSelectedIndex;
            // Before layout, the last visible position is below the first (for example, 0 and -1),
            // so both scrolling and highlighting are posted with delays.
            if (iLastVisiblePosition < iFirstVisiblePostion) // not initialized yet
            {
                ScrollToItemRunnable delayedScrollToItem = new ScrollToItemRunnable(iSelectedIndex, true);
                Handler h = new Handler();
                h.postDelayed(delayedScrollToItem, Constants.kScrollToItemDelayTime);
                Handler h2 = new Handler();
                h2.postDelayed(delayedSelectLesson, Constants.kSelectLessonDelayTime);
            } else if (iSelectedIndex >= iFirstVisiblePostion && iSelectedIndex <= iLastVisiblePosition) {
                listItemAdapter.setSelectedPosition(iSelectedIndex);
            } else {
                myListView.setSelection(iSelectedIndex);
                Handler h2 = new Handler();
                h2.postDelayed(delayedSelectLesson, Constants.kSelectLessonDelayTimeAfterScrollToItem);
            }
        }
    }

    /**
     * Highlights m_iCurSelectedRow as it stands when run; it is posted by setListSelection after a
     * scroll.
     */
    private Runnable delayedSelectLesson = new Runnable() {
        public void run() {
            if (m_iCurSelectedRow >= 0) {
                listItemAdapter.setSelectedPosition(m_iCurSelectedRow);
            }
        }
    };

    /**
     * Scrolls the result list to a row after a delay; row 0 and indexes beyond the current results
     * are ignored.
     */
    class ScrollToItemRunnable implements Runnable {
        private int iRowIndex;
        private boolean bAvoidAtBeginning = false;

        public ScrollToItemRunnable(int iRowIndex, boolean bAvoidAtBeginning) {
            this.iRowIndex = iRowIndex;
            this.bAvoidAtBeginning = bAvoidAtBeginning;
        }

        public void run() {
            if (iRowIndex > 0 && iRowIndex < listViewItems.size()) {
                // Scrolls to the row above so the selected row is not pinned to the top edge; row
                // 7 leads to setSelection(6).
                if (bAvoidAtBeginning) {
                    int iScrollToRowIndex = iRowIndex;
                    if (iRowIndex > 0) {
                        iScrollToRowIndex = iRowIndex - 1;
                    }
                    myListView.setSelection(iScrollToRowIndex);
                } else {
                    myListView.setSelection(iRowIndex);
                }
            }
        }
    }

    /**
     * Picks the row layout, background images and height from Utilities.m_iFontSize: 1 for the
     * bigger set, 2 for the biggest and any other value for the default.
     */
    private void setListContent(int iHighlightedViewIndex, String sKeyword) {
        Point screenSize = OtekLib.getScreenSizeInDp(saveActivity);
        int list_item_recent_search = R.layout.list_item_recent_search;

        int iTableRowWidthDp = m_iMainLayoutWidth;
        int iTableRowHeightDp;
        int iNormalBackgroundResId;
        int iSelectedBackgroundResId;
        int iViewResId;
        float density = saveActivity.getResources().getDisplayMetrics().density;
        float imageScaleRatio;

        switch (Utilities.m_iFontSize) {
            case 1:
                iViewResId = R.layout.wordtranslist_item_bigger;
                iNormalBackgroundResId = R.drawable.bookmark_rowbkground_bigger;
                iSelectedBackgroundResId = R.drawable.bookmark_rowbkground_selected_bigger;
                // Row height in dp is the dimension in px divided by density; 180 px at density
                // 3.0 gives 60 dp.
                iTableRowHeightDp = (int) (saveActivity.getResources().getDimensionPixelSize(R.dimen.BookmarkRowBkgroundHeightBigger) / density);
                // Each size uses its own fixed constant divided by the row height as the image
                // scale ratio passed to the adapter.
                imageScaleRatio = (float) 116 / iTableRowHeightDp;
                break;
            case 2:
                iViewResId = R.layout.wordtranslist_item_biggest;
                iNormalBackgroundResId = R.drawable.bookmark_rowbkground_biggest;
                iSelectedBackgroundResId = R.drawable.bookmark_rowbkground_selected_biggest;
                iTableRowHeightDp = (int) (saveActivity.getResources().getDimensionPixelSize(R.dimen.BookmarkRowBkgroundHeightBiggest) / density);
                imageScaleRatio = (float) 123 / iTableRowHeightDp;
                break;
            default:
                iViewResId = R.layout.wordtranslist_item;
                iNormalBackgroundResId = R.drawable.bookmark_rowbkground;
                iSelectedBackgroundResId = R.drawable.bookmark_rowbkground_selected;
                iTableRowHeightDp = (int) (saveActivity.getResources().getDimensionPixelSize(R.dimen.BookmarkRowBkgroundHeight) / density);
                imageScaleRatio = (float) 109 / iTableRowHeightDp;
                break;
        }

        listItemAdapter = new MySimpleListAdapter(saveActivity, listViewItems, iViewResId,
                new String[] { "original", "translation" },
                new int[] { R.id.WordItem, R.id.TransItem },
                iTableRowWidthDp,
                iTableRowHeightDp,
                iNormalBackgroundResId, iSelectedBackgroundResId, imageScaleRatio);

        // Gives the adapter the column to highlight (-1 when none was chosen), the keyword and two
        // ARGB colour values.
        listItemAdapter.setHighlightedKeyword(iHighlightedViewIndex, sKeyword, 0xFF007AFF, 0xFFFFFFFF);

        myListView.setAdapter(listItemAdapter);

        if ( listViewItems.size() > 0) {
            myListView.setSelection(0);
            myListView.setDividerHeight(0);
        }
    }

    /**
     * Highlights the tapped history entry and copies it into the field; it does not search, so the
     * user still presses Find or Enter.
     */
    private AdapterView.OnItemClickListener didSelectRowAtIndexPath_RecentSearch = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View arg1, int iRowNum,
                                long arg3) {
            listItemAdapterRecentSearch.setSelectedPosition(iRowNum);
            Map<String, String> item = listViewItems_RecentSearch.get(iRowNum);
            String sKeyWord = item.get("title");
            editInputWord.setText(sKeyWord);
        }
    };

    /**
     * Any checked id other than btnLanguage1 counts as direction 1.
     */
    private RadioGroup.OnCheckedChangeListener changeLangType = new RadioGroup.OnCheckedChangeListener() {
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (checkedId == R.id.btnLanguage1) {
                m_nSearchLangType = 0;
            } else {
                m_nSearchLangType = 1;
            }

            if (m_bInitialized) {
                doChangeLangType(m_nSearchLangType);
            }
        }
    };

    /**
     * Swaps the index: 0 gives 1 and any other value gives 0.
     */
    private int getDisplayLanguageIndex(int iSelectedLanguageIndex) {
        int iDisplayLanguageIndex;
        if (iSelectedLanguageIndex == 0) {
            iDisplayLanguageIndex = 1;
        } else {
            iDisplayLanguageIndex = 0;
        }
        return iDisplayLanguageIndex;
    }

    /**
     * Opens the lesson for a tapped result; m_iSelectedRow is set first, even for locked content,
     * so it is saved in onDestroy.
     */
    private AdapterView.OnItemClickListener didSelectRowAtIndexPath = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View arg1, int iRowNum,
                                long arg3) {
            m_iSelectedRow = iRowNum;
            listItemAdapter.setSelectedPosition(iRowNum);
            String sKey = arrayKey.get(iRowNum);
            // The key holds six "^"-separated integers: sub-category, index, sub-index,
            // main-category index, content type and lesson type; for example, "5^12^3^0^1^2" gives
            // sub-category 5 and index 12. A non-numeric part makes parseInt throw
            // NumberFormatException.
            String[] listItem = OtekLib.OtekStringSplit(sKey, "^");
            int iSubCategory = Integer.parseInt(listItem[0]);
            int iIndex = Integer.parseInt(listItem[1]);
            int iSubIndex = Integer.parseInt(listItem[2]);
            int iMainCategoryIndex = Integer.parseInt(listItem[3]);
            int iContentType = Integer.parseInt(listItem[4]);
            int iLessonType = Integer.parseInt(listItem[5]);

            ContentCategory category = Utilities.m_arrayCategory.get(iMainCategoryIndex);
            int iDisplayLanguage = getDisplayLanguageIndex(m_nSearchLangType);

            // Without the full version, sub-categories at or above m_iStartDisabledSubgroupID are
            // locked and lead to the purchase prompt.
            if (Utilities.m_bIsFullVersion == false && iSubCategory >= Utilities.m_iStartDisabledSubgroupID) {
                showBuyProVersionMessage();
            } else {
                // The presets are written on Utilities before passData, so the lesson screen can
                // read where to open and scroll.
                Utilities.m_iPresetMainCategory = category.m_iCategoryIndex;
                Utilities.m_iPresetSubCategory = iSubCategory;
                Utilities.m_iPresetType = iLessonType;
                Utilities.m_iPresetIndexForScroll = iIndex;
                if (m_nSearchLangType == 0) {
                    // Uses the same direction mapping as the highlighted column: direction 0 gives
                    // 1 and direction 1 gives 0.
                    Utilities.m_iPresetSubIndexForScroll = 1;
                } else {
                    Utilities.m_iPresetSubIndexForScroll = 0;
                }
                Utilities.m_iPresetSubSubIndexForScroll = iSubIndex;
                ((DataPassListener) saveActivity).passData("ContentTableFragment", "", "SHOW_LESSON_CONTENT", String.valueOf(iRowNum), null);
            }
        }
    };

    /**
     * Asks the user to buy the full version; Buy Now sends BUY_PRO_VERSION to the host activity,
     * and the other button only closes the dialog.
     */
    private void showBuyProVersionMessage() {
        String ss = saveActivity.getString(R.string.IfPurchaseNowKey);
        android.app.AlertDialog.Builder promptAsk = new android.app.AlertDialog.Builder(
                getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);

        promptAsk.setMessage(ss);

        promptAsk.setPositiveButton(
                saveActivity.getString(R.string.BuyNowKey),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        ((DataPassListener) saveActivity).passData(
                                "LessonFragment", "",
                                "BUY_PRO_VERSION", "0", null);
                    }
                });
        promptAsk.setNegativeButton(
                saveActivity.getString(R.string.ConsiderLaterKey),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                    }
                });
        promptAsk.show();
    }

}
