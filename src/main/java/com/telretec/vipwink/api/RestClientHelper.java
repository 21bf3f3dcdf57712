/*
 * Declares one callback that receives a RestTemplate to configure.
 */
package com.telretec.vipwink.api;

import org.springframework.web.client.RestTemplate;

public interface RestClientHelper {
	public void configureRestTemplate (RestTemplate restTemplate);
}
