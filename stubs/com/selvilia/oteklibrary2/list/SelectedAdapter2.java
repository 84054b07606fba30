// Replacement for outside code that no registry serves: a list adapter of the maker's shared
// library, written from its callers in this repository.
package com.selvilia.oteklibrary2.list;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.selvilia.oteklibrary2.OtekLib;

import java.util.List;
import java.util.Map;

/**
 * A SimpleAdapter for rows that can be selected one at a time or, in multi-select (edit) mode,
 * checked several at once. A row shows the selected background when it is the selected row or a
 * checked one. Each row's first check state is its "selected" value ("1" checked), which has no
 * view (its "to" id is -1). Rows are indented by leftIndent dp and the "to" text views are made
 * textWidthDp - leftIndent dp wide.
 */
public class SelectedAdapter2 extends SimpleAdapter {

    private final Context m_context;
    private final int[] m_to;
    private final int m_iTextWidthDp;
    private final boolean m_bMultiSelect;
    private final int m_iLeftIndentDp;
    private Drawable m_normalBackgroundDrawable;
    private Drawable m_selectedBackgroundDrawable;

    private int m_iSelectedRow = -1;
    private final SparseBooleanArray m_checked = new SparseBooleanArray();

    public SelectedAdapter2(Context context, List<? extends Map<String, ?>> data, int resource, String[] from,
                            int[] to, int rowWidthDp, int rowHeightDp, int textWidthDp, int normalBackgroundResId,
                            int selectedBackgroundResId, float imageScaleRatio, boolean bMultiSelect, int leftIndentDp) {
        super(context, data, resource, from, to);
        m_context = context;
        m_to = to;
        m_iTextWidthDp = textWidthDp;
        m_bMultiSelect = bMultiSelect;
        m_iLeftIndentDp = leftIndentDp;
        for (int i = 0; i < data.size(); i++)
            m_checked.put(i, "1".equals(String.valueOf(data.get(i).get("selected"))));

        OtekLib lib = new OtekLib(context);
        m_normalBackgroundDrawable = lib.getTailoredDrawable(context, normalBackgroundResId, rowWidthDp, rowHeightDp, imageScaleRatio);
        m_selectedBackgroundDrawable = lib.getTailoredDrawable(context, selectedBackgroundResId, rowWidthDp, rowHeightDp, imageScaleRatio);
        float scaleRatio = (float) rowHeightDp / m_normalBackgroundDrawable.getIntrinsicHeight();
        m_normalBackgroundDrawable = lib.scaleImage(m_normalBackgroundDrawable, scaleRatio);
        m_selectedBackgroundDrawable = lib.scaleImage(m_selectedBackgroundDrawable, scaleRatio);
    }

    /** The one selected row; a negative position selects none. Checks stay as they are. */
    public void setSelectedPosition(int position) {
        m_iSelectedRow = position;
        notifyDataSetChanged();
    }

    /** Checks or unchecks one row; out of multi-select mode a check clears the other checks. */
    public void setSelectedPosition(int position, boolean bChecked) {
        if (bChecked && !m_bMultiSelect)
            m_checked.clear();
        m_checked.put(position, bChecked);
        notifyDataSetChanged();
    }

    /** Checks parallel to the rows: 1 checked, anything else not. */
    public void setSelections(int[] selections) {
        m_checked.clear();
        for (int i = 0; i < selections.length; i++)
            m_checked.put(i, selections[i] == 1);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        boolean bSelected = position == m_iSelectedRow || m_checked.get(position);
        v.setBackground(bSelected ? m_selectedBackgroundDrawable : m_normalBackgroundDrawable);

        // The layout's own left padding is kept in the tag the first time the row is seen.
        if (v.getTag() == null)
            v.setTag(v.getPaddingLeft());
        v.setPadding((Integer) v.getTag() + OtekLib.convDpToPx(m_context, m_iLeftIndentDp),
                v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom());
        int iTextWidthPx = OtekLib.convDpToPx(m_context, m_iTextWidthDp - m_iLeftIndentDp);
        for (int id : m_to) {
            View t = v.findViewById(id);
            if (t instanceof TextView && t.getLayoutParams() != null && t.getLayoutParams().width != iTextWidthPx) {
                t.getLayoutParams().width = iTextWidthPx;
                t.requestLayout();
            }
        }
        return v;
    }
}
