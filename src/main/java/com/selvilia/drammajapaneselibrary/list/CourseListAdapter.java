/*
 * Supplies the rows and sticky section headers for a list of course entries. items holds the
 * EntryItem rows in display order, and headers holds one SectionItem per section, indexed by the
 * section index that each row carries. getHeaderId groups rows by that index, and getHeaderView
 * uses it to find the SectionItem title and a numbered asset image. Text after the first line
 * break is recoloured, rows at or past the disabled index turn grey, and the selected row gets its
 * own background. Only the longest constructor prepares the background drawables that getView and
 * getHeaderView apply.
 */
package com.selvilia.drammajapaneselibrary.list;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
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

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * An adapter with sticky section headers that manages a ListView backed by an array of
 * Item instances.
 *
 */
public class CourseListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    /**
     * Position drawn with the selected background; -1 matches no position, so no row is selected.
     */
    private int m_iSelectedRow = -1;
    /**
     * First position shown as disabled; a negative value turns the check off, and every row is
     * then drawn as accessible.
     */
    private int m_iStartDisabledRowIndex = -1;
    /**
     * Text colour captured from the most recently inflated row or header view; getView and
     * getHeaderView both overwrite it and use it for accessible text.
     */
    private int m_iDefaultTextColor = 0;
    private int m_iDefaultSubTextColor = 0;
    private int m_iDefaultLine2TextColor = 0;

    /**
     * Built only by the sizing constructor; the other constructors leave these three backgrounds
     * null.
     */
    private Drawable m_headerBackgroundDrawable;
    private Drawable m_normalBackgroundDrawable;
    private Drawable m_selectedBackgroundDrawable;

    private LayoutInflater inflater;
    /**
     * Row data in list order; each element must be an EntryItem, because getView casts it.
     */
    private ArrayList<Item> items;
    /**
     * Section data indexed by section index, so headers.get(i) must exist for every section index
     * found in items.
     */
    private ArrayList<Item> headers;
    private Context mContext;

    /**
     * Row layout, which must contain list_item_entry_title.
     */
    private int iListItemEntryResId;
    /**
     * Header layout, which must contain imageView and labelHeaderTitle.
     */
    private int iListItemSectionResId;

    /**
     * Stores the lists and layouts without preparing backgrounds or a disabled index.
     */
    public CourseListAdapter(Context context, ArrayList<Item> items, ArrayList<Item> headers,
                             int listItemEntryResId, int listItemSectionId) {
        mContext = context;
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.headers = headers;
        iListItemEntryResId = listItemEntryResId;
        iListItemSectionResId = listItemSectionId;
    }

    /**
     * Same as the shorter constructor, but also sets the first disabled row.
     */
    public CourseListAdapter(Context context, ArrayList<Item> items, ArrayList<Item> headers,
                             int listItemEntryResId, int listItemSectionId, int iStartDisabledRowIndex) {
        mContext = context;
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.headers = headers;
        iListItemEntryResId = listItemEntryResId;
        iListItemSectionResId = listItemSectionId;
        m_iStartDisabledRowIndex = iStartDisabledRowIndex;
    }

    /**
     * Gets tailored header and row backgrounds from OtekLib, then passes scaleImage the ratio of
     * the requested height to each tailored drawable's intrinsic height.
     */
    public CourseListAdapter(Context context, ArrayList<Item> items, ArrayList<Item> headers,
                             int iHeaderResId, int iTableRowResId, int tableRowWidth,
                             int headerRowHeight, int headerBackgroundResId, float headerImageScaleRatio,
                             int tableRowHeight, int tableRowBackgroundResId,
                             int tableRowBackgroundSelectedResId, float tableRowBackgroundImageScaleRatio) {
        mContext = context;
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.headers = headers;
        iListItemEntryResId = iTableRowResId;
        iListItemSectionResId = iHeaderResId;

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        display.getMetrics(metrics);

        float tailoredImageHeight;
        float scaleRatio;
        OtekLib mylib = new OtekLib(context);

        m_headerBackgroundDrawable = mylib.getTailoredDrawable(context, headerBackgroundResId,
                tableRowWidth, headerRowHeight, headerImageScaleRatio);
        tailoredImageHeight = m_headerBackgroundDrawable.getIntrinsicHeight();
        // Example: headerRowHeight 60 and an intrinsic height of 120 give a ratio of 0.5; the
        // float cast keeps the fraction instead of dividing as integers.
        scaleRatio = (float)headerRowHeight / tailoredImageHeight;
        m_headerBackgroundDrawable = mylib.scaleImage(m_headerBackgroundDrawable, scaleRatio);

        m_normalBackgroundDrawable = mylib.getTailoredDrawable(context, tableRowBackgroundResId,
                tableRowWidth, tableRowHeight, tableRowBackgroundImageScaleRatio);
        m_selectedBackgroundDrawable = mylib.getTailoredDrawable(context, tableRowBackgroundSelectedResId,
                tableRowWidth, tableRowHeight, tableRowBackgroundImageScaleRatio);
        // The selected background reuses the ratio measured on the normal one, so both are scaled
        // by the same factor even if their intrinsic heights differ.
        tailoredImageHeight = m_normalBackgroundDrawable.getIntrinsicHeight();
        scaleRatio = (float)tableRowHeight / tailoredImageHeight;
        m_normalBackgroundDrawable = mylib.scaleImage(m_normalBackgroundDrawable, scaleRatio);
        m_selectedBackgroundDrawable = mylib.scaleImage(m_selectedBackgroundDrawable, scaleRatio);
    }

    /**
     * Does not call notifyDataSetChanged, so visible rows keep their colours until the list next
     * redraws them.
     */
    public void setStartDisabledRow(int pos){
        m_iStartDisabledRowIndex = pos;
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
        // The position serves as the id, so an id follows the slot rather than the item if the
        // list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Only a freshly inflated view is searched and tagged; a recycled view reuses the holder
        // stored in its tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(iListItemEntryResId, parent, false);
            holder.textView = (TextView) convertView.findViewById(R.id.list_item_entry_title);
            convertView.setTag(holder);

            m_iDefaultTextColor = holder.textView.getCurrentTextColor();
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Item item = items.get(position);

        // Throws ClassCastException if anything other than an EntryItem sits at this position.
        EntryItem entry = (EntryItem)item;

        String sTitle = entry.title;

        boolean bAccessibleRow = true;
        // Example: with the disabled index at 3, positions 0 to 2 stay accessible and positions 3
        // onward turn grey.
        if (m_iStartDisabledRowIndex >= 0){
            bAccessibleRow = (position < m_iStartDisabledRowIndex) ? true: false;
        }

        if(bAccessibleRow == true){
            holder.textView.setTextColor(m_iDefaultTextColor);

            // The SPANNABLE buffer type makes getText return a Spannable, which the cast below
            // relies on.
            holder.textView.setText(sTitle, TextView.BufferType.SPANNABLE);
            int iStartOffset = 0;
            int offset = sTitle.indexOf("\n", iStartOffset);

            // text after the first line break gets the second-line colour
            if (offset >= 0){
                Spannable span = (Spannable) holder.textView.getText();
                // Example: "Lesson 1\nGreetings" has its break at 8, so the span covers 9 to 18,
                // the word Greetings.
                span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.IndexTableRow2TextColor)),
                        offset + 1, sTitle.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }


        } else {
            holder.textView.setTextColor(0xff909090);
            // Plain setText replaces the text, dropping any colour span left from an earlier bind
            // of this recycled view.
            holder.textView.setText(sTitle);
        }

        // The background is set on every bind, so a recycled view does not keep a previous row's
        // selection.
        if(position == m_iSelectedRow){
            convertView.setBackground(m_selectedBackgroundDrawable);
        } else {
            convertView.setBackground(m_normalBackgroundDrawable);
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

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;

        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(iListItemSectionResId, parent, false);
            holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
            holder.textView = (TextView) convertView.findViewById(R.id.labelHeaderTitle);

            m_iDefaultTextColor = holder.textView.getCurrentTextColor();

            // Set only when inflating, since every header shares the same drawable.
            convertView.setBackground(m_headerBackgroundDrawable);

            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }


        // get section name
        Item item = items.get(position);
        // The header for a position is chosen by the section index of the row at that position.
        int section_index = item.get_section_index();

        Item header = headers.get(section_index);

        SectionItem section = (SectionItem)header;

        String sTitle = section.getTitle();

        // Read the section's image file from assets
        String sectionNumber = String.format("%d", section_index+1);
        String sImageTypeSuffix = "png";
        // Section index 0 loads images/1_small.png, because file numbers start at 1.
        String sImageFile = String.format("images/%s_small.%s", sectionNumber, sImageTypeSuffix);
        // try-with-resources closes the asset stream once the image has been decoded.
        try (InputStream imageStream = mContext.getAssets().open(sImageFile)) {
            Drawable image = Drawable.createFromStream(imageStream, null);
            holder.imageView.setImageDrawable(image);
        } catch (IOException e) {
            // Clearing the image keeps a recycled header from showing the previous section's
            // picture when the asset cannot be opened.
            holder.imageView.setImageDrawable(null);
        }

        boolean bAccessibleRow = true;

        if(bAccessibleRow == true){
            holder.textView.setTextColor(m_iDefaultTextColor);

            holder.textView.setText(sTitle, TextView.BufferType.SPANNABLE);
            int iStartOffset = 0;
            int offset = sTitle.indexOf("\n", iStartOffset);

            if (offset >= 0){
                Spannable span = (Spannable) holder.textView.getText();
                span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.IndexTableRow2TextColor)),
                        offset + 1, sTitle.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        } else {
            holder.textView.setTextColor(0xff909090);
            holder.textView.setText(sTitle);
        }

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // StickyListHeaders shows one header for each run of consecutive rows with equal ids, so a
        // section's rows must be contiguous in items.
        return items.get(position).get_section_index();
    }

    /**
     * Caches a header's views so that a recycled header skips findViewById.
     */
    class HeaderViewHolder {
        ImageView imageView;
        TextView textView;
    }

    /**
     * Caches a row's title view so that a recycled row skips findViewById.
     */
    class ViewHolder {
        TextView textView;
    }
}
