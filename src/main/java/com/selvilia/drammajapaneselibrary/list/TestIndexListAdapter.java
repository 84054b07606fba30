/*
 * Fills a flat list of test rows from TestIndexItem data; each row shows a title, a percentage
 * label and a progress bar sized against its cover image. The constructor tailors the normal and
 * selected backgrounds once, and getView picks between them by the selected position and greys
 * text from the disabled index onward. When m_iRowNumberForIndexTableRow is above 1, the title is
 * split on ";;" across two text views; otherwise it fills one. setSelectedPosition triggers a
 * redraw, and setStartDisabledRow does not.
 */
package com.selvilia.drammajapaneselibrary.list;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvilia.drammajapaneselibrary.R;
import com.selvilia.oteklibrary2.OtekLib;

import java.util.ArrayList;

/**
 * An adapter that manages a ListView backed by an array of
 * TestIndexItem instances.
 *
 */
public class TestIndexListAdapter extends BaseAdapter {

    /**
     * Position drawn with the selected backgrounds; -1 selects no row.
     */
    private int m_iSelectedRow = -1;
    /**
     * First position shown as disabled; a negative value leaves every row accessible.
     */
    private int m_iStartDisabledRowIndex = -1;
    /**
     * Taken from the title view of the most recently inflated row, and used for accessible text.
     */
    private int m_iDefaultTextColor = 0;

    private Drawable m_normalBackgroundDrawable;
    private Drawable m_selectedBackgroundDrawable;

    private LayoutInflater inflater;
    private ArrayList<TestIndexItem> items;

    private int iListItemEntryResId;
    private int iListItemSectionResId;

    /**
     * A value above 1 selects two-line titles, and the row layout must then contain
     * list_item_entry_title_line2.
     */
    private int m_iRowNumberForIndexTableRow;

    /**
     * Scales both backgrounds by viewHeightDp divided by the normal background's intrinsic height;
     * for example, 48 over 96 gives 0.5 for both.
     */
    public TestIndexListAdapter(Context context, ArrayList<TestIndexItem> items,
                                int listItemEntryResId, int listItemSectionId, int viewWidthDp, int viewHeightDp,
                                int iNormalBackgroundResId, int iSelectedBackgroundResId, float imageScaleRatio, int iRowNumberForIndexTableRow) {
        inflater = LayoutInflater.from(context);
        this.items = items;
        iListItemEntryResId = listItemEntryResId;
        iListItemSectionResId = listItemSectionId;
        m_iRowNumberForIndexTableRow = iRowNumberForIndexTableRow;

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        display.getMetrics(metrics);

        OtekLib mylib = new OtekLib(context);
        m_normalBackgroundDrawable = mylib.getTailoredDrawable(context, iNormalBackgroundResId, viewWidthDp, viewHeightDp, imageScaleRatio);
        m_selectedBackgroundDrawable = mylib.getTailoredDrawable(context, iSelectedBackgroundResId, viewWidthDp, viewHeightDp, imageScaleRatio);
        float tailoredImageHeight = m_normalBackgroundDrawable.getIntrinsicHeight();
        float scaleRatio = (float)viewHeightDp / tailoredImageHeight;
        m_normalBackgroundDrawable = mylib.scaleImage(m_normalBackgroundDrawable, scaleRatio);
        m_selectedBackgroundDrawable = mylib.scaleImage(m_selectedBackgroundDrawable, scaleRatio);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(iListItemEntryResId, parent, false);
            holder.text = (TextView) convertView.findViewById(R.id.list_item_entry_title);
            // text_line2 stays null in one-line mode, so it is only touched when this same setting
            // is above 1.
            if (m_iRowNumberForIndexTableRow > 1)
                holder.text_line2 = (TextView) convertView.findViewById(R.id.list_item_entry_title_line2);
            holder.sub_text = (TextView) convertView.findViewById(R.id.list_item_entry_summary);
            holder.progress = (ImageView)convertView.findViewById(R.id.list_item_entry_progress);
            holder.progress_cover = (ImageView)convertView.findViewById(R.id.progress_cover);

            convertView.setTag(holder);

            m_iDefaultTextColor = holder.text.getCurrentTextColor();
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // rows from the start disabled index onwards are shown as disabled
        boolean bAccessibleRow = true;
        if (m_iStartDisabledRowIndex >= 0){
            bAccessibleRow = (position < m_iStartDisabledRowIndex) ? true: false;
        }

        TestIndexItem item = items.get(position);
        String ss = item.sTitle;
        if (m_iRowNumberForIndexTableRow > 1) {
            // Element 0 goes to the first line and element 1, if present, to the second; any
            // further pieces are not shown.
            String[] listItem = OtekLib.OtekStringSplit(ss, ";;");
            holder.text.setText(listItem[0]);
            // A title without ";;" leaves the second line empty.
            if (listItem.length > 1)
                holder.text_line2.setText(listItem[1]);
            else
                holder.text_line2.setText("");
        }
        else  {
            // Title colour is only set in one-line mode; in two-line mode the title views keep the
            // colour they already have.
            if(bAccessibleRow == true){
                holder.text.setTextColor(m_iDefaultTextColor);
            } else {
                holder.text.setTextColor(0xff909090);
            }
            holder.text.setText(ss);
        }

        if(bAccessibleRow == true){
            holder.sub_text.setTextColor(m_iDefaultTextColor);
        } else {
            holder.sub_text.setTextColor(0xff909090);
        }


        // Only sub_text follows the disabled state in both modes.
        holder.sub_text.setText(item.sPercentageTitle);

        // progress bar width is the item's percentage of the cover's width
        ViewGroup.LayoutParams pro_cover_layoutParams = holder.progress_cover.getLayoutParams();
        ViewGroup.LayoutParams layoutParams = holder.progress.getLayoutParams();
        // Example: a cover 200 wide and iProgress 45 give 200 * 45 / 100 = 90; the int cast
        // truncates, so 45.9 becomes 45. The cover's layout width is used, not its measured width.
        layoutParams.width = (int) ((float)pro_cover_layoutParams.width * (float)item.iProgress / 100.0f);

        // setLayoutParams requests a new layout, so the changed width takes effect.
        holder.progress.setLayoutParams(layoutParams);

        if(position == m_iSelectedRow){
            convertView.setBackground(m_selectedBackgroundDrawable);
            // The cover background switches with the row, so the bar's frame matches the selected
            // state.
            holder.progress_cover.setBackgroundResource(R.drawable.progress_status_progress_cover_selected);
        } else {
            convertView.setBackground(m_normalBackgroundDrawable);
            holder.progress_cover.setBackgroundResource(R.drawable.progress_status_progress_cover);
        }

        return convertView;
    }

    /**
     * notifyDataSetChanged redraws the visible rows, so both the old and the new selection update.
     */
    public void setSelectedPosition(int pos){
        m_iSelectedRow = pos;
        notifyDataSetChanged();
    }

    /**
     * Does not notify, so visible rows change colour only when the list next redraws them.
     */
    public void setStartDisabledRow(int pos){
        m_iStartDisabledRowIndex = pos;
    }

    /**
     * Caches a row's views so that a recycled row skips findViewById; text_line2 is null in
     * one-line mode.
     */
    class ViewHolder {
        TextView text;
        TextView text_line2;
        TextView sub_text;
        ImageView progress;
        ImageView progress_cover;
    }
}
