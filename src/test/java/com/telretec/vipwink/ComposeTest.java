/*
 * Drives the compose screen under Robolectric. Each test signs in, opens ComposeActivity_ and
 * waits for ComposeFragment, then types text, picks or photographs a picture, sets the delay
 * picker and goes through TeaserFragment, all by clicking views and idling the main looper.
 * Results are read back through the app's REST clients and the API server's messageTagOf, through
 * toasts, and through the activity's started intents. openCompose must run first, because every
 * helper reads the controller and activity fields it sets. Each getNextStartedActivity call
 * consumes one started intent.
 */
package com.telretec.vipwink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.telretec.vipwink.api.AccountRestClient_;
import com.telretec.vipwink.api.WinkRestClient_;
import com.telretec.vipwink.resources.TagResource;
import com.telretec.vipwink.resources.WinkStreamResource;
import com.telretec.vipwink.ui.activities.phone.ComposeActivity_;
import com.telretec.vipwink.ui.activities.phone.WinkActivity_;
import com.telretec.vipwink.ui.fragments.ComposeFragment;
import com.telretec.vipwink.ui.fragments.TeaserFragment;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

public class ComposeTest extends AppTest {

    /**
     * Read once for the whole class. Uploads are checked by comparing the served picture's content
     * length with this array's length.
     */
    private static final byte[] PICTURE = readPicture();

    private ActivityController<ComposeActivity_> controller;
    private ComposeActivity_ activity;

    /**
     * Turns the checked IOException into an unchecked one so the static field can be set from it;
     * a missing file makes the class fail to initialise.
     */
    private static byte[] readPicture() {
        try {
            return Files.readAllBytes(new File("stubs/standin/tutorial/page1.png").toPath());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Signs in as twitter id 1001, whose menu test shows it has the Compose entry, and builds the
     * activity through its full create/start/resume setup.
     */
    private void openCompose() throws Exception {
        signIn("1001", "tw-token-stella", "tw-secret-stella");
        controller = Robolectric.buildActivity(ComposeActivity_.class).setup();
        activity = controller.get();
        // The fragment transaction and view creation complete asynchronously, and every helper
        // below dereferences shown().getView(), so the test waits for both.
        Screens.waitFor(() -> shown() instanceof ComposeFragment && shown().getView() != null);
    }

    /**
     * Gives whichever fragment currently fills the single column: ComposeFragment, or
     * TeaserFragment after the insert-wink button.
     */
    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.single_column_container);
    }

    private View view(int id) {
        return shown().getView().findViewById(id);
    }

    /**
     * Idling after the click runs what the click posted, such as fragment transactions and toasts,
     * before the caller asserts.
     */
    private void click(int id) {
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TextView counter() {
        return (TextView) view(R.id.winkTextCount);
    }

    /**
     * setText fires the field's text watchers, which recompute the counter, and the idle lets any
     * posted updates run.
     */
    private void type(String text) {
        ((TextView) view(R.id.winkText)).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a string of n copies of c; for example, repeat('t', 3) gives "ttt".
     */
    private static String repeat(char c, int n) {
        char[] chars = new char[n];
        Arrays.fill(chars, c);
        return new String(chars);
    }

    /** The gallery hands back a picture: its content address, which the media store resolves to the file. */
    private File pickPicture() throws Exception {
        // Writes real bytes to the path the media store will report, so the upload has a file to
        // read.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.png");
        Files.write(file.toPath(), PICTURE);
        pick(file.getPath());
        return file;
    }

    /** The gallery hands back a picture whose file path the provider gives as this (or null). */
    private void pick(String path) {
        // Registers a one-row cursor for this content address whose DATA column holds path. The
        // app resolves the gallery's answer to a file by querying that column, so a null path
        // models a provider that gives no file.
        Uri content = Uri.parse("content://gallery.standin/images/7");
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
        cursor.setResults(new Object[][]{{path}});
        shadowOf(activity.getContentResolver()).setCursor(content, cursor);
        click(R.id.pictureButton);
        // The app starts a chooser, so the gallery request is the intent wrapped in EXTRA_INTENT
        // and not the started intent itself.
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) gallery.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The result is delivered while the activity is paused and then the activity resumes,
        // which is the order the platform uses when returning from another activity.
        controller.pause();
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(content));
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Finds the delay picker as the dialog fragment whose view contains the set_time button;
     * returns null when no such dialog is showing.
     */
    private DialogFragment picker() {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && fragment.getView() != null
                    && fragment.getView().findViewById(R.id.set_time) != null) {
                return (DialogFragment) fragment;
            }
        }
        return null;
    }

    /**
     * The host's clock, which the platform's pickers read, set to the real time that the app reads
     * (a few seconds ahead: the host clock stands still while the picker opens).
     */
    private static void clockToNow() {
        // behind is the gap between real time plus 5 s and the shadow clock. For example, a real
        // time of 1,000,000 ms and a shadow time of 400,000 ms give an advance of 605,000 ms. A
        // clock already ahead is left alone.
        long behind = System.currentTimeMillis() + 5000 - ShadowSystem.currentTimeMillis();
        if (behind > 0) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(behind));
        }
    }

    /** Turns the delay on and sets the picker to this day and time. */
    private void delayUntil(Calendar when) {
        // The pickers read the shadow clock, so it is brought up to real time first, or the chosen
        // date would be measured from a stale "now".
        clockToNow();
        // twitterButton is the delay toggle; checking it opens the date and time picker.
        click(R.id.twitterButton);
        View dialog = picker().getView();
        ((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH),
                when.get(Calendar.DAY_OF_MONTH));
        ((TimePicker) dialog.findViewById(R.id.timePicker)).setCurrentHour(when.get(Calendar.HOUR_OF_DAY));
        ((TimePicker) dialog.findViewById(R.id.timePicker)).setCurrentMinute(when.get(Calendar.MINUTE));
        // set_time confirms the picker; the counter and any seven-day toast reflect the chosen
        // time after the idle.
        dialog.findViewById(R.id.set_time).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the teaser list has an adapter, meaning the teasers have loaded, then clicks
     * each row whose text matches. If none matches, nothing is selected and accept proceeds
     * without a teaser.
     */
    private void chooseTeaserAndAccept(String teaser) throws Exception {
        click(R.id.insertWinkButton);
        Screens.waitFor(() -> shown() instanceof TeaserFragment && shown().getView() != null
                && ((ListView) view(R.id.teaserList)).getAdapter() != null);
        ListView teasers = (ListView) view(R.id.teaserList);
        for (int i = 0; i < teasers.getAdapter().getCount(); i++) {
            // Rows are built fresh from the adapter, so the test does not depend on which rows the
            // ListView has laid out; the click reaches a listener set on the row view.
            View row = teasers.getAdapter().getView(i, null, teasers);
            if (((TextView) row.findViewById(R.id.teaser)).getText().toString().equals(teaser)) {
                row.performClick();
            }
        }
        click(R.id.accept_teaser);
    }

    /**
     * Polls until the stream for this account is non-empty, then fetches it again and takes
     * element 0 as the newest. That makes two requests, and the result relies on the server's
     * ordering.
     */
    private WinkStreamResource newestOf(long accountId) throws Exception {
        Screens.waitFor(() -> !restClient(new WinkRestClient_()).winks(accountId).getResourceList().isEmpty());
        return restClient(new WinkRestClient_()).winks(accountId).getResourceList().get(0);
    }

    /** The wink stream opens once the wink is posted (the gallery's chooser was started before it). */
    private void waitForTheStream() throws Exception {
        // Each poll pops one started intent, so the gallery chooser started earlier is consumed
        // and skipped until the WinkActivity_ intent appears.
        Screens.waitFor(() -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            return next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(WinkActivity_.class.getName());
        });
    }

    @Test
    public void aWinkWithPictureAndTeaserReachesTheFollowersAndTheStreamOpens() throws Exception {
        openCompose();
        type("New album out now");
        File picked = pickPicture();
        chooseTeaserAndAccept("Guess where I am");
        waitForTheStream();
        // Checked because the camera test below expects its photo to be deleted after posting,
        // while a picture chosen from the gallery must survive.
        assertTrue("the user's gallery picture is kept", picked.exists());

        WinkStreamResource posted = newestOf(10L);
        assertEquals("New album out now", posted.getText());
        assertNotNull(posted.getPicture1uid());
        // Fetches the short picture address the server returned; its content length must equal the
        // bytes that were picked.
        HttpURLConnection picture = (HttpURLConnection) new URL(posted.getPicture1bitly()).openConnection();
        assertEquals(PICTURE.length, picture.getContentLength());
        // The tag the server recorded against the wink's uid must be the one behind the chosen
        // teaser text.
        assertEquals(Long.valueOf(201), api.messageTagOf(posted.getUid()));
    }

    @Test
    public void theCounterWeighsLinksAsTwentyThreeAndStopsPostingBelowZero() throws Exception {
        openCompose();
        // The counter stays hidden until there is text.
        assertEquals(View.GONE, counter().getVisibility());
        type("abc http://a.example/xyz");
        assertEquals(View.VISIBLE, counter().getVisibility());
        // "abc " is 4 characters and the link counts as 23 whatever its length, so 140 − 4 − 23 =
        // 113.
        assertEquals(String.valueOf(140 - 4 - 23), counter().getText().toString());

        // 120 letters plus a space make 121, plus 23 for the link make 144, so 140 − 144 = −4. The
        // counter turns red and the insert button is disabled.
        type(repeat('a', 120) + " http://example.com/x");
        assertEquals("-4", counter().getText().toString());
        assertEquals(Color.RED, counter().getCurrentTextColor());
        assertFalse(view(R.id.insertWinkButton).isEnabled());

        // Clearing the text re-enables the button. Tapping it then only shows the empty_text toast
        // and stays on compose.
        type("");
        click(R.id.insertWinkButton);
        assertEquals(activity.getString(R.string.empty_text), ShadowToast.getTextOfLatestToast());
        assertFalse(shown() instanceof TeaserFragment);
    }

    @Test
    public void aPictureWeighsTwentyThreeOnlyWhileTheDelayIsOn() throws Exception {
        openCompose();
        type("hello");
        pickPicture();
        // Typing again makes the counter recompute after the picture is attached: 140 − 5 = 135,
        // so the picture alone adds no weight.
        type("hello");
        assertEquals("135", counter().getText().toString());

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // With the delay on, the picture counts as 23: 135 − 23 = 112.
        delayUntil(tomorrow);
        assertEquals("112", counter().getText().toString());

        // Removing the picture returns the count to 135.
        click(R.id.deleteWinkImageView);
        assertEquals("135", counter().getText().toString());
    }

    @Test
    public void aDelayPastSevenDaysIsCappedAndTheWinkWaits() throws Exception {
        openCompose();
        type("See you next week");
        Calendar now = Calendar.getInstance();
        if (now.get(Calendar.HOUR_OF_DAY) == 23 && now.get(Calendar.MINUTE) >= 58) {
            // 23:59 a week ahead is only past the seven days before 23:59 today
            Thread.sleep((60 - now.get(Calendar.MINUTE)) * 60000L - now.get(Calendar.SECOND) * 1000L + 5000L);
        }
        // 23:59 seven days ahead is more than seven full days away whenever the current time is
        // before 23:59, which triggers the exceeds_seven_days toast.
        Calendar later = Calendar.getInstance();
        later.add(Calendar.DAY_OF_MONTH, 7);
        later.set(Calendar.HOUR_OF_DAY, 23);
        later.set(Calendar.MINUTE, 59);
        delayUntil(later);
        assertEquals(activity.getString(R.string.exceeds_seven_days), ShadowToast.getTextOfLatestToast());

        click(R.id.insertWinkButton);
        Screens.waitFor(() -> shown() instanceof TeaserFragment && shown().getView() != null);
        click(R.id.no_teaser);
        waitForTheStream();
        // The capped wink is held back: searching for its text finds nothing, and the account's
        // newest wink is still the earlier one from the seed data.
        assertTrue(restClient(new WinkRestClient_()).searchWinks("next week").getWinkPageResource().getItems().isEmpty());
        assertEquals("Rehearsal tonight #tour with @rockgod", newestOf(10L).getText());
    }

    @Test
    public void cancellingThePickerTurnsTheDelayOff() throws Exception {
        openCompose();
        clockToNow();
        click(R.id.twitterButton);
        // The picker's cancel_delay button must uncheck the toggle and show the time_delay_cancel
        // toast.
        picker().getView().findViewById(R.id.cancel_delay).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((android.widget.ToggleButton) view(R.id.twitterButton)).isChecked());
        assertEquals(activity.getString(R.string.time_delay_cancel), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void acceptWithoutATeaserIsRefusedAndCancelReturnsToCompose() throws Exception {
        openCompose();
        type("Hi");
        click(R.id.insertWinkButton);
        Screens.waitFor(() -> shown() instanceof TeaserFragment && shown().getView() != null);
        // Accepting without choosing or typing a teaser is refused with a toast, and no activity
        // is started.
        click(R.id.accept_teaser);
        assertEquals(activity.getString(R.string.teaser_required), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // cancel leaves the teaser screen and returns to ComposeFragment.
        click(R.id.cancel);
        Screens.waitFor(() -> shown() instanceof ComposeFragment);
    }

    @Test
    public void aCustomTeaserIsPostedAsATagOfTheWink() throws Exception {
        openCompose();
        type("Big news");
        click(R.id.insertWinkButton);
        Screens.waitFor(() -> shown() instanceof TeaserFragment && shown().getView() != null);
        ((TextView) view(R.id.customTeaser)).setText(repeat('t', 120));
        assertEquals(110, ((TextView) view(R.id.customTeaser)).getText().length());
        click(R.id.accept_teaser);
        waitForTheStream();

        WinkStreamResource posted = newestOf(1L);
        assertEquals("Big news", posted.getText());
        TagResource teaser = null;
        // The custom teaser is stored as a tag of type POSTER_MESSAGE. If several exist, the last
        // one listed is kept, and its id must equal the tag the server recorded for the wink.
        for (TagResource tag : restClient(new AccountRestClient_()).teasers(1L).getResourceList()) {
            if ("POSTER_MESSAGE".equals(tag.getType())) {
                teaser = tag;
            }
        }
        assertEquals(repeat('t', 110), teaser.getValue());
        assertEquals(teaser.getResourceId(), api.messageTagOf(posted.getUid()));
    }

    @Test
    public void aGalleryPictureThatFailsToUploadStillPostsTheWink() throws Exception {
        openCompose();
        type("From the gallery");
        File file = pickPicture();
        assertEquals(file.getPath(), activity.getImagePath());

        // Points the picture host at port 1 so the upload connection is refused. The finally block
        // restores the saved port for later tests.
        String pictures = System.getProperty("vipwink.port." + StandIns.PICTURE_HOST);
        System.setProperty("vipwink.port." + StandIns.PICTURE_HOST, "1");
        try {
            chooseTeaserAndAccept("Something big is coming");
            waitForTheStream();
        } finally {
            System.setProperty("vipwink.port." + StandIns.PICTURE_HOST, pictures);
        }
        WinkStreamResource posted = newestOf(1L);
        assertEquals("From the gallery", posted.getText());
        // The wink is posted without a picture uid, and the toast carries the connection error
        // text.
        assertNull(posted.getPicture1uid());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Connection refused"));
    }

    @Test
    public void aPhotoTakenWhileTheScreenWasRecreatedIsPostedAndThenDeleted() throws Exception {
        openCompose();
        type("Fresh from the camera");
        // MediaScanner fills this one-slot array with the file path the camera request names, so
        // the test knows where to write the photo.
        File[] scanned = new File[1];
        MediaScanner media = new MediaScanner(scanned);
        android.content.pm.ProviderInfo info = new android.content.pm.ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        // The provider needs a context and authority attached before the content resolver can
        // route MediaStore calls to it.
        media.attachInfo(activity, info);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
        click(R.id.cameraButton);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Writing PICTURE to the named path plays the part of the camera saving its photo.
        File photo = scanned[0];
        Files.write(photo.toPath(), PICTURE);
        // Recreating the activity drops its instance, so the photo path must survive through saved
        // state to be found when the result arrives.
        controller.recreate();
        activity = controller.get();
        // the camera's answer to the request (code 100) carries no data: the photo is at the given address
        activity.onActivityResult(100, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The path restored after recreation is the one the camera was given.
        assertEquals(photo.getPath(), activity.getImagePath());

        chooseTeaserAndAccept("Guess where I am");
        waitForTheStream();
        HttpURLConnection picture = (HttpURLConnection) new URL(newestOf(10L).getPicture1bitly()).openConnection();
        assertEquals(PICTURE.length, picture.getContentLength());
        // A photo the app created for the camera is removed once it has been posted.
        assertFalse(photo.exists());
    }

    @Test
    public void aGalleryPictureWithoutAFilePathIsRefused() throws Exception {
        openCompose();
        // A null DATA column means the picture cannot be read as a file: the app shows
        // image_upload_failed and keeps no path.
        pick(null);
        assertEquals(activity.getString(R.string.image_upload_failed), ShadowToast.getTextOfLatestToast());
        assertNull(activity.getImagePath());
    }

    @Test
    public void leavingTheTeasersWhileTheyLoadAndFailDoesNotCrash() throws Exception {
        openCompose();
        type("Hi");
        // Holding the API host leaves the teaser load unanswered. Back is pressed while it is
        // still in flight, and closing the hold then makes the load fail after the fragment is
        // gone; AppTest's @After reports any crash this causes.
        try (Hold server = hold(StandIns.API_HOST)) {
            click(R.id.insertWinkButton);
            server.awaitRequests(1);
            activity.onBackPressed();
            Screens.waitFor(() -> shown() instanceof ComposeFragment);
        }
    }

    /**
     * The platform has the media store scan the file address a camera request names; this host's
     * answer, which notes the file.
     */
    private static final class MediaScanner extends android.content.ContentProvider {
        /**
         * Shared with the test, which reads scanned[0] after the camera intent is started.
         */
        private final File[] scanned;

        MediaScanner(File[] scanned) {
            this.scanned = scanned;
        }

        @Override
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            // arg carries the file path from the request; it is recorded, and a media content
            // address is returned under EXTRA_STREAM.
            scanned[0] = new File(arg);
            android.os.Bundle out = new android.os.Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        @Override
        public boolean onCreate() {
            // Needs no setup; the remaining operations return null or 0 because only call is used.
            return true;
        }

        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
