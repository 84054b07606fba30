/*
 * Shows the user's saved bookmarks in a centred dialog and lets the user open one, read them aloud
 * in order, or pick several and delete them. loadBookmarkContent reads the bookmarks into
 * arrayBookmarkItem, and setListContent turns that list into row maps for a SelectedAdapter2; the
 * row-building code, the audio code and the edit-mode code all index that same list. Reading aloud
 * runs either here, as a chain of finishPlaying callbacks that each queue delayedRead for the next
 * row, or in the background music service, which calls back through passData. m_iSelectedRow,
 * mDelayedReadHandler and bInEditing are shared by those paths, and the chosen row and scroll
 * position are saved to SharedPreferences so the next dialog can restore them. Results go to the
 * caller through a ResultReceiver: code 1 asks it to open a bookmark's content, and code 2 reports
 * that bookmarks were removed.
 */
package com.selvilia.drammajapaneselibrary.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
import com.selvilia.drammajapaneselibrary.data.ContentCategory;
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
 * Implements DataPassListener because doClickReadAll hands this fragment to the background music
 * service, which then calls passData to move the highlight or to end playback.
 */
public class BookmarkDialogFragment extends DialogFragment implements DataPassListener {

    Button btnEdit, btnReadAll, btnPlayLoop, btnBack, btnCloseToolbar, btnSelectAll, btnUnselect, btnRemove;
    TextView labelEmptyContent;
    RelativeLayout layoutActionToolbar;
    ListView list_wordList;
    LinearLayout layoutListView;
    HorizontalScrollView scrollViewButton;
    /**
     * Row maps rebuilt by setListContent, one for each bookmark and in the same order, so a list
     * position indexes both this list and arrayBookmarkItem.
     */
    ArrayList<Map<String,String>> listViewItems;
    SelectedAdapter2 listItemAdapter2;
    int m_iWebContentHeight;
    int m_iMainLayoutWidth;
    int m_iLastScrollPosition;

    private final String kIndicatorColumnWidth = "8";
    private final String kBottomTemplateImageWidth = "40";
    private final int kMaxConversationPictureHeight = 130;

    private final int kSentenceCountToAddTopBottomLink = 15;

    /**
     * When true, reading wraps from the last row back to row 0 instead of stopping; clickPlayLoop
     * toggles it and also passes it to the background service.
     */
    boolean m_bPlayLoop = false;
    int m_iCurSentIndex;

    /**
     * Bookmarks read from the user store; each item's iSelect (0 or 1) holds its check mark in
     * edit mode, and the remove action reads the marks from here, not from the adapter.
     */
    List<BookmarkItem> arrayBookmarkItem = new ArrayList<>();
    /**
     * Stays null unless the caller put a parcelable under "Receiver" in the arguments, and then no
     * result of either code is sent.
     */
    ResultReceiver resultReceiver;
    /**
     * Set in onAttach and used as the Context for preferences, resources, data access and views,
     * so every method here assumes the fragment is attached.
     */
    Context saveActivity = null;

    int m_iCurMainCategory = 0;
    int m_iCurMainCatIndex = 0;
    int m_iCurLessonType = 0;
    int m_nNextReadIndex = -1;
    /**
     * Index of the highlighted or currently read row, with -1 for none; setListSelection updates
     * it, finishPlaying advances from it, and it is stored as LastBookmarkSelection.
     */
    int m_iSelectedRow = -1;
    /**
     * Set only after a confirmed removal; onStop checks it to send code 2 to the caller.
     */
    boolean m_bBookmarkChanged = false;
    /**
     * True while the multi-select edit toolbar is shown; setListContent reads it to pick row
     * backgrounds, multi-select and indent, so change it before rebuilding the list.
     */
    boolean bInEditing = false;

    private final static String ARG_PARAM1 = "param1";
    private final static String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    /**
     * Non-null only while a delayed start of playback is queued; doClickReadAll and the row click
     * treat that as "playing", so every path that cancels or runs delayedRead sets it back to
     * null.
     */
    private Handler mDelayedReadHandler = null;

    /**
     * Stores two plain string arguments only; a caller that wants results must also add the
     * ResultReceiver under "Receiver" to the same arguments bundle.
     */
    public static BookmarkDialogFragment newInstance(String param1, String param2) {
        BookmarkDialogFragment fragment = new BookmarkDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public BookmarkDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Copies the two string arguments when present; the receiver argument is read later, in
     * onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Keeps the context before any view is created, because onCreateView and everything after it
     * use saveActivity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.saveActivity = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.bookmark_dialog, container, false);

        // request a window without the title
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // The receiver comes from the same arguments bundle as the string parameters.
        Bundle bundle = getArguments();
        if (bundle != null) {
            resultReceiver = bundle.getParcelable("Receiver");
        }

        OtekLib.getScreenSizeInDp(saveActivity);

        this.findViews(view);
        this.setListeners();

        // Loading must come before the selection restore below, since both restore paths check
        // indices against arrayBookmarkItem.
        loadBookmarkContent();

        String ss = String.format("%s (%d)", saveActivity.getString(R.string.RemoveKey),0);
        btnRemove.setText(ss);

        // Restores either the last highlighted row or, when none was saved, the last scroll
        // position; the highlighted row takes priority.
        SharedPreferences setting = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
        m_iSelectedRow = setting.getInt("LastBookmarkSelection", -1);
        // The 500 ms delay gives the ListView time to lay out rows, because setListSelection
        // compares against visible positions that do not exist before layout.
        if(m_iSelectedRow != -1) {
            Handler selectHandler = new Handler();
            selectHandler.postDelayed(delayedSetListSelection, 500);
        }
        else {
            // Only with a non-empty list; onStop saves -1 for an empty list, and
            // ScrollToItemRunnable ignores indices out of range anyway.
            if(arrayBookmarkItem.size() > 0) {
                int iLastFirstVisibleRow = setting.getInt("LastBookmarkFirstVisibleRow", -1);
                if (iLastFirstVisibleRow != -1) {
                    ScrollToItemRunnable delayedScrollToItem = new ScrollToItemRunnable(iLastFirstVisibleRow);
                    new Handler().postDelayed(delayedScrollToItem, 500);
                }
            }
        }

        return view;
    }

    /**
     * Must run before setListeners and loadBookmarkContent, which dereference these view fields.
     */
    private void findViews(View view) {
        btnEdit 		= (Button) view.findViewById(R.id.btnEdit);
        btnReadAll	   	= (Button) view.findViewById(R.id.btnReadAll);
        btnPlayLoop 	= (Button) view.findViewById(R.id.btnPlayLoop);
        btnBack  		= (Button) view.findViewById(R.id.btnBack);

        btnSelectAll	 = (Button) view.findViewById(R.id.btnSelectAll);
        btnUnselect	  	 = (Button) view.findViewById(R.id.btnUnselect);
        btnRemove 		 = (Button) view.findViewById(R.id.btnRemove);
        btnCloseToolbar  = (Button) view.findViewById(R.id.btnCloseToolbar);

        labelEmptyContent = (TextView) view.findViewById(R.id.labelEmptyContent);
        list_wordList   = (ListView) view.findViewById(R.id.myListView);
        layoutListView  = (LinearLayout) view.findViewById(R.id.layoutListView);
        layoutActionToolbar  = (RelativeLayout) view.findViewById(R.id.actionToolbar);
    }

    /**
     * The list click and each button are routed to the anonymous listener fields declared later in
     * the class.
     */
    private void setListeners() {
        list_wordList.setOnItemClickListener(didSelectRowAtIndexPath);
        btnEdit.setOnClickListener(clickEdit);
        btnReadAll.setOnClickListener(clickReadAll);
        btnPlayLoop.setOnClickListener(clickPlayLoop);
        btnBack.setOnClickListener(clickBack);

        btnCloseToolbar.setOnClickListener(clickCloseToolbar);
        btnSelectAll.setOnClickListener(clickSelectAll);
        btnUnselect.setOnClickListener(clickUnselect);
        btnRemove.setOnClickListener(clickRemove);
    }

    /**
     * Audio is stopped when leaving the screen unless background play is enabled and the service
     * is currently playing, in which case playback continues. Foreground audio started here has no
     * such exemption.
     */
    @Override
    public void onPause() {
        boolean bStopAudioAction = true;

        // The three nested checks treat a missing service the same as one that is not playing, so
        // audio is stopped.
        if(Utilities.m_bBackgroundPlay) {
            if (Utilities.playMusicService != null) {
                if (Utilities.playMusicService.isPlaying() == true)
                    bStopAudioAction = false;
            }
        }

        if(bStopAudioAction == true) {
            this.stopAudioFunction(false);
        }

        super.onPause();
    }

    /**
     * Leaving edit mode first clears any check marks and restores the normal row backgrounds
     * before the dialog goes away.
     */
    @Override
    public void onStop() {
        if(bInEditing)
            switchEditMode();

        // The first visible row is saved for the next opening, or -1 when there are no bookmarks,
        // so an empty list never restores a scroll.
        int iLastFirstVisibleRow = -1;
        if(arrayBookmarkItem.size() > 0)
            iLastFirstVisibleRow = list_wordList.getFirstVisiblePosition();

        SharedPreferences setting = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        editor.putInt("LastBookmarkFirstVisibleRow", iLastFirstVisibleRow);
        editor.commit();

        // The caller is told once, at stop time, no matter how many removals happened while the
        // dialog was open.
        if(this.m_bBookmarkChanged == true) {
            if (resultReceiver != null) {
                Bundle bundle = new Bundle();
                resultReceiver.send(2, bundle); // 2: BookmarkChanged
            }
        }

        super.onStop();
    }

    /**
     * The size is reapplied on every resume and configuration change, because the screen height
     * can change with rotation.
     */
    @Override
    public void onResume() {
        super.onResume();
        this.setDialogSize();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.setDialogSize();
    }

    /**
     * The width is fixed at 590 dp converted to pixels. The height is the screen height in dp
     * minus 40, capped at 640: a 700 dp screen gives 660 and then 640, and a 500 dp screen gives
     * 460.
     */
    private void setDialogSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) saveActivity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);

        Point size = new Point();
        display.getSize(size);

        Window window = getDialog().getWindow();

        // The dialog window can be null, and then the size is left unchanged.
        if (window != null) {
            Point szMainScreenSize = OtekLib.getScreenSizeInDp(saveActivity);
            int iBookmarkDialogHeight = szMainScreenSize.y - 40;
            if(iBookmarkDialogHeight > 640)
                iBookmarkDialogHeight = 640;
            window.setLayout(OtekLib.convDpToPx(saveActivity, 590), OtekLib.convDpToPx(saveActivity, iBookmarkDialogHeight));
            window.setGravity(Gravity.CENTER);
        }
    }

    /**
     * Reads from a fixed table name into arrayBookmarkItem, which is not cleared first, and then
     * builds the list in normal mode.
     */
    private void loadBookmarkContent() {
        String sBookmarkTable = "Table9999_99_99_99_99_99";

        UserDataAccess myDataAccess = new UserDataAccess(saveActivity);
        myDataAccess.readBookmarkItems(sBookmarkTable, arrayBookmarkItem);

        this.bInEditing = false;
        setListContent();
    }

    /**
     * Highlights a row and makes sure it is on screen. Indices outside 0..size-1 are ignored
     * without changing m_iSelectedRow.
     */
    private void setListSelection(int iSelectedIndex) {
        if(iSelectedIndex >= 0 && iSelectedIndex < arrayBookmarkItem.size()) {
            int iFirstVisiblePostion = list_wordList.getFirstVisiblePosition();
            int iLastVisiblePosition = list_wordList.getLastVisiblePosition();
            m_iSelectedRow = iSelectedIndex;

            // A ListView with no child views reports a last position one below the first, so this
            // branch catches a list that is not laid out yet: it scrolls after 800 ms and
            // highlights after 1000 ms, so the highlight lands after the scroll.
            if(iLastVisiblePosition < iFirstVisiblePostion) {
                ScrollToItemRunnable delayedScrollToItem = new ScrollToItemRunnable(iSelectedIndex);
                new Handler().postDelayed(delayedScrollToItem, 800);

                Handler selectHandler = new Handler();
                selectHandler.postDelayed(delayedSelectLesson, 1000);
            }
            else if(iSelectedIndex >= iFirstVisiblePostion && iSelectedIndex <= iLastVisiblePosition) {
                // In edit mode the two-argument form is used with true, so the row is highlighted
                // the same way a checked row is.
                if(bInEditing)
                    listItemAdapter2.setSelectedPosition(iSelectedIndex, true);
                else
                    listItemAdapter2.setSelectedPosition(iSelectedIndex);
            }
            else {
                // The row exists but is off screen: jump to it, then highlight 200 ms later once
                // the jump has laid it out.
                list_wordList.setSelection(iSelectedIndex);

                Handler selectHandler = new Handler();
                selectHandler.postDelayed(delayedSelectLesson, 200);
            }
        }
    }

    /**
     * Rebuilds the adapter from arrayBookmarkItem using the current font size and edit mode, so it
     * must run after any change to either. It also resets the scroll to row 0 when the list is not
     * empty.
     */
    private void setListContent() {

        OtekLib myLib = new OtekLib(saveActivity);

        // create data source
        listViewItems = new ArrayList<Map<String,String>>();

        for(int index=0; index<arrayBookmarkItem.size(); index++) {
            BookmarkItem bookmarkItem = arrayBookmarkItem.get(index);
            String sData = bookmarkItem.sData;

            // A bookmark's data is "^"-separated, and field 3 holds a ";;"-separated part:
            // translation, alternate translation, original text and voice ID. Fewer fields in
            // either part throw an index error here.
            String[] listItem =  OtekLib.OtekStringSplit(sData, "^");
            String ss = "";

            ss = listItem[3];
            listItem =  OtekLib.OtekStringSplit(ss, ";;");
            String sOriginal = listItem[2];

            // Break markers are dropped, and only the text before the first "##" is shown: for
            // "abc##def" the row shows "abc".
            sOriginal = sOriginal.replace("<BREAK>", "");
            sOriginal = sOriginal.replace("<break>", "");
            sOriginal = OtekLib.OtekStringSplit(sOriginal, "##")[0];

            // K tags are removed while their text is kept; the <H> … </H> marks and their contents
            // are passed to removeTextWithingMarks with the flag set to true.
            String sProcessedText = sOriginal.replace("<K>", "");
            sProcessedText = sProcessedText.replace("<k>", "");
            sProcessedText = sProcessedText.replace("</K>", "");
            sProcessedText = sProcessedText.replace("</k>", "");
            sProcessedText = myLib.removeTextWithingMarks(sProcessedText, "<H>", "</H>", true);

            String sTranslation;

            // Only a language setting of 3 takes the second ";;" field; every other value shows
            // the first one.
            switch (Utilities.m_iTransLanguage) {
                case  3:
                    sTranslation = listItem[1];
                    break;
                default:
                    sTranslation = listItem[0];
            }

            Map<String,String> item = new HashMap<>();
            item.put("original", sProcessedText);
            item.put("translation", sTranslation);
            // The selected flag is stored as "0" or "1" and is mapped to no text view (-1) below,
            // so the adapter gets the initial check state without displaying it.
            item.put("selected", String.valueOf(bookmarkItem.iSelect));
            listViewItems.add(item);
        }

        // These widths are in dp, and the adapter gets the text width as 568 minus 40, which is
        // 528.
        int iTableRowWidthDp = 580;
        int iTextViewWidthDp = (568-40);
        int iLeftIdent = 0;
        int iViewResId = 0, iNormalBackgroundResId = 0, iSelectedBackgroundResId = 0;
        int iTableRowHeightDp = 40;
        float density = saveActivity.getResources().getDisplayMetrics().density;

        // Font size 1 and 2 choose the larger row layouts; any other value uses the default. Each
        // case also picks the edit-mode or normal backgrounds.
        switch(Utilities.m_iFontSize) {
            case 1:
                iViewResId = R.layout.wordtranslist_item_bigger;
                if(bInEditing) {
                    iNormalBackgroundResId = R.drawable.remove_bookmark_rowbkground_bigger;
                    iSelectedBackgroundResId = R.drawable.remove_bookmark_rowbkground_selected_bigger;
                }
                else {
                    iNormalBackgroundResId = R.drawable.bookmark_rowbkground_bigger;
                    iSelectedBackgroundResId = R.drawable.bookmark_rowbkground_selected_bigger;
                }
                // The dimension is in pixels and is divided by density to get dp: 120 px at
                // density 3.0 gives 40 dp. The cast drops any fraction.
                iTableRowHeightDp = (int)(saveActivity.getResources().getDimensionPixelSize(R.dimen.BookmarkRowBkgroundHeightBigger) / density);
                break;

            case 2:
                iViewResId = R.layout.wordtranslist_item_biggest;
                if(bInEditing) {
                    iNormalBackgroundResId = R.drawable.remove_bookmark_rowbkground_biggest;
                    iSelectedBackgroundResId = R.drawable.remove_bookmark_rowbkground_selected_biggest;
                }
                else {
                    iNormalBackgroundResId = R.drawable.bookmark_rowbkground_biggest;
                    iSelectedBackgroundResId = R.drawable.bookmark_rowbkground_selected_biggest;
                }
                iTableRowHeightDp = (int)(saveActivity.getResources().getDimensionPixelSize(R.dimen.BookmarkRowBkgroundHeightBiggest) / density);
                break;

            default:
                iViewResId = R.layout.wordtranslist_item;
                if(bInEditing) {
                    iNormalBackgroundResId = R.drawable.remove_bookmark_rowbkground;
                    iSelectedBackgroundResId = R.drawable.remove_bookmark_rowbkground_selected;
                }
                else {
                    iNormalBackgroundResId = R.drawable.bookmark_rowbkground;
                    iSelectedBackgroundResId = R.drawable.bookmark_rowbkground_selected;
                }
                iTableRowHeightDp = (int)(saveActivity.getResources().getDimensionPixelSize(R.dimen.BookmarkRowBkgroundHeight) / density);
                break;
        }

        // The ratio compares the height that getImageSize returns for the background with the row
        // height in dp; a height of 80 over a 40 dp row gives 2.0.
        Point imageSize = myLib.getImageSize(saveActivity, iNormalBackgroundResId);

        float imageScaleRatio = (float)imageSize.y / iTableRowHeightDp;

        Boolean bMultipleSelect = false;

        // Edit mode turns on multiple selection in the adapter and indents row content by 76.
        if(bInEditing) {
            bMultipleSelect = true;
            iLeftIdent = 76;
        }

        // create the resource, from, and to variables
        listItemAdapter2 = new SelectedAdapter2(saveActivity, listViewItems,
                iViewResId,
                new String[] {"original", "translation", "selected"},
                new int[] {R.id.WordItem, R.id.TransItem, -1},
                iTableRowWidthDp,
                iTableRowHeightDp,
                iTextViewWidthDp,
                iNormalBackgroundResId,
                iSelectedBackgroundResId,
                imageScaleRatio, bMultipleSelect, iLeftIdent);
        // A new adapter replaces the old one each time, so any highlight set on the previous
        // adapter is lost; callers such as switchEditMode restore the scroll afterwards.
        list_wordList.setAdapter(listItemAdapter2);

        // set the content of the table
        if(arrayBookmarkItem.size() > 0) {
            // Either the list or the empty-state label is shown, never both.
            labelEmptyContent.setVisibility(View.GONE);
            layoutListView.setVisibility(View.VISIBLE);

            // Divider height is set to 0 because the row background images provide the separation.
            list_wordList.setSelection(0);
            list_wordList.setDividerHeight(0);
        }
        else {
            labelEmptyContent.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the list area's space in the layout while the empty
            // label shows.
            layoutListView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Deferred scroll to a row, posted so it runs after the list has laid out.
     */
    class ScrollToItemRunnable implements Runnable {
        private int iRowIndex;

        public ScrollToItemRunnable(int iRowIndex) {
            this.iRowIndex = iRowIndex;
        }

        public void run() {
            // Only rows 1 to size-1 cause a scroll; row 0, negative values and indices past the
            // end do nothing.
            if(iRowIndex > 0 && iRowIndex < arrayBookmarkItem.size())
                list_wordList.setSelection(iRowIndex);
        }
    }

    /**
     * Writes the voice data for the ID into a fixed file name, registers that file with Utilities,
     * and returns its full path; each call overwrites the previous file.
     */
    private String readAndSetVoiceFile(String sVoiceID) {
        DataAccess myDataAccess = new DataAccess(saveActivity);
        myDataAccess.getVoiceData(sVoiceID, "word_audio_file.aac");
        Utilities.setVoiceFile(saveActivity, "word_audio_file.aac", true);
        return Utilities.FILE_PATH + "word_audio_file.aac";
    }

    /**
     * Cancels a queued read, stops foreground audio, and resets the Read All button and the
     * keep-screen-on flag. The background service is stopped only when asked and only if
     * background play is on.
     */
    private void stopAudioFunction(boolean bAlsoStopBackgroundAudio) {

        // Nothing is done once the fragment has no activity or window, which can happen during
        // teardown.
        if (getActivity() != null && getActivity().getWindow() != null) {

            // Clearing the handler here is what makes the "playing" checks elsewhere see a stopped
            // state.
            if (mDelayedReadHandler != null) {
                mDelayedReadHandler.removeCallbacks(delayedRead);
                mDelayedReadHandler = null;
            }

            Utilities.stopAudio();

            if (bAlsoStopBackgroundAudio == true && Utilities.m_bBackgroundPlay == true) {
                if (Utilities.playMusicService != null)
                    Utilities.playMusicService.stopAllAudioActions();
            }

            // The button icon switches back to "read all", which pairs with the stop icon set in
            // doClickReadAll.
            m_nNextReadIndex = -1;
            btnReadAll.setBackground(ContextCompat.getDrawable(saveActivity, R.drawable.bookmark_read_all));
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
    
    // called when the current audio has finished playing
    private MediaPlayer.OnCompletionListener finishPlaying = new MediaPlayer.OnCompletionListener() {
        // Chains foreground reading. Each completion prepares the next row's voice file, queues
        // delayedRead, and highlights the row, which also advances m_iSelectedRow. When the end is
        // reached without looping, or a row has no voice ID, everything is stopped.
        public void onCompletion(final MediaPlayer mp) {

            int iSelectedRow = 0;
            Boolean bJobDone = true;

            Utilities helper = new Utilities();

            String sVoiceID = "";

            // Example: with 5 bookmarks and m_iSelectedRow 2, row 3 is read next; at row 4 the
            // else branch runs and either wraps to 0 or stops.
            if(m_iSelectedRow < arrayBookmarkItem.size() - 1) {
                // Still have sentences to speak
                iSelectedRow = m_iSelectedRow + 1;

                BookmarkItem bookmarkItem = arrayBookmarkItem.get(iSelectedRow);

                String sData = bookmarkItem.sData;
                String[] listItem =  OtekLib.OtekStringSplit(sData, "^");
                // The voice ID is taken from the last "^" field, which is field 3 in the
                // four-field layout that setListContent reads.
                listItem =  OtekLib.OtekStringSplit(listItem[listItem.length - 1], ";;");

                if(listItem.length > 3) {
                    sVoiceID = listItem[3];
                    readAndSetVoiceFile(sVoiceID);

                    // A read speed of 1 waits 500 ms between sentences, and any other value waits
                    // 700 ms.
                    long timeDelay = (Utilities.m_iReadSpeed == 1) ? 500 : 700;

                    // Any read still queued is cancelled so that only one delayedRead is ever
                    // pending.
                    if (mDelayedReadHandler != null) {
                        mDelayedReadHandler.removeCallbacks(delayedRead);
                        mDelayedReadHandler = null;
                    }

                    mDelayedReadHandler = new Handler();
                    mDelayedReadHandler.postDelayed(delayedRead, timeDelay);

                    // setListSelection sets m_iSelectedRow, which the next completion uses as its
                    // starting point.
                    setListSelection(iSelectedRow);

                    bJobDone = false;
                }
            }
            else {
                if(m_bPlayLoop == true) {
                    iSelectedRow = 0;

                    BookmarkItem bookmarkItem = arrayBookmarkItem.get(iSelectedRow);

                    String sData = bookmarkItem.sData;
                    String[] listItem =  OtekLib.OtekStringSplit(sData, "^");
                    listItem =  OtekLib.OtekStringSplit(listItem[listItem.length - 1], ";;");

                    if(listItem.length > 3) {
                        sVoiceID = listItem[3];
                        readAndSetVoiceFile(sVoiceID);

                        // Wrapping to the first row waits longer, 1300 ms or 1500 ms, to mark the
                        // start of a new pass.
                        long timeDelay = (Utilities.m_iReadSpeed == 1) ? 1300 : 1500;

                        if (mDelayedReadHandler != null) {
                            mDelayedReadHandler.removeCallbacks(delayedRead);
                            mDelayedReadHandler = null;
                        }

                        mDelayedReadHandler = new Handler();
                        mDelayedReadHandler.postDelayed(delayedRead, timeDelay);

                        setListSelection(iSelectedRow);

                        bJobDone = false;
                    }
                }
            }

            // Progress is saved as LastBookmarkSelection so the next opening highlights the row
            // being read. A finished run instead stops everything, including the background
            // service.
            if(bJobDone == false) {
                SharedPreferences setting = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = setting.edit();
                editor.putInt("LastBookmarkSelection", iSelectedRow);
                editor.commit();
            }
            else
                stopAudioFunction(true);
        }};

    /**
     * Applies the highlight in normal mode only, with the single-argument form, for the delayed
     * paths of setListSelection.
     */
    private Runnable delayedSelectLesson = new Runnable() {
        public void run()
        {
            if(m_iSelectedRow >= 0) {
                listItemAdapter2.setSelectedPosition(m_iSelectedRow);
            }
        }};

    /**
     * Posted from onCreateView so the saved row is selected after the list has laid out.
     */
    private Runnable delayedSetListSelection = new Runnable() {
        public void run()
        {
            setListSelection(m_iSelectedRow);
        }};

    /**
     * Runs the queued read. It first clears the handler reference so the "playing" checks switch
     * from "pending" to the audio player's own state, then sets finishPlaying so the chain
     * continues.
     */
    private Runnable delayedRead = new Runnable() {
        public void run()
        {
            if (mDelayedReadHandler != null) {
                mDelayedReadHandler.removeCallbacks(delayedRead);
                mDelayedReadHandler = null;
            }

            Utilities.setAudioCompletionListener(finishPlaying);
            Utilities.playAudio();
        }};

    /**
     * Toggles reading: stops if anything is playing or queued, otherwise starts from the current
     * row. Edit mode is left first, since reading works on the normal list.
     */
    private void doClickReadAll() {
        if(bInEditing)
            switchEditMode();
        boolean bIsPlaying = false;
        // Reading counts as active if the background service plays, foreground audio plays, or a
        // delayed read is still pending.
        if (Utilities.m_bBackgroundPlay == true && Utilities.playMusicService != null) {
            bIsPlaying = Utilities.playMusicService.isPlaying();
        }
        if (bIsPlaying == false && (Utilities.IsPlayingAudio() || mDelayedReadHandler != null)) {
            bIsPlaying = true;
        }
        if (bIsPlaying) {
            stopAudioFunction(true);
        }
        else {
            if(arrayBookmarkItem.size() > 0) {
                // A missing or out-of-range selection starts reading from the first bookmark.
                if(m_iSelectedRow < 0 || m_iSelectedRow >= arrayBookmarkItem.size())
                    m_iSelectedRow = 0;
                // With background play, the service gets one "audioID^^index^^index" entry for
                // each bookmark that has a voice ID, and does the sequencing itself.
                if (Utilities.m_bBackgroundPlay && Utilities.playMusicService != null) {
                    List<String> arrayReadIndex = new ArrayList<>();
                    int iStartIndex = 0;
                    for(int index=0; index<arrayBookmarkItem.size();index++) {
                        BookmarkItem bookmarkItem = arrayBookmarkItem.get(index);
                        String ss = OtekLib.OtekStringSplit(bookmarkItem.sData, "^")[3];
                        String[] listItem = OtekLib.OtekStringSplit(ss, ";;");
                        if(listItem.length > 3) {
                            String sAudioID = listItem[3];
                            // The start position is the entry of the last bookmark with audio at
                            // or before the selected row. With rows 0, 2, 3 and 4 having audio and
                            // row 3 selected, entries 0, 1 and 2 are counted, so the start is 2,
                            // which is row 3.
                            if (index <= m_iSelectedRow) iStartIndex = arrayReadIndex.size();
                            ss = String.format("%s^^%d^^%d", sAudioID, index, index);
                            arrayReadIndex.add(ss);
                        }
                    }
                    // Passing this fragment lets the service report progress and completion
                    // through passData.
                    Utilities.playMusicService.setArrayList(new ArrayList<>(arrayReadIndex), 1, iStartIndex, m_bPlayLoop, this);
                }
                else {
                    String sVoiceID = "";
                    // In foreground mode only the selected row is prepared here; finishPlaying
                    // takes over for the rows after it.
                    BookmarkItem bookmarkItem = arrayBookmarkItem.get(m_iSelectedRow);
                    String[] listItem = OtekLib.OtekStringSplit(bookmarkItem.sData, "^");
                    String ss = listItem[listItem.length - 1];
                    listItem = OtekLib.OtekStringSplit(ss, ";;");
                    // A row without a voice ID ends the method before the button icon and screen
                    // flag change, so the UI stays in the stopped state.
                    if (listItem.length < 4)  // no audio file
                        return;

                    sVoiceID = listItem[3];
                    readAndSetVoiceFile(sVoiceID);

                    long timeDelay = 500; // 500ms

                    if (mDelayedReadHandler != null) {
                        mDelayedReadHandler.removeCallbacks(delayedRead);
                        mDelayedReadHandler = null;
                    }

                    mDelayedReadHandler = new Handler();
                    mDelayedReadHandler.postDelayed(delayedRead, timeDelay);
                }

                // Highlighting happens in both modes, and the stop icon and keep-screen-on flag
                // show that reading has started.
                setListSelection(m_iSelectedRow);

                btnReadAll.setBackground(ContextCompat.getDrawable(saveActivity, R.drawable.bookmark_stop_read));
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    /**
     * One click handler with three behaviours: while reading, it restarts reading from the clicked
     * row; in normal mode it opens the bookmark; in edit mode it toggles the row's check mark.
     */
    private AdapterView.OnItemClickListener didSelectRowAtIndexPath = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            int iRowNum = position;
            boolean bIsPlaying = false;

            if (Utilities.m_bBackgroundPlay && Utilities.playMusicService != null) {
                bIsPlaying = Utilities.playMusicService.isPlaying();
            }
            if (bIsPlaying == false && (Utilities.IsPlayingAudio() || mDelayedReadHandler != null)) {
                bIsPlaying = true;
            }
            // stopAudioFunction runs first, then the clicked row is selected, and then
            // doClickReadAll, which starts reading from m_iSelectedRow when it finds nothing
            // playing.
            if(bIsPlaying) {
                stopAudioFunction(true);

                m_iSelectedRow = iRowNum;
                listItemAdapter2.setSelectedPosition(iRowNum);

                doClickReadAll();
            }
            else {
                int iTotalItems = arrayBookmarkItem.size();
                // Opening is delayed by 100 ms so the highlight is drawn before the dialog closes.
                if (bInEditing == false) {
                    m_iSelectedRow = iRowNum;
                    listItemAdapter2.setSelectedPosition(iRowNum);
                    ReturnToCallerRunnable delayedReturnToCaller = new ReturnToCallerRunnable(iRowNum);
                    new Handler().postDelayed(delayedReturnToCaller, 100);
                }
                else {
                    // The check mark is toggled in both the adapter and the model, so the model's
                    // iSelect stays the source the remove action reads.
                    BookmarkItem bookmarkItem = arrayBookmarkItem.get(iRowNum);
                    if(bookmarkItem.iSelect.intValue() == 0) {
                        listItemAdapter2.setSelectedPosition(iRowNum, true);
                        bookmarkItem.iSelect = 1;
                    }
                    else {
                        listItemAdapter2.setSelectedPosition(iRowNum, false);
                        bookmarkItem.iSelect = 0;
                    }

                    // Update the label on the remove button
                    int iTotalSelelcted = 0;
                    // The count is taken again from the model on every toggle and shown as
                    // "RemoveKey (n)"; removal is enabled only when n is greater than 0.
                    iTotalItems = arrayBookmarkItem.size();
                    for(int i=0; i<iTotalItems; i++) {
                        bookmarkItem = arrayBookmarkItem.get(i);
                        if(bookmarkItem.iSelect.intValue() == 1)
                            iTotalSelelcted++;
                    }

                    String ss = String.format("%s (%d)", saveActivity.getString(R.string.RemoveKey), iTotalSelelcted);
                    btnRemove.setText(ss);
                    if(iTotalSelelcted > 0)
                        btnRemove.setEnabled(true);
                    else
                        btnRemove.setEnabled(false);
                }
            }
        }
    };

    // Return from selected lesson to main
    class ReturnToCallerRunnable implements Runnable {
        /**
         * Row to open, taken from the list position at click time.
         */
        private int iRowIndex;

        public ReturnToCallerRunnable(int iRowIndex) {
            this.iRowIndex = iRowIndex;
        }

        /**
         * Decodes the bookmark's location, sends it to the caller as code 1, saves the selection,
         * and dismisses the dialog. Non-numeric key or data fields make parseInt throw.
         */
        public void run() {
            String[] listItem;
            String sData, sKey;
            BookmarkItem bookmarkItem;

            bookmarkItem = arrayBookmarkItem.get(iRowIndex);
            sKey = bookmarkItem.sPrimaryKey;

            // The primary key is "^"-separated into main category, sub category, index and sub
            // index.
            listItem = OtekLib.OtekStringSplit(sKey, "^");
            int iMainCategory = Integer.parseInt(listItem[0]);
            int iSubCategory = Integer.parseInt(listItem[1]);
            int iIndex = Integer.parseInt(listItem[2]);
            int iSubIndex = Integer.parseInt(listItem[3]);

            sData = bookmarkItem.sData;
            // From the data, the first three "^" fields are used as integers: main category index,
            // sub category index and lesson type.
            listItem =  OtekLib.OtekStringSplit(sData, "^");
            int iMainCategoryIndex = Integer.parseInt(listItem[0]);
            int iSubCategoryIndex = Integer.parseInt(listItem[1]);
            int iLessonType = Integer.parseInt(listItem[2]);

            ContentCategory category = Utilities.m_arrayCategory.get(iMainCategoryIndex);
            int iPresetMainCategory = iMainCategory, iPresetSubCategory = iSubCategory, iPresetType = iLessonType;
            // The sub index for scrolling is always sent as 0, and the key's sub index goes out as
            // the sub-sub index.
            int iPresetIndexForScroll = iIndex, iPresetSubIndexForScroll = 0, iPresetSubSubIndexForScroll = iSubIndex;

            if (resultReceiver != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("PresetMainCategory", iPresetMainCategory);
                bundle.putInt("PresetSubCategory", iPresetSubCategory);
                bundle.putInt("PresetType", iPresetType);
                bundle.putInt("PresetIndexForScroll", iPresetIndexForScroll);
                bundle.putInt("PresetSubIndexForScroll", iPresetSubIndexForScroll);
                bundle.putInt("PresetSubSubIndexForScroll", iPresetSubSubIndexForScroll);
                resultReceiver.send(1, bundle);  // 1: ReadPresetContent
            }

            // The selection is saved before dismissing so the next opening highlights this row.
            SharedPreferences setting = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = setting.edit();
            editor.putInt("LastBookmarkSelection", m_iSelectedRow);
            editor.commit();

            getDialog().dismiss();
        }
    }

    /**
     * Closing with Back still runs onPause and onStop, which save the scroll position and report
     * removals.
     */
    private View.OnClickListener clickBack = new View.OnClickListener() {
        public void onClick(View v) {
            getDialog().dismiss();
        }};

    private View.OnClickListener clickEdit = new View.OnClickListener() {
        public void onClick(View v) {
            switchEditMode();
        }};

    private View.OnClickListener clickReadAll = new View.OnClickListener() {
        public void onClick(View v) {
            doClickReadAll();
        }};

    /**
     * Toggles looping and its icon. The new value is also pushed to the background service so a
     * run that is already playing picks it up.
     */
    private View.OnClickListener clickPlayLoop = new View.OnClickListener() {
        public void onClick(View v) {

            if(m_bPlayLoop == true) {
                btnPlayLoop.setBackground(ContextCompat.getDrawable(saveActivity, R.drawable.bookmark_unloop_status));
                m_bPlayLoop = false;
            }
            else {
                m_bPlayLoop = true;
                btnPlayLoop.setBackground(ContextCompat.getDrawable(saveActivity, R.drawable.bookmark_loop_status));
            }

            if(Utilities.m_bBackgroundPlay == true && Utilities.playMusicService != null) {
                Utilities.playMusicService.setPlayLoop(m_bPlayLoop);
            }
        }};

    private View.OnClickListener clickCloseToolbar = new View.OnClickListener() {
        public void onClick(View v) {
            switchEditMode();
        }};

    /**
     * Marks every bookmark in both the model and the adapter; the label shows the total count, and
     * the remove button is disabled for an empty list.
     */
    private View.OnClickListener clickSelectAll = new View.OnClickListener() {
        public void onClick(View v) {

            int iTotalItems = arrayBookmarkItem.size();

            int[] arraySelection = new int[iTotalItems];

            for(int i=0; i<iTotalItems; i++) {
                BookmarkItem item = arrayBookmarkItem.get(i);
                item.iSelect = 1;
                arraySelection[i] = 1;
            }

            listItemAdapter2.setSelections(arraySelection);

            String ss = String.format("%s (%d)", saveActivity.getString(R.string.RemoveKey), iTotalItems);
            btnRemove.setText(ss);
            if(iTotalItems > 0)
                btnRemove.setEnabled(true);
            else
                btnRemove.setEnabled(false);
        }};

    /**
     * Unchecks everything, then resets the label to 0 and disables removal.
     */
    private View.OnClickListener clickUnselect = new View.OnClickListener() {
        public void onClick(View v) {

            clearSelection();

            String ss = String.format("%s (%d)", saveActivity.getString(R.string.RemoveKey), 0);
            btnRemove.setText(ss);
            btnRemove.setEnabled(false);

        }};

    /**
     * Asks for confirmation first. The same listener serves OK and Cancel, and only
     * BUTTON_POSITIVE acts.
     */
    private View.OnClickListener clickRemove = new View.OnClickListener() {
        public void onClick(View v) {
            AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(saveActivity);
            MyAlertDialog.setTitle("");
            MyAlertDialog.setMessage(saveActivity.getResources().getString(R.string.suretodeleteselected));
            DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        UserDataAccess myDataAccess = new UserDataAccess(saveActivity);
                        int iTotalItems = arrayBookmarkItem.size();
                        for (int i = 0; i < iTotalItems; i++) {
                            BookmarkItem item = arrayBookmarkItem.get(i);
                            if(item.iSelect.intValue() == 1) {
                                myDataAccess.removeItemFromBookmark(item.sPrimaryKey);
                                // Removing at i moves the next item into slot i, so i and the size
                                // both go down by one. Example: with A and B checked in A, B, C, A
                                // is removed, i returns to 0, and B is removed from that same
                                // slot.
                                arrayBookmarkItem.remove(i);
                                i--;
                                iTotalItems--;
                            }
                        }

                        // Each removal is deleted from storage by its primary key, and the list is
                        // then rebuilt from what is left in the model.
                        setListContent();

                        String ss = String.format("%s (%d)", saveActivity.getString(R.string.RemoveKey),0);
                        btnRemove.setText(ss);
                        btnRemove.setEnabled(false);

                        // An empty list leaves edit mode, since there is nothing left to select.
                        if(arrayBookmarkItem.size() <= 0)
                            switchEditMode();

                        // The saved selection is dropped because indices after the removed rows
                        // have shifted.
                        m_iSelectedRow = -1;
                        SharedPreferences setting = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = setting.edit();
                        editor.remove("LastBookmarkSelection");
                        editor.commit();

                        // Recorded so onStop sends code 2 to the caller.
                        m_bBookmarkChanged = true;
                    }
                }
            };
            MyAlertDialog.setPositiveButton(saveActivity.getResources().getString(R.string.ok), OkClick);
            MyAlertDialog.setNegativeButton(saveActivity.getResources().getString(R.string.cancel), OkClick);
            MyAlertDialog.show();
        }};

    /**
     * Resets every check mark in both the model and the adapter, so the two stay in step.
     */
    private void clearSelection() {
        int iTotalItems = arrayBookmarkItem.size();

        int[] arraySelection = new int[iTotalItems];

        for(int i=0; i<iTotalItems; i++) {
            BookmarkItem item = arrayBookmarkItem.get(i);
            item.iSelect = 0;
            arraySelection[i] = 0;
        }

        listItemAdapter2.setSelections(arraySelection);
    }

    /**
     * Leaves edit mode: clears every model check mark, hides the toolbar, sets single choice and
     * restores the Edit label. It does not rebuild the rows; switchEditMode does that afterwards.
     */
    private void SetNormalState() {
        int iTotalItems = arrayBookmarkItem.size();

        for(int i=0; i<iTotalItems; i++) {
            BookmarkItem item = arrayBookmarkItem.get(i);
            item.iSelect = 0;
        }

        layoutActionToolbar.setVisibility(View.GONE);

        list_wordList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        bInEditing = false;

        String ss = String.format("%s (%d)", saveActivity.getString(R.string.RemoveKey),0);
        btnRemove.setText(ss);

        btnEdit.setText(saveActivity.getResources().getString(R.string.EditKey));
    }

    /**
     * Enters edit mode: shows the toolbar, allows multiple choice and changes the button to Done.
     * The rows keep their old look until setListContent runs.
     */
    private void SetEditState() {
        layoutActionToolbar.setVisibility(View.VISIBLE);

        list_wordList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        bInEditing = true;

        btnEdit.setText(saveActivity.getResources().getString(R.string.DoneKey));
    }

    /**
     * Switches between normal and edit mode. Audio is stopped first, because the list is rebuilt
     * and edit mode reads differently.
     */
    private void switchEditMode() {
        this.stopAudioFunction(true);

        // Saved because setListContent resets the scroll to row 0; the last line restores it.
        int iFirstVisiblePosition = list_wordList.getFirstVisiblePosition();

        if(bInEditing) {
            // Leaving edit mode also drops the current highlight.
            this.m_iSelectedRow = -1;
            listItemAdapter2.setSelectedPosition(-1);
            SetNormalState();
        }
        else {
            clearSelection();
            SetEditState();
        }

        // This must follow the state change, since setListContent reads bInEditing to pick
        // backgrounds, multi-select and indent.
        setListContent();

        list_wordList.setSelection(iFirstVisiblePosition);
    }

    /**
     * Called by the background service: "setListSelection" moves the highlight to the row in the
     * bundle's RowIndex, and "OnCompletionListener" ends playback. Other actions are ignored.
     */
    @Override
    public void passData(String src_fragment, String traget_fragment,
                         String action, String data, Bundle bundle) {
        if (action.equals("setListSelection") == true) {
            int iSelectedRow = bundle.getInt("RowIndex");
            setListSelection(iSelectedRow);
        }

        // The two checks are independent, and an action matching neither does nothing.
        if(action.equals("OnCompletionListener")) {
            stopAudioFunction(true);
        }
    }

}
