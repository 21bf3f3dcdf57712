/*
 * Holds account data for list display and can be built three ways: empty through the no-arg
 * constructor, from an AccountResource, or through Lombok's all-arguments constructor, whose
 * ConstructorProperties names follow the ten fields in declared order. Lombok generates the
 * accessors, equals and hashCode, and equality ignores inherited BaseListItem state such as id.
 */
package com.telretec.vipwink.ui.listitems;

import com.telretec.vipwink.resources.AccountResource;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.util.ArrayList;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
@AllArgsConstructor(onConstructor = @__({@ConstructorProperties({"name", "email", "role", "username", "description",
        "profileThumbnail", "followerCount", "followingCount", "following", "inAppProductIds"})}))
public class AccountItem extends BaseListItem implements Serializable {

    // Protected so the subclasses' FollowResource constructors can fill these fields directly.
    protected String name, email, role, username, description, profileThumbnail;
    private int followerCount, followingCount;
    private boolean following;
    private ArrayList<String> inAppProductIds;

    public AccountItem() { }

    public AccountItem(AccountResource accountResource) {
        this.id = accountResource.getResourceId();
        this.name = accountResource.getName();
        this.email = accountResource.getEmailAddress();
        this.role = accountResource.getRole();
        this.username = accountResource.getDisplayScreenName();
        this.description = accountResource.getProfileDescription();
        this.profileThumbnail = accountResource.getProfilePicture();
        // A null count becomes 0, so a resource with no follower count yields 0 instead of failing
        // on intValue.
        this.followerCount = accountResource.getFollowerCount() != null ? accountResource.getFollowerCount().intValue() : 0;
        this.followingCount = accountResource.getFollowingCount() != null ? accountResource.getFollowingCount().intValue() : 0;
        this.following = accountResource.isFollowing();
        this.inAppProductIds = accountResource.getInAppProductIds();
    }
}
