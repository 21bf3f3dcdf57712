package com.telretec.vipwink.resources;

import java.io.Serializable;

import lombok.Data;

/**
 * Fields every server resource carries: its id, its uid and the table index that locate it.
 */
@Data
public class BaseResource implements Serializable {

	/**
	 * For an account, VipWinkAuthStore.getAccountId returns this id.
	 */
	private Long resourceId;
	private String uid;
	private String replyUid;
	private Long tableIndex;
}
