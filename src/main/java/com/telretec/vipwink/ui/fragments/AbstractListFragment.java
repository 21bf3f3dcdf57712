/*
 * List fragment that requires its host to handle item selection. As a scroll listener, it asks the
 * subclass for more items whenever the last visible row reaches the end of the data and then
 * refreshes the adapter. onAttach binds the listener and onDetach clears it.
 */
package com.telretec.vipwink.ui.fragments;

import android.app.Activity;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import com.telretec.vipwink.ui.listitems.BaseListItem;

public abstract class AbstractListFragment extends AbstractFragment implements AbsListView.OnScrollListener {
    public OnItemClickListener onItemClickListener;
    /**
     * Package-private; subclasses set it so newly loaded items are shown, and a null adapter skips
     * the refresh.
     */
    ArrayAdapter adapter;


    public interface OnItemClickListener {
        public void onItemSelected(BaseListItem baseListItem);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            onItemClickListener = (OnItemClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnItemClickListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        onItemClickListener = null;
    }

    /* (non-Javadoc)
* @see android.widget.AbsListView.OnScrollListener#onScroll(android.widget.AbsListView, int, int, int)
*/
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

        // Example: first 10, visible 5, total 15 gives 15 >= 15, so more items load. It also fires
        // on every scroll callback while at the end, and for an empty list (0 + 0 >= 0).
        boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
        if (loadMore) {
            loadAdditionalListItems();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /* (non-Javadoc)
     * @see android.widget.AbsListView.OnScrollListener#onScrollStateChanged(android.widget.AbsListView, int)
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Package-private abstract, so only subclasses in this package can implement it.
     */
    abstract void loadAdditionalListItems();
}
