/*
 * Shows the saved bookmark rows in a list and lets the user open a row's lesson, read all rows
 * aloud in order, and select and delete rows in an edit mode. onCreateView sizes the frame, binds
 * views and listeners, and loads rows into arrayBookmarkItem through UserDataAccess.
 * setListContent then builds a SelectedAdapter2 from those rows, and every later rebuild goes
 * through setListContent again. When background play is on, reading aloud is handed to
 * Utilities.playMusicService as a playlist; otherwise the fragment chains it itself:
 * doClickReadAll schedules delayedRead, which plays the audio, and finishPlaying queues the next
 * row. m_iSelectedRow, bInEditing, mDelayedReadHandler and the AppPrefsFile keys
 * LastBookmarkSelection and LastBookmarkFirstVisibleRow are shared by all of these paths.
 */
package com.selvilia.drammajapaneselibrary.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvilia.drammajapaneselibrary.R;
import com.selvilia.drammajapaneselibrary.Utilities;
import com.selvilia.drammajapaneselibrary.data.BookmarkItem;
import com.selvilia.drammajapaneselibrary.tool.DataAccess;
import com.selvilia.drammajapaneselibrary.tool.UserDataAccess;
import com.selvilia.oteklibrary2.DataPassListener;
import com.selvilia.oteklibrary2.OtekLib;
import com.selvilia.oteklibrary2.list.SelectedAdapter2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Passes itself to playMusicService.setArrayList as a DataPassListener, and passData reacts to the
 * setListSelection and OnCompletionListener actions it receives.
 */
public class BookmarkFragment extends Fragment implements DataPassListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private final String kIndicatorColumnWidth = "8";
    private final String kBottomTemplateImageWidth = "40";
    private final int kMaxConversationPictureHeight = 130;
    private final int kSentenceCountToAddTopBottomLink = 15;

    /**
     * Row of the bookmark being read or last opened, with -1 meaning none. Reading and row taps
     * move it, and it is stored as LastBookmarkSelection so it can be restored when the view is
     * created again.
     */
    int m_iSelectedRow;
    /**
     * Frame width in dp after the 400 dp cap in onCreateView; setListContent uses it as the row
     * width for the adapter.
     */
    int m_iMainLayoutWidth;

    HorizontalScrollView scrollViewButton;
    /**
     * Model rows in display order. Adapter positions match indexes here because setListContent
     * builds listViewItems index by index from this list, so any change to it must be followed by
     * setListContent.
     */
    List<BookmarkItem> arrayBookmarkItem = new ArrayList<>();
    ListView list_wordList;
    LinearLayout layoutListView;
    TextView labelEmptyContent;
    /**
     * Context received in onAttach. It is null before attach, and every preferences, resources,
     * drawable and dialog call in this fragment goes through it.
     */
    Context saveActivity =null;
    SelectedAdapter2 listItemAdapter2;
    ArrayList<Map<String, String>> listViewItems;

    Button btnEdit, btnReadAll, btnPlayLoop, btnUnselect, btnSelectAll, btnRemove, btnCloseToolbar;
    RelativeLayout layoutNavigationBar;
    RelativeLayout layoutActionToolbar;

    int m_nNextReadIndex;
    int m_iCurMainCategory = 0;
    int m_iCurMainCatIndex = 0;  //current index of main category
    int m_iCurLessonType = 0;
    int m_iWebContentHeight;

    boolean m_bReadingAll;
    /**
     * When true, finishPlaying wraps from the last row back to row 0; clickPlayLoop also pushes
     * the flag to the background service.
     */
    boolean m_bPlayLoop;
    int m_iCurSentIndex, m_iLastScrollPosition;

    /**
     * Starts with no selected row, no pending read index, looping off and not reading.
     */
    public BookmarkFragment() {
        // Required empty public constructor
        m_iSelectedRow = -1;
        m_nNextReadIndex = -1;
        m_bPlayLoop = false;
        m_bReadingAll = false;
    }


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment BookmarkFragment.
     */
    public static BookmarkFragment newInstance(String param1, String param2) {
        BookmarkFragment fragment = new BookmarkFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments exist only when the fragment was built through newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored before onCreateView runs, which reads screen size and resources through it.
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
        View view = inflater.inflate(R.layout.fragment_bookmark, container, false);

        Point screenSize = OtekLib.getScreenSizeInDp(saveActivity);
        float density  = saveActivity.getResources().getDisplayMetrics().density;

        int iBrowserAddressBarHeight = 0;

        OtekLib myLib = new OtekLib(getActivity());

        Point mainLayoutSize = new Point();
        mainLayoutSize.x = screenSize.x;
        // Available height is the screen height minus the tab and status bar heights;
        // iBrowserAddressBarHeight is always 0 here.
        mainLayoutSize.y = screenSize.y - Utilities.m_iTabHeightInDp - iBrowserAddressBarHeight - Utilities.m_iStatusBarInDp;

        LinearLayout layoutBackground = (LinearLayout)view.findViewById(R.id.layoutBackground);
        LinearLayout.LayoutParams framelp = (LinearLayout.LayoutParams) layoutBackground.getLayoutParams();

        // Caps the frame at 400 dp wide. For example, a 411 dp wide screen gets a 400 dp frame,
        // and m_iMainLayoutWidth becomes 400; a 360 dp screen keeps 360 and the layout's own
        // width.
        if (screenSize.x > 400){
            framelp.width=myLib.convDpToPx(saveActivity, 400.0F);
            mainLayoutSize.x = 400;
        }

        // Height is capped the same way, at Utilities.kMaxLessonIndexBackgroundViewHeight dp.
        if (mainLayoutSize.y>Utilities.kMaxLessonIndexBackgroundViewHeight) {
            framelp.height=myLib.convDpToPx(saveActivity, Utilities.kMaxLessonIndexBackgroundViewHeight);
            mainLayoutSize.y = Utilities.kMaxLessonIndexBackgroundViewHeight;
        }

        layoutBackground.setLayoutParams(framelp);

        m_iMainLayoutWidth = mainLayoutSize.x;
        // findViews must run before setListeners and loadBookmarkContent, because both use the
        // view fields it assigns.
        findViews(view);

        setListeners();

        //match the navigation bar width to the background frame
        ViewGroup.LayoutParams params=layoutNavigationBar.getLayoutParams();
        // framelp.width keeps its layout value unless the 400 dp cap above replaced it.
        params.width=framelp.width;

        // Builds the adapter; it must come before the selection or scroll restore below, which
        // index into the loaded rows.
        loadBookmarkContent();

        //set button titles to default value
        String ss = String.format("%s (%d)", saveActivity.getString(R.string.RemoveKey), 0);
        btnRemove.setText(ss);

        SharedPreferences setting = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
        // A saved selection takes priority over the saved scroll position. The scroll position is
        // used only when no row was selected and the list has rows.
        m_iSelectedRow = setting.getInt("LastBookmarkSelection", -1);

        //after setlist, in setListSelection will scroll to proper row.
        if (m_iSelectedRow != -1) {
            Handler selectHandler = new Handler();
            // Delayed so the list can lay out its rows; setListSelection then finds the visible
            // range and either highlights the row or scrolls to it.
            selectHandler.postDelayed(delayedSetListSelection, 500);
        }else {
            //scroll to last scroll positing if it has been set
            if (arrayBookmarkItem.size() > 0){
                //restore last scroll positon
                int iLastFirstVisibleRow = setting.getInt("LastBookmarkFirstVisibleRow", -1);
                // -1 is written by onDestroy when the list was empty, so no scroll is needed. A
                // saved 0 is ignored by ScrollToItemRunnable, because setListContent already
                // selects position 0.
                if (iLastFirstVisibleRow != -1) {
                    ScrollToItemRunnable delayedScrollToItem = new ScrollToItemRunnable(iLastFirstVisibleRow);
                    Handler handler = new Handler();
                    handler.postDelayed(delayedScrollToItem, 500);
                }
            }
        }

        return view;
    }

    private void findViews(View view){
        btnEdit = (Button)view.findViewById(R.id.btnEdit);
        btnReadAll = (Button)view.findViewById(R.id.btnReadAll);
        btnPlayLoop = (Button)view.findViewById(R.id.btnPlayLoop);
        btnSelectAll = (Button)view.findViewById(R.id.btnSelectAll);
        btnUnselect = (Button)view.findViewById(R.id.btnUnselect);
        btnRemove = (Button)view.findViewById(R.id.btnRemove);
        btnCloseToolbar = (Button)view.findViewById(R.id.btnCloseToolbar);

        labelEmptyContent = (TextView) view.findViewById(R.id.labelEmptyContent);
        list_wordList = (ListView) view.findViewById(R.id.myListView);
        layoutListView = (LinearLayout) view.findViewById(R.id.layoutListView);

        layoutNavigationBar = (RelativeLayout) view.findViewById(R.id.layoutNavigationBar);
        layoutActionToolbar = (RelativeLayout) view.findViewById(R.id.actionToolbar);
    }

    private void setListeners(){
        list_wordList.setOnItemClickListener(didSelectRowAtIndexPath);
        btnEdit.setOnClickListener(clickEdit);
        btnReadAll.setOnClickListener(clickReadAll);
        btnPlayLoop.setOnClickListener(clickPlayLoop);
        btnCloseToolbar.setOnClickListener(clickCloseToolbar);
        btnSelectAll.setOnClickListener(clickSelectAll);
        btnUnselect.setOnClickListener(clickUnselect);
        btnRemove.setOnClickListener(clickRemove);
    }

    @Override
    public void onPause() {
        // Audio keeps running only when background play is on and the service reports that it is
        // playing; any other case stops the foreground reading chain.
        boolean bStopAudioAction = true;
        if (Utilities.m_bBackgroundPlay){
            if (Utilities.playMusicService!=null){
                if (Utilities.playMusicService.isPlaying()) bStopAudioAction = false;
            }
        }

        // Passing false leaves the background service alone, while the pending delayed read and
        // Utilities audio are stopped.
        if (bStopAudioAction) stopAudioFunction(false);

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Leaves edit mode first so the selection flags on the items are cleared and audio is
        // stopped before the state is saved.
        if (bInEditing) switchEditMode();

        int iLastFirstVisibleRow = -1;
        // An empty list stores -1, which onCreateView treats as nothing to restore.
        if (arrayBookmarkItem.size() > 0) {
            iLastFirstVisibleRow = list_wordList.getFirstVisiblePosition();
        }
        SharedPreferences setting = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        editor.putInt("LastBookmarkFirstVisibleRow", iLastFirstVisibleRow);
        editor.commit();

        super.onDestroy();
    }

    private void loadBookmarkContent(){
        // Fixed table name handed to readBookmarkItems, which fills arrayBookmarkItem.
        String sBookmarkTable = "Table9999_99_99_99_99_99";
        UserDataAccess myDataAccess = new UserDataAccess(saveActivity);
        myDataAccess.readBookmarkItems(sBookmarkTable, arrayBookmarkItem);

        // Loading always starts in normal mode, so setListContent picks the normal row backgrounds
        // and single selection.
        bInEditing = false;
        setListContent();
    }

    private void setListSelection(int iSelectedIndex){
        // Out-of-range indexes, including -1, do nothing and leave m_iSelectedRow unchanged.
        // finishPlaying depends on this method to move m_iSelectedRow forward.
        if (iSelectedIndex >= 0 && iSelectedIndex<arrayBookmarkItem.size()) {
            int iFirstVisiblePostion = list_wordList.getFirstVisiblePosition();
            int iLastVisiblePosition = list_wordList.getLastVisiblePosition();


            //If the selected row is not visible, scroll to selected row,
            //otherwise, change the background only.
            m_iSelectedRow = iSelectedIndex;

            // Last visible is below first visible when the list has no laid-out rows yet. In that
            // case it scrolls after 800 ms and highlights m_iSelectedRow after 1000 ms, so the
            // highlight lands after the scroll.
            if (iLastVisiblePosition < iFirstVisiblePostion) {
                ScrollToItemRunnable delayedScrollToItem = new ScrollToItemRunnable(iSelectedIndex);
                Handler handler = new Handler();
                handler.postDelayed(delayedScrollToItem, 800);

                Handler selectHandler = new Handler();
                selectHandler.postDelayed(delayedSelectLesson, 1000);
            } else {
                // A row already on screen is only re-highlighted. In edit mode the two-argument
                // call marks it as one of several selections.
                if (iSelectedIndex >= iFirstVisiblePostion && iSelectedIndex <= iLastVisiblePosition) {
                    if (bInEditing) {
                        listItemAdapter2.setSelectedPosition(iSelectedIndex, true);
                    } else {
                        listItemAdapter2.setSelectedPosition(iSelectedIndex);
                    }
                } else {
                    // An off-screen row is scrolled to at once, and the highlight follows 200 ms
                    // later through delayedSelectLesson.
                    list_wordList.setSelection(iSelectedIndex);
                    Handler selectHandler = new Handler();
                    selectHandler.postDelayed(delayedSelectLesson, 200);
                }
            }
        }
    }

    private void setListContent(){
        OtekLib myLib = new OtekLib(saveActivity);

        // Rebuilt from scratch on every call, so item maps always reflect the current
        // arrayBookmarkItem and their iSelect flags.
        listViewItems = new ArrayList<Map<String, String>>();

        for(int index=0; index< arrayBookmarkItem.size(); index++) {
            BookmarkItem bookmarkItem = arrayBookmarkItem.get(index);

            String sData = bookmarkItem.sData;
            // sData is split on "^"; field 3 is split again on ";;". From that inner split, field
            // 2 is the source text, fields 0 and 1 are translations, and field 3 is the voice ID
            // used by the read-aloud code. Fewer fields throw ArrayIndexOutOfBoundsException.
            String pszDatas[] = myLib.OtekStringSplit(sData, "^");
            String pszVoiceID = pszDatas[3];
            pszDatas = myLib.OtekStringSplit(pszVoiceID, ";;");

            String src = pszDatas[2];
            // Only the exact upper and lower case "<BREAK>" spellings are removed; mixed-case
            // variants remain in the text.
            src = src.replace("<BREAK>", "");
            src = src.replace("<break>", "");

            //keep only the part before ##
            String pszTrans[] = myLib.OtekStringSplit(src, "##");
            // Text from the first "##" onward is dropped, so "abc##xyz" displays as "abc".
            src = pszTrans[0];


            //remove "<k>, </k>, <K> and </K>" in the original text, kana.
            String ss = src.replace("<K>", "");
            ss = ss.replace("<k>", "");
            ss = ss.replace("</K>", "");
            ss = ss.replace("</k>", "");
            // After the kana tags are stripped, the text goes through removeTextWithingMarks with
            // the <H> and </H> marks.
            ss = myLib.removeTextWithingMarks(ss, "<H>", "</H>", true);

            String sTransWord;
            // Language 3 shows inner field 1; every other value, including unknown ones, shows
            // inner field 0.
            switch (Utilities.m_iTransLanguage){
                default:
                    sTransWord = pszDatas[0];
                    break;
                case 3:
                    sTransWord = pszDatas[1];
                    break;
            }

            Map<String, String> item = new HashMap<String, String>();
            item.put("original", ss);
            item.put("translation", sTransWord);
            // "selected" carries the item's iSelect flag (0 or 1) so the adapter can draw
            // edit-mode selections after a rebuild.
            item.put("selected", String.valueOf(bookmarkItem.iSelect));

            listViewItems.add(item);
        }

        //get cell width
        int iTableRowWidthDp = m_iMainLayoutWidth;
        // Text width leaves 12 and 40 dp of the row for other parts; for example, a 400 dp row
        // gives 348 dp of text.
        int iTextViewWidthDp = iTableRowWidthDp - 12 - 40;

        int iViewResId=0;
        int iNormalBackgroundResId=0;
        int iSelectedBackgroundResId = 0;
        int iTableRowHeightDp= 0;
        int iLeftIdent=0;
        float density  = saveActivity.getResources().getDisplayMetrics().density;
        // Font size 0 and any unknown value use the normal layout; 1 and 2 pick the bigger and
        // biggest layouts, drawables and row heights. Each size has separate edit-mode drawables.
        switch (Utilities.m_iFontSize){
            case 0:
            default:
                iViewResId = R.layout.wordtranslist_item;
                if (bInEditing){
                    iNormalBackgroundResId = R.drawable.remove_bookmark_rowbkground;
                    iSelectedBackgroundResId = R.drawable.remove_bookmark_rowbkground_selected;
                }else {
                    iNormalBackgroundResId = R.drawable.bookmark_rowbkground;
                    iSelectedBackgroundResId = R.drawable.bookmark_rowbkground_selected;
                }
                // The dimension is read in pixels and divided by density to get dp; for example,
                // 132 px at density 3.0 gives 44 dp, truncated by the int cast.
                iTableRowHeightDp = (int)(saveActivity.getResources().getDimensionPixelSize(R.dimen.BookmarkRowBkgroundHeight) / density);
                break;
            case 1:
                iViewResId = R.layout.wordtranslist_item_bigger;
                if (bInEditing){
                    iNormalBackgroundResId = R.drawable.remove_bookmark_rowbkground_bigger;
                    iSelectedBackgroundResId = R.drawable.remove_bookmark_rowbkground_selected_bigger;
                }else {
                    iNormalBackgroundResId = R.drawable.bookmark_rowbkground_bigger;
                    iSelectedBackgroundResId = R.drawable.bookmark_rowbkground_selected_bigger;
                }
                iTableRowHeightDp = (int)(saveActivity.getResources().getDimensionPixelSize(R.dimen.BookmarkRowBkgroundHeightBigger) / density);
                break;
            case 2:
                iViewResId = R.layout.wordtranslist_item_biggest;
                if (bInEditing){
                    iNormalBackgroundResId = R.drawable.remove_bookmark_rowbkground_biggest;
                    iSelectedBackgroundResId = R.drawable.remove_bookmark_rowbkground_selected_biggest;
                }else {
                    iNormalBackgroundResId = R.drawable.bookmark_rowbkground_biggest;
                    iSelectedBackgroundResId = R.drawable.bookmark_rowbkground_selected_biggest;
                }
                iTableRowHeightDp = (int)(saveActivity.getResources().getDimensionPixelSize(R.dimen.BookmarkRowBkgroundHeightBiggest) / density);
                break;
        }


        Point imageSize = myLib.getImageSize(saveActivity, iNormalBackgroundResId);
        // Ratio of the background image height to the row height in dp; for example, an image 132
        // high on a 44 dp row gives 3.0.
        float imageScaleRatio = (float)imageSize.y / (float)iTableRowHeightDp;

        Boolean bMultipleSelect = false;
        // Edit mode turns on multiple selection in the adapter and passes 106 as the left indent
        // value; normal mode passes 0.
        if (bInEditing) {
            bMultipleSelect = true;
            iLeftIdent = 106;
        }else {
            iLeftIdent = 0;
        }
        // The "selected" key maps to view ID -1, so it is not bound to a view; only "original" and
        // "translation" go to the two text views.
        listItemAdapter2 = new SelectedAdapter2(saveActivity,  listViewItems,iViewResId,
                new String[]{"original", "translation", "selected"},
                new int[]{R.id.WordItem, R.id.TransItem, -1},
                iTableRowWidthDp, iTableRowHeightDp, iTextViewWidthDp, iNormalBackgroundResId, iSelectedBackgroundResId, imageScaleRatio, bMultipleSelect, iLeftIdent);
        list_wordList.setAdapter(listItemAdapter2);

        // With no rows, the list is made invisible rather than gone and the empty-content label is
        // shown instead.
        if (arrayBookmarkItem.size() > 0) {
            labelEmptyContent.setVisibility(View.GONE);
            layoutListView.setVisibility(View.VISIBLE);
            list_wordList.setSelection(0);
        }else{
            labelEmptyContent.setVisibility(View.VISIBLE);
            layoutListView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Non-null only while a delayedRead is scheduled. The read-all and row-tap handlers treat a
     * non-null value as "playing", so it must be cleared whenever the pending read runs or is
     * cancelled.
     */
    private Handler mDelayedReadHandler = null;

    /**
     * Scrolls to a fixed row when run later; the row index is captured when the runnable is built.
     */
    class ScrollToItemRunnable implements Runnable{
        private int iRowIndex;
        public ScrollToItemRunnable(int iRowIndex){
            this.iRowIndex = iRowIndex;
        }
        @Override
        public void run() {
            // Only rows 1 up to size minus 1 are scrolled to; 0 and any out-of-range index do
            // nothing, since the list may have changed after the runnable was posted.
            if (this.iRowIndex>0 && this.iRowIndex< arrayBookmarkItem.size()) {
                list_wordList.setSelection(this.iRowIndex);
            }
        }

    }

    /**
     * Reads m_iSelectedRow when it runs rather than when it is posted, so a later change to the
     * selection is what gets highlighted.
     */
    private Runnable delayedSelectLesson = new Runnable(){
        @Override
        public void run(){
            if (m_iSelectedRow >= 0) {
                listItemAdapter2.setSelectedPosition(m_iSelectedRow);
            }
        }
    };

    /**
     * Used only for the delayed restore in onCreateView; it goes through setListSelection, so an
     * out-of-range saved row is ignored.
     */
    private Runnable delayedSetListSelection = new Runnable(){
        @Override
        public void run(){
            setListSelection(m_iSelectedRow);
        }
    };

    /**
     * Writes the voice data for sVoiceID into the fixed file "word_audio_file.aac" and registers
     * it with Utilities. Each call overwrites the previous row's audio, so only one row can be
     * prepared at a time.
     */
    private String readAndSetVoiceFile(String sVoiceID){
        DataAccess myDataAccess = new DataAccess(saveActivity);
        myDataAccess.getVoiceData(sVoiceID, "word_audio_file.aac");
        Utilities.setVoiceFile(saveActivity, "word_audio_file.aac", true);
        return Utilities.FILE_PATH + "word_audio_file.aac";
    }

    /**
     * Stops reading and resets the read-all button and the keep-screen-on flag; the argument also
     * stops the background service.
     */
    private void stopAudioFunction(boolean bAlsoStopBackgroundAudio){
        // Without an activity or window the method returns before touching any state, because it
        // ends by clearing a window flag.
        if (getActivity()==null) return;
        if (getActivity().getWindow() == null) return;

        // Cancelling the pending read first keeps a scheduled delayedRead from starting audio
        // again after the stop.
        if (mDelayedReadHandler != null){
            mDelayedReadHandler.removeCallbacks(delayedRead);
            mDelayedReadHandler = null;
        }

        Utilities.stopAudio();
        if (bAlsoStopBackgroundAudio) {
            if (Utilities.m_bBackgroundPlay) {
                if (Utilities.playMusicService != null) {
                    Utilities.playMusicService.stopAllAudioActions();
                }
            }
        }
        // btnReadAll can be null when this runs before findViews.
        m_nNextReadIndex = -1;
        if (btnReadAll != null) btnReadAll.setBackground(ContextCompat.getDrawable(saveActivity, R.drawable.bookmark_read_all));
        // Undoes the keep-screen-on flag that doClickReadAll sets when reading starts.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Plays the prepared audio file. Clearing mDelayedReadHandler first means the read no longer
     * counts as pending once playback has begun.
     */
    private Runnable delayedRead = new Runnable(){
        @Override
        public void run(){
            if (mDelayedReadHandler != null){
                mDelayedReadHandler.removeCallbacks(delayedRead);
                mDelayedReadHandler = null;
            }

            // The completion listener is set before each play so that finishing this row triggers
            // finishPlaying.
            Utilities.setAudioCompletionListener(finishPlaying);
            Utilities.playAudio();
        }
    };

    /**
     * Runs after each row finishes in the foreground chain. It prepares the next row's audio,
     * schedules delayedRead for it and moves the selection; if there is no next row to read, it
     * stops everything.
     */
    private MediaPlayer.OnCompletionListener finishPlaying = new MediaPlayer.OnCompletionListener(){
        @Override
        public void onCompletion(MediaPlayer mp) {
            Boolean bJobDone = true;
            Utilities myLib = new Utilities();
            String sVoiceID;
            int iSelectedRow = 0;
            BookmarkItem bookmarkItem;
            String ss, sData;
            String[] listItem, listSubItem;

            // With 5 rows and m_iSelectedRow at 2, row 3 is read next. At row 4 only looping
            // continues, and then it restarts from row 0.
            if (m_iSelectedRow < (arrayBookmarkItem.size()-1)){
                iSelectedRow = m_iSelectedRow+1;

                bookmarkItem= arrayBookmarkItem.get(iSelectedRow);
                sData = bookmarkItem.sData;
                listItem = OtekLib.OtekStringSplit(sData, "^");
                // The voice ID is taken from the last "^" field, split on ";;", where it is field
                // 3.
                listSubItem = OtekLib.OtekStringSplit(listItem[listItem.length - 1], ";;");
                // A row with fewer than four ";;" fields leaves bJobDone true, so reading stops at
                // that row instead of skipping it.
                if (listSubItem.length>3) {
                    sVoiceID = listSubItem[3];
                    bJobDone = false;

                    ss = readAndSetVoiceFile(sVoiceID);

                    // 700 ms pause between rows, or 500 ms when m_iReadSpeed is 1.
                    long timeDelay = 700;
                    if (Utilities.m_iReadSpeed==1)
                        timeDelay = 500;
                    // Any earlier pending read is cancelled so only one delayedRead is ever
                    // queued.
                    if (mDelayedReadHandler != null){
                        mDelayedReadHandler.removeCallbacks(delayedRead);
                        mDelayedReadHandler = null;
                    }

                    mDelayedReadHandler = new Handler();
                    mDelayedReadHandler.postDelayed(delayedRead, timeDelay);
                    // setListSelection assigns m_iSelectedRow, which is what lets the next
                    // completion move on to the row after this one.
                    setListSelection(iSelectedRow);
                }
            }else if (m_bPlayLoop) {
                iSelectedRow = 0;

                bookmarkItem= arrayBookmarkItem.get(iSelectedRow);
                sData = bookmarkItem.sData;
                listItem = OtekLib.OtekStringSplit(sData, "^");
                listSubItem = OtekLib.OtekStringSplit(listItem[listItem.length - 1], ";;");
                if (listSubItem.length>3) {
                    sVoiceID = listSubItem[3];
                    bJobDone = false;

                    ss = readAndSetVoiceFile(sVoiceID);
                    long timeDelay = 1500;
                    if (Utilities.m_iReadSpeed==1)
                        timeDelay = 1300;
                    if (mDelayedReadHandler != null){
                        mDelayedReadHandler.removeCallbacks(delayedRead);
                        mDelayedReadHandler = null;
                    }

                    mDelayedReadHandler = new Handler();
                    mDelayedReadHandler.postDelayed(delayedRead, timeDelay);
                    setListSelection(iSelectedRow);
                }
            }

            // The row about to be read is saved as LastBookmarkSelection, so onCreateView can
            // reopen the list on it.
            if (bJobDone) {
                stopAudioFunction(true);
            }else{
                //save last selection
                SharedPreferences setting = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = setting.edit();
                editor.putInt("LastBookmarkSelection", iSelectedRow);
                editor.commit();
            }
        }
    };

    /**
     * Starts or stops reading all rows, beginning at m_iSelectedRow; it is also used by row taps
     * during playback.
     */
    private void doClickReadAll(){
        // Leaving edit mode first calls stopAudioFunction, so any reading is stopped before the
        // playing check below.
        if (bInEditing) switchEditMode();

        // Counts as playing if the background service is playing, Utilities audio is playing, or a
        // delayed read is still scheduled.
        boolean bIsPlaying = false;
        if (Utilities.m_bBackgroundPlay && Utilities.playMusicService != null){
            bIsPlaying =( Utilities.playMusicService.isPlaying());
        }
        if (bIsPlaying==false) {
            if (Utilities.IsPlayingAudio())
                bIsPlaying = true;
            else if (mDelayedReadHandler != null)
                bIsPlaying = true;
        }
        // A press while playing only stops; an empty list does nothing.
        if (bIsPlaying){
            stopAudioFunction(true);
        }else if (arrayBookmarkItem.size() > 0) {

            // An unset or stale selection starts reading from row 0.
            if (m_iSelectedRow < 0 || m_iSelectedRow >= arrayBookmarkItem.size()){
                m_iSelectedRow = 0;
            }

            // Background mode hands the whole playlist to the service, which then plays it; the
            // foreground branch below plays only the first row and relies on finishPlaying for the
            // rest.
            if (Utilities.m_bBackgroundPlay && Utilities.playMusicService != null) {
                BookmarkItem bookmarkItem;
                String ss, sData, sAudioID;
                String[] listItem;
                List<String> arrayReadIndex = new ArrayList<>();
                //prepare the array of play list
                int iStartIndex = 0;
                for(int i=0; i<arrayBookmarkItem.size(); i++){
                    bookmarkItem = arrayBookmarkItem.get(i);
                    sData = bookmarkItem.sData;
                    ss = OtekLib.OtekStringSplit(sData, "^")[3];
                    listItem = OtekLib.OtekStringSplit(ss, ";;");
                    if (listItem.length>3) {
                        sAudioID = listItem[3];
                        // The start is the playlist position of the last playable row at or before
                        // the selection. For example, if only rows 0, 2 and 3 have audio and row 2
                        // is selected, the playlist holds rows 0, 2 and 3 and the start is 1.
                        if (i <= m_iSelectedRow) iStartIndex = arrayReadIndex.size();
                        // Each entry is "audioID^^row^^row", so the row index travels with its
                        // audio ID.
                        ss = String.format("%s^^%d^^%d", sAudioID, i, i);
                        arrayReadIndex.add(ss);
                    }
                }
                // The list is copied before it is passed. Mode 1, the start position and the loop
                // flag go with it, and this fragment is the callback.
                Utilities.playMusicService.setArrayList(new ArrayList<String>(arrayReadIndex), 1, iStartIndex, m_bPlayLoop, this);
            } else {
                BookmarkItem bookmarkItem = arrayBookmarkItem.get(m_iSelectedRow);

                String sData, sVoiceID;
                String ss, pszDatas[];
                sData = bookmarkItem.sData;

                pszDatas = OtekLib.OtekStringSplit(sData, "^");
                // Unlike the playlist branch, this uses the last "^" field, as finishPlaying does.
                sVoiceID = pszDatas[pszDatas.length - 1];
                pszDatas = OtekLib.OtekStringSplit(sVoiceID, ";;");
                // A selected row with no voice ID returns here, before the button icon or screen
                // flag change.
                if (pszDatas.length < 4) return;

                sVoiceID = pszDatas[3];

                ss = readAndSetVoiceFile(sVoiceID);

                // 500 ms until the first row plays; finishPlaying then chains the following rows.
                long timeDelay = 500;
                if (mDelayedReadHandler != null){
                    mDelayedReadHandler.removeCallbacks(delayedRead);
                    mDelayedReadHandler = null;
                }
                mDelayedReadHandler = new Handler();
                mDelayedReadHandler.postDelayed(delayedRead, timeDelay);
            }

            // Highlights or scrolls to the starting row.
            setListSelection(m_iSelectedRow);
            btnReadAll.setBackground(ContextCompat.getDrawable(saveActivity, R.drawable.bookmark_stop_read));
            // Keeps the screen on while reading; stopAudioFunction clears the flag.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private View.OnClickListener clickEdit = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            switchEditMode();
        }
    };

    private View.OnClickListener clickReadAll = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            doClickReadAll();
        }
    };

    private View.OnClickListener clickPlayLoop = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // Toggles looping and swaps the button icon to match the new state.
            if (m_bPlayLoop) {
                btnPlayLoop.setBackground(ContextCompat.getDrawable(saveActivity, R.drawable.bookmark_unloop_status));
                m_bPlayLoop=false;
            }else{
                m_bPlayLoop=true;
                btnPlayLoop.setBackground(ContextCompat.getDrawable(saveActivity, R.drawable.bookmark_loop_status));
            }
            // A running background playlist picks up the change at once, without restarting.
            if (Utilities.m_bBackgroundPlay){
                if (Utilities.playMusicService!=null)
                    Utilities.playMusicService.setPlayLoop(m_bPlayLoop);
            }
        }
    };


    /**
     * The toolbar close button behaves exactly like the Edit button and toggles edit mode back.
     */
    private View.OnClickListener clickCloseToolbar = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            switchEditMode();
        }
    };

    private View.OnClickListener clickSelectAll = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            BookmarkItem item;
            int iTotalItems = arrayBookmarkItem.size();
            // Every row is marked in both the model and the adapter so they stay in step.
            int[] arraySelection = new int[iTotalItems];

            for(int i=0; i<iTotalItems; i++) {
                item = arrayBookmarkItem.get(i);
                item.iSelect = 1;
                arraySelection[i] = 1;
            }
            listItemAdapter2.setSelections(arraySelection);

            String ss="";
            ss = String.format("%s (%d)", saveActivity.getString(R.string.RemoveKey), iTotalItems);
            btnRemove.setText(ss);
            // Remove shows the count of selected rows and is enabled only when there is at least
            // one row.
            if (iTotalItems>0){
                btnRemove.setEnabled(true);
            }else{
                btnRemove.setEnabled(false);
            }
        }
    };

    private View.OnClickListener clickUnselect = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // Clears the flags on the items as well as in the adapter, so a later remove deletes
            // nothing.
            clearSelection();
            String ss="";
            ss = String.format("%s (%d)", saveActivity.getString(R.string.RemoveKey), 0);
            btnRemove.setText(ss);
            btnRemove.setEnabled(false);
        }
    };

    private View.OnClickListener clickRemove = new View.OnClickListener(){
        public void onClick(View v) {
            // The same listener is used for both buttons, and only the positive button deletes.
            AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(saveActivity, android.R.style.Theme_Material_Light_Dialog_Alert);
            MyAlertDialog.setTitle("");
            MyAlertDialog.setMessage(saveActivity.getResources().getString(R.string.suretodeleteselected));
            DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        UserDataAccess myDataAccess = new UserDataAccess(saveActivity);

                        int iTotalItems = arrayBookmarkItem.size();
                        for(int i=0; i<iTotalItems; i++){
                            BookmarkItem item = arrayBookmarkItem.get(i);
                            if (item.iSelect==1){
                                myDataAccess.removeItemFromBookmark(item.sPrimaryKey);
                                // Removing shifts later items down, so i and iTotalItems step back
                                // to recheck the same index. For example, if rows 1 and 2 are both
                                // selected, removing row 1 moves row 2 into index 1, which is then
                                // checked again.
                                arrayBookmarkItem.remove(i);
                                i--;
                                iTotalItems--;
                            }
                        }

                        // Rebuilds the adapter so positions again match the reduced list.
                        setListContent();

                        String ss="";
                        ss = String.format("%s (%d)", saveActivity.getString(R.string.RemoveKey), 0);
                        btnRemove.setText(ss);

                        btnRemove.setEnabled(false);

                        // With nothing left, edit mode is left, which hides the toolbar.
                        if (arrayBookmarkItem.size() <= 0 ){
                            switchEditMode();
                        }
                        // The old selection index may point at a shifted or deleted row, so it is
                        // cleared both in memory and in preferences.
                        m_iSelectedRow = -1;
                        //forget last selection
                        SharedPreferences setting = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = setting.edit();
                        editor.remove("LastBookmarkSelection");
                        editor.commit();
                    }
                }
            };

            MyAlertDialog.setPositiveButton(saveActivity.getResources().getString(R.string.ok), OkClick);
            MyAlertDialog.setNegativeButton(saveActivity.getResources().getString(R.string.cancel), OkClick);
            MyAlertDialog.show();
        }
    };


    private AdapterView.OnItemClickListener didSelectRowAtIndexPath = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {

            int iRowNum = position;

            // Uses the same playing test as doClickReadAll. A tap during playback restarts reading
            // from the tapped row rather than opening it.
            boolean bIsPlaying = false;
            if (Utilities.m_bBackgroundPlay && Utilities.playMusicService != null){
                bIsPlaying =( Utilities.playMusicService.isPlaying());
            }
            if (bIsPlaying==false) {
                if (Utilities.IsPlayingAudio())
                    bIsPlaying = true;
                else if (mDelayedReadHandler != null)
                    bIsPlaying = true;
            }
            // m_iSelectedRow is set before doClickReadAll so that it uses the tapped row as the
            // start.
            if (bIsPlaying){
                stopAudioFunction(true);

                m_iSelectedRow = iRowNum;
                listItemAdapter2.setSelectedPosition(iRowNum);

                doClickReadAll();
            }else {
                Utilities myLib = new Utilities();
                int iTotalRows = arrayBookmarkItem.size();

                int i;
                // In normal mode a tap opens the row's lesson; in edit mode it toggles the row's
                // selection for removal.
                if (bInEditing == false) {
                    m_iSelectedRow = iRowNum;

                    listItemAdapter2.setSelectedPosition(iRowNum);

                    BookmarkItem bookmarkItem = arrayBookmarkItem.get(iRowNum);

                    String sPrimaryKey = bookmarkItem.sPrimaryKey;
                    // sPrimaryKey holds main category, sub category, index and sub index as "^"
                    // fields. Each must be a decimal integer, or parseInt throws
                    // NumberFormatException.
                    String[] pszDatas = OtekLib.OtekStringSplit(sPrimaryKey, "^");
                    int iMainCategory = Integer.parseInt(pszDatas[0]);
                    int iSubCategory = Integer.parseInt(pszDatas[1]);
                    int iIndex = Integer.parseInt(pszDatas[2]);
                    int iSubIndex = Integer.parseInt(pszDatas[3]);

                    String sData = bookmarkItem.sData;
                    pszDatas = OtekLib.OtekStringSplit(sData, "^");
                    // "^" field 2 of sData holds the lesson type number.
                    String ss = pszDatas[2];

                    int iLessonType = Integer.parseInt(ss);

                    m_iSelectedRow = iRowNum;

                    //preset them for the lesson content to use
                    Utilities.m_iPresetMainCategory = iMainCategory;
                    Utilities.m_iPresetSubCategory = iSubCategory;
                    Utilities.m_iPresetType = iLessonType;
                    Utilities.m_iPresetIndexForScroll = iIndex;
                    Utilities.m_iPresetSubIndexForScroll = 0;
                    Utilities.m_iPresetSubSubIndexForScroll = iSubIndex;

                    SharedPreferences setting = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = setting.edit();
                    editor.putInt("LastBookmarkSelection", m_iSelectedRow);
                    editor.commit();

                    // The hosting activity must implement DataPassListener, or this cast throws
                    // ClassCastException.
                    DataPassListener listener = (DataPassListener)saveActivity;
                    listener.passData("ContentTableFragment", "", "SHOW_LESSON_CONTENT", String.valueOf(position), null);

                } else {
                    BookmarkItem bookmarkItem = arrayBookmarkItem.get(iRowNum);
                    // Flips iSelect between 0 and 1 and mirrors the change in the adapter.
                    if (bookmarkItem.iSelect == 0) {
                        listItemAdapter2.setSelectedPosition(iRowNum, true);
                        bookmarkItem.iSelect = 1;
                    }else{
                        listItemAdapter2.setSelectedPosition(iRowNum, false);
                        bookmarkItem.iSelect = 0;
                    }

                    // Recounts all rows instead of adjusting a running total, so the Remove label
                    // cannot drift from the flags.
                    int iTotalSelelced = 0;
                    iTotalRows = arrayBookmarkItem.size();
                    for (i = 0; i < iTotalRows; i++) {
                        bookmarkItem = arrayBookmarkItem.get(i);
                        if (bookmarkItem.iSelect==1) iTotalSelelced++;
                    }
                    String ss = String.format("%s (%d)", saveActivity.getString(R.string.RemoveKey), iTotalSelelced);
                    btnRemove.setText(ss);
                    if (iTotalSelelced>0){
                        btnRemove.setEnabled(true);
                    }else {
                        btnRemove.setEnabled(false);
                    }
                }
            }
        }
    };

    /**
     * Resets every item to unselected and pushes an all-zero array to the adapter; an empty list
     * passes an empty array.
     */
    private void clearSelection(){
        BookmarkItem item;

        int iTotalItems = arrayBookmarkItem.size();
        int[] arraySelection = new int[iTotalItems];

        for(int i=0; i<iTotalItems; i++) {
            item = arrayBookmarkItem.get(i);
            item.iSelect = 0;
            arraySelection[i] = 0;
        }
        listItemAdapter2.setSelections(arraySelection);
    }

    /**
     * Switches the flags and widgets back to normal mode; the adapter itself is rebuilt by
     * switchEditMode afterwards.
     */
    private void SetNormalState(){
        BookmarkItem item;

        int iTotalItems = arrayBookmarkItem.size();

        for(int i=0; i<iTotalItems; i++) {
            item = arrayBookmarkItem.get(i);
            item.iSelect = 0;
        }

        layoutActionToolbar.setVisibility(View.GONE);

        // Single choice mode matches the adapter's single-selection highlight used outside edit
        // mode.
        list_wordList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        bInEditing = false;
        String ss="";
        ss = String.format("%s (%d)", saveActivity.getString(R.string.RemoveKey), 0);
        btnRemove.setText(ss);
        btnEdit.setText(saveActivity.getResources().getString(R.string.EditKey));
    }

    /**
     * Shows the removal toolbar and multiple choice; selections were already cleared by
     * switchEditMode.
     */
    private void SetEditState() {
        layoutActionToolbar.setVisibility(View.VISIBLE);
        list_wordList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        bInEditing = true;
        btnEdit.setText(saveActivity.getResources().getString(R.string.DoneKey));
    }

    /**
     * True while the removal toolbar is shown. setListContent reads it to pick drawables and
     * multi-select, and the tap handler uses it to choose between opening and toggling.
     */
    boolean bInEditing = false;
    /**
     * Toggles between normal and edit mode and rebuilds the list, keeping the scroll position.
     */
    private void switchEditMode(){
        // Reading is always stopped, since reading and editing are never active together.
        stopAudioFunction(true);

        // Captured before the rebuild, because setListContent resets the list to position 0.
        int iFirstVisiblePostion = list_wordList.getFirstVisiblePosition();
        if (bInEditing){
            m_iSelectedRow = -1;
            listItemAdapter2.setSelectedPosition(m_iSelectedRow);
            SetNormalState();
        }else{
            clearSelection();
            SetEditState();
        }
        // A new adapter is needed because the row backgrounds, multi-select flag and indent all
        // depend on bInEditing.
        setListContent();

        // Restores the position captured before the rebuild.
        list_wordList.setSelection(iFirstVisiblePostion);
    }

    @Override
    public void passData(String src_fragment, String traget_fragment, String action, String data, Bundle bundle) {
        // A setListSelection call needs a non-null bundle; a missing RowIndex key reads as 0 and
        // selects the first row.
        if (action.equals("setListSelection")){
            int iSelectedRow = bundle.getInt("RowIndex");
            setListSelection(iSelectedRow);
        }

        // Stops both foreground and background audio and resets the read-all button.
        if (action.equals("OnCompletionListener")){
            stopAudioFunction(true);
        }
    }
}
