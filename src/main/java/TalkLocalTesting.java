/*
 * Runs a listener on loopback port 45691 and hands each accepted connection to its own
 * integrationWithBrowser thread. The server socket and the most recently accepted socket are kept
 * in static fields, so close_sockets can close them from another thread.
 */
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class TalkLocalTesting implements Runnable
{

    static ServerSocket server_socket;
    /**
     * Holds only the latest accepted connection; earlier connections are closed by their own
     * handler threads.
     */
    static Socket socket;

    @Override
    public void run()
    {
        try
        {
            // When CommandLine.checkIfParamsFine reports true for this port, the program exits
            // with a message instead of binding.
            if (CommandLine.checkIfParamsFine("server", "45691", "localhost",0))
                CommandLine.helpAndExit("Either another command line tunnel is running on your machine or some server is listening on port 45691");
            // Uses a backlog of 50 and binds to the loopback address, so only local clients can
            // connect.
            server_socket = new ServerSocket(45691, 50, InetAddress.getLoopbackAddress());
            if( Constants.enableLogging )
            	System.out.println("Started background local server...");

             // server infinite loop
            while (true)
            {
                // Blocks until a client connects. Once close_sockets closes server_socket, accept
                // throws and the outer catch ends run.
                socket = server_socket.accept();
                try
                {
                    integrationWithBrowser request = new integrationWithBrowser(socket);
                    Thread thread = new Thread(request);
                    thread.start();
                }
                catch (Exception e)
                {
                }
            }
        }
        catch (IOException e)
        {
        }
    }

    public static void close_sockets() throws IOException
    {
        if (socket != null)
            socket.close();
        if (server_socket != null)
            server_socket.close();
    }


}
