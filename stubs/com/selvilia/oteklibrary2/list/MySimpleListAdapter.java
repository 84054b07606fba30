// Replacement for outside code that no registry serves: a list adapter of the maker's shared
// library, written from its callers in this repository.
package com.selvilia.oteklibrary2.list;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.selvilia.oteklibrary2.OtekLib;

import java.util.List;
import java.util.Map;

/**
 * A SimpleAdapter whose rows get the row background tailored to the row size, the selected
 * background on the selected row, and the searched keyword coloured in one of the "to" views.
 */
public class MySimpleListAdapter extends SimpleAdapter {

    private final int[] m_to;
    private Drawable m_normalBackgroundDrawable;
    private Drawable m_selectedBackgroundDrawable;
    private int m_iSelectedRow = -1;

    private int m_iHighlightedViewIndex = -1;
    private String m_sKeyword;
    private int m_iKeywordColor;
    private int m_iSelectedKeywordColor;

    /**
     * rowWidthDp x rowHeightDp is the row size, imageScaleRatio the background image's pixels per
     * dp; both backgrounds are tailored to the row and scaled by the normal one's height ratio.
     */
    public MySimpleListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from,
                               int[] to, int rowWidthDp, int rowHeightDp, int normalBackgroundResId,
                               int selectedBackgroundResId, float imageScaleRatio) {
        super(context, data, resource, from, to);
        m_to = to;
        OtekLib lib = new OtekLib(context);
        m_normalBackgroundDrawable = lib.getTailoredDrawable(context, normalBackgroundResId, rowWidthDp, rowHeightDp, imageScaleRatio);
        m_selectedBackgroundDrawable = lib.getTailoredDrawable(context, selectedBackgroundResId, rowWidthDp, rowHeightDp, imageScaleRatio);
        float scaleRatio = (float) rowHeightDp / m_normalBackgroundDrawable.getIntrinsicHeight();
        m_normalBackgroundDrawable = lib.scaleImage(m_normalBackgroundDrawable, scaleRatio);
        m_selectedBackgroundDrawable = lib.scaleImage(m_selectedBackgroundDrawable, scaleRatio);
    }

    /** A negative position selects no row. */
    public void setSelectedPosition(int position) {
        m_iSelectedRow = position;
        notifyDataSetChanged();
    }

    /**
     * Colours every occurrence of keyword (ignoring case) in the view to[viewIndex] of each row:
     * color in the rows, selectedColor in the selected row. A viewIndex of -1 colours nothing.
     */
    public void setHighlightedKeyword(int viewIndex, String keyword, int color, int selectedColor) {
        m_iHighlightedViewIndex = viewIndex;
        m_sKeyword = keyword;
        m_iKeywordColor = color;
        m_iSelectedKeywordColor = selectedColor;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        boolean bSelected = position == m_iSelectedRow;
        v.setBackground(bSelected ? m_selectedBackgroundDrawable : m_normalBackgroundDrawable);
        if (m_iHighlightedViewIndex >= 0 && m_iHighlightedViewIndex < m_to.length
                && m_sKeyword != null && m_sKeyword.length() > 0) {
            View t = v.findViewById(m_to[m_iHighlightedViewIndex]);
            if (t instanceof TextView)
                highlight((TextView) t, bSelected ? m_iSelectedKeywordColor : m_iKeywordColor);
        }
        return v;
    }

    private void highlight(TextView textView, int color) {
        String text = textView.getText().toString();
        SpannableString span = new SpannableString(text);
        int len = m_sKeyword.length();
        for (int i = 0; i + len <= text.length(); i++) {
            if (text.regionMatches(true, i, m_sKeyword, 0, len)) {
                span.setSpan(new ForegroundColorSpan(color), i, i + len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                i += len - 1;
            }
        }
        textView.setText(span);
    }
}
