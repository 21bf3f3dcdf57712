package com.telretec.vipwink.ui.listitems;

import java.io.Serializable;

import lombok.Data;

/**
 * What every list row knows about the resource behind it.
 */
@Data
public class BaseListItem implements Serializable {

    public Long id;
    protected String uId;
    protected String replyUid;
    protected Long tableIndex;
}
