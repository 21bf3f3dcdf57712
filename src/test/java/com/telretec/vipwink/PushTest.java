/*
 * Checks push messaging under Robolectric from end to end. It covers device registration when a
 * signed-in screen starts, the DeviceId and Device headers on later REST calls, an incoming GCM
 * broadcast becoming a notification, and a wink deep link that detours through sign-in.
 * Registration is observed from two sides: the id and app version kept in
 * VipWinkSharedPreferences_, and the device tokens that api reports. tokensWhenSettled waits for
 * both. push sends the broadcast, takes the service intent the receiver started, and runs that
 * service by hand, because Robolectric only records started services.
 */
package com.telretec.vipwink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.telretec.vipwink.api.WinkRestClient_;
import com.telretec.vipwink.services.GcmIntentService;
import com.telretec.vipwink.ui.activities.phone.LoginActivity_;
import com.telretec.vipwink.ui.activities.phone.WinkActivity_;
import com.telretec.vipwink.ui.fragments.WinkDetailFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.springframework.http.HttpHeaders;
import org.springframework.http.client.ClientHttpRequestInterceptor;

public class PushTest extends AppTest {

    /**
     * The application instance shared by the preferences, the broadcasts and the shadow lookups.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Waits until a registration id is stored and the server holds a token, then sleeps 200 ms so
     * that a duplicate registration would also have arrived before the list is returned.
     */
    private List<Map<String, Object>> tokensWhenSettled() throws Exception {
        final VipWinkSharedPreferences_ preferences = new VipWinkSharedPreferences_(app);
        Screens.waitFor(() -> !preferences.gcmRegistrationId().get().isEmpty() && !api.deviceTokens().isEmpty());
        Thread.sleep(200);
        return api.deviceTokens();
    }

    @Test
    public void aSignedInScreenRegistersOnceAndLaterRequestsCarryTheId() throws Exception {
        signInAsVicky();
        Robolectric.buildActivity(WinkActivity_.class).setup();
        List<Map<String, Object>> tokens = tokensWhenSettled();
        assertEquals(1, tokens.size());
        VipWinkSharedPreferences_ preferences = new VipWinkSharedPreferences_(app);
        assertEquals(tokens.get(0).get("registrationId"), preferences.gcmRegistrationId().get());
        assertEquals(1, (int) preferences.appVersion().get());
        assertEquals(10L, ((Number) tokens.get(0).get("accountId")).longValue());

        // A second signed-in screen must reuse the stored id and add no token, so the count stays
        // at one.
        Robolectric.buildActivity(WinkActivity_.class).setup();
        assertEquals(1, tokensWhenSettled().size());

        WinkRestClient_ client = restClient(new WinkRestClient_());
        final HttpHeaders[] sent = new HttpHeaders[1];
        // The recorder is appended after a copy of the client's existing interceptors; Spring runs
        // interceptors in list order, so it sees the headers the earlier ones added.
        List<ClientHttpRequestInterceptor> interceptors = new ArrayList<ClientHttpRequestInterceptor>(client.getRestTemplate().getInterceptors());
        interceptors.add((request, body, execution) -> {
            sent[0] = request.getHeaders();
            return execution.execute(request, body);
        });
        client.getRestTemplate().setInterceptors(interceptors);
        client.winks(10L);
        assertEquals(preferences.gcmRegistrationId().get(), sent[0].getFirst("DeviceId"));
        assertEquals("android", sent[0].getFirst("Device"));
    }

    @Test
    public void anIdOfAnOlderAppVersionRegistersAnew() throws Exception {
        // Seeds an id saved under app version 0, so on start the app must register again,
        // replacing old-id and leaving a single new token.
        new VipWinkSharedPreferences_(app).edit().gcmRegistrationId().put("old-id").appVersion().put(0).apply();
        signInAsVicky();
        Robolectric.buildActivity(WinkActivity_.class).setup();
        List<Map<String, Object>> tokens = tokensWhenSettled();
        assertEquals(1, tokens.size());
        assertNotEquals("old-id", new VipWinkSharedPreferences_(app).gcmRegistrationId().get());
    }

    /** GCM's broadcast, as the manifest receives it; returns the service intent it started. */
    private Intent push(String winkId) {
        // The GCM receive action with the app's package as category is what the receiver is
        // matched on, and every extra is a string, as GCM delivers them. Idling the main looper
        // lets the receiver run. The service intent it started is then created and handled
        // synchronously through buildIntentService.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("accountId", "1").putExtra("tableIndex", "1").putExtra("message", "Stella winked")
                .putExtra("badge", "3");
        if (winkId != null) {
            push.putExtra("winkId", winkId);
        }
        app.sendBroadcast(push);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(GcmIntentService.class, service).create().handleIntent();
        return service;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void aPushPostsTheNotificationWhoseTapShowsTheWink() throws Exception {
        signInAsVicky();
        push("w1");
        Notification notification = notifications().get(0);
        assertEquals("Wink Notification", shadowOf(notification).getContentTitle().toString());
        assertEquals("Stella winked", shadowOf(notification).getContentText().toString());
        // The badge extra 3 becomes the notification's number.
        assertEquals(3, notification.number);

        // The content intent's saved intent must open WinkActivity_, which then loads wink w1 and
        // shows it in a detail fragment.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(WinkActivity_.class.getName(), tap.getComponent().getClassName());
        final WinkActivity_ activity = Robolectric.buildActivity(WinkActivity_.class, tap).setup().get();
        Screens.waitFor(() -> shown(activity) instanceof WinkDetailFragment && shown(activity).getView() != null
                && activity.getWinkItem() != null);
        assertEquals("w1", activity.getWinkItem().getUId());
        assertEquals("Rehearsal tonight #tour with @rockgod", activity.getWinkItem().getMessage());
    }

    private static Fragment shown(WinkActivity_ activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.single_column_container);
    }

    @Test
    public void aPushWithoutAWinkPostsNothing() throws Exception {
        // Without a winkId extra, handling the push must post no notification.
        push(null);
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void aSignedOutDeepLinkGoesThroughSignInBackToTheWink() throws Exception {
        // Twitter credentials are stored but no sign-in is made, so opening the wink link must
        // first start LoginActivity_ with the winkId carried along.
        storeTwitterCredentials("2001", "tw-token-vicky", "tw-secret-vicky");
        Intent link = new Intent(app, WinkActivity_.class).putExtra("winkId", "w2").putExtra("tableIndex", "1")
                .putExtra("accountId", 2L);
        Robolectric.buildActivity(WinkActivity_.class, link).setup();
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity_.class.getName(), login.getComponent().getClassName());
        assertEquals("w2", login.getStringExtra("winkId"));

        Robolectric.buildActivity(LoginActivity_.class, login).setup();
        final Intent[] back = new Intent[1];
        // Once sign-in finishes in the background, the login screen starts WinkActivity_ again;
        // polling getNextStartedActivity captures that intent.
        Screens.waitFor(() -> (back[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(WinkActivity_.class.getName(), back[0].getComponent().getClassName());
        final WinkActivity_ activity = Robolectric.buildActivity(WinkActivity_.class, back[0]).setup().get();
        Screens.waitFor(() -> shown(activity) instanceof WinkDetailFragment && activity.getWinkItem() != null);
        assertEquals("New strings, new song #tour", activity.getWinkItem().getMessage());
    }
}
