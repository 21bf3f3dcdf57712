/*
 * Declares the account endpoints of the server as an AndroidAnnotations REST interface, whose
 * generated implementation sends JSON through Jackson and form data through the form converter.
 * Calls carry no credentials by themselves: a caller first passes getRestTemplate() to
 * VipWinkRestInterceptor.configureRestTemplate, as PurchaseDialogFragment does on injection. In
 * each method, parameters named in the URL fill its placeholders, and the one left over is sent as
 * the request body.
 */
package com.telretec.vipwink.api;

import com.telretec.vipwink.resources.AccountResource;
import com.telretec.vipwink.resources.AuthorizationCodeResource;
import com.telretec.vipwink.resources.BaseCollectionResource;
import com.telretec.vipwink.resources.FollowResource;
import com.telretec.vipwink.resources.PurchaseResource;
import com.telretec.vipwink.resources.ServerTokenResource;
import com.telretec.vipwink.resources.TagResource;

import org.androidannotations.annotations.rest.Accept;
import org.androidannotations.annotations.rest.Delete;
import org.androidannotations.annotations.rest.Get;
import org.androidannotations.annotations.rest.Post;
import org.androidannotations.annotations.rest.Put;
import org.androidannotations.annotations.rest.Rest;
import org.androidannotations.api.rest.RestClientErrorHandling;
import org.androidannotations.api.rest.RestClientRootUrl;
import org.androidannotations.api.rest.RestClientSupport;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;

@Rest(rootUrl = "https://api.service.example/api/v1", converters = {
		FormHttpMessageConverter.class, MappingJackson2HttpMessageConverter.class
})
public interface AccountRestClient
		extends RestClientRootUrl, RestClientSupport, RestClientErrorHandling {

	// An unknown Twitter token is answered with 511: the account has to sign up first.
	@Accept("application/json")
	@Get("/accounts/login?twitterOauthToken={token}&twitterSecretToken={secret}")
	AccountResource login(String token, String secret);

	// Posts the new account, such as one built from a Twitter user, and returns the account the
	// server stored.
	@Accept("application/json")
	@Post("/accounts")
	AccountResource signUp(AccountResource accountResource);

	@Accept("application/json")
	@Get("/accounts/{id}")
	AccountResource get(Long id);

	// The filter text is placed into the query string, and the matching accounts come back as one
	// collection.
	@Accept("application/json")
	@Get("/accounts?filter={filter}")
	BaseCollectionResource<AccountResource> getList(String filter);

	@Accept("application/json")
	@Get("/accounts/trends")
	BaseCollectionResource<AccountResource> trends();

	// Has no Accept header and returns nothing, so any response body is ignored.
	@Put("/accounts/{id}")
	void updateProfile(AccountResource accountResource, Long id);

	@Accept("application/json")
	@Get("/accounts/{id}/follows")
	BaseCollectionResource<FollowResource> follows(Long id);

	// The purchase details travel as the body, and id is the following account.
	@Accept("application/json")
	@Post("/accounts/{id}/follows")
	FollowResource follow(PurchaseResource purchaseResource, Long id);

	@Accept("application/json")
	@Post("/accounts/{id}/follows/{celebrityId}/mute")
	FollowResource mute(Long id, Long celebrityId);

	// Same path as mute, but sent as DELETE, so nothing is returned.
	@Delete("/accounts/{id}/follows/{celebrityId}/mute")
	void unmute(Long id, Long celebrityId);

	@Accept("application/json")
	@Get("/tags?type={type}")
	BaseCollectionResource<TagResource> tags(String type);

	// Teasers come back as TagResource items, the same type that tags() returns.
	@Accept("application/json")
	@Get("/accounts/{id}/teasers")
	BaseCollectionResource<TagResource> teasers(Long id);

	@Accept("application/json")
	@Post("/accounts/{id}/teasers")
	TagResource postCustomTeaser(TagResource tagResource, Long id);

	// The Google authorization code the purchase dialog obtained, exchanged for the server's
	// offline access.
	@Accept("application/json")
	@Post("/accounts/{id}/authorizationcode")
	ServerTokenResource authorizationCode(AuthorizationCodeResource authorizationCodeResource, Long id);
}
