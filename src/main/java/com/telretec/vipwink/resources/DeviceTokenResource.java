/*
 * Extends BaseResource with a registrationId and a deviceString that defaults to "android".
 */
package com.telretec.vipwink.resources;

import lombok.Data;

@Data
public class DeviceTokenResource extends BaseResource {

	private String registrationId;
	private String deviceString = "android";
}
