/*
 * Signs the user out as soon as it is created, then replaces the whole task with the login screen
 * and closes itself, so it shows nothing of its own. The progress-dialog callbacks post to the UI
 * thread for fragments that report work through them.
 */
package com.telretec.vipwink.ui.activities.phone;

import android.content.Intent;
import android.os.Bundle;

import com.telretec.vipwink.R;
import com.telretec.vipwink.VipWinkAuthStore;
import com.telretec.vipwink.ui.AbstractRestActivityNoBaseActivity;
import com.telretec.vipwink.ui.fragments.AbstractFragment;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;

@EActivity(R.layout.main)
public class LogoutActivity extends AbstractRestActivityNoBaseActivity implements AbstractFragment.ProgressDialog {

    @Bean
    protected VipWinkAuthStore vipWinkAuthStore;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        vipWinkAuthStore.logout();
        showToast("Logged out", true);
        Intent intent = new Intent(this, LoginActivity_.class);
        // Clearing the task with a new task drops every earlier screen, so pressing Back on the
        // login screen cannot return to a signed-in activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @UiThread
    @Override
    public void show(String message) {
        showProgressDialog(message);
    }

    @UiThread
    @Override
    public void hide() {
        dismissProgressDialog();
    }
}
