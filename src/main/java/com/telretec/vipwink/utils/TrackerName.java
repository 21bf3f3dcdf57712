package com.telretec.vipwink.utils;

/**
 * The analytics trackers the app sends to.
 */
public enum TrackerName {
    /**
     * This is the only constant, so every TrackerName value is this one.
     */
    APP_TRACKER
}
