// Stand-in for the VPN panel at http://vpn-panel.example/, on 127.0.0.1 at a free port:
// serverinfo.php answers the server table it was given, phcyber2019.php is the subscription
// check (a licence server: it always refuses), updatedevicetoken.php records each user's token.
package vpnpanel;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Panel {
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final HttpServer mServer;

    /** servers: name to ip */
    public Panel(Map<String, String> servers) throws IOException {
        StringBuilder table = new StringBuilder();
        for (Map.Entry<String, String> server : servers.entrySet()) {
            table.append(table.length() == 0 ? "[" : ",").append("{\"name\":\"").append(server.getKey())
                    .append("\",\"ip\":\"").append(server.getValue()).append("\"}");
        }
        final String serverinfo = servers.isEmpty() ? "\"no available vpn server\"" : table + "]";
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
            }
            String answer;
            switch (exchange.getRequestURI().getPath()) {
                case "/serverinfo.php":
                    answer = serverinfo;
                    break;
                case "/phcyber2019.php":
                    answer = "{\"api_status\":\"0\",\"message\":\"No active subscription for this PIN\"}";
                    break;
                case "/updatedevicetoken.php":
                    tokens.put(form.get("username"), form.get("token"));
                    answer = "{\"api_status\":\"1\"}";
                    break;
                default:
                    answer = null;
            }
            byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        mServer.start();
    }

    /** Reads a server table, a line a server: its ip, then its name. */
    public static Map<String, String> read(Path file) throws IOException {
        Map<String, String> servers = new LinkedHashMap<>();
        for (String line : Files.readAllLines(file)) {
            String[] ipName = line.trim().split(" ", 2);
            if (ipName.length == 2) {
                servers.put(ipName[1], ipName[0]);
            }
        }
        return servers;
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }
}
