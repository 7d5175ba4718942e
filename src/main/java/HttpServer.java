import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.StringTokenizer;

/*
 * Serves the local folder (Constants.httpRoot) for -f mode and opens the tunnel to it
 */
public class HttpServer implements Runnable
{
    final static String CRLF = "\r\n";
    CommandLine commandLineClass;
    ServerSocket server_socket;

    public void setCommandLineClass(CommandLine commandLineClass)
    {
        this.commandLineClass = commandLineClass;
    }

    public void init() throws IOException
    {
        server_socket = new ServerSocket(Constants.httpServerPort, 50, InetAddress.getLoopbackAddress());
        new Thread(this).start();
        commandLineClass.rssh.init(Constants.tunnelHostServer, Constants.remotePorts, Constants.remoteUserName, Constants.localServers);
    }

    @Override
    public void run()
    {
        try
        {
            while (true)
            {
                Socket socket = server_socket.accept();
                new Thread(() -> processRequest(socket)).start();
            }
        }
        catch (IOException e)
        {
        }
    }

    private void processRequest(Socket socket)
    {
        try (socket)
        {
            BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            OutputStream output = socket.getOutputStream();
            String headerLine = br.readLine();
            StringTokenizer s = new StringTokenizer(headerLine == null ? "" : headerLine);
            // read the rest of the request up to its blank line
            for (String line = headerLine; line != null && !line.isEmpty(); line = br.readLine());

            File root = new File(Constants.httpRoot).getCanonicalFile();
            File file = null;
            if (s.countTokens() > 1 && s.nextToken().equals("GET"))
                file = new File(root, URI.create(s.nextToken()).getPath()).getCanonicalFile();

            if (file != null && file.isFile() && file.getPath().startsWith(root.getPath() + File.separator))
            {
                byte[] entityBody = Files.readAllBytes(file.toPath());
                String contentType = URLConnection.guessContentTypeFromName(file.getName());
                output.write(("HTTP/1.0 200 OK" + CRLF
                        + "Content-type: " + (contentType == null ? "application/octet-stream" : contentType) + CRLF
                        + "Content-Length: " + entityBody.length + CRLF + CRLF).getBytes());
                output.write(entityBody);
            }
            else
                output.write(("HTTP/1.0 404 Not Found" + CRLF + "Content-Length: 0" + CRLF + CRLF).getBytes());
        }
        catch (Exception e)
        {
            if (Constants.enableLogging)
                e.printStackTrace();
        }
    }
}
