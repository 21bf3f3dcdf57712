/*
 * Sets up the signed-in screens: the left overlay menu drawer holding the sliding menu fragment,
 * an optional action-bar search, and GCM registration. Subclasses call the three-argument
 * onCreate, which must run before onCreateOptionsMenu reads searchEnabled. Registration runs in
 * the background: it gets a GCM id, posts it with the auth interceptor installed, and stores it
 * only once the server accepts it.
 */
package com.telretec.vipwink.ui;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.telretec.vipwink.R;
import com.telretec.vipwink.VipWinkAuthStore;
import com.telretec.vipwink.VipWinkRestInterceptor;
import com.telretec.vipwink.api.DeviceTokenRestClient;
import com.telretec.vipwink.resources.DeviceTokenResource;
import com.telretec.vipwink.services.GcmUtilService;
import com.telretec.vipwink.ui.fragments.SlidingMenuFragment_;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.rest.RestService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the signed-in screens: the menu drawer with the sliding menu, the action-bar search and
 * the GCM registration.
 */
@EActivity
public abstract class AbstractRestActivity extends AbstractBaseActivity {
    private static final Logger log = LoggerFactory.getLogger(AbstractRestActivity.class);

    /**
     * Null when the drawer is disabled; the home button checks for that.
     */
    protected MenuDrawer menuDrawer;

    private boolean searchEnabled;

    @Bean
    protected GcmUtilService gcmUtilService;

    @Bean
    protected VipWinkAuthStore authStore;

    @Bean
    protected VipWinkRestInterceptor restInterceptor;

    @RestService
    protected DeviceTokenRestClient deviceTokenRestClient;

    /**
     * An overload, not an override: a subclass must call it from its own onCreate to get the
     * drawer, search and registration.
     */
    public void onCreate(Bundle savedInstanceState, boolean menuDrawerEnabled, boolean searchEnabled) {
        super.onCreate(savedInstanceState);
        this.searchEnabled = searchEnabled;
        if (menuDrawerEnabled) {
            // MENU_DRAG_WINDOW wraps the window, so the content view set after this stays inside
            // the drawer.
            menuDrawer = MenuDrawer.attach(this, MenuDrawer.Type.OVERLAY, Position.LEFT, MenuDrawer.MENU_DRAG_WINDOW);
            menuDrawer.setMenuView(R.layout.menu_frame);
            // After a restart the fragment manager restores the menu fragment itself, so adding
            // another would duplicate it.
            if (getSupportFragmentManager().findFragmentById(R.id.menu_frame) == null) {
                getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, new SlidingMenuFragment_()).commit();
            }
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        registerGcm();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (searchEnabled) {
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
            // The searchable configuration is looked up for this activity's own component.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            // COLLAPSE_ACTION_VIEW keeps the item as an icon until it is tapped and expands it
            // into the search field.
            menu.add(Menu.NONE, R.id.search, Menu.NONE, android.R.string.search_go)
                    .setIcon(android.R.drawable.ic_menu_search)
                    .setActionView(searchView)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home toggles the drawer only when there is one; otherwise the base class handles it.
        if (item.getItemId() == android.R.id.home && menuDrawer != null) {
            menuDrawer.toggleMenu();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A signed-in screen registers with GCM once per app version, when Play services are there.
     */
    protected void registerGcm() {
        // Needs a signed-in account, available Play services and no stored registration id; when
        // any of these fails, nothing is registered.
        if (authStore.getAccountId() != null && gcmUtilService.checkPlayServices(this)
                && gcmUtilService.getRegistrationId().isEmpty()) {
            registerInBackground();
        }
    }

    /**
     * AndroidAnnotations runs this off the main thread, since GCM registration and the server call
     * block.
     */
    @Background(id = "gcmRegistration")
    protected void registerInBackground() {
        try {
            String registrationId = GoogleCloudMessaging.getInstance(this).register(getString(R.string.gcm_sender_id));
            // The interceptor goes on before create, so the request carries the device and
            // basic-auth headers; repeated calls add nothing.
            restInterceptor.configureRestTemplate(deviceTokenRestClient.getRestTemplate());
            DeviceTokenResource deviceToken = new DeviceTokenResource();
            deviceToken.setRegistrationId(registrationId);
            deviceTokenRestClient.create(deviceToken);
            // The id is stored only after the server accepted it, so a failure leaves none and a
            // later signed-in screen tries again.
            gcmUtilService.storeRegistrationId(registrationId);
        } catch (Exception e) {
            // Failures are only logged; the user sees nothing.
            log.error("GCM registration failed", e);
        }
    }
}
