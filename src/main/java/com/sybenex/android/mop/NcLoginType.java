/*
 * Pairs each login type with the lower-case code used by the login dialog and the AuthManager
 * flows. Lookup is by code, not by constant name, and it is case-sensitive, unlike
 * DisplayProviderType.providerOf.
 */
package com.sybenex.android.mop;

/**
 * Login types and their lower-case codes. The declaration order is used by
 * AuthManager.loginThirdPartyAuthWeb, which switches on ordinal(): do not reorder.
 */
public enum NcLoginType {
    Plaync("plaync"),           // 0
    Guest("guest"),             // 1
    Beanfun("gamania"),         // 2
    Google("google"),           // 3
    Facebook("facebook"),       // 4
    Twitter("twitter"),         // 5
    Appleid("appleid"),         // 6
    Line("line"),               // 7
    Vk("vk"),                   // 8
    NpEmail("np_email"),        // 9
    NpPhone("np_phone"),        // 10
    NpAccount("np_account"),    // 11
    Np("np"),                   // 12
    Nct("nct"),                 // 13
    Ncj("ncj"),                 // 14
    PlayStation("playstation"), // 15
    XBox("xbox"),               // 16
    Steam("steam"),             // 17
    Nintendo("nintendo"),       // 18
    Unknown("unknown");         // 19

    /**
     * The code, not name(), is what get matches and what getCode returns, so Beanfun is known as
     * "gamania".
     */
    private final String mCode;

    NcLoginType(String code) {
        mCode = code;
    }

    public String getCode() {
        return mCode;
    }

    /**
     * Returns the type whose code equals the given one, or null for null or an unknown code.
     */
    public static NcLoginType get(String code) {
        // For example, get("google") gives Google, while get("Google"), get("Beanfun") and
        // get(null) give null.
        if (code == null) {
            return null;
        }

        // Walks the constants in declaration order; no two codes are equal, so at most one can
        // match.
        for (NcLoginType type : values()) {
            if (type.mCode.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
