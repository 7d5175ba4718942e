/*
 * Fetches tunnel settings over HTTPS from the server named by Constants.browserStackServer and
 * copies fields of its reply into Constants. getPort sends the host/port list with the auth token
 * and logs the reply with any ssh_key value masked. It then pulls each field out with its own
 * regular expression rather than a JSON parser. A rejected key, shown either as an "Invalid Key"
 * body or as a 403 in the IOException message, sets Constants.invalidKey and calls
 * CommandLine.helpAndExit. A reply that leaves no tunnelHostServer also ends in
 * CommandLine.helpAndExit.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * getPort asks the tunnel server for remote ports for the given host/port list
 * and stores the returned settings in Constants
 */
public class Request
{
     /**
      * Sample call that prints the trimmed reply for a comma-separated host/port list and a null
      * localServer.
      */
     public static void main(String args[]) throws IOException {
     
        System.out.println(getPort("localhost,3000,0,localhost,3000,0",null));

    }
    /**
     * Returns the trimmed reply body, or an empty string when the read failed with an IOException
     * that did not end the program; every field found in the reply is written into Constants as a
     * side effect.
     */
    public static String getPort(String host_ports,String localServer) throws IOException {
        // A null localServer is sent as "0".
        if(localServer == null)
            localServer = "0";
        // The token goes into both the key and auth_token parameters, and every value is
        // concatenated exactly as given.
        String url = "https://"+ Constants.browserStackServer + "/proxy/port?hostports=" + host_ports + "&localServer=" + localServer + "&key=" + Constants.auth_token + "&version=12.0" + "&auth_token=" + Constants.auth_token;

        // The repeater parameter is added only when Constants.repeater is set.
        url = url + (Constants.repeater == null ? "" : "&repeater="+Constants.repeater);
        URLConnection yc = new URL(url).openConnection();
        BufferedReader in;
        String inputLine;
        String result = "";
        try {
                in = new BufferedReader(
                new InputStreamReader(
                yc.getInputStream()));
                // Lines are rejoined with "\n", so the body ends with a newline; the patterns
                // below run on the trimmed text.
                while ((inputLine = in.readLine()) != null) 
                    result += inputLine + "\n";
                in.close();
                // keep the ssh key out of the log
                CommandLine.tunnel_log(result.replaceAll("ssh_key\":\"[^\"]*\"", "ssh_key\":\"[redacted]\""));
                
                
                // Only a body that is exactly Invalid Key after trimming is treated as a rejected
                // token.
                if( result.trim().equals("Invalid Key") )
                {
                	Constants.invalidKey = true;
                	CommandLine.helpAndExit("You provided an invalid key");
                }
                
                Pattern myPattern = Pattern.compile("tunnelHostServer\":\"([^\"]*)\"");
                Matcher matcher = myPattern.matcher(result.trim());
                if ( matcher.find() ) 
                {
                    Constants.tunnelHostServer = matcher.group(1);
                } 
                
                // Only a value of 0 or 1 matches. A 1 selects the API key wording and a 0 the
                // Command Line Key wording, and the text is appended, so each call adds another
                // line.
                myPattern = Pattern.compile("type_of_tunnel\":\"([0-1])\"");
                matcher = myPattern.matcher(result.trim());
                if ( matcher.find() ) 
                {
                	if( matcher.group(1).equals("1")  )
                		Constants.messageOnTunnelConnect += "\nYou have used your API key ("+Constants.auth_token+") to connect via Local Tunnel";
                	else
                		Constants.messageOnTunnelConnect += "\nYou have used your Command Line Key ("+Constants.auth_token+") to connect via Local Tunnel";
                } 

                // The capture is greedy up to the last ] on that line. For
                // "port":["45001","45002"], the quotes are stripped and the split gives 45001 and
                // 45002.
                myPattern = Pattern.compile("\"port\":\\[(.*)\\]");
                matcher = myPattern.matcher(result.trim());
                if ( matcher.find() ) 
                {
                    Constants.remotePorts = matcher.group(1).replaceAll("\\\"","").split(",");
                } 
                myPattern = Pattern.compile("\"name\":\"([^\"]*)\"");
                matcher = myPattern.matcher(result.trim());
                if ( matcher.find() ) 
                {
                    Constants.browserStackUsername = matcher.group(1);
                }
                // Only the string value true triggers CommandLine.reStart.
                myPattern = Pattern.compile("\"versionUpdate\":\"([^\"]*)\"");
                matcher = myPattern.matcher(result.trim());
                if ( matcher.find() ) 
                {
                    if (matcher.group(1).equals("true"))
                        CommandLine.reStart();
                }
                myPattern = Pattern.compile("ssh_key\":\"([^\"]*)\"");
                matcher = myPattern.matcher(result.trim());
                if ( matcher.find() ) 
                {
                    Constants.sshKey = matcher.group(1);
                }

        } catch (IOException e) {
        	if (Constants.enableLogging)
        		e.printStackTrace();
        	// The empty-string prefix turns a null message into the text "null" instead of
        	// throwing.
        	if( ("" + e.getMessage()).contains("403 for") )
        	{
        		Constants.invalidKey = true;
        		CommandLine.helpAndExit("You provided an invalid key");
        	}
        }
        
        // This check is also reached after a failed read, because the catch does not rethrow, so
        // any outcome that leaves tunnelHostServer null ends in helpAndExit.
        if( Constants.tunnelHostServer == null )
        	CommandLine.helpAndExit("Could not connect to www.browserstack.com!");
        
        return result.trim();
    }
}
