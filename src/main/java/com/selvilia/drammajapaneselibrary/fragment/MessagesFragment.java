/*
 * Shows the stored messages as a list inside a centred background panel, and opens a dialog with a
 * message's full text and post time when its row is tapped. onCreateView sizes the panel with
 * setMainLayout, which leaves the panel width in dp in m_iMainLayoutWidth. setListContent then
 * reads that width to size the rows, so the two must run in that order. message_list holds the
 * message objects and mMessageItems holds one title map per message in the same order, so a
 * clicked row position indexes both. On tablets a configuration change re-runs the panel sizing.
 */
package com.selvilia.drammajapaneselibrary.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.selvilia.drammajapaneselibrary.R;
import com.selvilia.drammajapaneselibrary.Utilities;
import com.selvilia.drammajapaneselibrary.data.LTTCMessageData;
import com.selvilia.drammajapaneselibrary.tool.UserDataAccess;
import com.selvilia.oteklibrary2.OtekLib;
import com.selvilia.oteklibrary2.list.MySimpleListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessagesFragment extends Fragment {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String TAG = "MessagesFragment";


    LinearLayout layoutBackground;
    ListView lst_message;

    private MySimpleListAdapter listAdapter;

    /**
     * Panel width in dp as last computed by setMainLayout, later used as the width of each list
     * row.
     */
    int m_iMainLayoutWidth;
    /**
     * Upper bounds in dp for the tablet panel; setMainLayout clamps the computed size to 720 by
     * 800 before converting it to pixels.
     */
    final int kMaxMainLayoutWidth_Tablet = 720;
    final int kMaxMainLayoutHeight_Tablet = 800;

    /**
     * Context captured in onAttach. Every resource lookup and helper call here goes through it,
     * and the fragment lifecycle attaches the fragment before onCreateView runs.
     */
    Context saveActivity;

    /**
     * Index-aligned with mMessageItems: entry i of each describes the same message, and the click
     * handler relies on that.
     */
    List<LTTCMessageData> message_list  = new ArrayList<>();
    ArrayList<Map<String, String>>  mMessageItems = new ArrayList<>();

    private String mParam1;
    private String mParam2;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment MessagesFragment.
     */
    public static MessagesFragment newInstance(String param1, String param2) {
        // The two strings travel in the arguments bundle, which the system keeps when it
        // re-creates the fragment, and onCreate reads them back into mParam1 and mParam2.
        MessagesFragment fragment = new MessagesFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public MessagesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        saveActivity = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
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
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_messages, container, false);

        Utilities myUtilities = new Utilities();

        layoutBackground = (LinearLayout) view.findViewById(R.id.layoutBackground);
        lst_message = (ListView) view.findViewById(R.id.lst_message);
        lst_message.setOnItemClickListener(didSelectRowAtIndexPath);
        lst_message.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                int topRowVerticalPosition = (lst_message == null || lst_message.getChildCount() == 0) ? 0 : lst_message.getChildAt(0).getTop();
            }
        });

        // Both flags are true, so the available height subtracts both the navigation bar and the
        // tab bar. This must come before setListContent because it sets m_iMainLayoutWidth.
        setMainLayout(true, true);

        UserDataAccess userDataAccess = new UserDataAccess(saveActivity);
        // readMessageList fills message_list. Each message's text becomes the "title" value, which
        // setListContent binds to R.id.list_item_title.
        userDataAccess.readMessageList(message_list);
        mMessageItems.clear();
        for (int i = 0; i < message_list.size(); i++) {
            HashMap<String, String> item = new HashMap<>();
            item.put("title", message_list.get(i).get_sMessage());
            mMessageItems.add(item);
        }
        setListContent();

        myUtilities.saveCurrentTabIndex(saveActivity);

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only tablets re-size the panel on rotation or other configuration changes; on phones the
        // size set in onCreateView stays.
        if (Utilities.isPad)
            setMainLayout(true, true);
    }

    /**
     * Works in dp throughout: dimension resources come back in pixels and are divided by density
     * to match the dp screen size. The result is written to layoutBackground's layout params in
     * pixels through convDpToPx.
     */
    private void setMainLayout(boolean bNavigationBarExist, boolean bTabBarExist) {
        OtekLib mylib =  new OtekLib(getActivity());
        Point screenSize = OtekLib.getScreenSizeInDp(getActivity());
        float density = saveActivity.getResources().getDisplayMetrics().density;

        int iNavigationBarHeight = 0;
        int iTabBarHeight = 0;
        if (bNavigationBarExist)
            iNavigationBarHeight = (int)(saveActivity.getResources().getDimensionPixelSize(R.dimen.NavigationBarHeight) / density);
        if (bTabBarExist)
            iTabBarHeight =  Utilities.m_iTabHeightInDp;
        int iBackgroundViewTopMargin = (int)(saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonIndexBackgroundViewTopMargin) / density);

        Point mainLayoutSize = new Point();

        // get the current layout params - we're interested in the width/height properties, so its the generic base class we need
        LinearLayout.LayoutParams framelp = (LinearLayout.LayoutParams)layoutBackground.getLayoutParams();

        // Tablet: the panel is centred with equal margins. Example: a 1024 dp wide screen gives
        // 1024 - 30 = 994, clamped to 720, so each side margin is (1024 - 720) / 2 = 152 dp. With
        // 600 dp of available height the panel is 570 dp tall, and the top and bottom margins are
        // (600 - 570) / 2 = 15 dp.
        if (Utilities.isPad) {
            // available width : screen width void left/right margin
            mainLayoutSize.x = screenSize.x - 30;
            // available height : screen height - tab bar - navigation bar void top/bottom margin
            int iAvailableHeight =  screenSize.y - iTabBarHeight - iBackgroundViewTopMargin -
                    Utilities.m_iStatusBarInDp - iNavigationBarHeight;
            mainLayoutSize.y = iAvailableHeight - 30; // void top/bottom margin

            if (mainLayoutSize.x > kMaxMainLayoutWidth_Tablet)
                mainLayoutSize.x = kMaxMainLayoutWidth_Tablet;
            if (mainLayoutSize.y > kMaxMainLayoutHeight_Tablet)
                mainLayoutSize.y = kMaxMainLayoutHeight_Tablet;

            framelp.width = OtekLib.convDpToPx(saveActivity, mainLayoutSize.x);
            framelp.height = OtekLib.convDpToPx(saveActivity, mainLayoutSize.y);

            int leftMargin = OtekLib.convDpToPx(saveActivity, (screenSize.x - mainLayoutSize.x) / 2);
            int topMargin = OtekLib.convDpToPx(saveActivity, (iAvailableHeight - mainLayoutSize.y) / 2);
            int padding = OtekLib.convDpToPx(saveActivity, 15);
            layoutBackground.setPadding(padding, padding, padding, padding);

            // The drawable is built for the final clamped dp size, so it has to come after the
            // clamping above.
            Drawable tailoredDrawable =
                    mylib.getTailoredDrawable(saveActivity, R.drawable.message_bkview_background_ipad,
                            mainLayoutSize.x, mainLayoutSize.y, 1.5f);
            layoutBackground.setBackground(tailoredDrawable);

            framelp.setMargins(leftMargin, topMargin, leftMargin, topMargin);// set margin programmatically
        } else {
            // Phone: framelp.width is only overwritten when the screen is wider than 400 dp;
            // otherwise the layout's own width stays and mainLayoutSize.x records the screen
            // width. Example: a 411 dp screen gives a 400 dp panel, while a 360 dp screen keeps
            // its layout width and records 360.
            mainLayoutSize.x = screenSize.x;
            mainLayoutSize.y = screenSize.y - iTabBarHeight - iBackgroundViewTopMargin -
                    Utilities.m_iStatusBarInDp - iNavigationBarHeight;

            if (screenSize.x > 400) {
                framelp.width = OtekLib.convDpToPx(saveActivity, 400.0f);
                mainLayoutSize.x = 400;
            }
            // Height is capped at Utilities.kMaxLessonIndexBackgroundViewHeight; below that cap
            // framelp.height stays as the layout defines it.
            if (mainLayoutSize.y > Utilities.kMaxLessonIndexBackgroundViewHeight) {
                framelp.height = OtekLib.convDpToPx(saveActivity, Utilities.kMaxLessonIndexBackgroundViewHeight);
                mainLayoutSize.y = Utilities.kMaxLessonIndexBackgroundViewHeight;
            }
        }

        layoutBackground.setLayoutParams(framelp);

        m_iMainLayoutWidth = mainLayoutSize.x;
    }

    /**
     * Builds the adapter that draws each row over message_rowbkground. The row width is
     * m_iMainLayoutWidth, and the row height is the MessageTableRowHeight dimension converted to
     * dp.
     */
    private void setListContent() {
        OtekLib myLib = new OtekLib(saveActivity);
        float density = saveActivity.getResources().getDisplayMetrics().density;

        int nResID = R.layout.list_message_item;
        int iTableRowWidthDp = m_iMainLayoutWidth;
        int iTableRowHeightDp = (int)(saveActivity.getResources().getDimensionPixelSize(R.dimen.MessageTableRowHeight) / density);

        Point imageSize = myLib.getImageSize(saveActivity, R.drawable.message_rowbkground);
        float scaleRatioWidth = (float)imageSize.x / iTableRowWidthDp;
        float scaleRatioHeight = (float)imageSize.y / iTableRowHeightDp;

        // The smaller of the two image-to-row ratios is passed on. Example: an 800 by 100 image on
        // a 400 by 60 row gives 2.0 and about 1.67, so 1.67 is used.
        float imageScaleRatio;
        if (scaleRatioWidth > scaleRatioHeight)
            imageScaleRatio = scaleRatioHeight;
        else
            imageScaleRatio = scaleRatioWidth;

        listAdapter   = new MySimpleListAdapter(saveActivity, mMessageItems,
                nResID,
                new String[] {"title"},
                new int[] {R.id.list_item_title},
                iTableRowWidthDp,
                iTableRowHeightDp,
                R.drawable.message_rowbkground,
                R.drawable.message_rowbkground_selected,
                imageScaleRatio);
        lst_message.setAdapter(listAdapter);
    }

    // selector listener
    AdapterView.OnItemClickListener didSelectRowAtIndexPath = new AdapterView.OnItemClickListener() {
        // Position arg2 indexes message_list directly, which holds because mMessageItems was built
        // from it in the same order.
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            // Marks the tapped row so the adapter can draw it with the selected background.
            listAdapter.setSelectedPosition(arg2);

            String dialogMessage = message_list.get(arg2).get_sMessage() + "\n\n" +
                    saveActivity.getString(R.string.post_time_text) + " : " + message_list.get(arg2).get_sPostTime();
            AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
            MyAlertDialog.setTitle("");
            MyAlertDialog.setMessage(dialogMessage);
            // The handler is empty because the positive button only has to close the dialog, which
            // dialog buttons do by default.
            DialogInterface.OnClickListener OkClick = new DialogInterface
                    .OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            };
            MyAlertDialog.setPositiveButton(saveActivity.getString(R.string.CloseKey), OkClick);
            MyAlertDialog.show();

        }
    };
}
