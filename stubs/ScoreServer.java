// A plain stand-in for the game's score server, for local runs and tests: it is not the real
// server. It takes what HighScoreScreen.submitScores sends (POST /servlet/submit_scores with id,
// table, cnt and n0/s0, n1/s1, ... in the query), keeps every table it has been sent, keeps the
// best score of each name, and answers the best cnt entries as NAME-*-SCORE lines, highest first.
// Run it with: java stubs/ScoreServer.java PORT (8080 when no port is given).
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {
    private static final Map<String, Map<String, Integer>> tables = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/servlet/submit_scores", exchange -> {
            byte[] body = submit(query(exchange.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("score server on 127.0.0.1:" + port);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> values = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int separator = pair.indexOf('=');
                if (separator > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, separator), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(separator + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private static synchronized String submit(Map<String, String> values) {
        Map<String, Integer> table = tables.computeIfAbsent(values.get("id") + "/" + values.get("table"), k -> new HashMap<>());
        for (int i = 0; values.containsKey("n" + i); i++) {
            try {
                table.merge(values.get("n" + i), Integer.parseInt(values.get("s" + i)), Math::max);
            } catch (NumberFormatException e) {
                // An entry without a numeric score is left out.
            }
        }
        List<Map.Entry<String, Integer>> best = new ArrayList<>(table.entrySet());
        best.sort((a, b) -> b.getValue() - a.getValue());
        int count = values.containsKey("cnt") ? Integer.parseInt(values.get("cnt")) : best.size();
        StringBuilder answer = new StringBuilder();
        for (int i = 0; i < count && i < best.size(); i++) {
            answer.append(best.get(i).getKey()).append("-*-").append(best.get(i).getValue()).append('\n');
        }
        return answer.toString();
    }
}
