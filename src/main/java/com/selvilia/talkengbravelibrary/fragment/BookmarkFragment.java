/*
 * Shows the user's saved bookmarks as a list. Tapping a row opens it as a lesson. The list can
 * also be read aloud row by row, and an edit mode lets the user multi-select rows and delete them.
 * onCreateView sizes the layout, loads the items through UserDataAccess and builds a
 * SelectedAdapter2 from each item's "^"-split data. It then restores either the last selected row
 * or the last scroll position from the "AppPrefsFile" preferences. Reading aloud takes one of two
 * paths: a playlist handed to Utilities.playMusicService when background play is on, or a
 * foreground chain in which delayedRead plays a row and finishPlaying queues the next one. Both
 * paths share m_iSelectedRow, mDelayedReadHandler and m_bAudioFinishedByManualStop.
 */
package com.selvilia.talkengbravelibrary.fragment;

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

import com.selvilia.oteklibrary2.DataPassListener;
import com.selvilia.oteklibrary2.OtekLib;
import com.selvilia.oteklibrary2.list.SelectedAdapter2;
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
 * Implements DataPassListener so passData can take "setListSelection" and "OnCompletionListener"
 * actions; doClickReadAll passes this fragment to playMusicService.setArrayList as its listener
 * argument.
 */
public class BookmarkFragment extends Fragment implements DataPassListener {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private final String kIndicatorColumnWidth = "8";
    private final String kBottomTemplateImageWidth = "40";
    private final int kMaxConversationPictureHeight = 130;
    private final int kSentenceCountToAddTopBottomLink = 15;
    private String mParam1;
    private String mParam2;

    /**
     * Rows in display order, so a list position is also an index here. Each sData is split on "^".
     * When a row is opened, its leading seven fields are parsed as ints. Its last field is split
     * on ";;" into sentence, translation and, when present, a voice file name at index 2.
     */
    List<BookmarkItem> arrayBookmarkItem = new ArrayList<>();              // items in bookmark
    /**
     * One map per bookmark with keys original, translation and selected; replaced on every
     * setListContent call.
     */
    ArrayList<Map<String, String>> listViewItems;
    SelectedAdapter2 listItemAdapter2;

    /**
     * Set in onAttach and never cleared. The row click casts it to DataPassListener, so the host
     * must implement that interface.
     */
    Context saveActivity = null;

    boolean m_bReadingAll;
    /**
     * Toggled by clickPlayLoop. finishPlaying reads it only after the last row finishes, so a
     * change applies to a read already running.
     */
    boolean m_bPlayLoop;
    int m_iCurMainCategory = 0;
    int m_iCurMainCatIndex = 0;
    int m_iCurSentIndex;
    int m_iCurLessonType = 0;
    int m_nNextReadIndex = -1;
    /**
     * -1 means no row; restored from LastBookmarkSelection in onCreateView and moved forward by
     * setListSelection during foreground reading.
     */
    int m_iSelectedRow = -1;
    int m_iLastScrollPosition;

    /**
     * Counts plays of the current row in the foreground chain; compared with
     * Utilities.m_iWordSentReadingTimes and reset to 0 on advance or stop.
     */
    int m_iWordSentReadingTimes = 0;
    /**
     * Width in dp, capped at 410 in onCreateView; setListContent derives row and text widths from
     * it.
     */
    int m_iMainLayoutWidth;
    int m_iWebContentHeight;
    /**
     * True in edit mode, where a tap toggles iSelect instead of opening the lesson and the row
     * images switch to the remove variants.
     */
    boolean bInEditing = false;
    /**
     * Set by stopAudioFunction before stopping audio so finishPlaying ignores the completion that
     * follows. Cleared again by delayedRead before the next play.
     */
    boolean m_bAudioFinishedByManualStop = false;                       // when manual call music.stop()
    // components
    Button btnEdit;
    Button btnReadAll;
    Button btnPlayLoop;
    Button btnCloseToolbar;
    Button btnSelectAll;
    Button btnUnselect;
    Button btnRemove;
    ListView list_wordList;
    LinearLayout layoutListView;
    TextView labelEmptyContent;
    HorizontalScrollView scrollViewButton;
    RelativeLayout layoutNavigationBar;
    RelativeLayout layoutActionToolbar;
    /**
     * Non-null only while delayedRead is posted and has not run. The play-state checks count this
     * as playing. Every new post removes and discards the previous handler first, so at most one
     * read is pending.
     */
    private Handler mDelayedReadHandler = null;
    /**
     * Highlights m_iSelectedRow after a delayed scroll has had time to finish; does nothing while
     * the selection is -1.
     */
    private Runnable delayedSelectLesson = new Runnable() {
        @Override
        public void run() {
            if ( m_iSelectedRow >= 0 ) {
                listItemAdapter2 .setSelectedPosition( m_iSelectedRow );
            }
        }
    };
    /**
     * Posted 500 ms after onCreateView to restore the saved row. If the list still has no visible
     * rows then, setListSelection defers once more.
     */
    private Runnable delayedSetListSelection = new Runnable() {
        @Override
        public void run() {
            setListSelection( m_iSelectedRow );
        }
    };
    private AdapterView.OnItemClickListener didSelectRowAtIndexPath = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Counts as playing when the background service reports playing, or otherwise when
            // Utilities audio is playing or a delayed read is still pending.
            boolean bIsPlayingAudio = false;
            if ( Utilities.m_bBackgroundPlay && Utilities.playMusicService != null ) {
                bIsPlayingAudio = Utilities.playMusicService.isPlaying();
            }
            if ( ! bIsPlayingAudio ) {
                bIsPlayingAudio = Utilities.IsPlayingAudio() || ( mDelayedReadHandler != null ? true : false );
            }
            // A tap while reading restarts reading from the tapped row. stopAudioFunction drops
            // the pending read, so doClickReadAll starts fresh from the new m_iSelectedRow as long
            // as nothing still reports playing.
            if ( bIsPlayingAudio ) {
                stopAudioFunction( true );
                m_iSelectedRow = position;
                listItemAdapter2 .setSelectedPosition( position );
                doClickReadAll();
            } else {
                Utilities utilities = new Utilities();
                int ItemCount = arrayBookmarkItem.size();
                if ( ! bInEditing ) {
                    // Entering Single Item function
                    m_iSelectedRow = position;
                    listItemAdapter2 .setSelectedPosition( position );
                    // Integer.parseInt throws NumberFormatException on any non-numeric leading
                    // field. For example, data "3^1^0^12^0^0^0^..." gives category 3, subCategory
                    // 1, type 0 and indexForScroll 12.
                    BookmarkItem bookmarkItem = arrayBookmarkItem.get( position );
                    String sPrimaryKey = bookmarkItem.sPrimaryKey;
                    String[] valuesOfData = OtekLib.OtekStringSplit( bookmarkItem.sData, "^" );
                    int category = Integer.parseInt( valuesOfData[0] );
                    int subCategory = Integer.parseInt( valuesOfData[1] );
                    int type = Integer.parseInt( valuesOfData[2] );
                    int indexForScroll = Integer.parseInt( valuesOfData[3] );
                    int subIndexForScroll = Integer.parseInt( valuesOfData[4] );
                    int subSubIndexForScroll = Integer.parseInt( valuesOfData[5] );
                    int subSubSubIndexForScroll = Integer.parseInt( valuesOfData[6] );
                    // switch to real Search Show Lesson Dialog
                    m_iSelectedRow = position;
                    // The parsed values go into Utilities static fields before the host is asked,
                    // through passData with action SHOW_LESSON_CONTENT, to show the lesson for
                    // this position.
                    Utilities.m_iPresetMainCategory = category;
                    Utilities.m_iPresetSubCategory = subCategory;
                    Utilities.m_iPresetType = type;
                    Utilities.m_iPresetIndexForScroll = indexForScroll;
                    Utilities.m_iPresetSubIndexForScroll = subIndexForScroll;
                    Utilities.m_iPresetSubSubIndexForScroll = subSubIndexForScroll;
                    Utilities.m_iPresetSubSubSubIndexForScroll = subSubSubIndexForScroll;

                    // Saving the row lets the next onCreateView reselect it.
                    SharedPreferences preferences = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt( "LastBookmarkSelection", m_iSelectedRow );
                    editor.commit();

                    ( (DataPassListener) saveActivity ) .passData( "ContentTableFragment", "", "SHOW_LESSON_CONTENT", String.valueOf( position ), null );
                } else {
                    // Edit mode: the tap flips this item's iSelect between 0 and 1 and keeps the
                    // adapter's multi-selection in step.
                    BookmarkItem bookmarkItem = arrayBookmarkItem.get( position );
                    if ( bookmarkItem .iSelect == 0 ) {
                        // Set Item Selected
                        listItemAdapter2 .setSelectedPosition( position, true );
                        bookmarkItem.iSelect = 1;
                    } else {
                        // Set Item UnSelected
                        listItemAdapter2 .setSelectedPosition( position, false );
                        bookmarkItem.iSelect = 0;
                    }
                    // Set Selected Counter
                    int iSelectedCount = 0;
                    // The loop reuses position as its counter, so after it position no longer
                    // holds the tapped row. The count is rebuilt from every item rather than
                    // adjusted by one.
                    for ( position = 0; position < ItemCount; position ++ ) {
                        bookmarkItem = arrayBookmarkItem.get( position );
                        if ( bookmarkItem .iSelect == 1 ) {
                            iSelectedCount += 1;
                        }
                    }
                    // With two items selected the button reads the RemoveKey string followed by "
                    // (2)". It is disabled again at zero.
                    String sRemoveKey = String.format( "%s (%d)", saveActivity.getString( R.string.RemoveKey ), iSelectedCount );
                    btnRemove .setText( sRemoveKey );
                    if ( iSelectedCount > 0 ) {
                        btnRemove .setEnabled( true );
                    } else {
                        btnRemove .setEnabled( false );
                    }
                }
            }
        }
    };
    /**
     * Completion handler for foreground playback. It either replays the same row, moves to the
     * next row, wraps to row 0 when looping, or stops.
     */
    private MediaPlayer.OnCompletionListener finishPlaying = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // Stays true when no next row with a voice file is found, which ends in
            // stopAudioFunction.
            Boolean bStopReading = true;    // default is true
            if ( m_bAudioFinishedByManualStop ) {    // when stopped manually, drop the extra onCompletion() event
                m_bAudioFinishedByManualStop = false;
                return;
            }
            Utilities utilities = new Utilities();
            m_iWordSentReadingTimes += 1;
            int iLength = arrayBookmarkItem.size();
            int iNextRow = 0;
            // Repeat rule: if Utilities.m_iWordSentReadingTimes is 2, the first completion makes
            // the counter 1, which is below 2, so the row replays. The second completion makes it
            // 2, which resets it to 0 and advances.
            if ( m_iWordSentReadingTimes >= Utilities.m_iWordSentReadingTimes ) {
                m_iWordSentReadingTimes = 0;
                if( m_iSelectedRow < iLength -1 ) {
                    iNextRow = m_iSelectedRow + 1;
                    String[] valuesOfData = OtekLib.OtekStringSplit( arrayBookmarkItem.get( iNextRow ).sData, "^" );
                    String[] valuesOfContent = OtekLib.OtekStringSplit( valuesOfData[ valuesOfData.length - 1 ], ";;" );
                    // A row needs at least three ";;" fields to have audio. When the next row has
                    // none, reading stops there instead of skipping it.
                    if ( valuesOfContent.length > 2 ) {
                        String sFileName = valuesOfContent[2];
                        // The file is loaded with the delay, and delayedRead is posted with the
                        // same delay to start playback. setListSelection moves m_iSelectedRow, so
                        // the next completion continues from the new row.
                        readAndSetVoiceFile( sFileName , Utilities.m_readAllTimeDelay );
                        // prepare Speaker Reading Next Sentence
                        if ( mDelayedReadHandler != null ) {
                            mDelayedReadHandler.removeCallbacks( delayedRead );
                            mDelayedReadHandler = null;
                        }
                        mDelayedReadHandler = new Handler();
                        mDelayedReadHandler.postDelayed( delayedRead, Utilities.m_readAllTimeDelay );
                        setListSelection( iNextRow );
                        bStopReading = false;
                    }
                } else {        // 循環播放
                    // Reached after the last row. With looping on, reading wraps to row 0 with an
                    // extra 500 ms pause; with looping off, bStopReading stays true.
                    if ( m_bPlayLoop ) {
                        String[] valuesOfData = OtekLib.OtekStringSplit( arrayBookmarkItem.get( 0 ).sData, "^" );
                        String[] valuesOfContent = OtekLib.OtekStringSplit( valuesOfData[ valuesOfData.length - 1 ], ";;" );
                        if ( valuesOfContent.length > 2 ) {
                            String sFileName = valuesOfContent[2];
                            readAndSetVoiceFile( sFileName, Utilities.m_readAllTimeDelay + 500 );
                            // prepare Speaker Reading Next Sentence
                            if ( mDelayedReadHandler != null ) {
                                mDelayedReadHandler.removeCallbacks( delayedRead );
                                mDelayedReadHandler = null;
                            }
                            mDelayedReadHandler = new Handler();
                            mDelayedReadHandler.postDelayed( delayedRead,Utilities.m_readAllTimeDelay + 500 );
                            setListSelection( 0 );
                            iNextRow = 0;
                            bStopReading = false;
                        }
                    }
                }
            } else {
                // prepare Speaker Reading the same Sentence again
                if ( mDelayedReadHandler != null ) {
                    mDelayedReadHandler.removeCallbacks( delayedRead );
                    mDelayedReadHandler = null;
                }
                mDelayedReadHandler = new Handler();
                mDelayedReadHandler.postDelayed( delayedRead,Utilities.m_readAllTimeDelay );
                // For a repeat no file is reloaded. delayedRead simply calls Utilities.playAudio
                // again, and the saved row stays the current one.
                iNextRow = m_iSelectedRow;
                bStopReading = false;
            }
            // While reading continues, the row that will play next is saved so reopening the
            // screen reselects it. Otherwise audio is fully stopped and the button is restored.
            if ( ! bStopReading ) {
                SharedPreferences preferences = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt( "LastBookmarkSelection", iNextRow );
                editor.commit();
            } else {
                stopAudioFunction( true );
            }
        }
    };
    /**
     * Clears the handler field first, so the play-state checks stop counting this read as pending.
     * It then clears the manual-stop flag and reinstalls finishPlaying, so the completion of this
     * play advances the chain.
     */
    private Runnable delayedRead = new Runnable() {
        @Override
        public void run() {
            if ( mDelayedReadHandler != null ) {
                mDelayedReadHandler.removeCallbacks( delayedRead );
                mDelayedReadHandler = null;
            }
            m_bAudioFinishedByManualStop = false;
            Utilities.setAudioCompletionListener( finishPlaying );
            Utilities.playAudio();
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
        args.putString( ARG_PARAM1, param1 );
        args.putString( ARG_PARAM2, param2 );
        fragment.setArguments( args );
        return fragment;
    }

    public BookmarkFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        if ( getArguments() != null ) {
            mParam1 = getArguments().getString( ARG_PARAM1 );
            mParam2 = getArguments().getString( ARG_PARAM2 );
        }
    }

    @Override
    public void onAttach(Context context) {
        // All resource, preference and dialog calls go through this context, so none of the
        // fragment's methods can run before attach.
        super .onAttach( context );
        // save context from activity
        saveActivity = context ;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflager, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflager.inflate( R.layout.fragment_bookmark, container, false );
        // Usable size in dp is the screen minus the tab bar and status bar. For example, a 411 x
        // 731 dp screen with a 50 dp tab bar and a 24 dp status bar leaves 411 x 657.
        Point point = OtekLib.getScreenSizeInDp( saveActivity );
        float fDensity = saveActivity.getResources().getDisplayMetrics().density;
        OtekLib otekLib = new OtekLib( this.getActivity() );
        Point screenSize = new Point();     // in dp
        screenSize.x = point.x;
        screenSize.y = point.y - Utilities.m_iTabHeightInDp - 0 - Utilities.m_iStatusBarInDp;

        LinearLayout layout = (LinearLayout) view.findViewById( R.id.layoutBackground );
        LinearLayout.LayoutParams linearLayoutParam = (LinearLayout.LayoutParams) layout .getLayoutParams();
        int maxWidth = 410;
        // Wider screens are clamped to 410 dp: in the example above the background becomes 410 dp
        // of pixels and screenSize.x becomes 410. Height is likewise capped at
        // Utilities.kMaxLessonIndexBackgroundViewHeight.
        if ( point.x > maxWidth ) {
            linearLayoutParam.width = OtekLib.convDpToPx( saveActivity, 410.0F );
            screenSize.x = maxWidth;
        }
        if ( screenSize.y > Utilities.kMaxLessonIndexBackgroundViewHeight ) {
            linearLayoutParam.height = OtekLib.convDpToPx( saveActivity, Utilities.kMaxLessonIndexBackgroundViewHeight );
            screenSize.y = Utilities.kMaxLessonIndexBackgroundViewHeight;
        }
        layout .setLayoutParams( linearLayoutParam );
        m_iMainLayoutWidth = screenSize.x;
        // find views
        findViews( view );
        setListeners();
        // The navigation bar takes the background's width, which is the XML value unless the 410
        // dp clamp replaced it.
        layoutNavigationBar .getLayoutParams() .width = linearLayoutParam .width;
        // load contents.
        loadBookmarkContent();
        String sRemoveKey = String.format( "%s (%d)", saveActivity.getString( R.string.RemoveKey ), 0 );
        btnRemove .setText( sRemoveKey );
        // set current selection
        SharedPreferences preferences = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
        // A saved row takes priority. Only without one is the saved first visible row restored,
        // and ScrollToItemRunnable skips row 0, since setListContent already shows the top.
        m_iSelectedRow = preferences.getInt( "LastBookmarkSelection", - 1 );
        if ( m_iSelectedRow != -1 ) {
            Handler handler = new Handler();
            handler.postDelayed( delayedSetListSelection, 500 );
        } else {
            if (arrayBookmarkItem.size() > 0) {
                int iFirstVisiblePos = preferences.getInt("LastBookmarkFirstVisibleRow", -1);
                if (iFirstVisiblePos != -1) {
                    ScrollToItemRunnable runnable = new ScrollToItemRunnable(iFirstVisiblePos);
                    android.os.Handler handler = new android.os.Handler();
                    handler.postDelayed(runnable, 500);
                }
            }
        }
        return view;
    }

    private void findViews( View view ) {
        btnEdit = (Button) view.findViewById( R.id.btnEdit );
        btnReadAll = (Button) view.findViewById( R.id.btnReadAll );
        btnPlayLoop = (Button) view.findViewById( R.id.btnPlayLoop );
        btnSelectAll = (Button) view.findViewById( R.id.btnSelectAll );
        btnUnselect = (Button) view.findViewById( R.id.btnUnselect );
        btnRemove = (Button) view.findViewById( R.id.btnRemove );
        btnCloseToolbar = (Button) view.findViewById( R.id.btnCloseToolbar );
        labelEmptyContent = (TextView) view.findViewById( R.id.labelEmptyContent );
        list_wordList = (ListView) view.findViewById( R.id.myListView );
        layoutListView = (LinearLayout) view.findViewById( R.id.layoutListView );
        layoutNavigationBar = (RelativeLayout) view.findViewById( R.id.layoutNavigationBar );
        layoutActionToolbar = (RelativeLayout) view.findViewById( R.id.actionToolbar );
    }

    private void setListeners() {
        list_wordList .setOnItemClickListener( didSelectRowAtIndexPath );
        btnEdit .setOnClickListener( clickEdit );
        btnReadAll .setOnClickListener( clickReadAll );
        btnPlayLoop .setOnClickListener( clickPlayLoop );
        btnCloseToolbar .setOnClickListener( clickCloseToolbar );
        btnSelectAll .setOnClickListener( clickSelectAll );
        btnUnselect .setOnClickListener( clickUnselect );
        btnRemove .setOnClickListener( clickRemove );
    }

    @Override
    public void onPause() {
        // When the background service is playing, it keeps playing through the pause. Otherwise
        // foreground audio stops without stopping the service.
        boolean bIsPlayingAudio = false;
        if ( Utilities.m_bBackgroundPlay ) {
            if ( Utilities.playMusicService != null && Utilities.playMusicService.isPlaying() )
            {
                bIsPlayingAudio = true;
            }
        }
        if ( ! bIsPlayingAudio ) {
            stopAudioFunction( false );
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // leave Edit Mode to Normal Mode
        if ( bInEditing ) {
            switchEditMode();
        }
        int iFirstVisiblePosition = -1 ;
        if ( arrayBookmarkItem.size() > 0 ) {
             iFirstVisiblePosition = list_wordList .getFirstVisiblePosition() ;
        }
        // save data.
        SharedPreferences preferences = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("LastBookmarkFirstVisibleRow", iFirstVisiblePosition );
        editor.commit();
        super.onDestroy();
    }

    /**
     * Reads every bookmark with an empty filter into arrayBookmarkItem and forces normal mode
     * before building the list, so the normal row images are used.
     */
    private void loadBookmarkContent() {
        // load Bookmark data
        UserDataAccess userDataAccess = new UserDataAccess( saveActivity );
        // get all data
        String sFilter = "";
        userDataAccess .readBookmarkItems( sFilter, arrayBookmarkItem );  // load all data
        bInEditing = false;
        setListContent();
    }

    /**
     * Out-of-range rows are ignored. Otherwise m_iSelectedRow is set at once, even when the
     * highlight itself is deferred.
     */
    private void setListSelection( int iRowIndex ) {
        if ( iRowIndex < 0 || iRowIndex >= arrayBookmarkItem.size() ) {
            return;
        }
        int iPreviousVisibleFirstItem = list_wordList .getFirstVisiblePosition();
        int iPreviousVisibleLastItem = list_wordList .getLastVisiblePosition();
        m_iSelectedRow = iRowIndex;
        // With no child views laid out, the last visible position is below the first. The scroll
        // is posted at 800 ms and the highlight at 1000 ms, so the highlight lands after the
        // scroll.
        if ( iPreviousVisibleLastItem < iPreviousVisibleFirstItem ) {
            // list not laid out yet: scroll and select later
            ScrollToItemRunnable runnable = new ScrollToItemRunnable( iRowIndex );
            android.os.Handler handler = new android.os.Handler();
            handler .postDelayed( runnable, 800 );
            Handler handlerSetSelection = new Handler();
            handlerSetSelection.postDelayed( delayedSelectLesson, 1000 );
        } else {
            // A visible row is highlighted directly. Edit mode uses the two-argument overload,
            // which adds to the multi-selection instead of replacing it.
            if ( iRowIndex >= iPreviousVisibleFirstItem && iRowIndex <= iPreviousVisibleLastItem )
            {
                if ( bInEditing ) {
                    listItemAdapter2 .setSelectedPosition( iRowIndex, true );
                } else {
                    listItemAdapter2 .setSelectedPosition( iRowIndex );
                }
            } else {
                // An off-screen row is scrolled to first, and the highlight follows 200 ms later.
                list_wordList .setSelection( iRowIndex );
                Handler handler = new Handler();
                handler .postDelayed( delayedSelectLesson, 200 );
            }
        }
    }

    /**
     * Rebuilds the maps and a new adapter from arrayBookmarkItem. It runs on load, on each
     * edit-mode switch and after removal, and it scrolls back to row 0.
     */
    private void setListContent() {
        String[] valuesOfContent;
        String[] valuesOfData;
        BookmarkItem aItem;
        OtekLib otekLib = new OtekLib( saveActivity );
        listViewItems = new ArrayList<>();
        int iItemCount = arrayBookmarkItem.size();
        for (int index = 0; index < iItemCount; index++ ) {
            aItem = arrayBookmarkItem.get( index );
            valuesOfData = OtekLib.OtekStringSplit( aItem.sData, "^" );
            valuesOfContent = OtekLib.OtekStringSplit( valuesOfData[ valuesOfData.length - 1 ], ";;" );
            String sSentence = OtekLib.OtekStringSplit( valuesOfContent[0].replace( "((", "" ).replace( "))", "" ), "##")[0];
            String sChineseTrans =  valuesOfContent[1].replace("((", "") .replace("))", "");

            HashMap<String, String> map = new HashMap<>();
            map.put("original", sSentence );    // the keys are pairs as you set in the adapter
            map.put("translation", sChineseTrans );
            map.put("selected", String.valueOf( aItem .iSelect ));
            listViewItems.add( map );
        }
        // create adapter to add to list view
        int itemTextWidth = m_iMainLayoutWidth - 12 - 40;       // 12 is padding ( in XML )
        int listItemHeight;
        int normalImageId;
        int selectedImageId;
        int itemLayoutId;
        float fDensity = saveActivity.getResources().getDisplayMetrics().density;

        // Font size 1 or 2 picks the bigger or biggest row layout, images and height; any other
        // value uses the default set.
        if ( Utilities.m_iFontSize == 1 ) {
            itemLayoutId = R.layout.wordtranslist_item_bigger;
            if ( bInEditing ) {
                normalImageId = R.drawable.remove_bookmark_rowbkground_bigger;
                selectedImageId = R.drawable.remove_bookmark_rowbkground_selected_bigger;
            } else {
                normalImageId = R.drawable.bookmark_rowbkground_bigger;
                selectedImageId = R.drawable.bookmark_rowbkground_selected_bigger;
            }
            listItemHeight = saveActivity.getResources().getDimensionPixelSize( R.dimen.BookmarkRowBkgroundHeightBigger );
        } else if ( Utilities.m_iFontSize == 2 ) {
            itemLayoutId = R.layout.wordtranslist_item_biggest;
            if ( bInEditing ) {
                normalImageId = R.drawable.remove_bookmark_rowbkground_biggest;
                selectedImageId = R.drawable.remove_bookmark_rowbkground_selected_biggest;
            } else {
                normalImageId = R.drawable.bookmark_rowbkground_biggest;
                selectedImageId = R.drawable.bookmark_rowbkground_selected_biggest;
            }
            listItemHeight = saveActivity.getResources().getDimensionPixelSize( R.dimen.BookmarkRowBkgroundHeightBiggest );
        } else {
            itemLayoutId = R.layout.wordtranslist_item;
            if ( bInEditing ) {
                normalImageId = R.drawable.remove_bookmark_rowbkground;
                selectedImageId = R.drawable.remove_bookmark_rowbkground_selected;
            } else {
                normalImageId = R.drawable.bookmark_rowbkground;
                selectedImageId = R.drawable.bookmark_rowbkground_selected;
            }
            listItemHeight = saveActivity.getResources().getDimensionPixelSize( R.dimen.BookmarkRowBkgroundHeight );
        }
        // row height in dp
        listItemHeight = (int) ( (float) listItemHeight / fDensity );
        Point imageSizeInPixel = otekLib .getImageSize( saveActivity, normalImageId );
        // Image pixel height per dp of row height; a 96 px image in a 32 dp row gives a scale of
        // 3.0.
        float fImageScale = (float) imageSizeInPixel .y / listItemHeight;
        Boolean bDoubleActionBar = false;
        int iSeparatorWidth = 0;
        if ( bInEditing ) {
            bDoubleActionBar = true;
            iSeparatorWidth = 106;
        }
        listItemAdapter2 = new SelectedAdapter2( saveActivity, listViewItems, itemLayoutId,
                new String[]{"original", "translation", "selected" }, new int[]{R.id.WordItem, R.id.TransItem, -1},
                m_iMainLayoutWidth, listItemHeight, itemTextWidth, normalImageId, selectedImageId, fImageScale, bDoubleActionBar, iSeparatorWidth
        );
        list_wordList .setAdapter( listItemAdapter2 );
        // When the list is empty the label is shown and the list is made INVISIBLE, so the list
        // keeps its layout space.
        if ( arrayBookmarkItem.size() > 0 ) {
            labelEmptyContent .setVisibility( View.GONE );
            layoutListView .setVisibility( View.VISIBLE );
            list_wordList .setSelection( 0 );
        } else {
            labelEmptyContent .setVisibility( View.VISIBLE );
            layoutListView .setVisibility( View.INVISIBLE );
        }
    }

    /**
     * Every row is written to the same local file name, so each load replaces the previous row's
     * audio. The returned path is not used by the callers here.
     */
    private String readAndSetVoiceFile( String sRemoteFileName, long timeDelay ) {
        DataAccess dataAccess = new DataAccess( saveActivity );
        String sFileName = "word_audio_file.aac";
        dataAccess .getVoiceData( sRemoteFileName, sFileName );
        Utilities.setVoiceFile( saveActivity, sFileName, true, timeDelay );
        return Utilities.FILE_PATH + sFileName;
    }

    private void stopAudioFunction( boolean stopService ) {
        // Does nothing without an attached activity window, and in that case the keep-screen-on
        // flag is not touched.
        if ( getActivity() == null || getActivity().getWindow() == null ) {
            return;
        }
        if ( mDelayedReadHandler != null ) {
            mDelayedReadHandler.removeCallbacks( delayedRead );
            mDelayedReadHandler = null;
        }
        // The flag must be set before Utilities.stopAudio, because a completion callback fired by
        // the stop is dropped only if the flag is already true.
        m_bAudioFinishedByManualStop = true;
        Utilities.stopAudio();
        // background audio player service stop
        if ( stopService ) {
            if ( Utilities.playMusicService != null ) {
                Utilities.playMusicService .stopAllAudioActions();
            }
        }
        m_nNextReadIndex = -1;
        m_iWordSentReadingTimes = 0;
        if ( btnReadAll != null ) {
            btnReadAll .setBackground( ContextCompat.getDrawable( saveActivity, R.drawable.bookmark_read_all ) );
        }
        // Undoes the keep-screen-on flag added when reading starts.
        getActivity().getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
    }

    /**
     * Toggles reading: it stops if anything is playing or pending, and otherwise starts from
     * m_iSelectedRow. An out-of-range selection becomes 0, and an empty list does nothing.
     */
    private void doClickReadAll() {
        if (bInEditing) {
            switchEditMode();
        }
        boolean bIsPlayingAudio = false;
        if ( Utilities.m_bBackgroundPlay && Utilities.playMusicService != null ) {
            bIsPlayingAudio = Utilities.playMusicService.isPlaying();
        }
        if ( ! bIsPlayingAudio ) {
            bIsPlayingAudio = Utilities.IsPlayingAudio() || ( mDelayedReadHandler != null ? true : false );
        }
        if ( bIsPlayingAudio ) {
            stopAudioFunction( true );
        } else {
            if ( arrayBookmarkItem.size() <= 0 )
            {
                return;
            }
            if ( m_iSelectedRow < 0 || m_iSelectedRow >= arrayBookmarkItem.size() ) {
                m_iSelectedRow = 0;
            }
            // The background path queues every row that has a voice file, as "file^^row^^row". For
            // example, if rows 0, 2 and 3 are voiced and row 1 is selected, the list holds those
            // three rows and iStart is 1, which is row 2. With no voiced row at or after the
            // selection, playback starts at entry 0.
            if ( Utilities.m_bBackgroundPlay && Utilities.playMusicService != null ) {
                List<String> voiceFileList = new ArrayList<>();
                int iStart = -1; // playlist index of the first voiced row from the selected one on
                for ( int row = 0; row < arrayBookmarkItem.size(); row++ ) {
                    String[] valuesOfData = OtekLib.OtekStringSplit( arrayBookmarkItem.get( row ).sData, "^" );
                    String[] valuesOfContent = OtekLib.OtekStringSplit( valuesOfData[ valuesOfData.length - 1 ], ";;" );
                    if ( valuesOfContent.length > 2 ) {
                        if ( iStart < 0 && row >= m_iSelectedRow ) iStart = voiceFileList.size();
                        String sFileName = String.format( "%s^^%d^^%d", valuesOfContent[2], row, row );
                        voiceFileList.add( sFileName );
                    }
                }
                Utilities.playMusicService .setArrayList( new ArrayList<>( voiceFileList ), 1, Math.max( iStart, 0 ), m_bPlayLoop, this );
            } else {
                // The foreground path returns early when the selected row has no voice file,
                // leaving the button and the screen flag unchanged.
                String[] valuesOfData = OtekLib.OtekStringSplit( arrayBookmarkItem.get( m_iSelectedRow ).sData, "^" );
                String[] valuesOfContent = OtekLib.OtekStringSplit( valuesOfData[ valuesOfData.length - 1 ], ";;" );
                if ( valuesOfContent.length < 3 ) {
                    return;
                }
                readAndSetVoiceFile( valuesOfContent[2], 500 );
                // prepare Speaker Reading Next Sentence
                if ( mDelayedReadHandler != null ) {
                    mDelayedReadHandler.removeCallbacks(delayedRead);
                    mDelayedReadHandler = null;
                }
                mDelayedReadHandler = new Handler();
                mDelayedReadHandler.postDelayed(delayedRead, 500);
            }
            // Marks the start of reading: the selected row is highlighted, the button shows the
            // stop image and the screen is kept on until stopAudioFunction runs.
            setListSelection( m_iSelectedRow );
            btnReadAll.setBackground( ContextCompat.getDrawable( saveActivity, R.drawable.bookmark_stop_read ) );
            getActivity().getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        }
    }
    private View.OnClickListener clickPlayLoop = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(m_bPlayLoop){
                btnPlayLoop.setBackground( ContextCompat.getDrawable( saveActivity, R.drawable.bookmark_unloop_status ) );
                m_bPlayLoop = false;
            }else{
                m_bPlayLoop = true;
                btnPlayLoop.setBackground( ContextCompat.getDrawable( saveActivity, R.drawable.bookmark_loop_status ) );
            }
            // The background service keeps its own loop flag, so it is updated as well whenever
            // background play is on.
            if ( Utilities.m_bBackgroundPlay ) {
                if ( Utilities.playMusicService != null ) {
                    Utilities.playMusicService .setPlayLoop( m_bPlayLoop );
                }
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
            // select All
            int iBookmarkCount = arrayBookmarkItem.size();
            BookmarkItem bookmarkItem;
            // Every item is marked, so the count shown on the button equals the list size; with an
            // empty list the button stays disabled.
            int[] selections = new int[iBookmarkCount];
            for ( int index = 0; index < iBookmarkCount; index ++ ) {
                bookmarkItem = arrayBookmarkItem.get( index );
                bookmarkItem .iSelect = 1;
                selections[index] = 1;
            }
            listItemAdapter2 .setSelections( selections );
            // Set Selected Counter
            String sRemoveKey = String.format( "%s (%d)", saveActivity.getString( R.string.RemoveKey ), iBookmarkCount );
            btnRemove .setText( sRemoveKey );
            if ( iBookmarkCount > 0 ) {
                btnRemove .setEnabled( true );
            } else {
                btnRemove .setEnabled( false );
            }
        }
    };
    private View.OnClickListener clickUnselect = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clears every iSelect and the adapter's marks, then resets the counter to 0 and
            // disables Remove.
            clearSelection();
            // Set Selected Counter
            String sRemoveKey = String.format( "%s (%d)", saveActivity.getString( R.string.RemoveKey ), 0 );
            btnRemove .setText( sRemoveKey );
            btnRemove .setEnabled( false );
        }
    };
    private View.OnClickListener clickRemove = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both dialog buttons share one listener, and only the positive button acts.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( saveActivity, android.R.style.Theme_Material_Light_Dialog_Alert);
            alertDialogBuilder .setTitle("");
            alertDialogBuilder .setMessage( saveActivity.getResources().getString( R.string.suretodeleteselected ) );
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            UserDataAccess userDataAccess =  new UserDataAccess( saveActivity );
                            BookmarkItem bookmarkItem;
                            int iBookmarkCount = arrayBookmarkItem.size();
                            // The index advances only for kept items, because remove() shifts
                            // later items down. For [A*, B*, C], A and B are both removed at index
                            // 0, and C, now at 0, is kept.
                            for ( int index = 0; index < iBookmarkCount; ) {
                                bookmarkItem = arrayBookmarkItem.get( index );
                                if ( bookmarkItem .iSelect == 1 ) {
                                    // Each selected item is removed from storage first, then from
                                    // the in-memory list.
                                    userDataAccess.removeItemFromBookmark( bookmarkItem .sPrimaryKey );
                                    arrayBookmarkItem .remove( index );
                                    iBookmarkCount -= 1;
                                } else {
                                    index += 1;
                                }
                            }
                            setListContent();
                            // Set Selected Counter
                            String sRemoveKey = String.format( "%s (%d)", saveActivity.getString( R.string.RemoveKey ), 0 );
                            btnRemove .setText( sRemoveKey );
                            btnRemove .setEnabled( false );
                            // An emptied list drops out of edit mode, and switchEditMode rebuilds
                            // the list again.
                            if ( arrayBookmarkItem.size() <= 0 ) {
                                switchEditMode();
                            }
                            // Removal shifts row indexes, so the selection and its saved
                            // preference are cleared instead of pointing at a different row.
                            m_iSelectedRow = -1;
                            SharedPreferences preferences = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.remove( "LastBookmarkSelection" );
                            editor.commit();
                            break;
                    }
                }
            };
            alertDialogBuilder.setPositiveButton(saveActivity.getResources().getString( R.string.ok ),dialogClickListener);
            alertDialogBuilder.setNegativeButton( saveActivity.getResources().getString( R.string.cancel ),dialogClickListener);
            alertDialogBuilder.show();
        }
     };

    private void clearSelection() {
         // Release ALL
        int iBookmarkCount = arrayBookmarkItem.size();
        BookmarkItem bookmarkItem;
        int[] selections = new int[iBookmarkCount];
        for ( int index = 0; index < iBookmarkCount; index ++ ) {
            bookmarkItem = arrayBookmarkItem.get( index );
            bookmarkItem .iSelect = 0;
            selections[index] = 0;
        }
        listItemAdapter2 .setSelections( selections );
    }

    /**
     * Resets flags, the toolbar and the button labels only. switchEditMode rebuilds the list
     * afterwards so the normal row images appear.
     */
    private void SetNormalState() {
        BookmarkItem bookmarkItem;
        int iBookmarkCount = arrayBookmarkItem.size();
        for ( int index = 0; index < iBookmarkCount; index ++ ) {
            bookmarkItem = arrayBookmarkItem.get( index );
            bookmarkItem .iSelect = 0;
        }
        layoutActionToolbar .setVisibility( View.GONE );
        list_wordList .setChoiceMode( ListView.CHOICE_MODE_SINGLE );
        bInEditing = false;
        // Set Selected Counter
        String sRemoveKey = String.format( "%s (%d)", saveActivity.getString( R.string.RemoveKey ), 0 );
        btnRemove .setText( sRemoveKey );
        btnEdit .setText( saveActivity.getResources().getString( R.string.EditKey ) );
    }

    /**
     * Shows the action toolbar and switches the list to multiple choice; the caller clears iSelect
     * beforehand.
     */
    private void SetEditState() {
        layoutActionToolbar .setVisibility( View.VISIBLE );
        list_wordList .setChoiceMode( ListView.CHOICE_MODE_MULTIPLE);
        bInEditing = true;
        btnEdit .setText( saveActivity.getResources().getString( R.string.DoneKey ) );
    }

    /**
     * Stops any reading first. The first visible row is kept across the switch, because
     * setListContent scrolls back to row 0.
     */
    private void switchEditMode() {
        // stop reading
        stopAudioFunction( true );
        int iFirstViewItem = list_wordList .getFirstVisiblePosition();
        if ( bInEditing ) {
            // Leaving edit mode drops the single selection together with the multi-selection.
            m_iSelectedRow = -1;
            listItemAdapter2 .setSelectedPosition( -1 );
            SetNormalState();
        } else {
            clearSelection();
            SetEditState();
        }
        setListContent();
        list_wordList .setSelection( iFirstViewItem );
    }

    @Override
    public void passData(String from, String alias, String action, String value, Bundle bundle) {
        // The action must be non-null. "setListSelection" requires a bundle carrying an int
        // RowIndex; "OnCompletionListener" ends reading fully, including the service.
        if ( action.equals( "setListSelection" )) {
            setListSelection( bundle .getInt( "RowIndex" ));
        }
        if ( action.equals( "OnCompletionListener" )) {
            stopAudioFunction( true );
        }
    }

    /**
     * Scrolls to a stored row when run. Row 0 and out-of-range rows are skipped, and the bounds
     * are checked at run time because the list can change during the delay.
     */
    class ScrollToItemRunnable implements Runnable {
        private int iRowIndex;
        public ScrollToItemRunnable ( int iRowIndex ) {
            this .iRowIndex = iRowIndex;
        }
        @Override
        public void run() {
            if ( iRowIndex > 0 && iRowIndex < arrayBookmarkItem.size() ) {
                list_wordList .setSelection( iRowIndex );
            }
        }
    }
}
