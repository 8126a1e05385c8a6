/*
 * Stand-in for the app's two HTTP servers, which are not here: the backup server (upload.php,
 * get_backups_list.php, delete.php, get_backup.php, share.php, each keyed by "key") and the
 * push-notification server (apps/, apps/{fcm_id}, notify/, notify/user). It keeps what it is sent
 * in memory and answers from it, on 127.0.0.1.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HttpStub implements AutoCloseable {
    private static class Backup {
        int id;
        String name;
        transient String owner;
        transient byte[] data;
        transient Set<String> partners = new HashSet<>();
    }

    private final HttpServer server;
    private final Gson gson = new Gson();
    private final Map<Integer, Backup> backups = new LinkedHashMap<>();
    private final Map<String, JsonObject> apps = new HashMap<>();
    private final List<JsonObject> notifications = new ArrayList<>();
    private int nextId = 1;

    public HttpStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                reply(exchange, 400, e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
    }

    /** The base URL for Retrofit, ending in a slash. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Map<String, byte[]> parts = type.startsWith("multipart/") ? multipart(body, type) : form(new String(body, StandardCharsets.UTF_8));
        Map<String, byte[]> query = form(ex.getRequestURI().getRawQuery());
        String key = text(parts.get("key"));
        Backup backup = parts.containsKey("id") ? backups.get(Integer.parseInt(text(parts.get("id")))) : null;
        boolean owner = backup != null && backup.owner.equals(key);
        switch (path) {
            case "/upload.php": {
                Backup b = new Backup();
                b.id = nextId++;
                b.name = text(parts.get("backup_name"));
                b.owner = key;
                b.data = parts.get("file");
                backups.put(b.id, b);
                json(ex, 200, Map.of("id", b.id));
                return;
            }
            case "/get_backups_list.php": {
                List<Backup> list = new ArrayList<>();
                for (Backup b : backups.values())
                    if (b.owner.equals(key) || b.partners.contains(key)) list.add(b);
                json(ex, 200, list);
                return;
            }
            case "/delete.php":
                if (owner) backups.remove(backup.id);
                json(ex, owner ? 200 : 404, Map.of("result", owner));
                return;
            case "/get_backup.php":
                if (owner || (backup != null && backup.partners.contains(key))) reply(ex, 200, backup.data);
                else json(ex, 404, Map.of("result", false));
                return;
            case "/share.php":
                if (owner) backup.partners.add(text(parts.get("partner")));
                json(ex, owner ? 200 : 404, Map.of("result", owner));
                return;
            case "/apps/": {
                JsonObject app = gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
                apps.put(app.get("fcm_id").getAsString(), app);
                json(ex, 201, app);
                return;
            }
            case "/notify/":
                notifications.add(gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class));
                json(ex, 201, notifications.get(notifications.size() - 1));
                return;
            case "/notify/user": {
                List<JsonObject> found = new ArrayList<>();
                for (JsonObject n : notifications)
                    if (n.get("sn").getAsString().equals(text(query.get("sn")))
                            && n.get("user_key").getAsString().equals(text(query.get("user_key"))))
                        found.add(n);
                json(ex, 200, found);
                return;
            }
            default:
                if (path.startsWith("/apps/") && apps.containsKey(path.substring(6))) json(ex, 200, apps.get(path.substring(6)));
                else json(ex, 404, Map.of("result", false));
        }
    }

    private static String text(byte[] value) {
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    private static Map<String, byte[]> form(String body) {
        Map<String, byte[]> out = new HashMap<>();
        if (body == null || body.isEmpty()) return out;
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8));
        }
        return out;
    }

    /** The parts of a multipart body by name; a file part is named "file". */
    private static Map<String, byte[]> multipart(byte[] body, String type) {
        Map<String, byte[]> out = new HashMap<>();
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0) continue;
            String headers = part.substring(0, headersEnd);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) continue;
            String content = part.substring(headersEnd + 4, part.length() - 2);
            out.put(headers.contains("filename=") ? "file" : name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return out;
    }

    private void json(HttpExchange ex, int status, Object value) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json");
        reply(ex, status, gson.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int status, byte[] data) throws IOException {
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
