// Stand-in for AQuery's TwitterHandle (com.androidquery.auth), which the AQuery jar on Maven Central
// lacks. Twitter sign-in cannot be reached here: authenticate() asks the local stand-in server for
// the token of the Twitter user that the run's setting names (system property
// vipwink.twitter.user), and getNetworkUrl() sends the Twitter API calls to that server
// (vipwink.twitter.url) instead of api.twitter.com.
package com.androidquery.auth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.androidquery.callback.AbstractAjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.HttpRequest;

public class TwitterHandle extends AccountHandle {

    private static final String TWITTER_API = "https://api.twitter.com";
    private static final String PREF_TOKEN = "aq.tw.token";
    private static final String PREF_SECRET = "aq.tw.secret";

    private final Activity activity;
    private String token;
    private String secret;

    /**
     * consumerKey and consumerSecret are ignored here; AQuery's TwitterHandle uses them to build
     * the OAuth consumer that signs requests.
     */
    public TwitterHandle(Activity activity, String consumerKey, String consumerSecret) {
        this.activity = activity;
        SharedPreferences preferences = preferences();
        this.token = preferences.getString(PREF_TOKEN, null);
        this.secret = preferences.getString(PREF_SECRET, null);
    }

    /**
     * Called with the user's access token once Twitter has authorized the app.
     */
    protected void authenticated(String secret, String token) {
    }

    public void authenticate(boolean refreshToken) {
        if (token != null && secret != null && !refreshToken) {
            authenticated(secret, token);
            success(activity);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                authorize();
            }
        }, "twitter-authorize").start();
    }

    private void authorize() {
        final String user = System.getProperty("vipwink.twitter.user");
        String answer = null;
        int code = AjaxStatus.AUTH_ERROR;
        try {
            URL url = new URL(twitterUrl() + "/oauth/authorize?screen_name=" + URLEncoder.encode(String.valueOf(user), "UTF-8"));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            code = conn.getResponseCode();
            if (code == 200) {
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                answer = out.toString("UTF-8");
            }
        } catch (Exception e) {
            code = AjaxStatus.NETWORK_ERROR;
        }
        final String result = answer;
        final int status = code;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (result == null) {
                    failure(activity, status, "Twitter authorization failed");
                    return;
                }
                for (String pair : result.split("&")) {
                    String[] kv = pair.split("=", 2);
                    if ("oauth_token".equals(kv[0])) {
                        token = kv[1];
                    } else if ("oauth_token_secret".equals(kv[0])) {
                        secret = kv[1];
                    }
                }
                preferences().edit().putString(PREF_TOKEN, token).putString(PREF_SECRET, secret).apply();
                authenticated(secret, token);
                success(activity);
            }
        });
    }

    private SharedPreferences preferences() {
        return activity.getSharedPreferences("aq.twitter", Context.MODE_PRIVATE);
    }

    private static String twitterUrl() {
        return System.getProperty("vipwink.twitter.url", TWITTER_API);
    }

    @Override
    public boolean authenticated() {
        return token != null && secret != null;
    }

    @Override
    protected void auth() {
        authenticate(false);
    }

    @Override
    public boolean expired(AbstractAjaxCallback<?, ?> cb, AjaxStatus status) {
        return status.getCode() == 401;
    }

    @Override
    public boolean reauth(AbstractAjaxCallback<?, ?> cb) {
        unauth();
        return false;
    }

    @Override
    public void applyToken(AbstractAjaxCallback<?, ?> cb, HttpRequest request) {
        // Only the token is sent, with no OAuth signature, nonce or timestamp, unlike AQuery's
        // handle, which signs each request with the consumer and the token secret.
        request.addHeader("Authorization", "OAuth oauth_token=\"" + token + "\"");
    }

    @Override
    public void applyToken(AbstractAjaxCallback<?, ?> cb, HttpURLConnection conn) {
        conn.setRequestProperty("Authorization", "OAuth oauth_token=\"" + token + "\"");
    }

    @Override
    public String getNetworkUrl(String url) {
        return url.startsWith(TWITTER_API) ? twitterUrl() + url.substring(TWITTER_API.length()) : url;
    }

    @Override
    public void unauth() {
        token = null;
        secret = null;
        preferences().edit().remove(PREF_TOKEN).remove(PREF_SECRET).apply();
    }
}
