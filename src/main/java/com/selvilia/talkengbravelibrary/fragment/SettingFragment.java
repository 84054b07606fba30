/*
 * Shows a settings panel whose switches, spinners and font-size segments edit playback and display
 * options. Each change is written at once to the "AppPrefsFile" shared preferences and mirrored
 * into static fields of Utilities. onAttach keeps the host activity; onCreateView builds and sizes
 * the panel, fills the controls from Utilities before attaching listeners, then restores spinner
 * positions and schedules two delayed runnables. The done, cancel, back-key and purchase handlers
 * do nothing locally: they report a kind string such as DONE_SETTING or BUY_PRO_VERSION to the
 * host through its DataPassListener.passData. The host can in turn call this fragment's passData
 * with REFRESH_VIEW to hide the purchase rows once Utilities.m_bIsFullVersion is set.
 */
package com.selvilia.talkengbravelibrary.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.SwitchCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.selvilia.oteklibrary2.DataPassListener;
import com.selvilia.oteklibrary2.OtekLib;
import com.selvilia.oteklibrary2.segmented.SegmentedRadioGroup;
import com.selvilia.talkengbravelibrary.R;
import com.selvilia.talkengbravelibrary.Utilities;

import java.util.ArrayList;

/**
 * Implements DataPassListener so the host can push messages back in. The host activity must also
 * implement DataPassListener, because every button handler and the back-key handler cast
 * saveActivity to that interface.
 */
public class SettingFragment  extends Fragment implements DataPassListener {
    /**
     * Bundle keys used by newInstance to store the two string arguments and by onCreate to read
     * them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private int m_iLastFuncIndex = 0;
    /**
     * Panel width in dp. It starts as the screen width and is capped at 410 in onCreateView, and
     * it serves as the fallback width for the group backgrounds.
     */
    private int m_iMainLayoutWidth = 0;
    /**
     * Reset to false each time the view is built, then set true by delayedSetInitializedFlag about
     * 600 ms later.
     */
    private boolean m_bInitialized;

    /**
     * Host activity captured in onAttach. It is null until the fragment is attached and is the
     * target of every passData call made here.
     */
    Activity saveActivity = null;

    RelativeLayout layoutPurchase;
    RelativeLayout layoutRestorePurchase;

    SwitchCompat switchAutoPlayNext;
    SwitchCompat switchBackgroundPlay;
    SwitchCompat switchAutoRecyclePlay;
    RelativeLayout layoutAutoPlayNext;
    Spinner spinnerWordSentReadingTimes;
    Spinner spinnerUnitReadingTimes;
    Spinner spinnerReadAllTimeDelay;
    SegmentedRadioGroup segmentFontSize;

    Button btnDone;
    Button btnCancel;
    Button btnPurchase;
    Button btnRestorePurchase;

    public SettingFragment() {
        // Required empty public constructor
    }

    /**
     * Posted 300 ms after onCreateView to check the font-size segment again, using the same
     * mapping as onCreateView: 2 selects fontBiggest, 1 selects fontBigger, and any other value
     * selects fontNormal.
     */
    private Runnable delayedSetFontSize = new Runnable() {
        public void run() {
            if (Utilities.m_iFontSize == 2) {
                segmentFontSize.check(R.id.fontBiggest);
            }
            else if (Utilities.m_iFontSize == 1) {
                segmentFontSize.check(R.id.fontBigger);
            }
            else {
                segmentFontSize.check(R.id.fontNormal);
            }
        }
    };

    /**
     * Only flips m_bInitialized. It runs 600 ms after view creation, after the font-size runnable
     * has been scheduled to run.
     */
    private Runnable delayedSetInitializedFlag = new Runnable() {
        public void run() {
            m_bInitialized = true;
        }
    };

    /**
     * Done reports DONE_SETTING with value "1". Cancel and the back key report the same kind with
     * "0", so the host tells the two outcomes apart only by the value.
     */
    private View.OnClickListener clickDone = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DataPassListener listener = (DataPassListener) saveActivity;
            listener.passData("SettingFragment", "", "DONE_SETTING", "1", null);
        }
    };

    private View.OnClickListener clickCancel = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DataPassListener listener = (DataPassListener) saveActivity;
            listener.passData("SettingFragment", "", "DONE_SETTING", "0", null);
        }
    };

    /**
     * Each switch listener follows the same pattern. It writes the new state under its own
     * preference key, commits with apply (an asynchronous disk write), and copies the value into
     * Utilities so other code sees it without reading preferences.
     */
    private CompoundButton.OnCheckedChangeListener changeAutoPlayNext = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton v, boolean isChecked) {
            SharedPreferences settings = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("AutoPlayNext", isChecked);
            editor.apply();

            Utilities.m_bAutoPlayNext = isChecked;
        }
    };

    /**
     * Same persist-and-mirror pattern as changeAutoPlayNext, under the key "BackgroundPlay".
     */
    private CompoundButton.OnCheckedChangeListener changeBackgroundPlay = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton v, boolean isChecked) {
            SharedPreferences settings = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("BackgroundPlay", isChecked);
            editor.apply();

            Utilities.m_bBackgroundPlay = isChecked;
        }
    };

    private CompoundButton.OnCheckedChangeListener changeAutoRecyclePlay = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton v, boolean isChecked) {
            SharedPreferences settings = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("AutoRecyclePlay", isChecked);
            editor.apply();

            Utilities.m_bAutoRecyclePlay = isChecked;

            // Recycle play and auto play next are shown as exclusive choices: while recycle is on,
            // the auto-play-next row is removed from the layout. onCreateView applies the same
            // rule when the panel opens.
            if (isChecked) {
                // hide auto play next
                layoutAutoPlayNext.setVisibility(View.GONE);
            }
            else {
                // show auto play next
                layoutAutoPlayNext.setVisibility(View.VISIBLE);
            }
        }
    };

    private AdapterView.OnItemSelectedListener changeWordSentReadingTimes = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

            // Spinner positions are zero-based over the list "1".."10", so the stored count is
            // position + 1; for example, position 0 stores 1 and position 9 stores 10.
            int iWordSentReadingTimes = pos + 1;
            SharedPreferences settings = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("WordSentReadingTimes", iWordSentReadingTimes);
            editor.apply();

            Utilities.m_iWordSentReadingTimes = iWordSentReadingTimes;
        }

        // Ignored, so the last stored count stays in effect.
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    private AdapterView.OnItemSelectedListener changeUnitReadingTimes = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

            // Same mapping as the word/sentence spinner: position + 1, giving a range of 1 to 10.
            int iUnitReadingTimes = pos + 1;
            SharedPreferences settings = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("UnitReadingTimes", iUnitReadingTimes);
            editor.apply();

            Utilities.m_iUnitReadingTimes = iUnitReadingTimes;
        }

        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    private AdapterView.OnItemSelectedListener changeReadAllTimeDelay = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

            // The delay list is "0.5" followed by "1".."10". Position 0 maps to 500 ms and
            // position n maps to n * 1000 ms; for example, position 3 stores 3000.
            long  lReadAllTimeDelay = 500;
            if (pos == 0) {
                lReadAllTimeDelay = 500;
            }
            else {
                lReadAllTimeDelay = pos * 1000L;
            }
            SharedPreferences settings = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putLong("ReadAllTimeDelay", lReadAllTimeDelay);
            editor.apply();

            Utilities.m_readAllTimeDelay = lReadAllTimeDelay;
        }

        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    private RadioGroup.OnCheckedChangeListener changeFontSize = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Maps the checked segment to 2 (biggest), 1 (bigger) or 0. Any other id, including
            // fontNormal, falls into the last branch and gives 0.
            int iFontSize = 0;
            if (checkedId == R.id.fontBiggest) {
                iFontSize = 2;
            }
            else if (checkedId == R.id.fontBigger) {
                iFontSize = 1;
            }
            else {
                iFontSize = 0;
            }
            SharedPreferences settings = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("FontSize", iFontSize);
            editor.apply();

            Utilities.m_iFontSize = iFontSize;
        }
    };

    /**
     * Asks the host to start the purchase flow. Restore purchase works the same way with the kind
     * RESTORE_PURCHASE and value "0".
     */
    private View.OnClickListener clickPurchase = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DataPassListener listener = (DataPassListener) saveActivity;
            listener.passData("SettingFragment", "", "BUY_PRO_VERSION", "1", null);
        }
    };

    private View.OnClickListener clickRestorePurchase = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DataPassListener listener = (DataPassListener) saveActivity;
            listener.passData("SettingFragment", "", "RESTORE_PURCHASE", "0", null);
        }
    };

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
        // Arguments exist only when the fragment was built through newInstance; otherwise both
        // fields stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_setting, container, false);

        // The root view must be focusable and focused, or its OnKeyListener receives no key events
        // and the back key would bypass this handler.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // A null name with POP_BACK_STACK_INCLUSIVE pops every back-stack entry. The
                    // host is then told the settings were cancelled, and returning true consumes
                    // the key.
                    getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    DataPassListener listener = (DataPassListener) saveActivity;
                    listener.passData("SettingFragment", "", "DONE_SETTING", "0", null);
                    return true;
                }
                return false;
            }
        });

        // Cleared before setup so it reads false until delayedSetInitializedFlag runs.
        m_bInitialized = false;
        findViews(view);

        // This instance is used only for getTailoredDrawable below.
        OtekLib otekLib = new OtekLib(saveActivity);

        // set layout size depending on display size
        Point ptDisplaySize = OtekLib.getScreenSizeInDp(saveActivity);
        // Density converts between layout pixels and dp: px / scale gives dp.
        float scale = saveActivity.getResources().getDisplayMetrics().density;

        m_iMainLayoutWidth = ptDisplaySize.x;
        LinearLayout layoutBackground = (LinearLayout) view.findViewById(R.id.layoutBackground);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layoutBackground.getLayoutParams();
        // The panel is capped at 410 dp. For example, a 600 dp wide screen gets a 410 dp panel,
        // while a 360 dp screen keeps its full width and its existing layout width.
        if (ptDisplaySize.x > 410) {
            layoutParams.width = OtekLib.convDpToPx(saveActivity, 410.0f);
            m_iMainLayoutWidth = 410;
        }
        layoutBackground.setLayoutParams(layoutParams);

        Resources resource = saveActivity.getResources();
        // The horizontal padding dimension is in pixels and is turned into dp here, so it can be
        // subtracted from m_iMainLayoutWidth.
        int iDialogHorizontalPadding = (int) (resource.getDimensionPixelSize(R.dimen.setting_mainlayout_horizontal_padding) / scale);

        // set text label backgrounds; all groups share the width computed from the first one
        RelativeLayout layoutapn = (RelativeLayout) view.findViewById(R.id.layoutAutoPlayNext);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(layoutapn.getLayoutParams());
        // Layout widths such as MATCH_PARENT or WRAP_CONTENT are negative constants and become 0
        // or below after the division. In that case the width falls back to the panel width minus
        // padding on both sides; for example, 360 - 2 * 16 = 328 dp.
        int iLayoutWidth = (int) (params.width / scale);
        if (iLayoutWidth <= 0) {
            iLayoutWidth = m_iMainLayoutWidth - iDialogHorizontalPadding * 2;
        }
        int iLayoutHeight = (int) (params.height / scale);
        // One drawable sized to the auto-play-next row's height serves all five rows set below, so
        // those rows are assumed to share that height.
        Drawable drawableBackground = otekLib.getTailoredDrawable(saveActivity, R.drawable.setting_group_bkground, iLayoutWidth, iLayoutHeight, 2.0f);
        layoutapn.setBackground(drawableBackground);
        RelativeLayout layoutarp = (RelativeLayout) view.findViewById(R.id.layoutAutoRecyclePlay);
        layoutarp.setBackground(drawableBackground);
        RelativeLayout layoutwcc = (RelativeLayout) view.findViewById(R.id.layoutWordSentReadingTimes);
        layoutwcc.setBackground(drawableBackground);
        RelativeLayout layoutucc = (RelativeLayout) view.findViewById(R.id.layoutUnitReadingTimes);
        layoutucc.setBackground(drawableBackground);
        RelativeLayout layoutradt = (RelativeLayout) view.findViewById(R.id.layoutReadAllTimeDelay);
        layoutradt.setBackground(drawableBackground);

        RelativeLayout layoutbp = (RelativeLayout) view.findViewById(R.id.layoutBackgroundPlay);
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(layoutbp.getLayoutParams());
        iLayoutHeight = (int) (params1.height / scale);
        // The background-play, font-size, purchase and restore rows each get their own drawable.
        // Each uses the shared width but its own layout height converted to dp.
        drawableBackground = otekLib.getTailoredDrawable(saveActivity, R.drawable.setting_group_bkground, iLayoutWidth, iLayoutHeight, 2.0f);
        layoutbp.setBackground(drawableBackground);

        RelativeLayout layoutfs = (RelativeLayout) view.findViewById(R.id.layoutFontSize);
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(layoutfs.getLayoutParams());
        iLayoutHeight = (int) (params2.height / scale);
        drawableBackground = otekLib.getTailoredDrawable(saveActivity, R.drawable.setting_group_bkground, iLayoutWidth, iLayoutHeight, 2.0f);
        layoutfs.setBackground(drawableBackground);

        RelativeLayout layoutpu = (RelativeLayout) view.findViewById(R.id.layoutPurchase);
        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(layoutpu.getLayoutParams());
        iLayoutHeight = (int) (params3.height / scale);
        drawableBackground = otekLib.getTailoredDrawable(saveActivity, R.drawable.setting_group_bkground, iLayoutWidth, iLayoutHeight, 2.0f);
        layoutpu.setBackground(drawableBackground);

        RelativeLayout layoutrp = (RelativeLayout) view.findViewById(R.id.layoutRestorePurchase);
        RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(layoutrp.getLayoutParams());
        iLayoutHeight = (int) (params4.height / scale);
        drawableBackground = otekLib.getTailoredDrawable(saveActivity, R.drawable.setting_group_bkground, iLayoutWidth, iLayoutHeight, 2.0f);
        layoutrp.setBackground(drawableBackground);

        ArrayList<String> CheckTimeList = new ArrayList<String>();
        // The entries "1".."10" back both count spinners. Each spinner gets its own adapter over
        // the same list.
        for (int i = 1; i <= 10; i++) {
            CheckTimeList.add(String.valueOf(i));
        }
        ArrayAdapter<String> checkTimeListAdapter = new ArrayAdapter<String>(this.getActivity(), R.layout.small_spinner_dropdown_item, CheckTimeList);
        spinnerWordSentReadingTimes.setAdapter(checkTimeListAdapter);

        ArrayAdapter<String> checkTimeListAdapter1 = new ArrayAdapter<String>(this.getActivity(), R.layout.small_spinner_dropdown_item, CheckTimeList);
        spinnerUnitReadingTimes.setAdapter(checkTimeListAdapter1);

        ArrayList<String> DelayTimeList = new ArrayList<String>();
        // "0.5" sits at position 0 so that changeReadAllTimeDelay can map it to 500 ms and every
        // later position n to n seconds.
        DelayTimeList.add("0.5");
        for (int i = 1; i <= 10; i++) {
            DelayTimeList.add(String.valueOf(i));
        }
        ArrayAdapter<String> delayTimeListAdapter = new ArrayAdapter<String>(this.getActivity(), R.layout.small_spinner_dropdown_item, DelayTimeList);
        spinnerReadAllTimeDelay.setAdapter(delayTimeListAdapter);

        // The controls are filled before setListeners runs, so this initial state does not trigger
        // the persist listeners.
        switchAutoPlayNext.setChecked(Utilities.m_bAutoPlayNext);
        switchBackgroundPlay.setChecked(Utilities.m_bBackgroundPlay);
        switchAutoRecyclePlay.setChecked(Utilities.m_bAutoRecyclePlay);
        if (Utilities.m_iFontSize == 2) {
            segmentFontSize.check(R.id.fontBiggest);
        }
        else if (Utilities.m_iFontSize == 1) {
            segmentFontSize.check(R.id.fontBigger);
        }
        else {
            segmentFontSize.check(R.id.fontNormal);
        }

        // Listeners are attached before the spinner selections below. Spinner selection callbacks
        // therefore write the restored values back; for values these listeners produce, the round
        // trip is unchanged.
        setListeners();

        // Applies the same visibility rule as changeAutoRecyclePlay to the stored state.
        if (Utilities.m_bAutoRecyclePlay) {
            // hide auto play next
            layoutAutoPlayNext.setVisibility(View.GONE);
        }
        else {
            // show auto play next
            layoutAutoPlayNext.setVisibility(View.VISIBLE);
        }

        // Purchase rows are only hidden, never shown again, here or in passData; in the non-full
        // version they keep their layout visibility.
        if (Utilities.m_bIsFullVersion) {
            layoutPurchase.setVisibility(View.GONE);
            layoutRestorePurchase.setVisibility(View.GONE);
        }

        // Converts a stored count back to a zero-based position. The count needs to be in 1..10
        // for the index to fall inside the list; for example, 3 selects position 2.
        spinnerWordSentReadingTimes.setSelection(Utilities.m_iWordSentReadingTimes - 1);

        spinnerUnitReadingTimes.setSelection(Utilities.m_iUnitReadingTimes - 1);

        // Integer division inverts the delay mapping: 500 / 1000 = 0 selects "0.5", and 3000 /
        // 1000 = 3 selects "3".
        spinnerReadAllTimeDelay.setSelection((int)(Utilities.m_readAllTimeDelay / 1000));

        // Both handlers bind to the looper of the thread running onCreateView, so the delayed
        // runnables run on that same thread.
        final Handler handler_FontSize = new Handler();
        handler_FontSize.postDelayed(delayedSetFontSize, 300);

        final Handler handler_Initializing = new Handler();
        handler_Initializing.postDelayed(delayedSetInitializedFlag, 600);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Keeps the host for later passData calls. It must be set before any click or key event
        // reaches the handlers above.
        saveActivity = activity;
    }

    /**
     * Binds all widget fields from the inflated view. It must run before setListeners and before
     * any handler touches these fields.
     */
    protected void findViews(View view) {
        layoutPurchase = (RelativeLayout) view.findViewById(R.id.layoutPurchase);
        layoutRestorePurchase = (RelativeLayout) view.findViewById(R.id.layoutRestorePurchase);

        layoutAutoPlayNext = (RelativeLayout) view.findViewById(R.id.layoutAutoPlayNext);
        switchAutoPlayNext = (SwitchCompat) view.findViewById(R.id.switchAutoPlayNext);
        switchBackgroundPlay = (SwitchCompat) view.findViewById(R.id.switchBackgroundPlay);
        switchAutoRecyclePlay = (SwitchCompat) view.findViewById(R.id.switchAutoRecyclePlay);
        spinnerWordSentReadingTimes = (Spinner) view.findViewById(R.id.spinnerWordSentReadingTimes);
        spinnerUnitReadingTimes = (Spinner) view.findViewById(R.id.spinnerUnitReadingTimes);
        spinnerReadAllTimeDelay = (Spinner) view.findViewById(R.id.spinnerReadAllTimeDelay);
        segmentFontSize = (SegmentedRadioGroup) view.findViewById(R.id.segmentFontSize);

        btnDone = (Button) view.findViewById(R.id.btnDone);
        btnCancel = (Button) view.findViewById(R.id.btnCancel);
        btnPurchase = (Button) view.findViewById(R.id.btnPurchase);
        btnRestorePurchase = (Button) view.findViewById(R.id.btnRestorePurchase);
    }

    /**
     * Wires every handler to its widget. It is called once per onCreateView, after findViews.
     */
    private void setListeners() {
        btnDone.setOnClickListener(clickDone);
        btnCancel.setOnClickListener(clickCancel);
        switchAutoPlayNext.setOnCheckedChangeListener(changeAutoPlayNext);
        switchBackgroundPlay.setOnCheckedChangeListener(changeBackgroundPlay);
        switchAutoRecyclePlay.setOnCheckedChangeListener(changeAutoRecyclePlay);
        segmentFontSize.setOnCheckedChangeListener(changeFontSize);

        btnPurchase.setOnClickListener(clickPurchase);
        btnRestorePurchase.setOnClickListener(clickRestorePurchase);

        spinnerWordSentReadingTimes.setOnItemSelectedListener(changeWordSentReadingTimes);
        spinnerUnitReadingTimes.setOnItemSelectedListener(changeUnitReadingTimes);
        spinnerReadAllTimeDelay.setOnItemSelectedListener(changeReadAllTimeDelay);
    }

    @Override
    public void passData(String dataTitle, String dataSubTitle, String dataKind, String dataValue, Bundle dataBundle) {
        // Only REFRESH_VIEW is handled and every other kind is ignored. It re-checks the
        // full-version flag so purchase rows disappear after a purchase made while the panel is
        // open.
        if (dataKind.equalsIgnoreCase("REFRESH_VIEW")) {
            if (Utilities.m_bIsFullVersion) {
                layoutPurchase.setVisibility(View.GONE);
                layoutRestorePurchase.setVisibility(View.GONE);
            }
        }
    }
}
