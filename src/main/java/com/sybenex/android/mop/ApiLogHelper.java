/*
 * Wraps completion callbacks so that an active API log entry tied to the given metadata is ended
 * with a success flag and payload before the caller's own callback runs. The plain wrapper logs
 * the result's data or error, while the custom-data wrapper logs the separate response object on
 * success.
 */
package com.sybenex.android.mop;

import com.sybenex.android.mop.apigate.NcJSONObject;

public class ApiLogHelper {
    /**
     * A null callback is accepted; the returned callback then only logs.
     */
    public static NcCallback wrap(final NcCallback callback, final MetaData meta) {
        return new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {

                if (ApiLogManager.get().isActive(meta)) {
                    if (result.isSucceed()) {
                        ApiLogManager.get().end(true, result.getData(), meta);
                    } else {
                        ApiLogManager.get().end(false, result.getError(), meta);
                    }
                }

                if (callback != null) {
                    callback.onCompleted(result);
                }
            }
        };
    }

    public static NcCustomDataCallback wrapCustomData(final NcCallback callback, final MetaData meta) {
        return new NcCustomDataCallback() {
            @Override
            public void onCompleted(NcResult result, NcJSONObject response) {

                if (ApiLogManager.get().isActive(meta)) {
                    // A null result is treated as a failure and logged with a null error.
                    if (result != null && result.isSucceed()) {
                        ApiLogManager.get().end(true, response, meta);
                    } else {
                        ApiLogManager.get().end(false, ((result != null) ? result.getError() : null), meta);
                    }
                }

                // Forwarding happens after logging, so the log entry is ended before caller code
                // runs.
                if (callback != null) {
                    callback.onCompleted(result);
                }
            }
        };
    }
}
