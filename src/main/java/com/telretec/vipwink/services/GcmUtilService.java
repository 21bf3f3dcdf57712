/*
 * Stores the push registration id in shared preferences, tied to the app version code it was saved
 * under, and checks that Google Play Services is available. afterInjection must run first, because
 * it loads the packageInfo that getAppVersion reads. storeRegistrationId saves the id and the
 * current version together, so getRegistrationId can compare them later.
 */
package com.telretec.vipwink.services;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.telretec.vipwink.VipWinkSharedPreferences_;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@EBean(scope = EBean.Scope.Singleton)
public class GcmUtilService {
  private static final Logger log = LoggerFactory.getLogger(GcmUtilService.class);
  private static Logger logger = LoggerFactory.getLogger(GcmUtilService.class);

  @RootContext
  Context context;
  PackageInfo packageInfo;
  @Pref
  VipWinkSharedPreferences_ vipWinkSharedPreferences;

  private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

  @AfterInject
  public void afterInjection() {
    try {
      packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      logger.info("Package manager found! Current version: {}", packageInfo.versionCode);
    } catch (Exception x) {
      logger.error("Error: {}", x.getMessage(), x);
    }
  }

  public int getAppVersion() {
    return packageInfo.versionCode;
  }

  /**
   * Callers get the same empty string for a missing id as for an outdated one. For example, an id
   * stored at version 3 is returned as "" once the app is at version 4.
   */
  public String getRegistrationId() {
    String regId = vipWinkSharedPreferences.gcmRegistrationId().get();

    if (StringUtils.isEmpty(regId)) {
      return "";
    }

    // A registration ID stored by a different app version is discarded.
    int registeredVersion = vipWinkSharedPreferences.appVersion().get();
    int currentVersion = getAppVersion();
    if (registeredVersion != currentVersion) {
      return "";
    }

    return regId;
  }

  public void storeRegistrationId(String regId) {
    int appVersion = getAppVersion();

    // The version and the id go through one editor and one apply, so they are saved together.
    vipWinkSharedPreferences.edit()
      .appVersion().put(appVersion)
      .gcmRegistrationId().put(regId)
      .apply();
  }

  /**
   * Returns true only when Play Services reports SUCCESS. A recoverable error goes to
   * showErrorDialog and any other error finishes the given activity; both cases return false.
   */
  public boolean checkPlayServices(Activity activity) {
    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

    if (resultCode != ConnectionResult.SUCCESS) {
      if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
        showErrorDialog(resultCode, activity);
      } else {
        activity.finish();
      }
      return false;
    }
    return true;
  }

  @UiThread
  protected void showErrorDialog(int resultCode, Activity activity) {
    // Logs the error description for resultCode; no dialog is shown.
    log.warn("Google Play Services failed to start GCM will not function" + GooglePlayServicesUtil.getErrorString(resultCode));
  }
}
