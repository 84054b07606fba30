/*
 * Shows a lesson index as a dialog with sticky section headers. Each category in
 * Utilities.m_arrayCategory becomes one header, and each of its subcategories becomes one entry
 * row. newInstance stores the starting row and a Handler. onCreateView then sets up the window,
 * builds the list with setListContent and passes the row to setListSelection, which expands that
 * section and highlights the row, either at once or through delayed runnables. Tapping a row
 * either shows a purchase prompt for a locked lesson in the free version, or sends the row's flat
 * position to the Handler and closes the dialog. saveActivity is set in onAttach, and
 * setListContent reads it, so it must be set before the view is built.
 */
package com.selvilia.drammajapaneselibrary.fragment;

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

import com.selvilia.drammajapaneselibrary.Constants;
import com.selvilia.drammajapaneselibrary.R;
import com.selvilia.drammajapaneselibrary.Utilities;
import com.selvilia.drammajapaneselibrary.data.ContentCategory;
import com.selvilia.drammajapaneselibrary.data.SubCategory;
import com.selvilia.drammajapaneselibrary.list.CourseListAdapter;
import com.selvilia.drammajapaneselibrary.list.EntryItem;
import com.selvilia.drammajapaneselibrary.list.Item;
import com.selvilia.drammajapaneselibrary.list.SectionItem;
import com.selvilia.oteklibrary2.DataPassListener;
import com.selvilia.oteklibrary2.OtekLib;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class LessonListDialogFragment extends DialogFragment  implements View.OnClickListener {
	ExpandableStickyListHeadersListView lessonListView=null;
	LinearLayout layoutDialog;
	int m_iShowLessonList=0;
	Handler detailHandler;
	FragmentManager fragmentManager;
	FragmentTransaction transaction;
	int m_iGroupType=0;
	/**
	 * Starting row taken from the arguments; a negative value means no initial selection. The
	 * delayed runnables read it as an index into arrayItem.
	 */
	int m_iCurSelectedRow=0;
	private Handler mDelayedSetSelection=null;
	CourseListAdapter listItemAdapter;
	
	Activity saveActivity=null;
	/**
	 * Holds only EntryItem objects, in flat order across all categories, so a list position
	 * indexes straight into it.
	 */
	ArrayList<Item> arrayItem=new ArrayList<Item>();
	/**
	 * Holds one SectionItem per category; the code passes each header's index as the header id to
	 * collapse and expand.
	 */
	ArrayList<Item> arrayHeader=new ArrayList<Item>();
	
    public static LessonListDialogFragment newInstance(int num, int iSelectedRow, Handler aHandler) {
    	LessonListDialogFragment f = new LessonListDialogFragment();

        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putInt("iMode", num);
        args.putInt("SelectedRow", iSelectedRow);
        f.setArguments(args);
        // The Handler goes into a field, not the Bundle; it receives the message built in
        // didSelectRowAtIndexPath.
        f.detailHandler = aHandler;

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	// getArguments is only non-null when the fragment was created through newInstance.
    	m_iCurSelectedRow=getArguments().getInt("SelectedRow");
    	
    	setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Dialog_NoActionBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.lesson_list_dialog, container,
                false);
		WindowManager.LayoutParams wmlp = getDialog().getWindow().getAttributes();

		wmlp.gravity = Gravity.LEFT;
		// A fixed width in raw pixels; on tablets setDialogSize later replaces the whole layout in
		// onResume.
		wmlp.width=150;

			    
	    // Clearing the dim flag keeps the screen behind visible. Clearing NOT_TOUCH_MODAL makes
	    // outside touches reach this dialog, which setCanceledOnTouchOutside then uses to dismiss
	    // it.
	    getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	    getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

	    getDialog().getWindow().setAttributes(wmlp);

	    getDialog().setCanceledOnTouchOutside(true);

	    lessonListView = (ExpandableStickyListHeadersListView) v.findViewById(R.id.listContentTable);
	    lessonListView.setOnItemClickListener(didSelectRowAtIndexPath);

		if (Utilities.m_bIndexTableHeaderCanBeClosed) {
		    lessonListView.setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener() {
		        @Override
		        public void onHeaderClick(StickyListHeadersListView l, View header,
		                int itemPosition, long headerId, boolean currentlySticky) {
		            // Works as an accordion: tapping an open header closes it. Tapping a closed
		            // header first closes every open header, then opens the tapped one, so at most
		            // one section stays expanded.
		            if(!lessonListView.isHeaderCollapsed(headerId)) {
		                lessonListView.collapse(headerId);
		            } else {
		            	for (int i=0; i < arrayHeader.size(); i++)
		                {
		            		if (!lessonListView.isHeaderCollapsed(i))
		                     {  
		            			 lessonListView.collapse(i);
		                     }
		                 }
		            	lessonListView.expand(headerId);
		            }        

		        }
		    });
		}
	    
		layoutDialog=(LinearLayout) v.findViewById(R.id.LessonListPanel);

		setListeners();
		setListContent();
		// setListContent has already set the adapter here, so the section collapse and expand
		// calls act on real headers.
		if (m_iCurSelectedRow >= 0)
			setListSelection(m_iCurSelectedRow);
        return v;
    }

    AdapterView.OnItemClickListener didSelectRowAtIndexPath = new AdapterView.OnItemClickListener() {
    	@Override
    	public void onItemClick(AdapterView<?> parent, View view, int position,
    			long id) {
    		// In the free version, the lock check runs before the row is marked selected. A locked
    		// row returns early, leaving the dialog open with the purchase prompt.
    		if (id >= 0 && !Utilities.m_bIsFullVersion) {
				EntryItem item=(EntryItem) arrayItem.get(position);

				if (showAlertIfUnavailableCourse(item.get_section_index(), item.item_index))
					return;
    		}
    		view.setSelected(true);

    		if (id >= 0) {
    			listItemAdapter.setSelectedPosition(position);
    			// what=1 with arg1 set to the flat position in arrayItem; the dialog closes right
    			// after sending.
    			Message message=new Message();
    			message.what=1;
    			message.arg1=position;
    			detailHandler.sendMessage(message);

    			dismiss();
    		}
    	}

    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        saveActivity = activity;
    }
	
    private void setListeners() {
    }
		
	@Override
	public void onClick(View v) {
		v.getId();
	}
	
	/**
	 * Runs only on tablets. Height is the screen height in dp minus 40, for example 800dp gives
	 * 760dp. Width is the LessonListDialogWidth dimension turned from pixels into dp, plus 10.
	 * Both are converted back to pixels with OtekLib.convDpToPx.
	 */
	private void setDialogSize() {
		
		if (Utilities.isPad) {			
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager wm = (WindowManager) saveActivity.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			display.getMetrics(metrics);

			@SuppressWarnings("deprecation")
			Point size = new Point();
			display.getSize(size);
			float density  = saveActivity.getResources().getDisplayMetrics().density;

			Window window = getDialog().getWindow();
			 if (window != null) {
				 Point screenSize=OtekLib.getScreenSizeInDp(saveActivity);

				 int height=screenSize.y-40;
				 int width=(int)(saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonListDialogWidth) / density);
				 
				 window.setLayout(OtekLib.convDpToPx(saveActivity,width+10) , OtekLib.convDpToPx(saveActivity,height));
		     }
		}
	}

		
	@Override
	public void onResume() {
		super.onResume();
		// Called on every resume, so the tablet size is applied again each time the dialog returns
		// to the foreground.
		setDialogSize();
	}


	public void setListContent() {
		try
		{
			OtekLib myLib=new OtekLib(saveActivity);
			Point screenSize=OtekLib.getScreenSizeInDp(saveActivity);
			
			// Both lists are cleared first, so calling this again rebuilds the rows instead of
			// appending duplicates.
			arrayHeader.clear();
			arrayItem.clear();

			for (int i=0; i < Utilities.m_arrayCategory.size(); i++)
			{
				String sSource;
				String sTranslation;
				ContentCategory mainCategory=Utilities.m_arrayCategory.get(i);
				sSource=mainCategory.m_sJpnName;
				// A value of 3 picks m_sSChName; any other value picks m_sTChName.
				if (Utilities.m_iDispLanguage==3)
					sTranslation=mainCategory.m_sSChName;
				else
					sTranslation=mainCategory.m_sTChName;

				// Headers are numbered from 1, for example "1. " followed by the source line, a
				// newline and the translation.
				String sHeaderTitle=String.format("%d. ", i+1) + sSource + "\n" + sTranslation;
				arrayHeader.add(new SectionItem(sHeaderTitle));
				
				for (int j=0; j < mainCategory.m_arraySubCategory.size(); j++)
				{
					SubCategory subCategory=mainCategory.m_arraySubCategory.get(j);
					String ss=subCategory.get_sSubCatID();
					// Pads IDs to three characters: "7" becomes "007" and "42" becomes "042". IDs
					// of three or more characters stay unchanged.
					if (ss.length()==1)
						ss="00" + ss;
					else if (ss.length()==2)
						ss="0" + ss;

					// Removes the <K> and </K> markers but keeps the text between them; the
					// <H>…</H> spans are handled by removeTextWithingMarks.
					String sProcessedText=subCategory.get_sJpnName().replace("<K>", "");
					sProcessedText=sProcessedText.replace("</K>", "");
					sProcessedText=myLib.removeTextWithingMarks(sProcessedText, "<H>", "</H>", true);
					sSource=ss + " " + sProcessedText;

					if (Utilities.m_iDispLanguage == 3)
						sTranslation=subCategory.get_sSChName();
					else
						sTranslation=subCategory.get_sTChName();

					String sTitle=sSource + "\n" + sTranslation;

					// Keeps the category index i and subcategory index j, so a tap can find the
					// subcategory again in showAlertIfUnavailableCourse.
					arrayItem.add(new EntryItem(i, j, sTitle, 0));
				}
			}

			// The row width is taken from screenSize.y, the screen height in dp.
			int iTableRowWidthDp=screenSize.y;
			
			int iAdjustedHeight=screenSize.y + 0;
			
			float density  = saveActivity.getResources().getDisplayMetrics().density;
			// Pixel dimensions divided by density give dp, and the int cast truncates the result.
			// For example, 90px at density 2.0 gives 45dp.
			int iTableHeaderHeight = (int)(saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonIndexTableHeaderHeight)/density);
			int iHeaderLayoutResID;
			int iTableHeaderBackgroundResId=R.drawable.index_header_bkground;
			int iTableRowHeightDp;
			int iTableRowResID;
			int iTableRowBackgroundResId=R.drawable.lessonindex_rowbkground;
			int iTableRowBackgroundSelectedResID=R.drawable.lessonindex_rowbkground_selected;

			// Font size 1 and 2 pick the bigger and biggest row heights and layouts; any other
			// value uses the default set.
			switch (Utilities.m_iFontSize)
			{
				case 1:  // bigger
					iTableRowHeightDp=(int)(saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonIndexTableRowHeightBigger)/density);
					iTableRowResID=R.layout.list_item_course_entry_bigger;
					iHeaderLayoutResID=R.layout.list_item_section_bigger;
					break;
				case 2:  // biggest
					iTableRowHeightDp=(int)(saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonIndexTableRowHeightBiggest)/density);
					iTableRowResID=R.layout.list_item_course_entry_biggest;
					iHeaderLayoutResID=R.layout.list_item_section_biggest;
					break;
				default:
					iTableRowHeightDp=(int)(saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonIndexTableRowHeight)/density);
					iTableRowResID=R.layout.list_item_course_entry;
					iHeaderLayoutResID=R.layout.list_item_section;
					break;
			}

			Point imgSize=myLib.getImageSize(saveActivity, iTableHeaderBackgroundResId);
			float scaleRatioWidth=(float) imgSize.x / iTableRowWidthDp;
			float scaleRatioHeight = (float) imgSize.y / iTableHeaderHeight;
			float headerImageScaleRatio;
			// Keeps the smaller of the two ratios. For example, a 600x60 image with a row width of
			// 300 and a header height of 40 gives 2.0 and 1.5, so 1.5 is used.
			if (scaleRatioWidth > scaleRatioHeight)
				headerImageScaleRatio = scaleRatioHeight;
			else
				headerImageScaleRatio=scaleRatioWidth;

			imgSize=myLib.getImageSize(saveActivity, iTableRowBackgroundResId);
			scaleRatioWidth=(float) imgSize.x / iTableRowWidthDp;
			scaleRatioHeight = (float) imgSize.y / iTableRowHeightDp;
			float tableRowBackgroundImageScaleRatio;
			// The same smaller-ratio choice is made for the row background, this time against the
			// row height.
			if (scaleRatioWidth > scaleRatioHeight)
				tableRowBackgroundImageScaleRatio = scaleRatioHeight;
			else
				tableRowBackgroundImageScaleRatio = scaleRatioWidth;

			listItemAdapter=new CourseListAdapter(
					saveActivity, 
					arrayItem,
					arrayHeader, 
					iHeaderLayoutResID,
					iTableRowResID, 
					iTableRowWidthDp, 
					iTableHeaderHeight, 
					iTableHeaderBackgroundResId, 
					headerImageScaleRatio, 
					iTableRowHeightDp, 
					iTableRowBackgroundResId,
					iTableRowBackgroundSelectedResID,
					tableRowBackgroundImageScaleRatio);
	    	

			if (!Utilities.m_bIsFullVersion)
			{
				// In the free version the adapter is told from which index rows are shown as
				// disabled.
				int iStartDisabledRowIndex=new Utilities().getStartDisabledCategoryIndexForFree();
				listItemAdapter.setStartDisabledRow(iStartDisabledRowIndex);
			}

			lessonListView.setAdapter(listItemAdapter);

			if (Utilities.m_bIndexTableHeaderCanBeClosed)
		    {

				// When headers can be closed, every section starts collapsed; setListSelection
				// later reopens the section that holds the selected row.
				for (int i=0; i < arrayHeader.size(); i++)
					lessonListView.collapse(i);
			}


		}
		catch (Exception e)
		{
			// Any failure is only printed. The list may then be partly filled or have no adapter,
			// and later calls to listItemAdapter would find it null.
			e.printStackTrace();
		}
	}

	private void showBuyProVersionMessage()
	{
		String ss=saveActivity.getString(R.string.IfPurchaseNowKey);

		// The positive button casts saveActivity to DataPassListener, so the hosting activity must
		// implement it or the tap throws ClassCastException.
		AlertDialog.Builder promptAsk=new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
		promptAsk.setMessage(ss);
		promptAsk.setPositiveButton(saveActivity.getString(R.string.BuyNowKey), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				((DataPassListener)saveActivity).passData("LessonFragment", "", "BUY_PRO_VERSION", "0", null);
		      }
		});

		promptAsk.setNegativeButton(saveActivity.getString(R.string.ConsiderLaterKey), new DialogInterface.OnClickListener() {
			  @Override
			  public void onClick(DialogInterface dialog, int i) {
				  //don't have to do anything
			  }
		  });		

		promptAsk.show();
	}

	private Boolean showAlertIfUnavailableCourse(int iSelectedSection, int iSelectedRow)
	{
		Boolean bNotSupported=false;

		if (!Utilities.m_bIsFullVersion)
		{
			bNotSupported=false;

			ContentCategory mainCategory=Utilities.m_arrayCategory.get(iSelectedSection);
			SubCategory subCategory=mainCategory.m_arraySubCategory.get(iSelectedRow);

			// The subcategory ID is parsed as an integer, so a non-numeric ID throws
			// NumberFormatException. For example, with m_iStartDisabledSubgroupID at 20, ID "021"
			// parses to 21 and is locked.
			if (Integer.parseInt(subCategory.get_sSubCatID()) >= Utilities.m_iStartDisabledSubgroupID)
				bNotSupported=true;

			if (bNotSupported)
				showBuyProVersionMessage();
		}

		return bNotSupported;		
	}
	
	private Runnable delayedSelectLesson=new Runnable() {
        @Override
        public void run() {

        	// Only rows whose pro_version_only is 0 get clicked and highlighted; other rows are
        	// skipped quietly.
        	if (m_iCurSelectedRow >= 0) {
    			EntryItem item=(EntryItem) arrayItem.get(m_iCurSelectedRow);
        	
        		if (item.pro_version_only==0) {
	    			//don't go to that page if is pro version item and user doesn't pay
        			lessonListView.setListItemClick(m_iCurSelectedRow);

	        		listItemAdapter.setSelectedPosition(m_iCurSelectedRow);
        		}
        	}

        }
	};

	
	/**
	 * Scrolls one row above the target when that row belongs to the same section, so the target is
	 * not pinned to the top. For example, with row 5 selected and row 4 in the same section, the
	 * list scrolls to 4; if row 4 is in the previous section, it scrolls to 5.
	 */
	private Runnable delayedScrollToItem=new Runnable() {
        @Override
        public void run() {
        	if (m_iCurSelectedRow >= 0) {
        		int iScrollToRowIndex=m_iCurSelectedRow;
        		if (m_iCurSelectedRow > 0) {
	        		EntryItem prev_item=(EntryItem) arrayItem.get(m_iCurSelectedRow-1);
	        		EntryItem item=(EntryItem) arrayItem.get(m_iCurSelectedRow);
	        		if (prev_item.get_section_index()==item.get_section_index())
	        			iScrollToRowIndex=m_iCurSelectedRow -1;
        		}

	        	lessonListView.setSelection(iScrollToRowIndex);

        	}
        }
   };
	
	private void setListSelection(int iSelectedIndex)
	{
		// Out-of-range indexes are ignored, so no section is collapsed or expanded.
		if (iSelectedIndex >= 0 && iSelectedIndex < arrayItem.size())
		{
			EntryItem item=(EntryItem) arrayItem.get(iSelectedIndex);
			int iSelectedSectionIndex=item.get_section_index();

			//keep only the selected section open, close all others
			for (int i=0; i < arrayHeader.size(); i++)
            {
				if (i != iSelectedSectionIndex)
				{
					lessonListView.collapse(i);
				}
			}
			
			//then open the selected one, if it was previously closed
			if (lessonListView.isHeaderCollapsed(iSelectedSectionIndex))
					 lessonListView.expand(iSelectedSectionIndex);

			int iFirstVisiblePostion=lessonListView.getFirstVisiblePosition();
			int iLastVisiblePosition=lessonListView.getLastVisiblePosition();
			
			m_iCurSelectedRow=iSelectedIndex;
			
			// A last position below the first means the list has no laid-out rows yet. Scrolling
			// and selecting are then posted with delays from Constants.
			if (iLastVisiblePosition < iFirstVisiblePostion) {
				//no rows visible yet: scroll and select after a delay
				Handler scrollHandler=new Handler();
				scrollHandler.postDelayed(delayedScrollToItem, Constants.kScrollToItemDelayTime);
				
				Handler selectHandler=new Handler();
				selectHandler.postDelayed(delayedSelectLesson, Constants.kSelectLessonDelayTime);

			} else if (iSelectedIndex >= iFirstVisiblePostion && iSelectedIndex <= iLastVisiblePosition) {
					// The row is already on screen, so only the highlight changes, with no scroll.
					listItemAdapter.setSelectedPosition(iSelectedIndex);
			} else {
				// The row is off screen: the list jumps to it now, and the click and highlight are
				// posted after a shorter delay.
				lessonListView.setSelection(iSelectedIndex);
				
				Handler selectHandler=new Handler();
				selectHandler.postDelayed(delayedSelectLesson, Constants.kSelectLessonDelayTimeAfterScrollToItem);
			}
		}
	}

}
