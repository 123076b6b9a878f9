/*
 * Drives six Linux sysfs GPIO pins. init reads the quiet, watchdog and shutdown_minutes options
 * and exports pins 5, 6, 16 and 20 as outputs and 12 and 26 as inputs. loop runs on a roughly 100
 * ms cadence, reads every pin and publishes each change via ioWrite. It also feeds the watchdog
 * pins, repeats a battery alarm, and counts down to shutdown while pin 26 reads 1. When the
 * timeout pin 12 reads 1, or the countdown elapses, it writes a .~shutdown file and calls exit().
 * command sets pins 5, 6, 16 and 20 on request.
 */
package drivers.strato;

import com.hsyco.driverBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;

public class Driver extends driverBase {

	public static final int DEFAULTSOCKETPORT = 0;
	public static final int COMMANDSQUEUESIZE = 256;
	
	public static final boolean SHUTDOWNWHENSLAVE = false; 

	private static final long LOOP_INTERVAL_MILLIS = 100;
	private static final long HEARTBEAT_INTERVAL_MILLIS = 15000;
	private static final long BATTERY_ALARM_INTERVAL_MILLIS = 10000;

	private String driverid = null;
	private boolean quietOption = false;
	private boolean watchdogEnableOption = false;
	/**
	 * -1 disables the power-failure countdown. It is set back to -1 once the shutdown fires.
	 */
	private int shutdownMinutesOption = - 1;
	/**
	 * Last values read from the pins. The initial -1 never matches a read, so the first loop
	 * publishes every pin.
	 */
	private int watchdogEnableValue = -1;
	private int watchdogHeartbeatValue = -1;
	private int watchdogTimeoutValue = -1;
	private int shutdownValue = -1;
	private int beepValue = -1;
	private int batteryValue = -1;
		
	/**
	 * Scheduled tick time, used as "now" by every timer in loop.
	 */
	private long loopTimestamp = 0;
	private long heartbeatTimestamp = 0;
	private long shutdownTimestamp = 0;
	private long batteryTimestamp = 0;
	private long watchdogTimestamp = 0;

	public boolean init(String name, HashMap<String, String> config) {		
		super.init(name);

		driverid = name;
        
        try {      	
        	// parseBoolean gives false for null or any text other than "true" ignoring case, so
        	// missing options are off.
        	quietOption = Boolean.parseBoolean(config.get("quiet"));
        	watchdogEnableOption = Boolean.parseBoolean(config.get("watchdog"));
        	String s = config.get("shutdown_minutes");
        	if (s != null && s.length() > 0) {
        		int i = Integer.parseInt(s);
        		// A negative value rejects the whole configuration. A value of 0 is allowed and
        		// shuts down on the first loop after the one that starts the countdown.
        		if (i < 0) throw new Exception();
        		else shutdownMinutesOption = i;
        	}
        }
        catch (Exception e) {
        	errorLog("Strato Driver - options error ["+name+"] - quit");
        	return false;
        }
        
        try {
        	// Each pin is exported before its direction is set, because the direction file only
        	// exists after export.
        	export(5);
        	direction(5, true);
        	export(6);
        	direction(6, true);
        	export(12);
        	direction(12, false);
        	export(16);
        	direction(16, true);
        	export(20);
        	direction(20, true);
        	export(26);
        	direction(26, false);
 		}
		catch (Exception e) {
			errorLog("Strato Driver - GPIO initialization error ["+name+"] - quit"+e);
			return false;
		}

        return true;
	}
	
	public boolean loop() {	
		long ts = System.currentTimeMillis();
		// Keeps a fixed cadence: with the last tick at 1000 and now at 1030, it sleeps 70 ms and
		// sets the tick to 1100. After an overrun the tick resyncs to the current time.
		if (ts - loopTimestamp < LOOP_INTERVAL_MILLIS) {
			sleep(LOOP_INTERVAL_MILLIS - ts + loopTimestamp);
			loopTimestamp += LOOP_INTERVAL_MILLIS;
		}
		else loopTimestamp = ts;
		
		try {			
			int v;

			// Each pin is compared with its last value so that only changes reach ioWrite.
			v = value(5);
			if (v != watchdogHeartbeatValue) {
				watchdogHeartbeatValue = v;
				ioWrite("heartbeat", Integer.toString(v));				
			}
			
			v = value(6);
			if (v != watchdogEnableValue) {
				watchdogEnableValue = v;
				ioWrite("watchdog", Integer.toString(v));				
			}
			
			v = value(12);
			if (v != watchdogTimeoutValue) {
				watchdogTimeoutValue = v;
				ioWrite("timeout", Integer.toString(v));				
			}
			
			v = value(16);
			if (v != shutdownValue) {
				shutdownValue = v;
				ioWrite("shutdown", Integer.toString(v));				
			}
			
			v = value(20);
			if (v != beepValue) {
				beepValue = v;
				ioWrite("beep", Integer.toString(v));				
			}
			
			v = value(26);
			if (v != batteryValue) {
				batteryValue = v;
				ioWrite("battery", Integer.toString(v));				
				// On the change to 1 it beeps 6 times (20 ms on, 20 ms off, about 240 ms blocking
				// the loop). It also resets batteryTimestamp so the repeat alarm below waits
				// another 10 s.
				if (!quietOption && batteryValue == 1) {
					batteryTimestamp = loopTimestamp;
					beep(20, 20, 6);
				}
			}
			
			if (watchdogEnableOption) {			
				if (watchdogEnableValue != 1) {
					// Pin 6 is rewritten on every tick while it reads anything other than 1.
					value(6, 1);
				}	
				if (loopTimestamp - heartbeatTimestamp > HEARTBEAT_INTERVAL_MILLIS) {
					heartbeatTimestamp = loopTimestamp;
					// heartbeatTimestamp starts at 0, so the first loop toggles at once. The new
					// level inverts the value read from pin 5 on this tick.
					value(5, watchdogHeartbeatValue == 0 ? 1 : 0);
				}
			}
			
			if (!quietOption && batteryValue == 1) {
				if (loopTimestamp - batteryTimestamp > BATTERY_ALARM_INTERVAL_MILLIS) {
					batteryTimestamp = loopTimestamp;
					beep(20, 20, 6);
				}
			}
			
			// watchdogTimestamp stays non-zero after the first trigger, so this branch runs at
			// most once.
			if (watchdogTimeoutValue == 1 && watchdogTimestamp == 0) {
				watchdogTimestamp = loopTimestamp;
				// The file is created or truncated in the working directory and holds the text
				// "shutdown".
				try (FileOutputStream shutdownFileOutputStream = new FileOutputStream(".~shutdown", false)) {
					OutputStreamWriter shutdownFileWriter = new OutputStreamWriter(shutdownFileOutputStream, "ASCII");
					shutdownFileWriter.write("shutdown");
					shutdownFileWriter.close();
				}
				messageLog("Strato Driver - watchdog timeout detected ["+driverid+"] - shutdown now");
				exit();
			}
			
			// shutdownTimestamp of 0 means no countdown is running. With shutdown_minutes=5, pin
			// 26 reading 1 starts it, and a tick more than 300000 ms later triggers shutdown
			// unless the pin returns to 0 first, which cancels it.
			if (shutdownMinutesOption != -1) {
				if (batteryValue == 1) {
					if (shutdownTimestamp == 0) {
						shutdownTimestamp = loopTimestamp;
						messageLog("Strato Driver - power failure detected ["+driverid+"] - shutdown in "+shutdownMinutesOption+" minutes");
					}
					else if (loopTimestamp - shutdownTimestamp > shutdownMinutesOption * 60000) {
						try (FileOutputStream shutdownFileOutputStream = new FileOutputStream(".~shutdown", false)) {
							OutputStreamWriter shutdownFileWriter = new OutputStreamWriter(shutdownFileOutputStream, "ASCII");
							shutdownFileWriter.write("shutdown");
							shutdownFileWriter.close();
						}
						messageLog("Strato Driver - power failure detected ["+driverid+"] - shutdown now");
						shutdownMinutesOption = -1;
						exit();
					}
				}
				else {
					if (shutdownTimestamp != 0) {
						messageLog("Strato Driver - power restored ["+driverid+"] - shutdown cancelled");
						shutdownTimestamp = 0;
					}
				}
			}
		}
		catch (Exception e) {
			// Any GPIO or file error stops this pass and returns false. State already updated on
			// this pass is kept.
			return false;
		}
		
		return true;
	}

	public boolean end() {
		return true;
	}
	
	/**
	 * Unknown names are ignored. beep takes on/off, one duration in seconds, or "on;pause"
	 * seconds, each in (0,10]. For example "0.5;1" gives 500 ms on and then a 1000 ms pause, once,
	 * and it blocks the caller for that time.
	 */
	public void command(String name, String value) {
		try {
			if (name.equals("beep")) {
				if (value.equalsIgnoreCase("on")) value(20, 1);
				else if (value.equalsIgnoreCase("off")) value(20, 0);
				else {
					int i = value.indexOf(';');
					if (i == -1) {
						float t1 = Float.parseFloat(value);
						if (t1 > 0 && t1 <=  10) beep(Math.round(t1 * 1000)); else throw new Exception();
					}
					else {
						float t1 = Float.parseFloat(value.substring(0, i));
						float t2 = Float.parseFloat(value.substring(i + 1));
						if (t1 > 0 && t1 <=  10 && t2 > 0 && t2 <=  10) beep(Math.round(t1 * 1000), Math.round(t2 * 1000), 1); else throw new Exception();
					}					
				}
			}
			else if (name.equals("watchdog")) {
				// Only the exact strings "0" and "1" are accepted. Anything else is logged as a
				// command error.
				if (value.equals("0")) value(6, 0);
				else if (value.equals("1")) value(6, 1);
				else throw new Exception();				
			}
			else if (name.equals("heartbeat")) {
				if (value.equals("0")) value(5, 0);
				else if (value.equals("1")) value(5, 1);
				else throw new Exception();
			}
			else if (name.equals("shutdown")) {
				if (value.equals("0")) value(16, 0);
				else if (value.equals("1")) value(16, 1);
				else throw new Exception();				
			}
		}
		catch (Exception e) {
			errorLog("Strato Driver - command error ["+driverid+"] - "+name+" = "+value);
		}
	}

    /**
     * Export is skipped when the gpioN directory already exists, so an already-exported pin does
     * not cause a write error.
     */
    private void export(int gpio) throws Exception {
    	File directory = new File("/sys/class/gpio/gpio"+gpio);
    	if (!directory.isDirectory()) {
	    	try (FileOutputStream exportFileOutputStream = new FileOutputStream("/sys/class/gpio/export", false)) {
		    	OutputStreamWriter exportFileWriter = new OutputStreamWriter(exportFileOutputStream, "ASCII");
		    	exportFileWriter.write(Integer.toString(gpio));    	
		    	exportFileWriter.close();
	    	}
    	}
    }

    private void direction(int gpio, boolean out) throws Exception {
    	try (FileOutputStream gpioFileOutputStream = new FileOutputStream("/sys/class/gpio/gpio"+gpio+"/direction", false)) {
	    	OutputStreamWriter gpioFileWriter = new OutputStreamWriter(gpioFileOutputStream, "ASCII");
	    	gpioFileWriter.write(out ? "out" : "in");
	    	gpioFileWriter.close();
    	}
    }
    
    private void value(int gpio, int value) throws Exception {
    	try (FileOutputStream gpioFileOutputStream = new FileOutputStream("/sys/class/gpio/gpio"+gpio+"/value", false)) {
	    	OutputStreamWriter gpioFileWriter = new OutputStreamWriter(gpioFileOutputStream, "ASCII");
	    	gpioFileWriter.write(Integer.toString(value));
	    	gpioFileWriter.close();
    	}
    }
	
	/**
	 * Only the first character is read. Anything other than '0' or '1', including -1 from an empty
	 * file, throws.
	 */
	private int value(int gpio) throws Exception {
		int v;
		try (FileInputStream gpioFileInputStream = new FileInputStream("/sys/class/gpio/gpio"+gpio+"/value")) {
			InputStreamReader gpioFileReader = new InputStreamReader(gpioFileInputStream, "ASCII");
			v = gpioFileReader.read();
			gpioFileReader.close();
		}
		switch (v) {
		case '0' : return 0;
		case '1' : return 1;
		default : throw new Exception();
		}
	}	

	/**
	 * Blocks the calling thread for the whole duration.
	 */
	private void beep(int durationmillis) throws Exception {
		value(20, 1);
		sleep(durationmillis);
		value(20, 0);
	}

	/**
	 * Blocks for repeats × (duration + pause), e.g. 6 × (20 + 20) = 240 ms.
	 */
	private void beep(int durationmillis, int pausemillis, int repeats) throws Exception {
		for (int i = 0; i < repeats; i++) { 
			beep(durationmillis);
			sleep(pausemillis);
		}
	}
}
