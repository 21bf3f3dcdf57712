/*
 * Tests search under Robolectric. A query typed into the action bar's SearchView starts
 * SearchResultsActivity_ with ACTION_SEARCH, whose fragment shows matching accounts and winks;
 * tapping a result opens the wink detail and Back closes it. Further tests cover recreating the
 * screen while a detail is shown, leaving during a held search, a search with no matches, a failed
 * search, and a hashtag tap that searches the word without its #. results builds the activity and
 * waits for the trending field to report results, and list reads winkList from whatever fragment
 * sits in the single-column container.
 */
package com.telretec.vipwink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;
import com.telretec.vipwink.ui.activities.phone.SearchResultsActivity_;
import com.telretec.vipwink.ui.activities.phone.WinkActivity_;
import com.telretec.vipwink.ui.fragments.WinkDetailFragment;
import com.telretec.vipwink.ui.listitems.WinkItem;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class SearchTest extends AppTest {

    /**
     * Depth-first search for the first SearchView, returning null if none is found; callers start
     * from the decor view so that the action bar is searched as well as the content.
     */
    private static SearchView searchView(View view) {
        if (view instanceof SearchView) {
            return (SearchView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SearchView found = searchView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.single_column_container);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns once a fragment with a view is shown and the title contains the word results, so
     * title assertions can run at once; the wink list may still need its own wait.
     */
    private SearchResultsActivity_ results(Intent search) throws Exception {
        final SearchResultsActivity_ activity = Robolectric.buildActivity(SearchResultsActivity_.class, search).setup().get();
        Screens.waitFor(() -> shown(activity) != null && shown(activity).getView() != null
                && text(activity, R.id.trendingField).contains("results"));
        return activity;
    }

    private static ListView list(FragmentActivity activity) {
        return (ListView) shown(activity).getView().findViewById(R.id.winkList);
    }

    @Test
    public void aTermTypedInTheActionBarShowsTheMatchingWinksAndAccounts() throws Exception {
        signInAsVicky();
        Activity winks = Robolectric.buildActivity(WinkActivity_.class).setup().get();
        // Clicking the search action expands the SearchView; idling lets it be created before the
        // tree is searched.
        winks.getWindow().getDecorView().findViewById(R.id.search).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        SearchView searchView = searchView(winks.getWindow().getDecorView());
        assertNotNull(searchView);
        // Submitting with true must start SearchResultsActivity_ with ACTION_SEARCH and the query
        // under SearchManager.QUERY.
        searchView.setQuery("rock", true);

        Intent search = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SearchResultsActivity_.class.getName(), search.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals("rock", search.getStringExtra(SearchManager.QUERY));

        final SearchResultsActivity_ activity = results(search);
        assertEquals(activity.getString(R.string.trending_search_results), text(activity, R.id.trendingField));
        // The matching account appears in the first trend caption as @ plus its handle.
        assertEquals("@rockgod", text(activity, R.id.trendImageCaption1));
        Screens.waitFor(() -> list(activity).getAdapter() != null);
        assertEquals(1, list(activity).getAdapter().getCount());
        assertEquals("w1", ((WinkItem) list(activity).getAdapter().getItem(0)).getUId());

        // Clicking a freshly built row opens the wink detail in the same container, and Back must
        // pop it again.
        list(activity).getAdapter().getView(0, null, list(activity)).performClick();
        Screens.waitFor(() -> shown(activity) instanceof WinkDetailFragment);
        activity.onBackPressed();
        Screens.waitFor(() -> !(shown(activity) instanceof WinkDetailFragment));
    }

    @Test
    public void aDetailShownWhenTheScreenIsRecreatedIsShownOnce() throws Exception {
        signInAsVicky();
        // Launched directly with a search intent, skipping the action bar step.
        ActivityController<SearchResultsActivity_> controller = Robolectric.buildActivity(SearchResultsActivity_.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "rock")).setup();
        Screens.waitFor(() -> shown(controller.get()) != null && shown(controller.get()).getView() != null
                && list(controller.get()).getAdapter() != null);
        list(controller.get()).getAdapter().getView(0, null, list(controller.get())).performClick();
        Screens.waitFor(() -> shown(controller.get()) instanceof WinkDetailFragment);
        // After recreate, the restored detail must be the fragment shown and must appear exactly
        // once on the back stack, not added a second time by the new instance.
        controller.recreate();
        settle();
        assertTrue(shown(controller.get()) instanceof WinkDetailFragment);
        assertEquals(1, controller.get().getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void leavingWhileTheSearchRunsAndFailsDoesNotCrash() throws Exception {
        signInAsVicky();
        // The server is held until the search request arrives, and the screen is torn down while
        // that request is still open. The hold closes only after destroy, and nothing may throw.
        try (Hold server = hold(StandIns.API_HOST)) {
            ActivityController<SearchResultsActivity_> controller = Robolectric.buildActivity(SearchResultsActivity_.class,
                    new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "rock")).setup();
            server.awaitRequests(1);
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void noMatchingAccountShowsTheNoResultsTitle() throws Exception {
        signInAsVicky();
        // basil matches no account, so the title switches to the no-results string.
        SearchResultsActivity_ activity = results(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "basil"));
        assertEquals(activity.getString(R.string.trending__no_search_results), text(activity, R.id.trendingField));
    }

    @Test
    public void aFailedSearchShowsTheError() throws Exception {
        signInAsVicky();
        // With the servers stopped the connection is refused, and that exception text must reach
        // the toast.
        StandIns.stop();
        Robolectric.buildActivity(SearchResultsActivity_.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "rock")).setup();
        Screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Connection refused"));
    }

    @Test
    public void aTappedTagSearchesTheBareWord() throws Exception {
        signInAsVicky();
        // Opens wink w1 straight from its extras, the same way the push deep link does.
        Intent link = new Intent(RuntimeEnvironment.getApplication(), WinkActivity_.class).putExtra("winkId", "w1")
                .putExtra("tableIndex", "1").putExtra("accountId", 1L);
        final WinkActivity_ activity = Robolectric.buildActivity(WinkActivity_.class, link).setup().get();
        Screens.waitFor(() -> shown(activity) instanceof WinkDetailFragment && shown(activity).getView() != null
                && text(activity, R.id.message).length() > 0);
        TextView message = (TextView) activity.findViewById(R.id.message);
        Spanned spanned = (Spanned) message.getText();
        // Clicks the ClickableSpan that covers exactly #tour in the message; the search it starts
        // must carry tour without the #.
        for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
            if (spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString().equals("#tour")) {
                span.onClick(message);
            }
        }
        Intent search = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals("tour", search.getStringExtra(SearchManager.QUERY));
    }
}
