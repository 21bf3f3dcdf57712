package com.telretec.vipwink.resources;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

/**
 * The Twitter user JSON (users/lookup) fields that an account is built from.
 */
@Data
public class TwitterUserResource {

	/**
	 * These names are Gson annotations; they apply only when Gson parses the JSON.
	 */
	@SerializedName("id_str")
	private String idStr;

	private String name;

	@SerializedName("screen_name")
	private String screenName;

	private String description;

	@SerializedName("profile_image_url")
	private String profileImageUrl;
}
