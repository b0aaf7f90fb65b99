/*
 * Holds the choices one login run starts with; all are fixed at construction except the selected
 * country code, which a later step fills in through the setter. Being Serializable lets the object
 * travel as an extra, which needs the given list to be serializable as well.
 */
package com.sybenex.android.mop;

import java.io.Serializable;
import java.util.List;

/**
 * Options of one showLogin / showSimpleLogin run, passed to the login screens and web flows.
 */
public class LoginData implements Serializable {
    private final boolean mCancelable;
    private final boolean mHandleable;
    private final List<String> mLoginTypes;
    private final boolean mMultinational;
    /**
     * Null until setSelectedCountryCode is called; the only field that changes after construction.
     */
    private String mSelectedCountryCode;

    public LoginData(boolean cancelable, boolean handleable, List<String> loginTypes, boolean multinational) {
        mCancelable = cancelable;
        mHandleable = handleable;
        // Kept as passed, not copied, so later changes to the caller's list show through
        // getLoginTypes.
        mLoginTypes = loginTypes;
        mMultinational = multinational;
    }

    public boolean isCancelable() {
        return mCancelable;
    }

    public boolean getHandleable() {
        return mHandleable;
    }

    public List<String> getLoginTypes() {
        return mLoginTypes;
    }

    public boolean isMultinational() {
        return mMultinational;
    }

    public String getSelectedCountryCode() {
        return mSelectedCountryCode;
    }

    public void setSelectedCountryCode(String selectedCountryCode) {
        mSelectedCountryCode = selectedCountryCode;
    }
}
