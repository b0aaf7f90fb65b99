/*
 * Stand-in for the platform API server, which can't be had here. A small in-memory HTTP server
 * (JDK com.sun.net.httpserver) on 127.0.0.1 with a free port, started in-process by the example
 * host and the tests. It checks each request's RS256 JWT against the app's registered public key,
 * checks the session it carries, and computes each answer from the request. Business errors go out
 * as HTTP 500 {"error":<code>,"text":"..."}, the only form the client reads.
 * Served: logins (guest_token, login_sessions;token, sessions; an external account linked to no
 * user answers 24900 with a signup_session), session verify, refresh and logout
 * (GET/POST/DELETE /sessions/v1.0/{session}), external account link/unlink, the transfer code
 * endpoints (/users/v1.0/me/game_accounts/...), the login web host's pages (LOGIN_PAGES, unsigned:
 * a form, or with the user's field a 302 to the page's return URL) and a game object store under /game/ (GET/POST/PUT/DELETE),
 * which callApi reaches; the SCV log sink (POST /scvlog/v1.0/producer/message/{apiKey}/send).
 * Web views: POST /sessions/v1.0/authn_token (a token for the session's user) and the pages' file
 * upload at UPLOAD_PATH (multipart, answers {"successed":...}).
 * Map logs: POST /logs/v1.0/{app_id}/logs {"logs":[...]} keeps (and prints) each log, read back
 * with mapLogs(); GET /latency is the unsigned latency ping target (latency_server_url).
 * Also, each in its own block below, kept in memory: GET /geolocations/v1.0/me (country); account
 * merge and two-channel PIN auth (/account/v2.0/merge..., /two_channel_auth/v1.0/cdst/...);
 * user profile, profile images and the fizz upload; two-factor devices (/device_id/v1.0/devices,
 * /two_factor_auth/v1.0/me/...); shop (rebilling count, quotas, warehouse, limits, goods,
 * subscriptions); Google, OneStore and Samsung payments (/mpay/v1.0/payment..., promo complete,
 * subscription check, rebillings); push devices and topics (/mobile_push/v1.0/...) and the button
 * action target; reports and the social client code; good reviews, device factor, translation,
 * ads and the YouTube reward; the platform code's country tags and campaigns per placement;
 * storage and configuration.
 */
package apiserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlatformApiServer {

    /** Server error codes this stand-in answers with. */
    public static final int ERROR_SESSION_EXPIRED = 3325;
    public static final int ERROR_INVALID_SESSION = 3101;
    public static final int ERROR_INVALID_SIGNATURE = 1201;
    public static final int ERROR_NOT_FOUND = 1404;
    public static final int ERROR_INVALID_BODY = 1400;
    public static final int ERROR_SIGN_UP_REQUIRED = 24900;
    public static final int ERROR_ACCOUNT_NOT_FOUND = 3002;

    /** A platform user: its game account in this app, its names and its linked external accounts. */
    private static final class User {
        final String id;
        volatile String gameAccountId;
        final String loginName;
        /** Provider code (auth_provider_code) -> the external account's id. */
        final Map<String, String> externalAccounts = new ConcurrentHashMap<>();

        User(String id, String gameAccountId, String loginName) {
            this.id = id;
            this.gameAccountId = gameAccountId;
            this.loginName = loginName;
        }
    }

    private static final class Session {
        final String userId;
        final String secret;
        boolean expired;

        Session(String userId) {
            this.userId = userId;
            this.secret = UUID.randomUUID().toString();
        }
    }

    private final Map<String, PublicKey> apps = new ConcurrentHashMap<>();
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> objects = new ConcurrentHashMap<>();
    /** Guest authn token -> user id; login session id -> user id. */
    private final Map<String, String> authnTokens = new ConcurrentHashMap<>();
    private final Map<String, String> loginSessions = new ConcurrentHashMap<>();
    /** Authn tokens of external accounts (third-party pages, sign-in modules): token -> {provider code, id}. */
    private final Map<String, String[]> externalTokens = new ConcurrentHashMap<>();
    /** Sign-up sessions handed out with error 24900: signup_session -> the external account {code, id}. */
    private final Map<String, String[]> signupSessions = new ConcurrentHashMap<>();
    /** The country (ISO code) the geolocation endpoint places every caller in. */
    public volatile String country = "KR";
    private HttpServer server;
    /** Claims of the last request that carried a verified signature. */
    public volatile JSONObject lastClaims;

    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.createContext("/latency", this::latency);
        server.createContext(UPLOAD_PATH, this::upload);
        server.createContext(FIZZ_FILES, this::fizzUpload);
        server.createContext(CLIENT_CODE_PAGE, this::clientCodePage);
        // login web host pages (web login, third-party login, sign-up), unsigned
        for (String page : LOGIN_PAGES) {
            server.createContext(page, this::loginPage);
        }
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** The app's public key: requests whose JWT iss is appId must verify with it. */
    public void registerApp(String appId, PublicKey publicKey) {
        apps.put(appId, publicKey);
    }

    /**
     * Issues a session as a login would, making the user (with that game account) on first use;
     * returns {"user_id","game_account_id","login_name","user_name","session","session_secret"}.
     */
    public JSONObject issueSession(String userId, String gameAccountId) {
        users.computeIfAbsent(userId, id -> new User(id, gameAccountId, ""));
        Session s = new Session(userId);
        String id = UUID.randomUUID().toString();
        sessions.put(id, s);
        return sessionJson(id, s);
    }

    /** The user of a login name (np login pages, sign-up), made with a new game account on first use. */
    private User userByLoginName(String loginName) {
        for (User user : users.values()) {
            if (loginName.equals(user.loginName)) {
                return user;
            }
        }
        String id = "user-" + UUID.randomUUID();
        User user = new User(id, "ga-" + id, loginName);
        users.put(id, user);
        return user;
    }

    /** Lets a session run out, as time would: it then answers 3325 until refreshed. */
    public void expireSession(String session) {
        Session s = sessions.get(session);
        if (s != null) {
            s.expired = true;
        }
    }

    private JSONObject sessionJson(String id, Session s) {
        User user = users.get(s.userId);
        try {
            return new JSONObject().put("user_id", s.userId).put("game_account_id", user.gameAccountId)
                    .put("user_credential_code", userCredentialCodes.get(s.userId))
                    .put("login_name", user.loginName).put("user_name", user.loginName)
                    .put("session", id).put("session_secret", s.secret);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class ApiError extends Exception {
        final int code;
        /** More fields of the error body, e.g. signup_session. */
        final JSONObject fields = new JSONObject();

        ApiError(int code, String text) {
            super(text);
            this.code = code;
        }
    }

    /** The user an external account is linked to, or null. */
    private User linkedUser(String providerCode, String externalId) {
        for (User user : users.values()) {
            if (externalId.equals(user.externalAccounts.get(providerCode))) {
                return user;
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        int status = 200;
        String body;
        try {
            String raw = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject request = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
            // a GET's (or DELETE's) parameters come in its query: routes read them as the body's
            for (Map.Entry<String, String> parameter : query(exchange).entrySet()) {
                request.put(parameter.getKey(), parameter.getValue());
            }
            boolean scv = path.startsWith(SCV_PATH);
            if (!scv) {
                lastHeaders = exchange.getRequestHeaders();
            }
            JSONObject claims = scv ? null : verify(exchange.getRequestHeaders().getFirst("Authorization"));
            JSONObject answer = route(method, path, request, claims);
            // a route answering a JSON array hands it over under ARRAY_ANSWER
            body = String.valueOf(answer.has(ARRAY_ANSWER) ? answer.get(ARRAY_ANSWER) : answer);
        } catch (ApiError e) {
            status = 500;
            try {
                body = e.fields.put("error", e.code).put("text", e.getMessage()).toString();
            } catch (JSONException never) {
                throw new IllegalStateException(never);
            }
        } catch (JSONException e) {
            status = 500;
            body = "{\"error\":" + ERROR_INVALID_BODY + ",\"text\":\"invalid json body\"}";
        }
        send(exchange, status, body);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, "application/json", body);
    }

    /** Writes the answer in that content type; an empty body goes as none (a redirect). */
    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject route(String method, String path, JSONObject request, JSONObject claims)
            throws ApiError, JSONException {
        // sign-in modules (login google / gamania, link, transfer): before any route reads
        // the authn token of a login or link, a module's token there becomes an external account
        moduleAccount(request.optString("auth_provider_code"), request.optString("authn_token"));
        if (path.startsWith(SCV_PATH) && path.endsWith("/send") && "POST".equals(method)) {
            return scvLog(path.substring(SCV_PATH.length(), path.length() - "/send".length()), request);
        }
        if ("/sessions/v1.0/guest_token".equals(path)) {
            String token = UUID.randomUUID().toString();
            String guest = "guest-" + UUID.randomUUID();
            users.put(guest, new User(guest, "ga-" + guest, ""));
            authnTokens.put(token, guest);
            return new JSONObject().put("authn_token", token);
        }
        if ("/sessions/v1.0/login_sessions;token".equals(path)) {
            String userId = authnTokens.get(claims.optString("access_token"));
            String[] external = externalTokens.get(claims.optString("access_token"));
            if (external != null) {
                // an external account with no platform user yet signs up first (the sign-up page)
                User linked = linkedUser(external[0], external[1]);
                if (linked == null) {
                    String signupSession = UUID.randomUUID().toString();
                    signupSessions.put(signupSession, external);
                    ApiError signUp = new ApiError(ERROR_SIGN_UP_REQUIRED, "sign-up required");
                    signUp.fields.put("signup_session", signupSession);
                    throw signUp;
                }
                userId = linked.id;
            }
            if (userId == null) {
                throw new ApiError(ERROR_ACCOUNT_NOT_FOUND, "no account for this authn token");
            }
            String loginSessionId = UUID.randomUUID().toString();
            loginSessions.put(loginSessionId, userId);
            userCredentialCodes.put(userId, request.optString("auth_provider_code", "np_email")); // none: the platform's
            return new JSONObject().put("session", loginSessionId).put("login_session_id", loginSessionId);
        }
        if ("/sessions/v1.0/sessions".equals(path)) {
            String loginSessionId = request.optString("login_session_id");
            String userId = loginSessions.remove(loginSessionId);
            if (userId == null || !loginSessionId.equals(claims.optString("access_token"))) {
                throw new ApiError(ERROR_INVALID_SESSION, "invalid login session");
            }
            return issueSession(userId, "ga-" + userId);
        }
        if ("/sessions/v1.0/authn_token".equals(path)) {
            // web views: a one-time token for the session's user, exchanged on the SSO page
            String token = UUID.randomUUID().toString();
            authnTokens.put(token, session(claims).userId);
            return new JSONObject().put("authn_token", token);
        }
        if ("/sessions/v1.0/login_sessions;pin_code".equals(path)) {
            // a login with a PIN code's token (merge block below), before refresh takes the path
            return merge(method, path, request, claims);
        }
        if (path.startsWith("/sessions/v1.0/") && "POST".equals(method)) {
            return refresh(path.substring("/sessions/v1.0/".length()), request);
        }
        if (path.startsWith("/sessions/v1.0/") && "GET".equals(method)) {
            // verify / ping: the session in the path, signed with it
            String id = path.substring("/sessions/v1.0/".length());
            Session s = session(claims);
            if (!id.equals(claims.optString("access_token"))) {
                throw new ApiError(ERROR_INVALID_SESSION, "invalid session");
            }
            JSONObject verified = sessionJson(id, s);
            verified.remove("session_secret");
            return verified;
        }
        if (path.startsWith("/sessions/v1.0/") && "DELETE".equals(method)) {
            if (sessions.remove(path.substring("/sessions/v1.0/".length())) == null) {
                throw new ApiError(ERROR_INVALID_SESSION, "invalid session");
            }
            return new JSONObject();
        }
        if (path.matches("/logs/v1\\.0/[^/]+/logs") && "POST".equals(method)) {
            return mapLogs(path.split("/")[3], claims, request);
        }
        if (path.startsWith("/game/")) {
            Session session = session(claims);
            switch (method) {
                case "GET":
                    JSONObject found = objects.get(path);
                    if (found == null) {
                        throw new ApiError(ERROR_NOT_FOUND, "no object at " + path);
                    }
                    return found;
                case "POST":
                case "PUT":
                    JSONObject stored = new JSONObject(request.toString()).put("updated_by", session.userId);
                    objects.put(path, stored);
                    return stored;
                case "DELETE":
                    if (objects.remove(path) == null) {
                        throw new ApiError(ERROR_NOT_FOUND, "no object at " + path);
                    }
                    return new JSONObject();
                default:
                    break;
            }
        }
        // link / unlink an external account: the account of an externalTokens token
        if ("/account/v2.0/me/external_account".equals(path) && "POST".equals(method)) {
            User user = users.get(session(claims).userId);
            String code = request.optString("auth_provider_code");
            String[] external = externalTokens.remove(request.optString("authn_token"));
            if (external == null || !external[0].equals(code)) {
                throw new ApiError(ERROR_INVALID_BODY, "no " + code + " account for this authn token");
            }
            if (user.externalAccounts.containsKey(code) || linkedUser(code, external[1]) != null) {
                throw new ApiError(ERROR_ALREADY_LINKED, code + " account already linked");
            }
            user.externalAccounts.put(code, external[1]);
            return new JSONObject();
        }
        if (path.startsWith("/account/v2.0/me/external_account/") && "DELETE".equals(method)) {
            String code = path.substring("/account/v2.0/me/external_account/".length());
            if (users.get(session(claims).userId).externalAccounts.remove(code) == null) {
                throw new ApiError(ERROR_NOT_FOUND, "no " + code + " account linked");
            }
            return new JSONObject();
        }
        // geolocation (country pickers, policy, NcExtra.getGeoLocation): the country this server places the caller in
        if ("/geolocations/v1.0/me".equals(path) && "GET".equals(method)) {
            return new JSONObject().put("geolocation", country);
        }
        // transfer code and transfer account: move;check, move;start, move;end, {code}
        if (path.startsWith(MOVE_PATH)) {
            return transfer(method, path.substring(MOVE_PATH.length()), request, users.get(session(claims).userId));
        }
        // user profile, profile images and their upload, accounts by game code, account info
        if ("/users/v1.0/me/user_profile".equals(path) && "GET".equals(method)) {
            User user = users.get(session(claims).userId);
            return new JSONObject().put("user_id", user.id).put("login_name", user.loginName).put("user_name", user.loginName);
        }
        if (path.matches("/profileimage/v1\\.0/(my/)?game_profile_images/[^/]+")) {
            return profileImage(method, path, request, users.get(session(claims).userId));
        }
        if (path.startsWith("/fizz/v2.0/") && "POST".equals(method)) {
            return fizz(path, request, session(claims).userId);
        }
        if (path.matches("/users/v1\\.0/me/games/[^/]+/accounts") && "GET".equals(method)) {
            String gameAccountId = users.get(session(claims).userId).gameAccountId;
            JSONArray accounts = new JSONArray();
            if (gameAccountId != null) {
                accounts.put(new JSONObject().put("game_code", path.split("/")[5]).put("game_account_id", gameAccountId));
            }
            return new JSONObject().put(ARRAY_ANSWER, accounts);
        }
        if ("/account/v1.0/me/user_credentials".equals(path) && "GET".equals(method)) {
            User user = users.get(session(claims).userId);
            JSONArray credentials = new JSONArray();
            if (!user.loginName.isEmpty()) {
                credentials.put(new JSONObject().put("user_credential_code", "np").put("display_name", user.loginName));
            }
            for (Map.Entry<String, String> external : user.externalAccounts.entrySet()) {
                credentials.put(new JSONObject().put("user_credential_code", external.getKey()).put("display_name", external.getValue()));
            }
            return new JSONObject().put("user_credentials", credentials);
        }
        if ("/account/v1.0/me/country".equals(path) && "GET".equals(method)) {
            session(claims);
            return new JSONObject().put("country_code", country);
        }
        // shop: rebilling count, quotas, warehouse, limits, goods, subscriptions
        JSONObject shop = shop(method, path, request, claims);
        if (shop != null) {
            return shop;
        }
        // push: device registration and topics, and the button action target
        if (path.startsWith(PUSH_PATH)) {
            return push(method, path.substring(PUSH_PATH.length()), request, session(claims).userId);
        }
        if (PUSH_ACTION_PATH.equals(path) && "GET".equals(method)) {
            pushActions.add(request.optString("action_key"));
            System.out.println("push button action: " + request.optString("action_key"));
            return new JSONObject();
        }
        // account merge with PIN code: merge condition, subscription, merge;start,
        // merge;end, obligations, game account selection, the app's group code, two-channel auth (cdst)
        if (path.startsWith("/account/v2.0/merge") || path.startsWith("/two_channel_auth/v1.0/cdst/")
                || path.matches("/apps/v1\\.0/[^/]+/group_code")) {
            return merge(method, path, request, claims);
        }
        // Google Play payments: pay try, pay complete, promo complete, subscription
        // check, payment info (restore), rebilling list (abnormal refund); OneStore and Samsung
        // payments: their pay complete
        if (path.matches("/mpay/v1\\.0/(payment(/complete/(google|onestore/v6|samsung)|/try)?|google/promocode/complete"
                + "|subscription/me/subscriptions/check|payments/rebilling)")) {
            return payment(method, path.substring(PAY_PATH.length()), request, users.get(session(claims).userId));
        }
        // device factor: a POST of a device_fingerprint to the two-factor devices path, so before it
        if (DEVICES_PATH.equals(path) && request.has("device_fingerprint")) {
            return extra(method, path, request, claims);
        }
        // two-factor authentication: registered devices, status, authenticate
        if (path.startsWith(DEVICES_PATH) || path.startsWith(TWO_FACTOR_PATH)) {
            return twoFactor(method, path, request, session(claims).userId);
        }
        // report: report type context, attachment token, reports, daily limits;
        // social: the client code of the caller's linked external account
        if (path.startsWith("/enforcement/")) {
            return report(method, path, request, users.get(session(claims).userId));
        }
        if (path.matches("/account/v2\\.0/me/external_account/[^/]+/access_token") && "GET".equals(method)) {
            String code = path.split("/")[5];
            if (!users.get(session(claims).userId).externalAccounts.containsKey(code)) {
                throw new ApiError(ERROR_NO_ACCESS_TOKEN, "no " + code + " account linked: its client code comes from the web");
            }
            return new JSONObject().put("token", UUID.randomUUID().toString()).put("type", "code");
        }
        // good reviews, translation, ads, YouTube reward
        if (path.matches("/(good_reviews|translation|ads)/.*") || "/mpay/v1.0/reward/deliver/google".equals(path)) {
            return extra(method, path, request, claims);
        }
        // storage: buckets and objects; app configuration: policy key,
        // policy and maintenance on the configuration server
        if (path.startsWith(STORAGE_PATH)) {
            return storage(method, path.substring(STORAGE_PATH.length()), request, session(claims).userId);
        }
        if (path.startsWith(CONFIG_PATH)) {
            return configuration(method, path.substring(CONFIG_PATH.length()), request);
        }
        // policy: a country's platform code tags; campaigns: a placement's campaign
        if ("/platform_code/v1.0/codes/nrn:np:code:country/values".equals(path) && "GET".equals(method)) {
            String value = request.optString("value");
            return new JSONObject().put("key", request.optString("key")).put("value", value)
                    .put("tags", new JSONArray(countryTags.getOrDefault(value, List.of())));
        }
        if (path.startsWith(CAMPAIGNS_PATH) && "GET".equals(method)) {
            return campaign(path.substring(CAMPAIGNS_PATH.length()), request.optString("except_campaign_keys"));
        }
        throw new ApiError(ERROR_NOT_FOUND, method + " " + path + " is not served");
    }

    // Google Play payments. POST payment (pay try) keeps the caller's order under a new
    // payment_id, delivery_status 1. POST payment/complete/google (onestore/v6, samsung)
    // completes the caller's order when its purchase_data (the store purchase) is of the order's
    // goods: delivery_status 2, store = that path's store, answers pg_payment_key = the store order id; POST google/promocode/complete keeps a completed order
    // made from the request (its payment_data.purchase_data). A completed order puts its goods in
    // the game account's warehouse (subscriptions for type 3; the shop block's maps). GET payment/try
    // answers the caller's order of ?payment_id (6800 unknown, 6805 another game account's). POST
    // subscription/me/subscriptions/check answers result_code 0, fail_reason 2 when one of the sent
    // purchase_tokens already paid that goods, else result_code 1. GET payments/rebilling lists the
    // caller's orders marked by refundPayment (refunded by the store, goods kept) as rebilling_list,
    // until an order naming one as parent_payment_id completes.
    public static final int ERROR_PAYMENT_NOT_FOUND = 6800;
    public static final int ERROR_PURCHASE_MISMATCH = 6801;
    public static final int ERROR_PAYMENT_NOT_YOURS = 6805;
    private static final String PAY_PATH = "/mpay/v1.0/";
    /** payment_id -> the order as sent, with game_account_id, delivery_status, purchase_token, refunded. */
    public final Map<String, JSONObject> payments = new ConcurrentHashMap<>();

    /** The store refunded that order while the goods stay delivered (an abnormal refund). */
    public void refundPayment(String paymentId) throws JSONException {
        JSONObject order = payments.get(paymentId);
        order.put("refunded", true);
        rebillings.merge(order.optString("game_account_id"), 1, Integer::sum);
    }

    private JSONObject payment(String method, String what, JSONObject request, User user) throws ApiError, JSONException {
        boolean post = "POST".equals(method);
        if (post && ("payment".equals(what) || "google/promocode/complete".equals(what))) {
            String id = "pay-" + UUID.randomUUID();
            JSONObject order = new JSONObject(request.toString()).put("payment_id", id)
                    .put("game_account_id", user.gameAccountId).put("delivery_status", 1);
            payments.put(id, order);
            return "payment".equals(what) ? new JSONObject().put("payment_id", id)
                    : complete(order, new JSONObject(request.getJSONObject("payment_data").getString("purchase_data")));
        }
        if (!post && "payment/try".equals(what)) {
            return order(request.optString("payment_id"), user);
        }
        if (post && what.startsWith("payment/complete/")) {
            JSONObject order = order(request.optString("payment_id"), user);
            JSONObject purchase = new JSONObject(request.getString("purchase_data"));
            if (!purchase.optString("productId").equals(order.optString("pg_goods_key"))) {
                throw new ApiError(ERROR_PURCHASE_MISMATCH, "the purchase is not of the order's goods");
            }
            return complete(order.put("store", what.split("/")[2]), purchase);
        }
        if (post && "subscription/me/subscriptions/check".equals(what)) {
            String tokens = String.valueOf(request.optJSONArray("purchase_tokens"));
            for (JSONObject order : payments.values()) {
                if (order.has("purchase_token") && order.optString("pg_goods_key").equals(request.optString("pg_goods_key"))
                        && tokens.contains("\"" + order.optString("purchase_token") + "\"")) {
                    return new JSONObject().put("result_code", 0).put("fail_reason", 2);
                }
            }
            return new JSONObject().put("result_code", 1);
        }
        if (!post && "payments/rebilling".equals(what)) {
            JSONArray list = new JSONArray();
            for (JSONObject order : payments.values()) {
                if (order.optBoolean("refunded") && order.optString("game_account_id").equals(user.gameAccountId)) {
                    list.put(order);
                }
            }
            return new JSONObject().put("rebilling_list", list);
        }
        throw new ApiError(ERROR_NOT_FOUND, method + " " + PAY_PATH + what + " is not served");
    }

    private JSONObject order(String paymentId, User user) throws ApiError {
        JSONObject order = payments.get(paymentId);
        if (order == null) {
            throw new ApiError(ERROR_PAYMENT_NOT_FOUND, "unknown payment " + paymentId);
        }
        if (!order.optString("game_account_id").equals(user.gameAccountId)) {
            throw new ApiError(ERROR_PAYMENT_NOT_YOURS, "not your payment " + paymentId);
        }
        return order;
    }

    /** The order is paid by that store purchase: its goods delivered, its parent (if rebilled) no longer listed. */
    private JSONObject complete(JSONObject order, JSONObject purchase) throws JSONException {
        String account = order.optString("game_account_id");
        String goodsKey = order.optString("pg_goods_key");
        if (order.optInt("delivery_status") != 2) {
            if (order.optInt("pg_goods_type") == 3) {
                subscriptions.computeIfAbsent(account, a -> new CopyOnWriteArrayList<>()).add(goodsKey);
            } else {
                warehouse.computeIfAbsent(account, a -> new JSONArray())
                        .put(new JSONObject().put("pg_goods_key", goodsKey).put("payment_id", order.optString("payment_id")));
            }
        }
        order.put("delivery_status", 2).put("purchase_token", purchase.optString("purchaseToken"))
                .put("pg_payment_key", purchase.optString("orderId"));
        JSONObject parent = payments.get(order.optString("parent_payment_id"));
        if (parent != null && parent.remove("refunded") != null) {
            rebillings.merge(account, -1, Integer::sum);
        }
        return new JSONObject().put("pg_payment_key", order.optString("pg_payment_key"));
    }

    // Transfer code / transfer account. move;start hands out {token_id, token_secret} for the
    // session user's game account (the secret is the transfer code); move;end under another user's
    // session moves that game account to that user, whose former game account is dropped. The
    // source user keeps no game account in this app: move;check then answers 0 (1 while the user
    // has a game account to move) and move;start is refused. A token whose game account already
    // left its user (a code used twice) or already is the caller's answers 3780, "already moved".
    public static final int ERROR_ALREADY_MOVED = 3780;
    private static final String MOVE_PATH = "/users/v1.0/me/game_accounts/";
    /** token_secret -> {token_id, source user id, game account id}. */
    private final Map<String, String[]> moveTokens = new ConcurrentHashMap<>();

    private JSONObject transfer(String method, String what, JSONObject request, User user) throws ApiError, JSONException {
        if ("move;check".equals(what) && "GET".equals(method)) {
            return new JSONObject().put("is_user_changeable", user.gameAccountId == null ? 0 : 1);
        }
        if ("move;start".equals(what) && "POST".equals(method)) {
            if (user.gameAccountId == null) {
                throw new ApiError(ERROR_ALREADY_MOVED, "no game account to move: already moved");
            }
            String[] token = {UUID.randomUUID().toString(), user.id, user.gameAccountId};
            String secret = UUID.randomUUID().toString();
            moveTokens.put(secret, token);
            return new JSONObject().put("token_id", token[0]).put("token_secret", secret);
        }
        boolean end = "move;end".equals(what) && "POST".equals(method);
        String[] token = end || "GET".equals(method) ? moveTokens.get(end ? request.optString("token_secret") : what) : null;
        if (token == null || !request.optString("token_id", token[0]).equals(token[0])) {
            throw new ApiError(ERROR_NOT_FOUND, "unknown transfer code");
        }
        User source = users.get(token[1]);
        if (!end) {
            return new JSONObject().put("game_account_id", token[2])
                    .put("user_name", source.loginName).put("login_name", source.loginName);
        }
        if (!token[2].equals(source.gameAccountId) || source == user) {
            throw new ApiError(ERROR_ALREADY_MOVED, "game account already moved");
        }
        user.gameAccountId = token[2];
        source.gameAccountId = null;
        return new JSONObject().put("game_account_id", token[2]);
    }

    // Policy and campaigns. The platform code tags of each country (ISO code; none: no
    // tags), e.g. "gdpr" for the countries the GDPR covers. The campaigns of each placement, in order:
    // GET CAMPAIGNS_PATH{placement} answers the first whose campaign_key is not in the request's
    // except_campaign_keys (comma-separated), its url (a web campaign's page) on this server; none: 1404.
    public final Map<String, List<String>> countryTags = new ConcurrentHashMap<>(Map.of(
            "DE", List.of("gdpr", "eea"), "FR", List.of("gdpr", "eea"), "NO", List.of("eea"), "GB", List.of("gdpr")));
    public final Map<String, JSONArray> campaigns = new ConcurrentHashMap<>(Map.of(
            "lobby", shopCatalog("[{'campaign_key':'welcome','trial_type':1,'url':'/campaign/welcome'},{'campaign_key':'event','url':'/campaign/event'}]"),
            "shop", shopCatalog("[{'campaign_key':'sale','title':'Weekend sale','message':'Gems at half price'}]")));
    private static final String CAMPAIGNS_PATH = "/campaigns/v1.0/";

    private JSONObject campaign(String placement, String except) throws ApiError, JSONException {
        JSONArray list = campaigns.getOrDefault(placement, new JSONArray());
        for (int i = 0; i < list.length(); i++) {
            JSONObject c = new JSONObject(list.getJSONObject(i).toString());
            if (!List.of(except.split(",")).contains(c.getString("campaign_key"))) {
                return c.has("url") ? c.put("url", "http://127.0.0.1:" + server.getAddress().getPort() + c.getString("url")) : c;
            }
        }
        throw new ApiError(ERROR_NOT_FOUND, "no campaign for placement " + placement);
    }

    // Extra, NLP, ads and the YouTube reward. Good reviews: GET reviews/me/status answers
    // {reviewed}: whether the user posted one; POST reviews keeps the user's review {rating}. Device
    // factor (app token): POST DEVICES_PATH {device_tag, platform, device_fingerprint} answers the
    // device_tag (a new one when none is sent) and a new device_token, kept with the factor.
    // Translation (the server's work, not done here): health answers {region, status "ok"}; short_text
    // and username answer each text as "[target_lang] text". Ads: config/{app_id} answers {app_id,
    // placements: adUnits}; ad/{app_id}/{placement}/try keeps a try {ad_try_id, placement, ad_unit_id,
    // state "tried", extra_data} (a placement not in adUnits: 1404); ad/{ad_try_id}/complete|fail ends it
    // (an unknown try: 1404, one already ended: 1409). YouTube reward: POST reward/deliver/google
    // {youtube_reward_token, ...} delivers a token to the user once (again: 1409).
    public static final int ERROR_ALREADY_DONE = 1409;
    /** The server's ad settings: placement -> ad unit id. */
    public final Map<String, String> adUnits = new ConcurrentHashMap<>(Map.of("reward_1", "unit-reward-1", "interstitial_1", "unit-interstitial-1"));
    /** user id -> review; device_token -> device factor; ad_try_id -> try; reward token -> delivery. */
    public final Map<String, JSONObject> goodReviews = new ConcurrentHashMap<>();
    public final Map<String, JSONObject> deviceFactors = new ConcurrentHashMap<>();
    public final Map<String, JSONObject> adTries = new ConcurrentHashMap<>();
    public final Map<String, JSONObject> youtubeRewards = new ConcurrentHashMap<>();

    private synchronized JSONObject extra(String method, String path, JSONObject request, JSONObject claims) throws ApiError, JSONException {
        String[] parts = path.split("/");
        String call = method + " " + path;
        if (call.equals("GET /good_reviews/v2.0/reviews/me/status")) {
            return new JSONObject().put("reviewed", goodReviews.containsKey(session(claims).userId));
        }
        if (call.equals("POST /good_reviews/v2.0/reviews")) {
            goodReviews.put(session(claims).userId, request);
            return request;
        }
        if (call.equals("POST " + DEVICES_PATH)) {
            String token = UUID.randomUUID().toString();
            deviceFactors.put(token, request);
            System.out.println("device factor: " + request.getJSONObject("device_fingerprint"));
            return new JSONObject().put("device_tag", request.optString("device_tag", UUID.randomUUID().toString())).put("device_token", token);
        }
        if (call.equals("GET /translation/v1.0/health")) {
            return new JSONObject().put("region", request.optString("region")).put("status", "ok");
        }
        String lang = "[" + request.optString("target_lang") + "] ";
        if (call.equals("POST /translation/v1.0/short_text")) {
            session(claims);
            return new JSONObject(request.toString()).put("translated_title", lang + request.optString("source_title"))
                    .put("translated_content", lang + request.optString("source_content"));
        }
        if (call.equals("POST /translation/v1.0/username")) {
            session(claims);
            JSONArray names = request.getJSONArray("character_names");
            JSONArray answers = new JSONArray();
            for (int i = 0; i < names.length(); i++) {
                answers.put(new JSONObject().put("character_name", names.getString(i)).put("transliterated_name", lang + names.getString(i)));
            }
            return new JSONObject().put("target_lang", request.optString("target_lang")).put("character_names", answers);
        }
        if ("GET".equals(method) && path.matches("/ads/v1\\.0/config/[^/]+")) {
            return new JSONObject().put("app_id", parts[4]).put("placements", new JSONObject(adUnits));
        }
        if ("POST".equals(method) && path.matches("/ads/v1\\.0/ad/[^/]+/[^/]+/try")) {
            session(claims);
            if (!adUnits.containsKey(parts[5])) {
                throw new ApiError(ERROR_NOT_FOUND, "no placement " + parts[5]);
            }
            String id = UUID.randomUUID().toString();
            JSONObject adTry = new JSONObject().put("ad_try_id", id).put("placement", parts[5]).put("ad_unit_id", adUnits.get(parts[5]))
                    .put("state", "tried").put("extra_data", request);
            adTries.put(id, adTry);
            return adTry;
        }
        if ("POST".equals(method) && path.matches("/ads/v1\\.0/ad/[^/]+/(complete|fail)")) {
            session(claims);
            JSONObject adTry = adTries.get(parts[4]);
            if (adTry == null) {
                throw new ApiError(ERROR_NOT_FOUND, "no ad try " + parts[4]);
            }
            if (!"tried".equals(adTry.getString("state"))) {
                throw new ApiError(ERROR_ALREADY_DONE, "ad try " + parts[4] + " is " + adTry.getString("state"));
            }
            return adTry.put("state", parts[5].equals("fail") ? "failed" : "completed");
        }
        if (call.equals("POST /mpay/v1.0/reward/deliver/google")) {
            String userId = session(claims).userId;
            String token = request.optString("youtube_reward_token");
            if (token.isEmpty() || youtubeRewards.containsKey(token)) {
                throw new ApiError(token.isEmpty() ? ERROR_INVALID_BODY : ERROR_ALREADY_DONE, "reward token " + token + " is not deliverable");
            }
            youtubeRewards.put(token, new JSONObject(request.toString()).put("user_id", userId));
            return youtubeRewards.get(token);
        }
        throw new ApiError(ERROR_NOT_FOUND, call + " is not served");
    }

    // Storage: each user's buckets and objects under STORAGE_PATH. POST {bucket} keeps
    // {name, metadata}, GET answers it, DELETE drops it with its objects. In a kept bucket POST
    // {bucket}/objects/{object} keeps {bucket_name, name, value, metadata}; PUT changes its value
    // and with expiration_seconds > 0 makes it expire that many seconds later (expires_at, ms); GET
    // answers it, DELETE drops it. GET objects;multi?objects=[{bucket_name, object_name}] answers
    // {bucket_objects:[...]}, those kept. A bucket or object not kept (or expired): 1404.
    private static final String STORAGE_PATH = "/storage/v1.0/buckets/";
    /** user id + " " + bucket (+ "/" + object) -> the bucket or object kept. */
    private final Map<String, JSONObject> storage = new ConcurrentHashMap<>();

    private synchronized JSONObject storage(String method, String what, JSONObject request, String userId) throws ApiError, JSONException {
        if ("objects;multi".equals(what) && "GET".equals(method)) {
            JSONArray names = new JSONArray(request.optString("objects", "[]"));
            JSONArray found = new JSONArray();
            for (int i = 0; i < names.length(); i++) {
                JSONObject name = names.getJSONObject(i);
                JSONObject object = stored(userId + " " + name.optString("bucket_name") + "/" + name.optString("object_name"));
                if (object != null) {
                    found.put(object);
                }
            }
            return new JSONObject().put("bucket_objects", found);
        }
        String[] names = what.split("/objects/", 2);
        String key = userId + " " + names[0] + (names.length > 1 ? "/" + names[1] : "");
        if (names.length > 1 && stored(userId + " " + names[0]) == null) {
            throw new ApiError(ERROR_NOT_FOUND, "no bucket " + names[0]);
        }
        if ("POST".equals(method)) {
            JSONObject kept = names.length == 1 ? new JSONObject().put("name", names[0])
                    : new JSONObject().put("bucket_name", names[0]).put("name", names[1]).put("value", request.opt("value"));
            storage.put(key, kept.put("metadata", request.opt("metadata")));
            return kept;
        }
        JSONObject kept = stored(key);
        if (kept == null) {
            throw new ApiError(ERROR_NOT_FOUND, "no " + (names.length == 1 ? "bucket " : "object ") + what);
        }
        if ("PUT".equals(method) && names.length > 1) {
            int seconds = request.optInt("expiration_seconds");
            return kept.put("value", request.opt("value")).put("expires_at", seconds > 0 ? System.currentTimeMillis() + seconds * 1000L : null);
        }
        if ("DELETE".equals(method)) {
            storage.keySet().removeIf(k -> k.equals(key) || k.startsWith(key + "/"));
            return new JSONObject();
        }
        if (!"GET".equals(method)) {
            throw new ApiError(ERROR_NOT_FOUND, method + " " + STORAGE_PATH + what + " is not served");
        }
        return kept;
    }

    /** The bucket or object kept under that key; an object past its expires_at is dropped. */
    private JSONObject stored(String key) {
        JSONObject kept = storage.get(key);
        if (kept != null && kept.optLong("expires_at", Long.MAX_VALUE) <= System.currentTimeMillis()) {
            storage.remove(key);
            return null;
        }
        return kept;
    }

    // App configuration on the configuration server (configuration_server_url), signed
    // with the app's token; the server's settings for each registered app. GET CONFIG_PATH + "key"
    // answers a key of the request's app and type (app_config_type_key, or the legacy numeric
    // app_config_type); GET "policy" answers the request's app_id, app_version and type with
    // customFields; POST "policy/maintenance" answers them with is_maintenance and, while the type
    // is under maintenance (maintenance), its message. An app_id no app registered: 1404.
    private static final String CONFIG_PATH = "/MobileAppConfigSdk/app/";
    /** The custom fields of every app's configuration. */
    public final JSONObject customFields = new JSONObject(Map.of("notice", "Welcome", "min_app_version", "1.0.0"));
    /** App config types under maintenance -> the message shown meanwhile. */
    public final Map<String, String> maintenance = new ConcurrentHashMap<>(Map.of("qa", "Under maintenance until 10:00 UTC"));

    private JSONObject configuration(String method, String what, JSONObject request) throws ApiError, JSONException {
        String appId = request.optString("app_id");
        if (!apps.containsKey(appId)) {
            throw new ApiError(ERROR_NOT_FOUND, "no app " + appId);
        }
        String type = request.optString("app_config_type_key", request.optString("app_config_type"));
        JSONObject answer = new JSONObject().put("app_id", appId).put("app_config_type", type);
        if ("key".equals(what) && "GET".equals(method)) {
            return answer.put("key", UUID.nameUUIDFromBytes((appId + "/" + type).getBytes(StandardCharsets.UTF_8)).toString());
        }
        answer.put("app_version", request.opt("app_version"));
        if ("policy".equals(what) && "GET".equals(method)) {
            return answer.put("custom_fields", new JSONObject(customFields.toString()));
        }
        if ("policy/maintenance".equals(what) && "POST".equals(method)) {
            return answer.put("is_maintenance", maintenance.containsKey(type)).put("message", maintenance.get(type));
        }
        throw new ApiError(ERROR_NOT_FOUND, method + " " + CONFIG_PATH + what + " is not served");
    }

    // Reports. GET report_types/{id}/context answers the form's context: the type and the
    // reporter's game account. POST reports/attachments;token gives {token_id, upload_info.upload_url}
    // as the fizz tokens do (the upload goes to FIZZ_FILES; with attachmentsOpen off, a test's call,
    // the token comes without upload_info). POST v2.0/reports keeps the report
    // (game_account_id, report_type_ids and context needed) and answers it with its report_id. GET
    // daily_report_limits?counting_key= counts the caller's reports of today with that counting_key
    // (a report's extra field) against maxDailyReports; a report over it: 24930.
    // Social: GET /account/v2.0/me/external_account/{code}/access_token answers {token, type:"code"}
    // while the caller has that account linked, else 24920; the provider's page CLIENT_CODE_PAGE
    // (unsigned) takes the user's "account" and answers 302 to return_uri?code=.. (a form without it).
    public static final int ERROR_NO_ACCESS_TOKEN = 24920;
    public static final int ERROR_REPORT_LIMIT = 24930;
    private static final String CLIENT_CODE_PAGE = "/facebook/oauth/client_code";
    public volatile int maxDailyReports = 3;
    public volatile boolean attachmentsOpen = true;
    public final List<JSONObject> reports = new CopyOnWriteArrayList<>();

    private JSONObject report(String method, String path, JSONObject request, User user) throws ApiError, JSONException {
        if (path.matches("/enforcement/v1\\.0/report_types/[^/]+/context") && "GET".equals(method)) {
            return new JSONObject().put("report_type_id", path.split("/")[4]).put("reporter_game_account_id", user.gameAccountId);
        }
        if ("/enforcement/v1.0/reports/attachments;token".equals(path) && "POST".equals(method)) {
            JSONObject token = fizz("/fizz/v2.0/tokens", request, user.id);
            token.remove(attachmentsOpen ? "" : "upload_info");
            return token;
        }
        String today = java.time.LocalDate.now().toString();
        int count = 0;
        for (JSONObject report : reports) {
            count += user.id.equals(report.optString("reporter_user_id")) && today.equals(report.optString("reported_on"))
                    && request.optString("counting_key").equals(report.optString("counting_key")) ? 1 : 0;
        }
        if ("/enforcement/v1.0/reports/daily_report_limits".equals(path) && "GET".equals(method)) {
            return new JSONObject().put("daily_report_count", count).put("max_report_limit", maxDailyReports);
        }
        if (!"/enforcement/v2.0/reports".equals(path) || !"POST".equals(method)) {
            throw new ApiError(ERROR_NOT_FOUND, method + " " + path + " is not served");
        }
        if (request.optString("game_account_id").isEmpty() || request.optJSONArray("report_type_ids") == null
                || request.optJSONObject("context") == null) {
            throw new ApiError(ERROR_INVALID_BODY, "a report needs game_account_id, report_type_ids and context");
        }
        if (count >= maxDailyReports) {
            throw new ApiError(ERROR_REPORT_LIMIT, "daily report limit reached");
        }
        JSONObject report = new JSONObject(request.toString()).put("report_id", UUID.randomUUID().toString())
                .put("reporter_user_id", user.id).put("reported_on", today);
        reports.add(report);
        return report;
    }

    private void clientCodePage(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        if (!query.containsKey("account")) {
            send(exchange, 200, "text/html", "<html><body><form><input type=\"hidden\" name=\"return_uri\" value=\""
                    + query.getOrDefault("return_uri", "").replace("\"", "&quot;") + "\"><input name=\"account\"><button>OK</button></form></body></html>");
            return;
        }
        exchange.getResponseHeaders().set("Location", query.get("return_uri") + "?code=" + UUID.randomUUID());
        send(exchange, 302, "text/html", "");
    }

    // Two-factor authentication. Each user's registered devices, in registration order:
    // POST DEVICES_PATH {device_id, description} registers one (again: keeps its date, takes the
    // name; past deviceLimit devices: 24101), PUT .../{device_id} {description} renames it, DELETE
    // drops it (a device the user has not registered: 1404), GET answers {limit, devices:[{device_id,
    // registered, description}]}. GET TWO_FACTOR_PATH + "status" answers {active}: whether the user
    // has a device; POST TWO_FACTOR_PATH + "authenticate" {app_id, device_id} from a registered
    // device answers an authn token of the user (as POST /sessions/v1.0/authn_token; else 24102).
    public static final int ERROR_DEVICE_LIMIT = 24101;
    public static final int ERROR_DEVICE_NOT_REGISTERED = 24102;
    private static final String DEVICES_PATH = "/device_id/v1.0/devices";
    private static final String TWO_FACTOR_PATH = "/two_factor_auth/v1.0/me/";
    /** The server's setting: how many devices a user may register. */
    public volatile int deviceLimit = 3;
    private final Map<String, Map<String, JSONObject>> twoFactorDevices = new ConcurrentHashMap<>();

    private synchronized JSONObject twoFactor(String method, String path, JSONObject request, String userId) throws ApiError, JSONException {
        Map<String, JSONObject> mine = twoFactorDevices.computeIfAbsent(userId, id -> new LinkedHashMap<>());
        String deviceId = path.startsWith(DEVICES_PATH + "/") ? path.substring(DEVICES_PATH.length() + 1) : request.optString("device_id");
        JSONObject device = mine.get(deviceId);
        String call = method + " " + path.replace(TWO_FACTOR_PATH, "");
        if (call.equals("GET " + DEVICES_PATH)) {
            return new JSONObject().put("limit", deviceLimit).put("devices", new JSONArray(mine.values()));
        }
        if (call.equals("POST " + DEVICES_PATH)) {
            if (deviceId.isEmpty()) {
                throw new ApiError(ERROR_INVALID_BODY, "a device needs a device_id");
            }
            if (device == null && mine.size() >= deviceLimit) {
                throw new ApiError(ERROR_DEVICE_LIMIT, "no more than " + deviceLimit + " devices");
            }
            String registered = device != null ? device.getString("registered")
                    : java.time.Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString();
            device = new JSONObject().put("device_id", deviceId).put("registered", registered).put("description", request.optString("description"));
            mine.put(deviceId, device);
            return device;
        }
        if (call.equals("GET status")) {
            return new JSONObject().put("active", !mine.isEmpty());
        }
        if (call.equals("POST authenticate")) {
            if (device == null) {
                throw new ApiError(ERROR_DEVICE_NOT_REGISTERED, "device " + deviceId + " is not registered");
            }
            String token = UUID.randomUUID().toString();
            authnTokens.put(token, userId);
            return new JSONObject().put("authn_token", token);
        }
        if (device == null || !path.startsWith(DEVICES_PATH + "/")) {
            throw new ApiError(ERROR_NOT_FOUND, call + ": no such device");
        }
        if ("PUT".equals(method)) {
            return device.put("description", request.optString("description"));
        }
        if ("DELETE".equals(method)) {
            mine.remove(deviceId);
            return new JSONObject();
        }
        throw new ApiError(ERROR_NOT_FOUND, call + " is not served");
    }

    // Account merge with PIN code. The device of the account to keep (target) subscribes
    // to its merge status and starts a two-channel auth session (cdst), whose pin_code answers a new
    // 8-digit PIN each time (75705 for an unknown session or once its lifetime is over, 75714 once the
    // PIN was entered); result says whether it was. The other device (source, another user) starts a
    // merge session, presents the PIN (a PIN no session shows: 75718) for a ticket, finishes it for a
    // two_channel_auth_token, logs in with that as the target user (login_sessions;pin_code) and under
    // that session ends the merge: "obligated" while both users have a game account and none was
    // selected (obligations list both; merge/{ms}/game_account selects one with the app's group
    // code), then "working", then "completed". Completed, the target user keeps the selected (or the
    // only) game account and the source user's external accounts, and its subscriptions answer
    // "completed".
    public static final int ERROR_INVALID_TWO_CHANNEL_AUTH_SESSION = 75705;
    public static final int ERROR_INVALID_TWO_CHANNEL_AUTH_STEP = 75714;
    public static final int ERROR_INCORRECT_PIN_CODE = 75718;
    /** How long a two-channel auth session hands out PIN codes. */
    public volatile long twoChannelAuthLifetimeMs = 180_000;
    /** two_channel_auth_session -> {user id, start time, shown PIN, "entered" once presented}. */
    private final Map<String, String[]> cdsts = new ConcurrentHashMap<>();
    /** cdst ticket -> user id; two_channel_auth_token -> user id. */
    private final Map<String, String> cdstTickets = new ConcurrentHashMap<>();
    private final Map<String, String> pinCodeTokens = new ConcurrentHashMap<>();
    /** subscription_id -> {user id, subscribed_status}. */
    private final Map<String, String[]> mergeSubscriptions = new ConcurrentHashMap<>();
    /** merge_session -> {source user id, target user id, selected game account id, status}. */
    private final Map<String, String[]> merges = new ConcurrentHashMap<>();
    private final java.security.SecureRandom pins = new java.security.SecureRandom();

    private JSONObject merge(String method, String path, JSONObject request, JSONObject claims) throws ApiError, JSONException {
        User user = users.get(session(claims).userId);
        String[] parts = path.split("/");
        if (path.endsWith("/merge/condition;check")) {
            if (!request.optString("check_type").matches("target|source")) {
                throw new ApiError(ERROR_INVALID_BODY, "check_type is target or source");
            }
            return new JSONObject();
        }
        if (path.endsWith("/merge/subscription")) {
            String id = "POST".equals(method) ? UUID.randomUUID().toString() : request.optString("subscription_id");
            String[] subscription = "POST".equals(method) ? new String[]{user.id, "subscribed"} : mergeSubscriptions.get(id);
            if (subscription == null || !subscription[0].equals(user.id)) {
                throw new ApiError(ERROR_NOT_FOUND, "unknown subscription");
            }
            mergeSubscriptions.put(id, subscription);
            return new JSONObject().put("subscription_id", id).put("subscribed_status", subscription[1]);
        }
        if (path.endsWith("/cdst/start")) {
            String id = UUID.randomUUID().toString();
            cdsts.put(id, new String[]{user.id, String.valueOf(System.currentTimeMillis()), null, null});
            return new JSONObject().put("two_channel_auth_session", id);
        }
        if (path.endsWith("/cdst/pin_code") || path.endsWith("/cdst/result")) {
            String[] cdst = cdsts.get(request.optString("two_channel_auth_session"));
            if (cdst == null || !cdst[0].equals(user.id)) {
                throw new ApiError(ERROR_INVALID_TWO_CHANNEL_AUTH_SESSION, "invalid two channel auth session");
            }
            if (path.endsWith("/result")) {
                return new JSONObject().put("result", cdst[3] != null);
            }
            if (cdst[3] != null) {
                throw new ApiError(ERROR_INVALID_TWO_CHANNEL_AUTH_STEP, "the PIN code was already entered");
            }
            if (System.currentTimeMillis() - Long.parseLong(cdst[1]) >= twoChannelAuthLifetimeMs) {
                throw new ApiError(ERROR_INVALID_TWO_CHANNEL_AUTH_SESSION, "the two channel auth session has expired");
            }
            cdst[2] = String.format("%08d", pins.nextInt(100_000_000));
            return new JSONObject().put("pin_code", cdst[2]);
        }
        if (path.endsWith("/cdst/present")) {
            for (String[] cdst : cdsts.values()) {
                if (cdst[3] == null && request.optString("pin_code").equals(cdst[2])) {
                    cdst[3] = "entered";
                    String ticket = UUID.randomUUID().toString();
                    cdstTickets.put(ticket, cdst[0]);
                    return new JSONObject().put("ticket", ticket);
                }
            }
            throw new ApiError(ERROR_INCORRECT_PIN_CODE, "incorrect PIN code");
        }
        if (path.endsWith("/cdst/finish") || path.endsWith("/login_sessions;pin_code")) {
            boolean finish = path.endsWith("/cdst/finish");
            String userId = (finish ? cdstTickets : pinCodeTokens).remove(request.optString(finish ? "ticket" : "pin_code_token"));
            if (userId == null) {
                throw new ApiError(ERROR_ACCOUNT_NOT_FOUND, finish ? "unknown ticket" : "unknown pin code token");
            }
            String id = UUID.randomUUID().toString();
            (finish ? pinCodeTokens : loginSessions).put(id, userId);
            return finish ? new JSONObject().put("two_channel_auth_token", id)
                    : new JSONObject().put("session", id).put("login_session_id", id);
        }
        if (path.endsWith("/group_code")) {
            if (!apps.containsKey(parts[3])) {
                throw new ApiError(ERROR_NOT_FOUND, "unknown app " + parts[3]);
            }
            return new JSONObject().put("app_group_code", "group-" + parts[3]);
        }
        if (path.endsWith("/merge;start")) {
            String id = UUID.randomUUID().toString();
            merges.put(id, new String[]{user.id, null, null, "started"});
            return new JSONObject().put("merge_session", id);
        }
        // merge;end comes under the target user's session, the rest under the merge's source user's
        boolean end = path.endsWith("/merge;end");
        String[] merge = merges.get(end ? request.optString("merge_session") : parts.length > 4 ? parts[4] : "");
        if (merge == null || merge[0].equals(user.id) == end) {
            throw new ApiError(ERROR_NOT_FOUND, "unknown merge session");
        }
        User source = users.get(merge[0]);
        User target = merge[1] == null ? null : users.get(merge[1]);
        JSONArray accounts = new JSONArray();
        for (User u : new User[]{target, source}) {
            if (u != null && u.gameAccountId != null) {
                accounts.put(new JSONObject().put("game_account_id", u.gameAccountId));
            }
        }
        if (end) {
            if (!user.id.equals(request.optString("user_id"))) {
                throw new ApiError(ERROR_INVALID_BODY, "user_id is not the session's user");
            }
            merge[1] = user.id;
            boolean choice = user.gameAccountId != null && source.gameAccountId != null;
            if (merge[3].equals("working") || (merge[3].equals("started") && !choice)) {
                user.gameAccountId = merge[2] != null ? merge[2] : user.gameAccountId != null ? user.gameAccountId : source.gameAccountId;
                source.gameAccountId = null;
                user.externalAccounts.putAll(source.externalAccounts);
                source.externalAccounts.clear();
                for (String[] subscription : mergeSubscriptions.values()) {
                    subscription[1] = subscription[0].equals(user.id) ? "completed" : subscription[1];
                }
            }
            merge[3] = merge[3].equals("working") || !choice ? "completed" : merge[2] != null ? "working" : "obligated";
            return new JSONObject().put("status", merge[3]);
        }
        if (path.endsWith("/obligations")) {
            return new JSONObject().put("obligations", new JSONArray().put(new JSONObject().put("game_accounts", accounts)));
        }
        JSONObject selection = request.optJSONArray("game_account_selection") == null ? null
                : request.getJSONArray("game_account_selection").optJSONObject(0);
        if (!path.endsWith("/game_account") || selection == null
                || !("group-" + claims.optString("iss")).equals(selection.optString("app_group_code"))
                || !accounts.toString().contains("\"" + selection.optString("game_account_id") + "\"")) {
            throw new ApiError(ERROR_INVALID_BODY, "select one of the merge's game accounts with the app's group code");
        }
        merge[2] = selection.optString("game_account_id");
        return new JSONObject();
    }

    // Profile images and their upload. A game account's profile image is what its own
    // user last POSTed to my/game_profile_images/{game_account_id} (DELETE removes it); anyone reads
    // it at game_profile_images/{id}. fizz: POST tokens gives {token_id, upload_info.upload_url};
    // the upload (unsigned, the file's bytes as the body) keeps the bytes under the token and answers
    // {"fileId"}; POST permanent_files {token_id} of an uploaded file answers its download_url.
    /** Key under which a route hands handle() a JSON array to answer. */
    private static final String ARRAY_ANSWER = "[array answer]";
    private static final String FIZZ_FILES = "/fizz/files/";
    private final Map<String, JSONObject> profileImages = new ConcurrentHashMap<>();
    /** Upload token id -> the user it was issued to. */
    private final Map<String, String> fizzTokens = new ConcurrentHashMap<>();
    /** Upload token id -> the bytes uploaded with it. */
    public final Map<String, byte[]> fizzFiles = new ConcurrentHashMap<>();

    private JSONObject profileImage(String method, String path, JSONObject request, User user) throws ApiError, JSONException {
        String gameAccountId = path.substring(path.lastIndexOf('/') + 1);
        boolean mine = path.contains("/my/");
        if (mine && !gameAccountId.equals(user.gameAccountId)) {
            throw new ApiError(ERROR_NOT_FOUND, "not your game account: " + gameAccountId);
        }
        if (mine && "POST".equals(method)) {
            JSONObject image = new JSONObject(request.toString()).put("game_account_id", gameAccountId);
            profileImages.put(gameAccountId, image);
            return image;
        }
        JSONObject image = "GET".equals(method) ? profileImages.get(gameAccountId)
                : mine && "DELETE".equals(method) ? profileImages.remove(gameAccountId) : null;
        if (image == null) {
            throw new ApiError(ERROR_NOT_FOUND, "no profile image of " + gameAccountId);
        }
        return "GET".equals(method) ? image : new JSONObject();
    }

    private JSONObject fizz(String path, JSONObject request, String userId) throws ApiError, JSONException {
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + FIZZ_FILES;
        if ("/fizz/v2.0/tokens".equals(path)) {
            String token = UUID.randomUUID().toString();
            fizzTokens.put(token, userId);
            return new JSONObject().put("token_id", token).put("upload_info", new JSONObject().put("upload_url", base + token));
        }
        String token = request.optString("token_id");
        if (!"/fizz/v2.0/permanent_files".equals(path) || !userId.equals(fizzTokens.get(token)) || !fizzFiles.containsKey(token)) {
            throw new ApiError(ERROR_NOT_FOUND, "no file uploaded with token " + token);
        }
        return new JSONObject().put("file_list", new JSONArray().put(new JSONObject().put("download_url", base + token)));
    }

    private void fizzUpload(HttpExchange exchange) throws IOException {
        String token = exchange.getRequestURI().getPath().substring(FIZZ_FILES.length());
        if (!"POST".equals(exchange.getRequestMethod()) || !fizzTokens.containsKey(token)) {
            send(exchange, 404, "{\"error\":" + ERROR_NOT_FOUND + ",\"text\":\"unknown upload token\"}");
            return;
        }
        fizzFiles.put(token, exchange.getRequestBody().readAllBytes());
        send(exchange, 200, "{\"fileId\":\"" + token + "\"}");
    }

    // Push: device registrations under /mobile_push/v1.0/, kept per device_token (in the
    // body, or the query of a GET or DELETE): the request's fields (app_id, push_provider_code,
    // device_token, the options) with the registering user_id and the device's topics. POST device
    // registers (again, keeping the topics), PUT device changes the given fields, DELETE drops the
    // registration, GET answers it; GET device/topics answers {"topics":[...]}, POST and DELETE
    // device/topics/{topic} add and remove one and answer the list. A device the caller's user has
    // not registered: 1404. GET PUSH_ACTION_PATH?action_key= (push_button_action_url) keeps the key.
    private static final String PUSH_PATH = "/mobile_push/v1.0/";
    public static final String PUSH_ACTION_PATH = "/push_action";
    private final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    /** Action keys of tapped notification buttons, in order of arrival. */
    public final List<String> pushActions = new CopyOnWriteArrayList<>();

    private JSONObject push(String method, String what, JSONObject request, String userId) throws ApiError, JSONException {
        String token = request.optString("device_token");
        JSONObject device = devices.get(token);
        if ("device".equals(what) && "POST".equals(method)) {
            JSONArray topics = device == null ? new JSONArray() : device.getJSONArray("topics");
            devices.put(token, new JSONObject(request.toString()).put("user_id", userId).put("topics", topics));
            return devices.get(token);
        }
        if (device == null || !userId.equals(device.getString("user_id"))) {
            throw new ApiError(ERROR_NOT_FOUND, "no push device registered for " + token);
        }
        JSONArray topics = device.getJSONArray("topics");
        String topic = what.startsWith("device/topics/") ? what.substring("device/topics/".length()) : null;
        if ("device".equals(what) && "GET".equals(method)) {
            return device;
        } else if ("device".equals(what) && "PUT".equals(method)) {
            for (java.util.Iterator<String> keys = request.keys(); keys.hasNext(); ) {
                String key = keys.next();
                device.put(key, request.get(key));
            }
            return device;
        } else if ("device".equals(what) && "DELETE".equals(method)) {
            devices.remove(token);
            return new JSONObject();
        } else if (topic != null && ("POST".equals(method) || "DELETE".equals(method))) {
            for (int i = topics.length() - 1; i >= 0; i--) {
                if (topic.equals(topics.getString(i))) {
                    topics.remove(i);
                }
            }
            if ("POST".equals(method)) {
                topics.put(topic);
            }
        } else if (!"device/topics".equals(what) || !"GET".equals(method)) {
            throw new ApiError(ERROR_NOT_FOUND, method + " " + PUSH_PATH + what + " is not served");
        }
        return new JSONObject().put("topics", topics);
    }

    // Shop. The store's own catalog: goods (pg_goods_key, goods_id, pg_id, pg_goods_type
    // 1 item / 3 subscription, display_key, currency_group_id, quota = purchases one game account may
    // make) and limits. Per game account (put there by a purchase or a test): warehouse items
    // ({pg_goods_key, ...}, each one used of its goods' quota), subscribed goods keys and refunded
    // payments not paid again (rebillings). A limit registered (POST me/limits) is kept per
    // game_account_id, game_server_id and char_key and read back by GET me/limits with the same ones.
    // Every route but GET /goods/v2.0/goods needs a session.
    public final JSONArray goods = shopCatalog("[{'pg_goods_key':'gem_100','goods_id':'1001','goods_name':'100 gems','price':1.99,"
            + "'pg_id':1,'pg_goods_type':1,'display_key':'main','currency_group_id':'1','quota':3},"
            + "{'pg_goods_key':'gem_500','goods_id':'1002','goods_name':'500 gems','price':8.99,"
            + "'pg_id':1,'pg_goods_type':1,'display_key':'main','currency_group_id':'1','quota':1},"
            + "{'pg_goods_key':'pass_month','goods_id':'2001','goods_name':'Monthly pass','price':4.99,"
            + "'pg_id':1,'pg_goods_type':3,'display_key':'pass','currency_group_id':'1','quota':1}]");
    public final JSONArray limits = shopCatalog("[{'limit_id':'month_50','amount':50000},{'limit_id':'month_100','amount':100000}]");
    public final Map<String, JSONArray> warehouse = new ConcurrentHashMap<>();
    public final Map<String, List<String>> subscriptions = new ConcurrentHashMap<>();
    public final Map<String, Integer> rebillings = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> myLimits = new ConcurrentHashMap<>();

    private static JSONArray shopCatalog(String json) {
        try {
            return new JSONArray(json);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject shop(String method, String path, JSONObject request, JSONObject claims) throws ApiError, JSONException {
        boolean get = "GET".equals(method);
        String keys = request.optString("pg_goods_keys");
        if (get && "/goods/v2.0/goods".equals(path)) {
            return new JSONObject().put("goods", select(goods, "pg_goods_key", keys, "pg_id", request.optString("pg_id")));
        }
        boolean shopPath = path.matches("/mobile_limit/.*|/mobile_warehouse/.*|/mobile_goods/.*|/goods/v2\\.0/me/goods/policy"
                + "|/mpay/v1\\.0/payments/rebilling/count|/mpay/v1\\.0/subscription/(me/subscriptions|policies)");
        if (!shopPath) {
            return null;
        }
        String account = String.valueOf(users.get(session(claims).userId).gameAccountId);
        JSONArray items = warehouse.getOrDefault(account, new JSONArray());
        if (get && path.endsWith("/rebilling/count")) {
            return new JSONObject().put("rebilling_count", rebillings.getOrDefault(account, 0));
        }
        if (path.endsWith("/me/purchase_quota")) {
            JSONArray ids = request.optJSONArray("goods_ids");
            JSONArray chosen = ids == null ? select(goods, "pg_goods_key", request.optJSONArray("pg_goods_keys").join(",").replace("\"", ""), "pg_id", request.optString("pg_id"))
                    : select(goods, "goods_id", ids.join(",").replace("\"", ""), "currency_group_id", request.optString("currency_group_id"));
            return new JSONObject().put("quotas", remaining(chosen, items));
        }
        if (get && "/goods/v2.0/me/goods/policy".equals(path)) {
            return new JSONObject().put("policies", remaining(select(goods, "pg_goods_key", keys, "pg_id", request.optString("pg_id")), items));
        }
        if (path.endsWith("/my/items")) {
            JSONArray fitting = new JSONArray();
            for (int i = 0; i < items.length(); i++) {
                boolean fits = true;
                for (java.util.Iterator<String> k = request.keys(); k.hasNext(); ) {
                    String key = k.next();
                    fits &= key.startsWith("page_") || request.optString(key).equals(items.getJSONObject(i).optString(key));
                }
                if (fits) {
                    fitting.put(items.get(i));
                }
            }
            int index = request.optInt("page_index");
            int size = request.optInt("page_size");
            JSONArray page = new JSONArray();
            for (int i = (index - 1) * size; i < Math.min(fitting.length(), index * size); i++) {
                page.put(fitting.get(i));
            }
            return new JSONObject().put("items", page).put("page_index", index).put("page_size", size).put("total_count", fitting.length());
        }
        if (path.endsWith("/me/limits")) {
            String key = request.optString("game_account_id") + "|" + request.optString("game_server_id") + "|" + request.optString("char_key");
            if (get) {
                return new JSONObject().put("limit", myLimits.containsKey(key) ? myLimits.get(key) : JSONObject.NULL);
            }
            JSONArray limit = select(limits, "limit_id", request.optString("limit_id"));
            if (limit.length() == 0) {
                throw new ApiError(ERROR_NOT_FOUND, "no limit " + request.optString("limit_id"));
            }
            JSONObject registered = new JSONObject(limit.getJSONObject(0).toString()).put("game_account_id", request.opt("game_account_id"))
                    .put("game_server_id", request.opt("game_server_id")).put("char_key", request.opt("char_key"));
            myLimits.put(key, registered);
            return new JSONObject().put("limit", registered);
        }
        if (get && path.endsWith("/limits")) {
            return new JSONObject().put("limits", limits);
        }
        if (get && path.endsWith("/display_policies/goods")) {
            return new JSONObject().put("goods", select(goods, "display_key", request.optString("display_key"), "currency_group_id", request.optString("currency_group_id")));
        }
        if (get && path.matches("/mobile_goods/v1\\.0/stores/[^/]+/goods")) {
            return new JSONObject().put("goods", select(goods, "pg_goods_key", keys, "pg_id", path.split("/")[4]));
        }
        if (get && path.endsWith("/me/subscriptions")) {
            List<String> mine = subscriptions.getOrDefault(account, List.of());
            return new JSONObject().put("subscriptions", mine.isEmpty() ? new JSONArray() : select(goods, "pg_goods_key", String.join(",", mine)));
        }
        if (get && path.endsWith("/subscription/policies")) {
            return new JSONObject().put("subscriptions", select(goods, "pg_goods_type", "3", "pg_id", request.optString("pg_id")));
        }
        throw new ApiError(ERROR_NOT_FOUND, method + " " + path + " is not served");
    }

    /** The entries whose field is one of the comma-separated values (any when empty) and that match each (field, value) pair given. */
    private static JSONArray select(JSONArray from, String field, String values, String... match) throws JSONException {
        JSONArray chosen = new JSONArray();
        for (int i = 0; i < from.length(); i++) {
            JSONObject entry = from.getJSONObject(i);
            boolean fits = values.isEmpty() || List.of(values.split(",")).contains(entry.optString(field));
            for (int m = 0; m < match.length; m += 2) {
                fits &= match[m + 1].isEmpty() || match[m + 1].equals(entry.optString(match[m]));
            }
            if (fits) {
                chosen.put(entry);
            }
        }
        return chosen;
    }

    /** Each goods' quota and what is left of it after the game account's warehouse items of it. */
    private static JSONArray remaining(JSONArray chosen, JSONArray items) throws JSONException {
        JSONArray answer = new JSONArray();
        for (int i = 0; i < chosen.length(); i++) {
            JSONObject goods = chosen.getJSONObject(i);
            int left = goods.optInt("quota");
            for (int j = 0; j < items.length(); j++) {
                left -= goods.optString("pg_goods_key").equals(items.getJSONObject(j).optString("pg_goods_key")) ? 1 : 0;
            }
            answer.put(new JSONObject().put("pg_goods_key", goods.optString("pg_goods_key")).put("goods_id", goods.optString("goods_id"))
                    .put("quota", goods.optInt("quota")).put("remaining_count", Math.max(0, left)));
        }
        return answer;
    }

    // Sign-in modules: the SDK sends a Google id token as Base64("id_token=" + token) and
    // a Beanfun access token as Base64("token=" + token), with auth_provider_code google / gamania.
    // The services' tokens (stubs SignInModules) are JWTs naming the account in "sub"; such a token
    // names the external account {code, sub} in externalTokens, so a login or link reads it like a
    // third-party page's (an account linked to no user signs up first).
    // (a Play Games token comes as Base64("server_auth_code=" + token), code google_play_game)
    private static final Map<String, String> MODULE_TOKEN_PREFIXES = Map.of("google", "id_token=", "gamania", "token=",
            "google_play_game", "server_auth_code=");

    private void moduleAccount(String code, String authnToken) {
        String prefix = MODULE_TOKEN_PREFIXES.get(code);
        if (prefix == null) {
            return;
        }
        try {
            String wrapped = new String(Base64.getDecoder().decode(authnToken), StandardCharsets.UTF_8);
            if (wrapped.startsWith(prefix)) {
                String claims = wrapped.substring(prefix.length()).split("\\.")[1];
                String sub = new JSONObject(new String(Base64.getUrlDecoder().decode(claims), StandardCharsets.UTF_8)).getString("sub");
                externalTokens.put(authnToken, new String[]{code, sub});
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException | JSONException e) {
            // not a service token: the route answers it as an unknown authn token
        }
    }

    // SCV log sink (NcScv): POST /scvlog/v1.0/producer/message/{apiKey}/send carries one
    // {"head","body"} log, unsigned (the SDK posts it outside the API gateway); kept per api key.
    private static final String SCV_PATH = "/scvlog/v1.0/producer/message/";
    private final Map<String, List<JSONObject>> scvLogs = new ConcurrentHashMap<>();
    /** Headers of the last request other than an SCV log (the X-B3 trace headers ride on these). */
    public volatile Headers lastHeaders;

    /** The SCV logs received, per api key, in order of arrival. */
    public Map<String, List<JSONObject>> scvLogs() {
        return scvLogs;
    }

    private JSONObject scvLog(String apiKey, JSONObject log) throws ApiError {
        if (apiKey.isEmpty() || apiKey.contains("/") || log.optJSONObject("head") == null || log.optJSONObject("body") == null) {
            throw new ApiError(ERROR_INVALID_BODY, "an SCV log needs an api key, a head and a body");
        }
        scvLogs.computeIfAbsent(apiKey, k -> new CopyOnWriteArrayList<>()).add(log);
        System.out.println("SCV log " + apiKey + ": " + log);
        return new JSONObject();
    }

    /** Map logs received, in arrival order. */
    private final List<JSONObject> mapLogs = new CopyOnWriteArrayList<>();

    public List<JSONObject> mapLogs() {
        return mapLogs;
    }

    private JSONObject mapLogs(String appId, JSONObject claims, JSONObject request) throws ApiError, JSONException {
        JSONArray logs = request.optJSONArray("logs");
        if (!appId.equals(claims.optString("iss")) || logs == null) {
            throw new ApiError(ERROR_INVALID_BODY, "map logs of app " + appId + " need a \"logs\" array signed by that app");
        }
        for (int i = 0; i < logs.length(); i++) {
            System.out.println("map log " + appId + ": " + logs.getJSONObject(i));
            mapLogs.add(logs.getJSONObject(i));
        }
        return new JSONObject().put("count", logs.length());
    }

    /** The latency ping target: answers 200 with its clock, unsigned. */
    private void latency(HttpExchange exchange) throws IOException {
        send(exchange, 200, "{\"server_time\":" + System.currentTimeMillis() + "}");
    }

    private JSONObject refresh(String sessionId, JSONObject request) throws ApiError {
        Session old = sessions.get(sessionId);
        if (old == null || !old.secret.equals(request.optString("session_secret"))) {
            throw new ApiError(ERROR_INVALID_SESSION, "invalid session");
        }
        sessions.remove(sessionId);
        return issueSession(old.userId, null);
    }

    private Session session(JSONObject claims) throws ApiError {
        Session s = sessions.get(claims.optString("access_token"));
        if (s == null) {
            throw new ApiError(ERROR_INVALID_SESSION, "invalid session");
        }
        if (s.expired) {
            throw new ApiError(ERROR_SESSION_EXPIRED, "session expired");
        }
        return s;
    }

    /** Checks "JWT header.claims.signature" against the key of the app named by iss. */
    private JSONObject verify(String authorization) throws ApiError {
        String[] parts = authorization == null || !authorization.startsWith("JWT ")
                ? new String[0] : authorization.substring(4).split("\\.");
        if (parts.length != 3) {
            throw new ApiError(ERROR_INVALID_SIGNATURE, "unsigned request");
        }
        try {
            JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            PublicKey key = apps.get(claims.optString("iss"));
            Signature signature = Signature.getInstance("SHA256withRSA");
            if (key != null) {
                signature.initVerify(key);
                signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
                if (signature.verify(Base64.getUrlDecoder().decode(parts[2]))) {
                    lastClaims = claims;
                    return claims;
                }
            }
        } catch (Exception e) {
            // falls through to the refusal below
        }
        throw new ApiError(ERROR_INVALID_SIGNATURE, "invalid signature");
    }

    /** Web pages' file upload (ncmop://open_finder): where a page's service_parameter upload_url points. */
    public static final String UPLOAD_PATH = "/upload";
    /** Names and sizes of the files received at UPLOAD_PATH. */
    public final Map<String, Integer> uploads = new ConcurrentHashMap<>();

    /** multipart/form-data with an "attachment" file part: {"successed":"true","file_name","file_size"}, else INVALID_REQUEST. */
    private void upload(HttpExchange exchange) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        JSONObject answer = new JSONObject();
        try {
            answer.put("successed", "INVALID_REQUEST");
            int b = type.indexOf("boundary=");
            int part = b < 0 ? -1 : body.indexOf("name=\"attachment\"; filename=\"");
            if ("POST".equals(exchange.getRequestMethod()) && part >= 0) {
                int nameStart = part + 29;
                String name = body.substring(nameStart, body.indexOf('"', nameStart));
                int start = body.indexOf("\r\n\r\n", part) + 4;
                int size = body.indexOf("\r\n--" + type.substring(b + 9), start) - start;
                uploads.put(name, size);
                answer.put("successed", "true").put("file_name", name).put("file_size", size);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        send(exchange, 200, answer.toString());
    }

    // Login screens (showSimpleLogin, stored sessions): the credential each user last logged
    // in with (the login's auth provider code; a platform login sends none: np_email), answered as a
    // session's user_credential_code.
    private final Map<String, String> userCredentialCodes = new ConcurrentHashMap<>();

    // Login web host stand-in (web login, sign-up): the pages a browser shows and the user
    // fills. With the user's field a page answers 302 to its return URL (ad_push_enable and
    // night_push_enable, when chosen, go along); without it, a form. An unknown sign-up session: 404.
    public static final int ERROR_ALREADY_LINKED = 24910;
    private static final String[] LOGIN_PAGES = {"/nclogin/signin", "/signup/proc", "/twitter/login/authntoken",
            "/line/login/authntoken", "/appleid/login/authntoken", "/facebook/login/authntoken", "/vk/login/authntoken",
            "/playstation/login/authntoken", "/xbox/login/authntoken", "/steam/login/authntoken", "/nintendo/login/authntoken",
            "/nct/login/authntoken", "/ncj/login/authntoken"}; // the multinational (NC Taiwan / NC Japan) logins

    /** Links an external account to a user, as an earlier sign-up or link would. */
    public void linkExternalAccount(String userId, String providerCode, String externalId) {
        users.get(userId).externalAccounts.put(providerCode, externalId);
    }

    /** The request URI's query parameters, decoded. */
    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length < 2 ? "" : URLDecoder.decode(kv[1], "UTF-8"));
        }
        return query;
    }

    private void loginPage(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange);
        String token = UUID.randomUUID().toString();
        String field = path.endsWith("/authntoken") ? "account" : "login_name";
        String location;
        if (path.startsWith("/signup/") && !signupSessions.containsKey(query.getOrDefault("signup_session", ""))) {
            send(exchange, 404, "text/html", "<html><body>unknown sign-up session</body></html>");
            return;
        }
        if (!query.containsKey(field)) {
            StringBuilder form = new StringBuilder("<html><body><form action=\"" + path + "\">");
            query.forEach((k, v) -> form.append("<input type=\"hidden\" name=\"").append(k).append("\" value=\"")
                    .append(v.replace("&", "&amp;").replace("\"", "&quot;")).append("\">"));
            send(exchange, 200, "text/html", form.append("<input name=\"").append(field).append("\"><button>OK</button></form></body></html>").toString());
            return;
        }
        if (path.startsWith("/signup/")) {
            String[] external = signupSessions.remove(query.get("signup_session"));
            User user = userByLoginName(query.get(field));
            user.externalAccounts.put(external[0], external[1]);
            authnTokens.put(token, user.id);
            location = query.get("signup_return_url") + "?login_token=" + token;
        } else if (path.startsWith("/nclogin/")) {
            authnTokens.put(token, userByLoginName(query.get(field)).id);
            location = query.get("return_url") + "?authn_token=" + token;
        } else {
            String code = path.split("/")[1];
            externalTokens.put(token, new String[]{code, query.get(field)});
            location = query.get("return_uri") + "?authn_token=" + token + "&auth_provider_code=" + code;
        }
        for (String push : new String[]{"ad_push_enable", "night_push_enable"}) {
            location += query.containsKey(push) ? "&" + push + "=" + query.get(push) : "";
        }
        exchange.getResponseHeaders().set("Location", location);
        send(exchange, 302, "text/html", "");
    }
}
