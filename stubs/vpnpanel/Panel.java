// Stand-in for the VPN panel at vpn-panel.example, on 127.0.0.1 at free ports:
// serverinfo.php answers the server table it was given, phcyber2019.php is the subscription
// check (a licence server: it always refuses), updatedevicetoken.php records each user's token.
// The two that take a username and password answer on HTTPS alone, through a CONNECT tunnel,
// with a certificate for vpn-panel.example that keytool makes and that only `tls` trusts.
package vpnpanel;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class Panel {
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    public final SSLContext tls;
    private final HttpServer mServer;
    private final HttpsServer mTlsServer;
    private final ServerSocket mTunnel;

    /** servers: name to ip */
    public Panel(Map<String, String> servers) throws IOException, GeneralSecurityException, InterruptedException {
        StringBuilder table = new StringBuilder();
        for (Map.Entry<String, String> server : servers.entrySet()) {
            table.append(table.length() == 0 ? "[" : ",").append("{\"name\":\"").append(server.getKey())
                    .append("\",\"ip\":\"").append(server.getValue()).append("\"}");
        }
        final String serverinfo = servers.isEmpty() ? "\"no available vpn server\"" : table + "]";
        HttpHandler panel = exchange -> {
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
        };
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/serverinfo.php", panel);
        mServer.start();

        Path keys = Files.createTempDirectory("panel").resolve("panel.p12");
        char[] pass = "panel-pass".toCharArray();
        new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-keyalg", "EC", "-dname", "CN=vpn-panel.example", "-ext", "SAN=dns:vpn-panel.example", "-validity", "2",
                "-keystore", keys.toString(), "-storepass", new String(pass)).start().waitFor();
        KeyStore store = KeyStore.getInstance(keys.toFile(), pass);
        Files.delete(keys);
        Files.delete(keys.getParent());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, pass);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(store);
        tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        mTlsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mTlsServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        mTlsServer.createContext("/", panel);
        mTlsServer.start();

        mTunnel = new ServerSocket(0, 50, mTlsServer.getAddress().getAddress());
        new Thread(() -> {
            while (!mTunnel.isClosed()) {
                try {
                    Socket client = mTunnel.accept();
                    InputStream in = client.getInputStream();
                    // The CONNECT request head is read only up to its blank line and its target is
                    // dropped, so every tunnel goes to the panel's own HTTPS server, where an HTTP
                    // proxy would connect to the requested host and port.
                    for (int last4 = 0, b; last4 != 0x0d0a0d0a && (b = in.read()) >= 0; ) {
                        last4 = last4 << 8 | b;
                    }
                    client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    Socket server = new Socket(mTlsServer.getAddress().getAddress(), mTlsServer.getAddress().getPort());
                    pipe(client, server);
                    pipe(server, client);
                } catch (IOException closed) {
                }
            }
        }).start();
    }

    private static void pipe(Socket from, Socket to) {
        new Thread(() -> {
            try (from; to) {
                from.getInputStream().transferTo(to.getOutputStream());
            } catch (IOException closed) {
            }
        }).start();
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

    /** The port of the HTTPS proxy: it tunnels each CONNECT to the panel's HTTPS server. */
    public int tunnelPort() {
        return mTunnel.getLocalPort();
    }

    public void stop() throws IOException {
        mServer.stop(0);
        mTlsServer.stop(0);
        mTunnel.close();
    }
}
