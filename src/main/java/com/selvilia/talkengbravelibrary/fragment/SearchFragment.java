/*
 * Runs a keyword search over lesson text in one of two languages and keeps a separate
 * recent-keyword list for each language, all stored in the "AppPrefsFile" preferences. Focusing or
 * tapping the input box shows the recent list. Find or Enter calls searchRecord, which queries
 * DataAccess, fills the result list, moves the keyword to the top of the recent list and saves it.
 * Tapping a result parses its "^"-separated key, writes preset fields into Utilities and asks the
 * host activity, through DataPassListener, to open that lesson, unless the free-version gate
 * blocks it. onDestroy saves the language, selected row and scroll position, and onCreateView
 * restores them together with the last keyword, deferring some steps through Handler posts until
 * the list has been laid out.
 */
package com.selvilia.talkengbravelibrary.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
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

import com.selvilia.oteklibrary2.DataPassListener;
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

/**
 * Fragment with two stacked lists, results and recent keywords; only one of them is visible at a
 * time, switched by searchBarTextDidBeginEditing and by a successful searchRecord.
 */
public class SearchFragment extends Fragment {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private static final String kIndicatorColumnWidth = "8";
    private static final String kBottomTemplateImageWidth = "40";

    /**
     * Cap on the recent list: when it already holds this many entries, a new keyword drops the
     * bottom one.
     */
    private static final int kMaxRecentSearchToSave = 10;

    private static final int kSentenceCountToAddTopBottomLink = 15;

    Context saveActivity = null;
    /**
     * Language code passed to DataAccess. It keeps its value between searches, so the branch of
     * searchRecord that does not assign it reuses the previous search's code, or 0 before any
     * search.
     */
    int m_iSearchLang;
    int m_iCurMainCategory = 0;
    int m_iCurMainCatIndex = 0;
    int m_iCurLessonType = 0;
    /**
     * Selected segment, 0 for btnLanguage1 and 1 for btnLanguage2. It also picks the preference
     * key of the recent list, "RecentKeyWordLangIndex0" or "RecentKeyWordLangIndex1".
     */
    int m_nSearchLangType;
    int m_iCurSentIndex;

    private int m_nNextReadIndex = -1;

    /**
     * True while the program itself fills the input box, so that the focus listener does not
     * switch to the recent list. onCreateView sets it and delayedClearSetEditorFlag clears it one
     * second later.
     */
    boolean m_bSetEditTextByProgram = false;

    private String mParam1;
    private String mParam2;

    // UI controls
    Button btnClearHistory, btnFind, btnClear;
    RadioButton btnLanguage1, btnLanguage2;
    RelativeLayout layoutNavigationBar;
    LinearLayout layoutRecentSearch;
    SegmentedRadioGroup langTypeSegment;
    ListView listViewRecentSearch;
    EditText editInputWord;
    ListView myListView;
    TextView labelEmptyContent;

    /**
     * Both adapters are rebuilt from scratch by setListContent and setListContent_RecentSearch
     * each time their lists change.
     */
    MySimpleListAdapter listItemAdapter, listItemAdapterRecentSearch;
    /**
     * Width in dp of the background layout, capped in onCreateView, and passed to both adapters as
     * the row width.
     */
    int m_iMainLayoutWidth;

    /**
     * Row of the result list the user opened, -1 for none; onDestroy saves it so the next
     * onCreateView can select that row again.
     */
    int m_iSelectedRow = -1;
    boolean bInEditing = false;

    /**
     * Stays false until onCreateView has loaded the recent list itself, so that the check() calls
     * made before that only record the language and do not trigger a load.
     */
    boolean m_bInitialized = false;

    String m_sVocabularyWebContentBody="";
    String m_sKeyTermWebContentBody="";
    String m_sConversationWebContentBody="";
    String m_sUsefulExpressionWebContentBody="";
    String m_sUsefulInformationWebContentBody="";
    int m_iCurSelectedRow;
    String m_sCurReadVoiceID="";

    // for list view
    ArrayList<Map<String, String>> listViewItems = new ArrayList<Map<String, String>>();
    /**
     * One map per recent keyword under the key "title", newest first; its order is the order saved
     * to preferences.
     */
    ArrayList<Map<String, String>> listViewItems_RecentSearch = new ArrayList<Map<String, String>>();

    /**
     * Parallel to listViewItems by index: entry x holds the key of result row x, and the two
     * language arrays hold the text shown in that row.
     */
    ArrayList<String> arrayKey = new ArrayList<String>();
    ArrayList<String> arrayLanguage1 = new ArrayList<String>();
    ArrayList<String> arrayLanguage2 = new ArrayList<String>();

    private Handler mDelayedReadHandler = null;

    // this is for delaying resetting m_bSetEditTextByProgram to false
    // the delay is because when program set the EditText content, focus will set to it. Then delegate get invoked.
    private Runnable delayedClearSetEditorFlag =new Runnable() {
        @Override
        public void run() {
            // Runs one second after onCreateView, which is past the focus event raised when the
            // restored keyword is put into the box.
            m_bSetEditTextByProgram = false;
        }
    };

    /**
     * Tapping the box switches to the recent list even when the box already has focus, in which
     * case no focus-change event would fire.
     */
    private View.OnClickListener clickInputWord = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            searchBarTextDidBeginEditing();
        }
    };

    private View.OnKeyListener onSoftKeyboardDonePress = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event)
        {
            // Keys other than Enter return false so that ordinary typing reaches the EditText.
            if (event!=null&&event.getKeyCode()==KeyEvent.KEYCODE_ENTER)
            {
                // One press searches once, on its key-down; its key-up is consumed as well.
                if (event.getAction()==KeyEvent.ACTION_DOWN)
                    doClickFind();
                return true;
            }
            return false;
        }
    };

    private View.OnClickListener clickClearHistory = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SharedPreferences settings = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // Removes the saved lists of both languages, although only the list in memory for the
            // current language is cleared below; "LastSearchKeyword" is kept.
            editor.remove("RecentKeyWordLangIndex0");
            editor.remove("RecentKeyWordLangIndex1");
            editor.commit();

            // Clearing the backing list alone is not enough, because the adapter is rebuilt by the
            // call below.
            listViewItems_RecentSearch.clear();
            setListContent_RecentSearch();
        }
    };

    private View.OnClickListener clickFind = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            doClickFind();
        }
    };

    private View.OnClickListener clickClear = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            editInputWord.setText("");
            editInputWord.requestFocus();
            // the recent searches show also when the box had the focus already
            searchBarTextDidBeginEditing();

            showSoftKeyboard();
        }
    };

    // use to save the state to preference
    @Override
    public void onDestroy() {
        // -1 is saved when there are no results, which onCreateView treats as no scroll position
        // to restore.
        int iFirstVisibleItem = -1;

        if( listViewItems.size() > 0) {
            iFirstVisibleItem = myListView.getFirstVisiblePosition();
        }

        // These keys are read back in onCreateView. The selected row is saved as -1 when the last
        // search reset it and no row was opened since.
        SharedPreferences settings = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("LastSearchResultSelectedRow", m_iSelectedRow);
        editor.putInt("LastSearchFirstVisibleRow", iFirstVisibleItem);
        editor.putInt("RecentSearchLang", m_nSearchLangType);
        editor.commit();

        super.onDestroy();
    }

    //----------------------------------
    private AdapterView.OnItemClickListener didSelectRowAtIndexPath_RecentSearch = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {

            // Marks the row as chosen and copies its keyword into the box without running a
            // search; the user still has to press Find or Enter.
            listItemAdapterRecentSearch.setSelectedPosition(position);

            Map<String, String> map = listViewItems_RecentSearch.get(position);

            editInputWord.setText(map.get("title"));
        }
    };

    private RadioGroup.OnCheckedChangeListener changeLangType = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGrp, int checkedId) {
            // Every id other than btnLanguage1 counts as language type 1.
            if(checkedId == R.id.btnLanguage1)
                m_nSearchLangType = 0;
            else
                m_nSearchLangType = 1;

            // Before onCreateView finishes, the check() call only records the type; onCreateView
            // then calls doChangeLangType itself.
            if(!m_bInitialized) return;

            // Only the recent list is reloaded for the new language; the current results stay
            // until the next search.
            doChangeLangType(m_nSearchLangType);
        }
    };

    private AdapterView.OnItemClickListener didSelectRowAtIndexPath = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
            // The key has six integer fields; with a key such as "2^5^3^7^1^4", index 1 gives sub
            // category 5, which is the only field this gate uses.
            String[] stringArray = OtekLib.OtekStringSplit(arrayKey.get(position), "^");

            // every field of the key is parsed, only the sub category is needed here
            Integer.parseInt(stringArray[0]);
            int iSubCategory = Integer.parseInt(stringArray[1]);
            Integer.parseInt(stringArray[2]);
            Integer.parseInt(stringArray[3]);
            Integer.parseInt(stringArray[4]);
            Integer.parseInt(stringArray[5]);

            // In the free version any sub category at or above the configured start ID is locked:
            // the buy dialog appears and the row is neither selected nor opened.
            if( !Utilities.m_bIsFullVersion && iSubCategory >= Utilities.m_iStartDisabledSubgroupID ) {
                showBuyProVersionMessage();
                return;
            }

            // Recorded before the detail opens so that onDestroy can save it and the next start
            // can highlight the row again.
            m_iSelectedRow = position;
            listItemAdapter.setSelectedPosition(position);

            getDisplayLanguageIndex(m_nSearchLangType);

            // The detail opens 50 ms later through the main-thread looper, so the highlight set
            // just above is applied first.
            ShowWordDetailRunnable myRunnable = new ShowWordDetailRunnable(position);
            Handler myHandler = new Handler();
            myHandler.postDelayed(myRunnable, 50);
        }
    };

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
        // param1 and param2 come from newInstance; both stay null when the fragment was created
        // without arguments.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The context kept here is used later for preferences, resources, dialogs and casts to
        // DataPassListener, so every later call assumes the fragment is attached and the host
        // implements that interface.
        saveActivity = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout must provide every id looked up in findViews; the casts there assume the
        // widget types declared for those fields.
        View view = inflater.inflate(R.layout.fragment_search, container, false);

        // Get screen size in DP (density independent pixel)
        Point screenSizeInDp = OtekLib.getScreenSizeInDp( saveActivity );

        // unused
        DisplayMetrics metrics = saveActivity.getResources().getDisplayMetrics();
        float density = metrics.density;

        new OtekLib(getActivity());

        // the available size for this view
        Point availableSize = new Point();
        availableSize.x = screenSizeInDp.x;
        // Height available below the status bar and tab bar, in dp; the zero term adds nothing to
        // the result.
        availableSize.y = screenSizeInDp.y - Utilities.m_iTabHeightInDp - 0 - Utilities.m_iStatusBarInDp;

        // limit the size of the background layout
        LinearLayout layoutMainView = (LinearLayout) view.findViewById(R.id.layoutBackground);
        ViewGroup.LayoutParams backgroundLayoutParam = layoutMainView.getLayoutParams();
        // Caps the background width at 410 dp. On a 480 dp wide screen the layout gets the pixel
        // width of 410 dp and m_iMainLayoutWidth becomes 410; on a 360 dp screen both stay at the
        // screen width.
        if(screenSizeInDp.x > 410) {
            backgroundLayoutParam.width = OtekLib.convDpToPx(saveActivity, 410.0f);
            availableSize.x = 410;
        }
        // The height is capped in the same way, at Utilities.kMaxLessonIndexBackgroundViewHeight
        // dp.
        if(availableSize.y > Utilities.kMaxLessonIndexBackgroundViewHeight) {
            backgroundLayoutParam.height = OtekLib.convDpToPx(saveActivity, Utilities.kMaxLessonIndexBackgroundViewHeight);
            availableSize.y = Utilities.kMaxLessonIndexBackgroundViewHeight;
        }
        layoutMainView.setLayoutParams(backgroundLayoutParam);

        // Must be set before any adapter is built, since both list builders read it as the row
        // width.
        m_iMainLayoutWidth = availableSize.x;

        findViews(view);

        setListeners();

        // The navigation bar is given the same width as the background layout.
        ViewGroup.LayoutParams navigationLayoutParam = layoutNavigationBar.getLayoutParams();
        navigationLayoutParam.width = backgroundLayoutParam.width;

        SharedPreferences settings = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);

        // Defaults to language type 0 when nothing was saved yet.
        m_nSearchLangType = settings.getInt("RecentSearchLang", 0);

        // check() fires changeLangType, which records the type but returns early because
        // m_bInitialized is still false.
        if(m_nSearchLangType==0) {
            langTypeSegment.check(R.id.btnLanguage1);
        }
        else {
            langTypeSegment.check(R.id.btnLanguage2);
        }

        // load the recent search list of the current language
        doChangeLangType(m_nSearchLangType);

        // From here on, a change of segment reloads the recent list straight away.
        m_bInitialized = true;

        // restore the last keyword, restore last selection and scroll position
        String strLastSearched = settings.getString("LastSearchKeyword", "");

        // Only a non-empty saved keyword restores a previous search; with an empty one the result
        // list is never filled.
        if( strLastSearched.length() > 0 ) {
            // The flag stops the focus listener from hiding the results while the box is filled
            // and the search runs.
            m_bSetEditTextByProgram = true;
            editInputWord.setText( strLastSearched );

            // Restores quietly: a keyword that now finds nothing gives an empty list and no
            // dialog.
            searchRecord(strLastSearched, false);

            // Both values were written by onDestroy; -1 means no selection or no saved scroll
            // position.
            int iSelectedRow = settings.getInt("LastSearchResultSelectedRow", -1);
            int iFirstVisibleRow = settings.getInt("LastSearchFirstVisibleRow", -1);

            // A saved selection wins over the scroll position; setListSelection ignores indexes
            // outside the new result list.
            if(iSelectedRow>=0){
                setListSelection( iSelectedRow );
            }
            else {
                // With no selected row, the list is only scrolled, 500 ms later, once it has had
                // time to lay out; index 0 leaves it at the top.
                if(listViewItems.size()>0) {
                    if(iFirstVisibleRow!=-1) {
                        ScrollToItemRunnable myRunnable = new ScrollToItemRunnable(iFirstVisibleRow, false);
                        Handler myHandler = new Handler();
                        myHandler.postDelayed(myRunnable, 500);
                    }
                }
            }
        }

        // Cleared later rather than here, because the focus event raised by setText arrives after
        // this method returns.
        new Handler().postDelayed(delayedClearSetEditorFlag, 1000);

        return view;
    }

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

        // Gaining focus switches to the recent list unless the text is being set by the program.
        editInputWord.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    if( !m_bSetEditTextByProgram ) {
                        searchBarTextDidBeginEditing();
                    }
                }
            }
        });

        btnClearHistory.setOnClickListener(clickClearHistory);
        btnFind.setOnClickListener(clickFind);
        btnClear.setOnClickListener(clickClear);

        listViewRecentSearch.setOnItemClickListener(didSelectRowAtIndexPath_RecentSearch);
        myListView.setOnItemClickListener(didSelectRowAtIndexPath);
    }

    /**
     * Only shows the recent keywords; the results stay in listViewItems and come back with the
     * next successful search.
     */
    private void searchBarTextDidBeginEditing() {
        myListView.setVisibility(ListView.GONE);
        layoutRecentSearch.setVisibility(ListView.VISIBLE);
    }

    private void showSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) saveActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

        View v = getActivity().getCurrentFocus();

        // When nothing has focus, a new unattached View stands in so that the manager call still
        // gets a view.
        if (v==null) {
            v = new View(saveActivity);
        }

        imm.showSoftInput(v, 0);
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) saveActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

        View v = getActivity().getCurrentFocus();

        if (v==null) {
            v = new View(saveActivity);
        }

        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    //---------------------------------
    // User clicked on Find. Do actual search
    private void doClickFind() {
        String strKeyword = editInputWord.getText().toString();

        // An empty box does nothing: no search, no dialog and no change to the recent list.
        if( strKeyword.length() <= 0 ) return;

        searchRecord( strKeyword, true );
    }

    /**
     * bAlertNotFound is true for a user search and false for the restore in onCreateView, so only
     * user searches can show the not-found dialog.
     */
    private void searchRecord(String strKeyword, boolean bAlertNotFound) {
        int iResultCount = 0;
        String strLangType = "";
        int iHighlightLang;

        // In every branch but case 4, type 0 searches with code 2, or code 3 when the translation
        // language is 3, and highlights column 1; type 1 searches with code 1 and highlights
        // column 0.
        switch( Utilities.m_iTransLanguage ) {
            case 3:
                if( m_nSearchLangType != 0 ) { // english
                    m_iSearchLang = 1;
                    strLangType = getString(R.string.EnglishLangKey);
                    iHighlightLang = 0;
                } else { // chinese
                    m_iSearchLang = 3;
                    strLangType = getString(R.string.ChineseLangKey);
                    iHighlightLang = 1;
                }
                break;
            // Leaves m_iSearchLang and strLangType untouched, and -1 is passed as the highlight
            // column.
            case 4:
                // keep the previous search language
                iHighlightLang = -1;
                break;
            default:
                if( m_nSearchLangType != 0 ) { // english
                    m_iSearchLang = 1;
                    strLangType = getString(R.string.EnglishLangKey);
                    iHighlightLang = 0;
                } else { // chinese
                    m_iSearchLang = 2;
                    strLangType = getString(R.string.ChineseLangKey);
                    iHighlightLang = 1;
                }
                break;
        }

        // The loop below reads the first iResultCount entries of the three arrays given here, so
        // the call is relied on to fill them in step with its return value.
        iResultCount = new DataAccess(saveActivity).getDataContainKeyword(m_iSearchLang, strKeyword, Constants.kMaxSearchCountToDisplay, arrayKey, arrayLanguage1, arrayLanguage2, Utilities.m_iTransLanguage);

        // Only a search with results changes the recent list and the saved last keyword.
        if( iResultCount > 0 ) {
            hideSoftKeyboard();

            // Removes an earlier copy of the same keyword (exact, case-sensitive match), so it
            // moves to the top instead of appearing twice.
            for(int i=0; i<listViewItems_RecentSearch.size(); i++) {
                Map<String, String> map = listViewItems_RecentSearch.get(i);
                if(map.get("title").equals(strKeyword)) {
                    listViewItems_RecentSearch.remove(i); // first generate a new order
                    break;
                }
            }

            // Checked after the duplicate removal: repeating a keyword in a full list of 10
            // removes only its old copy, while a new keyword drops the bottom entry so the list
            // stays at 10.
            if(listViewItems_RecentSearch.size()>=kMaxRecentSearchToSave) {
                listViewItems_RecentSearch.remove(listViewItems_RecentSearch.size()-1);
            }

            // With ["b", "a"] and a new search for "c", the list becomes ["c", "b", "a"].
            Map<String, String> map = new HashMap<String, String>();
            map.put("title", strKeyword);
            listViewItems_RecentSearch.add(0, map); // 0 means top of list (will be displayed at top)

            // refresh the list
            setListContent_RecentSearch();

            // save to preferences
            SharedPreferences settings = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
            // Saved under the key of the selected segment, so each language keeps its own history.
            String strKey = String.format("RecentKeyWordLangIndex%d", m_nSearchLangType);
            String strValue = "";

            // Entries are joined with ";;", giving "c;;b;;a" for the example above;
            // doChangeLangType splits on the same separator.
            for(int i=0; i<listViewItems_RecentSearch.size(); i++) {
                Map<String, String> mapInList = listViewItems_RecentSearch.get(i);
                String strTitle = mapInList.get("title");

                if(strValue.length()>0)
                    strValue += ";;";
                strValue += strTitle;
            }

            SharedPreferences.Editor editor = settings.edit();
            editor.putString(strKey, strValue);

            // onCreateView reads this keyword back to repeat the search on the next start.
            editor.putString("LastSearchKeyword", strKeyword);
            editor.commit();

            // prepare data to listViewItems
            listViewItems.clear();

            // Row x takes its text from the arrays at x, so row positions match arrayKey indexes
            // used by the row click.
            for( int x = 0; x < iResultCount; x++ ) {
                Map<String, String> map1 = new HashMap<String, String>();

                // "original" comes from arrayLanguage2 and "translation" from arrayLanguage1,
                // bound to WordItem and TransItem in setListContent.
                String strOriginal = arrayLanguage2.get(x);
                String strTranslation = arrayLanguage1.get(x);

                map1.put("original", strOriginal);
                map1.put("translation", strTranslation);

                listViewItems.add(map1);
            }

            // reload the list
            setListContent(iHighlightLang, strKeyword);

            // Switches back from the recent list to the results.
            layoutRecentSearch.setVisibility( ListView.GONE );
            myListView.setVisibility( ListView.VISIBLE );

            // Reset so that onDestroy saves no row from an earlier result list.
            m_iSelectedRow = -1;

        } else {
            // A failed search empties the result list, keeping the old recent list and the saved
            // last keyword.
            listViewItems.clear();
            setListContent(iHighlightLang, strKeyword);

            if( bAlertNotFound ) {
                AlertDialog alertDialog;
                alertDialog = new AlertDialog.Builder(saveActivity).create();

                // The title is formatted with strLangType, which stays empty when the
                // translation-language switch left it unset.
                alertDialog.setTitle( String.format(saveActivity.getString(R.string.SearchTitleKey), strLangType) );

                alertDialog.setMessage(getString(R.string.SearchNotFoundKey));

                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.OkKey), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                alertDialog.show();
            }
        }
    }

    // This method will change the content of Recent Search list
    private void doChangeLangType( int nType ) {
        // Reads the history saved by searchRecord under the key for nType.
        SharedPreferences settings = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
        String strKey = String.format("RecentKeyWordLangIndex%d", nType);
        String strValue = settings.getString(strKey, "");
        String[] stringArray = null;

        // Cleared first, so a missing or empty preference gives an empty list.
        listViewItems_RecentSearch.clear();

        // "c;;b;;a" becomes three rows in that same order, newest first.
        if(strValue.length()>0) {
            stringArray =  OtekLib.OtekStringSplit(strValue, ";;");

            for(int i=0; i<stringArray.length; i++) {
                String theKey = stringArray[i];

                Map<String, String> map = new HashMap<String, String>();
                map.put("title", theKey);

                listViewItems_RecentSearch.add(map);
            }
        }

        // Rebuilds the adapter so the list view shows the new content.
        setListContent_RecentSearch();
    }

    // This function need to be called after listViewItems_RecentSearch is changed
    private void setListContent_RecentSearch() {
        // Only the screen height is taken from here; the width comes from m_iMainLayoutWidth.
        Point screenSizeInDp = OtekLib.getScreenSizeInDp( saveActivity );
        Point availableSize = new Point(m_iMainLayoutWidth, screenSizeInDp.y);

        int nItemResID = R.layout.list_item_recent_search;
        // image suit for current screen size
        Point imageSize = new OtekLib(saveActivity).getImageSize(saveActivity, R.drawable.recentsearch_rowbkground);
        // The y of the size OtekLib reports for the row background, over the 44 dp row height; a
        // reported height of 88 gives a factor of 2.0.
        float widthFactor = (float)imageSize.y/44;

        // Rows are 44 dp high and use the normal or selected background drawable; "title" is bound
        // to labelTitle.
        listItemAdapterRecentSearch = new MySimpleListAdapter(saveActivity, listViewItems_RecentSearch,
                nItemResID, new String[]{"title"},
                new int[]{R.id.labelTitle},
                availableSize.x, 44, R.drawable.recentsearch_rowbkground, R.drawable.recentsearch_rowbkground_selected, widthFactor);
        listViewRecentSearch.setAdapter(listItemAdapterRecentSearch);

        // reset position and divider height after the list content changed
        if( listViewItems_RecentSearch.size() > 0 ) {
            // Scrolls back to the top and removes the dividers whenever the new list is non-empty.
            listViewRecentSearch.setSelection(0);
            listViewRecentSearch.setDividerHeight(0);
        }
    }

    /**
     * Stores the target in m_iCurSelectedRow for delayedSelectLesson and highlights it now or
     * after scrolling, depending on what is on screen.
     */
    private void setListSelection(int iIndex) {
        // Indexes outside the current results are ignored, such as a saved row from a list that
        // has since become shorter.
        if( iIndex < 0 || iIndex >= listViewItems.size() ) return;

        int iFirstVisiblePosition = myListView.getFirstVisiblePosition();
        int iLastVisiblePosition = myListView.getLastVisiblePosition();

        m_iCurSelectedRow = iIndex;

        // first check if the entry visible
        if( iLastVisiblePosition < iFirstVisiblePosition ) {	// may be invisible
            // Here no visible range is known yet, so the scroll and then the highlight are both
            // posted, with the highlight timed by its own delay constant.
            ScrollToItemRunnable myRunnable = new ScrollToItemRunnable(iIndex, true);
            Handler myHandler = new Handler();
            myHandler.postDelayed(myRunnable, Constants.kScrollToItemDelayTime);

            myHandler.postDelayed(delayedSelectLesson, Constants.kSelectLessonDelayTime);
        } else {
            // With rows 3 to 9 on screen, index 5 is highlighted right away and index 12 is
            // scrolled to first.
            if( iIndex >= iFirstVisiblePosition && iIndex <= iLastVisiblePosition ) { // visible, then select it
                listItemAdapter.setSelectedPosition(iIndex);
            } else {	// invisible, use setSelection to scroll to it
                // Scrolls the row into view; the highlight is posted so it runs after the scroll
                // has been handled.
                myListView.setSelection(iIndex);

                Handler myHandler = new Handler();

                // let pending messages be handled first, so the selection runs after the scroll
                myHandler.postDelayed(delayedSelectLesson, Constants.kSelectLessonDelayTimeAfterScrollToItem);
            }
        }
    }

    /**
     * Highlights the row last stored by setListSelection; a negative row does nothing.
     */
    Runnable delayedSelectLesson = new Runnable() {
        @Override
        public void run() {
            if( m_iCurSelectedRow >= 0 )
                listItemAdapter.setSelectedPosition( m_iCurSelectedRow );
        }
    };

    // This function need to be called after listViewItems is changed
    private void setListContent(int iHighlightLang, String highlightText) {
        // Only the screen height is taken from here; the width comes from m_iMainLayoutWidth.
        Point screenSizeInDp = OtekLib.getScreenSizeInDp( saveActivity );
        Point availableSize = new Point(m_iMainLayoutWidth, screenSizeInDp.y);

        int nItemResID = R.layout.wordtranslist_item;
        int nResRowBkground = R.drawable.bookmark_rowbkground;
        int nResRowBkgroundOnSelect = R.drawable.bookmark_rowbkground_selected;

        DisplayMetrics metrics = saveActivity.getResources().getDisplayMetrics();
        float density = metrics.density;
        // Row height in dp: a dimension of 120 px at density 2.0 gives 60 dp, and widthFactor is
        // then 109 / 60, about 1.82.
        int iActualRowHeight = (int)(saveActivity.getResources().getDimensionPixelSize(R.dimen.BookmarkRowBkgroundHeight)/density);
        float widthFactor = 109.0f / iActualRowHeight;

        // Font size 1 and 2 each swap the layout, both backgrounds, the height dimension and the
        // factor constant; any other value keeps the normal set.
        if( Utilities.m_iFontSize == 1 ) {
            nItemResID = R.layout.wordtranslist_item_bigger;
            nResRowBkground = R.drawable.bookmark_rowbkground_bigger;
            nResRowBkgroundOnSelect = R.drawable.bookmark_rowbkground_selected_bigger;

            iActualRowHeight = (int)(saveActivity.getResources().getDimensionPixelSize(R.dimen.BookmarkRowBkgroundHeightBigger)/density);
            widthFactor = 116.0f / iActualRowHeight;
        } else if( Utilities.m_iFontSize == 2 ) {
            nItemResID = R.layout.wordtranslist_item_biggest;
            nResRowBkground = R.drawable.bookmark_rowbkground_biggest;
            nResRowBkgroundOnSelect = R.drawable.bookmark_rowbkground_selected_biggest;

            iActualRowHeight = (int)(saveActivity.getResources().getDimensionPixelSize(R.dimen.BookmarkRowBkgroundHeightBiggest)/density);
            widthFactor = 123.0f / iActualRowHeight;
        }

        // "original" and "translation" fill WordItem and TransItem; the rows use the height and
        // factor worked out above.
        listItemAdapter = new MySimpleListAdapter(saveActivity, listViewItems,
                nItemResID, new String[]{ "original", "translation"},
                new int[]{R.id.WordItem, R.id.TransItem},
                availableSize.x, iActualRowHeight, nResRowBkground, nResRowBkgroundOnSelect, widthFactor);

        // Passes searchRecord's highlight column, the keyword, a brown ARGB colour and white to
        // the adapter.
        listItemAdapter.setHighlightedKeyword(iHighlightLang, highlightText, 0xFFA52A2A, Color.WHITE);

        // The adapter is replaced on every search and on an empty result.
        myListView.setAdapter(listItemAdapter);

        // reset position and divider height after the list content changed
        if( listViewItems.size() > 0 ) {
            // A non-empty result starts at the top with no dividers.
            myListView.setSelection(0);
            myListView.setDividerHeight(0);
        }
    }

    //-----------------------------------
    class ScrollToItemRunnable implements Runnable
    {
        /**
         * Target row; index 0 and any index not inside listViewItems are ignored by run.
         */
        private int iRowIndex;
        /**
         * The target is read when the runnable runs, against the list content at that time.
         */
        private boolean bAvoidAtBeginning = false; // if the row index is near first item, the row cannot select. Set this true to avoid this problem

        public ScrollToItemRunnable(int theIndex, boolean bAvoid) {
            this.iRowIndex = theIndex;
            this.bAvoidAtBeginning = bAvoid;
        }

        @Override
        public void run() {
            // use runnable (let it run separately, instead of works in the same loop) to avoid "content click but not scroll" problem
            if( iRowIndex > 0 && iRowIndex < listViewItems.size() ) {
                // Row 5 with the flag set scrolls to row 4, one above the target; without the flag
                // it scrolls to row 5.
                if( bAvoidAtBeginning ) {
                    int iModifiedIndex = iRowIndex;

                    if( iRowIndex > 0 ) iModifiedIndex = iRowIndex-1;

                    myListView.setSelection(iModifiedIndex);
                } else
                    myListView.setSelection(iRowIndex);
            }
        }
    }

    /**
     * Shows a two-button dialog; the positive button asks the host activity to start the upgrade,
     * and the negative one only closes the dialog.
     */
    private void showBuyProVersionMessage() {
        String strMessage = saveActivity.getString(R.string.IfPurchaseNowKey);

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
        builder.setMessage(strMessage);
        // The cast needs the host activity to implement DataPassListener.
        builder.setPositiveButton(saveActivity.getString(R.string.BuyNowKey), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // start the upgrade to Pro version
                ((DataPassListener) saveActivity).passData("LessonFragment", "", "BUY_PRO_VERSION", "0", null);
            }
        })
                .setNegativeButton(saveActivity.getString(R.string.ConsiderLaterKey), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });

        // Create the AlertDialog object and show it
        android.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Runs 50 ms after a result row is tapped, and passes the tapped row's key on to the host as
     * presets for the lesson view.
     */
    class ShowWordDetailRunnable implements Runnable
    {
        /**
         * Index into arrayKey, as it was when the row was tapped.
         */
        private int iRowIndex;

        public ShowWordDetailRunnable(int theIndex) {
            this.iRowIndex = theIndex;
        }

        @Override
        public void run() {

            // Reads arrayKey when it runs, so a search finished in the 50 ms since the tap would
            // change which key is read here.
            String theKey = arrayKey.get(iRowIndex);
            int iMainCategory = 0;
            int iSubCategory = 0;
            int iType = 0;
            int iSelectedID = 0;
            int iSelectedSubID = 0;
            int iSelectedSubSubID = 0;
            int iSelectedSubSubSubID = 0;

            // the key holds six integer fields separated by "^"
            String[] stringArray = OtekLib.OtekStringSplit(theKey, "^");

            // Fields map in order to main category, sub category, type, ID, sub ID and the
            // sub-sub-sub ID; there is no sub-sub field in the key.
            iMainCategory = Integer.parseInt(stringArray[0]);
            iSubCategory = Integer.parseInt(stringArray[1]);
            iType = Integer.parseInt(stringArray[2]);
            iSelectedID = Integer.parseInt(stringArray[3]);
            iSelectedSubID = Integer.parseInt(stringArray[4]);
            iSelectedSubSubSubID = Integer.parseInt(stringArray[5]);
            // The sub-sub value comes from the language segment instead: 1 for type 0, 0 for type
            // 1.
            iSelectedSubSubID = getDisplayLanguageIndex(m_nSearchLangType);

            // These static presets are shared with other classes and set before passData, so the
            // receiver sees them when it handles the message.
            Utilities.m_iPresetMainCategory = iMainCategory;
            Utilities.m_iPresetSubCategory = iSubCategory;
            Utilities.m_iPresetType = iType;
            Utilities.m_iPresetIndexForScroll = iSelectedID;

            // For key "2^5^3^7^1^4", type 3 gives sub 1, sub-sub the language index and
            // sub-sub-sub 4; any other type gives sub 1, sub-sub 4 and sub-sub-sub 0.
            if( iType == 3 ) {
                Utilities.m_iPresetSubIndexForScroll = iSelectedSubID;
                Utilities.m_iPresetSubSubIndexForScroll = iSelectedSubSubID;
                Utilities.m_iPresetSubSubSubIndexForScroll = iSelectedSubSubSubID;
            } else {
                Utilities.m_iPresetSubIndexForScroll = iSelectedSubID;
                Utilities.m_iPresetSubSubIndexForScroll = iSelectedSubSubSubID;
                Utilities.m_iPresetSubSubSubIndexForScroll = 0;
            }

            // pass data to the activity, and let it pass data to ContentTableFragment to show the lesson content
            ((DataPassListener)saveActivity).passData("ContentTableFragment", "", "SHOW_LESSON_CONTENT", String.valueOf(iRowIndex), null);
        }
    }

    // according to Search language to determine the Display row language index order
    private int getDisplayLanguageIndex(int iType) {
        // Type 0 maps to 1 and every other value to 0.
        return iType==0?1:0;
    }

}
