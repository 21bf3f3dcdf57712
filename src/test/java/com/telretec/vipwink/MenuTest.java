/*
 * Tests the slide-out menu and the screens it leads to: the drawer's groups and fetched
 * categories, the celebrity list and its rows, the profile, compose and logout entries, and silent
 * re-login from stored Twitter credentials. Helpers read the ExpandableListView's rows through its
 * adapters and tap by flat position. nextStarted polls the application's started intents and takes
 * one per call, so each call returns the next activity the app launched. Asynchronous loads are
 * awaited with Screens.waitFor; the check after LoginActivity_ uses a fixed sleep instead.
 */
package com.telretec.vipwink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.telretec.vipwink.ui.activities.phone.CelebrityActivity_;
import com.telretec.vipwink.ui.activities.phone.LoginActivity_;
import com.telretec.vipwink.ui.activities.phone.LogoutActivity_;
import com.telretec.vipwink.ui.activities.phone.ProfileActivity_;
import com.telretec.vipwink.ui.activities.phone.WinkActivity_;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.simonvt.menudrawer.MenuDrawer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class MenuTest extends AppTest {

    /**
     * Depth-first search that returns the view itself if it matches, otherwise the first match
     * among its children in order, or null if none matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static ExpandableListView menu(Activity activity) {
        return (ExpandableListView) activity.findViewById(R.id.slide_menu_expandable_list_view);
    }

    /**
     * Builds each group row through the adapter and reads its row_title; the order is the menu's
     * top-to-bottom order.
     */
    private static List<String> groups(Activity activity) {
        ExpandableListAdapter adapter = menu(activity).getExpandableListAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            titles.add(title(adapter.getGroupView(i, false, null, menu(activity))));
        }
        return titles;
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.row_title)).getText().toString();
    }

    /** Taps the row at this flat position of the menu. */
    private static void tap(Activity activity, int flatPosition) {
        // Flat positions count groups and their visible children in order. With all groups
        // collapsed, 1 is Categories; after it expands, 2 is its first child. performItemClick
        // lets the list expand a group or fire a child's click.
        ExpandableListView menu = menu(activity);
        menu.performItemClick(menu.getAdapter().getView(flatPosition, null, menu), flatPosition, flatPosition);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The one-slot array lets the lambda store the intent it found. Each poll consumes an intent,
     * so the loop stops on the first one started.
     */
    private Intent nextStarted() throws Exception {
        final Intent[] next = new Intent[1];
        Screens.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void theDrawerLeadsThroughAFetchedCategoryToTheCelebritiesAndAProfile() throws Exception {
        signInAsVicky();
        final WinkActivity_ winks = Robolectric.buildActivity(WinkActivity_.class).setup().get();
        MenuDrawer drawer = find(winks.getWindow().getDecorView(), MenuDrawer.class);
        assertFalse(drawer.isMenuVisible());
        // The home button opens the drawer; a second of idle lets its animation finish.
        shadowOf(winks).clickMenuItem(android.R.id.home);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(drawer.isMenuVisible());

        // signInAsVicky's account has no Compose group, unlike the account checked in
        // onlyACelebrityHasTheComposeEntry.
        assertEquals(Arrays.asList("View winks", "Categories", "My profile", "Logout"), groups(winks));
        ExpandableListAdapter adapter = menu(winks).getExpandableListAdapter();
        // Categories are fetched after the menu is shown, so the test waits for the three children
        // of group 1.
        Screens.waitFor(() -> adapter.getChildrenCount(1) == 3);
        List<String> categories = new ArrayList<String>();
        for (int i = 0; i < 3; i++) {
            // isLastChild is true only for the third child, matching how the list would ask for
            // it.
            categories.add(title(adapter.getChildView(1, i, i == 2, null, menu(winks))));
        }
        assertEquals(Arrays.asList("Music", "Food", "All"), categories);

        // Expands Categories, making flat position 2 its first child, Music.
        tap(winks, 1);
        assertTrue(menu(winks).isGroupExpanded(1));
        tap(winks, 2);
        Intent category = nextStarted();
        assertEquals(CelebrityActivity_.class.getName(), category.getComponent().getClassName());
        // The category reaches the celebrity screen as the filter extra.
        assertEquals("music", category.getStringExtra("filter"));

        ActivityController<CelebrityActivity_> controller = Robolectric.buildActivity(CelebrityActivity_.class, category).setup();
        final FragmentActivity celebrities = controller.get();
        final ListView list = (ListView) celebrities.findViewById(R.id.celebrityList);
        // The adapter is set only once the filtered celebrities have loaded.
        Screens.waitFor(() -> list.getAdapter() != null);
        assertEquals("music", text(celebrities.getWindow().getDecorView(), R.id.filterText));
        View stella = list.getAdapter().getView(0, null, list);
        assertEquals(Arrays.asList("Stella Light", "starlight", "Singer, songwriter"),
                Arrays.asList(text(stella, R.id.profileName), text(stella, R.id.profileHashTag), text(stella, R.id.profileBody)));
        assertEquals(2, list.getAdapter().getCount());
        // A row tap opens ProfileActivity_ with the celebrity's account id as a Long extra.
        stella.performClick();
        Intent profile = nextStarted();
        assertEquals(ProfileActivity_.class.getName(), profile.getComponent().getClassName());
        assertEquals(Long.valueOf(1), profile.getSerializableExtra("accountId"));

        MenuDrawer celebritiesDrawer = find(celebrities.getWindow().getDecorView(), MenuDrawer.class);
        shadowOf(celebrities).clickMenuItem(android.R.id.home);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(celebritiesDrawer.isMenuVisible());
        // A new intent on the same activity must close the open drawer and reload the same
        // ListView with the food filter, leaving one row.
        controller.newIntent(new Intent(celebrities, CelebrityActivity_.class).putExtra("filter", "food"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(celebritiesDrawer.isMenuVisible());
        Screens.waitFor(() -> list.getAdapter().getCount() == 1
                && "Mario Rossi".equals(text(list.getAdapter().getView(0, null, list), R.id.profileName)));
        assertEquals("food", text(celebrities.getWindow().getDecorView(), R.id.filterText));
    }

    @Test
    public void aReusedCelebrityRowShowsOnlyItsOwnDescriptionAndLeavingWhileTheListLoadsDoesNotCrash() throws Exception {
        signInAsVicky();
        ActivityController<CelebrityActivity_> controller = Robolectric.buildActivity(CelebrityActivity_.class,
                new Intent(RuntimeEnvironment.getApplication(), CelebrityActivity_.class).putExtra("filter", "all")).setup();
        final ListView list = (ListView) controller.get().findViewById(R.id.celebrityList);
        Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // Passing row 0 as convertView makes the adapter reuse it for row 2. The description must
        // then be empty and not row 0's leftover text.
        View row = list.getAdapter().getView(2, list.getAdapter().getView(0, null, list), list);
        assertEquals(Arrays.asList("Mario Rossi", ""), Arrays.asList(text(row, R.id.profileName), text(row, R.id.profileBody)));
        // Returns to the screen, holds its reload and destroys the activity mid-request; AppTest
        // fails the test if this crashes the app.
        leaveWhileReloading(controller);
    }

    @Test
    public void onlyACelebrityHasTheComposeEntry() throws Exception {
        // Twitter id 1001 signs in as a celebrity account, which adds Compose between My profile
        // and Logout.
        signIn("1001", "tw-token-stella", "tw-secret-stella");
        Activity winks = Robolectric.buildActivity(WinkActivity_.class).setup().get();
        assertEquals(Arrays.asList("View winks", "Categories", "My profile", "Compose", "Logout"), groups(winks));
    }

    @Test
    public void logoutClearsTheCredentialsAndLandsOnSignIn() throws Exception {
        VipWinkAuthStore store = signInAsVicky();
        Activity winks = Robolectric.buildActivity(WinkActivity_.class).setup().get();
        // With all groups collapsed, flat position 3 is Logout.
        tap(winks, 3);
        Intent logout = nextStarted();
        assertEquals(LogoutActivity_.class.getName(), logout.getComponent().getClassName());

        // Logging out shows a toast, starts LoginActivity_ with CLEAR_TASK, and clears the stored
        // account and Twitter credentials.
        Robolectric.buildActivity(LogoutActivity_.class, logout).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Logged out", ShadowToast.getTextOfLatestToast());
        Intent login = nextStarted();
        assertEquals(LoginActivity_.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNull(store.getAccountResource());
        assertNull(store.getTwitterId());
        assertNull(store.getTwitterToken());

        Robolectric.buildActivity(LoginActivity_.class, login).setup();
        // The sign-in screen gets time for any background work, then must not move on, since no
        // credentials remain.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aRejectedSilentReLoginGoesToSignIn() throws Exception {
        // The stored secret is one the server rejects, so the silent re-login fails: the app goes
        // to sign-in, marks the user logged out and drops the token.
        storeTwitterCredentials("2001", "tw-token-vicky", "revoked-secret");
        Robolectric.buildActivity(WinkActivity_.class).setup();
        Intent login = nextStarted();
        assertEquals(LoginActivity_.class.getName(), login.getComponent().getClassName());
        VipWinkAuthStore store = VipWinkAuthStore_.getInstance_(RuntimeEnvironment.getApplication());
        assertEquals(Boolean.FALSE, store.getLoggedIn());
        assertNull(store.getTwitterToken());
    }

    @Test
    public void aSilentReLoginRestoresTheAccount() throws Exception {
        // Valid credentials but no stored account: opening the winks screen logs in again in the
        // background and stores account 10.
        storeTwitterCredentials("2001", "tw-token-vicky", "tw-secret-vicky");
        Robolectric.buildActivity(WinkActivity_.class).setup();
        final VipWinkAuthStore store = VipWinkAuthStore_.getInstance_(RuntimeEnvironment.getApplication());
        Screens.waitFor(() -> store.getAccountResource() != null);
        assertEquals(Long.valueOf(10), store.getAccountId());
    }
}
