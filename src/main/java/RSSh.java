import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

/*
 * The reverse SSH tunnel: each remote port given out by the tunnel server
 * is forwarded to one local server
 */
public class RSSh
{
    CommandLine commandLineClass;

    public void setCommandLineClass(CommandLine commandLineClass)
    {
        this.commandLineClass = commandLineClass;
    }

    public void init(String host, String remotePorts[], String user, String localServers[])
    {
        for(int tries = 0; tries <= Constants.retriesOnError; tries++) {
            Session session = null;
            try {
                JSch jsch = new JSch();
                // the key comes with its line breaks written as \n
                jsch.addIdentity(user, Constants.sshKey.replace("\\n", "\n").getBytes(), null, null);
                session = jsch.getSession(user, host, Constants.remotePort);
                // the tunnel host is only known from the server's answer
                session.setConfig("StrictHostKeyChecking", "no");
                session.connect(Constants.sshTimeout);

                for(int i=0; i<localServers.length; i+=3)
                    session.setPortForwardingR(Integer.parseInt(remotePorts[i/3]), localServers[i], Integer.parseInt(localServers[i+1]));

                Constants.timeofconnection = System.currentTimeMillis();
                String message = Constants.messageOnTunnelConnect + commandLineClass.commandLineArgument;
                System.out.println(message);
                CommandLine.tunnel_log(message);
                return;
            } catch (JSchException e) {
                if( session != null )
                    session.disconnect();
                if( Constants.enableLogging )
                    e.printStackTrace();
            }
        }
        CommandLine.helpAndExit("Could not connect to tunnel host " + host);
    }
}
