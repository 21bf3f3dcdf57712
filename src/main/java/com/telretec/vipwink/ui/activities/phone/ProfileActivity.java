/*
 * Shows one account profile and carries out follow, mute and unmute requests against the account
 * REST service. The account id comes from an extra or, when absent, from the signed-in user, and
 * it selects the user's own detail fragment or the celebrity profile fragment. Both paths fetch
 * the account on a background thread and store it as an AccountItem before the fragment is
 * attached, so fragments read it back through getAccountItem. Purchase results from Google Play
 * and account pickers come back through onActivityResult and are routed by request code to the
 * dialog fragment tagged "PurchaseDialog".
 */
package com.telretec.vipwink.ui.activities.phone;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.androidquery.AQuery;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.telretec.vipwink.R;
import com.telretec.vipwink.VipWinkAuthStore;
import com.telretec.vipwink.VipWinkRestInterceptor;
import com.telretec.vipwink.api.AccountRestClient;
import com.telretec.vipwink.resources.AccountResource;
import com.telretec.vipwink.resources.PurchaseResource;
import com.telretec.vipwink.ui.AbstractRestActivity;
import com.telretec.vipwink.ui.fragments.AbstractDialogFragment;
import com.telretec.vipwink.ui.fragments.AbstractFragment;
import com.telretec.vipwink.ui.fragments.AbstractListFragment;
import com.telretec.vipwink.ui.fragments.AccountDetailFragment;
import com.telretec.vipwink.ui.fragments.AccountDetailFragment_;
import com.telretec.vipwink.ui.fragments.CelebrityProfileFragment;
import com.telretec.vipwink.ui.fragments.CelebrityProfileFragment_;
import com.telretec.vipwink.ui.fragments.PurchaseDialogFragment;
import com.telretec.vipwink.ui.fragments.PurchaseDialogFragment_;
import com.telretec.vipwink.ui.fragments.SlidingMenuFragment;
import com.telretec.vipwink.ui.listitems.AccountItem;
import com.telretec.vipwink.ui.listitems.BaseListItem;
import com.telretec.vipwink.utils.AppTrackerName;
import com.telretec.vipwink.utils.TrackerName;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.rest.RestService;
import org.androidannotations.api.BackgroundExecutor;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestTemplate;

@EActivity(R.layout.main)
public class ProfileActivity extends AbstractRestActivity implements AbstractListFragment.OnItemClickListener, AbstractFragment.ProgressDialog, AccountDetailFragment.FragmentActivityInterface,
        CelebrityProfileFragment.FragmentActivityInterface, PurchaseDialogFragment.PurchaseDialogListener, SlidingMenuFragment.FragmentActivityInterface, AbstractDialogFragment.ProgressDialog {

    private static final Logger log = LoggerFactory.getLogger(ProfileActivity.class);

    @RestService
    protected AccountRestClient accountRestClient;

    @Bean
    protected VipWinkAuthStore vipWinkAuthStore;

    @Bean
    protected VipWinkRestInterceptor vipWinkRestInterceptor;

    @Extra
    protected Boolean detailFragmentSelected;

    @Extra
    protected Long accountId;

    /**
     * Request code for the permission step that grants the server offline access; onActivityResult
     * matches it.
     */
    private int IN_APP_PURCHASE_AUTH_REQUEST_CODE = 5000;

    /**
     * Request code for the in-app purchase flow; its result is passed on to the purchase dialog's
     * handleActivityResult.
     */
    private final static int IN_APP_PURCHASE_REQUEST = 4000;

    /**
     * Request code for account selection during a purchase; the result is forwarded unchanged to
     * the purchase dialog.
     */
    private final static int IN_APP_PURCHASE_ACCOUNT_REQUEST_CODE = 6000;

    private boolean purchaseDialogFragmentExisted;

    /**
     * The fetched profile, saved across recreation and handed to fragments and to the mute, unmute
     * and follow calls as the target account.
     */
    private AccountItem accountItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, true, true);
        RestTemplate restTemplate = accountRestClient.getRestTemplate();
        // The interceptor must be installed on the client's template before matchProfileToAccount
        // sends the first request.
        vipWinkRestInterceptor.configureRestTemplate(restTemplate);
        matchProfileToAccount();

    }

    /**
     * Uses the accountId extra if one was given, otherwise the signed-in account, and picks the
     * fragment by comparison: the same id as the signed-in user gets the editable detail view, any
     * other id the celebrity view.
     */
    private void matchProfileToAccount() {
        if (accountId == null) {
            accountId = vipWinkAuthStore.getAccountId();
        }

        if (accountId.equals(vipWinkAuthStore.getAccountId())) {
            accountId = vipWinkAuthStore.getAccountId();
            Fragment userProfileFragment = new AccountDetailFragment_();
            getAccountInBackground(userProfileFragment);
        } else {
            Fragment celebrityProfileFragment = new CelebrityProfileFragment_();
            getAccountInBackground(celebrityProfileFragment);
        }

    }

    @Override
    public void onNewIntent(Intent intent) {
        // The new intent is stored first so later getIntent() calls see it rather than the one
        // that first created the activity.
        setIntent(intent);
        super.onNewIntent(intent);
        // The drawer is closed because a profile opened from the sliding menu arrives here while
        // the menu is still open.
        menuDrawer.closeMenu();
        matchProfileToAccount();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putSerializable("accountItem", accountItem);
        // putLong unboxes accountId, which matchProfileToAccount has already filled in during
        // onCreate.
        savedInstanceState.putLong("accountId", accountId);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        accountItem = (AccountItem) savedInstanceState.get("accountItem");
        accountId = savedInstanceState.getLong("accountId");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BackgroundExecutor.cancelAll("followService", false);
        // Only the account fetch is interrupted; follow, mute and unmute calls already sent are
        // left to finish.
        BackgroundExecutor.cancelAll("accountInBackground", true);
        BackgroundExecutor.cancelAll("mute", false);
        BackgroundExecutor.cancelAll("unmute", false);
        unbindDrawables(findViewById(android.R.id.content));
    }

    /**
     * On any failure no fragment is attached; the error goes to analytics as a non-fatal
     * exception, to the log and to a toast.
     */
    @Background(id = "accountInBackground")
    protected void getAccountInBackground(Fragment profileFragment) {
        try {
            AccountResource accountResource = accountRestClient.get(accountId);
            accountCallback(accountResource, profileFragment);
        } catch (Exception e) {
            // Get tracker.
            Tracker t = getTracker(TrackerName.APP_TRACKER);
            t.send(new HitBuilders.ExceptionBuilder().setDescription(AppTrackerName.PROFILE + "-" + e.getMessage() + "-" + getClass().getSimpleName()).setFatal(false).build());
            log.error("failed to get account with accountId of:" + accountId, e);
            showErrorToast(e);
        }
    }

    protected void accountCallback(AccountResource accountResource, Fragment profileFragment) {
        // The item is stored before the fragment is attached so the fragment can read it through
        // getAccountItem once it starts.
        accountItem = new AccountItem(accountResource);
        // The fetch can end after the user has left the screen, so nothing is attached to a
        // finishing activity or a detached fragment.
        if (profileFragment != null && !profileFragment.isDetached() && !isFinishing()) {
            attachFragment(R.id.single_column_container, profileFragment, false);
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
    public AccountItem getAccountItem() {
        return accountItem;
    }

    @Override
    public void logout() {
        vipWinkAuthStore.logout();
        showToast("Logged out", true);
        Intent intent = new Intent(context, LoginActivity_.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * An item with no wink id opens another profile screen for that account; an item with one
     * opens that wink, passing the table index as a string.
     */
    @Override
    public void onItemSelected(BaseListItem baseListItem) {

        Long id = baseListItem.getId();
        String winkId = baseListItem.getUId();

        if (StringUtils.isEmpty(winkId)) {
            ProfileActivity_.intent(this).accountId(id).start();
        } else {
            WinkActivity_.intent(this).accountId(id).winkId(winkId).tableIndex(baseListItem.getTableIndex().toString()).start();
        }
    }

    /**
     * Runs in the background; show and hide post to the UI thread, and the finally block dismisses
     * the dialog whether the request succeeds or fails.
     */
    @Override
    @Background(id = "mute")
    public void mute() {
        show(getResources().getString(R.string.mute));
        try {
            // Mutes the viewed profile's account on behalf of the signed-in account.
            accountRestClient.mute(vipWinkAuthStore.getAccountId(), getAccountItem().getId());
        } catch (Exception e) {
            // Get tracker.
            Tracker t = getTracker(TrackerName.APP_TRACKER);
            t.send(new HitBuilders.ExceptionBuilder().setDescription(AppTrackerName.MUTE + "-" + e.getMessage() + "-" + getClass().getSimpleName()).setFatal(false).build());
            log.error("failed to mute", e);
            showErrorToast(e);
        } finally {
            hide();
        }
    }

    @Override
    @Background(id = "unmute")
    public void unmute() {
        show(getResources().getString(R.string.unmute));
        try {
            accountRestClient.unmute(vipWinkAuthStore.getAccountId(), getAccountItem().getId());
        } catch (Exception e) {
            // Get tracker.
            Tracker t = getTracker(TrackerName.APP_TRACKER);
            t.send(new HitBuilders.ExceptionBuilder().setDescription(AppTrackerName.UNMUTE + "-" + e.getMessage() + "-" + getClass().getSimpleName()).setFatal(false).build());
            log.error("failed to unmute", e);
            showErrorToast(e);
        } finally {
            hide();
        }
    }

    @Override
    @Background(id = "followService")
    public void followService(long purchaseTime, String packageName, String productId, String purchaseToken, String idToken) {
        show(getResources().getString(R.string.set_follow));
        PurchaseResource purchaseResource = new PurchaseResource(purchaseTime, packageName, productId, purchaseToken, idToken, vipWinkAuthStore.getAccountId(), getAccountItem().getId());
        log.debug(purchaseResource.toString());

        try {
            accountRestClient.follow(purchaseResource, vipWinkAuthStore.getAccountId());
            // Reached only if the server accepted the follow, so a failed request leaves the
            // follow button in place.
            updateFollowingView();
        } catch (Exception e) {
            // Get tracker.
            Tracker t = getTracker(TrackerName.APP_TRACKER);
            t.send(new HitBuilders.ExceptionBuilder().setDescription(AppTrackerName.FOLLOW + "-" + e.getMessage() + "-" + getClass().getSimpleName()).setFatal(false).build());
            log.error("failed to follow", e);
            showErrorToast(e);
        } finally {
            hide();
        }
    }

    /**
     * Swaps the follow button for the following label and shows the mute toggle, which the user
     * may now use.
     */
    @UiThread
    protected void updateFollowingView() {
        AQuery aq = new AQuery(this);
        aq.id(R.id.followBtn).invisible();
        aq.id(R.id.following).visible();
        aq.id(R.id.muteToggle).visible();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every purchase-related result is handled by the dialog fragment; if it is no longer
        // shown the result is dropped.
        PurchaseDialogFragment_ purchaseDialogFragment = (PurchaseDialogFragment_) getSupportFragmentManager().findFragmentByTag("PurchaseDialog");
        if (purchaseDialogFragment != null) {
            if (requestCode == IN_APP_PURCHASE_REQUEST) {
                purchaseDialogFragment.handleActivityResult(requestCode, resultCode, data);
            } else if (requestCode == IN_APP_PURCHASE_AUTH_REQUEST_CODE) {
                // Result codes other than OK and CANCELED are ignored for this request.
                if (resultCode == RESULT_OK) {
                    purchaseDialogFragment.googleAuthorizationCodeService();
                } else if (resultCode == RESULT_CANCELED) {
                    // A refusal ends the purchase: the dialog closes and the user is told that
                    // verification needs the permission.
                    purchaseDialogFragment.dismiss();
                    showToast(getResources().getString(R.string.purchase_verification), true);
                    // Get tracker.
                    Tracker t = getTracker(TrackerName.APP_TRACKER);
                    t.send(new HitBuilders.ExceptionBuilder().setDescription(AppTrackerName.PURCHASE + "-Normal Flow: User Decided Not To Grant Permission For The Server To Have OFFLINE Access-" + getClass().getSimpleName()).setFatal(false).build());
                }
            } else if (requestCode == IN_APP_PURCHASE_ACCOUNT_REQUEST_CODE) {
                purchaseDialogFragment.onActivityResult(IN_APP_PURCHASE_ACCOUNT_REQUEST_CODE, resultCode, data);
            }
        }
    }

}
