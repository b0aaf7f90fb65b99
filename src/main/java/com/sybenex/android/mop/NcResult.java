/*
 * Pairs a data object with an error object, where the presence of an error alone decides success,
 * and serialises the pair as JSON with a single top-level key.
 */
package com.sybenex.android.mop;

import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of an SDK call: a data object on success, an error object on failure. As JSON (for
 * Unity): {"data":{...}} or {"error":{...}}.
 */
public class NcResult {
    private static final String TAG = NcResult.class.getSimpleName();

    private final NcJSONObject mData;
    private final NcJSONObject mError;

    public NcResult(NcJSONObject data, NcJSONObject error) {
        mData = data;
        mError = error;
    }

    public NcJSONObject getData() {
        return mData;
    }

    public NcJSONObject getError() {
        return mError;
    }

    public boolean hasError() {
        return mError != null;
    }

    /**
     * Exactly the negation of hasError, so a result with both objects null counts as a success.
     */
    public boolean isSucceed() {
        return mError == null;
    }

    public String getDisplayError() {
        if (mError == null) {
            return "";
        }
        // optInt returns 0 for a missing key, so an error object without "error" or "http_status"
        // is looked up with 0 in that position.
        return NcError.getDisplayError(mError.optInt("error"), mError.optInt("http_status"));
    }

    public String toJsonString() {
        return toJsonObject().toString();
    }

    /**
     * The extra pair is added at the top level next to "error" or "data", for example
     * {"data":{...},"k":"v"}. A key of "data" or "error" replaces that entry, and if put fails the
     * JSON is returned without the pair.
     */
    public String toJsonStringAdditional(String key, String value) {
        JSONObject json = toJsonObject();
        try {
            json.put(key, value);
        } catch (JSONException e) {
            LogUtils.e(TAG, "toJsonStringAdditional JSONException", e);
        }
        return json.toString();
    }

    private JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            // The error takes precedence, so data is left out whenever an error is set. A success
            // with null data serialises as {"data":{}}.
            if (mError != null) {
                json.put("error", mError);
            } else {
                json.put("data", mData != null ? mData : new JSONObject());
            }
        } catch (JSONException e) {
            LogUtils.e(TAG, "toJsonString JSONException", e);
        }
        return json;
    }
}
