/*
 * Parses the tunnel command line into the static settings held in Constants. It refuses to start
 * while another tunnel with the same key is running, unless -force manages to kill it. main takes
 * out the flags, then reads the key, the target (host,port,ssl triples or a folder) and an
 * optional server host, and reports the call through tunnel_log. It then may start a
 * TalkLocalTesting thread and hands off to createNonAppletSsh. That method either serves a folder
 * through HttpServer or checks each host:port by socket connect before passing the list to
 * RSSh.init. reStart downloads a new jar and writes a shell script that swaps it in and relaunches
 * with the original arguments.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.LinkedList;
import java.util.List;

public class CommandLine{
    RSSh rssh;
    /**
     * main sets this to the instance itself; it is later passed to RSSh and HttpServer.
     */
    CommandLine commandLineClass;
    String commandLineArgument;
    /**
     * Kept so that tunnel_log can record the full invocation and reStart can relaunch with the
     * same arguments, flags included.
     */
    static String origArgs[];

    public static void main(String args[]) throws IOException {
    	origArgs = args;
        CommandLine commandLine = new CommandLine();
        commandLine.commandLineClass = commandLine;
        commandLine.rssh = new RSSh();
        // On common JVMs the runtime name has the form pid@host, so the part before '@' is this
        // process's PID, which killOtherTunnels uses to spare itself.
        Constants.selfPID = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
        Constants.enableLogging = false;
        List<String> result = new LinkedList<String>();
        // Flags may appear anywhere. Everything that is not a flag is kept in order, so "-v KEY
        // localhost,3000,0" leaves [KEY, localhost,3000,0].
        for(int i = 0; i<args.length; i++) {
        	String item = args[i];
        	if (item.equals("-v")) 
        		Constants.enableLogging = true;
        	else if(item.equals("-h")) 
                helpAndExit("");
            else if(item.equals("-f")) {
            	Constants.localFolder = true;
            	Constants.messageOnTunnelConnect = "You can now access your local HTML, CSS and JS file(s) in our remote browser: ";	
            }
            else if(item.equals("-onlyAutomate")) {
            	Constants.startlocalServer = false;
            	System.out.println("***\n"
            			+ "Setting the onlyAutomate parameter will stop the command line tunnel from working with Live Testing and Screenshots. \n"
            			+ "To enable the command line tunnel for Live Testing and Screenshots, disconnect and reconnect the tunnel without the onlyAutomate parameter.\n"
            			+ "***");
            }
            else if (item.equals("-force"))
                Constants.killOtherTunnels = true;
            else if (item.equals("-r") && i + 1 == args.length)
                helpAndExit("Value required for -r");
            else if (item.equals("-r"))
                Constants.repeater = args[++i];
            else
            	result.add(item);
        }
        
        String[] newArgs = new String[result.size()];
        int index = 0;
        for(String item : result)
        	newArgs[index++] = item;
        
        // The positional arguments are key, target and an optional server host. Only exactly three
        // positionals set the server; a fourth leaves the default server in place.
        if(newArgs.length < 2) {
        	helpAndExit("Atleast two arguments!");
        }
        
        Constants.auth_token = newArgs[0];
        commandLine.commandLineArgument = newArgs[1];

    	// Built from origArgs rather than newArgs, so the logged text includes the flags, each
    	// followed by a space.
    	String argsText = "";
    	
        for(int i=0;i<origArgs.length;i++)
        	argsText+=origArgs[i]+" ";

        tunnel_log(argsText);

        if(newArgs.length==3)
        	Constants.browserStackServer = newArgs[2];
        
        // Rejects the sample key that helpAndExit prints in its usage examples.
        if(Constants.auth_token.equals("DsMQphIQSg6u84puDXr1"))
        	helpAndExit("Invalid Key");
        
        boolean windows = (System.getProperty("os.name").toLowerCase().indexOf("win") >= 0);
        
        // The absolute-path check for -f applies only off Windows, where it requires a leading
        // '/'.
        if (Constants.localFolder && !commandLine.commandLineArgument.substring(0, 1).equals("/") && !windows){
        	helpAndExit("Please provide absolute path to folder");
        }

        // A match found here has already excluded this process's own entry, since
        // detectExistingTunnel only reports counts above one.
        if (detectExistingTunnel(windows)){
            boolean killed_other_tunnels = false;

            if (Constants.killOtherTunnels){
                killed_other_tunnels = killOtherTunnels(windows);
            }
            if (!killed_other_tunnels)
        	    helpAndExit("There is another JAR already running. \nPlease quit the same & try again or try running with -force parameter to kill existing tunnels.");
        }
        // Skipped when -onlyAutomate has cleared startlocalServer.
        if (Constants.startlocalServer){
            TalkLocalTesting localTestingServer = new TalkLocalTesting();
            Thread thread = new Thread(localTestingServer);
            thread.start();
        }

        commandLine.createNonAppletSsh();
    }

    // Counts running tunnel jars started with the same key; this process is one of them
    public static boolean detectExistingTunnel(boolean isOSWin) {
        String line;
        // Counts non-blank lines of the process listing. The listing includes this JVM itself, so
        // one match is the normal case.
        int running_jar_count = 0;
        try {
            Process p;
            if (isOSWin) {
                p = Runtime.getRuntime().exec("cmd /c \"WMIC path win32_process get Commandline | findstr java | findstr BrowserStackTunnel | findstr .jar | findstr "
                        + Constants.auth_token + " | findstr -v findstr\"");
                // Closes the child's stdin so that WMIC does not sit waiting for input.
                p.getOutputStream().close();
            } else {
                p = Runtime.getRuntime().exec(new String[] {"/bin/sh", "-c",
                        "ps -ef | grep java | grep BrowserStackTunnel | grep .jar | grep " + Constants.auth_token + " | grep -v grep"});
            }
            BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
            while ((line = input.readLine()) != null) {
                if (!line.trim().equals(""))
                    running_jar_count++;
            }
            input.close();
            p.destroy();
        } catch (Exception err) {
            if (Constants.enableLogging)
                err.printStackTrace();
            // Any failure to run or read the listing ends the process through helpAndExit.
            helpAndExit(err.getMessage() + "\nError while updating jar. Please download updated Jar from http://www.browserstack.com/BrowserStackTunnel.jar & try again.");
        }

        // On Unix, a second match while the update script is still running is treated as the
        // relaunch from reStart rather than as a rival tunnel. On Windows any second match counts
        // as a conflict.
        if (running_jar_count > 1) {
            if (isOSWin)
                return true;
            return !wasJarUpdated();
        }
        return false;
    }

    public static boolean killOtherTunnels(boolean isOSWin) {
        boolean result = true;
        try {
            if (isOSWin) {
                Process p = Runtime.getRuntime().exec("cmd /c \"wmic process where \"commandLine like '%-jar BrowserStackTunnel% %"
                        + Constants.auth_token + "%'\" get ProcessId\"");
                p.getOutputStream().close();
                String line = null;
                BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
                while ((line = input.readLine()) != null) {
                    String trimmed_line = line.trim();
                    if (!trimmed_line.equals("")) {
                        try {
                            // Skips this process's own PID, so the caller survives the kill.
                            if (!trimmed_line.equals(Constants.selfPID))
                                Runtime.getRuntime().exec("cmd /c \"taskkill /F /pid " + trimmed_line + "\"");
                        } catch (NumberFormatException e) {
                        }
                    }
                }
                input.close();
                p.destroy();
                // The Windows branch returns true whenever no exception is thrown, whatever
                // taskkill reports.
                return result;
            }
            // Drops lines containing this PID, takes the PID column and kills each match with -9.
            // It then polls every 0.1 s until that PID is gone or a zombie; waitFor blocks until
            // every kill has finished.
            Runtime.getRuntime().exec(new String[] {"/bin/sh", "-c",
                    "ps -ef | grep java | grep BrowserStackTunnel | grep .jar | grep " + Constants.auth_token
                    + " | grep -v " + Constants.selfPID + " | grep -v grep | awk '{print $2}'"
                    + " | xargs -I% sh -c 'kill -9 %; while ps -o stat= -p % | grep -qvx Z; do sleep 0.1; done'"}).waitFor();
        } catch (Exception err) {
            if (Constants.enableLogging)
                err.printStackTrace();
            // An exception makes main treat the other tunnels as still running and exit.
            result = false;
        }
        return result;
    }

    // True while the update script started by reStart is still running
    public static boolean wasJarUpdated() {
        boolean result = false;
        String line;
        try {
            // Looks for the script name that reStart writes next to the jar.
            Process p = Runtime.getRuntime().exec(new String[] {"/bin/sh", "-c", "ps -ef | grep Browserstack.cmd | grep -v grep"});
            BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
            while ((line = input.readLine()) != null) {
                if (!line.trim().equals(""))
                    result = true;
            }
            input.close();
            return result;
        } catch (Exception err) {
            if (Constants.enableLogging)
                err.printStackTrace();
            helpAndExit(err.getMessage() + "\nError while updating jar. Please download updated Jar from http://www.browserstack.com/BrowserStackTunnel.jar & try again.");
        }
        return result;
    }

    public static void reStart() throws IOException
    {
        boolean windows = (System.getProperty("os.name").toLowerCase().indexOf("win") >= 0);

        // On Windows, reStart only tells the user to update by hand and exits.
        if (windows){
            System.out.println("There is a new version of BrowserStackTunnel.jar available on server. Please update from : ");
            System.out.println("http://www.browserstack.com/BrowserStackTunnel.jar\n");
        	System.exit(0);
        }
        
        tunnel_log("Updating jar file...");
        
    	System.out.println("Updating jar file...");
        // Finds the running jar through Request's code source. %20 is turned back into a space so
        // the path works in file operations and in the script.
        String path = Request.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        
        path = path.replace("%20"," ");
        
    	// For "/opt/tools/Tunnel.jar" the last segment "Tunnel.jar" gives the filename "Tunnel".
    	String parts[] = path.split("/");
    	parts = parts[parts.length-1].split(".jar");
    	String filename  = parts[0];
    	
    	URL website = new URL("https://" + Constants.browserStackServer + "/BrowserStackTunnel.jar");
    	ReadableByteChannel rbc = Channels.newChannel(website.openStream());
    	// The download goes to a ".jar1" file beside the running jar, leaving the running jar
    	// untouched until the script moves the new file over it.
    	FileOutputStream fos = new FileOutputStream(path.replace(".jar", ".jar1"));
    	
    	// Copies at most 1 << 24 = 16,777,216 bytes in one call.
    	fos.getChannel().transferFrom(rbc, 0, 1 << 24);
    	fos.close();
    	
    	String java = System.getProperties().getProperty("java.home")+File.separator+"bin"+File.separator+"java";
    	// Strips the jar name, leaving the directory with its trailing '/'.
    	path = path.replace(filename+".jar", "");
    	String finalString = "";
    	finalString = "\""+java+"\" -jar \""+path+filename+".jar\"";
    	
    	for(int i=0;i<origArgs.length;i++)
    		finalString+=" "+origArgs[i];
    	
		FileWriter fstream = new FileWriter(path+"Browserstack.cmd");
	    
		
	    BufferedWriter out = new BufferedWriter(fstream);
	    // The script first deletes itself and renames ".jar1" over the jar; then it relaunches
	    // Java with the original arguments, sending output to the terminal.
	    out.write("rm \""+path+"Browserstack.cmd\""+ " && mv \""+path+filename+".jar1\" \""+path+filename+".jar\";");
	    out.write("\n");
	    
	    finalString+=" > /dev/tty";
	    
	    out.write(finalString);
	    out.write("\n");
	    out.close();
	    
	    path=path+"Browserstack.cmd";
	    
	    // Waits for chmod to finish before the script is run.
	    Process p = Runtime.getRuntime().exec(new String[] {"chmod","+x",path});
	    
        try {
        	p.waitFor();
        } catch (InterruptedException e) {
        	e.printStackTrace();
        }
        
        // Closes TalkLocalTesting's sockets before the relaunch starts.
        TalkLocalTesting.close_sockets();
        
	    // The script runs the new tunnel in the foreground, so waitFor blocks until that tunnel
	    // exits. Any output not sent to the terminal is then echoed, and this process exits.
	    p = Runtime.getRuntime().exec(new String[]{"sh",path});
	    
        try {
        	p.waitFor();
        	BufferedReader reader =  new BufferedReader(new InputStreamReader(p.getInputStream()));
        	String line = reader.readLine();
        	while (line!=null) {
        		System.out.println(line);
        		line = reader.readLine();
        	}
        } catch (InterruptedException e) {
        	e.printStackTrace();
        }
        
	    System.exit(0);
    }
    
    public static void tunnel_log(String message)
    {
    	// Empty messages are not sent.
    	if (message.length() > 0){
        	try {
            	// The multi-argument URI constructor quotes characters that are illegal in a
            	// query, so spaces in the message are encoded rather than breaking the URL.
            	URI uri = new URI("https",Constants.browserStackServer,"/terminal/tunnel_log","key="+Constants.auth_token+"&trace="+message,null);
            			
				URL log_url = uri.toURL();
	        	// Opening and closing the stream is enough to send the GET; the response is
	        	// ignored, and every error is swallowed so logging never stops the tunnel.
	        	log_url.openStream().close();
			} catch (Exception e) {
				// Do nothing here
			} 
        }
    }
    
    public static void helpAndExit(String message) {
    	// A message, when given, is printed and logged before the usage text. The process always
    	// exits with status 0, even on errors.
    	if(message.length()>0){
	    	System.out.println("**Error: " + message);
	    	tunnel_log(message);
    	}
    	
    	System.out.println();
    	System.out.println("To test an internal server, run:");
    	System.out.println("java -jar BrowserStackTunnel.jar <KEY> host1,port1,ssl_flag,host2,port2,ssl_flag...");
    	System.out.println("Example:");
    	System.out.println("java -jar BrowserStackTunnel.jar DsMQphIQSg6u84puDXr1 localhost,3000,0");
    	System.out.println();
    	System.out.println("To test HTML files, run:");
    	System.out.println("java -jar BrowserStackTunnel.jar -f <KEY> <full path to local folder>");
    	System.out.println("Example:");
    	System.out.println("java -jar BrowserStackTunnel.jar -f DsMQphIQSg6u84puDXr1 /Applications/MAMP/htdocs/example/");
    	System.out.println();
    	
    	System.out.println("View more configuration options at http://www.browserstack.com/local-testing");
    	System.out.println();
    	
    	System.out.println("-v\t\t provides verbose logging");
        System.out.println("-f\t\t if you want to test local folder rather internal server");
        System.out.println("-h\t\t prints this help");
        System.exit(0);
    }

    static boolean checkIfParamsFine(String type, String value, String host) {
        // The short form always prints the "No one listening" message.
        return checkIfParamsFine(type, value, host, 1);
    }


     void createNonAppletSsh() throws IOException
     {

         if(rssh == null)
         {
             rssh = new RSSh();
         }
         rssh.setCommandLineClass(commandLineClass);

         if (Constants.localFolder){
             // The port is incremented before use, so with the default of 31356 the folder server
             // gets 31357.
             Constants.httpServerPort++;

             HttpServer server = new HttpServer();
             // A folder is presented to the remote side as a single localhost triple with ssl 0.
             Constants.localServers = new String[] {"localhost", ""+Constants.httpServerPort, "0"};

             String requestString = Constants.localServers[0];

             for(int i=1; i< Constants.localServers.length; i++) {
                 requestString +=  "," + Constants.localServers[i];
             }

             // invalidKey and browserStackUsername are checked right after this call, so it must
             // run first. It takes "1" here for folder mode and "0" for host mode.
             Request.getPort(requestString, "1");

             if(Constants.invalidKey)
                 helpAndExit("You provided an invalid key");

             if(Constants.browserStackUsername.equals(""))
                 helpAndExit("Username is required to test local folders. Go to 'Your Account' > 'Local Testing' tab on the dashboard to set a username.");

             Constants.httpRoot = this.commandLineArgument;

             if(!checkIfParamsFine("folder", Constants.httpRoot,null))
                 helpAndExit("Folder: " + Constants.httpRoot + " doesn't exists!");

             // Wraps the folder path in single quotes after a leading comma.
             Constants.frontendParams = ",'" + Constants.httpRoot + "'";

             server.setCommandLineClass(commandLineClass);
             server.init();
             return;
         }

         // Requires at least two commas and a field count that is a multiple of three.
         // "localhost,3000,0,api,8080,1" passes; "localhost,3000" fails.
         if(this.commandLineArgument.indexOf(",") == -1 || this.commandLineArgument.replaceAll("[^,]", "").length() < 2
                 || this.commandLineArgument.split(",").length % 3 != 0)
           helpAndExit("Invalid value for host_port param");

         Request.getPort(this.commandLineArgument, "0");

         if(Constants.invalidKey)
            helpAndExit("You provided an invalid key");

   		Constants.localServers = this.commandLineArgument.split(",");

   		// Steps over host, port, ssl triples; i+1 is always the port.
   		for(int i=0; i<Constants.localServers.length; i+=3) {
           String host = Constants.localServers[i];

           if(host.indexOf('/') > -1){
             try {
                 host = host.replaceAll("http://","").replaceAll("https://","").split("/")[0];
             }
             catch (ArrayIndexOutOfBoundsException ex){
                 host = Constants.localServers[i];
             }
             finally{
             	 Constants.localServers[i] = host;
             }
           }

   			// Every host must pass the connect check, or the process exits before RSSh.init is
   			// reached.
   			if(!checkIfParamsFine("server", Constants.localServers[i+1],Constants.localServers[i]))
   				helpAndExit("Could not connect to server: " + Constants.localServers[i]+ ":" + Constants.localServers[i+1]);
   		}

        rssh.init(Constants.tunnelHostServer, Constants.remotePorts, Constants.remoteUserName ,Constants.localServers);
     }

     public static boolean checkIfParamsFine(String type, String value, String host, int displayError) {
	    // Any type other than "server", compared case-insensitively, checks only that value is an
	    // existing directory.
	    if(type.compareToIgnoreCase("server") != 0) {
	    	try {
	    		File file = new File(value);
	            if(file.exists() && file.isDirectory()) {
	                tunnel_log("Checked for " + value + ". Absolute path given.");
	                return true;
	            }
            } catch(Exception e) {
            }
	    	return false;
	    }

	    Socket s = new Socket();
		try {
	    	InetAddress addr = InetAddress.getByName(host);
   			// A port that is not numeric throws NumberFormatException, which returns false.
   			SocketAddress sockaddr = new InetSocketAddress(addr, Integer.parseInt(value));

			// socket timeout in milliseconds
            int timeout = 3000;
			s.connect( sockaddr, timeout );
            tunnel_log("Checked for " + host + ":" + value + ". Successfully connected.");
		} catch (NumberFormatException e) {
			return false;
		} catch (IOException e) {
			tunnel_log("Checked for " + host + ":" + value + ". Got message " + e.getMessage());
	    	
			if(displayError == 1) {
		    	String error_msg = "No one listening on " + host + ":" + value;
				tunnel_log(error_msg);
	    		System.out.println(error_msg);
            }
            
            // Only a refused connection is a failure; its message is matched in several languages.
            // Other IOExceptions, such as a timeout or an unknown host, still return true.
            if(e.getMessage().contains("Connection refused") || e.getMessage().contains("Verbindungsaufbau abgelehnt") || e.getMessage().contains("Verbinding is geweigerd") || e.getMessage().contains("Yhteys torjuttu") || e.getMessage().contains("Connexion refus"))
                return false;

			return true;
		} finally {
			if(s!=null) {
				try {
					s.close();
				} catch(IOException e) {
				}
			}
		}

		// Reached after a successful connect; the finally block has already closed the socket.
		return true;
    }
}
