/*
 * Stand-in for the app's backend and sign-in servers, which can't be had here.
 * One small HTTP server on 127.0.0.1 serves the paths the app calls under /android/v1_1.
 * start() points the app at it through the system property solmenia.server.url
 * (read by ru.solmenia.passport.AuthURLHolder.url). Each area registers its paths:
 * AuthApi (sign-in), BackupApi (upload/restore), SharedApi (shared programs, news), MoneyApi.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {

    public static final String PREFIX = "/android/v1_1";

    public interface Handler {
        Reply handle(Request r) throws Exception;
    }

    /** Thrown by a handler: answered as Reply.error(status, code). */
    public static class Fail extends RuntimeException {
        final int status;
        final String code;

        public Fail(int status, String code) {
            super(code);
            this.status = status;
            this.code = code;
        }
    }

    public static class Account {
        public long id;
        public String login, password, name, avatar, token;
        public int balance;
        public boolean locked;
    }

    public static final List<Account> ACCOUNTS = new ArrayList<Account>();

    public static synchronized Account byLogin(String login) {
        for (Account a : ACCOUNTS) if (a.login.equals(login)) return a;
        return null;
    }

    public static synchronized Account byToken(String token) {
        if (token == null) return null;
        for (Account a : ACCOUNTS) if (token.equals(a.token)) return a;
        return null;
    }

    public static class Request {
        public final String method, path;
        private final HttpExchange ex;
        private final byte[] body;
        private Matcher m;

        Request(HttpExchange ex, String path, byte[] body) {
            this.ex = ex;
            this.method = ex.getRequestMethod();
            this.path = path;
            this.body = body;
        }

        public String group(int i) { return m.group(i); }
        public String header(String name) { return ex.getRequestHeaders().getFirst(name); }
        public byte[] bytes() { return body; }
        public String text() { return new String(body, StandardCharsets.UTF_8); }
        public JSONObject json() throws Exception { return new JSONObject(text()); }
        public JSONArray jsonArray() throws Exception { return new JSONArray(text()); }

        public Account account() {
            return AuthApi.account(this);
        }
    }

    public static class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final String errorCode;

        private Reply(int status, String contentType, byte[] body, String errorCode) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
            this.errorCode = errorCode;
        }

        public static Reply json(Object json) {
            return new Reply(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8), null);
        }

        public static Reply error(int status, String code) {
            return new Reply(status, "text/plain", code.getBytes(StandardCharsets.UTF_8), code);
        }

        public static Reply bytes(String contentType, byte[] body) {
            return new Reply(200, contentType, body, null);
        }
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final boolean raw;
        final Handler handler;

        Route(String method, String regex, boolean raw, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(regex);
            this.raw = raw;
            this.handler = handler;
        }
    }

    private static final List<Route> ROUTES = new ArrayList<Route>();
    private static HttpServer server;
    private static String url;
    private static JSONObject data;

    public static synchronized void route(String method, String regex, Handler h) {
        ROUTES.add(new Route(method, regex, false, h));
    }

    public static synchronized void routeRaw(String method, String regex, Handler h) {
        ROUTES.add(new Route(method, regex, true, h));
    }

    /** The stand-in's data file (news, money packs, dictionaries). */
    public static synchronized JSONObject data() throws Exception {
        if (data == null) {
            InputStream in = StubServer.class.getClassLoader().getResourceAsStream("stubs-data.json");
            data = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        }
        return data;
    }

    public static synchronized String start() throws Exception {
        if (server == null) {
            AuthApi.register();
            BackupApi.register();
            SharedApi.register();
            MoneyApi.register();
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", StubServer::serve);
            server.start();
            url = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        System.setProperty("solmenia.server.url", url);
        return url;
    }

    private static void serve(HttpExchange ex) {
        Reply reply;
        try {
            String full = ex.getRequestURI().getRawPath();
            Request req = new Request(ex, full, readAll(ex.getRequestBody()));
            reply = Reply.error(404, "200");
            for (Route route : routes()) {
                String p = route.raw ? full : (full.startsWith(PREFIX) ? full.substring(PREFIX.length()) : null);
                if (p == null || !route.method.equals(ex.getRequestMethod())) continue;
                Matcher m = route.pattern.matcher(p);
                if (m.matches()) {
                    req.m = m;
                    try {
                        reply = route.handler.handle(req);
                    } catch (Fail f) {
                        reply = Reply.error(f.status, f.code);
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.error(500, "200");
        }
        try {
            ex.getResponseHeaders().set("Content-Type", reply.contentType);
            if (reply.errorCode != null) ex.getResponseHeaders().set("X-server-error", reply.errorCode);
            ex.sendResponseHeaders(reply.status, reply.body.length);
            OutputStream out = ex.getResponseBody();
            out.write(reply.body);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private static synchronized List<Route> routes() {
        return new ArrayList<Route>(ROUTES);
    }

    static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
