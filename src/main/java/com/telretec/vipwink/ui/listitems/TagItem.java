/*
 * Wraps a tag for list display: the tag resource's id goes into the inherited id field and its
 * value into value.
 */
package com.telretec.vipwink.ui.listitems;

import com.telretec.vipwink.resources.TagResource;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class TagItem extends BaseListItem {

    private String value;

    public TagItem(TagResource tagResource) {
        this.id = tagResource.getResourceId();
        this.value = tagResource.getValue();
    }
}
