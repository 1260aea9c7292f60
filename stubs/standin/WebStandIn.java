/*
 * Stand-in for the two outside web services the app calls and that can't be had here:
 * Spotify's artist search (http://ws.spotify.com/search/1/artist.json?q=...) and the
 * analytics endpoint (http://www.google-analytics.com/__utm.gif?...).
 * It is an HTTP proxy on 127.0.0.1: useAsProxy() points the JVM's http.proxyHost and
 * http.proxyPort at it, so the app's fixed URLs reach it unchanged.
 */
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class WebStandIn {
    private final HttpServer server;
    private final String[] artists;
    /** The page (utmp) of each analytics hit, in the order they came. */
    public final List<String> pages = new CopyOnWriteArrayList<String>();

    /** Starts the stand-in; its artist search knows the given artists, most popular first. */
    public WebStandIn(String... artists) throws IOException {
        this.artists = artists;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    // A proxied request comes with the absolute URI of the service it is meant for.
    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        Map<String, String> query = parseQuery(uri.getRawQuery());
        byte[] body = new byte[0];
        int status = 200;
        if ("/search/1/artist.json".equals(uri.getPath())) {
            body = search(query.getOrDefault("q", "")).getBytes(StandardCharsets.UTF_8);
        } else if ("/__utm.gif".equals(uri.getPath())) {
            pages.add(query.get("utmp"));
        } else {
            status = 404;
        }
        // An analytics hit gets status 200 with no body, sent as length -1, whereas the real
        // endpoint answers with a small GIF image. Any other path gets 404.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    // Lists the artists whose name holds every word of the query, case ignored.
    private String search(String q) {
        String[] words = q.toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < artists.length; i++) {
            String name = artists[i].toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : words) {
                all &= name.contains(word);
            }
            if (all) {
                Map<String, Object> artist = new LinkedHashMap<String, Object>();
                artist.put("name", artists[i]);
                // The href comes from the name's hash code and the popularity from the artist's
                // place in the list. With two artists, the first has 1.0 and the second 0.5. None
                // of this is real catalogue data.
                artist.put("href", "spotify:artist:" + Integer.toHexString(artists[i].hashCode()));
                artist.put("popularity", 1f - (float) i / artists.length);
                found.add(artist);
            }
        }
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put("offset", 0);
        info.put("query", q);
        info.put("type", "artist");
        info.put("limit", 100);
        info.put("page", 1);
        info.put("num_results", found.size());
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("info", info);
        answer.put("artists", found);
        return new Gson().toJson(answer);
    }

    private static Map<String, String> parseQuery(String raw) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<String, String>();
        if (raw == null) {
            return query;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }
}
