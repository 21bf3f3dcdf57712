/*
 * Signs the user in through Twitter OAuth and then against the app's account REST service, signing
 * them up when that service answers 511 (NETWORK_AUTHENTICATION_REQUIRED). afterInject sets up the
 * REST template and, if a Twitter id is already stored, logs in at once. Otherwise the button
 * starts OAuth, and its callback chain (settings lookup, then user lookup) builds accountResource
 * before calling login. login and signUp run as cancellable background tasks that call each other,
 * and a successful login opens WinkActivity_ with the wink context the host activity supplied in
 * onAttach.
 */
package com.telretec.vipwink.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageButton;

import com.androidquery.AQuery;
import com.androidquery.auth.TwitterHandle;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.telretec.vipwink.R;
import com.telretec.vipwink.VipWinkAuthStore;
import com.telretec.vipwink.VipWinkRestInterceptor;
import com.telretec.vipwink.api.AccountRestClient;
import com.telretec.vipwink.resources.AccountResource;
import com.telretec.vipwink.resources.TwitterUserResource;
import com.telretec.vipwink.ui.activities.phone.LoginActivity_;
import com.telretec.vipwink.ui.activities.phone.WinkActivity_;
import com.telretec.vipwink.utils.AppTrackerName;
import com.telretec.vipwink.utils.TrackerName;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.rest.RestService;
import org.androidannotations.api.BackgroundExecutor;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

@EFragment(R.layout.fragment_login)
public class LoginFragment extends AbstractFragment {

    private final static Logger log = LoggerFactory.getLogger(LoginFragment.class);

    /**
     * Extra keys for the wink context passed to LoginActivity_ and WinkActivity_; all three are
     * put only when winkId is non-null.
     */
    private static final String WINK_RESOURCE_ID = "winkId";
    private static final String ACCOUNT_ID = "accountId";
    private static final String TABLE_INDEX = "tableIndex";

    @Bean
    protected VipWinkAuthStore vipWinkAuthStore;

    @RestService
    protected AccountRestClient accountRestClient;

    @ViewById(R.id.signInWithTwitter)
    protected ImageButton loginButton;

    /**
     * Built only in twitterUsersCallback, so it stays null when login was started from
     * afterInject; signUp checks for that.
     */
    AccountResource accountResource;

    @Bean
    protected VipWinkRestInterceptor vipWinkRestInterceptor;

    /**
     * Copied from the host activity once in onAttach; a null winkId means there is no wink context
     * to forward.
     */
    private String winkId;
    private long accountId;
    private String tableIndex;

    /**
     * Replaced on every sign-in; the Twitter callbacks pass it to aQuery.auth so their requests
     * are signed with the latest handle.
     */
    private TwitterHandle twitterHandle;

    private FragmentActivityInterface fragmentActivityInterface;

    /**
     * Contract the host activity must implement; onAttach fails with a ClassCastException if it
     * does not.
     */
    public interface FragmentActivityInterface {
        public String getWinkId();
        public long getAccountId();
        public String getTableIndex();
        public Tracker getTracker(TrackerName t);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // Created before any Twitter request can be issued, since every callback uses this AQuery.
        aQuery = new AQuery(context);

        try {
            fragmentActivityInterface = (FragmentActivityInterface) activity;
        }
        catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FragmentActivityInterface");
        }

        // Read only here, so later changes in the host activity are not seen by this fragment.
        accountId = fragmentActivityInterface.getAccountId();
        winkId = fragmentActivityInterface.getWinkId();
        tableIndex = fragmentActivityInterface.getTableIndex();
    }

    @Override
    public void onDetach(){
        super.onDetach();
    }

    @Override
    public void onPause(){
        super.onPause();
        // The ids match the @Background ids below, so leaving the screen drops queued login and
        // signup work; true also interrupts a running one.
        BackgroundExecutor.cancelAll("signup", true);
        BackgroundExecutor.cancelAll("login", true);
    }

    @AfterInject
    protected void afterInject(){
        // The interceptor has to be on the template before any REST call, including the login
        // started just below.
        RestTemplate restTemplate = accountRestClient.getRestTemplate();
        vipWinkRestInterceptor.configureRestTemplate(restTemplate);
        // A stored Twitter id skips OAuth and logs in with the token and secret already in the
        // store.
        if (!StringUtils.isEmpty(vipWinkAuthStore.getTwitterId())){
            login();
        }
    }

    @AfterViews
    protected void afterViews(){

    }

    @Click(R.id.signInWithTwitter)
    @UiThread(propagation = UiThread.Propagation.REUSE)
    protected void signInWithTwitter(){
        // authenticated receives the OAuth secret and token, saves them, then continues with the
        // settings request.
        twitterHandle =
                new TwitterHandle(getActivity(),
                        "YOUR_TWITTER_CONSUMER_KEY",
                       "YOUR_TWITTER_CONSUMER_SECRET") {
                    @Override
                    protected void authenticated(String secret, String token) {
                        vipWinkAuthStore.setTwitterToken(token);
                        vipWinkAuthStore.setTwitterSecret(secret);

                        // AQuery calls the callback by its method name, so twitterSettingsCallback
                        // must stay public with this exact signature.
                        aQuery.auth(twitterHandle).ajax("https://api.twitter.com/1.1/account/settings.json",
                                JSONObject.class, LoginFragment.this, "twitterSettingsCallback");
                    }
                };
        // With no stored id, unauth drops whatever credentials the handle kept, so the user is
        // asked to authorise again.
        if (StringUtils.isEmpty(vipWinkAuthStore.getTwitterId())){
            twitterHandle.unauth();
        }
        twitterHandle.authenticate(false);

    }

    public void twitterSettingsCallback(String url, JSONObject json, AjaxStatus status) throws JSONException {
        // 200 moves on to the user lookup, 401 restarts the whole sign-in, and any other code is
        // shown as "code: error", for example "500: ...".
        if(status.getCode() == HttpStatus.OK.value()){
            String screenName = json.getString("screen_name");
            aQuery.auth(twitterHandle)
                    .ajax("https://api.twitter.com/1.1/users/lookup.json?screen_name="+screenName+"&include_entities=true", JSONArray.class, this, "twitterUsersCallback");

        } else if (status.getCode() == HttpStatus.UNAUTHORIZED.value()){
            signInWithTwitter();
        } else {
            showToast(status.getCode() + ": " + status.getError(), true);
        }
        // Runs after every branch, so AQuery's progress is dismissed whatever the status was.
        aQuery.dismiss();

    }

    /**
     * The lookup returns an array; only index 0 is used, and an empty array makes getJSONObject
     * throw JSONException out of this method.
     */
    public void twitterUsersCallback(String url, JSONArray json, AjaxStatus status) throws JSONException{
        if (status.getCode() == HttpStatus.OK.value()){
            JSONObject jsonObject = json.getJSONObject(0);
            TwitterUserResource twitterUserResource = gson.fromJson(jsonObject.toString(), TwitterUserResource.class);
            // The string form of the Twitter id becomes the username both in the store and on the
            // resource sent at signup.
            String twitterId = jsonObject.getString("id_str");
            vipWinkAuthStore.setUsername(twitterId);
            accountResource = new AccountResource(twitterUserResource);
            accountResource.setUsername(twitterId);
            accountResource.setTwitterOauthToken(vipWinkAuthStore.getTwitterToken());
            accountResource.setTwitterSecretToken(vipWinkAuthStore.getTwitterSecret());
            login();
        } else if (status.getCode() == HttpStatus.UNAUTHORIZED.value()){
            // On 401 the login screen is restarted, marked no-history so it does not stay on the
            // back stack, and it carries the wink context when there is one.
            final Intent intent = new Intent(context, LoginActivity_.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            if (winkId != null){
                intent.putExtra(WINK_RESOURCE_ID, winkId);
                intent.putExtra(TABLE_INDEX, tableIndex);
                intent.putExtra(ACCOUNT_ID, accountId);
            }
            startActivity(intent);
        } else {
            showToast(status.getCode() + ": " + status.getError(), true);
        }
    }

    /**
     * Runs on the UI thread because it is called from the background login task.
     */
    @UiThread
    protected void navigateAfterLogin(){
        final Intent intent = new Intent(context, WinkActivity_.class);
        if (winkId != null){
            intent.putExtra(ACCOUNT_ID, accountId);
            intent.putExtra(WINK_RESOURCE_ID, winkId);
            intent.putExtra(TABLE_INDEX, tableIndex);
        }
        // The fragment may have been detached while login was running; in that case no activity is
        // started.
        if (isAdded() && (! isDetached())) {
            startActivity(intent);
        }
    }

    /**
     * Runs on a background thread under id "login", which onPause cancels.
     */
    @Background(id = "login")
    protected void login() {

        try {
            progressDialog.show("Logging in...");
            AccountResource loginResource = accountRestClient.login(vipWinkAuthStore.getTwitterToken(),
                    vipWinkAuthStore.getTwitterSecret());
            // The account is stored before navigating, so the next screen can read it.
            vipWinkAuthStore.setAccountResource(loginResource);
            navigateAfterLogin();
        } catch (Exception e){
            // Each failure is sent as a non-fatal exception hit described as
            // LOGGING_IN-message-LoginFragment.
            Tracker t = fragmentActivityInterface.getTracker(TrackerName.APP_TRACKER);
            t.send(new HitBuilders.ExceptionBuilder()
                    .setDescription(AppTrackerName.LOGGING_IN+"-"+e.getMessage()+"-"+this.getClass().getSimpleName())
                    .setFatal(false)
                    .build());
            log.error(e.getMessage());
            // A 511 from the service switches to signUp; the return skips the error toast, while
            // finally still hides the dialog.
            if (e instanceof HttpStatusCodeException && ((HttpStatusCodeException) e).getStatusCode() == HttpStatus.NETWORK_AUTHENTICATION_REQUIRED){
                signUp();
                return;
            } else {
                showErrorToast(e);
            }
        } finally {
            if (progressDialog != null){
                progressDialog.hide();
            }
        }
    }

    /**
     * Runs under id "signup" so onPause can cancel it.
     */
    @Background(id="signup")
    protected void signUp(){
        try {
            progressDialog.show("Signing up...");
            // When login ran from afterInject with a stored Twitter id, accountResource was never
            // built; the Twitter flow builds it, and its login signs up again.
            if (accountResource == null){
                signInWithTwitter();
                return;
            }
            // Sends the resource built from the Twitter profile, stores the returned account, then
            // runs login again with the same stored token and secret.
            AccountResource loginResource = accountRestClient.signUp(accountResource);
            vipWinkAuthStore.setAccountResource(loginResource);
            login();
        } catch (Exception e){
            // Failures here are reported under SIGNIN rather than LOGGING_IN.
            Tracker t = fragmentActivityInterface.getTracker(TrackerName.APP_TRACKER);
            t.send(new HitBuilders.ExceptionBuilder()
                    .setDescription(AppTrackerName.SIGNIN+"-"+e.getMessage()+"-"+this.getClass().getSimpleName())
                    .setFatal(false)
                    .build());
            log.error(e.getMessage());
            showErrorToast(e);
        } finally {
            if (progressDialog != null){
                progressDialog.hide();
            }
        }
    }

}
