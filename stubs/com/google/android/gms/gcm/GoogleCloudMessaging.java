// Stand-in for Google Cloud Messaging (com.google.android.gms.gcm), which no Maven registry serves:
// registration hands out a new registration id for the sender; pushes arrive as the broadcast a
// test or the start sends.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0 || senderIds[0].isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        // Only the first sender counts, while GCM registers for all the senders given.
        return context.getPackageName() + ":" + senderIds[0] + ":" + UUID.randomUUID();
    }
}
