/*
 * Runs a keyword search dialog over the app's stored records and shows the hits in a list with the
 * keyword highlighted. The search language choice, a per-language list of recent keywords, the
 * last keyword, the tapped row and the scroll position are kept in the "AppPrefsFile" preferences
 * and restored when the dialog is built again. A search runs from the Find button or Enter key
 * through doClickFind into searchRecord, which fills the result and recent lists through
 * DataAccess. Tapping a result decodes its "^"-separated key and sends the numbers back through
 * the ResultReceiver taken from the arguments, then dismisses the dialog. onAttach must run before
 * onCreateView because every preference and system-service call goes through the stored context.
 */
package com.selvilia.talkengbravelibrary.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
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

import com.selvilia.oteklibrary2.OtekLib;
import com.selvilia.oteklibrary2.list.MySimpleListAdapter;
import com.selvilia.oteklibrary2.segmented.SegmentedRadioGroup;
import com.selvilia.talkengbravelibrary.Constants;
import com.selvilia.talkengbravelibrary.R;
import com.selvilia.talkengbravelibrary.Utilities;
import com.selvilia.talkengbravelibrary.tool.DataAccess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SearchDialogFragment extends DialogFragment {
    private final String kIndicatorColumnWidth = "8";
    private final String kBottomTemplateImageWidth = "40";
    /**
     * Cap on recent keywords per language; searchRecord drops the oldest entry before inserting a
     * new one once this many are held.
     */
    private final int kMaxRecentSearchToSave = 10;
    private final int kSentenceCountToAddTopBottomLink = 15;

    /**
     * Set in onAttach and used for every preference, system-service and resource lookup, so those
     * methods only work while the fragment is attached.
     */
    Context saveActivity = null;

    /**
     * 0 when the first language button is checked, 1 for the second; it chooses the recent-list
     * preference key and the search field, and is saved as "RecentSearchLang" in onStop.
     */
    int	m_nSearchLangType;

    int	m_iCurMainCategory = 0;
    int	m_iCurMainCatIndex = 0;

    int m_iCurLessonType = 0;
    int	m_nNextReadIndex = -1;
    int m_iLastScrollPosition;
    /**
     * Row the user last tapped in the results, or -1; each successful search resets it to -1, and
     * onStop saves it so onCreateView can reselect it.
     */
    int m_iSelectedRow = -1;
    /**
     * Field code passed to DataAccess.getDataContainKeyword; searchRecord sets it to 1, 2 or 3
     * from the translation language and the search language type.
     */
    int m_iSearchLang;

    /**
     * True while onCreateView restores the saved keyword, so the focus listener does not swap the
     * restored results for the recent panel; delayedClearSetEditorFlag clears it one second later.
     */
    boolean	m_bSetEditTextByProgram = false;
    boolean bInEditing = false;
    /**
     * Stays false until onCreateView has applied the saved language, so the listener fired by
     * check() only records the type and does not load the recent list a second time.
     */
    boolean m_bInitialized = false;

    int m_iMainLayoutWidth;

    String m_sVocabularyWebContentBody = "";
    String m_sKeyTermWebContentBody = "";
    String m_sConversationWebContentBody = "";
    String m_sUsefulExpressionWebContentBody = "";
    String m_sUsefulInformationWebContentBody = "";

    String m_sCurReadVoiceID = "";
    int m_iCurSentIndex;
    /**
     * Row that delayedSelectLesson highlights once the list has scrolled; set only by
     * setListSelection.
     */
    int m_iCurSelectedRow;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Taken from the "Receiver" argument; result code 1 carries the chosen record's numbers and
     * code 3 is sent with an empty bundle from the purchase prompt.
     */
    ResultReceiver resultReceiver;

    Button				btnBack;
    Button				btnFind;
    Button				btnClear;
    EditText			editInputWord;
    TextView			labelEmptyContent;
    LinearLayout		layoutRecentSearch;
    ListView            listViewRecentSearch;
    ListView			myListView;
    SegmentedRadioGroup	langTypeSegment;

    MySimpleListAdapter listItemAdapter;
    MySimpleListAdapter listItemAdapterRecentSearch;
    /**
     * Result rows: "original" comes from arrayLanguage2 and "translation" from arrayLanguage1, and
     * row i lines up with arrayKey entry i.
     */
    ArrayList<Map<String, String>> listViewItems = new ArrayList<Map<String, String>>();
    /**
     * Recent keywords as maps with a "title" entry, newest at index 0.
     */
    ArrayList<Map<String, String>> listViewItems_RecentSearch = new ArrayList<Map<String, String>>();
    /**
     * Filled by DataAccess with one "^"-separated key per hit; the item click listener reads its
     * second field and ReturnToCallerRunnable reads six numeric fields.
     */
    ArrayList<String> arrayKey = new ArrayList<String>();
    ArrayList<String> arrayLanguage1 = new ArrayList<String>();
    ArrayList<String> arrayLanguage2 = new ArrayList<String>();

    private String mParam1;
    private String mParam2;

    public SearchDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SearchDialogFragment.
     */
    public static SearchDialogFragment newInstance(String param1, String param2) {
        // Only the two params go into the arguments; onCreateView reads the result receiver from a
        // "Receiver" entry in the same bundle, so results are sent only when the caller puts one
        // there.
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
        saveActivity = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.search_dialog, container, false);

        // Window features must be requested before the dialog's content is set, which happens
        // after this method returns, so the title bar is removed here.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        Bundle bundle = getArguments();
        if (bundle != null) {
            resultReceiver = bundle.getParcelable("Receiver");
        }

        // The views must be found before listeners are attached to them.
        findViews(view);
        setListeners();

        // set search language preference
        SharedPreferences prefs = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);

        // get the search language preference
        m_nSearchLangType = prefs.getInt("RecentSearchLang", 0);
        // Checking a button fires changeLangType; because m_bInitialized is still false it only
        // records the type, and the recent list is then loaded once below.
        if (m_nSearchLangType == 0) {
            langTypeSegment.check(R.id.btnLanguage1);
        } else {
            langTypeSegment.check(R.id.btnLanguage2);
        }

        doChangeLangType(m_nSearchLangType);

        m_bInitialized = true;

        // set search result list
        String strKeyWord = prefs.getString("LastSearchKeyword", "");
        if (strKeyWord.length() > 0) {
            // Setting the flag before the text keeps a focus change during restore from hiding the
            // results; the search passes false so no alert appears if the saved keyword now finds
            // nothing.
            m_bSetEditTextByProgram = true;
            editInputWord.setText(strKeyWord);

            searchRecord(strKeyWord, false);

            // A saved selected row wins over the saved scroll position; -1 means none was saved.
            int iIndex = prefs.getInt("LastSearchResultSelectedRow", -1);
            if (iIndex >= 0) {
                setListSelection(iIndex);
            } else if (listViewItems.size() > 0) {
                int iVisible = prefs.getInt("LastSearchFirstVisibleRow", -1);
                if (iVisible != -1) {
                    // The 500 ms delay gives the new list time to lay out before scrolling to the
                    // first row that was visible when the dialog stopped.
                    ScrollToItemRunnable scrollToItemRunnable = new ScrollToItemRunnable(iVisible, false);
                    new Handler().postDelayed(scrollToItemRunnable, 500);
                }
            }
        }

        // After one second, focusing the edit box again brings up the recent panel.
        new Handler().postDelayed(delayedClearSetEditorFlag, 1000);

        return view;
    }

    private void findViews(View view) {
        btnBack = view.findViewById(R.id.btnBack);
        btnFind = view.findViewById(R.id.btnFind);
        btnClear = view.findViewById(R.id.btnClear);
        layoutRecentSearch = view.findViewById(R.id.layoutRecentSearch);
        langTypeSegment = view.findViewById(R.id.langTypeSegment);
        listViewRecentSearch = view.findViewById(R.id.listViewRecentSearch);
        myListView = view.findViewById(R.id.myListView);
        editInputWord = view.findViewById(R.id.editInputWord);
    }

    /**
     * Ends the restore window opened in onCreateView, so later focus changes are treated as the
     * user starting to edit.
     */
    private Runnable delayedClearSetEditorFlag = new Runnable() {
        public void run() {
            m_bSetEditTextByProgram = false;
        }
    };

    private void setListeners() {
        langTypeSegment.setOnCheckedChangeListener(changeLangType);

        // Track taps on the edit box and the soft keyboard's Enter key
        editInputWord.setOnClickListener(clickInputWord);

        editInputWord.setOnKeyListener(onSoftKeyboardDonePress);

        editInputWord.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View edit, boolean hasFocus) {
                // Focus only opens the recent panel when the user causes it, not while
                // onCreateView is restoring the saved keyword.
                if (hasFocus && !m_bSetEditTextByProgram) {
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
        //이때 first visible row 얻을수 있는가?
        int	iVisible = -1;
        // The first visible row is read only when results exist; otherwise -1 is saved, and
        // onCreateView then skips the scroll.
        if (listViewItems.size() > 0)
            iVisible = myListView.getFirstVisiblePosition();

        // get the shared preference
        SharedPreferences	prefs = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("LastSearchResultSelectedRow", m_iSelectedRow);
        editor.putInt("LastSearchFirstVisibleRow", iVisible);
        editor.putInt("RecentSearchLang", m_nSearchLangType);
        // commit writes synchronously, so the values are stored before the fragment stops.
        editor.commit();

        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        setDialogSize();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setDialogSize();
    }

    /**
     * Width is fixed at 590 dp; height is the screen height in dp minus 40, capped at 640. A
     * screen 800 dp tall gives 760, capped to 640; one 600 dp tall gives 560. It runs on resume
     * and on configuration change, so rotation recomputes it.
     */
    private void setDialogSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) saveActivity.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        display.getMetrics(metrics);

        Point size = new Point();
        display.getSize(size);

        Window window = getDialog().getWindow();
        if (window != null) {
            int	dialogHeight = OtekLib.getScreenSizeInDp(saveActivity).y - 40;
            if (dialogHeight > 640) {
                dialogHeight = 640;
            }

            window.setLayout(OtekLib.convDpToPx(saveActivity, 590), OtekLib.convDpToPx(saveActivity, dialogHeight));
            window.setGravity(Gravity.CENTER);
        }
    }

    // Called the user tap in edit box
    private View.OnClickListener clickInputWord = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            searchBarTextDidBeginEditing();
        }
    };

    /**
     * Swaps the panels: results hidden, recent keywords shown; a successful searchRecord swaps
     * them back.
     */
    private void searchBarTextDidBeginEditing() {
        myListView.setVisibility(View.GONE);
        layoutRecentSearch.setVisibility(View.VISIBLE);
    }

    private void showSoftKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) saveActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
    }

    /**
     * Static so any context and EditText can be used; the edit box's window token tells the input
     * method which window to close the keyboard for.
     */
    public static void hideSoftKeyboard2(Context context, EditText edit) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
    }

    private View.OnKeyListener onSoftKeyboardDonePress = new View.OnKeyListener() {

        @Override
        public boolean onKey(View arg0, int arg1, KeyEvent arg2) {
            // One press searches once, on its key-down. Returning true consumes the key so the
            // edit box does not receive it.
            if (arg2 != null && arg2.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                if (arg2.getAction() == KeyEvent.ACTION_DOWN)
                    doClickFind();
                // The matching key-up is consumed as well, so Enter never reaches the edit box.
                return true;
            }

            return false;
        }

    };

    private View.OnClickListener clickBack = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            getDialog().dismiss();

        }
    };

    private View.OnClickListener clickFind = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            doClickFind();
        }
    };

    private View.OnClickListener clickClear = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            editInputWord.setText("");
            // The recent-search panel comes back, as when the box gains focus, also when the box
            // already has it.
            editInputWord.requestFocus();
            searchBarTextDidBeginEditing();
            showSoftKeyboard(editInputWord);
        }
    };

    /**
     * An empty box is ignored without any alert; Find and Enter both arrive here and search with
     * the not-found alert on.
     */
    private void doClickFind() {
        String strKeyWord = editInputWord.getText().toString();
        if (strKeyWord.length() <= 0)
            return;

        searchRecord(strKeyWord, true);
    }

    /**
     * Returns true when at least one record matched. The translation language sets the field code
     * and highlight index. With m_iTransLanguage 3, type 0 searches field 3 and highlights index
     * 1, and type 1 searches field 1 and highlights index 0. Other values except 4 use field 2 for
     * type 0.
     */
    private boolean searchRecord(String strKeyWord, boolean bShowWarningWhenNoResult) {
        String strLanguageType = "";
        int iHighlightLang;
        if (Utilities.m_iTransLanguage == 3) {
            if (m_nSearchLangType == 0) {
                strLanguageType = getString(R.string.ChineseLangKey);
                m_iSearchLang = 3;	// search in translated text
                iHighlightLang = 1;
            } else {
                strLanguageType = getString(R.string.EnglishLangKey);
                m_iSearchLang = 1;	// search in original
                iHighlightLang = 0;
            }
        } else if (Utilities.m_iTransLanguage == 4) {
            // No language is chosen on this branch: the highlight index is -1, strLanguageType
            // stays empty and m_iSearchLang keeps the value it last held.
            iHighlightLang = -1;
        } else {
            if (m_nSearchLangType == 0) {
                strLanguageType = getString(R.string.ChineseLangKey);
                m_iSearchLang = 2;	// search in translated text
                iHighlightLang = 1;
            } else {
                strLanguageType = getString(R.string.EnglishLangKey);
                m_iSearchLang = 1;	// search in original
                iHighlightLang = 0;
            }
        }

        DataAccess dataAccess = new DataAccess(saveActivity);

        // The call fills arrayKey and the two language arrays in parallel with at most
        // kMaxSearchCountToDisplay hits and returns the count; only the first iFoundCount entries
        // of each are read below.
        int iFoundCount = dataAccess.getDataContainKeyword(m_iSearchLang, strKeyWord, Constants.kMaxSearchCountToDisplay, arrayKey, arrayLanguage1, arrayLanguage2, Utilities.m_iTransLanguage);
        if (iFoundCount > 0) {
            // hide soft keyboard
            hideSoftKeyboard2(saveActivity, editInputWord);

            // add the keyword to the recent search list
            for (int i = 0; i < listViewItems_RecentSearch.size(); i++) {
                Map<String, String> map = listViewItems_RecentSearch.get(i);
                if (map.get("title").equals(strKeyWord)) {
                    listViewItems_RecentSearch.remove(i);
                    break;
                }
            }

            // The oldest entry is dropped when kMaxRecentSearchToSave entries are already held,
            // before the new keyword is inserted at index 0, so at most that many are kept.
            if (listViewItems_RecentSearch.size() >= kMaxRecentSearchToSave) {
                listViewItems_RecentSearch.remove(listViewItems_RecentSearch.size() - 1);
            }

            // With ten entries [k0..k9] and a new keyword x, k9 was dropped above and the list
            // becomes [x, k0..k8].
            Map<String, String> map = new HashMap<String, String>();
            map.put("title", strKeyWord);
            listViewItems_RecentSearch.add(0, map);

            setListContent_RecentSearch();

            // get the shared preference
            SharedPreferences prefs = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);

            // user defaults key
            String strKeyFormat = String.format("RecentKeyWordLangIndex%d", m_nSearchLangType);

            String strValue = "";
            for (int i = 0; i < listViewItems_RecentSearch.size(); i++) {
                if (strValue.length() > 0)
                    strValue += ";;";
                strValue += listViewItems_RecentSearch.get(i).get("title");
            }

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(strKeyFormat, strValue);
            // The last keyword is saved only when the search found something, so a failed search
            // leaves the previous one to be restored.
            editor.putString("LastSearchKeyword", strKeyWord);
            editor.commit();

            // add found record to the list view
            Map<String, String> item;

            // The result list is rebuilt from scratch on each successful search.
            listViewItems.clear();
            for (int i = 0; i < iFoundCount; i++) {
                item = new HashMap<String, String>();
                item.put("original", arrayLanguage2.get(i));
                item.put("translation", arrayLanguage1.get(i));
                listViewItems.add(item);
            }

            setListContent(iHighlightLang, strKeyWord);

            layoutRecentSearch.setVisibility(View.GONE);
            myListView.setVisibility(View.VISIBLE);

            // A new result set has no selection, so onStop saves -1 unless a row is tapped
            // afterwards.
            m_iSelectedRow = -1;

            return true;
        } else {
            // With no hits the list is emptied and its adapter rebuilt so old results disappear;
            // the recent list, preferences and panel visibility are left as they were.
            listViewItems.clear();
            setListContent(iHighlightLang, strKeyWord);
            if (bShowWarningWhenNoResult) {
                // show alert view that record is not found
                AlertDialog alert = new AlertDialog.Builder(saveActivity).create();
                // The title format string is filled with the display name of the searched
                // language.
                alert.setTitle(String.format(saveActivity.getString(R.string.SearchTitleKey), strLanguageType));
                alert.setMessage(getString(R.string.SearchNotFoundKey));
                alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.OkKey),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });

                alert.show();
            }
            return false;
        }
    }

    private RadioGroup.OnCheckedChangeListener changeLangType = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup arg0, int arg1) {
            // Any checked id other than the first language button counts as type 1.
            if (arg1 == R.id.btnLanguage1) {
                m_nSearchLangType = 0;
            } else {
                m_nSearchLangType = 1;
            }

            if (!m_bInitialized)
                return;

            doChangeLangType(m_nSearchLangType);
        }
    };

    /**
     * Reloads only the recent keywords saved for the given type and rebuilds their adapter; it
     * does not rerun the current search.
     */
    private void doChangeLangType(int nType) {
        // get recent search list of the type
        SharedPreferences prefs = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);

        // user defaults key
        String strKeyFormat = String.format("RecentKeyWordLangIndex%d", nType);

        String strValue = prefs.getString(strKeyFormat, "");

        listViewItems_RecentSearch.clear();
        if (strValue.length() > 0) {
            String[] arr = OtekLib.OtekStringSplit(strValue, ";;");
            for (int i = 0; i < arr.length; i++) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("title", arr[i]);
                listViewItems_RecentSearch.add(map);
            }
        }

        setListContent_RecentSearch();
    }

    private void setListContent_RecentSearch() {
        Point point = OtekLib.getScreenSizeInDp(saveActivity);

        int int_list_item_recent_search = R.layout.list_item_recent_search;
        float fRatio;

        OtekLib otekLib = new OtekLib(saveActivity);
        Point p2 = otekLib.getImageSize(saveActivity, R.drawable.recentsearch_rowbkground);
        // The adapter gets the ratio of the background image's height to the 44 dp row height, for
        // 580 dp wide rows.
        fRatio = (float) p2.y / 44;

        listItemAdapterRecentSearch = new MySimpleListAdapter(saveActivity,
                listViewItems_RecentSearch, int_list_item_recent_search, new String[] { "title" },
                new int[] { R.id.labelTitle }, 580, 44, R.drawable.recentsearch_rowbkground, R.drawable.recentsearch_rowbkground_selected, fRatio);

        listViewRecentSearch.setAdapter(listItemAdapterRecentSearch);

        if (listViewItems_RecentSearch.size() > 0) {
            // Keeps the newest keyword at the top of the recent list after each rebuild.
            listViewRecentSearch.setSelection(0);
        }
    }

    /**
     * Out-of-range indexes are ignored. If the list has no rows laid out yet, the last visible
     * position comes out below the first, so both the scroll and the highlight are delayed. A row
     * already on screen is highlighted at once. Any other row is scrolled to first, then
     * highlighted after a delay.
     */
    private void setListSelection(int nIndex) {
        if (nIndex < 0 || nIndex >= listViewItems.size())
            return;

        int	firstVisibleItem = myListView.getFirstVisiblePosition();
        int	lastVisibleItem = myListView.getLastVisiblePosition();

        m_iCurSelectedRow = nIndex;
        if (lastVisibleItem < firstVisibleItem) {
            ScrollToItemRunnable scrollToItemRunnable = new ScrollToItemRunnable(nIndex, true);
            new Handler().postDelayed(scrollToItemRunnable, Constants.kScrollToItemDelayTime);
            new Handler().postDelayed(delayedSelectLesson, Constants.kSelectLessonDelayTime);
        } else if(nIndex >= firstVisibleItem && nIndex <= lastVisibleItem) {
            listItemAdapter.setSelectedPosition(nIndex);
        } else {
            myListView.setSelection(nIndex);
            new Handler().postDelayed(delayedSelectLesson, Constants.kSelectLessonDelayTimeAfterScrollToItem);
        }
    }

    /**
     * The font size picks the row layout, backgrounds and row height. The height in dp is the
     * dimension in pixels divided by density and truncated. For example, 150 px at density 1.5
     * gives 100 dp; the default 109 image height then gives a ratio of 1.09.
     */
    private void setListContent(int lang, String keyword) {
        Point point = OtekLib.getScreenSizeInDp(saveActivity);

        int int_list_item_recent_search = R.layout.list_item_recent_search;

        int		int_wordtranslist_item;
        int		bkgrnd;
        int		bkgrndSel;
        float	fRowHeightInDp;
        float	fImageHeight;

        Resources resources = saveActivity.getResources();
        float scale = resources.getDisplayMetrics().density;

        switch (Utilities.m_iFontSize) {
            case 2: {
                int_wordtranslist_item = R.layout.wordtranslist_item_biggest;
                bkgrnd = R.drawable.bookmark_rowbkground_biggest;
                bkgrndSel = R.drawable.bookmark_rowbkground_selected_biggest;
                fRowHeightInDp = (int) (resources.getDimensionPixelSize(R.dimen.BookmarkRowBkgroundHeightBiggest) / scale);
                fImageHeight = 123f;
            } break;

            case 1: {
                int_wordtranslist_item = R.layout.wordtranslist_item_bigger;
                bkgrnd = R.drawable.bookmark_rowbkground_bigger;
                bkgrndSel = R.drawable.bookmark_rowbkground_selected_bigger;
                fRowHeightInDp = (int) (resources.getDimensionPixelSize(R.dimen.BookmarkRowBkgroundHeightBigger) / scale);
                fImageHeight = 116f;
            } break;

            default: {
                int_wordtranslist_item = R.layout.wordtranslist_item;
                bkgrnd = R.drawable.bookmark_rowbkground;
                bkgrndSel = R.drawable.bookmark_rowbkground_selected;
                fRowHeightInDp = (int) (resources.getDimensionPixelSize(R.dimen.BookmarkRowBkgroundHeight) / scale);
                fImageHeight = 109f;
            } break;
        }

        float fRatio = fImageHeight / fRowHeightInDp;

        listItemAdapter = new MySimpleListAdapter(saveActivity, listViewItems,
                int_wordtranslist_item, new String[] { "original", "translation" },
                new int[] { R.id.WordItem, R.id.TransItem }, 580, (int)fRowHeightInDp, bkgrnd, bkgrndSel, fRatio);

        // lang is the index of the column whose keyword is highlighted; searchRecord passes -1 on
        // the branch that picks no language.
        listItemAdapter.setHighlightedKeyword(lang, keyword, 0xFFA52A2A, Color.WHITE);

        myListView.setAdapter(listItemAdapter);

        // A new adapter starts at the top; the divider is removed only when there are rows.
        if (listViewItems.size() > 0) {
            myListView.setSelection(0);
            myListView.setDividerHeight(0);
        }
    }

    /**
     * Applies the highlight for m_iCurSelectedRow after setListSelection's scroll has had time to
     * finish.
     */
    private Runnable delayedSelectLesson = new Runnable() {
        public void run() {
            if (m_iCurSelectedRow >= 0) {
                listItemAdapter.setSelectedPosition(m_iCurSelectedRow);
            }
        }
    };

    private AdapterView.OnItemClickListener didSelectRowAtIndexPath_RecentSearch = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                long arg3) {
            // Picking a recent keyword only fills the box; the search runs when Find or Enter is
            // pressed.
            listItemAdapterRecentSearch.setSelectedPosition(arg2);
            Map<String, String> map = listViewItems_RecentSearch.get(arg2);

            editInputWord.setText(map.get("title"));
        }
    };

    // listener to process list item select
    private AdapterView.OnItemClickListener didSelectRowAtIndexPath = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
            if (!Utilities.m_bIsFullVersion) {
                // In the free version, a hit whose second key field is at or above
                // m_iStartDisabledSubgroupID opens the purchase prompt instead of being selected
                // or returned.
                String[] strings = OtekLib.OtekStringSplit(arrayKey.get(position), "^");
                if (Integer.parseInt(strings[1]) >= Utilities.m_iStartDisabledSubgroupID) {
                    showBuyProVersionMessage();
                    return;
                }
            }

            m_iSelectedRow = position;
            listItemAdapter.setSelectedPosition(position);

            // The row is highlighted first; the record is returned and the dialog closed 100 ms
            // later on the main thread.
            ReturnToCallerRunnable returnToCallerRunnable = new ReturnToCallerRunnable(position);
            new Handler().postDelayed(returnToCallerRunnable, 100);
        }
    };

    private void showBuyProVersionMessage() {
        String message = saveActivity.getString(R.string.IfPurchaseNowKey);

        android.app.AlertDialog.Builder builder =
                new android.app.AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
        builder.setMessage(message);

        builder.setPositiveButton(saveActivity.getString(R.string.BuyNowKey), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialoginterface, int i) {
                // Buy sends code 3 with an empty bundle, when a receiver is present, and then
                // closes the search dialog; Later closes only the prompt.
                if (resultReceiver != null) {
                    Bundle bundle = new Bundle();
                    resultReceiver.send(3, bundle);
                }
                getDialog().dismiss();
            }
        });

        builder.setNegativeButton(saveActivity.getString(R.string.ConsiderLaterKey), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Later button was clicked.
            }
        });

        builder.show();
    }

    /**
     * Maps the search language type to the display language index: type 0 gives 1 and type 1 gives
     * 0, the same pairing searchRecord uses for highlighting.
     */
    private int getDisplayLanguageIndex(int searchLangType) {
        if (searchLangType == 0)
            return 1;
        return 0;
    }

    class ReturnToCallerRunnable implements Runnable {
        private int iRowIndex;

        public ReturnToCallerRunnable(int iIndex) {
            iRowIndex = iIndex;
        }

        @Override
        public void run() {
            // The key is read as main^sub^type^index^subIndex^subSubIndex. For example
            // "2^5^3^7^1^4" has type 3, so SubSubIndex is sent as the display language and
            // SubSubSubIndex as 4.
            String[] numbers = OtekLib.OtekStringSplit(arrayKey.get(iRowIndex), "^");

            int nMainCategory = Integer.parseInt(numbers[0]);
            int nSubCategory = Integer.parseInt(numbers[1]);
            int nType = Integer.parseInt(numbers[2]);
            int iIndexForScroll = Integer.parseInt(numbers[3]);
            int iSubIndexForScroll = Integer.parseInt(numbers[4]);
            int iSubSubIndexForScroll = Integer.parseInt(numbers[5]);

            int iReturnLang = getDisplayLanguageIndex(m_nSearchLangType);
            int iSubSubSubIndexForScroll = 0;

            // for type 3 the display language is returned in place of the sub-sub index
            if (nType == 3) {
                iSubSubSubIndexForScroll = iSubSubIndexForScroll;
                iSubSubIndexForScroll = iReturnLang;
            }

            // Result code 1 carries the chosen record; without a receiver nothing is sent, but the
            // dialog still closes.
            if (resultReceiver != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("PresetMainCategory", nMainCategory);
                bundle.putInt("PresetSubCategory", nSubCategory);
                bundle.putInt("PresetType", nType);

                bundle.putInt("PresetIndexForScroll", iIndexForScroll);
                bundle.putInt("PresetSubIndexForScroll", iSubIndexForScroll);
                bundle.putInt("PresetSubSubIndexForScroll", iSubSubIndexForScroll);
                bundle.putInt("PresetSubSubSubIndexForScroll", iSubSubSubIndexForScroll);
                resultReceiver.send(1, bundle);
            }

            getDialog().dismiss();
        }
    }

    /**
     * Scrolls the result list to a row after a delay; with bAvoidAtBeginning set it scrolls to the
     * row above the target.
     */
    class ScrollToItemRunnable implements Runnable {
        private int iRowIndex;
        private boolean bAvoidAtBeginning = false;

        public ScrollToItemRunnable(int iIndex, boolean bAvoidBeginning) {
            iRowIndex = iIndex;
            bAvoidAtBeginning = bAvoidBeginning;
        }

        @Override
        public void run() {
            // Row 0 and out-of-range rows are skipped, since a new adapter already starts at the
            // top. With bAvoidAtBeginning, row 8 scrolls to 7, so the target is not at the top
            // edge.
            if (iRowIndex > 0 && iRowIndex < listViewItems.size()) {
                if (bAvoidAtBeginning) {
                    int nIndex = iRowIndex;
                    if (nIndex > 0)
                        nIndex--;

                    myListView.setSelection(nIndex);
                } else {
                    myListView.setSelection(iRowIndex);
                }
            }
        }
    }
}
