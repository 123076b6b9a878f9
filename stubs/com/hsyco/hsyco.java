// Stand-in for the host server: its log, and a main that runs one driver the way the host does.
package com.hsyco;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;

public class hsyco {

	public static void messageLog(String s) {
		System.out.println(s);
	}

	public static void errorLog(String s) {
		System.err.println(s);
	}

	/**
	 * Arguments: the driver's class, its name and its options as key=value. Each standard-input
	 * line name=value is handed to the driver's command.
	 */
	public static void main(String[] args) throws Exception {
		HashMap<String, String> config = new HashMap<String, String>();
		for (int i = 2; i < args.length; i++) {
			int j = args[i].indexOf('=');
			if (j > 0) config.put(args[i].substring(0, j), args[i].substring(j + 1));
		}
		final driverBase driver = (driverBase) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		if (!driver.init(args[1], config)) {
			errorLog("driver "+args[1]+" not started");
			return;
		}
		final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		Thread commands = new Thread() {
			public void run() {
				try {
					String line;
					while ((line = in.readLine()) != null) {
						int i = line.indexOf('=');
						if (i > 0) driver.command(line.substring(0, i).trim(), line.substring(i + 1).trim());
					}
				}
				catch (Exception e) { }
			}
		};
		commands.setDaemon(true);
		commands.start();
		while (driver.loop() && !driver.exited);
		driver.end();
		messageLog("driver "+args[1]+" stopped");
	}
}
