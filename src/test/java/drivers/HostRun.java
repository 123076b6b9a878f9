package drivers;

import com.hsyco.hsyco;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.util.regex.Pattern;

/**
 * Runs a driver through the host stand-in's main, as the README's commands do, with commands
 * typed on its standard input. Everything the drivers print is kept for the tests to read.
 */
public class HostRun {

	private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	static {
		PrintStream out = new PrintStream(printed, true);
		System.setOut(out);
		System.setErr(out);
	}

	public final int mark = mark();
	private final PipedOutputStream typed = new PipedOutputStream();
	private final Thread host;

	public HostRun(final String... args) throws Exception {
		System.setIn(new PipedInputStream(typed));
		host = new Thread() {
			public void run() {
				try { hsyco.main(args); } catch (Exception e) { e.printStackTrace(); }
			}
		};
		host.setDaemon(true);
		host.start();
	}

	public void type(String line) throws Exception {
		typed.write((line+"\n").getBytes("UTF-8"));
		typed.flush();
	}

	/** True when the host's run of the driver has ended within the time given. */
	public boolean ended(long millis) throws Exception {
		if (millis > 0) host.join(millis);
		return !host.isAlive();
	}

	public static int mark() {
		return printed.toString().length();
	}

	public static String printedSince(int mark) {
		return printed.toString().substring(mark);
	}

	/** How many times the text was printed after the mark. */
	public static int count(String text, int mark) {
		return printedSince(mark).split(Pattern.quote(text), -1).length - 1;
	}

	/** Waits for a printed line holding text after the mark, and returns the rest of that line, or null. */
	public static String waitFor(String text, int mark, long millis) throws Exception {
		long deadline = System.currentTimeMillis() + millis;
		do {
			String s = printedSince(mark);
			int i = s.indexOf(text);
			if (i != -1) {
				int j = s.indexOf('\n', i);
				return s.substring(i + text.length(), j == -1 ? s.length() : j).trim();
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < deadline);
		return null;
	}
}
