import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/*
 * Runs the packaged client as a user runs it, against the stand-in of the remote tunnel service
 */
class TunnelClientIT
{
    static final String JAR = new File("target/BrowserStackTunnel.jar").getAbsolutePath();
    static final String CONNECTED = "You can now access your local";
    static final List<String> TRUST = List.of("-Djavax.net.ssl.trustStore=" + RemoteTunnelService.TRUST_STORE,
            "-Djavax.net.ssl.trustStorePassword=" + RemoteTunnelService.PASSWORD);

    final Map<Process, StringBuffer> outputs = new HashMap<>();
    final List<ServerSocket> localServers = new ArrayList<>();
    RemoteTunnelService service;
    String jar = JAR;

    @TempDir
    Path dir;

    @AfterEach
    void end() throws Exception
    {
        for (Process p : outputs.keySet())
            p.destroyForcibly().waitFor();
        for (ServerSocket s : localServers)
            s.close();
        if (service != null)
            service.stop();
    }

    Process start(String... args) throws IOException
    {
        // requests to the API server that Constants names go to a closed port of this machine
        List<String> command = new ArrayList<>(List.of("java", "-Dhttps.proxyHost=localhost", "-Dhttps.proxyPort=1"));
        command.addAll(TRUST);
        command.addAll(List.of("-jar", jar));
        command.addAll(List.of(args));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        StringBuffer output = new StringBuffer();
        outputs.put(p, output);
        new Thread(() -> {
            try (InputStream in = p.getInputStream()) {
                for (int c; (c = in.read()) != -1; )
                    output.append((char) c);
            } catch (IOException e) {
            }
        }).start();
        return p;
    }

    String run(String... args) throws Exception
    {
        Process p = start(args);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), "client did not end");
        Thread.sleep(200);
        return outputs.get(p).toString();
    }

    String waitFor(Process p, String text) throws Exception
    {
        for (int i = 0; i < 300 && !outputs.get(p).toString().contains(text); i++)
            Thread.sleep(100);
        assertTrue(outputs.get(p).toString().contains(text), outputs.get(p).toString());
        return outputs.get(p).toString();
    }

    String api(String key, String name, String version, File file) throws Exception
    {
        service = new RemoteTunnelService(0, key, name, version, file);
        return "localhost:" + service.port();
    }

    // a local server that answers each connection with its reply
    int localServer(String reply) throws IOException
    {
        ServerSocket server = new ServerSocket(0);
        localServers.add(server);
        new Thread(() -> {
            try {
                while (true)
                    try (Socket s = server.accept()) {
                        s.getOutputStream().write(reply.getBytes());
                    }
            } catch (IOException e) {
            }
        }).start();
        return server.getLocalPort();
    }

    static String http(int port, String path, String... headers)
    {
        try (Socket s = new Socket("localhost", port)) {
            OutputStream out = s.getOutputStream();
            out.write(("GET " + path + " HTTP/1.0\r\n" + String.join("", headers) + "\r\n").getBytes());
            return new String(s.getInputStream().readAllBytes());
        } catch (IOException e) {
            return "";
        }
    }

    @Test
    void helpPrintsUsageAndExits() throws Exception
    {
        Process p = start("-h");
        assertEquals(0, p.waitFor());
        assertTrue(waitFor(p, "-h\t\t prints this help").contains("To test an internal server, run:"));
    }

    @Test
    void badArgumentsAreRefused() throws Exception
    {
        assertTrue(run("keyArgs").contains("**Error: Atleast two arguments!"));
        assertTrue(run("DsVCgeAAEa6n87edGNo9", "localhost,3000,0").contains("**Error: Invalid Key"));
        assertTrue(run("-f", "keyArgs", "relative/folder").contains("Please provide absolute path to folder"));
        assertTrue(run("keyArgs", "localhost,3000").contains("Invalid value for host_port param"));
        assertTrue(run("keyArgs", "localhost,3000,0", "localhost:1").contains("Could not connect to"));
    }

    @Test
    void tunnelReachesEachLocalServer() throws Exception
    {
        String api = api("keyTunnel", "alice", null, null);
        int one = localServer("one"), two = localServer("two");
        waitFor(start("keyTunnel", "localhost," + one + ",0,localhost," + two + ",0", api), CONNECTED);

        assertEquals(2, service.ports.length);
        assertEquals("one", http(Integer.parseInt(service.ports[0]), "/"));
        assertEquals("two", http(Integer.parseInt(service.ports[1]), "/"));
    }

    @Test
    void tunnelErrors() throws Exception
    {
        String api = api("keyErrors", "alice", null, null);
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        assertTrue(run("keyErrors", "localhost," + closed + ",0", api)
                .contains("Could not connect to server: localhost:" + closed));
        assertTrue(run("keyUnknown", "localhost," + localServer("x") + ",0", api)
                .contains("You provided an invalid key"));
    }

    @Test
    void remoteLogGetsTracesWithoutTheKey() throws Exception
    {
        String api = api("keyLog", "alice", null, null);
        int one = localServer("one");
        waitFor(start("keyLog", "localhost," + one + ",0", api), CONNECTED);

        String log = String.join("\n", service.requests);
        assertTrue(log.contains("trace=Checked for localhost:" + one + ". Successfully connected."), log);
        assertTrue(log.contains("ssh_key\":\"[redacted]"), log);
        assertFalse(log.contains("PRIVATE KEY"), log);
    }

    @Test
    void requestLooksUpPorts() throws Exception
    {
        // the API server that Constants names is this machine, where the stand-in answers on the HTTPS port
        service = new RemoteTunnelService(443, "1", "alice", null, null);
        Path hosts = Files.writeString(dir.resolve("hosts"), "127.0.0.1 localhost " + Constants.browserStackServer + "\n");
        List<String> command = new ArrayList<>(List.of("java", "-Djdk.net.hosts.file=" + hosts, "-cp", JAR, "Request"));
        command.addAll(2, TRUST);
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes());
        assertTrue(output.matches("(?s).*\"port\":\\[\"\\d+\",\"\\d+\"\\].*"), output);
    }

    @Test
    void localFolderIsServed() throws Exception
    {
        Files.writeString(dir.resolve("index.html"), "<p>index</p>");
        Files.writeString(dir.resolve("style.css"), "p{}");
        String api = api("keyFolder", "", null, null);
        assertTrue(run("-f", "keyFolder", dir.toString(), api).contains("Username is required"));
        service.stop();
        api = api("keyFolder", "alice", null, null);
        assertTrue(run("-f", "keyFolder", dir + "/missing", api).contains("doesn't exists!"));

        waitFor(start("-f", "keyFolder", dir.toString(), api), CONNECTED);
        int port = Integer.parseInt(service.ports[0]);
        assertTrue(http(port, "/index.html").endsWith("\r\n\r\n<p>index</p>"));
        assertTrue(http(port, "/style.css").endsWith("\r\n\r\np{}"));
        assertTrue(http(port, "/nothing.html").startsWith("HTTP/1.0 404"));
    }

    @Test
    void statusServerForWebInterface() throws Exception
    {
        String api = api("keyStatus", "alice", null, null);
        Process client = start("-f", "keyStatus", dir.toString(), api);
        waitFor(client, CONNECTED);
        assertTrue(http(45691, "/check").endsWith("Up and running"));
        assertTrue(http(45691, "/", "Referer: https://" + api + "/local\r\n")
                .endsWith("commandLineTunnel('keyStatus', ['" + dir + "'],1);"));
        assertTrue(http(45691, "/disconnect", "Origin: http://example.org\r\n").startsWith("HTTP/1.0 403"));
        assertThrows(IOException.class, () -> new Socket("127.0.0.2", 45691).close());
        assertTrue(client.isAlive());
        http(45691, "/disconnect");
        assertTrue(client.waitFor(10, TimeUnit.SECONDS));

        waitFor(start("-onlyAutomate", "keyStatus", "localhost," + localServer("x") + ",0", api), CONNECTED);
        assertEquals("", http(45691, "/check"));
    }

    @Test
    void oneClientPerKey() throws Exception
    {
        String api = api("keyOnce", "alice", null, null);
        String servers = "localhost," + localServer("x") + ",0";
        Process first = start("keyOnce", servers, api);
        waitFor(first, CONNECTED);
        assertTrue(run("keyOnce", servers, api).contains("There is another JAR already running"));

        waitFor(start("-force", "keyOnce", servers, api), CONNECTED);
        assertTrue(first.waitFor(10, TimeUnit.SECONDS));
        assertTrue(http(45691, "/check").endsWith("Up and running"));
    }

    @Test
    void newerVersionReplacesTheJar() throws Exception
    {
        Path served = Files.writeString(dir.resolve("served.jar"), "the newer jar");
        Path copy = Files.createDirectory(dir.resolve("client")).resolve("BrowserStackTunnel.jar");
        Files.copy(Path.of(JAR), copy);
        String api = api("keyUpdate", "alice", "13.0", served.toFile());

        jar = copy.toString();
        String output = run("keyUpdate", "localhost,3000,0", api);
        assertTrue(output.contains("Updating jar file..."), output);
        assertEquals("the newer jar", Files.readString(copy));
        assertFalse(Files.exists(copy.resolveSibling("Browserstack.cmd")));
    }
}
