/*
 * Buys a subscription and hands it to the host activity so that it can follow a celebrity. Tapping
 * a product opens a Google account picker, whose result leads to a Play billing purchase screen; a
 * completed purchase is parsed, then a background task sends the server an offline authorization
 * code and fetches an ID token. The host activity implements PurchaseDialogListener and must
 * forward results here: code 6000 to onActivityResult and code 4000 to handleActivityResult. State
 * gathered along the way (product, account name, purchase JSON) lives in fields, and the billing
 * service is bound on attach and unbound on detach.
 */
package com.telretec.vipwink.ui.fragments;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.telretec.vipwink.R;
import com.telretec.vipwink.VipWinkAuthStore;
import com.telretec.vipwink.VipWinkRestInterceptor;
import com.telretec.vipwink.api.AccountRestClient;
import com.telretec.vipwink.resources.AuthorizationCodeResource;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.rest.RestService;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Buys the subscription that following a celebrity needs: Google account, in-app purchase, then
 * the server's offline access. Its activities are started from the host activity, which routes the
 * results back here by request code.
 */
@EFragment(R.layout.fragment_purchase_dialog)
public class PurchaseDialogFragment extends AbstractDialogFragment {
    private static final Logger log = LoggerFactory.getLogger(PurchaseDialogFragment.class);

    /**
     * Request codes the host activity uses to send each result back to the right method.
     */
    private static final int IN_APP_PURCHASE_REQUEST = 4000;
    private static final int IN_APP_PURCHASE_AUTH_REQUEST_CODE = 5000;
    private static final int IN_APP_PURCHASE_ACCOUNT_REQUEST_CODE = 6000;
    private static final int BILLING_API_VERSION = 3;
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final String SERVER_CLIENT_ID = "vipwink-server.apps.googleusercontent.com";
    /**
     * Asks Google for a one-time authorization code that the server client exchanges for offline
     * access to the Play publisher API.
     */
    private static final String SERVER_SCOPE = "oauth2:server:client_id:" + SERVER_CLIENT_ID
            + ":api_scope:https://www.googleapis.com/auth/androidpublisher";
    /**
     * An ID token whose audience is the same server client.
     */
    private static final String ID_TOKEN_SCOPE = "audience:server:client_id:" + SERVER_CLIENT_ID;

    public interface PurchaseDialogListener {
        void followService(long purchaseTime, String packageName, String productId, String purchaseToken, String idToken);
    }

    @ViewById(R.id.productList)
    protected ListView productList;

    @RestService
    protected AccountRestClient accountRestClient;

    @Bean
    protected VipWinkAuthStore vipWinkAuthStore;

    @Bean
    protected VipWinkRestInterceptor vipWinkRestInterceptor;

    /**
     * Filled step by step: productId by the list click, accountName by the picker result, purchase
     * by the purchase result.
     */
    private PurchaseDialogListener listener;
    private IInAppBillingService billingService;
    private String productId;
    private String accountName;
    private JSONObject purchase;

    /**
     * The billing service arrives asynchronously after binding, and is null until then or after a
     * disconnect.
     */
    private final ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (PurchaseDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement PurchaseDialogListener");
        }
        Intent billingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Restricting the intent to the Play Store package makes it explicit, as newer Android
        // versions require when binding a service.
        billingIntent.setPackage("com.android.vending");
        // Bound through the application context; onDetach unbinds through the application context
        // as well.
        activity.getApplicationContext().bindService(billingIntent, billingConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        context.getApplicationContext().unbindService(billingConnection);
        listener = null;
    }

    @AfterInject
    protected void afterInject() {
        // Runs before any call, so the authorization code request carries the signed-in user's
        // credentials.
        vipWinkRestInterceptor.configureRestTemplate(accountRestClient.getRestTemplate());
    }

    @AfterViews
    @SuppressWarnings("unchecked")
    protected void afterViews() {
        // A missing product list shows an empty list, so nothing can be bought.
        ArrayList<String> productIds = (ArrayList<String>) getArguments().getSerializable("inAppSubscriptions");
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,
                productIds != null ? productIds : new ArrayList<String>());
        productList.setAdapter(adapter);
        productList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                productId = adapter.getItem(position);
                chooseAccount();
            }
        });
    }

    @Click(R.id.btn_cancel)
    protected void cancel() {
        dismiss();
    }

    protected void chooseAccount() {
        // The picker offers only Google accounts and may skip its prompt when there is a single
        // one.
        Intent intent = AccountPicker.newChooseAccountIntent(null, null,
                new String[]{GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE}, false, null, null, null, null);
        context.startActivityForResult(intent, IN_APP_PURCHASE_ACCOUNT_REQUEST_CODE);
    }

    /**
     * The chosen Google account pays; the host activity hands the result on with code 6000.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes, a cancel and a missing intent are all ignored, so the dialog stays
        // open.
        if (requestCode == IN_APP_PURCHASE_ACCOUNT_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            buy();
        }
    }

    protected void buy() {
        try {
            // In billing API version 3 the last argument is the developer payload, so the account
            // name travels with the subscription purchase.
            Bundle buyIntentBundle = billingService.getBuyIntent(BILLING_API_VERSION, context.getPackageName(),
                    productId, "subs", accountName);
            if (buyIntentBundle.getInt("RESPONSE_CODE") != BILLING_RESPONSE_RESULT_OK) {
                notPurchased();
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            context.startIntentSenderForResult(pendingIntent.getIntentSender(), IN_APP_PURCHASE_REQUEST,
                    new Intent(), 0, 0, 0);
        } catch (Exception e) {
            log.error("in-app purchase failed", e);
            showErrorToast(e);
        }
    }

    private void notPurchased() {
        showToast(getResources().getString(R.string.purchase_not_completed), true);
        dismiss();
    }

    /**
     * The purchase screen's result (code 4000): a paid purchase goes on to the server's access.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != IN_APP_PURCHASE_REQUEST) {
            return;
        }
        // A cancelled purchase gives a result other than RESULT_OK; an OK result without
        // RESPONSE_CODE reads as -1, not 0; both end in notPurchased.
        if (resultCode != Activity.RESULT_OK || data == null || data.getIntExtra("RESPONSE_CODE", -1) != BILLING_RESPONSE_RESULT_OK) {
            notPurchased();
            return;
        }
        try {
            // JSON that is missing or unreadable throws, and so ends in notPurchased instead of
            // reaching the server.
            purchase = new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA"));
            googleAuthorizationCodeService();
        } catch (Exception e) {
            log.error("unreadable purchase", e);
            notPurchased();
        }
    }

    /**
     * Sends the server an authorization code for offline access, then follows with the purchase
     * and an id token. The first time, Google asks the user for the grant (code 5000).
     */
    @Background(id = "googleAuthorizationCode")
    public void googleAuthorizationCodeService() {
        // The order matters: the server receives the authorization code before the follow is
        // requested with the purchase and ID token.
        try {
            progressDialog.show(getResources().getString(R.string.purchase_verification_progress));
            String code = GoogleAuthUtil.getToken(context, accountName, SERVER_SCOPE);
            AuthorizationCodeResource authorizationCode = new AuthorizationCodeResource();
            authorizationCode.setAuthorizationCode(code);
            accountRestClient.authorizationCode(authorizationCode, vipWinkAuthStore.getAccountId());
            String idToken = GoogleAuthUtil.getToken(context, accountName, ID_TOKEN_SCOPE);
            follow(idToken);
        } catch (UserRecoverableAuthException e) {
            // The first time, the exception carries Google's consent screen, which is started with
            // code 5000 and skips the follow.
            askForServerAccess(e.getIntent());
        } catch (Exception e) {
            log.error("purchase verification failed", e);
            showErrorToast(e);
        } finally {
            // Runs on every path, including the consent one and the one where follow has just been
            // posted.
            if (progressDialog != null) {
                progressDialog.hide();
            }
        }
    }

    @UiThread
    protected void askForServerAccess(Intent grant) {
        context.startActivityForResult(grant, IN_APP_PURCHASE_AUTH_REQUEST_CODE);
    }

    @UiThread
    protected void follow(String idToken) {
        // Missing purchase fields read as 0 or an empty string instead of throwing.
        listener.followService(purchase.optLong("purchaseTime"), purchase.optString("packageName"),
                purchase.optString("productId"), purchase.optString("purchaseToken"), idToken);
        dismiss();
    }
}
