/*
 * Each constant carries the lowercase string that getType returns, for matching against store
 * product types.
 */
package com.sybenex.android.mop;

/**
 * Store product types, as the store names them in product details ("inapp" or "subs").
 */
public enum SkuType {
    INAPP("inapp"),
    SUBS("subs");

    private final String type;

    SkuType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
