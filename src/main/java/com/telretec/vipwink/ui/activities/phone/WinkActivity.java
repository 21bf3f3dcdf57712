/*
 * Hosts one container that shows either a list of winks or the detail of one wink, and can open a
 * single wink directly when launched with winkId, tableIndex and a positive accountId. onCreate
 * and onNewIntent pick a fragment and pass it to chooseFragment. chooseFragment either attaches
 * that fragment, sends the user to login, or starts a background fetch that ends in onItemSelected
 * attaching a new detail fragment. currentFragment, winkItem, detailFragmentSelected and
 * notifyFragmentToRefresh are shared across these lifecycle callbacks. Fragments call back through
 * the implemented interfaces for progress, item selection, profile navigation and search.
 */
package com.telretec.vipwink.ui.activities.phone;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.widget.SearchView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.telretec.vipwink.R;
import com.telretec.vipwink.VipWinkAuthStore;
import com.telretec.vipwink.VipWinkRestInterceptor;
import com.telretec.vipwink.api.WinkRestClient;
import com.telretec.vipwink.resources.WinkStreamResource;
import com.telretec.vipwink.ui.AbstractRestActivity;
import com.telretec.vipwink.ui.fragments.AbstractFragment;
import com.telretec.vipwink.ui.fragments.AbstractListFragment;
import com.telretec.vipwink.ui.fragments.ResultsFragment;
import com.telretec.vipwink.ui.fragments.SlidingMenuFragment;
import com.telretec.vipwink.ui.fragments.WinkDetailFragment;
import com.telretec.vipwink.ui.fragments.WinkDetailFragment_;
import com.telretec.vipwink.ui.fragments.WinksFragment_;
import com.telretec.vipwink.ui.listitems.BaseListItem;
import com.telretec.vipwink.ui.listitems.WinkItem;
import com.telretec.vipwink.utils.AppTrackerName;
import com.telretec.vipwink.utils.TrackerName;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.rest.RestService;
import org.androidannotations.api.BackgroundExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestTemplate;

/**
 * AndroidAnnotations generates a subclass that inflates R.layout.main and injects the annotated
 * fields, so the activity must be started through that generated class.
 */
@EActivity(R.layout.main)
public class WinkActivity extends AbstractRestActivity implements AbstractFragment.ProgressDialog,
        AbstractListFragment.OnItemClickListener, ResultsFragment.FragmentActivityInterface,
        WinkDetailFragment.FragmentActivityInterface, WinkDetailFragment.OnWinkDetailItemClickListener,
        SlidingMenuFragment.FragmentActivityInterface{
    private static final Logger log = LoggerFactory.getLogger(WinkActivity.class);
    /**
     * Fragment tags looked up with findFragmentByTag; WINK_DETAIL_FRAGMENT is also the back stack
     * name popped in onNewIntent.
     */
    private static final String WINK_FRAGMENT = "winkFragment";
    private static final String WINK_DETAIL_FRAGMENT = "winkDetailFragment";
    /**
     * Extra keys used to forward a pending wink request to the login screen.
     */
    private static final String WINK_RESOURCE_ID = "winkId";
    private static final String TABLE_INDEX = "tableIndex";
    private static final String ACCOUNT_ID = "accountId";
    /**
     * Last fragment chosen for the container; onResume and onBackPressed act on it.
     */
    private Fragment currentFragment;
    /**
     * Selected wink, read by the detail fragment through getWinkItem and saved across recreation.
     */
    private WinkItem winkItem;
    /**
     * Set by onNewIntent and consumed once in onResume; chooseFragment clears it when it takes the
     * direct-load path.
     */
    private boolean notifyFragmentToRefresh = false;

    /**
     * afterInject attaches the interceptor to this client's RestTemplate.
     */
    @RestService
    protected WinkRestClient winkRestClient;
    @Bean
    protected VipWinkRestInterceptor vipWinkRestInterceptor;
    @Bean
    protected VipWinkAuthStore vipWinkAuthStore;

    /**
     * True while the detail view is shown; set by onItemSelected and setDetailFragmentSelected,
     * cleared on back.
     */
    @Extra
    protected boolean detailFragmentSelected = false;
    /**
     * winkId, tableIndex and accountId together form a direct-load request;
     * loadNotificationWinkDetail resets all three after a successful fetch.
     */
    @Extra
    protected String winkId ;
    @Extra
    protected String tableIndex;
    @Extra
    protected long accountId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, true, true);

        // initial setup of the Winks fragment
        currentFragment = getSupportFragmentManager().findFragmentById(R.id.single_column_container);

        // After recreation the fragment manager may already have restored a fragment into the
        // container; only a fresh start creates a new list fragment.
        if (currentFragment == null) {
            currentFragment = new WinksFragment_();
        }
        chooseFragment(currentFragment, false);
    }



    @Override
    public void onNewIntent(Intent intent) {
        boolean addToBackStack = false;
        // setIntent runs first so getIntent() and the @Extra fields read from it reflect the new
        // intent before a fragment is chosen.
        setIntent(intent);

        super.onNewIntent(intent);

        currentFragment = getSupportFragmentManager()
                .findFragmentByTag(WINK_DETAIL_FRAGMENT);

        // Get the Wink Detail Fragment.
        if (currentFragment != null && currentFragment instanceof WinkDetailFragment_) {
            // Example: a back stack count of 2 pops the detail even while it is marked selected;
            // POP_BACK_STACK_INCLUSIVE removes the detail entry and everything above it.
            if (!detailFragmentSelected || getSupportFragmentManager()
                    .getBackStackEntryCount() > 1) {
                getSupportFragmentManager().popBackStackImmediate(WINK_DETAIL_FRAGMENT, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                // With the detail popped, the winks list below is the one to show.
                detailFragmentSelected = false;
            }
        }

        // If no detail fragment was found, currentFragment is already null, so this lookup is
        // skipped and a new list fragment is created below.
        if (!detailFragmentSelected && currentFragment != null) {
            currentFragment = getSupportFragmentManager()
                    .findFragmentByTag(WINK_FRAGMENT);
        }

        // No Winks Fragment found, create a new WinksFragment.
        if (currentFragment == null) {
            currentFragment = new WinksFragment_();
            addToBackStack = false;
        }

        menuDrawer.closeMenu();

        // Set flag to notify the WinksFragment to refresh on resuming.
        notifyFragmentToRefresh = true;

        chooseFragment(currentFragment, addToBackStack);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the pending or running fetch (true allows interrupting it) so it cannot call
        // onItemSelected on a destroyed activity.
        BackgroundExecutor.cancelAll("loadNotificationWinkDetail", true);
        unbindDrawables(findViewById(android.R.id.content));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Determine if the fragment (when returning to activity) needs to be notified
        if (notifyFragmentToRefresh) {
            // Cleared before the call so a single new intent triggers only one extra resume of the
            // fragment.
            notifyFragmentToRefresh = false;
            // currentFragment has to be non-null here; onCreate and onNewIntent always assign it
            // before this flag is set.
            currentFragment.onResume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // WinkItem must be Serializable for putSerializable.
        outState.putSerializable("winkItem", this.winkItem);
        outState.putBoolean("detailFragmentSelected", this.detailFragmentSelected);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.winkItem = (WinkItem) savedInstanceState.get("winkItem");
        this.detailFragmentSelected = savedInstanceState.getBoolean("detailFragmentSelected");
        // Rebuilds the detail view from the saved item, unless the fragment manager already
        // restored it or no item was ever selected.
        if (detailFragmentSelected && winkItem != null && getSupportFragmentManager().findFragmentByTag(WINK_DETAIL_FRAGMENT) == null) {
            this.onItemSelected(winkItem);
        }
    }

    @AfterInject
    protected void afterInject() {
        // Runs once injection is done, so every call through winkRestClient goes through the
        // configured template.
        RestTemplate winkRestTemplate = winkRestClient.getRestTemplate();
        vipWinkRestInterceptor.configureRestTemplate(winkRestTemplate);
    }

    @Override
    public void onBackPressed() {
        // if Winks Fragment, which needs to be removed, then remove.
        if (currentFragment != null && currentFragment instanceof WinksFragment_) {
            // The list fragment is removed from the container before the default back handling
            // runs.
            if (currentFragment.isAdded()) {
                removeFragment(R.id.single_column_container, currentFragment);
            }

            super.onBackPressed();

        } else {
            //  Wink Detail Fragment
            super.onBackPressed();
        }
        // After any back press the detail is treated as no longer shown.
        detailFragmentSelected=false;
    }

    private void chooseFragment(Fragment fragment, boolean addToBackStack) {
        // All three values must be present. Example: winkId and tableIndex set but accountId 0
        // takes the normal attach path instead. On this path the fragment argument is ignored.
        if ((winkId != null && tableIndex != null && accountId > 0L)) {

            // The detail will come from the fetch, so onResume must not also resume the current
            // fragment.
            notifyFragmentToRefresh = false;

            // No stored account (null or not positive): the request is forwarded to login, and
            // FLAG_ACTIVITY_NO_HISTORY keeps the login screen out of the history once the user
            // leaves it.
            if (vipWinkAuthStore.getAccountId()==null || vipWinkAuthStore.getAccountId()<=0) {
                Intent intent = new Intent(this, LoginActivity_.class);
                intent.putExtra(WINK_RESOURCE_ID, winkId);
                intent.putExtra(TABLE_INDEX, tableIndex);
                intent.putExtra(ACCOUNT_ID, accountId);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
            }  else {
                loadNotificationWinkDetail();
            }

        } else {
            String winkFragmentType = WINK_FRAGMENT;
            if (fragment instanceof WinkDetailFragment_) {
                winkFragmentType = WINK_DETAIL_FRAGMENT;
                // A detail fragment that is already attached is left as it is; only a detached one
                // is attached again.
                if (fragment.isDetached()) {
                    attachFragment(R.id.single_column_container, winkFragmentType, fragment, addToBackStack);
                }
            } else {
                attachFragment(R.id.single_column_container, winkFragmentType, fragment, addToBackStack);
            }
        }
    }

    @Override
    @UiThread
    public void show(String message) {
        // @UiThread lets the background fetch call show and hide; the dialog work is posted to the
        // main thread.
        showProgressDialog(message);
    }

    @Override
    @UiThread
    public void hide() {
        dismissProgressDialog();
    }

    @Override
    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void onItemSelected(BaseListItem baseListItem) {

        // Select Wink Resource
        winkItem = (WinkItem) baseListItem;
        // Each selection creates a fresh detail fragment and adds it to the back stack, so back
        // returns to the list. The cast fails for any item that is not a WinkItem.
        Fragment winkDetailFragment = new WinkDetailFragment_();

        // Show the Wink Detail Fragment
        this.attachFragment(R.id.single_column_container, WINK_DETAIL_FRAGMENT, winkDetailFragment, true);
        detailFragmentSelected=true;
    }

    @Override
    public void onProfileItemSelected(BaseListItem baseListItem) {
        // Opens the profile for the item's id and passes the current detail flag along.
        ProfileActivity_.intent(this).accountId(baseListItem.getId()).
                detailFragmentSelected(detailFragmentSelected).start();
    }

    @Override
    public void navigateToProfile(Long id) {
        ProfileActivity_.intent(this).accountId(id).
                start();
    }

    @Override
    public WinkItem getWinkItem() {
        return winkItem;
    }

    @Override
    public void launchSearch(String query) {
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Builds a SearchView that is never displayed and binds it to this activity's searchable
        // configuration. setQuery with true submits the query, which starts the configured search.
        SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setQuery(query, true);
    }

    @Override
    public void setDetailFragmentSelected(boolean value) {
        this.detailFragmentSelected = value;
    }

    @Background(id = "loadNotificationWinkDetail")
    public void loadNotificationWinkDetail() {
        try {
            show(getResources().getString(R.string.wink_detail));
            WinkStreamResource winkStreamResource = winkRestClient.winks(accountId, winkId, tableIndex);
            // The request is cleared only after a successful fetch, including the intent's extras.
            // Later chooseFragment calls then take the normal path and do not fetch again; a
            // failed fetch leaves the request set.
            accountId=0L;
            winkId=null;
            tableIndex=null;
            getIntent().replaceExtras(new Bundle());
            WinkItem winkItem = new WinkItem(winkStreamResource);
            // onItemSelected posts to the UI thread, or runs directly when already on it.
            onItemSelected(winkItem);
        } catch (Exception e) {
            // Failures are reported to the analytics tracker as non-fatal, then logged and shown
            // as a toast. finally always dismisses the progress dialog.
            Tracker t = getTracker(TrackerName.APP_TRACKER);
            t.send(new HitBuilders.ExceptionBuilder()
                    .setDescription(AppTrackerName.GET_WINK + "-" + e.getMessage() + "-" + this.getClass().getSimpleName())
                    .setFatal(false)
                    .build());

            log.error("Error:" + e.getMessage());
            showErrorToast(e);
        } finally {
            hide();
        }
    }

}
