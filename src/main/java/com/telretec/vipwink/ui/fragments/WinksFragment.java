/*
 * Shows the signed-in account's wink stream in a list, with trending accounts in a header, and
 * reloads both from the network each time the fragment resumes. The first page fills the list and
 * saves a key cursor, which loadAdditionalListItems sends back to fetch and append the following
 * page. Requests run on background threads under ids that onDetach cancels. Failures are logged,
 * reported to analytics while the host is attached, and shown as toasts. List building, header
 * drawing and the cursor fields come from the superclass.
 */
package com.telretec.vipwink.ui.fragments;

import android.os.Bundle;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.telretec.vipwink.R;
import com.telretec.vipwink.VipWinkAuthStore;
import com.telretec.vipwink.VipWinkRestInterceptor;
import com.telretec.vipwink.api.AccountRestClient;
import com.telretec.vipwink.api.WinkRestClient;
import com.telretec.vipwink.resources.AccountResource;
import com.telretec.vipwink.resources.BaseCollectionResource;
import com.telretec.vipwink.resources.WinkStreamResource;
import com.telretec.vipwink.utils.AppTrackerName;
import com.telretec.vipwink.utils.TrackerName;

import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.rest.RestService;
import org.androidannotations.api.BackgroundExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestTemplate;

@EFragment(R.layout.fragment_winks)
public class WinksFragment extends ResultsFragment {
    private static final Logger log = LoggerFactory.getLogger(WinksFragment.class);

    @ViewById(R.id.winkList)
    protected ListView winkList;

    @RestService
    protected AccountRestClient accountRestClient;

    @RestService
    protected WinkRestClient winkRestClient;

    @Bean
    protected VipWinkAuthStore vipWinkAuthStore;

    @Bean
    protected VipWinkRestInterceptor vipWinkRestInterceptor;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not retained, so a configuration change creates a new instance, which reloads both lists
        // in onResume.
        setRetainInstance(false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both requests start here under separate ids, and neither call waits for the other.
        winkService();
        trendService();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels the tasks for all three ids, interrupting running ones, so pending requests do
        // not run after detach.
        BackgroundExecutor.cancelAll("loadListItems", true);
        BackgroundExecutor.cancelAll("trend", true);
        BackgroundExecutor.cancelAll("wink", true);
    }

    /**
     * called to configure rest template
     */
    @AfterInject
    protected void afterInject() {
        // Both clients get the same interceptor setup, which must be in place before onResume
        // issues the first requests.
        final RestTemplate winkRestTemplate = winkRestClient.getRestTemplate();
        vipWinkRestInterceptor.configureRestTemplate(winkRestTemplate);
        final RestTemplate accountRestTemplate = accountRestClient.getRestTemplate();
        vipWinkRestInterceptor.configureRestTemplate(accountRestTemplate);
    }

    /**
     * Fetches trending accounts and shows them in the header.
     */
    @Background(id = "trend")
    protected void trendService() {
        if (isAdded()) {
            try {
                BaseCollectionResource<AccountResource> accountWrapper = accountRestClient.trends();
                List<AccountResource> trends = accountWrapper.getResourceList();
                // Checked again after the request because the fragment can detach while waiting,
                // and the header is only updated while still attached.
                if (isAdded()) {
                    updateHeaderUI(trends);
                }
            } catch (Exception e) {
                // The fragment may have left its activity during the request, so the host is
                // checked before the tracker is used.
                if (fragmentActivityInterface != null) {
                    Tracker t = fragmentActivityInterface.getTracker(TrackerName.APP_TRACKER);
                    t.send(new HitBuilders.ExceptionBuilder()
                                    .setDescription(AppTrackerName.TRENDING + "-" + e.getMessage() + "-" + getClass().getSimpleName())
                                    .setFatal(false)
                                    .build()
                    );
                }

                log.error("Failed to get trends", e);
                showErrorToast(e);
            }
        }
    }

    /**
     * Wink Service that gets invoked to get winks from cloud
     */
    @Background(id = "wink")
    protected void winkService() {
        if (isAdded()) {
            try {
                // A first page with no cursor. It resets the saved cursor and rebuilds the list,
                // so every resume starts the stream over.
                BaseCollectionResource<WinkStreamResource> winksWrapper = winkRestClient.winks(vipWinkAuthStore.getAccountId());

                queryParamUrl = winksWrapper.getQueryParamUrl();
                tableIndex = winksWrapper.getTableIndex();

                hashKeyName = winksWrapper.getHashKeyName();
                hashKeyValue = winksWrapper.getHashKeyValue();

                rangeKeyName = winksWrapper.getRangeKeyName();
                rangeKeyValue = winksWrapper.getRangeKeyValue();

                List<WinkStreamResource> winks = winksWrapper.getResourceList();

                createListUI(winks, winkList);
            } catch (Exception e) {
                if (fragmentActivityInterface != null) {
                    Tracker t = fragmentActivityInterface.getTracker(TrackerName.APP_TRACKER);
                    t.send(new HitBuilders.ExceptionBuilder()
                                    .setDescription(AppTrackerName.WINK_STREAM + "-" + e.getMessage() + "-" + getClass().getSimpleName())
                                    .setFatal(false)
                                    .build()
                    );
                }
                // The account id is logged to tell which stream failed, and the toast carries the
                // exception message.
                log.error("Failed to get winks from cloud for account id:" + vipWinkAuthStore.getAccountId(), e);
                showToast("Failed to get winks" + e.getMessage(), true);
            }
        }
    }

    @Override
    @Background(id = "loadListItems")
    void loadAdditionalListItems() {
        // Paging stops once queryParamUrl is null. A failed request is logged and shown.
        if (queryParamUrl != null) {
            try {
                // Same call with the cursor saved from the last response. The new cursor is stored
                // before the rows are appended, and a failure keeps the old one, so a later call
                // asks for the same page again.
                BaseCollectionResource<WinkStreamResource> winksWrapper =
                        winkRestClient.winks(vipWinkAuthStore.getAccountId(), hashKeyName, hashKeyValue, rangeKeyName, rangeKeyValue, tableIndex);

                queryParamUrl = winksWrapper.getQueryParamUrl();
                tableIndex = winksWrapper.getTableIndex();

                hashKeyName = winksWrapper.getHashKeyName();
                hashKeyValue = winksWrapper.getHashKeyValue();

                rangeKeyName = winksWrapper.getRangeKeyName();
                rangeKeyValue = winksWrapper.getRangeKeyValue();
                List<WinkStreamResource> winks = winksWrapper.getResourceList();
                updateListUI(winks, winkList);
            } catch (Exception e) {
                log.error("Failed to get the next page of winks from cloud", e);
                showErrorToast(e);
            }
        }
    }
}
