/*
 * Builds platform API requests on top of BaseHttpRequest, always using the environment's API gate
 * timeout. All public constructors funnel into the private one. The UrlFormatWithSession variant
 * formats the session token into the path up front and keeps the format, so setRefreshed can
 * rebuild the URL with a new session. Plain-string paths keep their URL unchanged on refresh.
 */
package com.sybenex.android.mop;

import com.android.volley.Request;
import com.sybenex.android.mop.apigate.BaseHttpRequest;

import org.json.JSONObject;

/**
 * A request to the platform API server (api_url) with the gate's timeout. The path may carry the
 * session (UrlFormatWithSession); after a session refresh setRefreshed(String) sends it again
 * with the new session.
 */
public class NcHttpRequest extends BaseHttpRequest {

    public static class Method {
        public static final int GET = Request.Method.GET;
        public static final int POST = Request.Method.POST;
        public static final int PUT = Request.Method.PUT;
        public static final int DELETE = Request.Method.DELETE;
    }

    public static class UrlFormatWithSession {
        private final String mFormat;

        public UrlFormatWithSession(String format) {
            mFormat = format;
        }

        String format(String session) {
            // Formats with the session as the only argument: "/users/%s/profile" with session
            // "abc" gives "/users/abc/profile". A null session becomes the text "null".
            return String.format(mFormat, session);
        }
    }

    private final UrlFormatWithSession mUrlFormat;

    public NcHttpRequest(int method, String path, JSONObject params, NcAccessToken accessToken,
                         Listener listener) {
        this(method, path, null, params, accessToken, null, listener);
    }

    public NcHttpRequest(int method, String path, JSONObject params, NcAccessToken accessToken,
                         int requestType, Listener listener) {
        this(method, path, null, params, accessToken, requestType, listener);
    }

    public NcHttpRequest(int method, UrlFormatWithSession path, JSONObject params,
                         NcAccessToken accessToken, Listener listener) {
        // With no access token, the path is formatted with null.
        this(method, path.format(accessToken != null ? accessToken.getValue() : null), path,
                params, accessToken, null, listener);
    }

    private NcHttpRequest(int method, String path, UrlFormatWithSession urlFormat, JSONObject params,
                          NcAccessToken accessToken, Integer requestType, Listener listener) {
        // requestType stays null for the constructors that do not take one.
        super(method, path, params, accessToken, requestType,
                NcEnvironment.get().getApiGateTimeout(), listener);
        mUrlFormat = urlFormat;
    }

    public String getSession() {
        NcAccessToken accessToken = getAccessToken();
        return accessToken != null ? accessToken.getValue() : null;
    }

    public void setRefreshed(String session) {
        NcAccessToken accessToken = getAccessToken();
        setAccessToken(new NcAccessToken(
                accessToken != null ? accessToken.getType() : NcAccessToken.Type.SESSION, session));
        if (mUrlFormat != null) {
            // Only paths built from a format are rewritten. A plain path that already embeds the
            // old session keeps it.
            setUrl(mUrlFormat.format(session));
        }
        setRefreshed();
    }
}
