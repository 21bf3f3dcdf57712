/*
 * Implements WinkRestClient with a Spring RestTemplate: each request method builds an Accept:
 * application/json header, fills a map of URI variables from its arguments, and calls exchange
 * with the root URL concatenated to the path template the interface declares. RestTemplate expands
 * each {name} placeholder from the map and converts the JSON response with the converters
 * registered in the constructor. Every request method follows one failure rule: a
 * RestClientException goes to the RestErrorHandler when one is installed and the method then
 * returns null; otherwise it is rethrown. Root URL, template and handler are mutable fields read
 * at call time.
 */
package com.telretec.vipwink.api;

import com.telretec.vipwink.api.com.telretec.vipwink.resources.BaseCollectionResource_WinkStreamResource;
import com.telretec.vipwink.resources.BaseCollectionResource;
import com.telretec.vipwink.resources.SearchResource;
import com.telretec.vipwink.resources.WinkResource;
import com.telretec.vipwink.resources.WinkStreamResource;

import java.util.Collections;

import org.androidannotations.api.rest.RestErrorHandler;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public final class WinkRestClient_
    implements WinkRestClient
{

    /**
     * Prefix for every request, joined with concat, so it must be non-null and should not end in a
     * slash; changing it redirects all later calls.
     */
    private String rootUrl;
    /**
     * Optional; when null, client exceptions reach callers instead of producing null results.
     */
    private RestErrorHandler restErrorHandler;
    /**
     * Replaceable through setRestTemplate; a replacement does not get the converters added in the
     * constructor unless the caller registers them.
     */
    private RestTemplate restTemplate;

    public WinkRestClient_() {
        restTemplate = new RestTemplate();
        rootUrl = "https://api.service.example/api/v1";
        // The form converter is appended before Jackson, and RestTemplate tries converters in list
        // order, so for a type both can handle the form converter wins.
        restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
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
    public BaseCollectionResource<WinkStreamResource> winks(Long id) {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
        HttpEntity<Object > reqEntity = new HttpEntity<Object >((httpHeaders));
        org.springframework.http.ResponseEntity<BaseCollectionResource_WinkStreamResource> responseEntity = null;
        BaseCollectionResource returnedBody = null;
        // Keys must match the placeholder names exactly, and the map's order does not matter; for
        // example, id=42 turns the path into /accounts/42/winks.
        java.util.HashMap<String, Object> uriVariables = new java.util.HashMap<String, Object>();
        uriVariables.put("id", id);
        try {
            // A concrete class is named because a class literal cannot carry WinkStreamResource as
            // a type argument; its body must be assignable to BaseCollectionResource, since it is
            // stored in that raw-typed variable.
            responseEntity = restTemplate.exchange(rootUrl.concat("/accounts/{id}/winks"), HttpMethod.GET, reqEntity, BaseCollectionResource_WinkStreamResource.class, uriVariables);
            returnedBody = responseEntity.getBody();
        } catch (org.springframework.web.client.RestClientException e) {
            if (restErrorHandler!= null) {
                restErrorHandler.onRestClientExceptionThrown(e);
            } else {
                throw e;
            }
        }
        // Null both when the handler consumed an exception and when the response had no body, so
        // callers cannot tell the two apart.
        return returnedBody;
    }

    /**
     * Fetches one stream entry, with winkId in the path and tableIndex in the query; for example,
     * id=7, winkId "ab" and tableIndex "2" give rootUrl + /accounts/7/winks/ab?tableIndex=2.
     */
    @Override
    public WinkStreamResource winks(Long id, String winkId, String tableIndex) {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
        HttpEntity<Object > reqEntity = new HttpEntity<Object >((httpHeaders));
        org.springframework.http.ResponseEntity<WinkStreamResource> responseEntity = null;
        WinkStreamResource returnedBody = null;
        java.util.HashMap<String, Object> uriVariables = new java.util.HashMap<String, Object>();
        uriVariables.put("id", id);
        uriVariables.put("tableIndex", tableIndex);
        // tableIndex is a String here, so it is expanded exactly as given; for example, "02" stays
        // 02.
        uriVariables.put("winkId", winkId);
        try {
            responseEntity = restTemplate.exchange(rootUrl.concat("/accounts/{id}/winks/{winkId}?tableIndex={tableIndex}"), HttpMethod.GET, reqEntity, WinkStreamResource.class, uriVariables);
            returnedBody = responseEntity.getBody();
        } catch (org.springframework.web.client.RestClientException e) {
            if (restErrorHandler!= null) {
                restErrorHandler.onRestClientExceptionThrown(e);
            } else {
                throw e;
            }
        }
        return returnedBody;
    }

    /**
     * Lists replies under one wink with no paging parameters; id and uid fill the path.
     */
    @Override
    public BaseCollectionResource<WinkStreamResource> winkReplies(Long id, String uid) {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
        HttpEntity<Object > reqEntity = new HttpEntity<Object >((httpHeaders));
        org.springframework.http.ResponseEntity<BaseCollectionResource_WinkStreamResource> responseEntity = null;
        BaseCollectionResource returnedBody = null;
        java.util.HashMap<String, Object> uriVariables = new java.util.HashMap<String, Object>();
        uriVariables.put("uid", uid);
        uriVariables.put("id", id);
        try {
            responseEntity = restTemplate.exchange(rootUrl.concat("/accounts/{id}/winks/{uid}/replies"), HttpMethod.GET, reqEntity, BaseCollectionResource_WinkStreamResource.class, uriVariables);
            returnedBody = responseEntity.getBody();
        } catch (org.springframework.web.client.RestClientException e) {
            if (restErrorHandler!= null) {
                restErrorHandler.onRestClientExceptionThrown(e);
            } else {
                throw e;
            }
        }
        return returnedBody;
    }

    /**
     * Paged listing: the five extra values are sent as lastHashKey, lastHashKeyValue,
     * lastRangeKey, lastRangeKeyValue and tableIndex in that query order, whatever order the map
     * was filled in.
     */
    @Override
    public BaseCollectionResource<WinkStreamResource> winks(Long id, String hashKeyName, String hashKeyValue, String rangeKeyName, String rangeKeyValue, Long tableIndex) {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
        HttpEntity<Object > reqEntity = new HttpEntity<Object >((httpHeaders));
        org.springframework.http.ResponseEntity<BaseCollectionResource_WinkStreamResource> responseEntity = null;
        BaseCollectionResource returnedBody = null;
        // hashKeyName is sent under the query name lastHashKey and rangeKeyName under
        // lastRangeKey; renaming a map key without renaming its placeholder makes RestTemplate
        // reject the expansion for a missing value.
        java.util.HashMap<String, Object> uriVariables = new java.util.HashMap<String, Object>();
        uriVariables.put("id", id);
        uriVariables.put("hashKeyName", hashKeyName);
        uriVariables.put("rangeKeyValue", rangeKeyValue);
        uriVariables.put("hashKeyValue", hashKeyValue);
        uriVariables.put("rangeKeyName", rangeKeyName);
        uriVariables.put("tableIndex", tableIndex);
        try {
            // Each value is expanded into the URL as text; for example, a Long tableIndex of 3
            // becomes tableIndex=3.
            responseEntity = restTemplate.exchange(rootUrl.concat("/accounts/{id}/winks?lastHashKey={hashKeyName}&lastHashKeyValue={hashKeyValue}&lastRangeKey={rangeKeyName}&lastRangeKeyValue={rangeKeyValue}&tableIndex={tableIndex}"), HttpMethod.GET, reqEntity, BaseCollectionResource_WinkStreamResource.class, uriVariables);
            returnedBody = responseEntity.getBody();
        } catch (org.springframework.web.client.RestClientException e) {
            if (restErrorHandler!= null) {
                restErrorHandler.onRestClientExceptionThrown(e);
            } else {
                throw e;
            }
        }
        return returnedBody;
    }

    /**
     * Same paging as the six-argument winks overload, applied to replies of wink uid; the path
     * variables id and uid come before the query.
     */
    @Override
    public BaseCollectionResource<WinkStreamResource> winkReplies(Long id, String uid, String hashKeyName, String hashKeyValue, String rangeKeyName, String rangeKeyValue, Long tableIndex) {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
        HttpEntity<Object > reqEntity = new HttpEntity<Object >((httpHeaders));
        org.springframework.http.ResponseEntity<BaseCollectionResource_WinkStreamResource> responseEntity = null;
        BaseCollectionResource returnedBody = null;
        java.util.HashMap<String, Object> uriVariables = new java.util.HashMap<String, Object>();
        uriVariables.put("uid", uid);
        uriVariables.put("id", id);
        uriVariables.put("hashKeyName", hashKeyName);
        uriVariables.put("rangeKeyValue", rangeKeyValue);
        uriVariables.put("hashKeyValue", hashKeyValue);
        uriVariables.put("rangeKeyName", rangeKeyName);
        uriVariables.put("tableIndex", tableIndex);
        try {
            responseEntity = restTemplate.exchange(rootUrl.concat("/accounts/{id}/winks/{uid}/replies?lastHashKey={hashKeyName}&lastHashKeyValue={hashKeyValue}&lastRangeKey={rangeKeyName}&lastRangeKeyValue={rangeKeyValue}&tableIndex={tableIndex}"), HttpMethod.GET, reqEntity, BaseCollectionResource_WinkStreamResource.class, uriVariables);
            returnedBody = responseEntity.getBody();
        } catch (org.springframework.web.client.RestClientException e) {
            if (restErrorHandler!= null) {
                restErrorHandler.onRestClientExceptionThrown(e);
            } else {
                throw e;
            }
        }
        return returnedBody;
    }

    /**
     * The search is not scoped to an account; the term is the only variable and is bound into the
     * query by name.
     */
    @Override
    public SearchResource searchWinks(String searchTerm) {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
        HttpEntity<Object > reqEntity = new HttpEntity<Object >((httpHeaders));
        org.springframework.http.ResponseEntity<SearchResource> responseEntity = null;
        SearchResource returnedBody = null;
        java.util.HashMap<String, Object> uriVariables = new java.util.HashMap<String, Object>();
        uriVariables.put("searchTerm", searchTerm);
        try {
            // The path keeps its slash before the question mark, so the request targets
            // /winks/search/ exactly.
            responseEntity = restTemplate.exchange(rootUrl.concat("/winks/search/?searchTerm={searchTerm}"), HttpMethod.GET, reqEntity, SearchResource.class, uriVariables);
            returnedBody = responseEntity.getBody();
        } catch (org.springframework.web.client.RestClientException e) {
            if (restErrorHandler!= null) {
                restErrorHandler.onRestClientExceptionThrown(e);
            } else {
                throw e;
            }
        }
        return returnedBody;
    }

    /**
     * Posts winkResource as a reply to wink uid under account id, and returns the WinkResource
     * decoded from the response.
     */
    @Override
    public WinkResource winkBack(WinkResource winkResource, Long id, String uid) {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
        // Unlike the GET methods, this entity carries a body; no Content-Type is set, so
        // RestTemplate takes it from the first converter that can write WinkResource.
        HttpEntity<WinkResource> reqEntity = new HttpEntity<WinkResource>(winkResource, (httpHeaders));
        org.springframework.http.ResponseEntity<WinkResource> responseEntity = null;
        WinkResource returnedBody = null;
        java.util.HashMap<String, Object> uriVariables = new java.util.HashMap<String, Object>();
        uriVariables.put("uid", uid);
        uriVariables.put("id", id);
        try {
            responseEntity = restTemplate.exchange(rootUrl.concat("/accounts/{id}/winks/{uid}/replies"), HttpMethod.POST, reqEntity, WinkResource.class, uriVariables);
            returnedBody = responseEntity.getBody();
        } catch (org.springframework.web.client.RestClientException e) {
            if (restErrorHandler!= null) {
                restErrorHandler.onRestClientExceptionThrown(e);
            } else {
                throw e;
            }
        }
        return returnedBody;
    }

    /**
     * Creates a wink for account id by posting winkResource to the same path that the one-argument
     * winks method reads.
     */
    @Override
    public WinkResource wink(WinkResource winkResource, Long id) {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
        HttpEntity<WinkResource> reqEntity = new HttpEntity<WinkResource>(winkResource, (httpHeaders));
        org.springframework.http.ResponseEntity<WinkResource> responseEntity = null;
        WinkResource returnedBody = null;
        java.util.HashMap<String, Object> uriVariables = new java.util.HashMap<String, Object>();
        uriVariables.put("id", id);
        try {
            responseEntity = restTemplate.exchange(rootUrl.concat("/accounts/{id}/winks"), HttpMethod.POST, reqEntity, WinkResource.class, uriVariables);
            returnedBody = responseEntity.getBody();
        } catch (org.springframework.web.client.RestClientException e) {
            if (restErrorHandler!= null) {
                restErrorHandler.onRestClientExceptionThrown(e);
            } else {
                throw e;
            }
        }
        return returnedBody;
    }

    /**
     * Sends a DELETE to the wink's spam path with tableIndex and type in the query, and expects a
     * WinkResource body in reply.
     */
    @Override
    public WinkResource winkOffense(Long id, String uid, Long tableIndex, String type) {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
        // No body travels with the DELETE, only the Accept header.
        HttpEntity<Object > reqEntity = new HttpEntity<Object >((httpHeaders));
        org.springframework.http.ResponseEntity<WinkResource> responseEntity = null;
        WinkResource returnedBody = null;
        java.util.HashMap<String, Object> uriVariables = new java.util.HashMap<String, Object>();
        uriVariables.put("uid", uid);
        uriVariables.put("id", id);
        uriVariables.put("type", type);
        uriVariables.put("tableIndex", tableIndex);
        try {
            // The template ends in both query parameters; for example, id=5, uid "w1", tableIndex
            // 0 and type "spam" yield rootUrl + /accounts/5/winks/w1/spam?tableIndex=0&type=spam.
            responseEntity = restTemplate.exchange(rootUrl.concat("/accounts/{id}/winks/{uid}/spam?tableIndex={tableIndex}&type={type}"), HttpMethod.DELETE, reqEntity, WinkResource.class, uriVariables);
            returnedBody = responseEntity.getBody();
        } catch (org.springframework.web.client.RestClientException e) {
            if (restErrorHandler!= null) {
                restErrorHandler.onRestClientExceptionThrown(e);
            } else {
                throw e;
            }
        }
        return returnedBody;
    }

}
