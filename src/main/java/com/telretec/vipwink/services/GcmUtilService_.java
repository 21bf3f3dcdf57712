/*
 * Provides a single process-wide GcmUtilService built on the application context. It sets the
 * preferences and context before calling afterInjection, and runs showErrorDialog on the main
 * thread.
 */
package com.telretec.vipwink.services;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.telretec.vipwink.VipWinkSharedPreferences_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class GcmUtilService_ extends GcmUtilService {
  private Context context_;
    private Handler handler_ = new Handler(Looper.getMainLooper());
  private static GcmUtilService_ instance_;

  private GcmUtilService_(Context context) {
    context_ = context;
  }

  /**
   * The first call creates and initializes the instance; later calls return that instance and
   * ignore their context argument.
   */
  public static GcmUtilService_ getInstance_(Context context) {
    if (instance_ == null) {
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
      // The application context is kept rather than the caller's, so the singleton does not hold
      // on to an activity.
      instance_ = new GcmUtilService_(context.getApplicationContext());
      instance_.init_();
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }
    return instance_;
  }

  private void init_() {
    // Both fields are set before afterInjection, which reads package info through context.
    vipWinkSharedPreferences = new VipWinkSharedPreferences_(context_);
    context = context_;
    afterInjection();
  }

    @Override
  public void showErrorDialog(final int resultCode, final Activity activity) {
    // Posting to the main-looper handler runs the base method later on the UI thread, so the
    // caller returns at once.
    handler_.post(new Runnable() {
      @Override
      public void run() {
          GcmUtilService_.super.showErrorDialog(resultCode, activity);
      }
    });
  }

}
