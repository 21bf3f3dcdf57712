/*
 * Turns the subscriber side of a FollowResource into an account item with the role fixed to VIP,
 * mirroring CelebAccountItem; its equals and hashCode also compare the inherited fields.
 */
package com.telretec.vipwink.ui.listitems;

import com.telretec.vipwink.resources.AccountResource;
import com.telretec.vipwink.resources.FollowResource;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class VipAccountItem extends AccountItem {

    public VipAccountItem() { }

    public VipAccountItem(FollowResource follow) {
        // Email, counts, the following flag and product ids keep their defaults of null, 0 and
        // false.
        this.id = follow.getSubscriberId();
        this.name = follow.getSubscriberName();
        this.role = AccountResource.Roles.VIP.toString();
        this.username = follow.getSubscriberScreenName();
        this.description = follow.getSubscriberDescription();
        this.profileThumbnail = follow.getSubscriberImageUrl();
    }
}
