/*
 * Declares the device-token endpoints as an AndroidAnnotations REST interface that exchanges JSON
 * only. AbstractRestActivity posts a GCM registration id through create after adding
 * VipWinkRestInterceptor to this client's RestTemplate, so the request is tied to the signed-in
 * account.
 */
package com.telretec.vipwink.api;

import com.telretec.vipwink.resources.DeviceTokenResource;

import org.androidannotations.annotations.rest.Accept;
import org.androidannotations.annotations.rest.Get;
import org.androidannotations.annotations.rest.Post;
import org.androidannotations.annotations.rest.Rest;
import org.androidannotations.api.rest.RestClientErrorHandling;
import org.androidannotations.api.rest.RestClientRootUrl;
import org.androidannotations.api.rest.RestClientSupport;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;

@Rest(rootUrl = "https://api.service.example/api/v1", converters = MappingJackson2HttpMessageConverter.class)
public interface DeviceTokenRestClient
		extends RestClientRootUrl, RestClientSupport, RestClientErrorHandling {

	/**
	 * Returns void, so the token list the server sends is discarded.
	 */
	@Accept("application/json")
	@Get("/devicetokens")
	void getAll();

	@Accept("application/json")
	@Post("/devicetokens")
	DeviceTokenResource create(DeviceTokenResource deviceTokenResource);
}
