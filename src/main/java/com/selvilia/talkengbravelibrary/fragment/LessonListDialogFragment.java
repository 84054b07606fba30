package com.selvilia.talkengbravelibrary.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.selvilia.oteklibrary2.DataPassListener;
import com.selvilia.oteklibrary2.OtekLib;
import com.selvilia.talkengbravelibrary.Constants;
import com.selvilia.talkengbravelibrary.R;
import com.selvilia.talkengbravelibrary.Utilities;
import com.selvilia.talkengbravelibrary.data.MainGroup;
import com.selvilia.talkengbravelibrary.data.SubGroup;
import com.selvilia.talkengbravelibrary.list.CourseListAdapter;
import com.selvilia.talkengbravelibrary.list.EntryItem;
import com.selvilia.talkengbravelibrary.list.Item;
import com.selvilia.talkengbravelibrary.list.SectionItem;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Left-docked dialog that lists lessons grouped by MainGroup. A row click sends what=1 with arg1 =
 * list position to detailHandler, then closes the dialog. The free version blocks a SubGroup whose
 * iID is at or past Utilities.m_iStartDisabledSubgroupID.
 */
public class LessonListDialogFragment extends DialogFragment implements View.OnClickListener {

    Activity saveActivity;
    ExpandableStickyListHeadersListView lessonListView;
    LinearLayout layoutDialog;

    FragmentManager fragmentManager;
    FragmentTransaction transaction;

    int m_iShowLessonList; // 0/1 -- do not show; show
    int m_iGroupType;

    int m_iCurSelectedRow; // The current selected row in the table (the selected lesson), starts from 0

    CourseListAdapter listItemAdapter;

    Handler detailHandler; // Handler object passed from original UI, to establish connection for communication
    private Handler mDelayedSetSelection = null;

    ArrayList<Item> arrayItem;
    ArrayList<Item> arrayHeader;

    // Handles the event when user selects a row, which is a lesson
    AdapterView.OnItemClickListener didSelectRowAtIndexPath = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
        {
            // In free version, lessons that are not available show the "buy Pro Version" message instead
            if (id >= 0 && !Utilities.m_bIsFullVersion)
            {
                // Get the "section_index" (the MainGroup) and "item_index" (the SubGroup within it)
                EntryItem objItem = (EntryItem) arrayItem.get(position);
                // position indexes arrayItem, which holds only EntryItems; headers live in
                // arrayHeader, so the cast holds.
                int iMainGroupIndex = objItem.get_section_index();
                int iSubGroupIndex = objItem.item_index;

                // Returns before the row is marked selected, so a locked lesson never reaches
                // detailHandler.
                if (showAlertIfUnavailableCourse(iMainGroupIndex, iSubGroupIndex))
                    return;
            }
            view.setSelected(true);
            if (id >= 0)
            {
                listItemAdapter.setSelectedPosition(position);

                // arg1 is the flat lesson index across all groups. With 5 lessons in group 1, the
                // 2nd lesson of group 2 is position 6.
                Message msg = new Message();
                msg.what = 1;
                msg.arg1 = position;
                // Requires detailHandler, which newInstance sets; on a dialog that the system made
                // anew through the no-arg constructor, ContentDetailTabletFragment sets it again.
                detailHandler.sendMessage(msg);

                // Dismiss the current dialog immediately after player receives the click event
                dismiss();
            }
        }
    };

    /**
     * The fragment framework needs a public no-arg constructor. Use newInstance so that the
     * arguments and detailHandler are set.
     */
    public LessonListDialogFragment()
    {
        lessonListView = null;

        m_iShowLessonList = 0;

        m_iGroupType = 0;

        // Current selected row
        m_iCurSelectedRow = 0;

        mDelayedSetSelection = null;

        saveActivity = null;

        arrayItem = new ArrayList<Item>();
        arrayHeader = new ArrayList<Item>();
    }

    /**
     * onCreate reads SelectedRow back; a negative row skips the first selection. aHandler receives
     * the clicked position.
     */
    public static LessonListDialogFragment newInstance(int iGroupType, int iSelectedRow, Handler aHandler)
    {

        LessonListDialogFragment f = new LessonListDialogFragment();

        // Supply parameters as an argument
        Bundle args = new Bundle();
        args.putInt("iMode", iGroupType);
        args.putInt("SelectedRow", iSelectedRow);
        f.setArguments(args);

        f.detailHandler = aHandler;

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // getArguments() is non-null only when the fragment was built through newInstance.
        m_iCurSelectedRow = getArguments().getInt("SelectedRow");

        setStyle(android.support.v4.app.DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Dialog_NoActionBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.lesson_list_dialog, container, false);

        // Docks the window to the left edge. The width 150 is in raw pixels, and setDialogSize
        // replaces it on pads.
        WindowManager.LayoutParams wmlp = getDialog().getWindow().getAttributes();
        wmlp.gravity = Gravity.LEFT;
        wmlp.width = 150;
        // Clearing DIM_BEHIND leaves the screen behind undimmed. Clearing NOT_TOUCH_MODAL makes
        // outside taps reach this window, so setCanceledOnTouchOutside can close it.
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        getDialog().getWindow().setAttributes(wmlp);
        getDialog().setCanceledOnTouchOutside(true);

        lessonListView = (ExpandableStickyListHeadersListView) view.findViewById(R.id.listContentTable);
        lessonListView.setOnItemClickListener(didSelectRowAtIndexPath);
        if (Utilities.m_bIndexTableHeaderCanBeClosed)
        {
            // To activate expandable/collapsable functionality
            lessonListView.setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener() {
                @Override
                public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, final long headerId, boolean currentlySticky) {
                    // Accordion behaviour: opening a header first collapses every other open one,
                    // so at most one group is open.
                    if (lessonListView.isHeaderCollapsed(headerId)) {

                        int i;
                        // The header ids here are treated as arrayHeader indexes, 0 to size-1.
                        for (i = 0; i < arrayHeader.size(); i++) {
                            if (!lessonListView.isHeaderCollapsed(i)) {
                                lessonListView.collapse(i);
                            }
                        }

                        lessonListView.expand(headerId);
                    } else {
                        lessonListView.collapse(headerId);
                    }
                }
            });
        }

        layoutDialog = (LinearLayout)view.findViewById(R.id.LessonListPanel);
        setListeners();

        // Set up lesson list content and show up;
        setListContent();

        // Must come after setListContent, because setListSelection checks the row against
        // arrayItem.
        if (m_iCurSelectedRow >= 0)
            setListSelection(m_iCurSelectedRow);

        return view;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Kept for resources and system services throughout the dialog's life.
        saveActivity = activity;
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            default:
                break;
        }
    }

    /**
     * Runs only on pads; phones keep the 150-pixel window set in onCreateView. Sizes are worked
     * out in dp and then converted to px.
     */
    private void setDialogSize()
    {
        // Adjust the size of the dialog on pads
        if (Utilities.isPad)
        {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager wm = (WindowManager)saveActivity.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            display.getMetrics(displayMetrics);
            android.graphics.Point size = new android.graphics.Point();
            display.getSize(size);

            float density = saveActivity.getResources().getDisplayMetrics().density;

            Window window = getDialog().getWindow();
            if (window != null)
            {
                // Height can not exceed the Total Height - 40dp, otherwise it will go out of the screen
                int iParameterDialogHeight = OtekLib.getScreenSizeInDp(saveActivity).y - 40;

                // Dialog's width is "LessonListDialogWidth"
                int iParamDialogWidth = saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonListDialogWidth);
                // Converts px to dp, e.g. 600 px at density 2.0 gives 300 dp. The int cast
                // truncates any fraction.
                iParamDialogWidth = (int)((float)iParamDialogWidth / density);

                int iMargin = 10;
                // The width is the list width plus a 10 dp margin, e.g. 300 + 10 = 310 dp.
                window.setLayout(OtekLib.convDpToPx(saveActivity, iParamDialogWidth + iMargin), OtekLib.convDpToPx(saveActivity, iParameterDialogHeight));
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Called on every resume, when getDialog() already has a window, so the pad size is
        // applied again each time.
        setDialogSize();
    }

    // Reads lesson index structure from the lesson index table, and display it on the index list UI
    public void setListContent()
    {
        // Any exception is only printed. The list then keeps whatever was added before the
        // failure.
        try
        {
            OtekLib objLib = new OtekLib(saveActivity);
            OtekLib.getScreenSizeInDp(saveActivity);

            // Cleared first, so a repeated call rebuilds the list and does not append to it.
            arrayHeader.clear();
            arrayItem.clear();

            // Currently having two-level structure (MainGroup contains several SubGroups)
            for (int iMainGroupIndex = 0; iMainGroupIndex < Utilities.m_arrayMainGroup.size(); iMainGroupIndex++)
            {
                MainGroup tempMainGroup = Utilities.m_arrayMainGroup.get(iMainGroupIndex);

                // Add maingroup name
                String sData = String.format("%d. ", iMainGroupIndex + 1);
                // Headers are numbered from 1, e.g. group index 0 titled "X" shows "1. X".
                sData = sData + tempMainGroup.sTitle;
                arrayHeader.add(new SectionItem(sData));

                // Add subgroups content (tempMainGroup.arraySubGroup) that belong to the current maingroup
                for (int iSubGroupIndex = 0; iSubGroupIndex < tempMainGroup.arraySubGroup.size(); iSubGroupIndex++)
                {
                    SubGroup tempSubGroup = tempMainGroup.arraySubGroup.get(iSubGroupIndex);
                    String sTitle = tempSubGroup.sTitle;
                    // sArray[1] and sArray[2] are read below, so every title needs at least three
                    // parts. A shorter split throws into the catch.
                    String[] sArray = OtekLib.OtekStringSplit(sTitle, ";;");
                    sTitle = sArray[0];

                    // For example, "中國的祭祖/Sacrificing to Ancestors;;3;;"
                    // First String: "中國的祭祖/Sacrificing to Ancestors"
                    // Second String: "3"
                    // Third String: no data after the second delimiter (that's why nothing follows 2nd delimiter)

                    // Format the title of the subgroup
                    sTitle += "  ";
                    sTitle += sArray[1];
                    // For the example the row text becomes "中國的祭祖/Sacrificing to Ancestors  3",
                    // followed by an empty second line.
                    sTitle = sTitle + "\n" + sArray[2];
                    // Keeps both indexes so that a click can map back to its SubGroup.
                    arrayItem.add(new EntryItem(iMainGroupIndex, iSubGroupIndex, sTitle, 0));
                }
            }


            float density = saveActivity.getResources().getDisplayMetrics().density;
            // The widths and heights passed to the adapter are all in dp, e.g. 600 px at density
            // 2.0 gives 300.
            int iWidth = (int)((float)(saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonListDialogWidth)) / density);

            int iHeaderHeight = saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonIndexTableHeaderHeight);
            iHeaderHeight = (int)((float)iHeaderHeight / density);
            int iHeaderImgID = R.drawable.index_header_bkground;

            int iRowHeight = saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonIndexTableRowHeight);
            iRowHeight = (int)((float)iRowHeight / density);
            int iRowImgID = R.drawable.lessonindex_rowbkground;
            int iRowImgID_selected = R.drawable.lessonindex_rowbkground_selected;

            int iEntryLayoutID = R.layout.list_item_course_entry;
            int iSectionLayoutID = R.layout.list_item_section;

            // Row height and layouts depend on the current font size
            switch (Utilities.m_iFontSize)
            {
                // Case 0 repeats the defaults. A font size outside 0-2 also keeps the defaults.
                case 0:
                    iRowHeight = saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonIndexTableRowHeight);
                    iRowHeight = (int) ((float) iRowHeight / density);
                    iEntryLayoutID = R.layout.list_item_course_entry;
                    iSectionLayoutID = R.layout.list_item_section;
                    break;
                case 1:
                    iRowHeight = saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonIndexTableRowHeightBigger);
                    iRowHeight = (int) ((float) iRowHeight / density);
                    iEntryLayoutID = R.layout.list_item_course_entry_bigger;
                    iSectionLayoutID = R.layout.list_item_section_bigger;
                    break;
                case 2:
                    iRowHeight = saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonIndexTableRowHeightBiggest);
                    iRowHeight = (int) ((float) iRowHeight / density);
                    iEntryLayoutID = R.layout.list_item_course_entry_biggest;
                    iSectionLayoutID = R.layout.list_item_section_biggest;
                    break;
            }

            Point objHeaderImgSize = objLib.getImageSize(saveActivity, iHeaderImgID);
            int iHeaderImgWidth = objHeaderImgSize.x;
            // Image height divided by header height in dp. Float division by a zero height gives
            // Infinity, not an exception.
            float fHeaderImgRatio = (float)objHeaderImgSize.y / (float)iHeaderHeight;

            Point objCtImgSize = objLib.getImageSize(saveActivity, iRowImgID);
            int iRowImgWidth = objCtImgSize.x;
            // Uses the row height chosen for the font size, so the ratio follows the font setting.
            float fRowImgRatio = (float)objCtImgSize.y / (float)iRowHeight;

            listItemAdapter = new CourseListAdapter(
                    saveActivity,
                    arrayItem,
                    arrayHeader,
                    iSectionLayoutID,
                    iEntryLayoutID,
                    iWidth,
                    iHeaderHeight,
                    iHeaderImgID,
                    fHeaderImgRatio,
                    iRowHeight,
                    iRowImgID,
                    iRowImgID_selected,
                    fRowImgRatio);

            // For free version, some items are not available for selection
            if (!Utilities.m_bIsFullVersion)
            {
                // Only the free version gives the adapter a start row. The full version keeps the
                // adapter's default.
                Utilities objUtilities = new Utilities();
                int iStartDisabledCategoryIndex = objUtilities.getStartDisabledCategoryIndexForFree();
                listItemAdapter.setStartDisabledRow(iStartDisabledCategoryIndex);
            }

            lessonListView.setAdapter(listItemAdapter);

            // Everything starts collapsed; setListSelection then opens the group that holds the
            // selected row.
            if (Utilities.m_bIndexTableHeaderCanBeClosed) {
                // by default collapse all headers
                int i;
                for (i = 0; i < arrayHeader.size(); i++) {
                    lessonListView.collapse(i);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Buy Now forwards BUY_PRO_VERSION to the host activity, which must implement DataPassListener
     * or the cast throws ClassCastException.
     */
    private void showBuyProVersionMessage()
    {
        String sBuyProVersion = saveActivity.getString(R.string.IfPurchaseNowKey);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
        alertDialog.setMessage(sBuyProVersion);
        alertDialog.setPositiveButton(saveActivity.getString(R.string.BuyNowKey),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Ask the activity to start buying the Pro Version
                        DataPassListener dataPasser = (DataPassListener)saveActivity;
                        dataPasser.passData("LessonFragment", "", "BUY_PRO_VERSION", "0", null);
                        return;
                    }
                });
        alertDialog.setNegativeButton(saveActivity.getString(R.string.ConsiderLaterKey),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                });
        alertDialog.show();
    }

    // If (iMainGroupIndex, iSubGroupIndex) points to a MainGroup/SubGroup that is not available in Free Version,
    // show "Please buy Pro Version" and return True. Otherwise just return False.
    private Boolean showAlertIfUnavailableCourse(int iMainGroupIndex, int iSubGroupIndex)
    {
        // Locks by SubGroup iID, not by list position. With a start ID of 200, iID 199 opens and
        // iID 200 shows the message.
        Boolean bShowBuyProMsg = false;
        if (!Utilities.m_bIsFullVersion)
        {
            // The indexes come from an EntryItem built in setListContent, so they are in range
            // while m_arrayMainGroup is unchanged.
            if (Utilities.m_arrayMainGroup.get(iMainGroupIndex).arraySubGroup.get(iSubGroupIndex).iID >= Utilities.m_iStartDisabledSubgroupID)
                bShowBuyProMsg = true;
            if (bShowBuyProMsg)
                showBuyProVersionMessage();
        }
        return bShowBuyProMsg;
    }

    // Select the item with the specified row, and highlight the row
    private void setListSelection(int iRow)
    {
        // Out-of-range rows, including negative rows and an empty list, do nothing.
        if (iRow >= 0 && iRow < arrayItem.size())
        {
            int iCurSectionID = ((EntryItem) arrayItem.get(iRow)).get_section_index();

            // Collapse header other than current
            for (int i = 0; i < arrayHeader.size(); i ++)
            {
                if (i != iCurSectionID)
                    lessonListView.collapse(i);
            }

            // Expand current header
            if (lessonListView.isHeaderCollapsed(iCurSectionID))
                lessonListView.expand(iCurSectionID);

            int iFirstPosition = lessonListView.getFirstVisiblePosition();
            int iLastPosition = lessonListView.getLastVisiblePosition();
            // Stored before the early return, so the delayed runnables act on this row.
            m_iCurSelectedRow = iRow;

            if (iLastPosition < iFirstPosition)
            {
                // The list has not been laid out yet, so iFirstPosition/iLastPosition are not valid

                // Wait for some time and then scroll to the correct item
                new Handler().postDelayed(delayedScrollToItem, Constants.kScrollToItemDelayTime);

                // Wait for some time and then select the correct lesson
                new Handler().postDelayed(delayedSelectLesson, Constants.kSelectLessonDelayTime);
                return;
            }

            // A visible row is highlighted at once. Otherwise the list scrolls first and
            // highlights after a delay, once the scroll has settled.
            if (iRow >= iFirstPosition && iRow <= iLastPosition)
            {
                listItemAdapter.setSelectedPosition(iRow);
            }
            else
            {
                lessonListView.setSelection(iRow);

                // Wait for some time and then select the correct lesson
                new Handler().postDelayed(delayedSelectLesson, Constants.kSelectLessonDelayTimeAfterScrollToItem);
            }
        }
    }

    /**
     * Scrolls to the target or to one row above it. The first lesson of a group has a row from
     * another group above it, so it stays as the target. E.g. target 6 scrolls to 5 when 5 is in
     * the same group.
     */
    private Runnable delayedScrollToItem = new Runnable() {
        public void run() {
            if (m_iCurSelectedRow >= 0)
            {
                int iIndex = m_iCurSelectedRow;

                // If the row right above belongs to the same maingroup, scroll to that row
                // so the target lesson is not the first visible row
                if (m_iCurSelectedRow > 0)
                {
                    EntryItem objEntryItem = (EntryItem) arrayItem.get(m_iCurSelectedRow - 1);
                    EntryItem objCurEntryItem = (EntryItem) arrayItem.get(m_iCurSelectedRow);

                    // Target lesson and above-lesson belong to the same maingroup
                    if (objEntryItem.get_section_index() == objCurEntryItem.get_section_index())
                        iIndex -= 1;
                }

                lessonListView.setSelection(iIndex);
            }
        }
    };

    /**
     * Rows marked pro_version_only get neither the click nor the highlight.
     */
    private Runnable delayedSelectLesson = new Runnable() {

        public void run() {
            if (m_iCurSelectedRow >= 0)
            {
                // Only when it is a free lesson
                if (((EntryItem) arrayItem.get(m_iCurSelectedRow)).pro_version_only == 0)
                {
                    lessonListView.setListItemClick(m_iCurSelectedRow);
                    listItemAdapter.setSelectedPosition(m_iCurSelectedRow);
                }
            }
        }
    };

    // Implement here as needed
    private void setListeners()
    {

    }

}
