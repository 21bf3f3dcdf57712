/*
 * Base fragment that gives subclasses the host activity, a progress callback the host must
 * implement, a Gson instance and main-thread toasts. onAttach captures the host and fails fast if
 * it lacks ProgressDialog; onCreate creates the Gson instance, so it is null before that; onDetach
 * drops the callback. showErrorToast puts the HTTP status code in front of the message, and
 * unbindDrawables releases a view tree.
 */
package com.telretec.vipwink.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;
import com.google.gson.Gson;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.HttpStatusCodeException;

public class AbstractFragment extends SherlockFragment {
    private static final Logger log = LoggerFactory.getLogger(AbstractFragment.class);

    protected Activity context;
    protected AQuery aQuery;
    protected ProgressDialog progressDialog;
    protected Gson gson;

    /**
     * Main-looper handler, so background work can request toasts safely from any thread.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    public interface ProgressDialog {
        void show(String message);

        void hide();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = getActivity();
        try {
            // The cast fails at attach time rather than at the first progress call, and the error
            // names the host.
            progressDialog = (ProgressDialog) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement ProgressDialog");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Create Json Converter
        gson = new Gson();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the callback so the fragment keeps no reference to the activity's progress
        // handling after detaching.
        progressDialog = null;
    }

    public void showToast(final String message, final boolean longer) {
        handler_.post(new Runnable() {
            @Override
            public void run() {
                // No toast is shown if the fragment was never attached.
                if (context != null) {
                    if (longer) {
                        Toast.makeText(context, message,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(context, message,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    public void showErrorToast(Exception e) {
        String errorMessage = "";
        // Example: an HTTP 500 error gives "500: " followed by the message; any other exception
        // shows its bare message.
        if (e instanceof HttpStatusCodeException) {
            HttpStatusCodeException exception = (HttpStatusCodeException) e;
            errorMessage = exception.getStatusCode() + ": " + e.getMessage();
        } else {
            errorMessage = e.getMessage();
        }
        showToast(errorMessage, true);
    }

    /**
     * Clears background callbacks recursively, then removes each group's children after visiting
     * them.
     */
    protected void unbindDrawables(View view) {

        if (view != null) {
            if (view.getBackground() != null)
                view.getBackground().setCallback(null);
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                ((ViewGroup) view).removeAllViews();
            }
        }
    }
}
