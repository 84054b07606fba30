/*
 * Settings screen with switches for auto play next and background play, a three-way font size
 * segment, and purchase and restore buttons. onCreateView finds the widgets, caps the panel at 400
 * dp wide, sizes each group's background to it, loads current values from Utilities and only then
 * attaches listeners. Each control change is saved at once to the AppPrefsFile preferences and
 * copied into the matching Utilities field. Done, Cancel, Back, Purchase and Restore report an
 * action string to the host through DataPassListener.passData, and the host can send REFRESH_VIEW
 * back to hide the purchase rows.
 */
package com.selvilia.drammajapaneselibrary.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.SwitchCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.selvilia.drammajapaneselibrary.R;
import com.selvilia.drammajapaneselibrary.Utilities;
import com.selvilia.oteklibrary2.DataPassListener;
import com.selvilia.oteklibrary2.OtekLib;
import com.selvilia.oteklibrary2.segmented.SegmentedRadioGroup;

public class SettingFragment extends Fragment implements DataPassListener {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    RelativeLayout layoutPurchase;
    RelativeLayout layoutRestorePurchase;
    SwitchCompat switchAutoPlayNext;
    SwitchCompat switchBackgroundPlay;
    SegmentedRadioGroup segmentFontSize;
    Button btnDone;
    Button btnCancel;
    Button btnPurchase;
    Button btnRestorePurchase;

    private int m_iLastFuncIndex = 0;
    /**
     * Panel width in dp, at most 400; zero until onCreateView computes it.
     */
    private int m_iMainLayoutWidth = 0;

    /**
     * Host activity captured in onAttach. Each button and the Back key cast it to
     * DataPassListener, so the host must implement that interface or the cast throws
     * ClassCastException.
     */
    Activity saveActivity = null;

    private String mParam1;
    private String mParam2;

    public SettingFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SettingFragment.
     */
    public static SettingFragment newInstance(String param1, String param2) {
        SettingFragment fragment = new SettingFragment();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_setting, container, false);

        // Create a listener to catch BackButton event
        view.setFocusableInTouchMode(true);
        // A view only gets key events through its OnKeyListener while it has focus, which is why
        // it is made focusable in touch mode and given focus here.
        view.requestFocus();
        view.setOnKeyListener( new View.OnKeyListener()
        {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                if( keyCode == KeyEvent.KEYCODE_BACK )
                {
                    // Passing null with POP_BACK_STACK_INCLUSIVE pops every back-stack entry, not
                    // just this fragment. The host is then told "0", as with Cancel. Only the
                    // key-down acts; the key-up is taken too.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE); //go back in fragment stack

                        ((DataPassListener) saveActivity).passData("SettingFragment", "", "DONE_SETTING", "0", null);
                    }

                    return true;
                }
                return false;
            }
        } );

        // Must run first: the switches, segment and buttons used below stay null until findViews
        // assigns them.
        findViews(view);

        OtekLib mylib =  new OtekLib(saveActivity);
        Point screenSize = OtekLib.getScreenSizeInDp(saveActivity);
        float density = saveActivity.getResources().getDisplayMetrics().density;

        // Starts at the full screen width in dp and is capped at 400. For example, a 411 dp screen
        // gives 400, while a 360 dp screen keeps 360 and the layout's own width.
        m_iMainLayoutWidth = screenSize.x;
        LinearLayout layoutBackground = (LinearLayout) view.findViewById(R.id.layoutBackground);
        LinearLayout.LayoutParams framelp = (LinearLayout.LayoutParams)layoutBackground.getLayoutParams();
        if (screenSize.x > 400) {
            framelp.width = OtekLib.convDpToPx(saveActivity, 400);
            m_iMainLayoutWidth = 400;
        }
        layoutBackground.setLayoutParams(framelp);

        // The panel's horizontal padding, in dp after dividing the pixel dimension by density.
        int iPadding = (int)(saveActivity.getResources().getDimensionPixelSize(R.dimen.setting_mainlayout_horizontal_padding) / density);

        // auto play layout
        RelativeLayout layoutAutoPlayNext = (RelativeLayout) view.findViewById(R.id.layoutAutoPlayNext);
        // Copying the layout params gives the declared width and height in pixels; dividing by
        // density turns them into dp for the drawable.
        RelativeLayout.LayoutParams frameLayout = new RelativeLayout.LayoutParams(layoutAutoPlayNext.getLayoutParams());
        int iLayoutWidth = (int)(frameLayout.width / density);
        // A match_parent or wrap_content width is negative and divides to zero or less, e.g.
        // (int)(-1 / 2.0f) = 0. The group width then falls back to the panel width minus padding
        // on both sides, for example 400 - 2 * 16 = 368 dp.
        if (iLayoutWidth <= 0)
            iLayoutWidth = m_iMainLayoutWidth - iPadding * 2;
        Drawable tailoredDrawable = mylib.getTailoredDrawable(saveActivity, R.drawable.setting_group_bkground, iLayoutWidth, (int)(frameLayout.height / density), 2f);
        layoutAutoPlayNext.setBackground(tailoredDrawable);

        // background play layout
        RelativeLayout layoutBackgroundPlay = (RelativeLayout) view.findViewById(R.id.layoutBackgroundPlay);
        RelativeLayout.LayoutParams frameLayoutBackgroundPlay = new RelativeLayout.LayoutParams(layoutBackgroundPlay.getLayoutParams());
        // All five groups reuse the width computed for the auto play group; only the height comes
        // from each group's own layout params.
        tailoredDrawable = mylib.getTailoredDrawable(saveActivity, R.drawable.setting_group_bkground, iLayoutWidth, (int)(frameLayoutBackgroundPlay.height / density), 2f);
        layoutBackgroundPlay.setBackground(tailoredDrawable);

        // font size layout
        RelativeLayout layoutFontSize = (RelativeLayout) view.findViewById(R.id.layoutFontSize);
        RelativeLayout.LayoutParams frameLayoutFontSize = new RelativeLayout.LayoutParams(layoutFontSize.getLayoutParams());
        tailoredDrawable = mylib.getTailoredDrawable(saveActivity, R.drawable.setting_group_bkground, iLayoutWidth, (int)(frameLayoutFontSize.height / density), 2f);
        layoutFontSize.setBackground(tailoredDrawable);

        // purchase layout
        RelativeLayout layoutPurchaseView = (RelativeLayout) view.findViewById(R.id.layoutPurchase);
        RelativeLayout.LayoutParams frameLayoutPurchase = new RelativeLayout.LayoutParams(layoutPurchaseView.getLayoutParams());
        tailoredDrawable = mylib.getTailoredDrawable(saveActivity, R.drawable.setting_group_bkground, iLayoutWidth, (int)(frameLayoutPurchase.height / density), 2f);
        layoutPurchaseView.setBackground(tailoredDrawable);

        // restore purchase layout
        RelativeLayout layoutRestorePurchaseView = (RelativeLayout) view.findViewById(R.id.layoutRestorePurchase);
        RelativeLayout.LayoutParams frameLayoutRestorePurchase = new RelativeLayout.LayoutParams(layoutRestorePurchaseView.getLayoutParams());
        tailoredDrawable = mylib.getTailoredDrawable(saveActivity, R.drawable.setting_group_bkground, iLayoutWidth, (int)(frameLayoutRestorePurchase.height / density), 2f);
        layoutRestorePurchaseView.setBackground(tailoredDrawable);

        // Values are applied before setListeners, so setting them here fires none of the change
        // listeners and rewrites no preferences.
        switchAutoPlayNext.setChecked(Utilities.m_bAutoPlayNext);
        switchBackgroundPlay.setChecked(Utilities.m_bBackgroundPlay);
        // Font size codes: 2 is biggest, 1 is bigger and any other value shows normal.
        if (Utilities.m_iFontSize == 2)
            segmentFontSize.check(R.id.fontBiggest);
        else if (Utilities.m_iFontSize == 1)
            segmentFontSize.check(R.id.fontBigger);
        else
            segmentFontSize.check(R.id.fontNormal);

        setListeners();

        // With the full version active, both purchase rows are removed from the layout. passData
        // repeats this check when the host sends REFRESH_VIEW.
        if (Utilities.m_bIsFullVersion) {
            layoutPurchase.setVisibility(View.GONE);
            layoutRestorePurchase.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * This is the onAttach(Activity) overload, so saveActivity is an Activity, which the
     * DataPassListener casts rely on.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        saveActivity = activity;
    }

    /**
     * Assigns every widget field from the inflated view. onCreateView and setListeners dereference
     * these fields, so this must be called before them.
     */
    protected void findViews(View view) {
        layoutPurchase = (RelativeLayout) view.findViewById(R.id.layoutPurchase);
        layoutRestorePurchase = (RelativeLayout) view.findViewById(R.id.layoutRestorePurchase);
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
        switchAutoPlayNext.setOnCheckedChangeListener(changeAutoPlayNext);
        switchBackgroundPlay.setOnCheckedChangeListener(changeBackgroundPlay);
        segmentFontSize.setOnCheckedChangeListener(changeFontSize);
        btnPurchase.setOnClickListener(clickPurchase);
        btnRestorePurchase.setOnClickListener(clickRestorePurchase);
    }

    /**
     * Done reports "1" and Cancel reports "0" under the same DONE_SETTING action. Preferences were
     * already written by the change listeners as each control moved, so the value only tells the
     * host which button closed the screen.
     */
    private View.OnClickListener clickDone = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // notify the host activity
            ((DataPassListener) saveActivity).passData("SettingFragment", "", "DONE_SETTING", "1", null);
        }
    };

    private View.OnClickListener clickCancel = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // notify the host activity
            ((DataPassListener) saveActivity).passData("SettingFragment", "", "DONE_SETTING", "0", null);
        }
    };

    /**
     * Purchase and restore start nothing here; the host acts on the BUY_PRO_VERSION or
     * RESTORE_PURCHASE action it receives.
     */
    private View.OnClickListener clickPurchase = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // notify the host activity
            ((DataPassListener) saveActivity).passData("SettingFragment", "", "BUY_PRO_VERSION", "1", null);
        }
    };

    private View.OnClickListener clickRestorePurchase = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // notify the host activity
            ((DataPassListener) saveActivity).passData("SettingFragment", "", "RESTORE_PURCHASE", "0", null);
        }
    };

    private CompoundButton.OnCheckedChangeListener changeAutoPlayNext =
            new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // apply() writes in the background, so the static
                    // field is updated directly for immediate readers.
                    SharedPreferences settings = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("AutoPlayNext", isChecked);
                    editor.apply();
                    Utilities.m_bAutoPlayNext = isChecked;
                }};

    private CompoundButton.OnCheckedChangeListener changeBackgroundPlay =
            new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Same pattern as auto play next: the BackgroundPlay key is written with
                    // apply() and mirrored into Utilities.m_bBackgroundPlay.
                    SharedPreferences settings = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("BackgroundPlay", isChecked);
                    editor.apply();
                    Utilities.m_bBackgroundPlay = isChecked;
                }};

    private RadioGroup.OnCheckedChangeListener changeFontSize =
            new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Check which radio button was clicked
                    int iFontSize = 0;
                    // Maps the checked button back to the code read at load time: R.id.fontBiggest
                    // to 2, R.id.fontBigger to 1, anything else to 0.
                    if(checkedId == R.id.fontBiggest) {
                        iFontSize = 2;
                    } else if (checkedId == R.id.fontBigger) {
                        iFontSize = 1;
                    }
                    // The FontSize key stores the same 0 to 2 code that onCreateView reads back
                    // through Utilities.m_iFontSize.
                    SharedPreferences settings = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt("FontSize", iFontSize);
                    editor.apply();
                    Utilities.m_iFontSize = iFontSize;
                }};

    /**
     * Only REFRESH_VIEW is handled, matched without regard to case; any other action is ignored.
     * The purchase rows are only ever hidden here, never shown again.
     */
    @Override
    public void passData(String src_fragment, String traget_fragment, String action, String data, Bundle bundle) {
        // Receive message from other Fragment
        // Hide purchase options once the full version is active
        if (action.equalsIgnoreCase("REFRESH_VIEW")) {
            // Touches the layout fields, so it relies on onCreateView having run findViews before
            // the host sends REFRESH_VIEW.
            if (Utilities.m_bIsFullVersion) {
                layoutPurchase.setVisibility(View.GONE);
                layoutRestorePurchase.setVisibility(View.GONE);
            }
        }
    }
}
