/*
 * Dialog that lets the user report a list item as inappropriate or cancel. onCreate reads the item
 * and a type string from the "BaseListItem" and "Type" arguments. onAttach resolves the target
 * fragment as the listener, and onDetach clears it. The inappropriate button hands both values to
 * the listener's reportOffense, and cancel dismisses. The caller must set the arguments and a
 * target fragment before showing the dialog.
 */
package com.telretec.vipwink.ui.fragments;

import android.app.Activity;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.telretec.vipwink.R;
import com.telretec.vipwink.ui.listitems.BaseListItem;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@EFragment(R.layout.fragment_moreoptions_dialog)
public class MoreOptionsDialogFragment extends SherlockDialogFragment {

    private static final Logger log = LoggerFactory.getLogger(MoreOptionsDialogFragment.class);

    public BaseListItem baseListItem;
    private MoreOptionsDialogListener mListener;
    public String type;

    /* The target fragment of this dialog fragment must
     * implement this interface in order to receive event callbacks. */
    public interface MoreOptionsDialogListener {
        void reportOffense(BaseListItem baseListItem, String type);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // A dialog created without arguments throws NullPointerException here.
        baseListItem = (BaseListItem) getArguments().getSerializable("BaseListItem");
        type = getArguments().getString("Type");
    }

    @Override
    public void onAttach(final Activity activity){
        super.onAttach(activity);
        try {
            // A null target fragment passes this cast, leaving mListener null, so a later
            // inappropriate click throws NullPointerException.
            mListener = (MoreOptionsDialogListener) getTargetFragment();
        } catch (final ClassCastException e){
            throw new ClassCastException(getTargetFragment().toString() + " must implement listeners!");
        }
    }

    @Override
    public void onDetach(){
        super.onDetach();
        // Cleared so the dialog holds no reference to the target fragment after detaching.
        mListener = null;
    }

    @Click(R.id.btn_inappropriate)
    protected void inappropriate(){
        // The dialog is not dismissed here; closing it after a report is left to the listener.
        mListener.reportOffense(baseListItem, type);

    }

    @Click(R.id.btn_cancel)
    protected void cancel(){
        this.dismiss();
    }
}
