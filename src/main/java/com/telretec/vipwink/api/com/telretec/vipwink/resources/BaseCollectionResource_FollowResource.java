/*
 * Concrete subclass that fixes BaseCollectionResource's element type to FollowResource, which
 * getGenericSuperclass can read at runtime; it adds no members.
 */
package com.telretec.vipwink.api.com.telretec.vipwink.resources;

import com.telretec.vipwink.resources.BaseCollectionResource;
import com.telretec.vipwink.resources.FollowResource;

public class BaseCollectionResource_FollowResource extends BaseCollectionResource<FollowResource> {

}
