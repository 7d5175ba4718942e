/**
 * Process-wide mutable settings shared as statics between command-line parsing, the update and
 * kill logic, and tunnel setup. main and createNonAppletSsh write most of these fields, and the
 * other classes read them. The defaults here hold until a flag or server reply changes them; for
 * example, httpServerPort 31356 is incremented before the folder server uses it.
 */
public class Constants {
	static String remoteUserName = "ruser";
	static String remotePassword;
	static int remotePort = 22;
	static String remotePorts[];
	static String localServers[];
	static int sshTimeout = 30000;
	
	static String tunnelHostServer = null;
	static String commandLineArgument = null;
	static String sshKey = null;
	static String browserStackUsername = null;
	static boolean enableLogging;
	
	static long timeofconnection = -1;
	
	static int httpServerPort = 31356;
	static String httpRoot = ".";
	public static boolean localFolder = false;
	public static String browserStackServer = "www.browserstack.com";
	public static String auth_token = "1";
	public static String frontendParams = "";
	public static boolean invalidKey = false;
	public static String	messageOnTunnelConnect = "You can now access your local server(s) in our remote browser: ";
	public static String repeater = null;
	static boolean startlocalServer = true;
	static boolean killOtherTunnels = false;
	static String selfPID = null;
	public static int retriesOnError = 10;
}
