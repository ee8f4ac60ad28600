// Stand-in for the app's news server, the bit.ly link shortener and the store's version look-up (see README).
package newsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the app's news server (http://admin.news-provider.example/data-provider/...), for the
 * bit.ly link shortener (http://api.bit.ly/shorten) and for the store version look-up
 * (https://androidquery.appspot.com/api/market). A hosts file for the JVM maps those hosts to this
 * machine. Every answer is computed from the request and the data it holds.
 *
 * Start: java -cp <classpath with org.json> newsserver.NewsServer <dataDir> <keystore.p12> <storepass>
 * Ports: -Dhttp.port (80) and -Dhttps.port (443); seed, images, pages and media are read from
 * -Dnewsserver.home (stubs/newsserver, relative to the working directory).
 *
 * Data: <dataDir>/data.json, copied from seed.json on the first start; every change is written back
 * to it, and it is read again when something else (a test) rewrites it. Article dates of 0 or less
 * are offsets in seconds from the load (-600 = ten minutes ago) and are made absolute at load.
 * last_update moves only when what getconfig answers changes. Uploaded pictures go to
 * <dataDir>/uploads and are served from /uploads/.
 */
public class NewsServer implements HttpHandler {

    static final String BASE = "http://admin.news-provider.example/";

    private final File home;
    private final File dataFile;
    private final File uploads;
    private JSONObject data;
    private String saved;

    public static void main(String[] args) throws Exception {
        NewsServer server = new NewsServer(new File(args[0]), new File(System.getProperty("newsserver.home", "stubs/newsserver")));

        HttpServer http = HttpServer.create(new InetSocketAddress(Integer.getInteger("http.port", 80)), 0);
        http.createContext("/", server);
        http.start();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, args[2].toCharArray());
        }
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, args[2].toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(Integer.getInteger("https.port", 443)), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        https.createContext("/", server);
        https.start();
    }

    NewsServer(File dataDir, File home) throws Exception {
        this.home = home;
        dataFile = new File(dataDir, "data.json");
        uploads = new File(dataDir, "uploads");
        uploads.mkdirs();
        if (!dataFile.exists()) {
            Files.copy(new File(home, "seed.json").toPath(), dataFile.toPath());
        }
        load();
    }

    private void load() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        long now = System.currentTimeMillis() / 1000;
        JSONArray articles = data.getJSONArray("articles");
        for (int i = 0; i < articles.length(); i++) {
            JSONObject article = articles.getJSONObject(i);
            if (article.getLong("date") <= 0) {
                article.put("date", now + article.getLong("date"));
            }
        }
        if (data.getLong("last_update") <= 0) {
            data.put("last_update", now);
        }
        save(false);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            if (!new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8).equals(saved)) {
                load();
            }
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
            String[] segments = path.split("/");
            String name = segments.length > 0 ? segments[segments.length - 1] : "";

            if (path.startsWith("/data-provider/")) {
                if (exchange.getRequestMethod().equals("POST")) {
                    params.putAll(params(body));
                }
                Object answer = api(name, params, exchange.getRequestHeaders().getFirst("Authorization"));
                if (answer != null) {
                    send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            else if (path.equals("/shorten")) {
                // No login or apiKey parameter is checked here, whereas bit.ly's shorten call
                // refuses a request without them.
                send(exchange, 200, "application/json; charset=utf-8", shorten(params.get("longUrl")).toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            else if (path.equals("/api/market")) {
                String version = data.getJSONObject("store").optString(String.valueOf(params.get("app")));
                if (version.length() > 0) {
                    send(exchange, 200, "application/json; charset=utf-8", new JSONObject().put("version", version).toString().getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            else if (segments.length == 3) {
                File dir = segments[1].equals("uploads") ? uploads : new File(home, segments[1]);
                File file = new File(dir, name);
                if ((segments[1].equals("uploads") || segments[1].equals("images") || segments[1].equals("pages") || segments[1].equals("media")) && file.isFile()) {
                    String type = name.endsWith(".png") ? "image/png" : name.endsWith(".mp4") ? "video/mp4" : "text/html; charset=utf-8";
                    send(exchange, 200, type, Files.readAllBytes(file.toPath()));
                    return;
                }
            }
            else if (segments.length == 2) {
                // A short link made by /shorten: redirects to its long url.
                JSONArray links = data.getJSONArray("links");
                for (int i = 0; i < links.length(); i++) {
                    if (links.getJSONObject(i).getString("code").equals(name)) {
                        exchange.getResponseHeaders().set("Location", links.getJSONObject(i).getString("long"));
                        exchange.sendResponseHeaders(301, -1);
                        exchange.close();
                        return;
                    }
                }
            }
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
        catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The data-provider endpoints; null for an unknown one. Endpoints that need the user answer the
     * login status (1 wrong password, 2 unknown email) when the Authorization header does not match.
     */
    private Object api(String endpoint, Map<String, String> params, String authorization) throws Exception {
        JSONObject user = null;
        int authStatus = 2;
        if (authorization != null && authorization.startsWith("Basic ")) {
            String credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
            int colon = credentials.indexOf(':');
            JSONObject found = userWithEmail(credentials.substring(0, Math.max(colon, 0)));
            if (found != null) {
                authStatus = found.getString("pwd").equals(credentials.substring(colon + 1)) ? 0 : 1;
                user = authStatus == 0 ? found : null;
            }
        }

        switch (endpoint) {
            case "getconfig":
                return config(params, user);
            case "getnews":
                return news(params, user);
            case "usercreate":
                if (userWithEmail(params.get("email")) != null) {
                    return status(1);
                }
                JSONObject newUser = new JSONObject().put("email", params.get("email")).put("pwd", params.get("pwd")).put("pseudo", params.get("pseudo"));
                newUser.put("nom", "").put("prenom", "").put("genre", "").put("birth", "").put("image", "").put("favorites", new JSONArray());
                data.getJSONArray("users").put(newUser);
                save(false);
                return status(0);
            case "reads":
                for (String read : params.get("reads").split("\\|")) {
                    String[] parts = read.split(",");
                    data.getJSONArray("reads").put(new JSONObject().put("app", params.get("app")).put("identifier", params.get("identifier")).put("id", Long.parseLong(parts[0])).put("date", Long.parseLong(parts[1])));
                }
                save(false);
                return status(0);
            case "push-registration":
                JSONArray devices = data.getJSONArray("devices");
                for (int i = 0; i < devices.length(); i++) {
                    if (devices.getJSONObject(i).optString("udid").equals(params.get("udid"))) {
                        devices.remove(i);
                        break;
                    }
                }
                devices.put(new JSONObject(params));
                save(false);
                return status(0);
            case "login":
            case "usermodify":
            case "pwdmodify":
            case "articleadd":
            case "favoriteadd":
            case "favoriteremove":
                break;
            default:
                return null;
        }

        if (user == null) {
            return status(authStatus);
        }
        switch (endpoint) {
            case "login":
                JSONObject login = status(0);
                for (String key : new String[]{"birth", "genre", "image", "nom", "prenom", "pseudo"}) {
                    login.put(key, user.getString(key));
                }
                return login.put("favorites", user.getJSONArray("favorites"));
            case "usermodify":
                JSONObject owner = userWithEmail(params.get("email"));
                if (owner != null && owner != user) {
                    return status(4);
                }
                for (String key : new String[]{"nom", "prenom", "genre", "birth", "pseudo", "email"}) {
                    if (params.containsKey(key)) {
                        user.put(key, params.get(key));
                    }
                }
                if (params.containsKey("image")) {
                    user.put("image", upload(params.get("image")));
                }
                save(false);
                return status(0).put("image", user.getString("image"));
            case "pwdmodify":
                user.put("pwd", params.get("pwd"));
                save(false);
                return status(0);
            case "articleadd":
                JSONObject report = new JSONObject().put("email", user.getString("email")).put("app", params.get("app"));
                report.put("title", params.get("title")).put("content", params.get("content"));
                report.put("longitude", params.get("longitude")).put("latitude", params.get("latitude"));
                report.put("image", params.containsKey("image") ? upload(params.get("image")) : "");
                report.put("date", System.currentTimeMillis() / 1000);
                data.getJSONArray("reports").put(report);
                save(false);
                return status(0);
            default:
                // favoriteadd / favoriteremove: the favourites are part of what getconfig answers.
                JSONArray favorites = user.getJSONArray("favorites");
                int author = Integer.parseInt(params.get("author"));
                for (int i = 0; i < favorites.length(); i++) {
                    if (favorites.getInt(i) == author) {
                        favorites.remove(i);
                        break;
                    }
                }
                if (endpoint.equals("favoriteadd")) {
                    favorites.put(author);
                }
                save(true);
                return status(0);
        }
    }

    /**
     * getconfig: only last_update when the client already has the current data, else all of it.
     */
    private JSONObject config(Map<String, String> params, JSONObject user) throws Exception {
        long lastUpdate = data.getLong("last_update");
        JSONObject config = new JSONObject().put("last_update", lastUpdate);
        if (String.valueOf(lastUpdate).equals(params.get("last_update"))) {
            return config;
        }
        config.put("categories", data.getJSONArray("categories"));
        config.put("authors", data.getJSONArray("authors"));
        if (user != null) {
            config.put("favorites", user.getJSONArray("favorites"));
        }
        int maxWidget = params.containsKey("max_widget") ? Integer.parseInt(params.get("max_widget")) : Integer.MAX_VALUE;
        int maxPosition = params.containsKey("max_position") ? Integer.parseInt(params.get("max_position")) : Integer.MAX_VALUE;
        JSONArray widgets = new JSONArray();
        for (int i = 0; i < data.getJSONArray("widgets").length(); i++) {
            JSONObject widget = data.getJSONArray("widgets").getJSONObject(i);
            if (widget.getInt("type") <= maxWidget && widget.getInt("position") <= maxPosition) {
                widgets.put(widget);
            }
        }
        config.put("widgets", widgets);
        JSONArray top3 = new JSONArray();
        for (int i = 0; i < data.getJSONArray("top3").length(); i++) {
            JSONObject top = data.getJSONArray("top3").getJSONObject(i);
            JSONObject article = article(top.getInt("id"));
            top3.put(new JSONObject().put("position", top.getInt("position")).put("id", top.getInt("id")).put("title", article != null ? article.getString("title") : ""));
        }
        config.put("top3", top3);
        config.put("weather", data.getJSONObject("weather"));
        JSONArray sponsored = new JSONArray();
        JSONArray sponsoredCategories = new JSONArray();
        for (int i = 0; i < data.getJSONArray("sponsored").length(); i++) {
            JSONObject item = new JSONObject(data.getJSONArray("sponsored").getJSONObject(i).toString());
            JSONArray categories = (JSONArray) item.remove("categories");
            for (int j = 0; j < categories.length(); j++) {
                sponsoredCategories.put(new JSONObject().put("id_article_sponsored", item.get("id_article_sponsored")).put("id_category", categories.getInt(j)));
            }
            sponsored.put(item);
        }
        config.put("articles_sponsorises", sponsored);
        config.put("categories_articles_sponsorises", sponsoredCategories);
        return config;
    }

    /**
     * getnews: by id, category or keyword, else the articles of the editors the user follows;
     * newest first (the category and favourites feeds front-page articles first, as the app orders
     * them), then limit and offset.
     */
    private JSONArray news(Map<String, String> params, JSONObject user) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        JSONArray articles = data.getJSONArray("articles");
        for (int i = 0; i < articles.length(); i++) {
            JSONObject article = articles.getJSONObject(i);
            boolean match;
            if (params.containsKey("id")) {
                match = article.getString("id").equals(params.get("id"));
            }
            else if (params.containsKey("category")) {
                match = contains(article.getJSONArray("categories"), Integer.parseInt(params.get("category")));
            }
            else if (params.containsKey("keyword")) {
                match = article.getString("keyword").equals(params.get("keyword"));
            }
            else {
                match = user != null && contains(user.getJSONArray("favorites"), article.getInt("editor"));
            }
            if (match) {
                found.add(article);
            }
        }
        boolean aLaUne = !params.containsKey("id") && (params.containsKey("category") || !params.containsKey("keyword"));
        found.sort((a, b) -> aLaUne && a.optBoolean("a_la_une") != b.optBoolean("a_la_une") ? Boolean.compare(b.optBoolean("a_la_une"), a.optBoolean("a_la_une"))
                : a.optLong("date") != b.optLong("date") ? Long.compare(b.optLong("date"), a.optLong("date")) : Integer.compare(b.optInt("id"), a.optInt("id")));
        int limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : 20;
        int offset = params.containsKey("offset") ? Integer.parseInt(params.get("offset")) : 0;
        JSONArray news = new JSONArray();
        for (int i = offset; i < found.size() && i < offset + limit; i++) {
            news.put(found.get(i));
        }
        return news;
    }

    /**
     * bit.ly shorten: the same long url always gets the same short link.
     */
    private JSONObject shorten(String longUrl) throws Exception {
        JSONArray links = data.getJSONArray("links");
        String code = null;
        for (int i = 0; i < links.length(); i++) {
            if (links.getJSONObject(i).getString("long").equals(longUrl)) {
                code = links.getJSONObject(i).getString("code");
            }
        }
        if (code == null) {
            // Codes here are "n" plus the link count plus one in base 36 (with two links stored
            // the new code is "n3", with 36 stored it is "n11"), not codes chosen by bit.ly.
            code = "n" + Integer.toString(links.length() + 1, 36);
            links.put(new JSONObject().put("code", code).put("long", longUrl));
            save(false);
        }
        // The short url is on api.bit.ly, the host this server answers for; bit.ly itself hands
        // out bit.ly links.
        JSONObject results = new JSONObject().put(longUrl, new JSONObject().put("shortUrl", "http://api.bit.ly/" + code));
        return new JSONObject().put("errorCode", 0).put("results", results);
    }

    /**
     * Saves a base64 PNG (line breaks allowed) under uploads and answers its url.
     */
    private String upload(String base64) throws IOException {
        String name = "upload" + (uploads.list().length + 1) + ".png";
        Files.write(new File(uploads, name).toPath(), Base64.getMimeDecoder().decode(base64));
        return BASE + "uploads/" + name;
    }

    private JSONObject article(int id) throws Exception {
        JSONArray articles = data.getJSONArray("articles");
        for (int i = 0; i < articles.length(); i++) {
            if (articles.getJSONObject(i).getInt("id") == id) {
                return articles.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject userWithEmail(String email) throws Exception {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("email").equalsIgnoreCase(email)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    private static boolean contains(JSONArray array, int value) throws Exception {
        for (int i = 0; i < array.length(); i++) {
            if (array.getInt(i) == value) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject status(int status) throws Exception {
        return new JSONObject().put("status", status);
    }

    /**
     * Query strings and form bodies are url-decoded.
     */
    private static Map<String, String> params(String text) throws Exception {
        Map<String, String> params = new HashMap<>();
        if (text != null && text.length() > 0) {
            for (String pair : text.split("&")) {
                int equals = pair.indexOf('=');
                String key = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                params.put(key, URLDecoder.decode(value, "UTF-8"));
            }
        }
        return params;
    }

    /**
     * Writes the data back to data.json; configChanged moves last_update.
     */
    private void save(boolean configChanged) throws Exception {
        if (configChanged) {
            data.put("last_update", Math.max(data.getLong("last_update") + 1, System.currentTimeMillis() / 1000));
        }
        File tmp = new File(dataFile.getPath() + ".tmp");
        saved = data.toString(2);
        Files.write(tmp.toPath(), saved.getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), dataFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
