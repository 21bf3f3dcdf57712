/*
 * Lists four picture sizes, each printing as its lowercase word rather than its constant name.
 */
package com.telretec.vipwink.data;

public enum PictureSize {
    SMALL("small"),
    MEDIUM("medium"),
    LARGE("large"),
    REGULAR("regular");

    private String value;

    PictureSize(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // MEDIUM prints as "medium", while name() still returns "MEDIUM".
        return this.value;
    }
}
