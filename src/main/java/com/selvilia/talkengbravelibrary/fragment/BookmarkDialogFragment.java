/*
 * Shows the user's saved bookmarks in a fixed-size dialog, one row per bookmark with a word and
 * its translation taken from the bookmark's data string. In normal mode, tapping a row sends that
 * bookmark's seven leading numeric fields to the caller through the ResultReceiver with code 1 and
 * then closes the dialog. In edit mode, taps mark rows, and a confirmed Remove deletes them from
 * user data. Read All plays voice clips through the background playback service, which reports
 * back via passData, or in the foreground through Utilities, where delayedRead and finishPlaying
 * call each other to move m_iSelectedRow down the list. The saved preferences
 * "LastBookmarkSelection" and "LastBookmarkFirstVisibleRow" restore the row and scroll position
 * the next time the dialog opens, and onStop sends code 2 if any bookmark was removed.
 */
package com.selvilia.talkengbravelibrary.fragment;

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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvilia.oteklibrary2.DataPassListener;
import com.selvilia.oteklibrary2.OtekLib;
import com.selvilia.oteklibrary2.list.SelectedAdapter2;
import com.selvilia.talkengbravelibrary.Constants;
import com.selvilia.talkengbravelibrary.R;
import com.selvilia.talkengbravelibrary.Utilities;
import com.selvilia.talkengbravelibrary.data.BookmarkItem;
import com.selvilia.talkengbravelibrary.tool.DataAccess;
import com.selvilia.talkengbravelibrary.tool.UserDataAccess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements DataPassListener so the playback service, which doClickReadAll hands this fragment
 * to, can move the highlighted row and reset the reading controls through passData.
 */
public class BookmarkDialogFragment extends DialogFragment implements DataPassListener {

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    Button btnEdit;
    Button btnReadAll;
    Button btnPlayLoop;
    Button btnBack;
    Button btnCloseToolbar;
    Button btnSelectAll;
    Button btnUnselect;
    Button btnRemove;
    HorizontalScrollView scrollViewButton;
    TextView labelEmptyContent;
    ListView list_wordList;
    LinearLayout layoutListView;
    RelativeLayout layoutActionToolbar;

    /**
     * Taken from the "Receiver" parcelable in the arguments. Code 1 carries the chosen bookmark's
     * navigation fields and code 2 with an empty bundle reports removed bookmarks. While it is
     * null, neither result is sent.
     */
    ResultReceiver resultReceiver;

    private final String kIndicatorColumnWidth = "8";
    private final String kBottomTemplateImageWidth = "40";
    private final int kMaxConversationPictureHeight = 130;
    private final int kSentenceCountToAddTopBottomLink = 15;

    /**
     * Rebuilt by every setListContent call. It holds one map per bookmark, in the same order as
     * arrayBookmarkItem, so a list position is also an index into arrayBookmarkItem.
     */
    ArrayList<Map<String, String>> listViewItems;
    /**
     * Filled by loadBookmarkContent. Each item's iSelect is 1 when the row is marked for removal
     * in edit mode and 0 otherwise.
     */
    List<BookmarkItem> arrayBookmarkItem = new ArrayList<BookmarkItem>();
    SelectedAdapter2 listItemAdapter2;
    int m_iMainLayoutWidth, m_iLastScrollPosition, m_iWebContentHeight;

    /**
     * The context stored by onAttach. Every preference, resource, string and system-service lookup
     * in this class goes through it, so these methods assume the fragment is attached.
     */
    Context saveActivity = null;
    int m_iCurMainCategory = 0;
    int m_iCurMainCatIndex = 0;
    int m_iCurLessonType = 0;
    int m_iCurSentIndex;
    int m_nNextReadIndex = -1;
    /**
     * The highlighted row, which is also the position foreground reading has reached. A value of
     * -1 means no row is selected.
     */
    int m_iSelectedRow = -1;
    /**
     * Counts how many times the current clip has finished. finishPlaying compares it with
     * Utilities.m_iWordSentReadingTimes to decide whether to repeat the row or move to the next
     * one.
     */
    int m_iWordSentReadingTimes = 0;
    /**
     * Set only after a confirmed removal. onStop uses it to send result code 2.
     */
    boolean m_bBookmarkChanged = false;
    boolean bInEditing = false;
    /**
     * Starts as false and is flipped by the loop button. At the last row, foreground reading wraps
     * to row 0 only while this is true. The value is also forwarded to the playback service.
     */
    boolean m_bPlayLoop;
    /**
     * Set by stopAudioFunction so that finishPlaying ignores one completion that arrives after a
     * manual stop instead of advancing. delayedRead clears it just before starting a clip.
     */
    boolean m_bAudioFinishedByManualStop = false;
    /**
     * Non-null only while a delayedRead post is waiting to start a clip, because delayedRead nulls
     * it when it runs. The row click and doClickReadAll treat a non-null value as "reading in
     * progress".
     */
    private Handler mDelayedReadHandler = null;

    // ------------------------------------------------------------------------------
    // Events
    // ------------------------------------------------------------------------------

    public BookmarkDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment BookmarkDialogFragment.
     */
    public static BookmarkDialogFragment newInstance(String param1, String param2) {
        BookmarkDialogFragment fragment = new BookmarkDialogFragment();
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

        // onCreateView runs after onAttach, so saveActivity is already set when the views are
        // built.
        saveActivity = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View vwView = inflater.inflate(R.layout.bookmark_dialog, container, false);

        // Removes the dialog's title bar. It runs here, before the dialog window receives its
        // content.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Get result receiver from Bundle
        Bundle bundle = getArguments();
        if (bundle != null) {
            resultReceiver = (ResultReceiver) bundle.getParcelable("Receiver");
        }

        OtekLib.getScreenSizeInDp(saveActivity);

        // The views must be found before setListeners and loadBookmarkContent, because both use
        // the view fields.
        findViews(vwView);
        setListeners();

        loadBookmarkContent();

        // The Remove button always shows its label followed by the marked count in parentheses. It
        // starts at zero because the list is loaded outside edit mode.
        String labelRemove = String.format("%s (%d)", saveActivity.getString(R.string.RemoveKey), 0);
        btnRemove.setText(labelRemove);

        //--- read last selection
        SharedPreferences prefs = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
        // A saved row takes priority over the saved scroll position. The 500 ms delay lets the
        // list lay out first, because setSelection has no effect before that.
        m_iSelectedRow = prefs.getInt("LastBookmarkSelection", -1);

        if (m_iSelectedRow != -1) {
            new Handler().postDelayed(delayedSetListSelection, 500);
        } else if (arrayBookmarkItem.size() > 0) {
            // Only the scroll position is restored here. A value of 0 is skipped by
            // ScrollToItemRunnable, because setListContent already scrolls to row 0.
            int iFirstVisiblePosition = prefs.getInt("LastBookmarkFirstVisibleRow", -1);
            if (iFirstVisiblePosition != -1) {
                ScrollToItemRunnable ScrollToItemRunnable = new ScrollToItemRunnable(iFirstVisiblePosition);
                new Handler().postDelayed(ScrollToItemRunnable, 500);
            }
        }

        return vwView;
    }

    private void findViews(View vwView) {
        btnEdit = (Button) vwView.findViewById(R.id.btnEdit);
        btnReadAll = (Button) vwView.findViewById(R.id.btnReadAll);
        btnPlayLoop = (Button) vwView.findViewById(R.id.btnPlayLoop);
        btnBack = (Button) vwView.findViewById(R.id.btnBack);
        btnSelectAll = (Button) vwView.findViewById(R.id.btnSelectAll);
        btnUnselect = (Button) vwView.findViewById(R.id.btnUnselect);
        btnRemove = (Button) vwView.findViewById(R.id.btnRemove);
        btnCloseToolbar = (Button) vwView.findViewById(R.id.btnCloseToolbar);

        labelEmptyContent = (TextView) vwView.findViewById(R.id.labelEmptyContent);
        list_wordList = (ListView) vwView.findViewById(R.id.myListView);
        layoutListView = (LinearLayout) vwView.findViewById(R.id.layoutListView);
        layoutActionToolbar = (RelativeLayout) vwView.findViewById(R.id.actionToolbar);
    }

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

    @Override
    public void onPause() {
        //--- mute audio if the user steps away from the app
        boolean b = true;
        // Audio keeps playing through a pause only when background play is enabled and the service
        // is currently playing. Otherwise foreground reading is stopped, and false is passed so
        // the service itself is left alone.
        if (Utilities.m_bBackgroundPlay) {

            if (Utilities.playMusicService != null && Utilities.playMusicService.isPlaying())
                b = false;
        }

        if (b) {
            stopAudioFunction(false);
        }

        super.onPause();
    }

    @Override
    public void onStop() {
        //--- leave edit mode, which also stops any audio reading
        if (bInEditing)
            switchEditMode();

        // Stores -1 for an empty list, so onCreateView restores no scroll position next time.
        int iFirstVisiblePosition = -1;
        if (arrayBookmarkItem.size() > 0)
            iFirstVisiblePosition = list_wordList.getFirstVisiblePosition();
        SharedPreferences prefs = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("LastBookmarkFirstVisibleRow", iFirstVisiblePosition);
        editor.commit();

        // Code 2 tells the caller that bookmarks were removed, so it can refresh its own view of
        // them.
        if (m_bBookmarkChanged && resultReceiver != null) {
            Bundle bnt = new Bundle();
            resultReceiver.send(2, bnt);
        }

        super.onStop();
    }

    //=====================================================================
    // handle orientation change
    //=====================================================================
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
     * Sets the dialog to 590 dp wide. The height is the screen height in dp minus 40, capped at
     * Constants.kBookmarkViewHeight_Tablet and converted to pixels. For example, a screen 700 dp
     * tall gives 660 dp unless the cap is lower. This runs on resume and on every configuration
     * change, so rotation resizes the dialog.
     */
    private void setDialogSize() {
        DisplayMetrics dm = new DisplayMetrics();

        WindowManager mWindowManager = (WindowManager) saveActivity.getSystemService(Context.WINDOW_SERVICE);
        Display mDisplay = mWindowManager.getDefaultDisplay();
        mDisplay.getMetrics(dm);

        Point point = new Point();
        mDisplay.getSize(point);

        // -------- size for dialog
        Window window = getDialog().getWindow();
        if (window != null) {
            int windowHeight = OtekLib.getScreenSizeInDp(saveActivity).y;
            windowHeight -= 40;

            if (windowHeight > Constants.kBookmarkViewHeight_Tablet)
                windowHeight = Constants.kBookmarkViewHeight_Tablet;

            window.setLayout(OtekLib.convDpToPx(saveActivity, 590), OtekLib.convDpToPx(saveActivity, windowHeight));
            window.setGravity(Gravity.CENTER);
        }
    }

    //------------------------------------------------------------------------
    // Load bookmarks from user data
    //------------------------------------------------------------------------
    private void loadBookmarkContent() {
        // Fills arrayBookmarkItem from the user's saved bookmarks. The list is then always built
        // in its normal, non-edit form.
        UserDataAccess oda = new UserDataAccess(saveActivity);
        oda.readBookmarkItems("", arrayBookmarkItem);

        bInEditing = false;

        setListContent();
    }

    //------------------------------------------------------------------------
    // Set list selection
    //------------------------------------------------------------------------
    private void setListSelection(int iRowIndex) {
        // Indices outside the list are ignored, which covers the -1 "no selection" value.
        if (iRowIndex >= 0 && iRowIndex < arrayBookmarkItem.size()) {
            int iFirstVisiblePosition = list_wordList.getFirstVisiblePosition();
            int iLastVisiblePosition = list_wordList.getLastVisiblePosition();

            m_iSelectedRow = iRowIndex;

            // In case user hasn't seen the list yet.
            if (iLastVisiblePosition < iFirstVisiblePosition) {

                ScrollToItemRunnable ScrollToItemRunnable = new ScrollToItemRunnable(iRowIndex);
                //--- delay instead of executing immediately, otherwise setSelection() function won't work
                new Handler().postDelayed(ScrollToItemRunnable, 800);

                new Handler().postDelayed(delayedSelectLesson, 1000);
            } else {

                // A row already on screen is highlighted at once. Edit mode uses the two-argument
                // form with true.
                if (iRowIndex >= iFirstVisiblePosition && iRowIndex <= iLastVisiblePosition) {

                    if (bInEditing)
                        listItemAdapter2.setSelectedPosition(iRowIndex, true);
                    else
                        listItemAdapter2.setSelectedPosition(iRowIndex);
                } else {

                    // An off-screen row is scrolled to first and highlighted 200 ms later.
                    list_wordList.setSelection(iRowIndex);
                    new Handler().postDelayed(delayedSelectLesson, 200);
                }
            }
        }
    }

    /**
     * Reads m_iSelectedRow when it runs rather than when it was posted, so a later change of
     * selection wins. It does nothing if the selection has been cleared to -1 in the meantime.
     */
    private Runnable delayedSelectLesson = new Runnable() {
        @Override
        public void run() {
            if (m_iSelectedRow >= 0)
                listItemAdapter2.setSelectedPosition(m_iSelectedRow);
        }
    };

    /**
     * Posted from onCreateView to apply the restored selection once the list has been laid out.
     */
    private Runnable delayedSetListSelection = new Runnable() {
        @Override
        public void run() {
            setListSelection(m_iSelectedRow);
        }
    };

    //------------------------------------------------------------------------
    // Read content and put in list
    //------------------------------------------------------------------------
    private void setListContent() {
        // Each bookmark's data is split on "^", and its last field is split on ";;" into the word,
        // the translation and an optional voice ID. The double parentheses are removed, and
        // anything after "##" is dropped from the word. For example, "((cat))##x;;((dog))" gives
        // the word "cat" and the translation "dog". Each last field must contain a translation
        // part, because arrayWord[1] is read without a length check.
        int i;
        OtekLib otekLib = new OtekLib(saveActivity);

        listViewItems = new ArrayList<Map<String, String>>();

        for (i = 0; i < arrayBookmarkItem.size(); i++) {
            BookmarkItem curItem = arrayBookmarkItem.get(i);

            String spliter = "^";
            String[] arrayStr = OtekLib.OtekStringSplit(curItem.sData, spliter);
            int iItemCount = arrayStr.length;
            String sFullSentence = arrayStr[iItemCount - 1];

            spliter = ";;";
            String[] arrayWord = OtekLib.OtekStringSplit(sFullSentence, spliter);
            String sWord = arrayWord[0].replace("((","").replace("))","");

            // remove audio marker if needed
            spliter = "##";
            String[] arrayWordItem = OtekLib.OtekStringSplit(sWord, spliter);
            sWord = arrayWordItem[0];

            String sTranslation= arrayWord[1].replace("((","").replace("))","");

            Map<String, String> item = new HashMap<String, String>();
            item.put("original", sWord);
            item.put("translation", sTranslation);
            // Holds the item's iSelect as text, "0" or "1", so the adapter can show rows already
            // marked.
            item.put("selected", String.valueOf(curItem.iSelect));
            listViewItems.add(item);
        }

        //----------------------------------------------------------------------------------------------------------
        //     Scale
        //----------------------------------------------------------------------------------------------------------
        int iLayoutFile = R.layout.wordtranslist_item;
        int nRowHeight = 0, nImage = 0, nSelectedImage = 0;
        // A font size of 1 selects the bigger layout and 2 the biggest. Any other value falls to
        // the default case. In each case, edit mode swaps in the remove-style row backgrounds.
        switch (Utilities.m_iFontSize) {

            default:
                iLayoutFile = R.layout.wordtranslist_item;

                if (bInEditing) {
                    nImage = R.drawable.remove_bookmark_rowbkground;
                    nSelectedImage = R.drawable.remove_bookmark_rowbkground_selected;
                } else {
                    nImage = R.drawable.bookmark_rowbkground;
                    nSelectedImage = R.drawable.bookmark_rowbkground_selected;
                }

                nRowHeight = saveActivity.getResources().getDimensionPixelSize(R.dimen.BookmarkRowBkgroundHeight);
                break;

            case 1:
                iLayoutFile = R.layout.wordtranslist_item_bigger;
                if (bInEditing) {
                    nImage = R.drawable.remove_bookmark_rowbkground_bigger;
                    nSelectedImage = R.drawable.remove_bookmark_rowbkground_selected_bigger;
                } else {
                    nImage = R.drawable.bookmark_rowbkground_bigger;
                    nSelectedImage = R.drawable.bookmark_rowbkground_selected_bigger;
                }

                nRowHeight = saveActivity.getResources().getDimensionPixelSize(R.dimen.BookmarkRowBkgroundHeightBigger);
                break;

            case 2:
                iLayoutFile = R.layout.wordtranslist_item_biggest;

                if (bInEditing) {
                    nImage = R.drawable.remove_bookmark_rowbkground_biggest;
                    nSelectedImage = R.drawable.remove_bookmark_rowbkground_selected_biggest;
                } else {
                    nImage = R.drawable.bookmark_rowbkground_biggest;
                    nSelectedImage = R.drawable.bookmark_rowbkground_selected_biggest;
                }

                nRowHeight = saveActivity.getResources().getDimensionPixelSize(R.dimen.BookmarkRowBkgroundHeightBiggest);
                break;
        }

        float density = saveActivity.getResources().getDisplayMetrics().density;
        // Converts the row height from pixels to dp. For example, 96 px at a density of 2.0 gives
        // 48. scale is then the background image height divided by that value, so an image 96 high
        // over 48 gives 2.0.
        nRowHeight = (int)(nRowHeight / density);

        Point objPoint = otekLib.getImageSize(saveActivity, nImage);
        float scale = (float) objPoint.y / (float) nRowHeight;

        int iWidthAdjust = 0;

        boolean bEditable = false;
        // Edit mode makes the rows editable and passes a width adjustment of 76 to the adapter.
        if (bInEditing) {
            bEditable = true;
            iWidthAdjust = 76;
        }

        // The "selected" column maps to -1, so no view shows it directly. The adapter receives it
        // only as row data.
        listItemAdapter2 = new SelectedAdapter2(
                saveActivity, // context
                listViewItems, // data list
                iLayoutFile,
                new String[]{"original", "translation", "selected"},
                new int[]{R.id.WordItem, R.id.TransItem, -1},
                Constants.kBookmarkViewWidth_Tablet, nRowHeight, 528, nImage, nSelectedImage, scale, bEditable, iWidthAdjust);

        list_wordList.setAdapter(listItemAdapter2);

        // An empty list shows the empty label and hides the list with INVISIBLE, which keeps its
        // space in the layout.
        if (arrayBookmarkItem.size() > 0) {
            labelEmptyContent.setVisibility(View.GONE);
            layoutListView.setVisibility(View.VISIBLE);
            list_wordList.setSelection(0);
            list_wordList.setDividerHeight(0);
        }
        else {
            labelEmptyContent.setVisibility(View.VISIBLE);
            layoutListView.setVisibility(View.INVISIBLE);
        }
    }

    //------------------------------------------------------------------------
    // Get voice file and play
    //------------------------------------------------------------------------
    private String readAndSetVoiceFile(String strVoiceID, long prepareTimeDelay) {

        // Every call writes the clip for strVoiceID into the same fixed file name, replacing the
        // previous clip. The clip is only prepared here with the given delay. It starts playing
        // when delayedRead calls playAudio.
        DataAccess oda = new DataAccess(saveActivity);
        //--- write the voice data to the audio file
        oda.getVoiceData(strVoiceID, "word_audio_file.aac");

        Utilities.setVoiceFile(saveActivity, "word_audio_file.aac", true, prepareTimeDelay);

        return Utilities.FILE_PATH + "word_audio_file.aac";
    }

    //------------------------------------------------------------------------
    // Stop audio play function
    //------------------------------------------------------------------------
    private void stopAudioFunction(boolean bStopBackgroundAudio) {
        // When the fragment is detached or has no window, nothing is stopped and the
        // keep-screen-on flag is left as it is.
        if (getActivity() == null) {
            return;
        }

        if (getActivity().getWindow() == null) {
            return;
        }

        //--- stop audio
        if (mDelayedReadHandler != null) {
            // Cancels a clip that is scheduled but not yet started. This also nulls the handler,
            // so other code no longer sees reading as in progress.
            mDelayedReadHandler.removeCallbacks(delayedRead);
            mDelayedReadHandler = null;
        }

        m_bAudioFinishedByManualStop = true;

        Utilities.stopAudio();

        // Only onPause passes false, which leaves the background service playing.
        if (bStopBackgroundAudio && Utilities.playMusicService != null) {
            Utilities.playMusicService.stopAllAudioActions();
        }

        // Resets the repeat counter so the next Read All starts counting from zero. It also
        // restores the Read All icon from its stop form.
        m_nNextReadIndex = -1;
        m_iWordSentReadingTimes = 0;

        btnReadAll.setBackground(ContextCompat.getDrawable(saveActivity, R.drawable.bookmark_read_all));
        // let the screen turn off again
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    //===================================================================================
    //   delayed read
    //===================================================================================
    private Runnable delayedRead = new Runnable() {
        @Override
        public void run() {
            // The handler is cleared before playback starts, so from now on only the playing clip
            // marks reading as active. finishPlaying is registered before playAudio so the clip's
            // completion is caught.
            if (mDelayedReadHandler != null) {
                mDelayedReadHandler.removeCallbacks(delayedRead);
                mDelayedReadHandler = null;
            }

            m_bAudioFinishedByManualStop = false;
            Utilities.setAudioCompletionListener(finishPlaying);
            Utilities.playAudio();
        }
    };

    //------------------------------------------------------------------------------
    // next voice file play
    //------------------------------------------------------------------------------
    private MediaPlayer.OnCompletionListener finishPlaying = new MediaPlayer.OnCompletionListener() {
        // Moves foreground reading forward. For example, with Utilities.m_iWordSentReadingTimes
        // set to 2 and row 3 of 5 playing, the first completion sets the count to 1 and replays
        // row 3. The second completion resets the count to 0 and starts row 4. After the last row,
        // reading wraps to row 0 with 500 ms of extra delay when looping is on, and otherwise
        // stops. A next row without a voice ID also stops reading instead of being skipped.
        public void onCompletion(MediaPlayer mp) {
            boolean bEndPlay = true;

            // Swallows exactly one completion that follows a manual stop, then re-arms for normal
            // completions.
            if (m_bAudioFinishedByManualStop) {
                m_bAudioFinishedByManualStop = false;
                return;
            }

            Utilities objU = new Utilities();
            m_iWordSentReadingTimes++;
            int iNewIndex = 0;
            if (m_iWordSentReadingTimes >= Utilities.m_iWordSentReadingTimes) {

                m_iWordSentReadingTimes = 0;

                if (m_iSelectedRow < arrayBookmarkItem.size() - 1) {
                    //--- move on to the next bookmark
                    iNewIndex = m_iSelectedRow + 1;

                    String[] arrayStr = OtekLib.OtekStringSplit(arrayBookmarkItem.get(iNewIndex).sData, "^");
                    String[] arrayWord = OtekLib.OtekStringSplit(arrayStr[arrayStr.length - 1], ";;");
                    if (arrayWord.length > 2) {
                        String sVoiceID = arrayWord[2];

                        // The preparation delay and the start delay are the same value, so the
                        // clip starts when its preparation time is up.
                        readAndSetVoiceFile(sVoiceID, Utilities.m_readAllTimeDelay);

                        if (mDelayedReadHandler != null) {
                            mDelayedReadHandler.removeCallbacks(delayedRead);
                            mDelayedReadHandler = null;
                        }

                        mDelayedReadHandler = new Handler();
                        mDelayedReadHandler.postDelayed(delayedRead, Utilities.m_readAllTimeDelay);

                        // Moves the highlight, and with it m_iSelectedRow, so the next completion
                        // continues from this row.
                        setListSelection(iNewIndex);
                        bEndPlay = false;
                    }
                } else if (m_bPlayLoop) {
                    //--- loop back to the first bookmark
                    String[] arrayStr = OtekLib.OtekStringSplit(arrayBookmarkItem.get(0).sData, "^");
                    String[] arrayWord = OtekLib.OtekStringSplit(arrayStr[arrayStr.length - 1], ";;");
                    if (arrayWord.length > 2) {
                        String sVoiceID = arrayWord[2];

                        readAndSetVoiceFile(sVoiceID, Utilities.m_readAllTimeDelay + 500);

                        if (mDelayedReadHandler != null) {
                            mDelayedReadHandler.removeCallbacks(delayedRead);
                            mDelayedReadHandler = null;
                        }

                        mDelayedReadHandler = new Handler();
                        mDelayedReadHandler.postDelayed(delayedRead, Utilities.m_readAllTimeDelay + 500);

                        setListSelection(0);
                        bEndPlay = false;
                    }
                }
            } else {
                //--- read the same item again
                if (mDelayedReadHandler != null) {
                    mDelayedReadHandler.removeCallbacks(delayedRead);
                    mDelayedReadHandler = null;
                }

                mDelayedReadHandler = new Handler();
                mDelayedReadHandler.postDelayed(delayedRead, Utilities.m_readAllTimeDelay);
                // Repeating a row keeps the clip already prepared in the audio file, so no new
                // clip is read.
                iNewIndex = m_iSelectedRow;
                bEndPlay = false;
            }

            if (bEndPlay) {
                // true is passed so a running background service is stopped as well.
                stopAudioFunction(true);
            } else {
                SharedPreferences prefs = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // Saves iNewIndex, the row about to be read.
                editor.putInt("LastBookmarkSelection", iNewIndex);
                editor.commit();
            }
        }

    };

    //------------------------------------------------------------------------
    // Selection handler
    //------------------------------------------------------------------------
    private AdapterView.OnItemClickListener didSelectRowAtIndexPath = new AdapterView.OnItemClickListener() {
        // While anything is reading, whether the service, a foreground clip or a scheduled start,
        // a tap restarts reading from the tapped row. stopAudioFunction clears all of them, so
        // doClickReadAll then takes its start branch.
        public void onItemClick(AdapterView<?> av, View v, int index, long arg3) {

            boolean bPlaying = false;
            if (Utilities.m_bBackgroundPlay && Utilities.playMusicService != null)
                bPlaying = Utilities.playMusicService.isPlaying();

            //--- while reading, restart reading from the clicked row
            if (bPlaying || Utilities.IsPlayingAudio() || mDelayedReadHandler != null) {
                stopAudioFunction(true);
                m_iSelectedRow = index;
                listItemAdapter2.setSelectedPosition(index);
                doClickReadAll();
                return;
            }

            // In normal mode, the row is highlighted and the caller is told 100 ms later, so the
            // highlight shows before the dialog closes.
            if (!bInEditing) {
                m_iSelectedRow = index;
                listItemAdapter2.setSelectedPosition(index);

                ReturnToCallerRunnable ReturnToCallerRunnable = new ReturnToCallerRunnable(index);
                new Handler().postDelayed(ReturnToCallerRunnable, 100);
            } else {
                // In edit mode, the row's mark is toggled and all marks are recounted. The Remove
                // button is enabled only while at least one row is marked.
                int count, i;
                BookmarkItem item = arrayBookmarkItem.get(index);
                if (item.iSelect == 0) {
                    listItemAdapter2.setSelectedPosition(index, true);
                    item.iSelect = 1;
                } else {
                    listItemAdapter2.setSelectedPosition(index, false);
                    item.iSelect = 0;

                }

                count = arrayBookmarkItem.size();
                int iSelectedCount = 0;
                for (i = 0; i < count; i++) {
                    BookmarkItem curItem = arrayBookmarkItem.get(i);
                    if (curItem.iSelect == 1)
                        iSelectedCount++;
                }

                String labelRemove = String.format("%s (%d)", saveActivity.getString(R.string.RemoveKey), iSelectedCount);
                btnRemove.setText(labelRemove);
                if (iSelectedCount > 0)
                    btnRemove.setEnabled(true);
                else
                    btnRemove.setEnabled(false);
            }
        }
    };

    /**
     * Parses the first seven "^" fields of the row's data as integers, so each bookmark's data
     * needs at least eight fields with numbers in the first seven. It sends them with code 1,
     * saves the selection and dismisses the dialog.
     */
    class ReturnToCallerRunnable implements Runnable {

        private int iRowIndex = -1;

        public ReturnToCallerRunnable(int iRowIndex) {
            this.iRowIndex = iRowIndex;
        }

        public void run() {
            String[] arrayStr = OtekLib.OtekStringSplit(arrayBookmarkItem.get(iRowIndex).sData, "^");
            int PresetMainCategory = Integer.parseInt(arrayStr[0]);
            int PresetSubCategory = Integer.parseInt(arrayStr[1]);
            int PresetType = Integer.parseInt(arrayStr[2]);
            int PresetIndexForScroll = Integer.parseInt(arrayStr[3]);
            int PresetSubIndexForScroll = Integer.parseInt(arrayStr[4]);
            int PresetSubSubIndexForScroll = Integer.parseInt(arrayStr[5]);
            int PresetSubSubSubIndexForScroll = Integer.parseInt(arrayStr[6]);

            if (resultReceiver != null) {
                Bundle bnt = new Bundle();
                bnt.putInt("PresetMainCategory", PresetMainCategory);
                bnt.putInt("PresetSubCategory", PresetSubCategory);
                bnt.putInt("PresetType", PresetType);
                bnt.putInt("PresetIndexForScroll", PresetIndexForScroll);
                bnt.putInt("PresetSubIndexForScroll", PresetSubIndexForScroll);
                bnt.putInt("PresetSubSubIndexForScroll", PresetSubSubIndexForScroll);
                bnt.putInt("PresetSubSubSubIndexForScroll", PresetSubSubSubIndexForScroll);
                resultReceiver.send(1, bnt);
            }

            SharedPreferences prefs = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("LastBookmarkSelection", m_iSelectedRow);
            editor.commit();

            getDialog().dismiss();
        }
    }

    /**
     * Only scrolls. Index 0 and out-of-range indices are ignored.
     */
    class ScrollToItemRunnable implements Runnable {

        private int iRowIndex = -1;

        public ScrollToItemRunnable(int iRowIndex) {
            this.iRowIndex = iRowIndex;
        }

        public void run() {
            if (iRowIndex > 0 && iRowIndex < arrayBookmarkItem.size())
                list_wordList.setSelection(iRowIndex); // scroll

        }
    }

    //------------------------------------------------------------------------
    // Button clicks
    //------------------------------------------------------------------------
    private View.OnClickListener clickBack = new View.OnClickListener() {
        // Closing the dialog leads to onStop, which saves the scroll position and reports any
        // removals.
        @Override
        public void onClick(View v) {
            getDialog().dismiss();
        }
    };

    private View.OnClickListener clickEdit = new View.OnClickListener() {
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

    private View.OnClickListener clickPlayLoop = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Foreground reading reads m_bPlayLoop at each end of the list. The service only
            // receives the new value when background play is enabled.
            if (m_bPlayLoop) {
                btnPlayLoop.setBackground(ContextCompat.getDrawable(saveActivity, R.drawable.bookmark_unloop_status));
                m_bPlayLoop = false;
            } else {
                m_bPlayLoop = true;
                btnPlayLoop.setBackground(ContextCompat.getDrawable(saveActivity, R.drawable.bookmark_loop_status));
            }

            if (Utilities.m_bBackgroundPlay && Utilities.playMusicService != null) {
                Utilities.playMusicService.setPlayLoop(m_bPlayLoop);
            }
        }
    };

    private View.OnClickListener clickCloseToolbar = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switchEditMode();
        }
    };

    private View.OnClickListener clickSelectAll = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Marks every bookmark for removal. With an empty list the count is 0, so Remove stays
            // disabled.
            int count, i;
            count = arrayBookmarkItem.size();
            int[] anSelection = new int[count];
            for (i = 0; i < count; i++) {
                arrayBookmarkItem.get(i).iSelect = 1;
                anSelection[i] = 1;
            }

            listItemAdapter2.setSelections(anSelection);

            String labelRemove = String.format("%s (%d)", saveActivity.getString(R.string.RemoveKey), count);
            btnRemove.setText(labelRemove);
            if (count > 0)
                btnRemove.setEnabled(true);
            else
                btnRemove.setEnabled(false);
        }
    };

    private View.OnClickListener clickUnselect = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Clears every mark, both in the items and in the adapter.
            clearSelection();

            String labelRemove = String.format("%s (%d)", saveActivity.getString(R.string.RemoveKey), 0);
            btnRemove.setText(labelRemove);
            btnRemove.setEnabled(false);
        }
    };

    private View.OnClickListener clickRemove = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Asks for confirmation first. Both buttons share one listener, and only the positive
            // button changes anything.
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(saveActivity);
            builder.setTitle("");
            builder.setMessage(saveActivity.getResources().getString(R.string.suretodeleteselected));
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {

                        UserDataAccess oda = new UserDataAccess(saveActivity);
                        int iIndex;
                        BookmarkItem curItem = null;

                        int iRecordCount = arrayBookmarkItem.size();

                        // After a removal, the index and the count both step back so the item that
                        // shifted into the freed slot is checked too. For marks [1,1,0], item 0 is
                        // removed, the next pass looks at slot 0 again and removes the former item
                        // 1, and the last item is kept.
                        for (iIndex = 0; iIndex < iRecordCount; iIndex++) {
                            curItem = arrayBookmarkItem.get(iIndex);

                            if (curItem.iSelect == 1) {
                                // Each marked item is removed from saved user data by its primary
                                // key before it is dropped from memory.
                                oda.removeItemFromBookmark(curItem.sPrimaryKey);

                                arrayBookmarkItem.remove(iIndex);

                                iIndex--;
                                iRecordCount--;
                            }
                        }

                        // Rebuilds the rows from the shortened list. Leaving edit mode after the
                        // last bookmark is gone rebuilds them again in the normal style.
                        setListContent();

                        String labelRemove = String.format("%s (%d)", saveActivity.getString(R.string.RemoveKey), 0);
                        btnRemove.setText(labelRemove);
                        btnRemove.setEnabled(false);

                        if (arrayBookmarkItem.size() <= 0) {
                            switchEditMode();
                        }

                        // The saved selection is removed so the next opening does not restore a
                        // row that may now point at a different bookmark.
                        m_iSelectedRow = -1;
                        SharedPreferences prefs = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.remove("LastBookmarkSelection");
                        editor.commit();

                        m_bBookmarkChanged = true;
                    }
                }
            };
            builder.setPositiveButton(saveActivity.getResources().getString(R.string.ok), dialogClickListener);
            builder.setNegativeButton(saveActivity.getResources().getString(R.string.cancel), dialogClickListener);
            builder.show();
        }
    };

    //------------------------------------------------------------------------
    // Read all
    //------------------------------------------------------------------------
    private void doClickReadAll() {

        // Works as a toggle: it stops any reading in progress and otherwise starts reading.
        // Leaving edit mode first calls stopAudioFunction itself.
        if (bInEditing)
            switchEditMode();

        boolean b = false;
        if (Utilities.m_bBackgroundPlay && Utilities.playMusicService != null) {
            b = Utilities.playMusicService.isPlaying();
        }

        if (b || Utilities.IsPlayingAudio() || mDelayedReadHandler != null) {
            stopAudioFunction(true);
        } else {
            if (arrayBookmarkItem.size() <= 0)
                return;

            // An unset or stale selection starts reading from the first row.
            if (m_iSelectedRow < 0 || m_iSelectedRow >= arrayBookmarkItem.size())
                m_iSelectedRow = 0;

            // Builds a playlist of only the rows that have a voice ID, each entry as
            // "voiceID^^row^^row". iStart is the playlist position of the first such row at or
            // after the selection. For example, with rows 0 to 3, row 1 without a voice ID and row
            // 2 selected, the playlist holds rows 0, 2 and 3, and iStart is 1. If no row
            // qualifies, -1 becomes 0 and the playlist starts from its first entry.
            if (Utilities.m_bBackgroundPlay && Utilities.playMusicService != null) {
                List<String> arrayListTemp = new ArrayList<String>();
                int iStart = -1; // playlist index of the first voiced row from the selected one on

                for (int i = 0; i < arrayBookmarkItem.size(); i++) {
                    BookmarkItem curItem = arrayBookmarkItem.get(i);

                    String spliter = "^";
                    String[] arrayStr = OtekLib.OtekStringSplit(curItem.sData, spliter);
                    int iItemCount = arrayStr.length;
                    String sFullSentence = arrayStr[iItemCount - 1];
                    spliter = ";;";
                    String[] arrayWord = OtekLib.OtekStringSplit(sFullSentence, spliter);
                    if (arrayWord.length > 2) {
                        if (iStart < 0 && i >= m_iSelectedRow) iStart = arrayListTemp.size();
                        String sVoiceID = arrayWord[2];

                        arrayListTemp.add(String.format("%s^^%d^^%d", sVoiceID, i, i));
                    }
                }

                ArrayList<String> arrayPlayList = new ArrayList<String>(arrayListTemp);

                Utilities.playMusicService.setArrayList(arrayPlayList, 1, Math.max(iStart, 0), m_bPlayLoop, this);
            }
            else {
                // The foreground path prepares only the selected row. finishPlaying chains the
                // later rows. A row without a voice ID returns without changing the controls.
                BookmarkItem item = arrayBookmarkItem.get(m_iSelectedRow);

                String spliter = "^";
                String[] arrayStr = OtekLib.OtekStringSplit(item.sData, spliter);
                int iItemCount = arrayStr.length;
                String sFullSentence = arrayStr[iItemCount - 1];
                spliter = ";;";

                String[] arrayWord = OtekLib.OtekStringSplit(sFullSentence, spliter);
                if (arrayWord.length < 3)
                    return;

                String sVoiceID = arrayWord[2];

                // Uses a 500 ms delay both to prepare the clip and to start it.
                readAndSetVoiceFile(sVoiceID, 500);

                if (mDelayedReadHandler != null) {
                    mDelayedReadHandler.removeCallbacks(delayedRead);
                    mDelayedReadHandler = null;
                }

                mDelayedReadHandler = new Handler();
                mDelayedReadHandler.postDelayed(delayedRead, 500);
            }

            // Highlights the starting row and turns the Read All icon into a stop icon, which
            // stopAudioFunction later turns back.
            setListSelection(m_iSelectedRow);
            btnReadAll.setBackground(ContextCompat.getDrawable(saveActivity, R.drawable.bookmark_stop_read));
            // keep the screen on while reading
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    //------------------------------------------------------------------------
    // Clear all selection
    //------------------------------------------------------------------------
    private void clearSelection() {
        // Unmarks every item and passes an all-zero mark array to the adapter.
        int count, i;

        count = arrayBookmarkItem.size();
        int[] anSelection = new int[count];
        for (i = 0; i < count; i++) {
            arrayBookmarkItem.get(i).iSelect = 0;
            anSelection[i] = 0;
        }

        listItemAdapter2.setSelections(anSelection);
    }

    //------------------------------------------------------------------------
    // Set normal state
    //------------------------------------------------------------------------
    private void SetNormalState() {
        // Returns to single-choice mode, hides the action toolbar, clears every mark and resets
        // the Remove and Edit labels.
        int count, i;

        count = arrayBookmarkItem.size();
        for (i = 0; i < count; i++) {
            arrayBookmarkItem.get(i).iSelect = 0;
        }

        layoutActionToolbar.setVisibility(View.GONE);
        list_wordList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        bInEditing = false;

        String labelRemove = String.format("%s (%d)", saveActivity.getString(R.string.RemoveKey), 0);
        btnRemove.setText(labelRemove);

        btnEdit.setText(saveActivity.getResources().getString(R.string.EditKey));
    }

    //------------------------------------------------------------------------
    // Set edit state
    //------------------------------------------------------------------------
    private void SetEditState() {
        // Shows the action toolbar and allows multiple choice. Marks are cleared beforehand by
        // switchEditMode.
        layoutActionToolbar.setVisibility(View.VISIBLE);
        list_wordList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        bInEditing = true;

        btnEdit.setText(saveActivity.getResources().getString(R.string.DoneKey));

    }

    //------------------------------------------------------------------------
    // Switch edit mode
    //------------------------------------------------------------------------
    private void switchEditMode() {
        // Stops all reading, including the service, before switching mode. It keeps the first
        // visible row so the list rebuilt for the other row style can scroll back to it. Leaving
        // edit mode also clears the selection.
        stopAudioFunction(true);

        int iFirstVisiblePosition = list_wordList.getFirstVisiblePosition();

        if (bInEditing) {
            m_iSelectedRow = -1;
            listItemAdapter2.setSelectedPosition(m_iSelectedRow);
            SetNormalState();
        } else {
            clearSelection();
            SetEditState();
        }

        setListContent();

        list_wordList.setSelection(iFirstVisiblePosition);
    }

    //------------------------------------------------------------------------
    // Interface to integrate with other modules
    //------------------------------------------------------------------------
    @Override
    public void passData(String sSource, String sTarget, String sAction, String sData, Bundle bundle) {

        // Handles the commands sent by the playback service set up in doClickReadAll: move the
        // highlight, or reset the reading UI when playback ends. sAction must not be null.
        if (sAction.equals("setListSelection")) {
            // Rows outside the list are ignored by setListSelection.
            int iRowIndex = bundle.getInt("RowIndex");
            setListSelection(iRowIndex);
        }

        // The two actions are checked independently of each other. A completion stops reading and
        // resets the controls, and a true argument also stops the service.
        if (sAction.equals("OnCompletionListener")) {
            stopAudioFunction(true);
        }

    }

}
