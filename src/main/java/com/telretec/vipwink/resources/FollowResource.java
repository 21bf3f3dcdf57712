/*
 * Holds one follow record pairing a celebrity with a subscriber; Lombok @Data generates getters,
 * setters, equals, hashCode and toString over all sixteen fields.
 */
package com.telretec.vipwink.resources;

import lombok.Data;

@Data
public class FollowResource {

    private Long celebrityId;

    private String celebrityUsername;

    private String celebrityScreenName;

    private String celebrityName;

    private String celebrityPicture1Uid;

    private Long followedAt;

    private String subscriberUsername;

    private String subscriberScreenName;

    private String subscriberName;

    private Long subscriberId;

    private String subscriberDescription;

    private String subscriberImageUrl;

    private String subscriberPicture1Uid;

    private String celebrityDescription;

    private String celebrityImageUrl;

    /**
     * Boxed Integer rather than a primitive, so the value can be null when unset.
     */
    private Integer isMuted;

}
