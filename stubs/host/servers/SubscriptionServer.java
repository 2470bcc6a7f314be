// Stand-in for the publisher's sign-in and subscription servers (SollaRio, SollaRioCustom, IFJ, Payway/Tulo,
// MergedFinns, aMember, Piano SDK, Piano OAuth, MG2, ACS, Infinity, Auth0): one HTTP server on 127.0.0.1:18561 (the
// urls_* settings), answering each endpoint in the shape its service parses, from stubs/subscriptions/users.json
// (-Dsubscriptions.users). A user in that file with the right password is signed in with the entitlement listed
// there; anyone else is refused. Tokens, codes and sessions it issues live in memory, beside a user's "apiToken"
// (the aMember API token that the Dart UI holds after its own sign-in).
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SubscriptionServer {
    public static final int PORT = 18561;
    public static final String BASE = "http://127.0.0.1:" + PORT;

    private static HttpServer server;
    private static JSONObject data;
    private static final Map<String, JSONObject> tokens = new ConcurrentHashMap<>();   // access/refresh tokens
    private static final Map<String, JSONObject> codes = new ConcurrentHashMap<>();    // OAuth codes, ACS sessions
    private static final AtomicInteger invoices = new AtomicInteger(100);

    private SubscriptionServer() {
    }

    /** Starts the server once (the start and tests call this). */
    public static synchronized void start() {
        if (server != null) return;
        try {
            data = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("subscriptions.users",
                    "stubs/subscriptions/users.json"))), StandardCharsets.UTF_8));
            JSONArray users = data.getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                if (users.getJSONObject(i).has("apiToken")) tokens.put(users.getJSONObject(i).getString("apiToken"), users.getJSONObject(i));
            }
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            server.createContext("/", SubscriptionServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread thread = new Thread(r, "SubscriptionServer");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
        } catch (BindException e) {
            server = null; // already served by this JVM (another class loader), unless the port is someone else's
            try {
                if (!"subscriptions".equals(new java.net.URL(BASE + "/").openConnection().getHeaderField("X-Stand-In"))) {
                    throw new IllegalStateException("127.0.0.1:" + PORT + " is taken by another server");
                }
            } catch (IOException probe) {
                throw new IllegalStateException(probe);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (Exception e) {
            throw new IllegalStateException("bad stubs/subscriptions/users.json", e);
        }
    }

    /** A reply: status, body and header pairs. */
    private static final class Reply {
        final int status;
        final String body;
        final String[] headers;

        Reply(int status, Object body, String... headers) {
            this.status = status;
            this.body = String.valueOf(body);
            this.headers = headers;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    params(exchange.getRequestURI().getRawQuery()),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
                    exchange.getRequestHeaders().getFirst("Authorization"));
        } catch (Exception e) {
            reply = new Reply(500, JSONObject.quote(String.valueOf(e)));
        }
        exchange.getResponseHeaders().add("X-Stand-In", "subscriptions");
        for (int i = 0; i + 1 < reply.headers.length; i += 2) exchange.getResponseHeaders().add(reply.headers[i], reply.headers[i + 1]);
        byte[] out = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) exchange.getResponseBody().write(out);
        exchange.close();
    }

    private static Reply answer(String method, String path, Map<String, String> query, String body, String auth) throws Exception {
        String[] part = path.split("/");
        Map<String, String> form = body.startsWith("{") ? new HashMap<>() : params(body);
        JSONObject json = body.startsWith("{") ? new JSONObject(body) : new JSONObject();
        JSONObject bearer = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
        JSONObject user;
        switch (part.length > 1 ? part[1] : "") {
            case "sollario":
                if (part[2].equals("login")) return entitlement(json.optString("username"), json.optString("password"), null);
                // password service (a POSTed form): 0 login, 1 change password, 2 remind, 3 reset
                String action = form.getOrDefault("action", "0");
                user = action.equals("2") || action.equals("3") ? find(form.get("email"), null)
                        : find(form.get("username"), form.get("password"));
                return new Reply(200, new JSONObject().put("action", user != null ? "valid" : "invalid"));
            case "amember":
                return amember(part, json, form, bearer);
            case "ifj":
                user = find(query.get("user"), query.get("pass"));
                return new Reply(200, new JSONObject().put("fjapp", new JSONObject().put("api",
                        new JSONArray().put(new JSONObject().put("access", user != null ? "NORMAL" : "NONE")))));
            case "payway":
                if (path.endsWith("/access_token")) {
                    String name = form.getOrDefault("username", "");
                    user = "refresh_token".equals(form.get("grant_type")) ? tokens.get(form.getOrDefault("refresh_token", ""))
                            : "password".equals(form.get("grant_type")) ? find(name.substring(name.indexOf('^') + 1), form.get("password")) : null;
                    if (user == null) return new Reply(400, new JSONObject().put("error", "invalid_grant"));
                    return new Reply(200, new JSONObject().put("access_token", token(user)).put("refresh_token", token(user))
                            .put("expires_in", 3600).put("token_type", "bearer"));
                }
                if (bearer == null) return new Reply(401, new JSONObject().put("status", "error").put("message", "unauthorized"));
                return new Reply(200, new JSONObject().put("status", "ok").put("result", new JSONObject().put("id", bearer.getString("id"))
                        .put("alias", bearer.optString("alias")).put("email", bearer.getString("username"))
                        .put("first_name", bearer.optString("firstName")).put("last_name", bearer.optString("lastName"))
                        .put("active_products", bearer.optJSONArray("products"))), "Set-Cookie", "payway_session=" + token(bearer) + "; Path=/");
            case "mergedfinns":
                user = json.has("refreshToken") ? tokens.get(json.getString("refreshToken")) : find(json.optString("username"), json.optString("password"));
                if (user == null) return new Reply(400, new JSONObject().put("error", "Invalid Credentials"));
                return new Reply(200, new JSONObject().put("user", new JSONObject().put("alias", user.optString("alias"))
                        .put("email", user.getString("username")).put("firstName", user.optString("firstName")).put("lastName", user.optString("lastName")))
                        .put("accessToken", token(user)).put("refreshToken", token(user)).put("expiresIn", 3600).put("loginType", "tulo")
                        .put("error", "").put("unlocks", user.optJSONArray("unlocks")).put("publications", user.optJSONArray("publications"))
                        .put("editions", user.optJSONArray("editions")).put("userId", user.getString("id")).put("paywayId", user.getString("id"))
                        .put("products", user.optJSONArray("products")), "Set-Cookie", "mf_session=" + token(user) + "; Path=/");
            case "piano":
                return piano(method, part, query, json, form, bearer);
            case "mg2":
                if (part[2].equals("login")) {
                    user = find(form.get("username"), form.get("password"));
                    return user == null ? new Reply(401, "Wrong e-mail or password") : new Reply(302, "", "Location", BASE + "/mg2/done?token=" + token(user));
                }
                return tokens.containsKey(part[3]) ? new Reply(200, new JSONObject().put("valid", true)) : new Reply(401, new JSONObject().put("valid", false));
            case "acs":
                if (part[3].equals("login") && method.equals("POST")) {
                    JSONObject credentials = json.optJSONObject("authCredentials");
                    user = credentials == null ? null : find(credentials.optString("username"), credentials.optString("password"));
                    String session = UUID.randomUUID().toString();
                    codes.put(session, user != null ? user : new JSONObject());
                    return new Reply(201, new JSONObject().put("location", BASE + "/acs/" + part[2] + "/sessions/" + session));
                }
                if (part[3].equals("sessions")) {
                    user = codes.get(part[4]);
                    return user != null && user.has("id") ? new Reply(200, new JSONObject().put("id", user.getString("id")).put("username", user.getString("username")))
                            : new Reply(401, new JSONObject().put("error", "invalid credentials"));
                }
                if (part[3].equals("forgotten-password")) {
                    return find(json.optString("username"), null) != null ? new Reply(200, "{}") : new Reply(404, new JSONObject().put("error", "unknown user"));
                }
                return new Reply(401, new JSONObject().put("error", "no session"));
            case "auth0":
                return auth0(part, query, json);
            case "infinity":
                user = find(query.get("email"), query.get("password"));
                JSONObject application = new JSONObject().put("access", user != null);
                if (user != null) application.put("enddate", user.optString("enddate"));
                return new Reply(200, new JSONObject().put("application", application));
            default:
                return new Reply(404, new JSONObject().put("error", "not found"));
        }
    }

    /** SollaRio and aMember: the user's entitlement, with tokens (aMember may log in with its refresh token). */
    private static Reply entitlement(String name, String password, JSONObject user) throws Exception {
        if (user == null) user = find(name, password);
        if (user == null) return new Reply(200, new JSONObject().put("access", false));
        return new Reply(200, new JSONObject().put("access", true).put("publications", user.optJSONArray("publications"))
                .put("editions", user.optJSONArray("editions")).put("userID", user.getString("id")).put("ttl", 60)
                .put("token", token(user)).put("refreshToken", token(user)));
    }

    private static Reply amember(String[] part, JSONObject json, Map<String, String> form, JSONObject bearer) throws Exception {
        if (part[2].equals("login")) {
            return entitlement(json.optString("username"), json.optString("password"), tokens.get(json.optString("token")));
        }
        if (part[2].equals("access")) { // a token that lets the app register a user
            return new Reply(200, new JSONObject().put("AccessToken", token(new JSONObject().put("registration", part[3]))));
        }
        if (bearer == null) return new Reply(401, new JSONObject().put("message", "Unauthorized"));
        String resource = part[3];
        if (resource.equals("products")) return new Reply(200, new JSONObject().put("data", data.getJSONArray("amemberProducts")));
        if (resource.equals("users") && bearer.has("registration")) {
            String email = form.get("email"), pass = form.get("pass");
            String login = form.containsKey("login") ? form.get("login") : email;
            if (email == null || pass == null) {
                return new Reply(400, new JSONObject().put("message", "Validation failed")
                        .put("hint", new JSONObject().put(email == null ? "email" : "pass", "This field is required")));
            }
            if (find(login, null) != null || find(email, null) != null) {
                return new Reply(400, new JSONObject().put("message", "Validation failed")
                        .put("hint", new JSONObject().put("email", "This e-mail or login is already registered")));
            }
            JSONArray users = data.getJSONArray("users");
            JSONObject user = new JSONObject().put("id", String.valueOf(2000 + users.length())).put("username", login)
                    .put("email", email).put("password", pass);
            synchronized (SubscriptionServer.class) {
                users.put(user);
            }
            return new Reply(201, new JSONObject().put("user_id", user.getString("id")).put("login", login));
        }
        if (resource.equals("user") && part.length == 5) {
            return new Reply(200, new JSONObject().put("data", new JSONObject().put("invoice_id", invoices.incrementAndGet())));
        }
        if (resource.equals("user") && part.length == 7) { // charge: a Play purchase token can't be verified here
            return new Reply(402, new JSONObject().put("message", "Payment could not be verified"));
        }
        return new Reply(404, new JSONObject().put("message", "not found"));
    }

    /** Auth0 Universal Login (tenant URL BASE/auth0): the browser's session is the test user's (the first user), so
     *  /authorize sends it straight back with a code; /oauth/token swaps the code for tokens (the ID token a JWT,
     *  unsigned here); /v2/logout sends the browser back to returnTo. */
    private static Reply auth0(String[] part, Map<String, String> query, JSONObject json) throws Exception {
        // Auth0 refuses an unknown client_id and a redirect_uri that is not among the
        // application's allowed callback URLs; here neither is checked, so whatever redirect_uri
        // is asked for gets the code.
        if (part[2].equals("authorize")) {
            String code = UUID.randomUUID().toString();
            codes.put(code, data.getJSONArray("users").getJSONObject(0));
            return new Reply(302, "", "Location", query.get("redirect_uri") + "?code=" + code + "&state=" + query.get("state"));
        }
        if (part[2].equals("v2")) return new Reply(302, "", "Location", query.get("returnTo"));
        // Only the code is checked, and removing it makes it work once; client_secret,
        // redirect_uri, code_verifier and grant_type are ignored, while Auth0's token endpoint
        // refuses an exchange whose client credentials or PKCE verifier do not match.
        JSONObject user = codes.remove(json.optString("code"));
        if (user == null) return new Reply(403, new JSONObject().put("error", "invalid_grant").put("error_description", "Invalid authorization code"));
        long now = System.currentTimeMillis() / 1000;
        String claims = new JSONObject().put("iss", BASE + "/auth0/").put("sub", "auth0|" + user.getString("id"))
                .put("aud", json.optString("client_id")).put("email", user.getString("username"))
                .put("name", user.optString("firstName") + " " + user.optString("lastName")).put("iat", now).put("exp", now + 36000).toString();
        java.util.Base64.Encoder base64 = java.util.Base64.getUrlEncoder().withoutPadding();
        // Auth0 signs ID tokens with RS256 or HS256; this one has alg none and an empty signature
        // part, so only a client that skips signature checks will accept it.
        String idToken = base64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".";
        return new Reply(200, new JSONObject().put("access_token", token(user)).put("id_token", idToken)
                .put("token_type", "Bearer").put("expires_in", 86400));
    }

    private static Reply piano(String method, String[] part, Map<String, String> query, JSONObject json, Map<String, String> form, JSONObject bearer) throws Exception {
        JSONObject user;
        if (part[2].equals("sdk")) {
            if (part[3].equals("login")) {
                user = find(form.get("username"), form.get("password"));
            } else { // refresh/<pubguid>: the stored login JSON is posted back
                user = tokens.get(json.optString("refresh_token"));
                if (user != null && !contains(user.optJSONArray("publications"), part[4])) user = null;
            }
            if (user == null) return new Reply(401, new JSONObject().put("error", "login required"));
            return new Reply(200, new JSONObject().put("access_token", token(user)).put("refresh_token", token(user))
                    .put("expires_in", 3600).put("ts", System.currentTimeMillis()).put("uid", user.getString("id")));
        }
        switch (part[3]) {
            case "authorize": // the web login page; its form posts back here and is redirected with a code
                if (method.equals("GET")) {
                    return new Reply(200, "<html><body><form method=\"post\"><input name=\"username\"/>"
                            + "<input name=\"password\" type=\"password\"/><button>Sign in</button></form></body></html>", "Content-Type", "text/html");
                }
                user = find(form.get("username"), form.get("password"));
                if (user == null) return new Reply(401, "<html><body>Wrong e-mail or password</body></html>", "Content-Type", "text/html");
                String code = UUID.randomUUID().toString();
                codes.put(code, user);
                return new Reply(302, "", "Location", query.get("redirect_uri") + "?code=" + code);
            case "token":
                user = "authorization_code".equals(form.get("grant_type")) ? codes.remove(form.getOrDefault("code", ""))
                        : "refresh_token".equals(form.get("grant_type")) ? tokens.get(form.getOrDefault("refresh_token", "")) : null;
                if (user == null) return new Reply(400, new JSONObject().put("error", "invalid_grant"));
                return new Reply(200, new JSONObject().put("access_token", token(user)).put("refresh_token", token(user))
                        .put("expires_in", 3600).put("token_type", "Bearer"));
            default: // access check
                if (bearer == null) return new Reply(401, new JSONObject().put("error", "invalid_token"));
                return new Reply(200, new JSONObject().put("access", new JSONObject()
                        .put("granted", contains(bearer.optJSONArray("resources"), query.get("rid")))));
        }
    }

    /** The user with this name (and this password, unless password is null), or null. */
    private static synchronized JSONObject find(String name, String password) throws Exception {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; name != null && i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if ((name.equalsIgnoreCase(user.getString("username")) || name.equalsIgnoreCase(user.optString("email")))
                    && (password == null || password.equals(user.getString("password")))) {
                return user;
            }
        }
        return null;
    }

    /**
     * Each call maps a new UUID to the user, and it stays valid in memory until the JVM exits, so
     * the expires_in values in the replies are never enforced, unlike an OAuth server, which
     * refuses an access token once it has expired.
     */
    private static String token(JSONObject user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        return token;
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; array != null && i < array.length(); i++) if (array.optString(i).equals(value)) return true;
        return false;
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }
}
