/*
 * Concrete subclass that fixes BaseCollectionResource's element type to WinkStreamResource, which
 * getGenericSuperclass can read at runtime; it adds no members.
 */
package com.telretec.vipwink.api.com.telretec.vipwink.resources;

import com.telretec.vipwink.resources.BaseCollectionResource;
import com.telretec.vipwink.resources.WinkStreamResource;

public class BaseCollectionResource_WinkStreamResource extends BaseCollectionResource<WinkStreamResource> {

}
