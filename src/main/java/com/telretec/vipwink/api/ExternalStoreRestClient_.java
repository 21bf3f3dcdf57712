/*
 * Implements ExternalStoreRestClient with a RestTemplate that GETs one JSON file and decodes it
 * with Jackson. The root URL, template and error handler are mutable fields read on each call, so
 * setters affect only later requests. A RestClientException goes to the handler if one is set, and
 * the call then returns null; otherwise it is rethrown.
 */
package com.telretec.vipwink.api;

import com.telretec.vipwink.api.com.telretec.vipwink.resources.TutorialBaseCollectionResource_TutorialResource;
import com.telretec.vipwink.resources.TutorialBaseCollectionResource;
import com.telretec.vipwink.resources.TutorialResource;

import java.util.Collections;

import org.androidannotations.api.rest.RestErrorHandler;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public final class ExternalStoreRestClient_
    implements ExternalStoreRestClient
{

    /**
     * Defaults to the same root the interface declares; it is concatenated with the path, so a
     * null value throws NullPointerException before any request.
     */
    private String rootUrl;
    private RestErrorHandler restErrorHandler;
    private RestTemplate restTemplate;

    public ExternalStoreRestClient_() {
        restTemplate = new RestTemplate();
        rootUrl = "https://s3.amazonaws.com";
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
    public TutorialBaseCollectionResource<TutorialResource> getTutorial() {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
        HttpEntity<Object > reqEntity = new HttpEntity<Object >((httpHeaders));
        org.springframework.http.ResponseEntity<TutorialBaseCollectionResource_TutorialResource> responseEntity = null;
        TutorialBaseCollectionResource returnedBody = null;
        try {
            // A class literal can't carry the type argument TutorialResource, so a named concrete
            // type is passed; its body must be assignable to TutorialBaseCollectionResource, since
            // it is stored in the raw-typed returnedBody.
            responseEntity = restTemplate.exchange(rootUrl.concat("/tutorial-bucket/config.json"), HttpMethod.GET, reqEntity, TutorialBaseCollectionResource_TutorialResource.class);
            returnedBody = responseEntity.getBody();
        } catch (org.springframework.web.client.RestClientException e) {
            if (restErrorHandler!= null) {
                restErrorHandler.onRestClientExceptionThrown(e);
            } else {
                throw e;
            }
        }
        // Null when the handler swallowed an exception, or when the response had no body.
        return returnedBody;
    }

}
