/*
 * Hooks itself into a Spring RestTemplate as an interceptor and stamps each outgoing request with
 * device headers and, once a Twitter id is stored, HTTP basic authorization. A caller passes a
 * generated client's RestTemplate to configureRestTemplate before using that client, and intercept
 * then runs on every request the template sends. The credentials come from VipWinkAuthStore, which
 * reads them from shared preferences on each call, so a logout takes effect on the very next
 * request.
 */
package com.telretec.vipwink;

import com.telretec.vipwink.api.RestClientHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.springframework.http.HttpBasicAuthentication;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.RestTemplate;

/**
 * Adds the device and the signed-in user's basic authorization to every request of a configured
 * RestTemplate.
 */
@EBean
public class VipWinkRestInterceptor implements RestClientHelper, ClientHttpRequestInterceptor {

    @Bean
    protected VipWinkAuthStore vipWinkAuthStore;

    @Pref
    protected VipWinkSharedPreferences_ preferences;

    @Override
    public void configureRestTemplate(RestTemplate restTemplate) {
        List<ClientHttpRequestInterceptor> interceptors = new ArrayList<ClientHttpRequestInterceptor>();
        // The existing interceptors are copied in order into a new list with this one appended
        // last. If any VipWinkRestInterceptor is already there, the method returns without change,
        // so configuring the same template from several screens never stacks duplicate headers.
        if (restTemplate.getInterceptors() != null) {
            for (ClientHttpRequestInterceptor interceptor : restTemplate.getInterceptors()) {
                if (interceptor instanceof VipWinkRestInterceptor) {
                    return;
                }
                interceptors.add(interceptor);
            }
        }
        interceptors.add(this);
        restTemplate.setInterceptors(interceptors);
    }

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
        HttpHeaders headers = request.getHeaders();
        headers.add("Device", "android");
        headers.add("DeviceId", preferences.gcmRegistrationId().get());
        // Authorization is sent only when the stored username is non-empty; the store turns an
        // empty preference into null, and the password is the stored Twitter token.
        if (vipWinkAuthStore.getTwitterId() != null) {
            headers.setAuthorization(new HttpBasicAuthentication(vipWinkAuthStore.getTwitterId(), vipWinkAuthStore.getPassword()));
        }
        return execution.execute(request, body);
    }
}
