/*
 * Holds an account as the server exchanges it as JSON, with Lombok generating accessors and
 * equality that includes the inherited id fields. Unknown JSON properties are ignored on reading,
 * and null fields are left out on writing.
 */
package com.telretec.vipwink.resources;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AccountResource extends BaseResource {

	/**
	 * The role travels as a String; VipWinkAuthStore.isCeleb compares it case-insensitively with
	 * CELEB.
	 */
	public enum Roles { CELEB, VIP }

	private String name;
	private String username;
	private String displayScreenName;
	private String emailAddress;
	private String role;
	private String profileDescription;
	private String profilePicture;
	private String picture1Url;
	private String twitterOauthToken;
	private String twitterSecretToken;
	private Long followerCount;
	private Long followingCount;
	/**
	 * Being primitive, this is false when absent and is always written, since NON_NULL only drops
	 * nulls.
	 */
	private boolean following;
	private ArrayList<String> inAppProductIds;

	/**
	 * A new account from its Twitter user: a VIP until the server says otherwise.
	 */
	public AccountResource(TwitterUserResource twitterUser) {
		this.name = twitterUser.getName();
		// The Twitter id_str, not the screen name, becomes the username.
		this.username = twitterUser.getIdStr();
		this.displayScreenName = twitterUser.getScreenName();
		this.profileDescription = twitterUser.getDescription();
		this.profilePicture = twitterUser.getProfileImageUrl();
		this.role = Roles.VIP.toString();
	}
}
