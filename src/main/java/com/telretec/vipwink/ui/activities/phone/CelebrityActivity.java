/*
 * Hosts the account list in the single-column container and carries the user's choice onward. A
 * tap in the list reaches onItemSelected, which keeps the item as profileItem and opens
 * ProfileActivity_ for that account id. The fragments read back the filter extra and the last
 * chosen AccountItem through the interface getters, and show and hide run the progress dialog on
 * the UI thread. profileItem survives recreation through the instance bundle, and a new intent
 * refreshes the list already shown instead of building another.
 */
package com.telretec.vipwink.ui.activities.phone;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.telretec.vipwink.R;
import com.telretec.vipwink.ui.AbstractRestActivity;
import com.telretec.vipwink.ui.fragments.AbstractFragment;
import com.telretec.vipwink.ui.fragments.AbstractListFragment;
import com.telretec.vipwink.ui.fragments.AccountDetailFragment;
import com.telretec.vipwink.ui.fragments.AccountsFragment;
import com.telretec.vipwink.ui.fragments.AccountsFragment_;
import com.telretec.vipwink.ui.fragments.SlidingMenuFragment;
import com.telretec.vipwink.ui.listitems.AccountItem;
import com.telretec.vipwink.ui.listitems.BaseListItem;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;

@EActivity(R.layout.main)
public class CelebrityActivity extends AbstractRestActivity implements AbstractFragment.ProgressDialog, AbstractListFragment.OnItemClickListener,
        AccountsFragment.FragmentActivityInterface, AccountDetailFragment.FragmentActivityInterface, SlidingMenuFragment.FragmentActivityInterface {

    /**
     * Last account item chosen in the list; null until a selection or a restore, and handed to
     * fragments by getAccountItem.
     */
    private AccountItem profileItem;

    /**
     * Filter text from the launching intent, returned unchanged by getFilterText.
     */
    @Extra
    protected String filter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, true, true);

        Fragment accountsFragment = getSupportFragmentManager().findFragmentById(R.id.single_column_container);
        // After a configuration change the fragment manager has already restored the list
        // fragment, so a new one is made only when the container is empty and the restored one
        // keeps its state.
        if (accountsFragment == null)
        {
            accountsFragment = new AccountsFragment_();
            attachFragment(R.id.single_column_container, accountsFragment, false);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Storing the intent first makes later getIntent calls, and the filter extra read from it,
        // reflect the new intent rather than the one that first started the activity.
        setIntent(intent);
        super.onNewIntent(intent);

        menuDrawer.closeMenu();

        // onResume event calls update screen
        Fragment accountsFragment = getSupportFragmentManager().findFragmentById(R.id.single_column_container);
        if (accountsFragment != null) {
            // Calling it directly applies the new intent to the fragment already shown; with an
            // empty container nothing is refreshed.
            accountsFragment.onResume();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unbindDrawables(findViewById(android.R.id.content));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item goes into the bundle as a Serializable and comes back under the same key in
        // onRestoreInstanceState.
        outState.putSerializable("accountItem", profileItem);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The cast holds because only an AccountItem, or nothing, is stored under this key.
        profileItem = (AccountItem) savedInstanceState.get("accountItem");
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
    public void onItemSelected(BaseListItem baseListItem) {
        // The cast assumes the list delivers only AccountItem entries; the item is kept so
        // getAccountItem can hand it out later.
        profileItem = (AccountItem) baseListItem;
        Long id = baseListItem.getId();
        ProfileActivity_.intent(CelebrityActivity.this)
                .accountId(id)
                .start();
    }

    @Override
    public void logout() {

    }

    @Override
    public String getFilterText() {
        return filter;
    }

    @Override
    public AccountItem getAccountItem() {
        return profileItem;
    }
}
