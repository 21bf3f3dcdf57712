package com.telretec.vipwink.services;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import org.androidannotations.annotations.EReceiver;

/**
 * Receives the GCM broadcast and hands it to GcmIntentService, holding a wake lock until the
 * service has handled it.
 */
@EReceiver
public class GcmExternalReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The explicit component sends the broadcast only to this app's GcmIntentService.
        ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        // The wake lock stays held until the service completes the wakeful intent.
        startWakefulService(context, intent.setComponent(comp));
        // Marks the ordered broadcast as handled.
        setResultCode(Activity.RESULT_OK);
    }
}
