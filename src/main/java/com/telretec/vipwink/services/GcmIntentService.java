/*
 * Turns a push message's extras into a system notification that opens WinkActivity_ with the
 * account, wink and table index, on the IntentService worker thread. onHandleIntent reads the
 * extras and hands them to sendNotification. It then releases the wake lock through
 * GcmExternalReceiver.completeWakefulIntent, whether or not a notification was posted. Every
 * notification shares NOTIFICATION_ID, so a newer message replaces the one already shown.
 */
package com.telretec.vipwink.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.telretec.vipwink.R;
import com.telretec.vipwink.ui.activities.phone.WinkActivity_;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class GcmIntentService extends IntentService {

  private static String TAG = "GcmIntentService";

  public static final int NOTIFICATION_ID = 1;
  private NotificationManager mNotificationManager;
  NotificationCompat.Builder builder;


  public GcmIntentService() {
    super("GcmIntentService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {

    Bundle extras = intent.getExtras();
    // Empty extras skip the notification but still reach the wake lock release below.
    if (!extras.isEmpty()) {
      String accountId = extras.getString("accountId");
      String winkId = extras.getString("winkId");
      String tableIndex = extras.getString("tableIndex");
      String message = extras.getString("message");
      // The badge extra becomes the count shown on the notification.
      String messageCount = extras.getString("badge");
      sendNotification(accountId, winkId, tableIndex, message, messageCount);
      Log.i(TAG, "Received: " + extras.toString());
    }
    // Release the wake lock provided by the WakefulBroadcastReceiver.
    GcmExternalReceiver.completeWakefulIntent(intent);
  }

  /**
   * Put the message into a notification and post it.
   */

  private void sendNotification(String accountIdParam, String winkId, String tableIndex, String message, String messageCount) {


    // Both accountId and winkId must be non-empty; if either is missing, nothing is posted.
    if (!StringUtils.isEmpty(accountIdParam) && !StringUtils.isEmpty(winkId)) {
      long accountId = 0;
      // A non-numeric id such as "abc" leaves accountId at 0 instead of throwing. isNumeric also
      // rejects signs, so "-5" gives 0.
      if (StringUtils.isNumeric(accountIdParam)) {
        accountId = new Long(accountIdParam);
      }

      int numberOfMessages = 0;
      // A missing or non-numeric badge, for example null or "3a", gives a count of 0.
      if (StringUtils.isNumeric(messageCount)) {
        numberOfMessages = Integer.valueOf(messageCount);
      }

      mNotificationManager = (NotificationManager)
        this.getSystemService(Context.NOTIFICATION_SERVICE);

      TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

      Intent intent = new Intent(this, WinkActivity_.class);
      intent.putExtra("tableIndex", tableIndex);
      intent.putExtra("accountId", accountId);
      intent.putExtra("winkId", winkId);

      stackBuilder.addParentStack(WinkActivity_.class);
      stackBuilder.addNextIntent(intent);


      // A random request code makes this PendingIntent distinct from earlier ones, so
      // FLAG_UPDATE_CURRENT does not overwrite the extras of a notification that is still pending.
      PendingIntent contentIntent = PendingIntent.getActivity(this, UUID.randomUUID().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

      NotificationCompat.Builder mBuilder =
        new NotificationCompat.Builder(this)
          .setNumber(numberOfMessages)
          .setSmallIcon(R.drawable.icon)
          .setContentTitle("Wink Notification")
          .setStyle(new NotificationCompat.BigTextStyle()
            .bigText(message))
          .setContentText(message);

      mBuilder.setContentIntent(contentIntent);
      // The notification is dismissed once the user taps it.
      mBuilder.setAutoCancel(true);
      mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
  }
}
