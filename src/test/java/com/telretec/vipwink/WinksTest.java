package com.telretec.vipwink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telretec.vipwink.api.WinkRestClient_;
import com.telretec.vipwink.resources.WinkStreamResource;
import com.telretec.vipwink.ui.activities.phone.ProfileActivity_;
import com.telretec.vipwink.ui.activities.phone.WinkActivity_;
import com.telretec.vipwink.ui.fragments.WinkDetailFragment;
import com.telretec.vipwink.ui.fragments.WinksFragment;
import com.telretec.vipwink.ui.listitems.WinkItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class WinksTest extends AppTest {

    /**
     * Set by open() and replaced by the recreate test, so the helpers always see the current
     * activity.
     */
    private ActivityController<WinkActivity_> controller;
    private WinkActivity_ activity;

    /** The stream's first page. */
    private void open() throws Exception {
        signInAsVicky();
        controller = Robolectric.buildActivity(WinkActivity_.class).setup();
        activity = controller.get();
        // The first page of the stream holds five winks, and the list only exists once the
        // fragment's view is built.
        Screens.waitFor(() -> list() != null && list().getAdapter() != null && list().getAdapter().getCount() == 5);
    }

    private WinkActivity_ openStream() throws Exception {
        open();
        // Showing the last row triggers the next page, which brings the list to ten rows.
        scrollToTheEnd();
        Screens.waitFor(() -> list().getAdapter().getCount() == 10);
        return activity;
    }

    private void scrollToTheEnd() {
        // The selection goes to the last row, e.g. index 4 when five rows are shown.
        list().setSelection(list().getAdapter().getCount() - 1);
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.single_column_container);
    }

    private ListView list() {
        // It returns null while no fragment or fragment view exists. waitFor conditions call it
        // repeatedly before the screen is ready.
        return shown() == null || shown().getView() == null ? null : (ListView) shown().getView().findViewById(R.id.winkList);
    }

    /**
     * Field 0 collects the messages, and any other value collects the posted labels, in adapter
     * order.
     */
    private List<String> rows(int field) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            WinkItem item = (WinkItem) list().getAdapter().getItem(i);
            rows.add(field == 0 ? item.getMessage() : item.getPosted());
        }
        return rows;
    }

    /**
     * It sleeps and drains the main looper for about the given wall-clock time, so results posted
     * from background threads get processed.
     */
    private void idle(long millis) throws Exception {
        long until = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < until) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void theStreamShowsTheFollowedWinksNewestFirstAndLoadsTheNextPageOnScroll() throws Exception {
        openStream();
        assertEquals(10, list().getAdapter().getCount());
        // The messages are newest first across both pages. The first page ends at "Thank you
        // Berlin!" and the second starts at "Road trip".
        assertEquals(java.util.Arrays.asList("Rehearsal tonight #tour with @rockgod", "New strings, new song #tour",
                "Coffee first", "Soundcheck done", "Thank you Berlin!", "Road trip", "Studio day", "Backstage", "Hello fans",
                "First show"), rows(0));
        assertEquals(java.util.Arrays.asList("5m", "30m", "2h", "5h", "1d"), rows(1).subList(0, 5));

        // A row view is built directly from the adapter to check which field each of its text
        // views shows.
        View row = list().getAdapter().getView(0, null, list());
        assertEquals(java.util.Arrays.asList("starlight", "@Stella Light", "5m", "Rehearsal tonight #tour with @rockgod"),
                java.util.Arrays.asList(text(row, R.id.winkName), text(row, R.id.winkHashTag), text(row, R.id.winkPosted),
                        text(row, R.id.winkBody)));
    }

    @Test
    public void pagingStopsOnTheLastPage() throws Exception {
        openStream();
        scrollToTheEnd();
        // A further scroll has 300 ms to fetch a third page. The count staying at ten shows no
        // request added rows.
        idle(300);
        assertEquals(10, list().getAdapter().getCount());
    }

    @Test
    public void aFailingNextPageShowsTheError() throws Exception {
        open();
        // The API is held during the scroll, so the next-page request fails. The error toast
        // follows once the hold closes, and the first five rows remain.
        try (Hold server = hold(StandIns.API_HOST)) {
            scrollToTheEnd();
            server.awaitRequests(1);
        }
        Screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(5, list().getAdapter().getCount());
    }

    @Test
    public void theHeaderShowsTheTrendingAccountsAndATapOpensTheProfile() throws Exception {
        openStream();
        Screens.waitFor(() -> text(shown().getView(), R.id.trendImageCaption3).length() > 0);
        assertEquals("@starlight", text(shown().getView(), R.id.trendImageCaption1));
        assertEquals("@rockgod", text(shown().getView(), R.id.trendImageCaption2));
        assertEquals("@chefmario", text(shown().getView(), R.id.trendImageCaption3));
        // Only three trending accounts are seeded, so the fourth caption stays empty.
        assertEquals("", text(shown().getView(), R.id.trendImageCaption4));

        // The second trending image belongs to the account with id 2, which the profile intent
        // carries.
        shown().getView().findViewById(R.id.imageView2).performClick();
        android.content.Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity_.class.getName(), profile.getComponent().getClassName());
        assertEquals(Long.valueOf(2), profile.getSerializableExtra("accountId"));
    }

    /** The user taps into the field: it takes the focus. */
    private void type(TextView field) {
        field.requestFocus();
        // requestFocus alone does not set the activity's focused view under Robolectric, so the
        // shadow is told as well.
        shadowOf(activity).setCurrentFocus(field);
    }

    private static String text(View parent, int id) {
        // The cast and findViewById fail if the id is not a TextView in that view.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private WinkDetailFragment openDetailOfFirstWink() throws Exception {
        openStream();
        list().getAdapter().getView(0, null, list()).performClick();
        // Once the detail is shown, list() resolves to the replies list inside it. The wait also
        // covers those replies loading.
        Screens.waitFor(() -> shown() instanceof WinkDetailFragment && list() != null && list().getAdapter() != null);
        return (WinkDetailFragment) shown();
    }

    @Test
    public void aTappedWinkShowsItsDetailAndRepliesAndBackReturnsToTheList() throws Exception {
        WinkDetailFragment detail = openDetailOfFirstWink();
        View view = detail.getView();
        assertEquals("starlight", text(view, R.id.name));
        assertEquals("@Stella Light", text(view, R.id.userName));
        assertEquals("Rehearsal tonight #tour with @rockgod", text(view, R.id.message).trim());
        // The first wink has one seeded reply.
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("See you there!", ((WinkItem) list().getAdapter().getItem(0)).getMessage());

        // Tapping a reply opens the poster's profile, which in the seed is account 10.
        list().getAdapter().getView(0, null, list()).performClick();
        android.content.Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity_.class.getName(), profile.getComponent().getClassName());
        assertEquals(Long.valueOf(10), profile.getSerializableExtra("accountId"));

        activity.onBackPressed();
        Screens.waitFor(() -> shown() instanceof WinksFragment);
    }

    @Test
    public void aWinkBackReachesTheServerAndTheListAtOnce() throws Exception {
        WinkDetailFragment detail = openDetailOfFirstWink();
        TextView reply = (TextView) detail.getView().findViewById(R.id.editText);
        type(reply);
        reply.setText("Front row tonight");
        detail.getView().findViewById(R.id.buttonWinkBack).performClick();
        // The reply appears in the list right after the looper is drained, before the server has
        // answered.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, list().getAdapter().getCount());
        assertEquals("Front row tonight", ((WinkItem) list().getAdapter().getItem(1)).getMessage());
        // The server copy is polled until wink w1 has a second reply, and it must carry the
        // signed-in account's screen name.
        Screens.waitFor(() -> restClient(new WinkRestClient_()).winkReplies(10L, "w1").getResourceList().size() == 2);
        WinkStreamResource stored = restClient(new WinkRestClient_()).winkReplies(10L, "w1").getResourceList().get(1);
        assertEquals("Front row tonight", stored.getText());
        assertEquals("fanvicky", stored.getPosterScreenName());
    }

    @Test
    public void anEmptyWinkBackIsRefused() throws Exception {
        WinkDetailFragment detail = openDetailOfFirstWink();
        // With the reply field left empty, only the toast appears and the server still holds its
        // one reply.
        detail.getView().findViewById(R.id.buttonWinkBack).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        idle(200);
        assertEquals(activity.getString(R.string.wink_back_text), ShadowToast.getTextOfLatestToast());
        assertEquals(1, restClient(new WinkRestClient_()).winkReplies(10L, "w1").getResourceList().size());
    }

    @Test
    public void moreOptionsReportsTheWinkButNotAReplyWithoutItsUid() throws Exception {
        WinkDetailFragment detail = openDetailOfFirstWink();
        detail.getView().findViewById(R.id.moreOptionsButton).performClick();
        Screens.waitFor(() -> detail.getView().findViewById(R.id.btn_inappropriate) != null);
        detail.getView().findViewById(R.id.btn_inappropriate).performClick();
        // Reporting the wink shows the confirmation toast and closes the options.
        Screens.waitFor(() -> activity.getString(R.string.wink_offense_reply).equals(ShadowToast.getTextOfLatestToast()));
        Screens.waitFor(() -> detail.getView().findViewById(R.id.btn_inappropriate) == null);

        TextView reply = (TextView) detail.getView().findViewById(R.id.editText);
        type(reply);
        reply.setText("Not yet on the server");
        detail.getView().findViewById(R.id.buttonWinkBack).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The reply just posted exists only locally, so reporting it shows the not-available toast
        // and the options stay open.
        View localReply = list().getAdapter().getView(1, null, list());
        localReply.findViewById(R.id.moreOptionsButtonReply).performClick();
        Screens.waitFor(() -> detail.getView().findViewById(R.id.btn_inappropriate) != null);
        detail.getView().findViewById(R.id.btn_inappropriate).performClick();
        Screens.waitFor(() -> activity.getString(R.string.wink_reply_not_available).equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(detail.getView().findViewById(R.id.btn_inappropriate));
    }

    @Test
    public void aDetailShownWhenTheScreenIsRecreatedIsShownOnceAndBackReturnsToTheList() throws Exception {
        openDetailOfFirstWink();
        // After recreation the detail must come back once, not twice. A single back-stack entry
        // still leads back to the list.
        controller.recreate();
        activity = controller.get();
        settle();
        assertTrue(shown() instanceof WinkDetailFragment);
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        activity.onBackPressed();
        Screens.waitFor(() -> shown() instanceof WinksFragment);
    }

    @Test
    public void aWinkBackBeforeTheRepliesLoadedAndLeavingWhileBothFailDoNotCrash() throws Exception {
        openStream();
        try (Hold server = hold(StandIns.API_HOST)) {
            list().getAdapter().getView(0, null, list()).performClick();
            Screens.waitFor(() -> shown() instanceof WinkDetailFragment && shown().isResumed());
            TextView reply = (TextView) shown().getView().findViewById(R.id.editText);
            type(reply);
            reply.setText("Front row tonight");
            shown().getView().findViewById(R.id.buttonWinkBack).performClick();
            // Two requests are reached while the server is held: the replies load and the wink
            // back. Leaving then must not crash when both fail.
            server.awaitRequests(2);
            activity.onBackPressed();
            Screens.waitFor(() -> shown() instanceof WinksFragment);
        }
    }
}
