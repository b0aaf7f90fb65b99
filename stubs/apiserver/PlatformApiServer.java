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
            body = route(method, path, request, claims).toString();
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
        // sign-in modules (issue [C] login google / gamania, link, transfer): before any route reads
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
        // link / unlink an external account (issue [C] job 9): the account of an externalTokens token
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
        // transfer code and transfer account (issue [C] jobs 7 and 8): move;check, move;start, move;end, {code}
        if (path.startsWith(MOVE_PATH)) {
            return transfer(method, path.substring(MOVE_PATH.length()), request, users.get(session(claims).userId));
        }
        throw new ApiError(ERROR_NOT_FOUND, method + " " + path + " is not served");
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

    // Sign-in modules (issue [C]): the SDK sends a Google id token as Base64("id_token=" + token) and
    // a Beanfun access token as Base64("token=" + token), with auth_provider_code google / gamania.
    // The services' tokens (stubs SignInModules) are JWTs naming the account in "sub"; such a token
    // names the external account {code, sub} in externalTokens, so a login or link reads it like a
    // third-party page's (an account linked to no user signs up first).
    private static final Map<String, String> MODULE_TOKEN_PREFIXES = Map.of("google", "id_token=", "gamania", "token=");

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

    // Login web host stand-in (issue [C] web login, sign-up): the pages a browser shows and the user
    // fills. With the user's field a page answers 302 to its return URL (ad_push_enable and
    // night_push_enable, when chosen, go along); without it, a form. An unknown sign-up session: 404.
    public static final int ERROR_ALREADY_LINKED = 24910;
    private static final String[] LOGIN_PAGES = {"/nclogin/signin", "/signup/proc", "/twitter/login/authntoken",
            "/line/login/authntoken", "/appleid/login/authntoken", "/facebook/login/authntoken", "/vk/login/authntoken",
            "/playstation/login/authntoken", "/xbox/login/authntoken", "/steam/login/authntoken", "/nintendo/login/authntoken"};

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
