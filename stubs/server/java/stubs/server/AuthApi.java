/* Stand-in server paths (Auth) for the sign-in service (AuthNetworkManagementService); see StubServer.
 * POST /registration, GET /login/{login}/{password} (each percent-encoded), GET /user, PUT /userData,
 * POST /device and POST /account/avatar, with the error codes of ru.solmenia.passport.utils.ServerErrorHolder.
 * Users, tokens and avatar files are kept while the server runs; avatars are served back at
 * /{file}, /public_images/users/{file} and /public_images/users//{file}.
 * A token this server gave out that is no longer the user's answers 403 + 204, an unknown one 403 + 101. */
package stubs.server;

import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class AuthApi {

    private static final Set<String> ISSUED_TOKENS = new HashSet<String>();
    private static final Map<String, byte[]> AVATARS = new HashMap<String, byte[]>();
    private static long lastId;
    private static int lastFile;

    static void register() {
        StubServer.route("POST", "/registration", new StubServer.Handler() {
            public StubServer.Reply handle(StubServer.Request r) throws Exception {
                JSONObject req = r.json();
                String login = req.optString("login"), password = req.optString("password");
                if (login.isEmpty() || password.isEmpty()) throw new StubServer.Fail(400, "200");
                synchronized (StubServer.class) {
                    if (StubServer.byLogin(login) != null) throw new StubServer.Fail(400, "201");
                    if (password.length() < 5) throw new StubServer.Fail(400, "202");
                    StubServer.Account a = new StubServer.Account();
                    a.id = ++lastId;
                    a.login = login;
                    a.password = password;
                    a.name = req.optString("name", login);
                    a.token = newToken();
                    StubServer.ACCOUNTS.add(a);
                    return StubServer.Reply.json(userJson(a));
                }
            }
        });
        StubServer.route("GET", "/login/([^/]+)/(.*)", new StubServer.Handler() {
            public StubServer.Reply handle(StubServer.Request r) throws Exception {
                StubServer.Account a = StubServer.byLogin(pathPart(r.group(1)));
                if (a == null) throw new StubServer.Fail(404, "100");
                if (!a.password.equals(pathPart(r.group(2)))) throw new StubServer.Fail(403, "203");
                if (a.locked) throw new StubServer.Fail(400, "304");
                return StubServer.Reply.json(userJson(a));
            }
        });
        StubServer.route("GET", "/user", new StubServer.Handler() {
            public StubServer.Reply handle(StubServer.Request r) throws Exception {
                return StubServer.Reply.json(userJson(account(r)));
            }
        });
        StubServer.route("PUT", "/userData", new StubServer.Handler() {
            public StubServer.Reply handle(StubServer.Request r) throws Exception {
                StubServer.Account a = account(r);
                JSONObject req = r.json();
                synchronized (StubServer.class) {
                    if (req.has("login") && StubServer.byLogin(req.getString("login")) != null)
                        throw new StubServer.Fail(400, "201");
                    if (req.has("password") && req.getString("password").length() < 5)
                        throw new StubServer.Fail(400, "202");
                    if (req.has("login")) a.login = req.getString("login");
                    if (req.has("password")) a.password = req.getString("password");
                    if (req.has("name")) a.name = req.getString("name");
                }
                return StubServer.Reply.json(userJson(a));
            }
        });
        StubServer.route("POST", "/device", new StubServer.Handler() {
            public StubServer.Reply handle(StubServer.Request r) throws Exception {
                account(r);
                return StubServer.Reply.json(new JSONObject().put("hash", UUID.randomUUID().toString()));
            }
        });
        StubServer.route("POST", "/account/avatar", new StubServer.Handler() {
            public StubServer.Reply handle(StubServer.Request r) throws Exception {
                StubServer.Account a = account(r);
                byte[] part = firstPart(r.bytes());
                synchronized (StubServer.class) {
                    String file = "avatar-" + a.id + "-" + (++lastFile) + ".jpg";
                    AVATARS.put(file, part);
                    a.avatar = file;
                    return StubServer.Reply.json(new JSONObject().put("url", file));
                }
            }
        });
        StubServer.routeRaw("GET", "/(?:public_images/users/+)?(avatar-[^/]+)", new StubServer.Handler() {
            public StubServer.Reply handle(StubServer.Request r) throws Exception {
                byte[] image;
                synchronized (StubServer.class) {
                    image = AVATARS.get(r.group(1));
                }
                if (image == null) throw new StubServer.Fail(404, "100");
                return StubServer.Reply.bytes("image/jpeg", image);
            }
        });
    }

    /** The user JSON the client reads (AuthNetworkManagementService.getUser): every key, strings for name and avatar. */
    static JSONObject userJson(StubServer.Account a) throws Exception {
        return new JSONObject()
                .put("id", a.id)
                .put("login", a.login)
                .put("expiryDate", JSONObject.NULL)
                .put("name", a.name)
                .put("avatar", a.avatar == null ? "" : a.avatar)
                .put("token", a.token)
                .put("balance", a.balance)
                .put("lastVisitToWeb", JSONObject.NULL);
    }

    /** The token's user; a token given out earlier but no longer the user's is TOKEN_INCORRECT (204). */
    static StubServer.Account account(StubServer.Request r) {
        String token = r.header("token");
        StubServer.Account a = StubServer.byToken(token);
        if (a != null) return a;
        synchronized (StubServer.class) {
            throw new StubServer.Fail(403, ISSUED_TOKENS.contains(token) ? "204" : "101");
        }
    }

    /** Gives the user a new token, as when the old one expires: the old one then answers 204. */
    public static void renewToken(StubServer.Account a) {
        synchronized (StubServer.class) {
            a.token = newToken();
        }
    }

    private static String newToken() {
        synchronized (StubServer.class) {
            String token = UUID.randomUUID().toString();
            ISSUED_TOKENS.add(token);
            return token;
        }
    }

    /** The bytes of the first part of a multipart body: after the part's blank line, up to the next boundary line. */
    private static byte[] firstPart(byte[] body) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n");
        if (start < 0) throw new StubServer.Fail(400, "200");
        String boundary = text.substring(0, text.indexOf("\r\n"));
        int end = text.indexOf("\r\n" + boundary, start + 4);
        if (end < 0) throw new StubServer.Fail(400, "200");
        return text.substring(start + 4, end).getBytes(StandardCharsets.ISO_8859_1);
    }

    /** A percent-encoded path segment as it was typed ('+' stays a plus, as in a path). */
    private static String pathPart(String raw) throws Exception {
        return URLDecoder.decode(raw.replace("+", "%2B"), "UTF-8");
    }
}
