package com.sybenex.android.mop;

/**
 * For a change of subscription, this defines the various immediate effect and pro-ration options.
 */
public enum ReplacementMode {
    UNKNOWN_REPLACEMENT_MODE(0),

    TIME_PRORATION(1),

    CHARGE_PRORATED_PRICE(2),

    WITHOUT_PRORATION(3),

    /**
     * Codes are not contiguous; use getType(), never ordinal().
     */
    DEFERRED(6),
    ;

    private final int type;

    ReplacementMode(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
