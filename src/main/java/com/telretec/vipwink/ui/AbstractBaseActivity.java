/*
 * Gives every screen shared helpers for thread-safe toasts, one reusable blocking progress dialog,
 * fragment replacement, and lazily created analytics trackers. The progress dialog lives from its
 * first show until onDestroy dismisses it. Fragment commits allow state loss, so they can run
 * after the activity has saved its state.
 */
package com.telretec.vipwink.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.telretec.vipwink.ui.activities.phone.LoginActivity_;
import com.telretec.vipwink.utils.TrackerName;

import java.util.HashMap;
import java.util.Map;

import org.springframework.web.client.HttpStatusCodeException;

/**
 * Base of every screen: toasts, the progress dialog, fragment swaps and the analytics trackers.
 */
public abstract class AbstractBaseActivity extends SherlockFragmentActivity {

    /**
     * Set in onCreate and null before it.
     */
    protected Activity context;

    private ProgressDialog progressDialog;

    /**
     * Caches one Tracker per TrackerName, filled on first request.
     */
    private final Map<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
    }

    @Override
    public void onDestroy() {
        // Dismissed before super.onDestroy, since a dialog still showing when its activity is
        // destroyed leaks its window.
        dismissProgressDialog();
        super.onDestroy();
    }

    public void showToast(final String message, final boolean longer) {
        // Posted to the main thread so that background tasks can toast too.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AbstractBaseActivity.this, message, longer ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void showErrorToast(Exception e) {
        if (e instanceof HttpStatusCodeException) {
            // An HTTP error shows the status, a colon and the message, for example a 404 with its
            // message text.
            showToast(((HttpStatusCodeException) e).getStatusCode() + ": " + e.getMessage(), true);
        } else {
            showToast(e.getMessage(), true);
        }
    }

    public void showProgressDialog(String message) {
        // A dialog shown for a finishing activity can fail for want of a valid window, so the call
        // is dropped.
        if (isFinishing()) {
            return;
        }
        // A single dialog is created once and reused with each new message; it is not cancelable,
        // so Back cannot dismiss it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void attachFragment(int containerId, Fragment fragment, boolean addToBackStack) {
        // A null tag leaves both the fragment and its back-stack entry unnamed.
        attachFragment(containerId, null, fragment, addToBackStack);
    }

    /**
     * Replaces the container's fragment; the back stack entry is named by the tag.
     */
    public void attachFragment(int containerId, String tag, Fragment fragment, boolean addToBackStack) {
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        trans.replace(containerId, fragment, tag);
        if (addToBackStack) {
            trans.addToBackStack(tag);
        }
        // Unlike commit, this does not throw after onSaveInstanceState; the change can be lost if
        // the activity is then restored.
        trans.commitAllowingStateLoss();
    }

    public void removeFragment(int containerId, Fragment fragment) {
        getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
    }

    /**
     * Synchronized so that two threads asking for the same name still get one tracker; the enum
     * constant's name is passed to newTracker.
     */
    public synchronized Tracker getTracker(TrackerName trackerName) {
        if (!trackers.containsKey(trackerName)) {
            trackers.put(trackerName, GoogleAnalytics.getInstance(this).newTracker(trackerName.name()));
        }
        return trackers.get(trackerName);
    }

    /**
     * Sign-in in a task of its own, so Back cannot return to a signed-in screen.
     */
    public void navigateToLogin(Context context) {
        Intent intent = new Intent(context, LoginActivity_.class);
        // NEW_TASK with CLEAR_TASK finishes every activity in the current task before sign-in
        // starts.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Walks the tree depth-first, clearing each background's callback so the drawable no longer
     * holds its view, then empties each group after its children are done.
     */
    protected void unbindDrawables(View view) {
        if (view != null) {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                ((ViewGroup) view).removeAllViews();
            }
        }
    }
}
