/*
 * Pairs a credential type with its value; a value may be null, as the map log post passes an APP
 * token with none.
 */
package com.sybenex.android.mop;

/**
 * Credential a request is sent with: a session or the app itself. The type code is the JWT
 * "typ" claim, the value its "access_token" claim (or the Bearer value).
 */
public class NcAccessToken {

    public enum Type {
        SESSION("session"),
        APP("app");

        private final String mCode;

        Type(String code) {
            mCode = code;
        }

        public String getCode() {
            return mCode;
        }
    }

    private final Type mType;
    private final String mValue;

    public NcAccessToken(Type type, String value) {
        mType = type;
        mValue = value;
    }

    public Type getType() {
        return mType;
    }

    public String getValue() {
        return mValue;
    }
}
