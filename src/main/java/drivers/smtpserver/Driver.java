/*
 * Runs a small SMTP listener as a driver. init reads port and thread count from the config,
 * keeping the defaults when a value is missing, unparsable or out of range, then starts an
 * SMTPServer daemon thread that is given this driver. loop waits about five seconds and reports
 * whether that thread is still alive, and end asks it to quit.
 */
package drivers.smtpserver;

import com.hsyco.driverBase;
import com.hsyco.hsyco;

import java.util.HashMap;

public class Driver extends driverBase {

	public static final int DEFAULTSOCKETPORT = 25;	
	public static final boolean SHUTDOWNWHENSLAVE = false;

	public static final int DEFAULTTHREADS = 4;
	public static final int DEFAULTINBOXSIZE = 32;

	private int port = DEFAULTSOCKETPORT;
	private int threads = DEFAULTTHREADS;
	private SMTPServer smtpserver = null;

	public boolean init(String name, HashMap<String, String> config) {
		super.init(name);
        try {
        	// A null or non-numeric entry throws inside parseInt, and the empty catch leaves the
        	// default of 25 in place.
        	port = Integer.parseInt(config.get("port"));
        	if (port < 1 || port > 65535) port = DEFAULTSOCKETPORT;
        } catch (Exception e) { }
        try {
        	threads = Integer.parseInt(config.get("threads"));
        	if (threads < 1) threads = DEFAULTTHREADS;
        } catch (Exception e) { }
		
		hsyco.messageLog("Starting SMTP Server");
        try {
			smtpserver = new SMTPServer(this, port, threads);
			smtpserver.setDaemon(true);
			smtpserver.start();
			return true;
        }
        catch (Exception e) {
			hsyco.errorLog("SMTP server not started because of: "+e.getClass()+" - "+e.getLocalizedMessage());
			return false;
        }
	}
	
	public boolean loop() {
		try {
			Thread.sleep(5000);
		}
		catch (Exception e) { }
		return smtpserver.isAlive();
	}
	
	public boolean end() {
		smtpserver.quit();
		return true;
	}

	/**
	 * Received mail reaches the driver's data points through this package-level hook, which
	 * forwards to ioWriteForced.
	 */
	void ioWriteInternal(String name, String value) {
		ioWriteForced(name, value);
	}	
}
