/*
 * Serves a small Graph-like JSON API on a random local port, built from the users in the
 * graph_users.json resource, and records every POST so that callers can read it back later through
 * posted. start() builds the server, stores its port in a system property, and installs a JVM-wide
 * https handler; from then on, URLs whose host starts with "graph." are reopened against that
 * port, and all other https URLs are opened normally. Each redirected connection copies its
 * method, output flag, timeouts and headers onto the real local connection the first time it is
 * used. handle() merges the query and the form body into one parameter map, lets a "method"
 * parameter override the HTTP verb, and strips a leading /vN.N version before answer() dispatches.
 * answer() is synchronized, as is posted, because both share the POST store and the request list.
 * After stop() clears the port, graph URLs are no longer redirected.
 */
package com.sylarix.stubs;

import com.facebook.Settings;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for Facebook's Graph API host (https://graph.<Settings.getFacebookDomain()>), which
 * can't be had here: a small HTTP server on 127.0.0.1 working on the users of graph_users.json.
 * It answers me, friends and invitable_friends (paged by limit, pages capped at the file's max_page,
 * with paging.next), likes of a page, apprequests (GET, DELETE), and stores every POST (feed, Open
 * Graph actions, app events).
 * start() also routes the SDK's https://graph.* connections to it, since there is no DNS here.
 */
public class GraphStandIn implements HttpHandler {
    private static final String PORT = "graph.standin.port";
    private static boolean routed = false;

    private final HttpServer server;
    private final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
    private final int maxPage;
    private final Map<String, List<Map<String, String>>> posts = new HashMap<String, List<Map<String, String>>>();
    private int lastId = 0;

    private static class GraphError extends Exception {
        final int code;
        GraphError(int code, String message) { super(message); this.code = code; }
    }

    public static GraphStandIn start() throws Exception {
        GraphStandIn s = new GraphStandIn();
        System.setProperty(PORT, Integer.toString(s.server.getAddress().getPort()));
        route();
        return s;
    }

    private GraphStandIn() throws Exception {
        JSONObject data;
        try (InputStream in = GraphStandIn.class.getResourceAsStream("/graph_users.json")) {
            data = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
        maxPage = data.getInt("max_page");
        JSONArray list = data.getJSONArray("users");
        for (int i = 0; i < list.length(); i++) {
            users.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public void stop() {
        System.clearProperty(PORT);
        server.stop(0);
    }

    /** The parameters of every POST to a path, "me" replaced by the user's id. */
    public synchronized List<Map<String, String>> posted(String path) {
        List<Map<String, String>> l = posts.get(path);
        return l == null ? new ArrayList<Map<String, String>>() : new ArrayList<Map<String, String>>(l);
    }

    /** Sends https://graph.* to this server; other https URLs keep the JVM's own handler. */
    private static synchronized void route() throws Exception {
        if (routed) return;
        routed = true;
        final URL plain = new URL("https://localhost/");
        final URLStreamHandler handler = new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                String port = System.getProperty(PORT);
                if (port != null && u.getHost().startsWith("graph."))
                    return new Routed(u, new URL("http://127.0.0.1:" + port + u.getFile()));
                return new URL(plain, u.toString()).openConnection();
            }
        };
        try {
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    return "https".equals(protocol) ? handler : null;
                }
            });
        } catch (Error alreadySet) {
            // set by an earlier class loader's copy of this class, which reads the same port
        }
    }

    /**
     * A connection to the stand-in, opened with the settings made on it once it is used. Android
     * ignores chunked streaming on a GET, the JVM fails it, so it is left out.
     */
    private static class Routed extends HttpURLConnection {
        private final URL target;
        private HttpURLConnection real;

        Routed(URL shown, URL target) {
            super(shown);
            this.target = target;
        }

        private HttpURLConnection real() throws IOException {
            if (real == null) {
                real = (HttpURLConnection) target.openConnection();
                real.setRequestMethod(method);
                real.setDoOutput(doOutput);
                real.setConnectTimeout(getConnectTimeout());
                real.setReadTimeout(getReadTimeout());
                for (Map.Entry<String, List<String>> e : getRequestProperties().entrySet()) {
                    for (String v : e.getValue()) real.addRequestProperty(e.getKey(), v);
                }
            }
            return real;
        }

        public void connect() throws IOException { real().connect(); }
        public void disconnect() { if (real != null) real.disconnect(); }
        public boolean usingProxy() { return false; }
        public OutputStream getOutputStream() throws IOException { return real().getOutputStream(); }
        public InputStream getInputStream() throws IOException { return real().getInputStream(); }
        public InputStream getErrorStream() { return real == null ? null : real.getErrorStream(); }
        public int getResponseCode() throws IOException { return real().getResponseCode(); }

        public String getHeaderField(String name) {
            try {
                return real().getHeaderField(name);
            } catch (IOException e) {
                return null;
            }
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JSONObject out;
        try {
            Map<String, String> p = new LinkedHashMap<String, String>();
            form(ex.getRequestURI().getRawQuery(), p);
            body(ex, p);
            String method = p.containsKey("method") ? p.remove("method").toUpperCase() : ex.getRequestMethod();
            String rawPath = ex.getRequestURI().getRawPath();
            String path = URLDecoder.decode(rawPath, "UTF-8").replaceFirst("^/v\\d+\\.\\d+", "").substring(1);
            out = answer(method, path, rawPath, p);
        } catch (Exception e) {
            GraphError g = e instanceof GraphError ? (GraphError) e : new GraphError(1, e.toString());
            status = g == e ? 400 : 500;
            out = new JSONObject();
            try {
                out.put("error", new JSONObject().put("message", g.getMessage()).put("type", "OAuthException").put("code", g.code));
            } catch (Exception ignore) {}
        }
        byte[] b = out.toString().getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, b.length);
        OutputStream os = ex.getResponseBody();
        os.write(b);
        os.close();
    }

    private synchronized JSONObject answer(String method, String path, String rawPath, Map<String, String> p) throws Exception {
        JSONObject me = null;
        for (JSONObject u : users.values()) {
            if (u.optString("token").equals(p.get("access_token"))) me = u;
        }
        String[] parts = path.split("/");
        if (parts[0].equals("me") && me != null) parts[0] = me.getString("id");
        JSONObject user = users.get(parts[0]);
        // users, their edges and their requests need a token of a user; other objects (the app) don't
        if (me == null && (user != null || parts[0].equals("me") || method.equals("DELETE")))
            throw new GraphError(190, "Invalid OAuth access token.");
        String key = String.join("/", parts);

        // A POST to any path is accepted and stored under that path, and it gets back an id made
        // of the first path segment and a counter shared by all POSTs; for example, the third POST
        // overall, sent to me/feed, gives "<user id>_3". Facebook's Graph API instead checks the
        // path and its fields.
        if (method.equals("POST")) {
            p.remove("access_token");
            if (!posts.containsKey(key)) posts.put(key, new ArrayList<Map<String, String>>());
            posts.get(key).add(p);
            return new JSONObject().put("id", parts[0] + "_" + (++lastId));
        }
        if (method.equals("DELETE")) {
            JSONArray reqs = me.optJSONArray("apprequests");
            for (int i = 0; parts.length == 1 && reqs != null && i < reqs.length(); i++) {
                if (reqs.getJSONObject(i).getString("id").equals(key)) {
                    reqs.remove(i);
                    return new JSONObject().put("success", true);
                }
            }
            throw new GraphError(100, "Unsupported delete request.");
        }
        if (user == null && parts.length == 1)
            return new JSONObject().put("id", key);
        if (user == null)
            throw new GraphError(803, "Some of the aliases you requested do not exist: " + parts[0]);
        if (parts.length == 1)
            return view(user, p.get("fields"));
        String edge = parts[1];
        JSONArray data = new JSONArray();
        if (edge.equals("friends") || edge.equals("invitable_friends")) {
            JSONArray ids = user.optJSONArray(edge);
            int count = ids == null ? 0 : ids.length();
            int limit = Math.min(Integer.parseInt(opt(p, "limit", "25")), maxPage);
            int offset = Integer.parseInt(opt(p, "offset", "0"));
            for (int i = offset; i < count && i < offset + limit; i++) {
                data.put(view(users.get(ids.getString(i)), p.get("fields")));
            }
            JSONObject res = new JSONObject().put("data", data);
            if (offset + limit < count) {
                p.put("offset", Integer.toString(offset + limit));
                StringBuilder next = new StringBuilder(link(rawPath));
                char sep = '?';
                for (Map.Entry<String, String> e : p.entrySet()) {
                    next.append(sep).append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
                    sep = '&';
                }
                res.put("paging", new JSONObject().put("next", next.toString()));
            }
            return res;
        }
        if (edge.equals("likes") && parts.length == 3) {
            JSONArray likes = user.optJSONArray("likes");
            for (int i = 0; likes != null && i < likes.length(); i++) {
                if (likes.getString(i).equals(parts[2])) data.put(new JSONObject().put("id", parts[2]));
            }
            return new JSONObject().put("data", data);
        }
        if (edge.equals("apprequests")) {
            JSONArray reqs = user.optJSONArray("apprequests");
            for (int i = 0; reqs != null && i < reqs.length(); i++) {
                JSONObject r = new JSONObject(reqs.getJSONObject(i).toString());
                r.put("from", view(users.get(r.getString("from")), "id,name"));
                data.put(r);
            }
            return new JSONObject().put("data", data);
        }
        throw new GraphError(2500, "Unknown path components: /" + edge);
    }

    /** The requested fields of a user ("picture.height(128)..." asks for picture). */
    private JSONObject view(JSONObject user, String fields) throws Exception {
        JSONObject v = new JSONObject();
        for (String f : (fields == null ? "id,name" : fields).split(",")) {
            String name = f.split("[.{]")[0];
            if (name.equals("picture")) {
                // This URL points back at this server, where a request for /<id>/picture ends in
                // an error, not in the image that Facebook's Graph API returns for that path.
                String url = link("/" + user.getString("id") + "/picture");
                v.put("picture", new JSONObject().put("data", new JSONObject().put("url", url)));
            } else if (user.has(name)) {
                v.put(name, user.get(name));
            }
        }
        return v;
    }

    private static String link(String path) {
        return "https://graph." + Settings.getFacebookDomain() + path;
    }

    private static String opt(Map<String, String> p, String key, String def) {
        return p.containsKey(key) ? p.get(key) : def;
    }

    private static void form(String s, Map<String, String> p) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
    }

    /** Form fields of a POST body: urlencoded or multipart, gzipped or not. */
    private static void body(HttpExchange ex, Map<String, String> p) throws IOException {
        byte[] raw = ex.getRequestBody().readAllBytes();
        if (raw.length > 0 && "gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding")))
            raw = new GZIPInputStream(new ByteArrayInputStream(raw)).readAllBytes();
        String body = new String(raw, "UTF-8");
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            form(body, p);
            return;
        }
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        for (String part : body.split(Pattern.quote(boundary))) {
            int n = part.indexOf("name=\"");
            int h = part.indexOf("\r\n\r\n");
            if (n < 0 || h < 0) continue;
            String value = part.substring(h + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            p.put(part.substring(n + 6, part.indexOf('"', n + 6)), value);
        }
    }
}
