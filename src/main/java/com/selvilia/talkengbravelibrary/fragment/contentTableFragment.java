/*
 * Builds a sectioned lesson index from Utilities.m_arrayMainGroup, with one header per main group
 * and one row per subgroup, and replaces itself with a LessonViewFragment when a row is chosen.
 * onAttach must run before onCreateView, because saveActivity is read there and in every later
 * step. onCreateView fills the list through SetListContent, then either schedules the preset
 * category stored in Utilities or restores the last category saved in shared preferences. Row taps
 * pass a free-version gate before selectRowAtIndexPath swaps fragments. passData takes ad-height
 * updates and refresh requests, and the fragment messages the activity through the same
 * DataPassListener interface.
 */
package com.selvilia.talkengbravelibrary.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.selvilia.oteklibrary2.DataPassListener;
import com.selvilia.oteklibrary2.OtekLib;
import com.selvilia.oteklibrary2.SlideDayTimeListener;
import com.selvilia.oteklibrary2.data.IndexPath;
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

public class contentTableFragment  extends Fragment implements View.OnClickListener, DataPassListener {
	/**
	 * Reassigned on every row selection in selectRowAtIndexPath.
	 */
	FragmentTransaction	 	transaction;
	FragmentManager 		fragmentManager;
	
	/**
	 * One EntryItem per subgroup in main-group order, so a list position indexes this list
	 * directly; code elsewhere casts every element to EntryItem. arrayHeader holds one SectionItem
	 * per main group, and its size serves as the header count in the collapse loops.
	 */
	ArrayList<Item> 		arrayItem = new ArrayList<Item>();
	ArrayList<Item> 		arrayHeader = new ArrayList<Item>();
	ExpandableStickyListHeadersListView 	lessonListView;	
	
	/**
	 * Position in arrayItem of the selected row, or -1 when none; the delayed runnables read it
	 * when they fire.
	 */
	int m_iCurSelectedRow = -1;
	/**
	 * Screen width in dp, set in onCreateView before SetListContent derives row_width from it.
	 */
	int   m_iMainLayoutWidth;
	/**
	 * Last ad height reported through passData, reset to 0 when an ad fails, and handed to the
	 * lesson view in its arguments.
	 */
	int iAdViewHeight=0;
	Activity saveActivity = null;
	private CourseListAdapter listItemAdapter;	
	
	public contentTableFragment() {
		listItemAdapter = null;
	}
	
	/**
	 * Reports a chosen day and time, or a cancel, as toasts on saveActivity.
	 */
	final SlideDayTimeListener listener = new SlideDayTimeListener() {

	    @Override
	    public void onDayTimeSet(int day, int hour, int minute) {
	        Toast.makeText(saveActivity, "day = " + day + "\nhour = " + hour + "\nminute = " + minute, Toast.LENGTH_LONG).show();
	    }

	    @Override
	    public void onDayTimeCancel() {
	        Toast.makeText(saveActivity, "Canceled", Toast.LENGTH_SHORT).show();
	    }
	};	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View V = null;

	    V = inflater.inflate(R.layout.course_index, container, false);	    
	           
	    OtekLib otekLib = new OtekLib(getActivity());
	    Utilities utility = new Utilities();
	    
	    LinearLayout layoutBackground  = (LinearLayout)V.findViewById(R.id.layoutBackground);
	    // Width in dp; only x is copied into sN, so sN.y stays 0 from the Point constructor.
	    Point screenSize = OtekLib.getScreenSizeInDp(getActivity()); 
		float d = saveActivity.getResources().getDisplayMetrics().density; 
		
		saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonIndexBackgroundViewTopMargin);
		Point sN = new Point(); 
		LinearLayout.LayoutParams args = (LinearLayout.LayoutParams)layoutBackground.getLayoutParams();		
		sN.x = screenSize.x;
		m_iMainLayoutWidth = sN.x;
		
	 	if ( Utilities.m_bCustomizeMainBackgroundImage ) {
			Drawable d2 = otekLib.getTailoredDrawable(saveActivity, R.drawable.lessonindex_bkground2, sN.x, sN.y, (float)1.5);
			layoutBackground.setBackground(d2);	    	
	    }
	    
	    lessonListView = (ExpandableStickyListHeadersListView) V.findViewById(R.id.WordList);		
		lessonListView.setOnItemClickListener(didSelectRowAtIndexPath);
		// Tapping a collapsed header collapses every expanded section and then expands the tapped
		// one, so only that section stays open; tapping an expanded header just collapses it. The
		// loop uses the index i as a header id, which matches headers built in section order.
		if ( Utilities.m_bIndexTableHeaderCanBeClosed ){
			lessonListView.setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener() {
	
				@Override
				public void onHeaderClick(StickyListHeadersListView l,
						View header, int itemPosition, long headerId,
						boolean currentlySticky) {
					
					if (lessonListView.isHeaderCollapsed(headerId)) {
						for( int i = 0; i < arrayHeader.size(); i++ ) {
							if (lessonListView.isHeaderCollapsed(i) == false){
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
		// Must run before the restore below, which searches arrayItem for the saved row.
		SetListContent();	
		
		utility.saveCurrentTabIndex(saveActivity);
		SharedPreferences sharedPref = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);		
		// The preset is cleared before use so it is applied once. Selection is posted 100 ms
		// later, and the early return skips the subCourseFragment reset and the REMOVE_ADS
		// message.
		if ( Utilities.m_iPresetMainCategory != -1) {
			int iPresetMainCategory = Utilities.m_iPresetMainCategory;
			int iPresetSubCategory = Utilities.m_iPresetSubCategory;
			int iPresetContentType = Utilities.m_iPresetType;
			Utilities.m_iPresetMainCategory = -1;
			IndexPath iPath = utility.getCategoryIndex(iPresetMainCategory, iPresetSubCategory);				
			SelectRowAtIndexRunnable runnable = new SelectRowAtIndexRunnable(iPath.section, iPath.row, iPresetContentType);
		    new Handler().postDelayed(runnable, 100L);
		    return V;
		}
		else { // reload last category.
			// A missing or zero saved main category fails the > 0 test and restores nothing. When
			// no entry matches the saved path, m_iCurSelectedRow keeps its value, and
			// setLessonListSelection ignores it if it is -1.
			int iLastMainCategory = sharedPref.getInt("LastLessonCategory", -1);
			int iLastSubCategory = sharedPref.getInt("LastLessonSubCategory", -1);
			int iLastType = sharedPref.getInt("LastLessonType", 1);
			if ( iLastMainCategory > 0 ) {
				IndexPath iPath = utility.getCategoryIndex(iLastMainCategory, iLastSubCategory);
				int i;
				for ( i = 0; i < arrayItem.size(); i++) {			
					EntryItem entryItem = (EntryItem)(arrayItem.get(i));
					if ( entryItem.section_index == iPath.section && entryItem.item_index == iPath.row){
						break;
					}
				}
				if ( i < arrayItem.size() ){
					m_iCurSelectedRow = i;
				}			
			}
			setLessonListSelection(m_iCurSelectedRow);
		}
		
		// The index is now showing without a lesson, so the lesson reference is dropped and the
		// activity is told to remove ads.
		Utilities.subCourseFragment = null;
		((DataPassListener)saveActivity).passData("CourseFragment", "", "REMOVE_ADS", "", null);
		
		return V;
	} 
	
	@Override
	public void onStop(){
		super.onStop();
	}

	@Override
	public void onClick(View view) {
		@SuppressWarnings("unused")
		int viewId = view.getId();	

	}	
	

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.saveActivity = activity;
    }    
        
    /**
     * Rebuilds both lists from scratch each call, so a REFRESH_VIEW does not duplicate rows. Any
     * exception, such as a subgroup title with fewer than three ";;" parts, is only printed,
     * leaving the lists partly filled and the adapter not replaced.
     */
    protected void  SetListContent(){
		try {			
			OtekLib oteklib = new OtekLib(saveActivity);
		
			 arrayHeader.clear();
			 arrayItem.clear();		
			 for( int i = 0; i < Utilities.m_arrayMainGroup.size(); i++) {
				MainGroup mainGroup = Utilities.m_arrayMainGroup.get(i);
				String sTitle = "";
				// Headers are numbered from 1, e.g. i = 0 and title "Basics" gives "1. Basics".
				sTitle = String.format("%d. ", i+1) + mainGroup.sTitle;
				arrayHeader.add(new SectionItem(sTitle));
				for ( int j = 0; j < mainGroup.arraySubGroup.size(); j++ ){			
					String sText="";
					// The title must split into at least three parts, e.g. "A;;B;;C" becomes "A
					// B" then a newline and "C".
					String[] splits =  OtekLib.OtekStringSplit(mainGroup.arraySubGroup.get(j).sTitle, ";;");
					sText = splits[0] + "  " + splits[1];
					sText += "\n" + splits[2];
					EntryItem entryItem = new EntryItem(i, j, sText, 0);
					arrayItem.add(entryItem);							
				}				

			 } 
			
			 // get row height and header height
			 float d = saveActivity.getResources().getDisplayMetrics().density; 
			 int iLayout = R.layout.list_item_section;
			 int iCellLayout = R.layout.list_item_course_entry;
			 int iRowHeight = saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonIndexTableRowHeight);
			 	
			 // Font size 1 and 2 pick larger layouts and row heights; any other value keeps the
			 // default ones.
			 if ( Utilities.m_iFontSize == 1 ){
				 iLayout = R.layout.list_item_section_bigger;
				 iCellLayout = R.layout.list_item_course_entry_bigger;
				 iRowHeight = saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonIndexTableRowHeightBigger);
			 }
			 else if ( Utilities.m_iFontSize == 2 ){
				 iLayout = R.layout.list_item_section_biggest;
				 iCellLayout = R.layout.list_item_course_entry_biggest;
				 iRowHeight = saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonIndexTableRowHeightBiggest);
			 }
	    	 // Pixel sizes are turned into dp by dividing by density, e.g. 120 px at density 2.0
	    	 // gives 60.
	    	 int row_height = (int)(iRowHeight/d);
	    	 int row_width = m_iMainLayoutWidth - 6;

	    	 
	    	 int header_height = (int)(saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonIndexTableHeaderHeight)/d);
			 int header_bkground =  R.drawable.index_header_bkground;
			 int row_bkground =  R.drawable.lessonindex_rowbkground;
			 int row_selected_bkground =  R.drawable.lessonindex_rowbkground_selected;
  
			 Point pt = oteklib.getImageSize(saveActivity, header_bkground);
			 float pt_width = pt.x, pt_height=pt.y;
			 // Each background scale is the smaller of its width ratio and height ratio, e.g. a
			 // 600x80 image with row_width 354 and header_height 40 gives 1.69 against 2.0, so
			 // 1.69.
			 float fHeaderScale = pt_width/(float)row_width;			 
			 float fTemp = pt_height/(float)header_height;
			 fHeaderScale = fHeaderScale > fTemp ? fTemp:fHeaderScale;
	    	 
			 pt = oteklib.getImageSize(saveActivity, row_bkground);	    	 
			 pt_width = pt.x; pt_height=pt.y;
			 float fRowScale = pt_width/(float)row_width;	
			 fTemp = pt_height/(float)row_height;
			 fRowScale = fRowScale > fTemp ? fTemp:fRowScale;
			 
			 listItemAdapter = new CourseListAdapter(saveActivity, arrayItem, arrayHeader, iLayout, iCellLayout, 
			    		 		    				row_width, header_height, header_bkground, fHeaderScale,
			    		 		    				row_height, row_bkground, row_selected_bkground, fRowScale);			    	
		    // In the free version the adapter is given the index from which rows are shown
		    // disabled.
		    if ( Utilities.m_bIsFullVersion == false ){
		    	Utilities utilities = new Utilities();
		    	int iStartDisabledCategoryIndex = utilities.getStartDisabledCategoryIndexForFree();
		    	listItemAdapter.setStartDisabledRow(iStartDisabledCategoryIndex);
		    }
			 
			 lessonListView.setAdapter(listItemAdapter);	
			 
			 // Every section starts collapsed; setLessonListSelection or a header tap opens one.
			 if ( Utilities.m_bIndexTableHeaderCanBeClosed ){
			 for( int i = 0; i < arrayHeader.size(); i++)
				lessonListView.collapse(i);
			 }
		    } catch(Exception e) { 
			    e.printStackTrace();
		    }  
    } 
    
	/**
	 * Scrolls so the row before the selection stays visible when it is in the same section, e.g.
	 * selected row 5 with row 4 in that section scrolls to 4. A first row in its section scrolls
	 * to itself, and single-section tables are never scrolled here.
	 */
	private Runnable delayedScrollToItem = new Runnable() {
		public void run() {
			if ( m_iCurSelectedRow >= 0) {
				if (Utilities.m_bSingleSectionLessonIndexTable) return;
				int gotoPosition = m_iCurSelectedRow;
				if ( m_iCurSelectedRow > 0 ){
					EntryItem itemBefore = (EntryItem)arrayItem.get(m_iCurSelectedRow-1);
					EntryItem itemSelected = (EntryItem)arrayItem.get(m_iCurSelectedRow);
					if ( itemBefore.get_section_index() == itemSelected.get_section_index())
						gotoPosition = m_iCurSelectedRow-1;
					
				}
				lessonListView.setSelection(gotoPosition);
			}
		}
	};    
	
	/**
	 * Clicks and highlights the stored row once the list has had time to lay out.
	 */
	private Runnable delayedSelectLesson = new Runnable() {
		public void run() {
			if ( m_iCurSelectedRow >= 0) {
				lessonListView.setListItemClick(m_iCurSelectedRow);
				listItemAdapter.setSelectedPosition(m_iCurSelectedRow);
			}
		}
	};  
	
	/**
	 * The buy button either forwards BUY_PRO_VERSION to the activity when in-app purchase is
	 * supported, or starts purchaseFullVersion with the full-version package name. The later
	 * button only closes the dialog.
	 */
	private void showBuyProVersionMessage(){
		 
    	String sMessage = saveActivity.getString(R.string.IfPurchaseNowKey);
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
    	builder.setMessage(sMessage);
    	    	
    	builder.setPositiveButton(saveActivity.getString(R.string.BuyNowKey), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
				
    			if ( Utilities.m_bSupportInAppPurchase ) {
					((DataPassListener)saveActivity).passData("CourseFragment", "", "BUY_PRO_VERSION", "1", null);
				}
				else {
					OtekLib oteklib = new OtekLib(saveActivity); 
					oteklib.purchaseFullVersion(saveActivity, Utilities.m_sFullVersionPackageName);					
				}
			}
		});
    			   
    	builder.setNegativeButton(saveActivity.getString(R.string.ConsiderLaterKey), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
 
    			}
    		});
  
    	// Create the AlertDialog
    	builder.show();
	}
	
	/**
	 * Returns true, after showing the buy dialog, only in the free version when the subgroup ID
	 * reaches the disabled threshold, e.g. threshold 20 and ID 25 is blocked. The full version
	 * always returns false.
	 */
	private Boolean showAlertIfUnavailableCourse(int iSectionIndex, int iRowIndex){
		Boolean bReturn = false;
		
		if( Utilities.m_bIsFullVersion == false ) {
			MainGroup mainGroup = Utilities.m_arrayMainGroup.get(iSectionIndex);
			int iSubGroupID = mainGroup.arraySubGroup.get(iRowIndex).iID;
			if ( iSubGroupID >= Utilities.m_iStartDisabledSubgroupID ){
				bReturn = true;
			}
			if ( bReturn ) { // not available category or category group
				// show dialog to say this feature will be available in PROversion 
				showBuyProVersionMessage();
			}
		}
		
		return bReturn;
	}
	
    /**
     * position indexes arrayItem directly because each row is one subgroup entry. A blocked course
     * returns before the row is marked selected, so the selection does not move. Taps open the
     * lesson with content type 1.
     */
    AdapterView.OnItemClickListener didSelectRowAtIndexPath = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {			
					
		    if ( id >= 0 ) {
		    	EntryItem entryItemPath = (EntryItem)arrayItem.get(position);
		    	if ( showAlertIfUnavailableCourse(entryItemPath.section_index, entryItemPath.item_index) == true )
		    		return;
		    }
			view.setSelected(true);			
		    if ( id >= 0 && arrayItem.get(position).isSection() == false ) {
				m_iCurSelectedRow = position;
				listItemAdapter.setSelectedPosition(position);
		    	EntryItem entryItemPath = (EntryItem)arrayItem.get(position);
	        	selectRowAtIndexPath(entryItemPath.section_index, entryItemPath.item_index, 1);    		
		    }	
		}
	}; 
	    
	/**
	 * Captures a section, row and content type so selectRowAtIndexPath can run later from a
	 * Handler post.
	 */
	class SelectRowAtIndexRunnable implements Runnable {
		private int iSection;
		private int iRow;
		private int iContentType;
		
		public SelectRowAtIndexRunnable(int iSection, int iRow, int iContentType){
	        this.iSection = iSection;
	        this.iRow = iRow;
	        this.iContentType = iContentType;
	    }
		@Override
	    public void run() {
			selectRowAtIndexPath(this.iSection, this.iRow, this.iContentType);
	    }
	} 	    

	/**
	 * Returns without effect when the fragment is detached, as when a delayed post fires late, or
	 * when either index is out of range for the main groups.
	 */
	void selectRowAtIndexPath(int iSection, int iRow, int iContentType) {				
		if ( getActivity() == null ) 
			return;
		  if ( iSection < 0 || (iSection >= Utilities.m_arrayMainGroup.size()) ){
			  return;
		  }
		  MainGroup mainGroup = Utilities.m_arrayMainGroup.get(iSection);
		  if ( iRow < 0 || (iRow >= mainGroup.arraySubGroup.size())){
			  return;
		  }
		  ((DataPassListener)saveActivity).passData("CourseFragment", "", "SHOW_ADS", "", null); 
		  
		  // Stored globally before the swap so the new lesson view can find its section and row.
		  Utilities.m_iCurSelectedSection = iSection;
		  Utilities.m_iCurSelectedRow = iRow;
		  Utilities.subCourseFragment = new LessonViewFragment();
		  SubGroup subGroup = Utilities.m_arrayMainGroup.get(iSection).arraySubGroup.get(iRow);
		  
		  Bundle bundle = new Bundle();
		  
		  bundle.putInt("iAdViewHeight", iAdViewHeight);
		  bundle.putInt("iContentType", iContentType);
		  Utilities.subCourseFragment.setArguments(bundle);
		  transaction = getActivity().getSupportFragmentManager().beginTransaction();
		  transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		  transaction.replace(R.id.realtabcontent, Utilities.subCourseFragment, "LessonViewFragment");
		  ((DataPassListener)saveActivity).passData("courseFragment", "", "ADD_SUBCOURSE_TO_BACK_STACK", "", null); 
		  transaction.commit();		  
	}
	    
	/**
	 * The argument is a position in arrayItem, not a subgroup id. In a single-section table the
	 * visible range stays -1..-1. Any valid position then falls into the middle branch, which only
	 * posts delayedSelectLesson.
	 */
	private void setLessonListSelection(int iSubCategory){
		
		if ( iSubCategory < 0 || iSubCategory >= arrayItem.size() ) return;
		
		int iFirstItemIndex=-1, iLastItemIndex = -1;

		if ( Utilities.m_bSingleSectionLessonIndexTable ){
			iFirstItemIndex = -1;
			iLastItemIndex = -1;						
		}
		else {
			// Opens only the section holding the row, so the visible range read next reflects that
			// layout.
			if ( Utilities.m_bIndexTableHeaderCanBeClosed ){
				EntryItem entryItem = (EntryItem)arrayItem.get(iSubCategory);
				int iMainCategoryIndex = entryItem.get_section_index(); 
			    for ( int i = 0; i < arrayHeader.size(); i++){
			    	if ( i != iMainCategoryIndex)
			    		lessonListView.collapse(i);
			    }
			    if ( lessonListView.isHeaderCollapsed(iMainCategoryIndex)){
			    	lessonListView.expand(iMainCategoryIndex);
			    }
			}
			
			iFirstItemIndex = lessonListView.getFirstVisiblePosition();
		    iLastItemIndex = lessonListView.getLastVisiblePosition();
		}
	    
	    m_iCurSelectedRow = iSubCategory;
	    // The last visible position falls below the first when the list has no rows laid out yet.
	    // Scrolling and selection are then both deferred, using the delays in Constants.
	    if ( iLastItemIndex < iFirstItemIndex ) { // visible range unknown, scroll and select later
	    	new Handler().postDelayed(delayedScrollToItem, Constants.kScrollToItemDelayTime);
	    	new Handler().postDelayed(delayedSelectLesson, Constants.kSelectLessonDelayTime);
	    }
	    else if ( iSubCategory < iFirstItemIndex || iSubCategory > iLastItemIndex ){
	    	if ( Utilities.m_bSingleSectionLessonIndexTable){
	    		
	    	}
	    	else {
	    		lessonListView.setSelection(iSubCategory);
	    	}
	    	new Handler().postDelayed(delayedSelectLesson, Constants.kSelectLessonDelayTimeAfterScrollToItem);
	    }
	    else {
	    	// The row is already visible, so it is clicked and highlighted at once.
	    	if ( Utilities.m_bSingleSectionLessonIndexTable){
	    			
	    	}
	    	else {
	            lessonListView.setListItemClick(iSubCategory);
				listItemAdapter.setSelectedPosition(iSubCategory);
	    	}
	    }
	    
	}	 

	/**
	 * COURSE_SELECT is accepted but does nothing. onAdLoaded parses msg as the ad height, and an
	 * empty msg keeps the previous value. REFRESH_VIEW rebuilds the list and reapplies the current
	 * selection.
	 */
	@Override
	public void passData(String src, String submsg, String kind, String msg,
			Bundle bundle) {
		if ( kind.equals("COURSE_SELECT")){
			
		}
		else if ( kind.equals("onAdLoaded") ){
			if ( msg.length() > 0 ){
				iAdViewHeight = Integer.parseInt(msg);
			}			
		}
		else if ( kind.equals("onAdFailedToLoad")){
			iAdViewHeight = 0;
		}
		else if(kind.equalsIgnoreCase("REFRESH_VIEW")){
			SetListContent();
			setLessonListSelection(m_iCurSelectedRow);
			
		}

	}      
}
