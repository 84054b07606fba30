/*
 * Shows a settings dialog for tablets with two switches, auto-play-next and background play, and a
 * three-way font size segment, all filled from static Utilities fields. Done saves the choices to
 * the "AppPrefsFile" preferences and to Utilities, then sends result code 1 through the
 * ResultReceiver passed in the arguments under "Receiver". Purchase and restore-purchase send
 * codes 3 and 4, and every button closes the dialog. onAttach must run before onCreateView and
 * setDialogSize, because both read saveActivity. The window is sized in onResume and again after
 * each configuration change.
 */
package com.selvilia.drammajapaneselibrary.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.selvilia.drammajapaneselibrary.R;
import com.selvilia.drammajapaneselibrary.Utilities;
import com.selvilia.oteklibrary2.OtekLib;
import com.selvilia.oteklibrary2.segmented.SegmentedRadioGroup;

@SuppressLint("NewApi")
public class SettingFragmentTablet extends DialogFragment {
	/**
	 * Read from the "Receiver" argument. It stays null when there are no arguments, so every send
	 * checks it first.
	 */
	ResultReceiver resultReceiver;
	Button btnDone, btnCancel, btnPurchase, btnRestorePurchase;
	SwitchCompat switchAutoPlayNext, switchBackgroundPlay;
	SegmentedRadioGroup segmentFontSize;
	RelativeLayout layoutPurchase, layoutRestorePurchase;

	/**
	 * Loaded from "LastFuncIndex" in onCreateView, defaulting to 0 when the key is absent.
	 */
	private int m_iLastFuncIndex = 0;
	/**
	 * Width in dp of the dialog content: the screen width, capped at 400.
	 */
	private int m_iMainLayoutWidth = 0;
	private boolean m_bTemporaryFileCleared = false;
	
    /**
     * Set in onAttach; onCreateView and setDialogSize use it without a null check.
     */
    Activity saveActivity = null;

	public static SettingFragmentTablet newInstance() {
		SettingFragmentTablet f = new SettingFragmentTablet();

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View		view;

		view = inflater.inflate(R.layout.setting_dialog, container, false);

		// Window.requestFeature must be called before the dialog installs its content, which is
		// why it sits in onCreateView.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		final Bundle bundle = getArguments();
		if (bundle != null) {
			resultReceiver = bundle.getParcelable("Receiver");
		}

		// Must run before the switch, segment and listener setup below, which use the fields it
		// fills.
		findViews(view);
		
		OtekLib mylib = new OtekLib(saveActivity);
		Point screenSize = OtekLib.getScreenSizeInDp(saveActivity);
		float density = saveActivity.getResources().getDisplayMetrics().density;
		m_iMainLayoutWidth = screenSize.x;
		
		// Limit the dialog content width to 400dp
		LinearLayout layoutBackground = (LinearLayout) view.findViewById(R.id.layoutBackground);
		LinearLayout.LayoutParams framelp = (LinearLayout.LayoutParams) layoutBackground.getLayoutParams();
		// Example: on a 600dp-wide screen the content becomes 400dp converted to pixels and
		// m_iMainLayoutWidth is 400. On a 360dp screen it keeps its width and m_iMainLayoutWidth
		// stays 360.
		if (screenSize.x > 400) {
			framelp.width = OtekLib.convDpToPx(saveActivity, 400);
			m_iMainLayoutWidth = 400;
		}
		layoutBackground.setLayoutParams(framelp);
		

		// Turns a pixel dimension into dp. For example, 32px at density 2 gives 16dp.
		int iPadding = (int) (saveActivity.getResources().getDimensionPixelSize(R.dimen.setting_mainlayout_horizontal_padding) / density);

        RelativeLayout relativeLayout = (RelativeLayout)view.findViewById(R.id.layoutAutoPlayNext);
        RelativeLayout.LayoutParams frameLayout = new RelativeLayout.LayoutParams(relativeLayout.getLayoutParams());
        
        // MATCH_PARENT and WRAP_CONTENT are negative constants, so dividing by density and
        // truncating gives 0 or less. In that case the width falls back to the content width minus
        // both paddings, for example 400 - 2*16 = 368dp.
        int iLayoutWidth = (int)(frameLayout.width / density);
        if (iLayoutWidth <= 0)
        	iLayoutWidth = m_iMainLayoutWidth - 2 * iPadding;
        // The same width is reused for all five group backgrounds. Only the height differs, taken
        // in dp from each layout's own params.
        Drawable d = mylib.getTailoredDrawable(saveActivity, R.drawable.setting_group_bkground, iLayoutWidth,
        		(int)(frameLayout.height / density), 2.0f);
        relativeLayout.setBackground(d);        
        
        RelativeLayout relativeLayout1 = (RelativeLayout)view.findViewById(R.id.layoutBackgroundPlay);
        RelativeLayout.LayoutParams frameLayout1 = new RelativeLayout.LayoutParams(relativeLayout1.getLayoutParams());
        d = mylib.getTailoredDrawable(saveActivity, R.drawable.setting_group_bkground, iLayoutWidth,
        		(int)(frameLayout1.height / density), 2.0f);
        relativeLayout1.setBackground(d);   
        
        RelativeLayout relativeLayout2 = (RelativeLayout)view.findViewById(R.id.layoutFontSize);
        RelativeLayout.LayoutParams frameLayout2 = new RelativeLayout.LayoutParams(relativeLayout2.getLayoutParams());
        d = mylib.getTailoredDrawable(saveActivity, R.drawable.setting_group_bkground, iLayoutWidth,
        		(int)(frameLayout2.height / density), 2.0f);
        relativeLayout2.setBackground(d);           
        
        RelativeLayout relativeLayout3 = (RelativeLayout)view.findViewById(R.id.layoutPurchase);
        RelativeLayout.LayoutParams frameLayout3 = new RelativeLayout.LayoutParams(relativeLayout3.getLayoutParams());
        d = mylib.getTailoredDrawable(saveActivity, R.drawable.setting_group_bkground, iLayoutWidth,
        		(int)(frameLayout3.height / density), 2.0f);
        relativeLayout3.setBackground(d);           
        
        RelativeLayout relativeLayout4 = (RelativeLayout)view.findViewById(R.id.layoutRestorePurchase);
        RelativeLayout.LayoutParams frameLayout4 = new RelativeLayout.LayoutParams(relativeLayout4.getLayoutParams());
        d = mylib.getTailoredDrawable(saveActivity, R.drawable.setting_group_bkground, iLayoutWidth,
        		(int)(frameLayout4.height / density), 2.0f);
        relativeLayout4.setBackground(d);   		
		
		switchAutoPlayNext.setChecked(Utilities.m_bAutoPlayNext);
		switchBackgroundPlay.setChecked(Utilities.m_bBackgroundPlay);
		// Same mapping that clickDone uses in reverse: 2 is biggest, 1 is bigger, and any other
		// value shows normal.
		if (Utilities.m_iFontSize == 2)
			segmentFontSize.check(R.id.fontBiggest);
		else if (Utilities.m_iFontSize == 1)
			segmentFontSize.check(R.id.fontBigger);
		else
			segmentFontSize.check(R.id.fontNormal);

		// This is the same file clickDone writes to.
		SharedPreferences settings = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
	    m_iLastFuncIndex = settings.getInt("LastFuncIndex", 0);
				
		setListeners();

		// For full-version users both purchase rows are removed from the layout entirely.
		if (Utilities.m_bIsFullVersion) {
			layoutPurchase.setVisibility(View.GONE);
			layoutRestorePurchase.setVisibility(View.GONE);
		}
		
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);  
	    // Kept so the layout and sizing code can reach resources and the window manager.
	    saveActivity = activity;
	}

	
	protected void findViews(View view) {
		layoutPurchase = (RelativeLayout)view.findViewById(R.id.layoutPurchase);
		layoutRestorePurchase = (RelativeLayout)view.findViewById(R.id.layoutRestorePurchase);
		switchAutoPlayNext = (SwitchCompat) view.findViewById(R.id.switchAutoPlayNext);
		switchBackgroundPlay = (SwitchCompat) view.findViewById(R.id.switchBackgroundPlay);
		segmentFontSize = (SegmentedRadioGroup) view.findViewById(R.id.segmentFontSize);
		btnDone = (Button) view.findViewById(R.id.btnDone);
		btnCancel = (Button) view.findViewById(R.id.btnCancel);
		btnPurchase = (Button) view.findViewById(R.id.btnPurchase);
		btnRestorePurchase = (Button) view.findViewById(R.id.btnRestorePurchase);
	}
	
	private void setListeners() {
		btnDone.setOnClickListener(clickDone);
		btnCancel.setOnClickListener(clickCancel);
		btnPurchase.setOnClickListener(clickPurchase);
		btnRestorePurchase.setOnClickListener(clickRestorePurchase);
	}
		
	private View.OnClickListener clickDone = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The speed is always 1 here. It is still written to preferences and to
			// Utilities.m_iReadSpeed.
			int iPlaySpeed = 1;

			SharedPreferences settings = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();

			boolean bAutoPlayNext = switchAutoPlayNext.isChecked();
			boolean bBackgroundPlay = switchBackgroundPlay.isChecked();
			int iSelectedId = segmentFontSize.getCheckedRadioButtonId();

			int iFontSize;

			// If no segment is checked, the id is -1 and the size falls through to 0.
			if (iSelectedId == R.id.fontBiggest) 
				iFontSize = 2;
			else if (iSelectedId == R.id.fontBigger)
				iFontSize = 1;
			else
				iFontSize = 0;
			
			editor.putBoolean("AutoPlayNext", bAutoPlayNext);
			editor.putBoolean("BackgroundPlay", bBackgroundPlay);
			editor.putInt("FontSize", iFontSize);
			editor.putInt("PlaySoundSpeed", iPlaySpeed);
			// apply() writes in the background, so the Utilities fields below are set straight
			// away to keep in-memory state current.
			editor.apply();					
			
	        Utilities.m_bAutoPlayNext = bAutoPlayNext;
	        Utilities.m_bBackgroundPlay = bBackgroundPlay;
	        Utilities.m_iFontSize = iFontSize;
	        Utilities.m_iReadSpeed = iPlaySpeed;
			
			// Code 1 is sent after Utilities is updated, so the receiver already sees the new
			// values.
			if (resultReceiver != null) {
				Bundle bundle = new Bundle();
				resultReceiver.send(1, bundle);
			}

			getDialog().dismiss();
		}
	};
	
	/**
	 * Nothing is saved, so switch or font changes made in the dialog are dropped.
	 */
	private View.OnClickListener clickCancel = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			getDialog().dismiss();
		}
	};

	/**
	 * Code 3 asks the receiver to start a purchase. No settings are saved.
	 */
	private View.OnClickListener clickPurchase = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (resultReceiver != null) {
				Bundle bundle = new Bundle();
				resultReceiver.send(3, bundle);
			}

			getDialog().dismiss();
		}
	};
	
	/**
	 * Code 4 asks the receiver to restore purchases. No settings are saved.
	 */
	private View.OnClickListener clickRestorePurchase = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (resultReceiver != null) {
				Bundle bundle = new Bundle();
				resultReceiver.send(4, bundle);
			}

			getDialog().dismiss();
		}
	};
	
	
    /**
     * Width comes from the SettingViewWidth_Tablet dimension. Height is the screen height in dp
     * minus 40, at most 600. Example: an 800dp-tall screen gives 760, capped to 600, while a 500dp
     * screen gives 460.
     */
    private void setDialogSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) saveActivity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);
        Point size = new Point();
        display.getSize(size);
        Window window = getDialog().getWindow();
        // If getWindow() returns null, no size or gravity is applied.
        if (window != null) {
        	// Dialog height is the screen height minus 40dp, at most 600dp
        	Point screenSize = OtekLib.getScreenSizeInDp(saveActivity);
        	int height = screenSize.y - 40;
        	if (height > 600)
        		height = 600;
            window.setLayout(saveActivity.getResources().getDimensionPixelSize(R.dimen.SettingViewWidth_Tablet), OtekLib.convDpToPx(saveActivity, height));
            window.setGravity(Gravity.CENTER);
        }
    }

    public void onResume() {
    	super.onResume();
        
        // Runs on every resume so the layout is set once the dialog window is showing.
        setDialogSize();
    }
    
    /**
     * Reset layout on orientation updated
     * 
     * @param newConfig
     */
    public void onConfigurationChanged(Configuration newConfig) {
        // Rotation changes the screen height in dp, so the 600dp cap may apply in one orientation
        // and not the other.
        super.onConfigurationChanged(newConfig);

        setDialogSize();
    }

    public void onStop() {
    	// Code 2 is sent only when both a receiver exists and m_bTemporaryFileCleared is true. It
    	// is sent before super.onStop().
    	if (resultReceiver != null && m_bTemporaryFileCleared) {
			Bundle bundle = new Bundle();
			resultReceiver.send(2, bundle);			
    	}
    	super.onStop();
    }
}
