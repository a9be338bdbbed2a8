// Stands in for the app's wallpaper server, which can't be had; a small JDK-only replacement.
package com.zalderia.wallpaper.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

/**
 * Serves wallpaper files from a folder over HTTP on the loopback address, handled by a pool of
 * four daemon threads. GET /list returns a page of JSON entries, nine by default, for the .jpg,
 * .jpeg and .png files sorted by file name, each with a 1-based id and a name in which every
 * character that is not a letter or digit becomes a dash. GET /image and GET /download look up the
 * file at that id and re-encode it as an RGB JPEG on a white background; /image also scales it so
 * its larger side equals the size parameter, capped at 8192. POST /update and POST /report append
 * one line per request to update.log or report.log in storeDir, holding a timestamp, the decoded
 * form fields and the User-Agent.
 */
public final class WallpaperServer {
    private static final int MAX_SIZE = 8192;

    static {
        System.setProperty("java.awt.headless", "true");
    }

    private WallpaperServer() {
    }

    public static HttpServer start(int port, File imagesDir, File storeDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange, imagesDir, storeDir);
            } catch (Exception e) {
                System.err.println("wallpaper server: " + e);
            }
        });
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "wallpaper-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: WallpaperServer <port> <imagesDir> <storeDir>");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
        System.out.println("Wallpaper server listening on http://127.0.0.1:"
                + server.getAddress().getPort() + "/ serving " + new File(args[1]).getAbsolutePath());
    }

    private static void handle(HttpExchange ex, File imagesDir, File storeDir) throws IOException {
        String path = ex.getRequestURI().getPath();
        boolean get = "GET".equals(ex.getRequestMethod());
        boolean post = "POST".equals(ex.getRequestMethod());
        Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
        if (get && path.equals("/list")) {
            send(ex, 200, "application/json; charset=UTF-8", listJson(imagesDir, query).getBytes(StandardCharsets.UTF_8));
        } else if (get && (path.equals("/image") || path.equals("/download"))) {
            File file = findImage(imagesDir, query.get("id"));
            BufferedImage img = file == null ? null : ImageIO.read(file);
            if (img == null) {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            int size = path.equals("/image") ? Math.min(parseInt(query.get("size"), 0), MAX_SIZE) : 0;
            send(ex, 200, "image/jpeg", toJpeg(img, size));
        } else if (post && (path.equals("/update") || path.equals("/report"))) {
            logForm(ex, new File(storeDir, path.substring(1) + ".log"));
            send(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The image files, sorted by file name, or null when the folder can't be listed. */
    private static List<File> listImages(File dir) {
        File[] files = dir.listFiles(f -> f.isFile()
                && f.getName().toLowerCase(Locale.ROOT).matches(".*\\.(jpe?g|png)"));
        if (files == null) {
            return null;
        }
        Arrays.sort(files, Comparator.comparing(File::getName));
        return Arrays.asList(files);
    }

    private static File findImage(File dir, String id) {
        List<File> images = listImages(dir);
        int index = parseInt(id, 0) - 1;
        return images == null || index < 0 || index >= images.size() ? null : images.get(index);
    }

    private static String imageName(File file) {
        String base = file.getName().substring(0, file.getName().lastIndexOf('.'));
        StringBuilder sb = new StringBuilder();
        base.codePoints().forEach(c -> sb.appendCodePoint(Character.isLetterOrDigit(c) ? c : '-'));
        return sb.toString();
    }

    private static String listJson(File dir, Map<String, String> query) {
        List<File> images = listImages(dir);
        if (images == null) {
            return "{\"statuscode\":false,\"total_count\":\"0\",\"imageData\":[]}";
        }
        int start = Math.max(parseInt(query.get("start"), 0), 0);
        int count = Math.max(parseInt(query.get("count"), 9), 0);
        List<String> items = new ArrayList<>();
        for (int k = start; k < images.size() && k - start < count; k++) {
            items.add("{\"id\":\"" + (k + 1) + "\",\"name\":\"" + jsonEscape(imageName(images.get(k))) + "\"}");
        }
        return "{\"statuscode\":true,\"total_count\":\"" + images.size() + "\",\"imageData\":["
                + String.join(",", items) + "]}";
    }

    private static String jsonEscape(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Scales so the larger side is {@code size} (no scaling when size <= 0) and encodes as RGB JPEG. */
    private static byte[] toJpeg(BufferedImage img, int size) throws IOException {
        int w = img.getWidth();
        int h = img.getHeight();
        if (size > 0) {
            double scale = (double) size / Math.max(w, h);
            w = Math.max(1, (int) Math.round(w * scale));
            h = Math.max(1, (int) Math.round(h * scale));
        }
        BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.drawImage(img, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(rgb, "jpg", out);
        return out.toByteArray();
    }

    private static void logForm(HttpExchange ex, File logFile) throws IOException {
        String body;
        try (InputStream in = ex.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        StringBuilder line = new StringBuilder(LocalDateTime.now().toString());
        parseForm(body).forEach((k, v) -> line.append(" | ").append(k).append('=').append(v));
        line.append(" | User-Agent=").append(ex.getRequestHeaders().getFirst("User-Agent"));
        String text = line.toString().replaceAll("[\r\n]+", " ");
        synchronized (WallpaperServer.class) {
            logFile.getParentFile().mkdirs();
            try (Writer w = new FileWriter(logFile, StandardCharsets.UTF_8, true)) {
                w.write(text + System.lineSeparator());
            }
        }
        System.out.println(text);
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                map.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                map.put(name, value);
            }
        }
        return map;
    }

    private static int parseInt(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
