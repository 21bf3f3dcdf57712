package com.telretec.vipwink;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.telretec.vipwink.services.GcmUtilService_;

import java.lang.reflect.Field;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ApiServer;

/**
 * Each test gets a fresh stand-in API server with the seed, and the app's process-wide singletons
 * anew, as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected ApiServer api;

    @Before
    public void startStandIns() throws Exception {
        clearStatic(VipWinkAuthStore_.class, "instance_");
        clearStatic(GcmUtilService_.class, "instance_");
        clearStatic(IInAppBillingService.Stub.class, "standIn");
        Field asked = GoogleAuthUtil.class.getDeclaredField("ASKED");
        asked.setAccessible(true);
        ((Set<?>) asked.get(null)).clear();
        Tracker.sentHits().clear();
        api = StandIns.start();
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    @After
    public void stopStandIns() {
        StandIns.stop();
    }

    /** Twitter credentials as a previous sign-in left them. */
    protected void storeTwitterCredentials(String twitterId, String token, String secret) {
        VipWinkAuthStore store = VipWinkAuthStore_.getInstance_(RuntimeEnvironment.getApplication());
        store.setUsername(twitterId);
        store.setTwitterToken(token);
        store.setTwitterSecret(secret);
    }
}
