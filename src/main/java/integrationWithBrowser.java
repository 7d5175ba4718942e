/*
 * Answers one local HTTP/1.0 connection with a short JavaScript body or a bare status line.
 * processRequest reads the request line and, for a GET, collects the headers. It refuses the
 * request when an Origin or Referer header names a host other than Constants.browserStackServer.
 * Otherwise it maps the path to a reply: a commandLineTunnel call for /, a status text for /check,
 * process exit for /disconnect, and 404 for anything else. run wraps this so the socket is closed
 * even when handling throws.
 */
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.StringTokenizer;

class integrationWithBrowser implements Runnable
{

    final static String CRLF = "\r\n";
    Socket socket;
    InputStream input;
    OutputStream output;
    BufferedReader br;

    // constructor
    public integrationWithBrowser(Socket socket) throws Exception
    {
        this.socket = socket;
        this.input = socket.getInputStream();
        this.output = socket.getOutputStream();
        // Reads from the same stream as input; lines are only ever read through br.
        this.br = new BufferedReader(new InputStreamReader(
                        socket.getInputStream()));
    }
    
    @Override
        public void run()
    {
        try
        {
            processRequest();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                socket.close();
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Handles one request per connection. The loop ends at the first blank or missing line, or
     * once the first GET has been answered or refused.
     */
    private void processRequest() throws Exception
    {
        while (true)
        {
            // Get the request line of the HTTP request message.
            String headerLine = br.readLine();

            // A closed stream or a blank line ends handling without any reply.
            if (headerLine == null || headerLine.equals(CRLF) || headerLine.equals(""))
            {
                break;
            }
            else
            {
                StringTokenizer s = new StringTokenizer(headerLine);
                // Any method other than GET gets no answer, and the loop then reads the next line
                // as if it were a request line.
                String method = s.nextToken();
                
                if( method.equals("GET") )
                {
                    String target = s.nextToken();
                    String entityBody = null;
                    String path = target;
                    // The query string is dropped, so /check?x=1 is routed as /check.
                    if (target.indexOf('?') != -1)
                        path = target
                        .substring(0, target.indexOf('?'));

                    // a page of another site may not use this server: the Origin, else the Referer, must name the web interface's host
                    String origin = "";
                    // Reads header lines up to the blank line and keeps only the first Origin or
                    // Referer, matching the header name case-insensitively.
                    for (String line = br.readLine(); line != null && !line.equals(""); line = br.readLine())
                        if (origin.equals("") && line.toLowerCase().matches("(origin|referer):.*"))
                            origin = line.substring(line.indexOf(':') + 1).trim();
                    if (!origin.equals("") && !origin.replaceFirst("^https?://", "").split("/")[0].equalsIgnoreCase(Constants.browserStackServer))
                    {
                        output.write(("HTTP/1.0 403 Forbidden" + CRLF + CRLF).getBytes());
                        break;
                    }

                    if (path.equals("/"))
                    {
                    	// frontendParams loses its first character and is wrapped in brackets, so
                    	// ",a,b" becomes [a,b]. The body then reads commandLineTunnel('<token>',
                    	// [a,b],1); when localFolder is set.
                    	String param = Constants.frontendParams.length() > 0 ? "["+
                                Constants.frontendParams.substring(1,
                                        Constants.frontendParams.length())+ "]" : "";
                        if( param != null && !param.equalsIgnoreCase(""))
                            entityBody= "commandLineTunnel('" + Constants.auth_token
                                + "', " + param + (Constants.localFolder ? ",1" : ",0") + ");";
                        else
                            entityBody= "commandLineTunnel();";
                    }
                    else if (path.equals("/disconnect"))
                    {
                    	CommandLine.tunnel_log("Received request from Web Interface to disconnect.");
		    			System.out.println("Web Interface disconnected your tunnel");
		    			// Exiting ends the whole process here, so this client receives no reply.
		    			System.exit(0);
                        entityBody = "commandLineDisconnected();";
                    }
                    else if (path.equals("/check"))
                    {
                        entityBody = "Up and running";
                    }
                    
                    String serverLine = "Server: Simple Java Http Server"+CRLF;
                    String statusLine = null;
                    String contentTypeLine = null;
                    // A null body at this point means no route matched, which gives a 404 with an
                    // empty body.
                    statusLine = entityBody == null ? "HTTP/1.0 404 Not Found"+CRLF : "HTTP/1.0 200 OK"+CRLF;
                    if (entityBody == null)
                        entityBody = "";
                    contentTypeLine = "Content-type: text/javascript"+CRLF;
                        
                        // The value counts the characters of entityBody.
                        String contentLengthLine = "Content-Length: " + (entityBody.length()) +CRLF;
                    // Send the status line.
                    output.write(statusLine.getBytes());
                        // Lets any origin read the reply in a browser; the Origin/Referer check
                        // above is what restricts callers.
                        String accessControl = "Access-Control-Allow-Origin: *"+CRLF;
                        output.write(accessControl.getBytes());
                    // Send the server line.
                    output.write(serverLine.getBytes());
                    // Send the content type line.
                    if (contentTypeLine != null)
                        output.write(contentTypeLine.getBytes());
                    // Send the content length line.
                    output.write(contentLengthLine.getBytes());
                    // Send a blank line to indicate the end of the header
                    // lines.
                    output.write(CRLF.getBytes());
                    // Send the entity body.
                        output.write(entityBody.getBytes());
                    // the request's header lines are read, so it is answered
                    break;
                     }
            }
        }
        // run closes the socket again afterwards; closing an already closed Socket has no effect.
        try{
            output.close();
            br.close();
            socket.close();
        } catch( Exception e){
            }
    }

}
