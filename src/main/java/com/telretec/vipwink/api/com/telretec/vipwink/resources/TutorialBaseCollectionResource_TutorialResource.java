/*
 * Concrete subclass that binds TutorialBaseCollectionResource to TutorialResource, so the type
 * argument can be read at runtime through getGenericSuperclass; it adds no members.
 */
package com.telretec.vipwink.api.com.telretec.vipwink.resources;

import com.telretec.vipwink.resources.TutorialBaseCollectionResource;
import com.telretec.vipwink.resources.TutorialResource;

public class TutorialBaseCollectionResource_TutorialResource extends TutorialBaseCollectionResource<TutorialResource> {

}
