/*
 * Declares the wink API as annotated methods: each names an HTTP verb, a URL template under the
 * root URL and an Accept header of application/json, and WinkRestClient_ carries out these
 * requests. Paths are keyed by an account id; winks and winkReplies each have a paged overload
 * that adds key names, key values and a table index as query parameters. Form and Jackson
 * converters are registered in that order.
 */
package com.telretec.vipwink.api;

import com.telretec.vipwink.resources.BaseCollectionResource;
import com.telretec.vipwink.resources.SearchResource;
import com.telretec.vipwink.resources.WinkResource;
import com.telretec.vipwink.resources.WinkStreamResource;

import org.androidannotations.annotations.rest.Accept;
import org.androidannotations.annotations.rest.Delete;
import org.androidannotations.annotations.rest.Get;
import org.androidannotations.annotations.rest.Post;
import org.androidannotations.annotations.rest.Rest;
import org.androidannotations.api.rest.RestClientErrorHandling;
import org.androidannotations.api.rest.RestClientRootUrl;
import org.androidannotations.api.rest.RestClientSupport;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;

@Rest(rootUrl = "https://api.service.example/api/v1", converters = {
		FormHttpMessageConverter.class, MappingJackson2HttpMessageConverter.class
})
public interface WinkRestClient
		extends RestClientRootUrl, RestClientSupport, RestClientErrorHandling {

	// Placeholder names must match the parameter names, since values are bound by name; for
	// example, hashKeyName fills {hashKeyName}, which is sent as lastHashKey.
	@Accept("application/json")
	@Get("/accounts/{id}/winks?lastHashKey={hashKeyName}&lastHashKeyValue={hashKeyValue}&lastRangeKey={rangeKeyName}&lastRangeKeyValue={rangeKeyValue}&tableIndex={tableIndex}")
	BaseCollectionResource<WinkStreamResource> winks(Long id,
	                                                 String hashKeyName,
	                                                 String hashKeyValue,
	                                                 String rangeKeyName,
	                                                 String rangeKeyValue,
	                                                 Long tableIndex);

	@Accept("application/json")
	@Get("/accounts/{id}/winks")
	BaseCollectionResource<WinkStreamResource> winks(Long id);

	// Looks up one entry by winkId; tableIndex is a String here but a Long in the paged methods,
	// and either type becomes text in the URL.
	@Accept("application/json")
	@Get("/accounts/{id}/winks/{winkId}?tableIndex={tableIndex}")
	WinkStreamResource winks(Long id,
	                               String winkId,
	                               String tableIndex);

	// Replies under one wink, with the same five key and index query parameters as the paged winks
	// method.
	@Accept("application/json")
	@Get("/accounts/{id}/winks/{uid}/replies?lastHashKey={hashKeyName}&lastHashKeyValue={hashKeyValue}&lastRangeKey={rangeKeyName}&lastRangeKeyValue={rangeKeyValue}&tableIndex={tableIndex}")
	BaseCollectionResource<WinkStreamResource> winkReplies(Long id,
	                                                       String uid,
	                                                       String hashKeyName,
	                                                       String hashKeyValue,
	                                                       String rangeKeyName,
	                                                       String rangeKeyValue,
	                                                       Long tableIndex);

	@Accept("application/json")
	@Get("/accounts/{id}/winks/{uid}/replies")
	BaseCollectionResource<WinkStreamResource> winkReplies(Long id, String uid);

	// The search term is bound by name into the query string, and the path keeps its trailing
	// slash before the question mark.
	@Accept("application/json")
	@Get("/winks/search/?searchTerm={searchTerm}")
	SearchResource searchWinks(String searchTerm);

	// The first parameter has no placeholder and becomes the request body; id and uid fill the
	// path.
	@Accept("application/json")
	@Post("/accounts/{id}/winks/{uid}/replies")
	WinkResource winkBack(WinkResource winkResource,
	                                Long id,
	                                String uid);

	@Accept("application/json")
	@Post("/accounts/{id}/winks")
	WinkResource wink(WinkResource winkResource,
	                            Long id);

	// A DELETE that sends no body but expects a WinkResource back; type fills the query string
	// alongside tableIndex.
	@Accept("application/json")
	@Delete("/accounts/{id}/winks/{uid}/spam?tableIndex={tableIndex}&type={type}")
	WinkResource winkOffense(Long id,
	                               String uid,
	                               Long tableIndex,
	                               String type);

}
