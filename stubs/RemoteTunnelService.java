import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

/*
 * Stand-in for the remote tunnel service, which can't be had here: its web API
 * (/proxy/port, /terminal/tunnel_log and the jar download) over HTTPS on the given port, and
 * the SSH tunnel host that the API's answer names, on port 22 of localhost.
 * Its certificate, for localhost and the API server that Constants names, is made anew at each
 * start in TRUST_STORE; clients trust it with
 * -Djavax.net.ssl.trustStore=TRUST_STORE -Djavax.net.ssl.trustStorePassword=PASSWORD
 * Start: RemoteTunnelService PORT KEY [NAME [VERSION FILE]]
 */
public class RemoteTunnelService
{
    static final String TRUST_STORE = System.getProperty("java.io.tmpdir") + File.separator + "stand-in.p12";
    static final String PASSWORD = "stand-in";
    static SSLContext tls;

    final String key, name, version;
    final File file;
    final KeyPair keyPair;
    final com.sun.net.httpserver.HttpServer http;
    final SshServer ssh;
    final List<String> requests = new ArrayList<>();
    volatile String[] ports = {};

    RemoteTunnelService(int port, String key, String name, String version, File file) throws Exception
    {
        this.key = key;
        this.name = name;
        this.version = version;
        this.file = file;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();

        ssh = SshServer.setUpDefaultServer();
        ssh.setHost("localhost");
        ssh.setPort(Constants.remotePort);
        ssh.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        ssh.setPublickeyAuthenticator((user, publicKey, session) ->
                user.equals(Constants.remoteUserName) && KeyUtils.compareKeys(publicKey, keyPair.getPublic()));
        ssh.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        ssh.start();

        HttpsServer https = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        http = https;
        http.createContext("/", this::answer);
        http.start();
    }

    static synchronized SSLContext tls() throws Exception
    {
        if (tls == null) {
            new File(TRUST_STORE).delete();
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                    "-alias", "localhost", "-dname", "CN=localhost", "-ext", "san=dns:localhost,dns:" + Constants.browserStackServer,
                    "-validity", "2", "-keystore", TRUST_STORE, "-storepass", PASSWORD).inheritIO().start().waitFor();
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(KeyStore.getInstance(new File(TRUST_STORE), PASSWORD.toCharArray()), PASSWORD.toCharArray());
            tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);
        }
        return tls;
    }

    int port()
    {
        return http.getAddress().getPort();
    }

    void stop() throws IOException
    {
        http.stop(0);
        ssh.stop(true);
    }

    void answer(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        synchronized (requests) {
            requests.add(path + "?" + query);
        }
        System.out.println(path + "?" + query);

        Map<String, String> params = new HashMap<>();
        for (String pair : (query == null ? "" : query).split("&")) {
            String[] keyValue = pair.split("=", 2);
            params.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
        }

        byte[] body;
        if (path.equals("/proxy/port"))
            body = portAnswer(params).getBytes();
        else if (path.equals("/terminal/tunnel_log"))
            body = new byte[0];
        else if (path.equals("/BrowserStackTunnel.jar") && file != null)
            body = Files.readAllBytes(file.toPath());
        else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    String portAnswer(Map<String, String> params) throws IOException
    {
        if (!key.equals(params.get("key")))
            return "Invalid Key";

        String[] hostPorts = params.getOrDefault("hostports", "").split(",");
        String[] given = new String[hostPorts.length / 3];
        for (int i = 0; i < given.length; i++) {
            try (ServerSocket free = new ServerSocket(0)) {
                given[i] = "" + free.getLocalPort();
            }
        }
        ports = given;

        boolean newer = version != null
                && Double.parseDouble(params.getOrDefault("version", "0")) < Double.parseDouble(version);
        String pem = "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(keyPair.getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n";
        return "{\"tunnelHostServer\":\"localhost\",\"type_of_tunnel\":\"0\",\"name\":\"" + name
                + "\",\"versionUpdate\":\"" + newer + "\",\"ssh_key\":\"" + pem.replace("\n", "\\n")
                + "\",\"port\":[\"" + String.join("\",\"", given) + "\"]}";
    }

    public static void main(String[] args) throws Exception
    {
        new RemoteTunnelService(Integer.parseInt(args[0]), args[1], args.length > 2 ? args[2] : "",
                args.length > 4 ? args[3] : null, args.length > 4 ? new File(args[4]) : null);
        Thread.currentThread().join();
    }
}
