// Stand-in for the host server's configuration: only the settings the drivers read.
package com.hsyco;

import java.net.InetAddress;

public class Configuration {

	public static String publicServerName = "localhost";
	public static boolean verboseLog = false;

	static {
		try {
			publicServerName = InetAddress.getLocalHost().getHostName();
		}
		catch (Exception e) { }
	}
}
