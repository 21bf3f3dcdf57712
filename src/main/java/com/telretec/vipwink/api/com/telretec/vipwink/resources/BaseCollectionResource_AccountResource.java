/*
 * Concrete subclass that fixes BaseCollectionResource's element type to AccountResource, which
 * getGenericSuperclass can read at runtime; it adds no members.
 */
package com.telretec.vipwink.api.com.telretec.vipwink.resources;

import com.telretec.vipwink.resources.AccountResource;
import com.telretec.vipwink.resources.BaseCollectionResource;

public class BaseCollectionResource_AccountResource extends BaseCollectionResource<AccountResource> {

}
