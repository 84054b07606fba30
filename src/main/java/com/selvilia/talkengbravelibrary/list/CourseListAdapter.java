/*
 * Binds course entries to a list whose section headers stick to the top while scrolling. Each row
 * draws its text from the matching EntryItem in items. Each header reads that row's section index
 * and looks up the SectionItem at the same index in headers. Rows from a configurable index on are
 * drawn grey. One selected row can get its own background. Text after a newline, in rows and
 * headers alike, gets a second colour through a span. The background drawables are built only by
 * the longest constructor.
 */
package com.selvilia.talkengbravelibrary.list;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvilia.oteklibrary2.OtekLib;
import com.selvilia.talkengbravelibrary.R;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class CourseListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    private LayoutInflater inflater;
    private ArrayList<Item> items;
    private ArrayList<Item> headers;
    private int iListItemEntryResId;
    private int iListItemSectionResId;
    private Context mContext;
    /**
     * -1 means no row is selected, since positions start at 0.
     */
    private int m_iSelectedRow = -1;
    private int m_iStartDisabledRowIndex = -1; //-1: not set, >=0: rows from this index on are shown disabled
    private Drawable m_headerBackgroundDrawable;
    private Drawable m_normalBackgroundDrawable;
    private Drawable m_selectedBackgroundDrawable;
    /**
     * Filled when the first header view is inflated, so every recycled header is reset to the
     * layout's own colour.
     */
    private int m_iDefaultHeaderTextColor = 0;
    private int m_iDefaultTextColor = 0;
    private int m_iDefaultLine2TextColor = 0;

    /**
     * Leaves all three background drawables null, so getView and getHeaderView call setBackground
     * with null and clear any background the layouts define.
     */
    public CourseListAdapter(Context context, ArrayList<Item> items, ArrayList<Item> headers, int m_iListItemEntryResId, int m_iListItemSectionResId) {
        mContext = context;
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.headers = headers;
        iListItemEntryResId = m_iListItemEntryResId;
        iListItemSectionResId = m_iListItemSectionResId;
    }

    public CourseListAdapter(Context context, ArrayList<Item> items, ArrayList<Item> headers, int m_iListItemEntryResId, int m_iListItemSectionResId, int iStartDisabledRowIndex) {
        mContext = context;
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.headers = headers;
        iListItemEntryResId = m_iListItemEntryResId;
        iListItemSectionResId = m_iListItemSectionResId;
        m_iStartDisabledRowIndex = iStartDisabledRowIndex;
    }

    /**
     * Takes the section layout id before the entry layout id, the reverse of the other two
     * constructors.
     */
    public CourseListAdapter(Context context, ArrayList<Item> items, ArrayList<Item> headers, int m_iListItemSectionResId, int m_iListItemEntryResId, int header_width, int header_height, int header_drawable, float header_radius, int row_height, int normal_row_drawable, int selected_row_drawable, float r) {
        mContext = context;
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.headers = headers;
        iListItemEntryResId = m_iListItemEntryResId;
        iListItemSectionResId = m_iListItemSectionResId;

        //get screen density
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        OtekLib otekLib = new OtekLib(context);
        m_headerBackgroundDrawable = otekLib.getTailoredDrawable(context, header_drawable, header_width, header_height, header_radius);
        // Rescales the tailored header to the requested height, e.g. header_height 120 over an
        // intrinsic height of 60 gives scale 2.0.
        float scale = (float) header_height / (float) m_headerBackgroundDrawable.getIntrinsicHeight();
        m_headerBackgroundDrawable = otekLib.scaleImage(m_headerBackgroundDrawable, scale);

        m_normalBackgroundDrawable = otekLib.getTailoredDrawable(context, normal_row_drawable, header_width, row_height, r);
        m_selectedBackgroundDrawable = otekLib.getTailoredDrawable(context, selected_row_drawable, header_width, row_height, r);
        // The selected drawable uses the scale worked out from the normal drawable's height, so
        // both row backgrounds end up the same size only if their tailored heights match.
        scale = (float) row_height / (float) m_normalBackgroundDrawable.getIntrinsicHeight();
        m_normalBackgroundDrawable = otekLib.scaleImage(m_normalBackgroundDrawable, scale);
        m_selectedBackgroundDrawable = otekLib.scaleImage(m_selectedBackgroundDrawable, scale);
    }

    /**
     * Does not refresh the list; rows pick up the new index only when they are bound again.
     */
    public void setStartDisabledRow(int iStartDisabledRowIndex) {
        m_iStartDisabledRowIndex = iStartDisabledRowIndex;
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
        // Ids are just positions, so they change whenever rows are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(iListItemEntryResId, parent, false);
            holder.textView = (TextView) convertView.findViewById(R.id.list_item_entry_title);
            convertView.setTag(holder);

            // Caught right after inflation, before any grey is applied, so a recycled view that
            // was disabled gets its original colour back when re-enabled.
            m_iDefaultTextColor = holder.textView.getCurrentTextColor();
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Every element of items must be an EntryItem, or this cast throws.
        final String item_title = ((EntryItem) items.get(position)).title;

        // With m_iStartDisabledRowIndex 5, rows 0 to 4 are enabled and rows 5 and up are grey; -1
        // leaves every row enabled.
        boolean bEnabled = !(m_iStartDisabledRowIndex >= 0 && position >= m_iStartDisabledRowIndex);

        if (bEnabled) {
            holder.textView.setTextColor(m_iDefaultTextColor);

            // SPANNABLE so that the second line can be recolored below
            holder.textView.setText(item_title, TextView.BufferType.SPANNABLE);

            // For "Lesson 1\nGreetings" the newline is at 8, so the span runs from 9 to 18 and
            // recolours only "Greetings".
            int line2_start_index = item_title.indexOf("\n", 0);

            if (line2_start_index >= 0) {
                Spannable s = (Spannable) holder.textView.getText();
                int color = ContextCompat.getColor(mContext, R.color.IndexTableRow2TextColor);
                s.setSpan(new ForegroundColorSpan(color), line2_start_index + 1, item_title.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        } else {
            // Set as plain text, so the whole title, second line included, takes the grey.
            holder.textView.setTextColor(0xFF909090);
            holder.textView.setText(item_title);
        }

        // Every bind sets the background, so a recycled view never keeps the selected look of the
        // row it last showed.
        if (position == m_iSelectedRow) {
            convertView.setBackground(m_selectedBackgroundDrawable);
        } else {
            convertView.setBackground(m_normalBackgroundDrawable);
        }

        return convertView;
    }

    public void setSelectedPosition(int iSelectedRow) {
        m_iSelectedRow = iSelectedRow;
        // Forces every visible row to rebind, so the old selection loses its highlight and the new
        // one gains it.
        notifyDataSetChanged();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(iListItemSectionResId, parent, false);
            holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
            holder.textView = (TextView) convertView.findViewById(R.id.labelHeaderTitle);
            m_iDefaultHeaderTextColor = holder.textView.getCurrentTextColor();

            // Set only at inflation because every header shares the same drawable; recycled
            // headers keep it.
            convertView.setBackground(m_headerBackgroundDrawable);

            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        int section_index = items.get(position).get_section_index();
        // headers is indexed by section index, so the element at position i must be the
        // SectionItem for section i.
        String header_title = ((SectionItem) headers.get(section_index)).getTitle();
        holder.textView.setTextColor(m_iDefaultHeaderTextColor);
        holder.textView.setText(header_title, TextView.BufferType.SPANNABLE);

        int line2_start_index = header_title.indexOf("\n", 0);

        if (line2_start_index >= 0) {
            Spannable s = (Spannable) holder.textView.getText();
            ForegroundColorSpan span = new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.IndexTableRow2TextColor));
            s.setSpan(span, line2_start_index + 1, header_title.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        return convertView;
    }

    /**
     * Rows sharing an id are grouped under one header, so items must keep each section's rows next
     * to each other.
     */
    @Override
    public long getHeaderId(int position) {
        // headers are grouped by section index
        return items.get(position).get_section_index();
    }

    /**
     * Cached in the view's tag so that recycled views skip repeated findViewById lookups.
     */
    class HeaderViewHolder {
        TextView textView;
        ImageView imageView;
    }

    class ViewHolder {
        TextView textView;
    }
}
