/*
 * Drives ProfileActivity_ under Robolectric and checks three kinds of profile screen: a fan's own
 * profile, a celebrity's own profile, and a celebrity seen by a fan. It also covers paging, load
 * errors, muting and the follow-by-purchase flow. Each test signs in through AppTest helpers and
 * then calls open, which builds the activity and waits until the expected fragment has a view
 * showing a full name. The text, visible and list helpers all read from the fragment that shown
 * returns, so they only work after open. The stream and follow checks read server state through
 * REST clients instead of the screen, so they see what the app actually sent.
 */
package com.telretec.vipwink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.telretec.vipwink.api.AccountRestClient_;
import com.telretec.vipwink.api.WinkRestClient_;
import com.telretec.vipwink.resources.FollowResource;
import com.telretec.vipwink.resources.WinkStreamResource;
import com.telretec.vipwink.ui.activities.phone.ProfileActivity_;
import com.telretec.vipwink.ui.fragments.AccountDetailFragment;
import com.telretec.vipwink.ui.fragments.CelebrityProfileFragment;
import com.telretec.vipwink.ui.listitems.WinkItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class ProfileTest extends AppTest {

    /**
     * Set by open and used by the helpers and by tests that pause, resume or leave the screen; a
     * second open in the same test replaces both fields.
     */
    private ActivityController<ProfileActivity_> controller;
    private ProfileActivity_ activity;

    /**
     * Builds the activity through create, start and resume (setup). accountId is passed only when
     * it is non-null; the first test shows that a null id opens the signed-in account's own
     * profile. It then polls until the container holds the expected fragment class with a view and
     * a non-empty full name. Waiting for the name as well as the view keeps the text assertions
     * that follow from racing the background load. Fails with AssertionError after
     * Screens.waitFor's 20-second deadline.
     */
    private Fragment open(Long accountId, final Class<? extends Fragment> expected) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity_.class);
        if (accountId != null) {
            intent.putExtra("accountId", accountId);
        }
        controller = Robolectric.buildActivity(ProfileActivity_.class, intent).setup();
        activity = controller.get();
        Screens.waitFor(() -> expected.isInstance(shown()) && shown().getView() != null
                && text(R.id.fullName).length() > 0);
        return shown();
    }

    /**
     * Looked up on every call so the helpers always see whatever fragment currently occupies the
     * container; returns null before one is attached.
     */
    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.single_column_container);
    }

    /**
     * Throws ClassCastException if the id is not a TextView, and NullPointerException if the id is
     * not in the current fragment's view.
     */
    private String text(int id) {
        return ((TextView) shown().getView().findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts, so INVISIBLE and GONE both read as false.
     */
    private boolean visible(int id) {
        return shown().getView().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private ListView list(int id) {
        return (ListView) shown().getView().findViewById(id);
    }

    /**
     * Reads from an adapter row built outside the fragment's view hierarchy, which the instance
     * text(int) cannot reach.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Fetches account 10's wink stream straight from the server and keeps only the texts, in
     * server order. Account 10 is the signed-in fan's id, as followedByVicky and PushTest also
     * show.
     */
    private List<String> streamOfVicky() {
        List<String> texts = new ArrayList<String>();
        for (WinkStreamResource wink : restClient(new WinkRestClient_()).winks(10L).getResourceList()) {
            texts.add(wink.getText());
        }
        return texts;
    }

    @Test
    public void aVipsOwnProfileListsTheFollowedCelebrities() throws Exception {
        signInAsVicky();
        open(null, AccountDetailFragment.class);
        assertEquals("Vicky Fan", text(R.id.fullName));
        assertEquals("@fanvicky", text(R.id.winkHashTag));
        assertEquals("Front row", text(R.id.description));
        // A fan's own profile shows the following count and hides the follower count; the
        // celebrity's own profile in the next test shows followers instead.
        assertEquals("FOLLOWING: 2", text(R.id.followingCount));
        assertFalse(visible(R.id.followerCount));

        // The follow list fills in the background, so the test waits for its adapter before
        // reading rows.
        Screens.waitFor(() -> list(R.id.followList).getAdapter() != null);
        assertFalse(visible(R.id.celebWinkList));
        ListView follows = list(R.id.followList);
        // getView with a null convertView inflates a fresh row for position 0, which is enough to
        // read its texts and click it without laying out the ListView.
        View stella = follows.getAdapter().getView(0, null, follows);
        assertEquals("@Stella Light", text(stella, R.id.followName));
        assertEquals("starlight", text(stella, R.id.followUser));
        assertEquals(2, follows.getAdapter().getCount());
        // Clicking the row must start another profile activity carrying the followed celebrity's
        // id as a Serializable Long extra; for the first row that id is 1.
        stella.performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(Long.valueOf(1), profile.getSerializableExtra("accountId"));

        // Logging out must clear the stored Twitter id in the auth store.
        shown().getView().findViewById(R.id.logoutButton).performClick();
        assertNull(VipWinkAuthStore_.getInstance_(activity).getTwitterId());
    }

    @Test
    public void aCelebritysOwnProfileShowsTheFollowersAndTheirWinks() throws Exception {
        // This sign-in belongs to account 1, so open(1L, ...) shows that account's own detail
        // fragment rather than the celebrity view a fan gets.
        signIn("1001", "tw-token-stella", "tw-secret-stella");
        open(1L, AccountDetailFragment.class);
        assertEquals("FOLLOWERS: 1", text(R.id.followerCount));
        // The first page holds five winks. Selecting the last row (index 4) must load the next
        // page, which adds one wink, for six in total.
        Screens.waitFor(() -> list(R.id.celebWinkList).getAdapter() != null && list(R.id.celebWinkList).getAdapter().getCount() == 5);
        list(R.id.celebWinkList).setSelection(4);
        Screens.waitFor(() -> list(R.id.celebWinkList).getAdapter().getCount() == 6);
        assertEquals("First show", ((WinkItem) list(R.id.celebWinkList).getAdapter().getItem(5)).getMessage());
    }

    @Test
    public void aFollowedCelebrityShowsTheMuteToggleAndTheirWinksPaged() throws Exception {
        signInAsVicky();
        open(1L, CelebrityProfileFragment.class);
        assertEquals("Stella Light", text(R.id.fullName));
        assertEquals("@starlight", text(R.id.winkHashTag));
        assertEquals("FOLLOWERS: 1", text(R.id.followerCount));
        assertTrue(visible(R.id.following));
        assertTrue(visible(R.id.muteToggle));
        assertFalse(visible(R.id.followBtn));

        // The same ListView object stays in place across pages, so this reference remains valid
        // while its adapter grows.
        final ListView winks = list(R.id.celebWinkList2);
        Screens.waitFor(() -> winks.getAdapter() != null && winks.getAdapter().getCount() == 5);
        winks.setSelection(4);
        Screens.waitFor(() -> winks.getAdapter().getCount() > 5);
        // The pause and the looper drain let any further page requests finish before the exact
        // count is checked, so the assertion catches a list that grows past six.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, winks.getAdapter().getCount());
        assertEquals("First show", ((WinkItem) winks.getAdapter().getItem(5)).getMessage());
    }

    /** The next page is asked for and fails: the error shows and the list stays. */
    private void failingNextPage(ListView list) throws Exception {
        // Clearing earlier toasts makes the wait below see only a toast raised by this page load.
        ShadowToast.reset();
        // The hold is closed only after awaitRequests(1) returns, so the request has reached the
        // server before the hold ends.
        try (Hold server = hold(StandIns.API_HOST)) {
            list.setSelection(4);
            server.awaitRequests(1);
        }
        Screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(5, list.getAdapter().getCount());
    }

    @Test
    public void failingListsOfAnOwnProfileShowTheErrorAndLeavingWhileTheyLoadDoesNotCrash() throws Exception {
        signInAsVicky();
        open(null, AccountDetailFragment.class);
        // Runs against the fan's own profile first, then again below after a second open has
        // replaced controller with the celebrity's own profile.
        leaveWhileReloading(controller);

        // Signing in as another account inside the same test switches the session before the
        // second open.
        signIn("1001", "tw-token-stella", "tw-secret-stella");
        open(1L, AccountDetailFragment.class);
        Screens.waitFor(() -> list(R.id.celebWinkList).getAdapter() != null && list(R.id.celebWinkList).getAdapter().getCount() == 5);
        failingNextPage(list(R.id.celebWinkList));
        leaveWhileReloading(controller);
    }

    @Test
    public void failingWinkLoadsOfACelebrityShowTheError() throws Exception {
        signInAsVicky();
        open(1L, CelebrityProfileFragment.class);
        Screens.waitFor(() -> list(R.id.celebWinkList2).getAdapter() != null && list(R.id.celebWinkList2).getAdapter().getCount() == 5);
        failingNextPage(list(R.id.celebWinkList2));

        ShadowToast.reset();
        try (Hold server = hold(StandIns.API_HOST)) {
            // Pausing and resuming must request the winks again; with the host held, that reload
            // must also end in a toast.
            controller.pause().resume();
            server.awaitRequests(1);
        }
        Screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void theMuteToggleTakesTheWinksOutOfTheStreamAndBack() throws Exception {
        signInAsVicky();
        open(2L, CelebrityProfileFragment.class);
        // Account 2's wink is in the fan's stream before muting. Coffee first must stay in the
        // stream while it is muted, so muting does not empty the whole stream.
        assertTrue(streamOfVicky().contains("Soundcheck done"));
        shown().getView().findViewById(R.id.muteToggle).performClick();
        // Each click toggles the mute, and waitFor polls the server until the change shows,
        // because the mute request runs in the background.
        Screens.waitFor(() -> !streamOfVicky().contains("Soundcheck done"));
        assertTrue(streamOfVicky().contains("Coffee first"));
        shown().getView().findViewById(R.id.muteToggle).performClick();
        Screens.waitFor(() -> streamOfVicky().contains("Soundcheck done"));
    }

    @Test
    public void aCelebrityNeverSeesTheFollowButton() throws Exception {
        // Signed in as account 1 here; even on another celebrity's profile (3), neither the follow
        // button nor the following badge may appear.
        signIn("1001", "tw-token-stella", "tw-secret-stella");
        open(3L, CelebrityProfileFragment.class);
        assertFalse(visible(R.id.followBtn));
        assertFalse(visible(R.id.following));
    }

    @Test
    public void anUnknownAccountShowsTheError() throws Exception {
        signInAsVicky();
        // Built directly rather than through open, because open would wait for a full name that
        // never arrives for an id the server does not know.
        Robolectric.buildActivity(ProfileActivity_.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfileActivity_.class).putExtra("accountId", 99L)).setup();
        Screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast text doubles as the failure message so an unexpected error appears in the
        // report; it must start with the HTTP status 404.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("404"));
    }

    // ---- follow

    private DialogFragment dialog(String tag) {
        // Returns null while no fragment with that tag is added, which the tests use to assert
        // that a dialog never opened or has closed.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Follow on Mario's profile, with an email typed into the dialog. */
    private void followMario(String email) throws Exception {
        // Account 3 is not yet followed here, so its profile shows the follow button and no mute
        // toggle. Clicking follow opens EmailDialog, whose OK button submits the typed address.
        // Idling the main looper after each click lets the fragment transactions commit, so
        // findFragmentByTag and getView return the dialog.
        signInAsVicky();
        open(3L, CelebrityProfileFragment.class);
        assertTrue(visible(R.id.followBtn));
        assertFalse(visible(R.id.muteToggle));
        shown().getView().findViewById(R.id.followBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View emailDialog = dialog("EmailDialog").getView();
        ((TextView) emailDialog.findViewById(R.id.email)).setText(email);
        emailDialog.findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses the product in the purchase dialog and the Google account that pays. */
    private void buy(String productId) throws Exception {
        // Waits for the purchase dialog and its view, then checks that exactly these two product
        // ids are offered, in this order, at rows 0 and 1.
        Screens.waitFor(() -> dialog("PurchaseDialog") != null && dialog("PurchaseDialog").getView() != null);
        ListView products = (ListView) dialog("PurchaseDialog").getView().findViewById(R.id.productList);
        assertEquals(Arrays.asList("mario.monthly", "mario.yearly"),
                Arrays.asList(products.getAdapter().getItem(0), products.getAdapter().getItem(1)));
        // Clicks the row whose index matches productId in the same fixed list, for example
        // mario.yearly at position 1.
        products.performItemClick(null, Arrays.asList("mario.monthly", "mario.yearly").indexOf(productId), 0);
        // The click must start an activity for a result with request code 6000. Answering it with
        // RESULT_OK and an account name picks the paying account, and idling runs the activity's
        // result handling.
        ShadowActivity.IntentForResult account = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(6000, account.requestCode);
        shadowOf(activity).receiveResult(account.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "vicky@example.com"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Long> followedByVicky() {
        List<Long> ids = new ArrayList<Long>();
        // Reads account 10's follows from the server and keeps only the celebrity ids, in server
        // order, which comparisons such as [1, 2] depend on.
        for (FollowResource follow : restClient(new AccountRestClient_()).follows(10L).getResourceList()) {
            ids.add(follow.getCelebrityId());
        }
        return ids;
    }

    @Test
    public void anInvalidEmailIsRefused() throws Exception {
        followMario("not an address");
        // An invalid address must be refused with a toast before any purchase dialog opens, and no
        // email may be stored on the server.
        assertEquals(activity.getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast());
        assertNull(dialog("PurchaseDialog"));
        assertNull(restClient(new AccountRestClient_()).get(10L).getEmailAddress());
    }

    @Test
    public void anUnpaidPurchaseFollowsNobody() throws Exception {
        followMario("vicky@example.com");
        // The email is saved on the server in the background before the purchase step, and the
        // local auth store's account must hold the same address.
        Screens.waitFor(() -> "vicky@example.com".equals(restClient(new AccountRestClient_()).get(10L).getEmailAddress()));
        assertEquals("vicky@example.com", VipWinkAuthStore_.getInstance_(activity).getAccountResource().getEmailAddress());
        buy("mario.monthly");
        // Unlike payAndGrant, no test purchase is registered here, so buying must end with the
        // not-completed toast, follows unchanged at [1, 2], and the follow button still shown.
        assertEquals(activity.getString(R.string.purchase_not_completed), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(1L, 2L), followedByVicky());
        assertTrue(visible(R.id.followBtn));
    }

    private void payAndGrant(int grantResult) throws Exception {
        // Registers a test purchase of mario.yearly with a token, then walks the whole flow. The
        // purchase activity (request code 4000) is answered with RESULT_OK, using its own intent
        // as the data. The app then starts a further activity for a result with request code 5000,
        // which is answered with grantResult, so the caller's result code decides the outcome.
        IInAppBillingService.Stub.setTestPurchase(RuntimeEnvironment.getApplication(), "mario.yearly", "token-of-the-test");
        followMario("vicky@example.com");
        buy("mario.yearly");
        ShadowActivity.IntentForResult purchase = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(4000, purchase.requestCode);
        shadowOf(activity).receiveResult(purchase.intent, Activity.RESULT_OK, purchase.intent);
        // A one-element array lets the waitFor lambda keep the intent it found, since a lambda
        // cannot assign a local variable; polling is needed because this activity is started from
        // background work.
        final ShadowActivity.IntentForResult[] grant = new ShadowActivity.IntentForResult[1];
        Screens.waitFor(() -> (grant[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        assertEquals(5000, grant[0].requestCode);
        shadowOf(activity).receiveResult(grant[0].intent, grantResult, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPaidPurchaseFollowsAndShowsFollowing() throws Exception {
        payAndGrant(Activity.RESULT_OK);
        // The screen switches to the followed state in the background, and the server then lists
        // account 3 after 1 and 2.
        Screens.waitFor(() -> visible(R.id.muteToggle));
        assertTrue(visible(R.id.following));
        assertFalse(visible(R.id.followBtn));
        assertEquals(Arrays.asList(1L, 2L, 3L), followedByVicky());
    }

    @Test
    public void aRefusedServerAccessClosesThePurchase() throws Exception {
        payAndGrant(Activity.RESULT_CANCELED);
        // A cancelled grant must show the verification toast, close the purchase dialog once the
        // looper runs again, and add no follow.
        assertEquals(activity.getString(R.string.purchase_verification), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialog("PurchaseDialog"));
        assertEquals(Arrays.asList(1L, 2L), followedByVicky());
    }
}
