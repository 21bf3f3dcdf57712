package com.telretec.vipwink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.telretec.vipwink.ui.activities.phone.LoginActivity_;
import com.telretec.vipwink.ui.activities.phone.ScreenSlidePagerActivity;
import com.telretec.vipwink.ui.fragments.ScreenSlidePageFragment;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics are needed so that decoded bitmaps hold real pixel values for shownColor.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TutorialTest extends AppTest {

    /**
     * The expected sampled colour of the seeded page1 to page3 images, indexed from zero.
     */
    private static final int[] PAGE_COLORS = {0xFF3949AB, 0xFF00897B, 0xFFD81B60};

    /**
     * Setup alone does not finish loading, so the helper waits until the pager has an adapter.
     */
    private Activity launch() throws Exception {
        final Activity activity = Robolectric.buildActivity(Screens.launcher()).setup().get();
        Screens.waitFor(() -> pager(activity).getAdapter() != null);
        return activity;
    }

    private static ViewPager pager(Activity activity) {
        return (ViewPager) activity.findViewById(R.id.pager);
    }

    /** The centre colour of the image page N (1-based) shows. */
    private static int shownColor(Activity activity, int page) {
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ScreenSlidePageFragment && fragment.getArguments().getInt("page") == page) {
                Bitmap bitmap = ((BitmapDrawable) ((ScreenSlidePageFragment) fragment).imageView.getDrawable()).getBitmap();
                return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 4);
            }
        }
        throw new AssertionError("no page " + page);
    }

    @Test
    public void threePagesShowTheSeededImagesAndBackStepsThroughThem() throws Exception {
        Activity activity = launch();
        ViewPager pager = pager(activity);
        assertEquals(3, pager.getAdapter().getCount());
        for (int page = 0; page < 3; page++) {
            // The jump happens without animation, and the main looper is drained so the fragment
            // for that page is created before it is sampled.
            pager.setCurrentItem(page, false);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(PAGE_COLORS[page], shownColor(activity, page + 1));
        }
        // After the loop the pager is on item 2. The first back goes to 1, the second to 0, and
        // the third finishes the activity while item 0 stays current.
        activity.onBackPressed();
        assertEquals(1, pager.getCurrentItem());
        activity.onBackPressed();
        activity.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void neverShowAgainOpensSignInAndTheNextLaunchSkipsTheTutorial() throws Exception {
        Activity activity = launch();
        pager(activity).findViewById(R.id.neverShowAgain).performClick();
        assertEquals(LoginActivity_.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // The choice made by the earlier click persists, so a new launcher finishes at once and
        // starts sign-in.
        Activity relaunched = Robolectric.buildActivity(Screens.launcher()).setup().get();
        assertTrue(relaunched.isFinishing());
        assertEquals(LoginActivity_.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void learnMoreOpensSignInAndKeepsTheTutorial() throws Exception {
        Activity activity = launch();
        pager(activity).findViewById(R.id.learnMore).performClick();
        assertEquals(LoginActivity_.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The learn-more path does not store the skip, so a fresh launcher stays open.
        assertFalse(Robolectric.buildActivity(Screens.launcher()).setup().get().isFinishing());
    }

    @Test
    public void aResumeKeepsTheLoadedPagesAndBackWhileLoadingLeavesWithoutACrash() throws Exception {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(Screens.launcher()).setup();
        ScreenSlidePagerActivity activity = (ScreenSlidePagerActivity) controller.get();
        Screens.waitFor(() -> pager(activity).getAdapter() != null);
        // Pausing and resuming must not reload or drop the tutorial images. Three bitmaps are
        // still held after settling.
        controller.pause().resume();
        settle();
        assertEquals(3, activity.tutorialBitMap().size());

        try (Hold store = hold(StandIns.S3_HOST)) {
            ActivityController<? extends Activity> loading = Robolectric.buildActivity(Screens.launcher()).setup();
            // Back is pressed only after the store has seen one request, so the activity leaves
            // while its load is still pending.
            store.awaitRequests(1);
            loading.get().onBackPressed();
            assertTrue(loading.get().isFinishing());
            // The activity is driven through to destroy while the request is outstanding to show
            // that teardown does not crash.
            loading.pause().stop().destroy();
        }
    }

    @Test
    public void anUnreachableStoreShowsTheToastAndStillThePager() throws Exception {
        String s3 = System.getProperty("vipwink.port.s3.amazonaws.com");
        System.setProperty("vipwink.port.s3.amazonaws.com", "1");
        try {
            Activity activity = launch();
            assertEquals(3, pager(activity).getAdapter().getCount());
            Screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertTrue(ShadowToast.getTextOfLatestToast(),
                    ShadowToast.getTextOfLatestToast().startsWith("Failed to get tutorial from external storage check network connection"));
        } finally {
            // The real port is restored even on failure, because later tests share the same
            // JVM-wide property.
            System.setProperty("vipwink.port.s3.amazonaws.com", s3);
        }
    }
}
