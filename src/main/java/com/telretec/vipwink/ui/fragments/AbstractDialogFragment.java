/*
 * Base dialog fragment that gives subclasses the host activity, a progress callback the host must
 * implement, and main-thread toasts. onAttach captures the host and fails fast if it lacks the
 * interface; onDetach drops the callback. showErrorToast puts the HTTP status code in front of the
 * message, and unbindDrawables releases a view tree.
 */
package com.telretec.vipwink.ui.fragments;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.androidquery.AQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.HttpStatusCodeException;

public class AbstractDialogFragment extends SherlockDialogFragment {
    private static final Logger log = LoggerFactory.getLogger(AbstractDialogFragment.class);

    protected Activity context;
    protected AQuery aQuery;
    protected ProgressDialog progressDialog;
    /**
     * Bound to the main looper, so showToast may be called from any thread.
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
            // A host without this nested interface fails here, and the exception is rethrown with
            // a message naming the host.
            progressDialog = (ProgressDialog) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement ProgressDialog");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        progressDialog = null;
    }

    public void showToast(final String message, final boolean longer) {
        handler_.post(new Runnable() {
            @Override
            public void run() {
                // context is set only in onAttach, so a fragment that was never attached shows no
                // toast.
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
        // Example: a 404 response gives "404: " followed by the exception message.
        if (e instanceof HttpStatusCodeException) {
            HttpStatusCodeException exception = (HttpStatusCodeException) e;
            errorMessage = exception.getStatusCode() + ": " + e.getMessage();
        } else {
            errorMessage = e.getMessage();
        }
        showToast(errorMessage, true);
    }

    /**
     * Depth first, clears every background's callback, then empties each ViewGroup after its
     * children are handled, so drawables no longer point back into the view tree.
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
