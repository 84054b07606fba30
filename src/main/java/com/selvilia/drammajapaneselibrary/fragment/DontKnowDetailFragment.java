/*
 * Lists the practices named by a practice-numbers string from the arguments as a selectable dialog
 * list, and opens a TestAnalysisFragment for a tapped row. onCreateView reads the numbers, sizes
 * either the window (tablets) or the background layout (phones), then binds views, loads rows and
 * builds the adapter in that order, because the adapter needs the width found while sizing.
 * Tapping a row highlights it and shows the analysis dialog with a ResultReceiver. When that
 * dialog reports code 1 with an index, the list scrolls to and highlights that row, using delayed
 * runnables while rows are not yet laid out.
 */
package com.selvilia.drammajapaneselibrary.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.os.ResultReceiver;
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
import android.widget.LinearLayout;
import android.widget.ListView;

import com.selvilia.drammajapaneselibrary.R;
import com.selvilia.drammajapaneselibrary.Utilities;
import com.selvilia.drammajapaneselibrary.data.PracticeData;
import com.selvilia.drammajapaneselibrary.tool.DataAccess;
import com.selvilia.oteklibrary2.OtekLib;
import com.selvilia.oteklibrary2.list.MySimpleListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DontKnowDetailFragment extends DialogFragment {

	Button			btnBack;
	ListView        myListView;
	/**
	 * One map per row with a single "title" key; cleared and refilled by loadListContent.
	 */
	ArrayList<Map<String, String>> arrayListItem = new ArrayList<Map<String, String>>();
	ArrayList<PracticeData> 		m_arrayWrongWord = new ArrayList<PracticeData>();
	
	int m_iSubGroupID;
	/**
	 * Row width in dp used by setListContent; it must be set by setMainLayout or setDialogSize
	 * before the adapter is built.
	 */
	int 	m_iMainLayoutWidth;
	
	/**
	 * Index of the row last tapped or asked for; the delayed runnables read it when they fire.
	 */
	int 				m_iCurSelectedRow;
	Context				saveActivity = null;
	private MySimpleListAdapter				listItemAdapter = null;
	
	/**
	 * Practice numbers from the arguments, passed to DataAccess and forwarded unchanged to the
	 * analysis dialog.
	 */
	String 				m_sPracticeNumbers = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set appropriate background theme
		if (Utilities.isPad == false)
			setStyle(STYLE_NORMAL, android.R.style.Theme_Black);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		saveActivity = context;
	}

	public DontKnowDetailFragment() {
	}

	public static DontKnowDetailFragment newInstance() {
		DontKnowDetailFragment fragment = new DontKnowDetailFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Parent fragment handed on to TestAnalysisFragment.newInstance; it stays null when the
	 * no-argument factory is used.
	 */
	public Fragment	testFragment;
	public static DontKnowDetailFragment newInstance(Fragment parentFragment) {
		DontKnowDetailFragment fragment = new DontKnowDetailFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		fragment.testFragment = parentFragment;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_dont_know_detail, container, false);
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		// setStatusBarColor needs API 21
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getDialog().getWindow().setStatusBarColor(ContextCompat.getColor(saveActivity, R.color.top_bar_background));
		}

		Bundle bundle = getArguments();
		if (bundle != null) {
			// If the key is absent, getString returns null and replaces the empty default.
			m_sPracticeNumbers = bundle.getString("PracticeNumbers");
		}

		// Phones size the background layout inside the view instead of the window; either path
		// sets m_iMainLayoutWidth before setListContent reads it.
		if (Utilities.isPad)
			setDialogSize();
		else
			setMainLayout(view, true, false);
		findViews(view);
		setListener();
		loadListContent();
		setListContent();

		return view;
	}

	/**
	 * Fits layoutBackground to the screen in dp. The width is capped at 400 dp, and the height is
	 * the screen height minus tab bar, top margin, status bar and navigation bar, capped at
	 * kMaxLessonIndexBackgroundViewHeight. The layout params change only in a dimension where a
	 * cap applies; otherwise they keep their XML size.
	 */
	private void setMainLayout(View view, boolean bNavigationBarExist, boolean bTabBarExist) {
	    OtekLib myLib = new OtekLib(getActivity());
	    LinearLayout   layoutBackground;
	    layoutBackground = (LinearLayout) view.findViewById(R.id.layoutBackground);

	    // 根據螢幕尺寸(dp值), 調整layoutBackgroundView的對應尺寸
	    // 先找出螢幕尺寸
	    Point	screenSize = myLib.getScreenSizeInDp(getActivity());
	    int iTopMargin = 0;
		int iNavigationBarHeight = 0;
		int iTabBarHeight = 0;
	    // Dividing a dimension's pixels by density turns it back into dp, so 96 px at density 2.0
	    // gives 48 dp; the int cast truncates.
	    float fScreenDensity = saveActivity.getResources().getDisplayMetrics().density;

	    if (bNavigationBarExist)
	    	iNavigationBarHeight = (int)(saveActivity.getResources().getDimensionPixelSize(R.dimen.NavigationBarHeight) / fScreenDensity);
	    if (bTabBarExist) {
	    	iTabBarHeight = Utilities.m_iTabHeightInDp;
		}
	    iTopMargin = (int)(saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonIndexBackgroundViewTopMargin) / fScreenDensity);
	    Point mainLayoutSize = new Point();
	    
	    LinearLayout.LayoutParams framelp = (LinearLayout.LayoutParams)layoutBackground.getLayoutParams();
	    mainLayoutSize.x = screenSize.x;
	    // Example: a 640 dp tall screen with a 20 dp top margin, a 24 dp status bar and a 48 dp
	    // navigation bar gives 548 dp; the only caller passes false for the tab bar.
	    mainLayoutSize.y = screenSize.y - iTabBarHeight - iTopMargin - Utilities.m_iStatusBarInDp - iNavigationBarHeight;
	    // A narrower screen keeps the layout's own width, while m_iMainLayoutWidth still records
	    // the screen width.
	    if (screenSize.x > 400) {
	    	framelp.width = myLib.convDpToPx(saveActivity, 400);
	    	mainLayoutSize.x = 400;
	    }
	    if (mainLayoutSize.y > Utilities.kMaxLessonIndexBackgroundViewHeight){
	    	framelp.height = myLib.convDpToPx(saveActivity, Utilities.kMaxLessonIndexBackgroundViewHeight);
	    	mainLayoutSize.y = Utilities.kMaxLessonIndexBackgroundViewHeight;
	    }
	    layoutBackground.setLayoutParams(framelp);

	    m_iMainLayoutWidth = mainLayoutSize.x;
	}



	protected void findViews(View view) {
		btnBack = (Button) view.findViewById(R.id.btnBack);
		myListView = (ListView) view.findViewById(R.id.myListView);
	}

	protected void setListener() {
		btnBack.setOnClickListener(clickBack);
		myListView.setOnItemClickListener(didSelectRowAtIndexPath);
	}

	private View.OnClickListener clickBack = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			getDialog().dismiss();
		}
	};

	/**
	 * Posted when the list has no laid-out rows yet; it scrolls to the stored row once layout has
	 * had time to happen.
	 */
	private Runnable delayedScrollToItem = new Runnable() {
		public void run() {
	    	if (m_iCurSelectedRow >= 0)
	    		myListView.setSelection(m_iCurSelectedRow);
		}
	};

	/**
	 * Applies the highlight after scrolling, since the row's view may not exist until the list has
	 * moved.
	 */
	private Runnable delayedSelectLesson = new Runnable() {
		public void run() {
	    	if (m_iCurSelectedRow >= 0)
	    		listItemAdapter.setSelectedPosition(m_iCurSelectedRow);
		}
	};

    AdapterView.OnItemClickListener didSelectRowAtIndexPath = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

			// Stores the row so later scrolls can refer to it, highlights it, and opens its
			// analysis.
			m_iCurSelectedRow = arg2;
			listItemAdapter.setSelectedPosition(arg2);
    		clickWordDetail(arg2);
		}
    };

    /**
     * On tablets, sets the window to 560 dp wide and to the display height minus 40 dp, centered,
     * and records 560 as the row width; on phones it does nothing.
     */
    private void setDialogSize() {
    	if (Utilities.isPad) {
    		DisplayMetrics metrics = new DisplayMetrics();
    		WindowManager wm = (WindowManager) saveActivity
    				.getSystemService(Context.WINDOW_SERVICE);
    		Display display = wm.getDefaultDisplay();
    		display.getMetrics(metrics);
    
    		Point size = new Point();
    		display.getSize(size);
    		
    		Window window = getDialog().getWindow();
    		if (window != null) {
    			int iWidth = 560;
    			// size.y is already in pixels, so only the 40 dp margin is converted before
    			// subtracting.
    			window.setLayout(OtekLib.convDpToPx(saveActivity, iWidth), size.y - OtekLib.convDpToPx(saveActivity, 40));
    			window.setGravity(Gravity.CENTER);
    			m_iMainLayoutWidth = iWidth;
    		}
    	}
    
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
	 * Reads the practices for m_sPracticeNumbers and turns each dialog into one row title, with
	 * "##" becoming ": " and "||" becoming a space, so "A##Hi||B##Yo" becomes "A: Hi B: Yo". Rows
	 * follow the order in which DataAccess fills the list.
	 */
	private void loadListContent() {
		arrayListItem.clear();
		List<PracticeData> arrayWrongPractice = new ArrayList<PracticeData>();
		DataAccess myDataAccess = new DataAccess(saveActivity);
		myDataAccess.readPracticesByPracticeNumbers(m_sPracticeNumbers, arrayWrongPractice);
		
		for (int i = 0; i < arrayWrongPractice.size(); i++) {
			PracticeData practiceUserData = arrayWrongPractice.get(i);
			String ss = practiceUserData.sDialog.replace("##", ": ");
			ss = ss.replace("||", " ");
			Map<String, String> item = new HashMap<String, String>();
			item.put("title", ss);
			arrayListItem.add(item);
		}
		
	}

	/**
	 * Highlights a row and scrolls if needed, ignoring indexes out of range. There are three
	 * cases: nothing laid out yet, the row already on screen, or the row off screen.
	 */
	private void setListSelection(int iSelectedIndex) {
        
		if ( (iSelectedIndex >= 0) && (iSelectedIndex < arrayListItem.size()) ) {
    		// 檢查cell是否已經存在?
    		int iFirstVisiblePostion = myListView.getFirstVisiblePosition();
    		int iLastVisiblePosition = myListView.getLastVisiblePosition();
    		m_iCurSelectedRow = iSelectedIndex;
    	
    		// A last visible position below the first means no rows are laid out, so both the
    		// scroll and the highlight wait, at 800 ms and 1000 ms, and the highlight still lands
    		// after the scroll.
    		if (iLastVisiblePosition < iFirstVisiblePostion) {
        		Handler scrollHandler = new Handler();
        	    scrollHandler.postDelayed(delayedScrollToItem, 800);
     
        		Handler selectHandler = new Handler();
        	    selectHandler.postDelayed(delayedSelectLesson, 1000);
    		}
    		else if ( (iSelectedIndex >= iFirstVisiblePostion) && (iSelectedIndex <= iLastVisiblePosition) )
    			listItemAdapter.setSelectedPosition(iSelectedIndex);
    		else {
    			// Scrolls first, then highlights after 200 ms so that the row's view exists.
    			myListView.setSelection(iSelectedIndex);
        		Handler selectHandler = new Handler();
        	    selectHandler.postDelayed(delayedSelectLesson, 200);
    		}
		}
	}

	/**
	 * Builds the adapter with rows sized from m_iMainLayoutWidth and the dimen height, passing the
	 * smaller of the image-to-row width and height ratios as the scale. Example: a 600x120 image
	 * for a 300x50 dp row gives ratios 2.0 and 2.4, so 2.0 is passed.
	 */
	private void setListContent() {
		OtekLib myLib = new OtekLib(saveActivity);
	    int			nResID = R.layout.list_item_dont_word;
	    int			iTableRowWidthDp = m_iMainLayoutWidth;
	    float 		fScreenDensity = saveActivity.getResources().getDisplayMetrics().density;
	    int			iTableRowHeightDp = (int)(saveActivity.getResources().getDimensionPixelSize(R.dimen.DontKnowTableRowHeight) / fScreenDensity);
	    int			iItemImageResID = R.drawable.dontknowword_rowbkground, iItemSelectedImageResID = R.drawable.dontknowword_rowbkground_selected;
	    Point 		imageSize = myLib.getImageSize(saveActivity, iItemImageResID);
	    float 		fScaleRatioX = (float)imageSize.x/(float)iTableRowWidthDp;
	    float 		fScaleRatioY = (float)imageSize.y/(float)iTableRowHeightDp;
	    float 		fImageScaleRatio;
	    if (fScaleRatioX > fScaleRatioY)
	    	fImageScaleRatio = fScaleRatioY;
	    else
	    	fImageScaleRatio = fScaleRatioX;

	    listItemAdapter = new MySimpleListAdapter(saveActivity, arrayListItem, nResID,
	    	new String[] {"title"}, new int[] {R.id.list_item_title}, iTableRowWidthDp, iTableRowHeightDp, iItemImageResID, iItemSelectedImageResID, fImageScaleRatio);
	    myListView.setAdapter(listItemAdapter);
	}

	/**
	 * Opens TestAnalysisFragment as a dialog for the tapped index, with the same practice numbers
	 * and a fixed 320x640 view size. Its ResultReceiver runs on a Handler bound to the current
	 * thread's looper, and on code 1 it reads "CurIndex" and moves this list's highlight to that
	 * index.
	 */
	protected void clickWordDetail(int iWordIndex) {	
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		TestAnalysisFragment newFragment = TestAnalysisFragment.newInstance(testFragment);
		Bundle bundle = new Bundle();
		bundle.putInt("iCurIndex", iWordIndex);
		bundle.putInt("iViewWidth", 320);
		bundle.putInt("iViewHeight", 640);
		bundle.putString("PracticeNumbers", m_sPracticeNumbers);
		
		ResultReceiver mResultReceiver = new ResultReceiver(new Handler()) {
			 @Override
			 protected void onReceiveResult(int resultCode, Bundle resultData) {
				 if (resultCode == 1) {
					 int iCurIndex = resultData.getInt("CurIndex");
					 setListSelection(iCurIndex);
				 }
			 }
	    };	

		bundle.putParcelable("Receiver", mResultReceiver);
		newFragment.setArguments(bundle);
		newFragment.show(ft, "dialog");
	}

}
