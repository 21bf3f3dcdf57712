/*
 * Hosts search results and the detail of a selected wink in one container, with the results
 * fragment attached when the activity receives a search intent. Picking a result stores it as
 * winkItem and stacks the detail fragment above the results, which reads the item back through
 * getWinkItem. The flag detailFragmentSelected records whether the detail is showing; it is saved
 * with the item so the detail can be rebuilt after recreation and is cleared again on Back.
 */
package com.telretec.vipwink.ui.activities.phone;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.widget.SearchView;
import com.telretec.vipwink.R;
import com.telretec.vipwink.ui.AbstractRestActivity;
import com.telretec.vipwink.ui.fragments.AbstractFragment;
import com.telretec.vipwink.ui.fragments.AbstractListFragment;
import com.telretec.vipwink.ui.fragments.ResultsFragment;
import com.telretec.vipwink.ui.fragments.SearchResultsFragment;
import com.telretec.vipwink.ui.fragments.SearchResultsFragment_;
import com.telretec.vipwink.ui.fragments.SlidingMenuFragment;
import com.telretec.vipwink.ui.fragments.WinkDetailFragment;
import com.telretec.vipwink.ui.fragments.WinkDetailFragment_;
import com.telretec.vipwink.ui.listitems.BaseListItem;
import com.telretec.vipwink.ui.listitems.WinkItem;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;

@EActivity(R.layout.main)
public class SearchResultsActivity extends AbstractRestActivity implements AbstractFragment.ProgressDialog, AbstractListFragment.OnItemClickListener,
        ResultsFragment.FragmentActivityInterface, SearchResultsFragment.FragmentSearchActivityInterface, WinkDetailFragment.FragmentActivityInterface,
        WinkDetailFragment.OnWinkDetailItemClickListener, SlidingMenuFragment.FragmentActivityInterface {

    /**
     * The result the detail fragment shows; kept across recreation because the fragment reads it
     * from the activity.
     */
    private WinkItem winkItem;

    /**
     * True while the wink detail sits above the results; Back and setDetailFragmentSelected reset
     * it.
     */
    private boolean detailFragmentSelected = false;
    @Extra
    public String query;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, true, true);
        // On recreation the fragment manager restores the results, and any detail above them.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unbindDrawables(findViewById(android.R.id.content));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putSerializable("winkItem", winkItem);
        savedInstanceState.putBoolean("detailFragmentSelected", detailFragmentSelected);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        winkItem = (WinkItem) savedInstanceState.get("winkItem");
        detailFragmentSelected = savedInstanceState.getBoolean("detailFragmentSelected");

        // The detail fragment is attached again after restore, relying on the winkItem restored
        // just above, unless the fragment manager already restored it.
        if (detailFragmentSelected && !(getSupportFragmentManager().findFragmentById(R.id.single_column_container) instanceof WinkDetailFragment)) {
            Fragment winkDetailFragment = new WinkDetailFragment_();
            attachFragment(R.id.single_column_container, winkDetailFragment, true);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        detailFragmentSelected = false;
    }


    @Override
    public void onNewIntent(Intent intent) {
        setIntent(intent);
        // A search launched from here while the activity is running replaces the shown results
        // through the same path as the first intent.
        handleIntent(intent);
    }

    /**
     * Only ACTION_SEARCH intents attach a results fragment; any other intent leaves the container
     * as it is.
     */
    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            Fragment searchResultsFragment = new SearchResultsFragment_();
            attachFragment(R.id.single_column_container, searchResultsFragment, false);
        }
    }

    @UiThread
    @Override
    public void show(String message) {
        showProgressDialog(message);
    }

    @UiThread
    @Override
    public void hide() {
        dismissProgressDialog();
    }

    @Override
    public void onItemSelected(BaseListItem baseListItem) {
        // Every item reaching this listener must be a WinkItem, or the cast throws
        // ClassCastException.
        winkItem = (WinkItem) baseListItem;
        Fragment winkDetailFragment = new WinkDetailFragment_();
        attachFragment(R.id.single_column_container, winkDetailFragment, true);
        detailFragmentSelected = true;
    }

    @Override
    public void navigateToProfile(Long id) {
        ProfileActivity_.intent(this).accountId(id).start();
    }


    @Override
    public WinkItem getWinkItem() {
        return winkItem;
    }

    @Override
    public void launchSearch(String searchTerm) {
        // A SearchView that is never shown is used only to submit the term: with this component's
        // searchable info set, setQuery with submit true starts the search as if the user had
        // entered it.
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView  searchView = new SearchView(getSupportActionBar().getThemedContext());
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setQuery(searchTerm, true);
    }

    @Override
    public String getSearchTerm() {
        // Returns the extra passed at start; the query carried by an ACTION_SEARCH intent is not
        // read here.
        return query;
    }

    @Override
    public void onProfileItemSelected(BaseListItem baseListItem) {
        Long id = baseListItem.getId();
        ProfileActivity_.intent(this).accountId(id).start();
    }

    @Override
    public void setDetailFragmentSelected(boolean detailFragmentSelected) {
        this.detailFragmentSelected = detailFragmentSelected;
    }

}
