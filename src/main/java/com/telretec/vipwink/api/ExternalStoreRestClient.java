/*
 * Declares a JSON client for one fixed tutorial configuration file on a remote host, with root
 * URL, template access and error handling taken from the extended interfaces.
 */
package com.telretec.vipwink.api;

import com.telretec.vipwink.resources.TutorialBaseCollectionResource;
import com.telretec.vipwink.resources.TutorialResource;

import org.androidannotations.annotations.rest.Accept;
import org.androidannotations.annotations.rest.Get;
import org.androidannotations.annotations.rest.Rest;
import org.androidannotations.api.rest.RestClientErrorHandling;
import org.androidannotations.api.rest.RestClientRootUrl;
import org.androidannotations.api.rest.RestClientSupport;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;

@Rest(rootUrl = "https://s3.amazonaws.com", converters = MappingJackson2HttpMessageConverter.class)
public interface ExternalStoreRestClient
    extends RestClientRootUrl, RestClientSupport, RestClientErrorHandling
{

    /**
     * Sends a GET with Accept application/json to the root URL plus this path, and maps the body
     * into a tutorial collection.
     */
    @Accept("application/json")
    @Get("/tutorial-bucket/config.json")
    TutorialBaseCollectionResource<TutorialResource> getTutorial();

}
