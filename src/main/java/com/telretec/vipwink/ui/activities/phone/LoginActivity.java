/*
 * Shows the login fragment full screen with the action bar hidden, and passes the launching
 * intent's extras to it through the interface getters: the wink id, the table index and the
 * account id. The fragment is created only when the container is empty, so a recreated activity
 * keeps the one the fragment manager restored, and show and hide run the progress dialog on the UI
 * thread.
 */
package com.telretec.vipwink.ui.activities.phone;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.view.Window;
import com.telretec.vipwink.R;
import com.telretec.vipwink.ui.AbstractRestActivityNoBaseActivity;
import com.telretec.vipwink.ui.fragments.AbstractFragment;
import com.telretec.vipwink.ui.fragments.LoginFragment;
import com.telretec.vipwink.ui.fragments.LoginFragment_;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;

@EActivity(R.layout.main)
public class LoginActivity extends AbstractRestActivityNoBaseActivity implements AbstractFragment.ProgressDialog,
                         LoginFragment.FragmentActivityInterface {

    /**
     * Extras from the launching intent, returned unchanged by the getters below.
     */
    @Extra
    String tableIndex;
    @Extra
    String winkId;
    @Extra
    long accountId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_ACTION_BAR);

        // The login screen is shown without an action bar.
        getSupportActionBar().hide();

        Fragment loginFragment = getSupportFragmentManager().findFragmentById(R.id.single_column_container);
        if (loginFragment == null)
        {
            Fragment newLoginFragment = new LoginFragment_();

            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            trans.replace(R.id.single_column_container, newLoginFragment);
            // commitAllowingStateLoss lets this first attach go through even if the state was
            // already saved.
            trans.commitAllowingStateLoss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    @UiThread
    public void show(String message) {
        showProgressDialog(message);
    }

    @Override
    @UiThread
    public void hide() {
        dismissProgressDialog();
    }

    @Override
    public String getWinkId() {
        return winkId;
    }

    @Override
    public String getTableIndex() {
        return tableIndex;
    }

    @Override
    public long getAccountId() {
        return accountId;
    }
}
