package com.telretec.vipwink;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.file.Files;

import standin.ApiServer;

/**
 * The run's setting: the stand-in servers on this machine, and the three https hosts the app names
 * pointed at them (every other address is left alone).
 */
public final class StandIns {

    /**
     * Hosts whose https requests are rerouted; each one's port is stored in the property
     * "vipwink.port." plus the host name.
     */
    public static final String API_HOST = "api.service.example";
    public static final String PICTURE_HOST = "services.app.example";
    public static final String S3_HOST = "s3.amazonaws.com";

    private static ApiServer api;

    private StandIns() {
    }

    /** A fresh API stand-in with the seed loaded; S3 and the host mapping once per JVM. */
    public static synchronized ApiServer start() throws Exception {
        // Any earlier API server is stopped first, so only one holds a port and every test starts
        // from the seed again.
        stop();
        api = new ApiServer(new File("stubs/standin/seed.json"));
        int port = api.start();
        System.setProperty("vipwink.port." + API_HOST, String.valueOf(port));
        System.setProperty("vipwink.port." + PICTURE_HOST, String.valueOf(port));
        System.setProperty("vipwink.twitter.url", "http://127.0.0.1:" + port + "/twitter");
        s3Endpoint();
        // URL.setURLStreamHandlerFactory may be set only once per JVM and throws an Error on a
        // second call. The hosts property guards that call.
        if (System.getProperty("vipwink.hosts") == null) {
            URL.setURLStreamHandlerFactory(new LocalHosts());
            System.setProperty("vipwink.hosts", API_HOST + "," + PICTURE_HOST + "," + S3_HOST);
        }
        return api;
    }

    public static synchronized void stop() {
        if (api != null) {
            api.stop();
            api = null;
        }
    }

    /** The S3 stand-in's address, started once per JVM. */
    public static synchronized String s3Endpoint() throws Exception {
        // The port property doubles as the started-once flag. Clearing it would start a second
        // proxy on a new port.
        if (System.getProperty("vipwink.port." + S3_HOST) == null) {
            System.setProperty("vipwink.port." + S3_HOST, String.valueOf(startS3()));
        }
        return "http://127.0.0.1:" + System.getProperty("vipwink.port." + S3_HOST);
    }

    /** s3proxy over an in-memory blob store, holding the tutorial bucket. */
    private static int startS3() throws Exception {
        // The "transient" provider keeps blobs in memory, so every JVM starts with an empty
        // bucket.
        BlobStore blobStore = ContextBuilder.newBuilder("transient").credentials("identity", "credential")
                .build(BlobStoreContext.class).getBlobStore();
        S3Proxy s3 = S3Proxy.builder().blobStore(blobStore).awsAuthentication(AuthenticationType.NONE, null, null)
                .endpoint(URI.create("http://127.0.0.1:0")).build();
        s3.start();
        // start() may return before the server is listening, so the state is polled every 10 ms.
        while (!s3.getState().equals("STARTED")) {
            Thread.sleep(10);
        }
        blobStore.createContainerInLocation(null, "tutorial-bucket");
        File tutorial = new File("stubs/standin/tutorial");
        StringBuilder config = new StringBuilder("{\"images_url\": [");
        for (int page = 1; page <= 3; page++) {
            byte[] image = Files.readAllBytes(new File(tutorial, "page" + page + ".png").toPath());
            blobStore.putBlob("tutorial-bucket", blobStore.blobBuilder("page" + page + ".png").payload(image)
                    .contentType("image/png").build());
            config.append(page > 1 ? ", " : "").append("{\"url\": \"https://" + S3_HOST + "/tutorial-bucket/page" + page + ".png\"}");
        }
        blobStore.putBlob("tutorial-bucket", blobStore.blobBuilder("config.json").payload(config.append("]}").toString())
                .contentType("application/json").build());
        return s3.getPort();
    }

    /** https for the three hosts goes to the local stand-in listening for it; any other address is untouched. */
    static final class LocalHosts implements URLStreamHandlerFactory {
        @Override
        public URLStreamHandler createURLStreamHandler(String protocol) {
            if (!"https".equals(protocol)) {
                // Returning null leaves every protocol other than https to the JVM's default
                // handlers.
                return null;
            }
            final URLStreamHandler platform;
            try {
                // The JDK's own https handler is created reflectively so that hosts without a port
                // property can still reach the network.
                platform = (URLStreamHandler) Class.forName("sun.net.www.protocol.https.Handler").getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    // The property is read on each connection, so a test can redirect or break a
                    // host at any time by changing it.
                    String port = System.getProperty("vipwink.port." + u.getHost());
                    if (port == null) {
                        return new URL(null, u.toString(), platform).openConnection();
                    }
                    return new URL("http", "127.0.0.1", Integer.parseInt(port), u.getFile()).openConnection();
                }
            };
        }
    }
}
