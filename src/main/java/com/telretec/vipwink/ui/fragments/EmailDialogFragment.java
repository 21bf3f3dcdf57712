/*
 * Collects and validates an email address in a dialog, then reports to the fragment that opened
 * it. That fragment, set as the target, must implement EmailDialogListener: a valid address is
 * saved and the purchase dialog is requested before this dialog closes, and an invalid one
 * triggers showError while the dialog stays open.
 */
package com.telretec.vipwink.ui.fragments;

import android.app.Activity;
import android.util.Patterns;
import android.widget.EditText;

import com.telretec.vipwink.R;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

/**
 * Asks for the email address that following needs; the target fragment saves it and goes on to
 * the purchase.
 */
@EFragment(R.layout.fragment_email_dialog)
public class EmailDialogFragment extends AbstractDialogFragment {

    /* The target fragment of this dialog fragment must implement this interface. */
    public interface EmailDialogListener {
        void saveEmail(String email);

        void showPurchaseDialog();

        void showError();
    }

    @ViewById(R.id.email)
    protected EditText email;

    private EmailDialogListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The listener is the target fragment, not the host activity, so the opener must call
            // setTargetFragment before showing this.
            listener = (EmailDialogListener) getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException(getTargetFragment() + " must implement EmailDialogListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Released on detach so that the target fragment is not held.
        listener = null;
    }

    @Click(R.id.btn_ok)
    protected void ok() {
        // Trimmed first, so an address typed with surrounding spaces still matches.
        String address = email.getText().toString().trim();
        if (Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
            listener.saveEmail(address);
            // Saved before the purchase dialog is requested, so it can rely on the address.
            listener.showPurchaseDialog();
            dismiss();
        } else {
            listener.showError();
        }
    }

    @Click(R.id.btn_cancel)
    protected void cancel() {
        dismiss();
    }
}
