/*
 * Parses the user file once at construction into login-keyed maps, then answers every request from
 * those maps.
 */
package githubstandin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A stand-in for GitHub's REST API (no machine here reaches GitHub), serving on 127.0.0.1 the
 * calls the app makes: search/users, users/{login}, users/{login}/followers and /following, and
 * one placeholder PNG for every avatar. Every answer is computed from github-users.txt, whose
 * lines read "login id name | logins that this user follows".
 */
public class GithubStandIn {
    private final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
    private final Map<String, List<String>> following = new HashMap<>();
    private final Map<String, List<String>> followers = new HashMap<>();
    private final byte[] avatar;
    private final HttpServer server;

    public static GithubStandIn start(int port) throws IOException {
        return new GithubStandIn(port);
    }

    private GithubStandIn(int port) throws IOException {
        for (String line : new String(read("/github-users.txt"), StandardCharsets.UTF_8).split("\n")) {
            if (line.isBlank())
                continue;
            String[] parts = line.split("\\|");
            String[] head = parts[0].trim().split(" ", 3);
            Map<String, Object> user = new LinkedHashMap<>();
            user.put("login", head[0]);
            user.put("id", Long.parseLong(head[1]));
            user.put("name", head[2]);
            users.put(head[0], user);
            List<String> follows = parts.length > 1 && !parts[1].isBlank()
                    ? List.of(parts[1].trim().split(" ")) : List.of();
            following.put(head[0], follows);
            for (String f : follows)
                followers.computeIfAbsent(f, k -> new ArrayList<>()).add(head[0]);
        }
        avatar = read("/avatar.png");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to give the app, ending in '/'. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private static byte[] read(String resource) throws IOException {
        try (InputStream in = GithubStandIn.class.getResourceAsStream(resource)) {
            return in.readAllBytes();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String[] path = uri.getPath().substring(1).split("/");
        Map<String, String> query = new HashMap<>();
        if (uri.getQuery() != null)
            for (String pair : uri.getQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        // Unlike GitHub, which caps per_page at 100, this stub uses any requested size.
        int perPage = Integer.parseInt(query.getOrDefault("per_page", "30"));
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        if (path[0].equals("avatars")) {
            send(exchange, 200, "image/png", avatar);
        } else if (path.length == 2 && path[0].equals("search") && path[1].equals("users")) {
            String q = query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
            if (q.length() > 256) {
                json(exchange, 422, Collections.singletonMap("message", "Validation Failed"));
                return;
            }
            List<String> found = new ArrayList<>();
            // Only logins are matched, as a case-insensitive substring, and an empty q matches
            // every user; GitHub also searches names and emails, and rejects a missing q with 422.
            for (String login : users.keySet())
                if (login.toLowerCase(Locale.ROOT).contains(q))
                    found.add(login);
            // GitHub's search body also carries incomplete_results, which this stub leaves out.
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("total_count", found.size());
            body.put("items", rows(found, page, perPage, base));
            json(exchange, 200, body);
        } else if (path.length == 2 && path[0].equals("users") && users.containsKey(path[1])) {
            // A profile here holds only login, id, name, avatar_url and the two counts; GitHub's
            // user object has many more fields.
            Map<String, Object> profile = new LinkedHashMap<>(users.get(path[1]));
            profile.put("avatar_url", base + "avatars/" + path[1] + ".png");
            profile.put("followers", followers.getOrDefault(path[1], List.of()).size());
            profile.put("following", following.get(path[1]).size());
            json(exchange, 200, profile);
        } else if (path.length == 3 && path[0].equals("users") && users.containsKey(path[1])
                && (path[2].equals("followers") || path[2].equals("following"))) {
            Map<String, List<String>> lists = path[2].equals("followers") ? followers : following;
            json(exchange, 200, rows(lists.getOrDefault(path[1], List.of()), page, perPage, base));
        } else {
            json(exchange, 404, Collections.singletonMap("message", "Not Found"));
        }
    }

    /** The short user objects of one page of logins, as GitHub lists them. */
    private List<Map<String, Object>> rows(List<String> logins, int page, int perPage, String base) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = Math.max(0, (page - 1) * perPage); i < Math.min(logins.size(), page * perPage); i++) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("login", logins.get(i));
            row.put("id", users.get(logins.get(i)).get("id"));
            row.put("avatar_url", base + "avatars/" + logins.get(i) + ".png");
            rows.add(row);
        }
        return rows;
    }

    private void json(HttpExchange exchange, int status, Object body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", new Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
