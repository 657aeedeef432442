/*
 * Stand-in for Last.fm's web service (ws.audioscrobbler.com/2.0/), which is not reachable here.
 * A small HTTP server on 127.0.0.1 that answers the two methods the app calls through the served
 * lastfm-java library, artist.getInfo and album.getInfo, in Last.fm's XML, from a catalogue folder
 * the run names, and serves the catalogue's images itself. Anything else gets Last.fm's error
 * answer (HTTP 400 with <lfm status="failed"><error code="..."/>), which lastfm-java reads.
 *
 * Catalogue layout (names are matched case-insensitively; the answer carries the catalogue's spelling):
 *   <catalogue>/artists/<Artist name>/bio.txt                  the artist's biography (optional); its first
 *                                                               paragraph is the summary, the whole text the content
 *   <catalogue>/artists/<Artist name>/image.png|jpg|jpeg       the artist's image (optional)
 *   <catalogue>/albums/<Artist name>/<Album name>.png|jpg|jpeg the album's cover; an album is known if it has one
 * An artist is known if its folder exists. Every image size (small to mega) names the same file.
 *
 * The run points lastfm-java at it with
 *   Caller.getInstance().setApiRootUrl(server.getUrl() + "/2.0/");
 *   Caller.getInstance().setCache(null);
 * (lastfm-java otherwise caches answers under ~/.last.fm-cache by method and parameters, not by server).
 */
package stubs.lastfm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class LastFmServer {

    private static final String[] IMAGE_EXTENSIONS = {".png", ".jpg", ".jpeg"};
    private static final String[] IMAGE_SIZES = {"small", "medium", "large", "extralarge", "mega"};

    private final File mCatalogue;
    private HttpServer mServer;

    private LastFmServer(File catalogue) {
        mCatalogue = catalogue;
    }

    /**
     * Starts a server on a free port of 127.0.0.1 answering from the given catalogue folder.
     */
    public static LastFmServer start(File catalogue) throws IOException {
        LastFmServer lastFmServer = new LastFmServer(catalogue);
        lastFmServer.mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        lastFmServer.mServer.createContext("/2.0/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                lastFmServer.handleApiCall(exchange);
            }
        });
        lastFmServer.mServer.createContext("/images/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                lastFmServer.handleImage(exchange);
            }
        });
        lastFmServer.mServer.start();
        return lastFmServer;
    }

    /**
     * The server's root, e.g. http://127.0.0.1:41234; the API answers at getUrl() + "/2.0/".
     */
    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * Answers an API call; lastfm-java POSTs form parameters, Last.fm also takes them in the query.
     */
    private void handleApiCall(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parseParams(exchange.getRequestURI().getRawQuery(), params);
        parseParams(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);

        String method = params.get("method") == null ? "" : params.get("method").toLowerCase(Locale.ROOT);
        String artist = params.get("artist");
        String album = params.get("album");

        if (method.equals("artist.getinfo")) {
            File artistDir = artist == null ? null : findEntry(new File(mCatalogue, "artists"), artist);
            if (artistDir != null && artistDir.isDirectory()) {
                sendXml(exchange, 200, "<lfm status=\"ok\">\n" + artistXml(artistDir) + "</lfm>\n");
            } else {
                sendError(exchange, 6, "The artist you supplied could not be found");
            }
        } else if (method.equals("album.getinfo")) {
            File artistDir = artist == null ? null : findEntry(new File(mCatalogue, "albums"), artist);
            File cover = artistDir == null || album == null ? null : findImage(artistDir, album);
            if (cover != null) {
                sendXml(exchange, 200, "<lfm status=\"ok\">\n" + albumXml(artistDir, cover) + "</lfm>\n");
            } else {
                sendError(exchange, 6, "Album not found");
            }
        } else {
            sendError(exchange, 3, "Invalid Method - No method with that name in this package");
        }
    }

    private String artistXml(File artistDir) throws IOException {
        StringBuilder xml = new StringBuilder();
        xml.append("<artist>\n");
        xml.append("<name>").append(escape(artistDir.getName())).append("</name>\n");
        File image = findImage(artistDir, "image");
        appendImages(xml, image == null ? "" : imageUrl("artists/" + artistDir.getName() + "/" + image.getName()));
        File bio = findEntry(artistDir, "bio.txt");
        if (bio != null && bio.isFile()) {
            String content = new String(Files.readAllBytes(bio.toPath()), StandardCharsets.UTF_8).trim();
            String summary = content.split("\\r?\\n\\s*\\r?\\n", 2)[0];
            SimpleDateFormat published = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ZZZZ", Locale.ENGLISH);
            published.setTimeZone(TimeZone.getTimeZone("UTC"));
            xml.append("<bio>\n");
            xml.append("<published>").append(published.format(new Date(bio.lastModified()))).append("</published>\n");
            xml.append("<summary>").append(escape(summary)).append("</summary>\n");
            xml.append("<content>").append(escape(content)).append("</content>\n");
            xml.append("</bio>\n");
        }
        xml.append("</artist>\n");
        return xml.toString();
    }

    private String albumXml(File artistDir, File cover) {
        String name = cover.getName().substring(0, cover.getName().lastIndexOf('.'));
        StringBuilder xml = new StringBuilder();
        xml.append("<album>\n");
        xml.append("<name>").append(escape(name)).append("</name>\n");
        xml.append("<artist>").append(escape(artistDir.getName())).append("</artist>\n");
        appendImages(xml, imageUrl("albums/" + artistDir.getName() + "/" + cover.getName()));
        xml.append("</album>\n");
        return xml.toString();
    }

    /**
     * Last.fm lists every size; with no picture their text is empty.
     */
    private void appendImages(StringBuilder xml, String url) {
        for (String size : IMAGE_SIZES) {
            xml.append("<image size=\"").append(size).append("\">").append(escape(url)).append("</image>\n");
        }
    }

    private String imageUrl(String relativePath) {
        StringBuilder url = new StringBuilder(getUrl()).append("/images");
        for (String part : relativePath.split("/")) {
            try {
                url.append('/').append(URLEncoder.encode(part, "UTF-8").replace("+", "%20"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return url.toString();
    }

    /**
     * Serves a catalogue file under /images/.
     */
    private void handleImage(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/images/".length());
        File file = new File(mCatalogue, path);
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", file.getName().toLowerCase(Locale.ROOT).endsWith(".png") ? "image/png" : "image/jpeg");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private void sendError(HttpExchange exchange, int code, String message) throws IOException {
        sendXml(exchange, 400, "<lfm status=\"failed\">\n<error code=\"" + code + "\">" + escape(message) + "</error>\n</lfm>\n");
    }

    private void sendXml(HttpExchange exchange, int status, String lfm) throws IOException {
        byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + lfm).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * The entry of a folder whose name equals the given one ignoring case, or null.
     */
    private static File findEntry(File dir, String name) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().equalsIgnoreCase(name)) {
                    return file;
                }
            }
        }
        return null;
    }

    /**
     * The picture file <name>.png|jpg|jpeg of a folder, ignoring case, or null.
     */
    private static File findImage(File dir, String name) {
        for (String extension : IMAGE_EXTENSIONS) {
            File file = findEntry(dir, name + extension);
            if (file != null && file.isFile()) {
                return file;
            }
        }
        return null;
    }

    private static void parseParams(String encoded, Map<String, String> params) throws UnsupportedEncodingException {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
