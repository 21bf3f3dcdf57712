package com.telretec.vipwink.utils;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps the watched text within its limit by cutting off what goes past it.
 */
public class TextSizeLimitWatcher implements TextWatcher {

    private final int limit;

    public TextSizeLimitWatcher(int limit) {
        this.limit = limit;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s.length() > limit) {
            // The delete edits s, which calls afterTextChanged again. By then the length equals
            // the limit, so the second call stops. A limit of 0 clears everything.
            s.delete(limit, s.length());
        }
    }
}
