/*
 * Runs a search for the term supplied by the host activity and shows the matching winks as a
 * pageable list, with matching accounts in the header. Once the views are bound, the search runs
 * on a background thread, records the paging cursor in the inherited fields, and hands the winks,
 * accounts and account count to the UI-thread methods. Later pages come from
 * loadAdditionalListItems, which sends the stored cursor and replaces it with the one in each
 * response. Both background tasks carry ids so onDetach can cancel them.
 */
package com.telretec.vipwink.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.telretec.vipwink.R;
import com.telretec.vipwink.VipWinkAuthStore;
import com.telretec.vipwink.VipWinkRestInterceptor;
import com.telretec.vipwink.api.WinkRestClient;
import com.telretec.vipwink.resources.AccountResource;
import com.telretec.vipwink.resources.BaseCollectionResource;
import com.telretec.vipwink.resources.SearchResource;
import com.telretec.vipwink.resources.WinkPageResource;
import com.telretec.vipwink.resources.WinkStreamResource;
import com.telretec.vipwink.utils.AppTrackerName;
import com.telretec.vipwink.utils.TrackerName;

import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.rest.RestService;
import org.androidannotations.api.BackgroundExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestTemplate;

@EFragment(R.layout.fragment_winks)
public class SearchResultsFragment extends ResultsFragment {
    private static final Logger log = LoggerFactory.getLogger(SearchResultsFragment.class);

    @Bean
    protected VipWinkRestInterceptor vipWinkRestInterceptor;

    /**
     * Client for every request in this class; afterInject configures its RestTemplate before the
     * first search.
     */
    @RestService
    protected WinkRestClient winkRestClient;

    /**
     * Supplies the search term; set in onAttach, which rejects activities that do not implement
     * it.
     */
    protected FragmentSearchActivityInterface fragmentSearchActivityInterface;

    @ViewById(R.id.winkList)
    protected ListView winkList;

    @ViewById(R.id.trendingField)
    protected TextView trendingField;

    @Bean
    protected VipWinkAuthStore vipWinkAuthStore;

    public interface FragmentSearchActivityInterface {

        String getSearchTerm();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is not retained across configuration changes, so a recreated instance runs
        // the search again from initializeList.
        setRetainInstance(false);
    }

    /**
     * Runs after the beans and REST client are injected and before the views are bound, so the
     * interceptor has configured the RestTemplate before initializeList starts the search.
     */
    @AfterInject
    protected void afterInject() {
        RestTemplate winkRestTemplate = winkRestClient.getRestTemplate();
        vipWinkRestInterceptor.configureRestTemplate(winkRestTemplate);
    }

    @AfterViews
    protected void initializeList() {
        searchWinkService();
    }

    /**
     * The title depends on the number of matching accounts, not winks: one or more gives the
     * results text, zero gives the no-results text.
     */
    @UiThread
    protected void updateFragmentTitle(int size) {
        if (isAdded()) {
            if (size > 0) {
                trendingField.setText(getResources().getString(R.string.trending_search_results));
            } else {
                trendingField.setText(getResources().getString(R.string.trending__no_search_results));
            }
        }
    }

    /**
     * Runs off the UI thread under the id searchWink so onDetach can cancel it; the list, header
     * and title updates it calls run on the UI thread.
     */
    @Background(id="searchWink")
    protected void searchWinkService() {
        String searchTerm = fragmentSearchActivityInterface.getSearchTerm();
        try {
            SearchResource searchResource = winkRestClient.searchWinks(searchTerm);

            WinkPageResource<WinkStreamResource> winksWrapper = searchResource.getWinkPageResource();
            // Stores the cursor before showing the list so loadAdditionalListItems continues from
            // the end of this page.
            queryParamUrl = winksWrapper.getQueryParamUrl();
            tableIndex = winksWrapper.getTableIndex();
            hashKeyName = winksWrapper.getHashKeyName();
            hashKeyValue = winksWrapper.getHashKeyValue();
            rangeKeyName = winksWrapper.getRangeKeyName();
            rangeKeyValue = winksWrapper.getRangeKeyValue();
            List<WinkStreamResource> winks = winksWrapper.getItems();
            createListUI(winks, winkList);

            BaseCollectionResource<AccountResource> accountResourceWrapper = searchResource.getAccountResources();
            List<AccountResource> accounts = accountResourceWrapper.getResourceList();
            // Skips the header once the fragment has left its activity; updateHeaderUI checks
            // isAdded again when it runs.
            if (isAdded()) {
                updateHeaderUI(accounts);
            }

            int size = accounts.size();
            updateFragmentTitle(size);

        } catch (Exception e) {
            // Uses the base interface, which onDetach sets to null, so no hit is sent if the
            // fragment was detached mid-request.
            if (fragmentActivityInterface != null) {
                Tracker t = fragmentActivityInterface.getTracker(TrackerName.APP_TRACKER);       // Get tracker.
                t.send(new HitBuilders.ExceptionBuilder()
                        .setDescription(AppTrackerName.SEARCH + "-" + e.getMessage() + "-" + getClass().getSimpleName())
                        .setFatal(false)
                        .build());
            }
            log.error("Failed to search", e);
            showErrorToast(e);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            fragmentSearchActivityInterface = (FragmentSearchActivityInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FragmentSearchActivityInterface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cancels queued or running tasks with these ids, interrupting running ones, so neither
        // keeps working for a detached fragment.
        BackgroundExecutor.cancelAll("loadAdditionalListItems", true);
        BackgroundExecutor.cancelAll("searchWink", true);
        fragmentActivityInterface = null;
    }

    @Override
    @Background(id="loadAdditionalListItems")
    void loadAdditionalListItems() {
        // Only the nullness of queryParamUrl is checked here; the request itself is built from the
        // account id, the hash and range key fields and the table index.
        if (queryParamUrl != null) {
            try {
                BaseCollectionResource<WinkStreamResource> winksWrapper = winkRestClient.winks(vipWinkAuthStore.getAccountId(), hashKeyName, hashKeyValue, rangeKeyName, rangeKeyValue, tableIndex);
                // Each response replaces the whole cursor, so the next call continues after this
                // page, and a null URL stops further loads.
                queryParamUrl = winksWrapper.getQueryParamUrl();
                tableIndex = winksWrapper.getTableIndex();
                hashKeyName = winksWrapper.getHashKeyName();
                hashKeyValue = winksWrapper.getHashKeyValue();
                rangeKeyName = winksWrapper.getRangeKeyName();
                rangeKeyValue = winksWrapper.getRangeKeyValue();
                List<WinkStreamResource> winks = winksWrapper.getResourceList();
                // Appends to the adapter that createListUI attached after the search.
                updateListUI(winks, winkList);
            } catch (Exception e) {
                log.error("Failed to get the next page of winks", e);
                showErrorToast(e);
            }
        }
    }
}
