package com.telretec.vipwink;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.telretec.vipwink.api.AccountRestClient_;
import com.telretec.vipwink.services.GcmUtilService_;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.rest.RestClientSupport;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import standin.ApiServer;

/**
 * Each test gets a fresh stand-in API server with the seed, and the app's process-wide singletons
 * anew, as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected ApiServer api;

    private ThreadPoolExecutor background;

    /** What reached the default uncaught-exception handler: on a device, the app's crash. */
    protected final List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();

    @Before
    public void startStandIns() throws Exception {
        // These static singletons are cleared so each test builds them afresh. Otherwise the
        // previous test's signed-in account would carry over.
        clearStatic(VipWinkAuthStore_.class, "instance_");
        clearStatic(GcmUtilService_.class, "instance_");
        clearStatic(IInAppBillingService.Stub.class, "standIn");
        // ASKED is a static set and would otherwise keep the entries added by earlier tests.
        Field asked = GoogleAuthUtil.class.getDeclaredField("ASKED");
        asked.setAccessible(true);
        ((Set<?>) asked.get(null)).clear();
        // Hits from earlier tests are dropped so this test's assertions see only its own.
        Tracker.sentHits().clear();
        // A throw on a background thread is collected here instead of ending the run. stopStandIns
        // then fails the test with the first one.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // The test owns this pool so settle can read its active count. The app's background work
        // runs on it.
        background = (ThreadPoolExecutor) Executors.newCachedThreadPool();
        BackgroundExecutor.setExecutor(background);
        api = StandIns.start();
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** The test's background work ends, and what it posted runs, before the next test. */
    @After
    public void stopStandIns() throws Exception {
        // Settling first lets background calls still in flight finish against the running server.
        settle();
        StandIns.stop();
        // The handler is reset before the check, so a failing test leaves no handler writing to
        // its list.
        Thread.setDefaultUncaughtExceptionHandler(null);
        if (!crashes.isEmpty()) {
            throw new AssertionError("the app crashed", crashes.get(0));
        }
    }

    /** Runs the main looper until the background work has ended and what it posted has run. */
    protected void settle() throws Exception {
        // The wait gives up after 20 seconds. The loop can then end with work still running.
        long deadline = System.currentTimeMillis() + 20000;
        do {
            ShadowLooper.idleMainLooper();
            // The do-while idles at least once. The sleep gives background threads time to post
            // before idleness is checked again.
            Thread.sleep(20);
        } while ((background.getActiveCount() > 0 || !ShadowLooper.shadowMainLooper().isIdle())
                && System.currentTimeMillis() < deadline);
    }

    /** The host's requests from now on are taken and left unanswered (in flight). */
    protected Hold hold(String host) throws IOException {
        return new Hold(host);
    }

    /** Requests held at a host until closed, which drops them: they fail. */
    protected static final class Hold implements AutoCloseable {
        /**
         * Port 0 takes any free port. The socket is bound to loopback only.
         */
        private final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        private final List<Socket> taken = new CopyOnWriteArrayList<Socket>();
        private final String host;
        private final String port;
        private final Thread acceptor;

        Hold(String host) throws IOException {
            this.host = host;
            // The earlier port, which close restores. It must already be set, because setProperty
            // rejects a null value.
            this.port = System.getProperty("vipwink.port." + host);
            // From now on the app's requests for this host come here.
            System.setProperty("vipwink.port." + host, String.valueOf(server.getLocalPort()));
            acceptor = new Thread(() -> {
                try {
                    while (true) {
                        // Accepted sockets are kept open and never read, so each request waits
                        // without an answer.
                        taken.add(server.accept());
                    }
                } catch (IOException closed) {
                    // the hold is closed
                }
            });
            acceptor.start();
        }

        /** Runs the app until this many of its requests are held here. */
        public void awaitRequests(int count) throws Exception {
            // This counts every request taken since the hold opened, not only those after this
            // call.
            Screens.waitFor(() -> taken.size() >= count);
        }

        @Override
        public void close() throws Exception {
            // The order matters. Restoring the port first sends new requests to the real server.
            // Closing the server ends accept. Joining ensures no socket is added after the list is
            // walked. Closing the taken sockets makes the held requests fail.
            System.setProperty("vipwink.port." + host, port);
            server.close();
            acceptor.join();
            for (Socket socket : taken) {
                socket.close();
            }
        }
    }

    /** The screen comes back, reloads its list, and is left while the load fails. */
    protected void leaveWhileReloading(ActivityController<?> controller) throws Exception {
        // Settling first means only the reload's request gets held.
        settle();
        try (Hold server = hold(StandIns.API_HOST)) {
            // Pausing and then resuming makes the screen reload its list.
            controller.pause().resume();
            server.awaitRequests(1);
            // The screen is destroyed while the request is held. Closing the hold then fails that
            // request after the screen is gone.
            controller.pause().stop().destroy();
        }
        // The failure is handled here, and any crash it causes lands in crashes.
        settle();
    }

    /** Signed in as LoginFragment leaves it: credentials stored, the account from the server's login. */
    protected VipWinkAuthStore signIn(String twitterId, String token, String secret) {
        storeTwitterCredentials(twitterId, token, secret);
        // Credentials are stored before the login call, as a completed sign-in leaves them.
        VipWinkAuthStore store = VipWinkAuthStore_.getInstance_(RuntimeEnvironment.getApplication());
        store.setAccountResource(restClient(new AccountRestClient_()).login(token, secret));
        return store;
    }

    protected VipWinkAuthStore signInAsVicky() {
        return signIn("2001", "tw-token-vicky", "tw-secret-vicky");
    }

    /** A REST client of the app's, with the signed-in user's headers. */
    protected <T extends RestClientSupport> T restClient(T client) {
        // This configures the client's template in place and returns the same client.
        VipWinkRestInterceptor_.getInstance_(RuntimeEnvironment.getApplication()).configureRestTemplate(client.getRestTemplate());
        return client;
    }

    /** Twitter credentials as a previous sign-in left them. */
    protected void storeTwitterCredentials(String twitterId, String token, String secret) {
        VipWinkAuthStore store = VipWinkAuthStore_.getInstance_(RuntimeEnvironment.getApplication());
        store.setUsername(twitterId);
        store.setTwitterToken(token);
        store.setTwitterSecret(secret);
    }
}
