/*
 * Stand-in for the broadcaster's web service, which can't be reached from here: a small HTTP
 * server on 127.0.0.1 that answers the app's requests from its own data file, feeds.json. The app
 * reaches it through the JVM's http.proxyHost and http.proxyPort, so it routes by path alone and
 * ignores the host that the app names. Every answer is computed from the data on the request.
 */
package com.zalnovo.romania.feedservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

/**
 * Every route is answered from the data tree read once at start-up; handle picks a builder by path
 * and sends back the built text, which is XML for the RSS routes, JSON for the node and live
 * routes and M3U for playlists.
 */
public class FeedService {

    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Read only after the constructor, so the handler threads can share it without locking.
     */
    private final JsonNode data;
    private final HttpServer server;

    /**
     * Binding to port 0 lets the system pick a free port, which callers learn from getPort once
     * the constructor returns, since the server is already started by then.
     */
    public FeedService() throws IOException {
        data = mapper.readTree(FeedService.class.getResourceAsStream("/feeds.json"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        // Daemon threads, so an idle server never keeps the JVM from exiting.
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        String body;
        String type = "application/rss+xml; charset=UTF-8";
        // The order of the tests matters: any path ending in .m3u gets the playlist, even under
        // /app/rss/, and /app/json/node/x_live is an article lookup for the id x_live, not the
        // live route.
        if (path.endsWith(".m3u")) {
            body = playlist();
            type = "audio/x-mpegurl";
        } else if (path.startsWith("/app/json/node/")) {
            body = nodes(article(path.substring("/app/json/node/".length())));
            type = "application/json";
        } else if (path.startsWith("/app/json/") && path.endsWith("_live")) {
            body = nodes(onAirNow());
            type = "application/json";
        } else if (path.equals("/app/rss/emisiuni")) {
            body = rss(shows());
        } else if (path.startsWith("/app/rss/emisiuni/articole/")) {
            String showId = path.substring("/app/rss/emisiuni/articole/".length());
            body = rss(articleItems(a -> showId.equals(a.path("show").getTextValue())));
        } else if (path.startsWith("/app/rss/search/")) {
            // getPath gives the decoded path, so a search for "Radio%20News" becomes the words
            // radio and news; an empty or all-blank search splits into one empty word, which every
            // article contains, so all articles match.
            String[] words = path.substring("/app/rss/search/".length()).toLowerCase(Locale.ROOT).trim().split("\\s+");
            body = rss(articleItems(a -> containsAll(a, words)));
        } else if (path.matches("/app/rss/\\d+")) {
            int section = Integer.parseInt(path.substring("/app/rss/".length()));
            // Only the section listing is paged; search and show listings return every match.
            body = rss(page(articleItems(a -> inSection(a, section)), uri.getRawQuery()));
        } else {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        // The whole body is built before the headers, so the exact byte length can be sent rather
        // than a chunked reply.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The mp3 stream first, then the one that the app takes: the line after the mp3 line. */
    private String playlist() {
        JsonNode streams = data.get("streams");
        return "#EXTM3U\n" + streams.get("mp3").getTextValue() + "\n" + streams.get("aac").getTextValue() + "\n";
    }

    /**
     * Linear search by id; null for an unknown id, which nodes turns into an empty list.
     */
    private JsonNode article(String id) {
        for (JsonNode article : data.get("articles")) {
            if (article.get("id").getTextValue().equals(id)) {
                return article;
            }
        }
        return null;
    }

    /**
     * An article without a show, or naming an unknown one, gets "": path gives a missing node
     * whose text is null, which equals no show id.
     */
    private String showTitle(JsonNode article) {
        for (JsonNode show : data.get("shows")) {
            if (show.get("id").getTextValue().equals(article.path("show").getTextValue())) {
                return show.get("title").getTextValue();
            }
        }
        return "";
    }

    /** {"nodes":[{"node":{...}}]} with the node's fields, or no nodes for an unknown article. */
    private String nodes(JsonNode source) throws IOException {
        List<Object> nodes = new ArrayList<Object>();
        if (source != null) {
            Map<String, String> node = new LinkedHashMap<String, String>();
            // Programme entries carry an artist and give only artist and title; anything else is
            // treated as an article and must have every field read below, or get throws a
            // NullPointerException.
            if (source.has("artist")) {
                node.put("artist", source.get("artist").getTextValue());
                node.put("title", source.get("title").getTextValue());
            } else {
                Date date = date(source);
                node.put("title", source.get("title").getTextValue());
                node.put("field_emisiune_reference", showTitle(source));
                node.put("audio", source.get("audio").getTextValue());
                node.put("post_date", new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(date));
                node.put("categorie", source.get("category").getTextValue());
                node.put("authors", source.get("author").getTextValue());
                // An article that names a show is reported as a show item, others as plain
                // articles.
                node.put("content_type", source.path("show").isTextual() ? "emisiune" : "article");
                node.put("link", "/node/" + source.get("id").getTextValue());
                node.put("shortDesc", source.get("teaser").getTextValue());
                node.put("image", source.get("image").getTextValue());
                node.put("zona", source.get("country").getTextValue());
                node.put("teaser", source.get("teaser").getTextValue());
                node.put("description", source.get("body").getTextValue());
            }
            nodes.add(Collections.singletonMap("node", node));
        }
        return mapper.writeValueAsString(Collections.singletonMap("nodes", nodes));
    }

    /** The programme entry whose start is the latest one not after the current time of day. */
    private JsonNode onAirNow() {
        // Zero-padded HH:mm strings compare in time order, so string comparison works. Each entry
        // that has started replaces the last, so with starts 06:00, 09:00 and 12:00 in that order,
        // 09:15 gives the 09:00 entry; the result is the latest start only if the programme is
        // listed in ascending order, and before the first start it is null, giving no nodes.
        String now = new SimpleDateFormat("HH:mm").format(new Date());
        JsonNode onAir = null;
        for (JsonNode entry : data.get("programme")) {
            if (entry.get("start").getTextValue().compareTo(now) <= 0) {
                onAir = entry;
            }
        }
        return onAir;
    }

    private static boolean inSection(JsonNode article, int section) {
        for (JsonNode s : article.get("sections")) {
            if (s.getIntValue() == section) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each word must appear somewhere in title, teaser or body, case-insensitively, as a
     * substring, so "rad" matches "radio"; the words arrive already lowercased from handle.
     */
    private static boolean containsAll(JsonNode article, String[] words) {
        String text = (article.get("title").getTextValue() + " " + article.get("teaser").getTextValue() + " "
                + article.get("body").getTextValue()).toLowerCase(Locale.ROOT);
        for (String word : words) {
            if (!text.contains(word)) {
                return false;
            }
        }
        return true;
    }

    private static Date date(JsonNode article) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(article.get("date").getTextValue());
        } catch (ParseException e) {
            // A malformed date stops the whole request, not just the one article.
            throw new IllegalStateException(e);
        }
    }

    /** The matching articles as RSS items, newest first. */
    private List<String> articleItems(Predicate<JsonNode> filter) {
        List<JsonNode> matches = new ArrayList<JsonNode>();
        for (JsonNode article : data.get("articles")) {
            if (filter.test(article)) {
                matches.add(article);
            }
        }
        // Newest first; the dates are parsed again on every comparison.
        matches.sort((a, b) -> date(b).compareTo(date(a)));
        List<String> items = new ArrayList<String>();
        for (JsonNode article : matches) {
            items.add(item(article.get("id").getTextValue(), article.get("title").getTextValue(),
                    article.get("body").getTextValue(), date(article), showTitle(article)));
        }
        return items;
    }

    private List<String> shows() {
        List<String> items = new ArrayList<String>();
        for (JsonNode show : data.get("shows")) {
            // The show's description is an HTML image paragraph, which item escapes like any other
            // text.
            String image = String.format("<p><img src=\"%s\" /></p>", show.get("image").getTextValue());
            // A null date makes item leave out pubDate, so show items have none.
            items.add(item(show.get("id").getTextValue(), show.get("title").getTextValue(), image, null, ""));
        }
        return items;
    }

    /** Page K of ?page=K (the first when absent); a page past the end is empty. */
    private List<String> page(List<String> items, String query) {
        // Only a query that begins with page= is read, so "a=1&page=2" gives page 1. With pageSize
        // 10 and 25 items, page 3 is items 20 to 24 and page 5 starts at min(25, 40) = 25, so it
        // is empty.
        int page = query != null && query.startsWith("page=") ? Integer.parseInt(query.substring(5)) : 1;
        int size = data.get("pageSize").getIntValue();
        int from = Math.min(items.size(), (page - 1) * size);
        // subList is a view of the item list, which is built fresh for each request.
        return items.subList(from, Math.min(items.size(), from + size));
    }

    private String item(String id, String title, String description, Date date, String show) {
        StringBuilder xml = new StringBuilder("<item><title>").append(escape(title)).append("</title>");
        // The id and site go into the guid unescaped, unlike the title, description and show.
        xml.append("<guid isPermaLink=\"false\">").append(id).append(" at ").append(data.get("site").getTextValue()).append("</guid>");
        xml.append("<description>").append(escape(description)).append("</description>");
        if (date != null) {
            // Locale.US keeps day and month names in English, as the RSS date format expects, for
            // example "Mon, 05 Feb 2018 14:30:00 +0200".
            xml.append("<pubDate>").append(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(date)).append("</pubDate>");
        }
        xml.append("<emisiune>").append(escape(show)).append("</emisiune></item>");
        return xml.toString();
    }

    private String rss(List<String> items) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>News Radio</title>"
                + String.join("", items) + "</channel></rss>";
    }

    private static String escape(String text) {
        // & is replaced first so that the & of the entities added after it is not escaped again;
        // quotes are left alone, as they only ever appear in element text.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
