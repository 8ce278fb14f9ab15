/*
 * Stand-in for the station's backend server (app config, stream key, geo lookup, song info, VAST ads,
 * feeds, media files and the live MP3 streams with Shoutcast metadata), which can't be had.
 * JDK only. It serves the editable data files under stubs/data and the media under stubs/media;
 * every {{base}} in a text file is replaced by this server's own base address.
 *
 * Routes: /config/<appId>, /streamkey, /geo (a station's own answer when data/geo/<station>.json exists),
 * /songinfo?artist=&title=&channel=, /vast?placement=, /data/<path>, /media/<file>,
 * /stream/<name>[?burst=&stall=&end=], /fail/<code>.
 * A stream's query options (seconds of audio) fail it for tests: burst overrides the burst, stall=S stops
 * sending after S seconds but keeps the connection open (30 s at most), end=S closes it after S seconds.
 *
 * Run alone: java backend.StubBackend [--port 18502] [--station full]
 * System properties: stubs.station (when set, the station served from then on, read at each config
 * request: tests switch stations with it), stubs.dir (default: ./stubs), stubs.stream.titleSeconds (default 4: how often the
 * stream title moves to the next playlist line), stubs.stream.burstSeconds (default 6: audio sent at once
 * when a listener connects, before real-time pacing starts).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubBackend {

    public static final int DEFAULT_PORT = 18502;

    private static final String[] TEXT_TYPES = {".json", ".xml", ".txt", ".html", ".htm", ".m3u", ".pls", ".csv"};

    private final HttpServer server;
    private final ExecutorService executor;
    private final String station;
    private final File stubsDir;
    private final long startedAt = System.currentTimeMillis();
    private final SecureRandom random = new SecureRandom();
    private volatile boolean running = true;

    private StubBackend(int port, String station) throws IOException {
        this.station = station == null || station.isEmpty() ? "full" : station;
        this.stubsDir = new File(System.getProperty("stubs.dir", "stubs")).getAbsoluteFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts the server on 127.0.0.1 (port 0 picks a free port) serving stubs/data/config/<station>.json. */
    public static StubBackend start(int port, String station) {
        try {
            StubBackend backend = new StubBackend(port, station);
            backend.server.start();
            return backend;
        } catch (IOException e) {
            throw new IllegalStateException("stub backend can't listen on port " + port, e);
        }
    }

    public void stop() {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The address every {{base}} is replaced with, e.g. http://127.0.0.1:18502/ */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public static void main(String[] args) {
        int port = DEFAULT_PORT;
        String station = "full";
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--station")) {
                station = args[i + 1];
            } else {
                System.err.println("usage: StubBackend [--port N] [--station NAME]");
                System.exit(2);
            }
        }
        StubBackend backend = start(port, station);
        System.out.println("stub backend " + backend.getBaseUrl() + " station " + backend.station
                + " data " + backend.stubsDir);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String[] parts = path.substring(1).split("/", 2);
            String rest = parts.length > 1 ? parts[1] : "";
            switch (parts[0]) {
                case "config":
                    sendFile(ex, new File(stubsDir, "data/config/" + System.getProperty("stubs.station", station) + ".json"));
                    break;
                case "streamkey":
                    byte[] key = new byte[16];
                    random.nextBytes(key);
                    StringBuilder hex = new StringBuilder();
                    for (byte b : key) hex.append(String.format("%02x", b));
                    sendText(ex, 200, "{\"success\": true, \"message\": \"" + hex + "\"}", "application/json");
                    break;
                case "geo":
                    File answer = new File(stubsDir, "data/geo/" + System.getProperty("stubs.station", station) + ".json");
                    if (answer.isFile()) {
                        sendFile(ex, answer);
                        break;
                    }
                    File geo = new File(stubsDir, "data/geo.json");
                    String geoObject = geo.isFile() ? substitute(read(geo)).trim() : "{}";
                    String address = ex.getRemoteAddress().getAddress().getHostAddress();
                    sendText(ex, 200, "{\"result\": {" + quote(address) + ": " + geoObject + "}}", "application/json");
                    break;
                case "songinfo":
                    songInfo(ex);
                    break;
                case "vast":
                    sendText(ex, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<VAST version=\"3.0\"></VAST>\n",
                            "application/xml");
                    break;
                case "data":
                    sendFile(ex, new File(stubsDir, "data/" + rest));
                    break;
                case "media":
                    sendFile(ex, new File(stubsDir, "media/" + rest));
                    break;
                case "stream":
                    stream(ex, rest);
                    break;
                case "fail":
                    int code;
                    try {
                        code = Integer.parseInt(rest);
                    } catch (NumberFormatException e) {
                        code = 500;
                    }
                    sendText(ex, code, "failure " + code + "\n", "text/plain");
                    break;
                default:
                    sendText(ex, 404, "not found\n", "text/plain");
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- files

    private void sendFile(HttpExchange ex, File file) throws IOException {
        File data = new File(stubsDir, "data").getCanonicalFile();
        File media = new File(stubsDir, "media").getCanonicalFile();
        File canonical = file.getCanonicalFile();
        boolean inside = canonical.getPath().startsWith(data.getPath() + File.separator)
                || canonical.getPath().startsWith(media.getPath() + File.separator);
        if (!inside || !canonical.isFile()) {
            sendText(ex, 404, "not found\n", "text/plain");
            return;
        }
        String name = canonical.getName().toLowerCase(Locale.ROOT);
        String type = contentType(name);
        for (String ext : TEXT_TYPES) {
            if (name.endsWith(ext)) {
                sendText(ex, 200, substitute(read(canonical)), type);
                return;
            }
        }
        long length = canonical.length();
        long from = 0, to = length - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] r = range.substring(6).split("-", -1);
            try {
                if (r[0].isEmpty()) {
                    from = Math.max(0, length - Long.parseLong(r[1]));
                } else {
                    from = Long.parseLong(r[0]);
                    if (!r[1].isEmpty()) to = Math.min(to, Long.parseLong(r[1]));
                }
                status = 206;
            } catch (NumberFormatException ignored) {
                // not a range we understand: send the whole file
            }
            if (status == 206 && (from > to || from >= length)) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                sendText(ex, 416, "", "text/plain");
                return;
            }
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (status == 206) {
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, head ? -1 : to - from + 1);
        if (head) return;
        try (RandomAccessFile in = new RandomAccessFile(canonical, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(from);
            byte[] buf = new byte[16384];
            long left = to - from + 1;
            while (left > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) break;
                out.write(buf, 0, n);
                left -= n;
            }
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".xml")) return "application/xml";
        if (name.endsWith(".html") || name.endsWith(".htm")) return "text/html";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".mp4")) return "video/mp4";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".m3u")) return "audio/x-mpegurl";
        if (name.endsWith(".pls")) return "audio/x-scpls";
        if (name.endsWith(".txt") || name.endsWith(".csv")) return "text/plain";
        return "application/octet-stream";
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private String substitute(String text) {
        return text.replace("{{base}}", getBaseUrl());
    }

    private static void sendText(HttpExchange ex, int status, String text, String type) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        boolean noBody = ex.getRequestMethod().equals("HEAD") || body.length == 0;
        ex.sendResponseHeaders(status, noBody ? -1 : body.length);
        if (!noBody) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    // ---------------------------------------------------------------- song info

    private void songInfo(HttpExchange ex) throws IOException {
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        String artist = normalize(query.getOrDefault("artist", ""));
        String title = normalize(query.getOrDefault("title", ""));
        File file = new File(stubsDir, "data/songinfo.json");
        String value = null;
        if (file.isFile() && !(artist.isEmpty() && title.isEmpty())) {
            String wanted1 = artist.isEmpty() ? title : title.isEmpty() ? artist : artist + " - " + title;
            String wanted2 = artist.isEmpty() || title.isEmpty() ? wanted1 : title + " - " + artist;
            value = findMember(read(file), wanted1, wanted2);
        }
        if (value == null) {
            sendText(ex, 404, "{\"error\": \"unknown song\"}", "application/json");
        } else {
            sendText(ex, 200, substitute(value), "application/json");
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String normalize(String s) {
        return s.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    /** Raw text of the top-level member of a JSON object whose key (normalized) is one of the wanted ones. */
    private static String findMember(String json, String... wanted) {
        int[] pos = {skipSpace(json, 0)};
        if (pos[0] >= json.length() || json.charAt(pos[0]) != '{') return null;
        pos[0]++;
        while (true) {
            pos[0] = skipSpace(json, pos[0]);
            if (pos[0] >= json.length() || json.charAt(pos[0]) != '"') return null;
            String key = readString(json, pos);
            pos[0] = skipSpace(json, pos[0]);
            if (pos[0] >= json.length() || json.charAt(pos[0]) != ':') return null;
            int start = skipSpace(json, pos[0] + 1);
            int end = skipValue(json, start);
            String k = normalize(key);
            for (String w : wanted) {
                if (k.equals(w)) return json.substring(start, end);
            }
            pos[0] = skipSpace(json, end);
            if (pos[0] >= json.length() || json.charAt(pos[0]) != ',') return null;
            pos[0]++;
        }
    }

    private static int skipSpace(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        return i;
    }

    private static String readString(String s, int[] pos) {
        StringBuilder sb = new StringBuilder();
        int i = pos[0] + 1;
        while (i < s.length() && s.charAt(i) != '"') {
            char c = s.charAt(i++);
            if (c == '\\' && i < s.length()) {
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u':
                        sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                        break;
                    default: sb.append(e);
                }
            } else {
                sb.append(c);
            }
        }
        pos[0] = i + 1;
        return sb.toString();
    }

    private static int skipValue(String s, int i) {
        int depth = 0;
        boolean inString = false;
        for (; i < s.length(); i++) {
            char c = s.charAt(i);
            if (inString) {
                if (c == '\\') i++;
                else if (c == '"') {
                    inString = false;
                    if (depth == 0) return i + 1;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                if (depth == 0) return i;
                if (--depth == 0) return i + 1;
            } else if (c == ',' && depth == 0) {
                return i;
            }
        }
        return i;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    // ---------------------------------------------------------------- live streams

    /** Sends stubs/media/<name>.mp3 in a loop at real-time pace, with Shoutcast metadata when asked. */
    private void stream(HttpExchange ex, String name) throws IOException {
        Map<String, String> options = query(ex.getRequestURI().getRawQuery());
        File mp3 = new File(stubsDir, "media/" + name + ".mp3");
        if (name.contains("/") || name.contains("..") || !mp3.isFile()) {
            sendText(ex, 404, "no such stream\n", "text/plain");
            return;
        }
        byte[] audio = Files.readAllBytes(mp3.toPath());
        File listFile = new File(stubsDir, "data/stream/" + name + ".txt");
        List<String> playlist = listFile.isFile()
                ? Files.readAllLines(listFile.toPath(), StandardCharsets.UTF_8) : List.of();
        playlist = playlist.stream().map(String::trim).filter(l -> !l.isEmpty()).toList();

        int bytesPerSecond = Math.max(1000, mp3Bitrate(audio) / 8);
        boolean icy = "1".equals(ex.getRequestHeaders().getFirst("Icy-MetaData"));
        int metaint = Math.max(1024, bytesPerSecond / 2);
        long titleMillis = (long) (1000 * Double.parseDouble(System.getProperty("stubs.stream.titleSeconds", "4")));
        long burst = (long) (bytesPerSecond * Double.parseDouble(options.getOrDefault("burst", System.getProperty("stubs.stream.burstSeconds", "6"))));
        long stallAt = (long) (bytesPerSecond * Double.parseDouble(options.getOrDefault("stall", "-1")));
        long endAt = (long) (bytesPerSecond * Double.parseDouble(options.getOrDefault("end", "-1")));

        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.getResponseHeaders().set("icy-name", name);
        ex.getResponseHeaders().set("icy-br", String.valueOf(bytesPerSecond * 8 / 1000));
        if (icy) ex.getResponseHeaders().set("icy-metaint", String.valueOf(metaint));
        ex.sendResponseHeaders(200, 0);

        OutputStream out = ex.getResponseBody();
        long start = System.nanoTime();
        long sent = 0;          // audio bytes sent
        int filePos = 0;
        int untilMeta = metaint;
        String lastTitle = null;
        int chunk = Math.max(256, bytesPerSecond / 10);
        while (running && (endAt < 0 || sent < endAt)) {
            long allowed = burst + (System.nanoTime() - start) / 1_000_000L * bytesPerSecond / 1000L;
            if (stallAt >= 0 && sent >= stallAt) {
                if (System.nanoTime() - start > 30_000_000_000L) return;
                allowed = sent;
            }
            if (sent >= allowed) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
                continue;
            }
            int n = (int) Math.min(Math.min(chunk, allowed - sent), audio.length - filePos);
            if (endAt >= 0) n = (int) Math.min(n, endAt - sent);
            if (stallAt >= 0) n = (int) Math.min(n, stallAt - sent);
            if (icy) n = Math.min(n, untilMeta);
            out.write(audio, filePos, n);
            sent += n;
            filePos = (filePos + n) % audio.length;
            if (icy && (untilMeta -= n) == 0) {
                untilMeta = metaint;
                String title = playlist.isEmpty() ? "" : playlist.get(
                        (int) (((System.currentTimeMillis() - startedAt) / Math.max(1, titleMillis)) % playlist.size()));
                if (title.equals(lastTitle)) {
                    out.write(0);
                } else {
                    lastTitle = title;
                    byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
                    int blocks = Math.min(255, (text.length + 15) / 16);
                    byte[] block = new byte[1 + blocks * 16];
                    block[0] = (byte) blocks;
                    System.arraycopy(text, 0, block, 1, Math.min(text.length, blocks * 16));
                    out.write(block);
                }
            }
            out.flush();
        }
    }

    /** Bitrate in bits per second from the first MP3 (Layer III) frame header (128000 when none is found). */
    static int mp3Bitrate(byte[] data) {
        int[] v1l3 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        int[] v2l3 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
        int i = 0;
        if (data.length > 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
            i = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f));
        }
        for (; i + 3 < data.length; i++) {
            if ((data[i] & 0xff) == 0xff && (data[i + 1] & 0xe0) == 0xe0) {
                int version = (data[i + 1] >> 3) & 3;     // 3 = MPEG-1, 2 = MPEG-2, 0 = MPEG-2.5
                int layer = (data[i + 1] >> 1) & 3;       // 1 = Layer III
                int index = (data[i + 2] >> 4) & 0x0f;
                if (version != 1 && layer == 1 && index > 0 && index < 15) {
                    return (version == 3 ? v1l3[index] : v2l3[index]) * 1000;
                }
            }
        }
        return 128000;
    }
}
