package com.telretec.vipwink.utils;

/**
 * The step named in an analytics exception hit.
 */
public enum AppTrackerName {
    /**
     * The constants are kept in alphabetical order. Inserting one shifts the ordinals after it.
     */
    FOLLOW, GET_TEASER, GET_WINK, LIST_BY_CAT, LOGGING_IN, MARK_REPLY, MARK_WINK, MUTE, POST_WINK, PROFILE,
    PURCHASE, REPLY, SEARCH, SIGNIN, TRENDING, UNMUTE, UPDATE_EMAIL, UPLOAD_IMG, WINK_STREAM
}
