// Stand-in for the host server's driver base class: it keeps the driver's name, prints the I/O
// points the driver publishes and its log, and lets the driver ask the host to stop running it.
package com.hsyco;

import java.util.HashMap;

public abstract class driverBase {

	private String name = null;
	private HashMap<String, String> published = new HashMap<String, String>();
	volatile boolean exited = false;

	public void init(String name) {
		this.name = name;
	}

	public abstract boolean init(String name, HashMap<String, String> config);

	public abstract boolean loop();

	public abstract boolean end();

	public void command(String name, String value) { }

	public void ioWrite(String name, String value) {
		synchronized (published) {
			if (value.equals(published.get(name))) return;
		}
		ioWriteForced(name, value);
	}

	public void ioWriteForced(String name, String value) {
		synchronized (published) {
			published.put(name, value);
		}
		System.out.println(this.name+"."+name+" = "+value);
	}

	public void messageLog(String s) {
		hsyco.messageLog(s);
	}

	public void errorLog(String s) {
		hsyco.errorLog(s);
	}

	public void sleep(long millis) {
		try {
			Thread.sleep(millis);
		}
		catch (InterruptedException e) { }
	}

	public void exit() {
		exited = true;
	}
}
