/*
 * Implements DeviceTokenRestClient over Spring's RestTemplate, sending JSON requests to the
 * devicetokens path under a settable root URL. Both request methods build fresh headers asking for
 * application/json, join rootUrl and the path with plain string concatenation, and run one
 * exchange. A RestClientException goes to the installed RestErrorHandler when there is one, and
 * the call then returns null or nothing; with no handler it reaches the caller. Template, root URL
 * and handler are mutable fields read at call time, so a setter affects all later requests.
 */
package com.telretec.vipwink.api;

import com.telretec.vipwink.resources.DeviceTokenResource;

import java.util.Collections;

import org.androidannotations.api.rest.RestErrorHandler;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public final class DeviceTokenRestClient_
    implements DeviceTokenRestClient
{

    /**
     * Joined to each path with concat, so it must be non-null and should not end in a slash; for
     * example, the default plus "/devicetokens" gives .../api/v1/devicetokens.
     */
    private String rootUrl;
    private RestErrorHandler restErrorHandler;
    private RestTemplate restTemplate;

    public DeviceTokenRestClient_() {
        restTemplate = new RestTemplate();
        rootUrl = "https://api.service.example/api/v1";
        // Appended to the end of the template's converter list; RestTemplate uses the first
        // converter in list order that can handle a type.
        restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
    }

    @Override
    public RestTemplate getRestTemplate() {
        return restTemplate;
    }

    @Override
    public void setRestTemplate(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    @Override
    public String getRootUrl() {
        return rootUrl;
    }

    @Override
    public void setRootUrl(String rootUrl) {
        this.rootUrl = rootUrl;
    }

    @Override
    public void setRestErrorHandler(RestErrorHandler restErrorHandler) {
        this.restErrorHandler = restErrorHandler;
    }

    @Override
    public void getAll() {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
        HttpEntity<Object > reqEntity = new HttpEntity<Object >((httpHeaders));
        try {
            // The response is not read and getAll returns nothing, so only a failure can be seen
            // by the caller.
            restTemplate.exchange(rootUrl.concat("/devicetokens"), HttpMethod.GET, reqEntity, null);
        } catch (org.springframework.web.client.RestClientException e) {
            if (restErrorHandler!= null) {
                restErrorHandler.onRestClientExceptionThrown(e);
            } else {
                throw e;
            }
        }
    }

    @Override
    public DeviceTokenResource create(DeviceTokenResource deviceTokenResource) {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
        HttpEntity<DeviceTokenResource> reqEntity = new HttpEntity<DeviceTokenResource>(deviceTokenResource, (httpHeaders));
        org.springframework.http.ResponseEntity<DeviceTokenResource> responseEntity = null;
        DeviceTokenResource returnedBody = null;
        try {
            responseEntity = restTemplate.exchange(rootUrl.concat("/devicetokens"), HttpMethod.POST, reqEntity, DeviceTokenResource.class);
            returnedBody = responseEntity.getBody();
        } catch (org.springframework.web.client.RestClientException e) {
            if (restErrorHandler!= null) {
                restErrorHandler.onRestClientExceptionThrown(e);
            } else {
                throw e;
            }
        }
        // Null if the handler consumed an exception or if the response had no body.
        return returnedBody;
    }

}
