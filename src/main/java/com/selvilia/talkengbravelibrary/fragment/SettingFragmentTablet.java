/*
 * Shows a tablet-sized settings dialog whose controls edit the playback and font options held in
 * static fields of Utilities. onCreateView inflates the layout, binds the widgets through
 * findViews, sizes the group backgrounds from the screen width, loads each control from Utilities
 * and only then attaches the listeners. Each listener writes its new value both to the
 * "AppPrefsFile" preferences and to the matching Utilities field, so a change takes effect as soon
 * as it is made and there is no separate save step. An optional ResultReceiver from the arguments
 * gets numeric codes for purchase, restore and stop events, and the window size is reapplied on
 * resume and on configuration changes.
 */
package com.selvilia.talkengbravelibrary.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.SwitchCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.selvilia.oteklibrary2.OtekLib;
import com.selvilia.oteklibrary2.segmented.SegmentedRadioGroup;
import com.selvilia.talkengbravelibrary.R;
import com.selvilia.talkengbravelibrary.Utilities;

import java.util.ArrayList;

public class SettingFragmentTablet extends DialogFragment
 {
	 /**
	  * Host activity captured in onAttach, which runs before onCreateView; the sizing, resource
	  * and OtekLib calls in onCreateView and setDialogSize read it, so it must be set before
	  * either runs.
	  */
	 Activity						saveActivity;

	 SwitchCompat m_switchAutoPlayNext;
	 SwitchCompat m_switchBackgroundPlay;
	 SwitchCompat m_switchAutoRecyclePlay;

	 SegmentedRadioGroup		m_segmentFontSize;
	 Button						m_btnDone;
	 Button						m_btnCancel;
	 Button						m_btnPurchase;
	 Button						m_btnRestorePurchase;

	 Spinner m_spinnerWordSentReadingTimes;
	 Spinner m_spinnerUnitReadingTimes;
	 Spinner m_spinnerReadAllTimeDelay;

	 RelativeLayout				m_layoutPurchase;
	 RelativeLayout				m_layoutRestorePurchase;
	 RelativeLayout				m_layoutAutoPlayNext;

	 /**
	  * Optional callback read from the "Receiver" argument; it stays null when no arguments are
	  * given, and then purchase, restore and stop events go unreported.
	  */
	 ResultReceiver m_resultReceiver;

	 private int				m_iLastFuncIndex = 0;
	 /**
	  * Panel width in dp: the screen width, or 410 on wider screens. It is the fallback width for
	  * the group backgrounds when a layout gives no positive width.
	  */
	 private int				m_iMainLayoutWidth = 0;

	 private boolean			m_bTemporaryFileCleared = false;

	 /**
	  * Returns an instance with no arguments; a caller that wants results must attach a "Receiver"
	  * parcelable through setArguments before the view is created.
	  */
	 public static SettingFragmentTablet newInstance ()
	 {
		 return new SettingFragmentTablet ();
	 }

	 public SettingFragmentTablet ()
	 {
		 m_resultReceiver = null;
	 }

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
	}
	
	@Override
	public void onAttach (Activity activity) {
	    super.onAttach (activity);
	    saveActivity = activity;
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container,
			   					Bundle savedInstanceState) {
		View v = inflater.inflate (R.layout.setting_dialog, container, false);
		
        // Window features must be requested before the window gets its content, so the title bar
        // is removed here while the view is still being built.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        
		Bundle args = getArguments ();
		if ( args != null ) {
			m_resultReceiver = args.getParcelable ("Receiver");
		}


		// Binds every widget field; all steps below that touch the m_ fields depend on this
		// running first, or they would throw on null.
		findViews (v);

		OtekLib otekLib = new OtekLib (saveActivity);

		// Screen size in dp and the density are used to convert pixel layout sizes to dp, since
		// getTailoredDrawable is given dp sizes here.
		Point pt = OtekLib.getScreenSizeInDp (saveActivity);
		float fDensity = saveActivity.getResources ().getDisplayMetrics ().density;
		m_iMainLayoutWidth = pt.x;

		// Limit the settings panel to 410dp on wide screens
		LinearLayout layoutSettingBackground = (LinearLayout)v.findViewById (R.id.layoutBackground);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)layoutSettingBackground.getLayoutParams ();
		if ( pt.x > 410 ) {
			params.width = OtekLib.convDpToPx (saveActivity, 410);
			m_iMainLayoutWidth = 410;
		}
		layoutSettingBackground.setLayoutParams (params);

		// The horizontal padding dimension is in pixels, so dividing by density gives dp; for
		// example 48px at density 3 gives 16dp.
		int m_iMainLayoutPadding = (int)(saveActivity.getResources ().getDimensionPixelSize (R.dimen.setting_mainlayout_horizontal_padding ) / fDensity);

		RelativeLayout layoutAutoPlayNext = (RelativeLayout)v.findViewById (R.id.layoutAutoPlayNext);
		RelativeLayout.LayoutParams oPrevParams = new RelativeLayout.LayoutParams (layoutAutoPlayNext.getLayoutParams ());
		// A MATCH_PARENT or WRAP_CONTENT width is negative, and dividing it by density and
		// truncating gives zero or less, so the fallback applies: on a 900dp screen the width is
		// capped at 410, and with 16dp padding the drawable width is 410 - 32 = 378dp.
		int iWidth = (int)(oPrevParams.width / fDensity);
		if ( iWidth <= 0 )
			iWidth = m_iMainLayoutWidth - m_iMainLayoutPadding * 2;
		int iHeight = (int)(oPrevParams.height / fDensity);
		// This one drawable, sized to the auto-play-next row's height, is shared by the five rows
		// below, so those rows are assumed to share that height.
		Drawable bkDrawable = otekLib.getTailoredDrawable (saveActivity, R.drawable.setting_group_bkground, iWidth, iHeight, 2);
		layoutAutoPlayNext.setBackground (bkDrawable);

		RelativeLayout layoutAutoRecyclePlay = (RelativeLayout)v.findViewById (R.id.layoutAutoRecyclePlay);
		layoutAutoRecyclePlay.setBackground (bkDrawable);

		RelativeLayout layoutWordSentReadingTimes = (RelativeLayout)v.findViewById (R.id.layoutWordSentReadingTimes);
		layoutWordSentReadingTimes.setBackground (bkDrawable);

		RelativeLayout layoutUnitReadingTimes = (RelativeLayout)v.findViewById (R.id.layoutUnitReadingTimes);
		layoutUnitReadingTimes.setBackground (bkDrawable);

		RelativeLayout layoutReadAllTimeDelay = (RelativeLayout)v.findViewById (R.id.layoutReadAllTimeDelay);
		layoutReadAllTimeDelay.setBackground (bkDrawable);


		RelativeLayout layoutBackgroundPlay = (RelativeLayout)v.findViewById (R.id.layoutBackgroundPlay);
		// The remaining rows keep the width computed above and differ only in height, so each gets
		// its own drawable built from its own layout height.
		oPrevParams = new RelativeLayout.LayoutParams (layoutBackgroundPlay.getLayoutParams ());
		iHeight = (int)(oPrevParams.height / fDensity);
		layoutBackgroundPlay.setBackground (otekLib.getTailoredDrawable (saveActivity, R.drawable.setting_group_bkground, iWidth, iHeight, 2));

		RelativeLayout layoutFontSize = (RelativeLayout)v.findViewById (R.id.layoutFontSize);
		oPrevParams = new RelativeLayout.LayoutParams (layoutFontSize.getLayoutParams ());
		iHeight = (int)(oPrevParams.height / fDensity);
		layoutFontSize.setBackground (otekLib.getTailoredDrawable (saveActivity, R.drawable.setting_group_bkground, iWidth, iHeight, 2));

		RelativeLayout layoutPurchase = (RelativeLayout)v.findViewById (R.id.layoutPurchase);
		oPrevParams = new RelativeLayout.LayoutParams (layoutPurchase.getLayoutParams ());
		iHeight = (int)(oPrevParams.height / fDensity);
		layoutPurchase.setBackground (otekLib.getTailoredDrawable (saveActivity, R.drawable.setting_group_bkground, iWidth, iHeight, 2));

		RelativeLayout layoutRestorePurchase = (RelativeLayout)v.findViewById (R.id.layoutRestorePurchase);
		oPrevParams = new RelativeLayout.LayoutParams (layoutRestorePurchase.getLayoutParams ());
		iHeight = (int)(oPrevParams.height / fDensity);
		layoutRestorePurchase.setBackground (otekLib.getTailoredDrawable (saveActivity, R.drawable.setting_group_bkground, iWidth, iHeight, 2));

		ArrayList<String> list = new ArrayList<> ();
		// Choices "1" to "10" sit at positions 0 to 9, so a position maps to a count by adding
		// one.
		for ( int i = 1; i <= 10; i++ ) {
			list.add (String.valueOf (i));
		}
		// Each spinner gets its own adapter instance even though both show the same list.
		ArrayAdapter<String> adapter = new ArrayAdapter<> (getActivity (), R.layout.small_spinner_dropdown_item, list);
		m_spinnerWordSentReadingTimes.setAdapter (adapter);
		adapter = new ArrayAdapter<> (getActivity (), R.layout.small_spinner_dropdown_item, list);
		m_spinnerUnitReadingTimes.setAdapter (adapter);

		// Delay choices in seconds: 0.5, then 1 to 10
		ArrayList<String> delayTimeList = new ArrayList<> ();
		delayTimeList.add ("0.5");
		for ( int i = 1; i <= 10; i++ ) {
			delayTimeList.add (String.valueOf (i));
		}
		adapter = new ArrayAdapter<> (getActivity (), R.layout.small_spinner_dropdown_item, delayTimeList);
		m_spinnerReadAllTimeDelay.setAdapter (adapter);

		// Controls are set before setListeners runs, so restoring the saved state here does not
		// trigger the handlers and write the same values back.
		m_switchAutoPlayNext.setChecked (Utilities.m_bAutoPlayNext);

		m_switchBackgroundPlay.setChecked (Utilities.m_bBackgroundPlay);
		m_switchAutoRecyclePlay.setChecked (Utilities.m_bAutoRecyclePlay);

		// Font size codes: 2 is biggest, 1 is bigger, and any other value shows as normal.
		if ( Utilities.m_iFontSize == 2 )
			m_segmentFontSize.check (R.id.fontBiggest);
		else if ( Utilities.m_iFontSize == 1 )
			m_segmentFontSize.check (R.id.fontBigger);
		else
			m_segmentFontSize.check (R.id.fontNormal);

		SharedPreferences prefs = getActivity ().getSharedPreferences ("AppPrefsFile", Context.MODE_PRIVATE);
		m_iLastFuncIndex = prefs.getInt ("LastFuncIndex", 0);

		setListeners ();

		// The auto-play-next row is hidden while auto-recycle play is on; changeAutoRecyclePlay
		// applies the same rule when the switch changes.
		if ( Utilities.m_bAutoRecyclePlay ) {
			m_layoutAutoPlayNext.setVisibility (View.GONE);
		} else {
			m_layoutAutoPlayNext.setVisibility (View.VISIBLE);
		}

		// Purchase rows are only hidden for the full version; otherwise their visibility stays as
		// the layout defines it.
		if ( Utilities.m_bIsFullVersion ) {
			m_layoutPurchase.setVisibility (View.GONE);
			m_layoutRestorePurchase.setVisibility (View.GONE);
		}

		// Stored counts map back to positions by subtracting one, for example 3 readings selects
		// position 2.
		m_spinnerWordSentReadingTimes.setSelection (Utilities.m_iWordSentReadingTimes - 1);
		m_spinnerUnitReadingTimes.setSelection (Utilities.m_iUnitReadingTimes - 1);
		// Integer division turns milliseconds into a position: 500 gives 0 (the "0.5" entry) and
		// 3000 gives 3 (the "3" entry), the inverse of changeReadAllTimeDelay.
		m_spinnerReadAllTimeDelay.setSelection ((int)(Utilities.m_readAllTimeDelay / 1000));

		return v;
	}
	
	/**
	 * Looks up every widget the class keeps in fields; it must run before setListeners and before
	 * any control is loaded.
	 */
	protected void findViews(View v)
	{
		m_layoutPurchase        = (RelativeLayout)v.findViewById (R.id.layoutPurchase);
		m_layoutRestorePurchase = (RelativeLayout)v.findViewById (R.id.layoutRestorePurchase);
		m_layoutAutoPlayNext    = (RelativeLayout)v.findViewById (R.id.layoutAutoPlayNext);

		m_switchAutoPlayNext  = (SwitchCompat)v.findViewById (R.id.switchAutoPlayNext);

		m_switchBackgroundPlay  = (SwitchCompat)v.findViewById (R.id.switchBackgroundPlay);

		m_switchAutoRecyclePlay  = (SwitchCompat)v.findViewById (R.id.switchAutoRecyclePlay);

		m_spinnerWordSentReadingTimes  = (Spinner)v.findViewById (R.id.spinnerWordSentReadingTimes);
		m_spinnerUnitReadingTimes      = (Spinner)v.findViewById (R.id.spinnerUnitReadingTimes);
		m_spinnerReadAllTimeDelay      = (Spinner)v.findViewById (R.id.spinnerReadAllTimeDelay);

		m_segmentFontSize       = (SegmentedRadioGroup)v.findViewById (R.id.segmentFontSize);
		m_btnDone               = (Button)v.findViewById (R.id.btnDone);
		m_btnCancel             = (Button)v.findViewById (R.id.btnCancel);
		m_btnPurchase           = (Button)v.findViewById (R.id.btnPurchase);
		m_btnRestorePurchase    = (Button)v.findViewById (R.id.btnRestorePurchase);
	}

	/**
	 * Called only after all controls hold their restored values, so the handlers react only to
	 * later changes.
	 */
	private void setListeners ()
	{
		m_btnDone.setOnClickListener (clickDone);
		m_btnCancel.setOnClickListener (clickCancel);
		m_segmentFontSize.setOnCheckedChangeListener (changeFontSize);

		m_switchAutoPlayNext.setOnCheckedChangeListener (changeAutoPlayNext);

		m_switchBackgroundPlay.setOnCheckedChangeListener (changeBackgroundPlay);

		m_switchAutoRecyclePlay.setOnCheckedChangeListener (changeAutoRecyclePlay);

		m_spinnerWordSentReadingTimes.setOnItemSelectedListener (changeWordSentReadingTimes);

		m_spinnerUnitReadingTimes.setOnItemSelectedListener (changeUnitReadingTimes);

		m_spinnerReadAllTimeDelay.setOnItemSelectedListener (changeReadAllTimeDelay);

		m_btnPurchase.setOnClickListener (clickPurchase);
		m_btnRestorePurchase.setOnClickListener (clickRestorePurchase);
	}


	private View.OnClickListener clickDone = new View.OnClickListener()
	{
		@Override
		public void onClick (View v)
		{
			getDialog ().dismiss ();
		}
	};
	
	/**
	 * Like Done, this only dismisses the dialog; every setting was already saved by its listener
	 * when it changed, so nothing is undone.
	 */
	private View.OnClickListener clickCancel = new View.OnClickListener()
	{
		@Override
		public void onClick (View v)
		{
			getDialog ().dismiss ();
		}
	};

	private RadioGroup.OnCheckedChangeListener changeFontSize = new RadioGroup.OnCheckedChangeListener ()
	{
		public void onCheckedChanged (RadioGroup group, int checkedId)
		{
			// Maps the checked segment to the same 0, 1 or 2 code that onCreateView reads from
			// Utilities.m_iFontSize.
			int iFontSize = 0;
			if ( checkedId == R.id.fontBiggest )
				iFontSize = 2;
			else if ( checkedId == R.id.fontBigger )
				iFontSize = 1;
			else
				iFontSize = 0;
			
			SharedPreferences prefs = getActivity ().getSharedPreferences ("AppPrefsFile", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = prefs.edit ();
			prefsEditor.putInt ("FontSize", iFontSize);
			// apply writes to disk asynchronously; the Utilities field below is what running code
			// reads right away.
			prefsEditor.apply ();

			Utilities.m_iFontSize = iFontSize;
		}
	};

	private CompoundButton.OnCheckedChangeListener changeAutoPlayNext = new CompoundButton.OnCheckedChangeListener ()
	{
		@Override
		public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
			SharedPreferences prefs = getActivity ().getSharedPreferences ("AppPrefsFile", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = prefs.edit ();
			prefsEditor.putBoolean ("AutoPlayNext", isChecked);
			prefsEditor.apply ();

			Utilities.m_bAutoPlayNext = isChecked;
		}
	};

	private CompoundButton.OnCheckedChangeListener changeBackgroundPlay = new CompoundButton.OnCheckedChangeListener ()
	{
		@Override
		public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
			SharedPreferences prefs = getActivity ().getSharedPreferences ("AppPrefsFile", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = prefs.edit ();
			prefsEditor.putBoolean ("BackgroundPlay", isChecked);
			prefsEditor.apply ();

			Utilities.m_bBackgroundPlay = isChecked;
		}
	};

	private CompoundButton.OnCheckedChangeListener changeAutoRecyclePlay = new CompoundButton.OnCheckedChangeListener ()
	{
		@Override
		public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
			SharedPreferences prefs = getActivity ().getSharedPreferences ("AppPrefsFile", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = prefs.edit ();
			prefsEditor.putBoolean ("AutoRecyclePlay", isChecked);
			prefsEditor.apply ();

			// Besides storing the flag, this shows or hides the auto-play-next row to match it.
			Utilities.m_bAutoRecyclePlay = isChecked;

			if ( isChecked ) {
				m_layoutAutoPlayNext.setVisibility (View.GONE);
			} else {
				m_layoutAutoPlayNext.setVisibility (View.VISIBLE);
			}

		}
	};

	private AdapterView.OnItemSelectedListener changeWordSentReadingTimes = new AdapterView.OnItemSelectedListener ()
	{
		@Override
		public void onItemSelected (AdapterView<?> parent, View view, int position, long id) {
			// Position 0 means one reading, position 9 means ten.
			int iWordSentReadingTimes = position + 1;

			SharedPreferences prefs = getActivity ().getSharedPreferences ("AppPrefsFile", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = prefs.edit ();
			prefsEditor.putInt ("WordSentReadingTimes", iWordSentReadingTimes);
			prefsEditor.apply ();

			Utilities.m_iWordSentReadingTimes = iWordSentReadingTimes;
		}

		@Override
		public void onNothingSelected (AdapterView<?> parent) {

		}
	};
	private AdapterView.OnItemSelectedListener changeUnitReadingTimes = new AdapterView.OnItemSelectedListener ()
	{
		@Override
		public void onItemSelected (AdapterView<?> parent, View view, int position, long id) {
			int iUnitReadingTimes = position + 1;

			SharedPreferences prefs = getActivity ().getSharedPreferences ("AppPrefsFile", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = prefs.edit ();
			prefsEditor.putInt ("UnitReadingTimes", iUnitReadingTimes);
			prefsEditor.apply ();

			Utilities.m_iUnitReadingTimes = iUnitReadingTimes;
		}

		@Override
		public void onNothingSelected (AdapterView<?> parent) {

		}
	};

	private AdapterView.OnItemSelectedListener changeReadAllTimeDelay = new AdapterView.OnItemSelectedListener ()
	{
		@Override
		public void onItemSelected (AdapterView<?> parent, View view, int position, long id) {
			long ReadAllTimeDelay;
			// Position 0 is the "0.5" entry, so it maps to 500 ms; any other position is whole
			// seconds, for example position 4 gives 4000 ms.
			if ( position == 0 )
				ReadAllTimeDelay = 500;
			else
				ReadAllTimeDelay = position * 1000L;

			SharedPreferences prefs = getActivity ().getSharedPreferences ("AppPrefsFile", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = prefs.edit ();
			prefsEditor.putLong ("ReadAllTimeDelay", ReadAllTimeDelay);
			prefsEditor.apply ();

			Utilities.m_readAllTimeDelay = ReadAllTimeDelay;
		}

		@Override
		public void onNothingSelected (AdapterView<?> parent) {

		}
	};

	private View.OnClickListener clickPurchase = new View.OnClickListener ()
	{
		@Override
		public void onClick (View v) {
			if ( m_resultReceiver != null ) {
				Bundle data = new Bundle ();
				// Code 3 asks the receiver to start a purchase; the dialog closes whether or not a
				// receiver is present.
				m_resultReceiver.send (3, data);
			}
			getDialog ().dismiss ();
		}
	};

	private View.OnClickListener clickRestorePurchase = new View.OnClickListener ()
	{
		@Override
		public void onClick (View v) {
			if ( m_resultReceiver != null ) {
				Bundle data = new Bundle ();
				// Code 4 asks the receiver to restore a purchase, then the dialog closes.
				m_resultReceiver.send (4, data);
			}
			getDialog ().dismiss ();
		}
	};

	/**
	 * Sets the dialog window to the tablet width from resources and a height taken from the
	 * current screen height, centred on screen.
	 */
	private void setDialogSize ()
	{
		DisplayMetrics oDisplayMetrics = new DisplayMetrics ();
		WindowManager wm = (WindowManager)saveActivity.getSystemService (Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay ();
		display.getMetrics (oDisplayMetrics);


		Point pt = new Point ();
		display.getSize (pt);

		Window window = getDialog ().getWindow ();

		if ( window != null ) {
			// Screen height minus a margin, capped at 700dp
			int dialogHeightDp = OtekLib.getScreenSizeInDp (saveActivity).y - 40;
			// Example: a 800dp tall screen gives 760, capped to 700; a 600dp tall screen gives
			// 560, which is kept.
			if ( dialogHeightDp > 700 )
				dialogHeightDp = 700;

			// Width is already in pixels from the dimension resource, while the height is
			// converted from dp.
			window.setLayout (saveActivity.getResources ().getDimensionPixelSize (R.dimen.SettingViewWidth_Tablet), OtekLib.convDpToPx (saveActivity, dialogHeightDp));

			window.setGravity (Gravity.CENTER);
		}
	}
	
	@Override
	public void onResume () {
		super.onResume ();
		// Resizing on resume and on configuration changes keeps the height cap in step with the
		// current screen height, for example after rotation.
		setDialogSize ();
	}

    @Override
    public void onConfigurationChanged (Configuration newConfig) {
    	super.onConfigurationChanged (newConfig);
		setDialogSize ();
    }
	
	@Override
	public void onStop () {
		// With a receiver present, code 1 is sent on every stop and code 2 is also sent when
		// m_bTemporaryFileCleared is true; both go out before super.onStop.
		if ( m_resultReceiver != null ) {
			if ( m_resultReceiver != null ) {
				Bundle data = new Bundle ();
				m_resultReceiver.send (1, data);
			}
			if ( m_bTemporaryFileCleared ) {
				Bundle data = new Bundle ();
				m_resultReceiver.send (2, data);
			}
		}
		
		super.onStop ();

	}

 }
