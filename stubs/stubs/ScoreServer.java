// Stand-in for the game's score server (a game's server is not rebuilt): a small HTTP server on
// 127.0.0.1 that keeps the scores it is sent and answers the table as the game reads it. It sets
// the game's score-server setting (system property woodbridges.scoreserver) to itself.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Serves one HTTP path on a free port of 127.0.0.1. A POST whose md5 chk matches its stage, name
 * and score is stored and answered OK; any other POST is counted in refused and answered 403. Any
 * other request gets a zip of woodbridges.xml with up to six scores per stage, highest first, or
 * an HTML page while broken is set. start creates the server once per JVM and puts its URL in the
 * system property woodbridges.scoreserver. Later calls clear scores, refused and broken and return
 * the same instance. The handler locks scores around each change or read of the list and of
 * refused.
 */
public final class ScoreServer {
    /** One stored score. */
    public static final class Score {
        public final int stage;
        public final String name, data;
        public final long score;

        Score(int stage, String name, long score, String data) {
            this.stage = stage;
            this.name = name;
            this.score = score;
            this.data = data;
        }
    }

    public final List<Score> scores = new ArrayList<>();
    public int refused;
    /** When set, a GET answers a page that is no zip, as a broken server would. */
    public volatile boolean broken;
    private final HttpServer http;

    private ScoreServer(HttpServer http) {
        this.http = http;
    }

    private static ScoreServer running;

    /** Starts the server once per JVM (the game reads its setting once); later calls empty and reuse it. */
    public static synchronized ScoreServer start() throws IOException {
        if (running != null) {
            synchronized (running.scores) {
                running.scores.clear();
                running.refused = 0;
                running.broken = false;
            }
            return running;
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ScoreServer server = new ScoreServer(http);
        http.createContext("/scores/woodbridges.php", server::handle);
        http.start();
        System.setProperty("woodbridges.scoreserver", "http://127.0.0.1:" + http.getAddress().getPort() + "/scores/woodbridges.php");
        return running = server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        int status = 200;
        if (exchange.getRequestMethod().equals("POST")) {
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            Map<String, String> body = form(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            String name = query.get("name"), stage = query.get("stage"), score = query.get("score");
            if (name != null && stage != null && score != null
                    && md5(stage + "-:+" + name + "-:+" + score + "-:+" + 1).equals(query.get("chk"))) {
                synchronized (scores) {
                    scores.add(new Score(Integer.parseInt(stage), name, Long.parseLong(score), body.getOrDefault("data", "")));
                }
                answer = "OK".getBytes(StandardCharsets.UTF_8);
            } else {
                synchronized (scores) {
                    refused++;
                }
                status = 403;
                answer = "REFUSED".getBytes(StandardCharsets.UTF_8);
            }
        } else if (broken) {
            answer = "<html>Service unavailable</html>".getBytes(StandardCharsets.UTF_8);
        } else {
            answer = table();
        }
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** A zip holding woodbridges.xml: the six best scores of each stage, highest first. */
    private byte[] table() throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><scores>");
        Map<Integer, List<Score>> byStage = new HashMap<>();
        synchronized (scores) {
            for (Score s : scores) byStage.computeIfAbsent(s.stage, k -> new ArrayList<>()).add(s);
        }
        for (Map.Entry<Integer, List<Score>> stage : byStage.entrySet()) {
            List<Score> list = stage.getValue();
            list.sort((a, b) -> Long.compare(b.score, a.score));
            for (int place = 1; place <= Math.min(6, list.size()); place++) {
                Score s = list.get(place - 1);
                xml.append("<i><s>").append(s.stage).append("</s><p>").append(place).append("</p><n>").append(escape(s.name))
                        .append("</n><sc>").append(s.score).append("</sc></i>");
            }
        }
        xml.append("</scores>");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("woodbridges.xml"));
            zip.write(xml.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded == null) return values;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
