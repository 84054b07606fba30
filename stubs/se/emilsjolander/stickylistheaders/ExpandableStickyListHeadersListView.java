// Replacement for outside code that no registry serves: the modified copy of the stickylistheaders
// library's ExpandableStickyListHeadersListView that the callers were built on (its setListItemClick
// is missing from the served 2.7.0). Written on the served StickyListHeadersListView and its
// package's ExpandableStickyListHeadersAdapter; the build drops the served class of this name.
package se.emilsjolander.stickylistheaders;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import java.util.List;

/** A sticky-header list whose sections fold: the rows under a collapsed header are hidden. */
public class ExpandableStickyListHeadersListView extends StickyListHeadersListView {

    private ExpandableStickyListHeadersAdapter mExpandableAdapter;

    public ExpandableStickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(StickyListHeadersAdapter adapter) {
        mExpandableAdapter = new ExpandableStickyListHeadersAdapter(adapter);
        super.setAdapter(mExpandableAdapter);
    }

    /** Shows the rows under the header again. */
    public void expand(long headerId) {
        if (!mExpandableAdapter.isHeaderCollapsed(headerId))
            return;
        mExpandableAdapter.expand(headerId);
        setItemViewsVisibility(headerId, View.VISIBLE);
    }

    /** Hides the rows under the header; rows bound later are hidden by the adapter. */
    public void collapse(long headerId) {
        if (mExpandableAdapter.isHeaderCollapsed(headerId))
            return;
        mExpandableAdapter.collapse(headerId);
        setItemViewsVisibility(headerId, View.GONE);
    }

    public boolean isHeaderCollapsed(long headerId) {
        return mExpandableAdapter.isHeaderCollapsed(headerId);
    }

    /**
     * Marks the row at the adapter position as the list's clicked (checked) row, without calling
     * the item-click listener: the callers only show the last-opened lesson in the table, and a
     * real click would open that lesson again.
     */
    public void setListItemClick(int position) {
        ListView list = getWrappedList();
        if (list.getChoiceMode() == ListView.CHOICE_MODE_NONE)
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setItemChecked(position + list.getHeaderViewsCount(), true);
    }

    private void setItemViewsVisibility(long headerId, int visibility) {
        List<View> views = mExpandableAdapter.getItemViewsByHeaderId(headerId);
        if (views == null)
            return;
        for (View v : views)
            v.setVisibility(visibility);
    }
}
