/*
 * Turns the celebrity side of a FollowResource into an account item by copying the celebrity's id,
 * name, screen name, description and image, with the role fixed to CELEB; unlike AccountItem, its
 * equals and hashCode also compare the inherited fields.
 */
package com.telretec.vipwink.ui.listitems;

import com.telretec.vipwink.resources.AccountResource;
import com.telretec.vipwink.resources.FollowResource;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class CelebAccountItem extends AccountItem {

    public CelebAccountItem() { }

    public CelebAccountItem(FollowResource followResource) {
        // Email, counts, the following flag and product ids keep their defaults of null, 0 and
        // false.
        this.id = followResource.getCelebrityId();
        this.name = followResource.getCelebrityName();
        this.role = AccountResource.Roles.CELEB.toString();
        this.username = followResource.getCelebrityScreenName();
        this.description = followResource.getCelebrityDescription();
        this.profileThumbnail = followResource.getCelebrityImageUrl();
    }
}
