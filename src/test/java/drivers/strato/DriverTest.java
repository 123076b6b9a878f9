/*
 * Tests the strato driver end to end. HostRun runs it through the host main with options and feeds
 * it commands on standard input, while the test plays the board by reading and writing the files
 * under /sys/class/gpio. From the assertions, pins 5, 6, 16 and 20 are outputs for heartbeat,
 * watchdog, shutdown and beep, and pins 12 and 26 are inputs for the watchdog timeout and the
 * battery. Before each test every pin is reset to direction in and value 0. After each test,
 * writing 2 to pin 26 stops a driver that is still running.
 */
package drivers.strato;

import static org.junit.jupiter.api.Assertions.*;

import drivers.HostRun;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Runs inside stubs/gpio, which puts a folder standing for the board at /sys/class/gpio. */
class DriverTest {

	/**
	 * The six GPIO numbers the driver uses; each one gets a gpioN folder holding direction and
	 * value files.
	 */
	private static final int[] PINS = { 5, 6, 12, 16, 20, 26 };
	/**
	 * Relative to the working directory. The driver writes it when it shuts down, and the file is
	 * deleted after each test.
	 */
	private static final Path SHUTDOWN = Paths.get(".~shutdown");
	/**
	 * Emptied before each test, so after a start it holds only what the driver wrote, for example
	 * "12" for a missing pin 12.
	 */
	private static final Path EXPORT = Paths.get("/sys/class/gpio/export");

	private HostRun run = null;

	private static Path pin(int gpio, String file) {
		return Paths.get("/sys/class/gpio/gpio"+gpio+"/"+file);
	}

	/** Replaces the value in one step, so the driver never reads a half-written file. */
	private static void write(int gpio, String value) throws Exception {
		Path tmp = pin(gpio, "value.tmp");
		Files.write(tmp, value.getBytes("ASCII"));
		Files.move(tmp, pin(gpio, "value"), StandardCopyOption.ATOMIC_MOVE);
	}

	private static String read(int gpio, String file) throws Exception {
		// Trimmed, so the "0\n" written by the reset reads as "0".
		return new String(Files.readAllBytes(pin(gpio, file)), "ASCII").trim();
	}

	/**
	 * Polls every 5 ms and returns false once the deadline passes while the value still differs.
	 */
	private static boolean waitPin(int gpio, String value, long millis) throws Exception {
		long deadline = System.currentTimeMillis() + millis;
		while (!read(gpio, "value").equals(value)) {
			if (System.currentTimeMillis() > deadline) return false;
			Thread.sleep(5);
		}
		return true;
	}

	/** Counts the beeper's rises to 1 seen within the time given. */
	private static int beeps(long millis) throws Exception {
		long deadline = System.currentTimeMillis() + millis;
		int beeps = 0;
		String last = "0";
		while (System.currentTimeMillis() < deadline) {
			String v = read(20, "value");
			// A read that finds the file empty is skipped and leaves last unchanged, so the
			// sequence 1, empty, 1 counts one rise, not two.
			if (v.length() > 0) {
				if (v.equals("1") && !last.equals("1")) beeps++;
				last = v;
			}
			// Polling every millisecond catches pulses as short as the 0.1 s beeps.
			Thread.sleep(1);
		}
		return beeps;
	}

	/** How many of this process's open files are the file given. */
	private static int opened(Path file) {
		int n = 0;
		// Each entry of /proc/self/fd is a link to an open file. HostRun runs the driver in this
		// process, so the driver's files appear here; links that vanish during the listing are
		// skipped by the catch.
		for (File fd : new File("/proc/self/fd").listFiles())
			try { if (Files.readSymbolicLink(fd.toPath()).equals(file)) n++; } catch (Exception e) { }
		return n;
	}

	private void start(String... options) throws Exception {
		String[] args = new String[options.length + 2];
		// The order the host main reads: driver class, driver name, then the options.
		args[0] = "drivers.strato.Driver";
		args[1] = "strato";
		System.arraycopy(options, 0, args, 2, options.length);
		run = new HostRun(args);
	}

	private void started(String... options) throws Exception {
		start(options);
		// The first battery publication shows that init succeeded and the loop has run.
		assertNotNull(HostRun.waitFor("strato.battery = 0", run.mark, 2000));
	}

	@BeforeEach
	void board() throws Exception {
		for (int gpio : PINS) {
			pin(gpio, "value").getParent().toFile().mkdirs();
			// Deleted first because a test may have left direction as a link to /dev/full, and
			// writing would follow that link.
			Files.deleteIfExists(pin(gpio, "direction"));
			Files.write(pin(gpio, "direction"), "in\n".getBytes("ASCII"));
			// Goes through write, whose move also replaces a value file that is a link.
			write(gpio, "0\n");
		}
		Files.write(EXPORT, new byte[0]);
	}

	@AfterEach
	void stop() throws Exception {
		// ended(0) checks without waiting.
		if (run != null && !run.ended(0)) {
			// A battery value that is neither 0 nor 1 stops the loop, as
			// loopStopsOnAPinThatReadsNeither0Nor1 shows.
			write(26, "2");
			assertTrue(run.ended(2000));
		}
		Files.deleteIfExists(SHUTDOWN);
	}

	@Test
	void hostRunsTheDriverWithItsOptionsAndTypedCommandsUntilLoopFails() throws Exception {
		start("watchdog=true", "quiet=true");
		assertNotNull(HostRun.waitFor("strato.watchdog = 1", run.mark, 2000));
		run.type("shutdown=1");
		assertNotNull(HostRun.waitFor("strato.shutdown = 1", run.mark, 2000));
		// Removing the beep pin's value file makes the loop fail, so the host ends the driver and
		// logs that it stopped.
		Files.delete(pin(20, "value"));
		assertTrue(run.ended(2000));
		assertNotNull(HostRun.waitFor("driver strato stopped", run.mark, 0));
	}

	@Test
	void startSetsThePinDirectionsAndLeavesTheWatchdogAlone() throws Exception {
		started();
		for (int gpio : new int[] { 5, 6, 16, 20 }) assertEquals("out", read(gpio, "direction"));
		for (int gpio : new int[] { 12, 26 }) assertEquals("in", read(gpio, "direction"));
		// All the pin folders exist, so nothing is exported.
		assertEquals("", new String(Files.readAllBytes(EXPORT), "ASCII"));
		// Without the watchdog option, the watchdog and heartbeat pins are still 0 after 300 ms.
		Thread.sleep(300);
		assertEquals("0", read(6, "value"));
		assertEquals("0", read(5, "value"));
	}

	@Test
	void startFailsOnBadShutdownMinutesOrAMissingPin() throws Exception {
		// A negative value and a non-number both make init fail, so the host main returns at once.
		for (String minutes : new String[] { "-1", "x" }) {
			start("shutdown_minutes="+minutes);
			assertTrue(run.ended(2000));
			assertNotNull(HostRun.waitFor("options error [strato]", run.mark, 0));
		}
		// The files are removed before their folder, which must be empty to be deleted.
		Files.delete(pin(12, "direction"));
		Files.delete(pin(12, "value"));
		Files.delete(pin(12, "value").getParent());
		start();
		assertTrue(run.ended(2000));
		assertNotNull(HostRun.waitFor("GPIO initialization error [strato]", run.mark, 0));
		assertEquals("12", new String(Files.readAllBytes(EXPORT), "ASCII"));
	}

	@Test
	void publishesEachPinWhenItsLevelChanges() throws Exception {
		started("quiet=true");
		for (String point : new String[] { "heartbeat", "watchdog", "timeout", "shutdown", "beep" })
			assertNotNull(HostRun.waitFor("strato."+point+" = 0", run.mark, 0));
		write(26, "1");
		// quiet keeps the beeper silent during a battery alarm.
		assertEquals(0, beeps(500));
		assertNotNull(HostRun.waitFor("strato.battery = 1", run.mark, 0));
		// Two publications: the 0 from the start and this 1.
		assertEquals(2, HostRun.count("strato.battery", run.mark));
	}

	@Test
	void batteryAlarmBeepsSixTimesAndAgainAfterTenSeconds() throws Exception {
		started();
		write(26, "1");
		// Six beeps within half a second, then six more within the next 10.5 s window.
		assertEquals(6, beeps(500));
		assertEquals(6, beeps(10500));
	}

	@Test
	void keepsTheWatchdogEnabledAndInvertsTheHeartbeatAtMostEvery15Seconds() throws Exception {
		started("watchdog=true", "quiet=true");
		assertTrue(waitPin(6, "1", 1000));
		assertTrue(waitPin(5, "1", 1000));
		// The driver sets the watchdog back to 1 on its own within a second.
		write(6, "0");
		assertTrue(waitPin(6, "1", 1000));
		Thread.sleep(500);
		// The heartbeat stays 1: it was just inverted and may not change again within 15 s.
		assertEquals("1", read(5, "value"));
	}

	@Test
	void watchdogTimeoutWritesTheShutdownFileAndExitsOnce() throws Exception {
		started("quiet=true");
		write(12, "1");
		assertTrue(run.ended(2000));
		assertEquals("shutdown", new String(Files.readAllBytes(SHUTDOWN), "ASCII"));
		// Exactly once, because the driver exits after the first detection.
		assertEquals(1, HostRun.count("watchdog timeout detected [strato] - shutdown now", run.mark));
	}

	@Test
	void powerFailureShutsDownAfterTheGivenMinutes() throws Exception {
		// With 0 minutes, the shutdown follows the detection at once.
		started("shutdown_minutes=0", "quiet=true");
		write(26, "1");
		assertNotNull(HostRun.waitFor("power failure detected [strato] - shutdown in 0 minutes", run.mark, 2000));
		assertTrue(run.ended(2000));
		assertNotNull(HostRun.waitFor("power failure detected [strato] - shutdown now", run.mark, 0));
		assertTrue(Files.isRegularFile(SHUTDOWN));
	}

	@Test
	void powerRestoredBeforeTheDeadlineCancelsTheShutdown() throws Exception {
		started("shutdown_minutes=1", "quiet=true");
		write(26, "1");
		assertNotNull(HostRun.waitFor("shutdown in 1 minutes", run.mark, 2000));
		write(26, "0");
		assertNotNull(HostRun.waitFor("power restored [strato] - shutdown cancelled", run.mark, 2000));
		// The driver is still running after 300 ms, and no shutdown file has been written.
		assertFalse(run.ended(300));
		assertFalse(Files.exists(SHUTDOWN));
	}

	@Test
	void commandsSetThePins() throws Exception {
		started("quiet=true");
		run.type("beep=on");
		assertTrue(waitPin(20, "1", 1000));
		run.type("beep=off");
		assertTrue(waitPin(20, "0", 1000));
		run.type("watchdog=1");
		run.type("heartbeat=1");
		run.type("shutdown=1");
		assertTrue(waitPin(16, "1", 1000));
		assertEquals("1", read(6, "value"));
		assertEquals("1", read(5, "value"));
		// A single 0.2 s pulse gives one rise within 400 ms.
		run.type("beep=0.2");
		assertEquals(1, beeps(400));
		// One beep of 0.1 s, then a pause of 0.3 s before the next command.
		run.type("beep=0.1;0.3");
		// The host's one command thread runs commands in order, so this waits out the beep and the
		// pause: 0.1 + 0.3 = 0.4 s. The check is at least 350 ms, leaving slack because t is taken
		// after typing.
		run.type("shutdown=0");
		long t = System.currentTimeMillis();
		assertTrue(waitPin(16, "0", 2000));
		assertTrue(System.currentTimeMillis() - t >= 350);
	}

	@Test
	void badCommandValuesAreLogged() throws Exception {
		started("quiet=true");
		String[] commands = { "beep=11", "beep=1;x", "watchdog=2", "heartbeat=on", "shutdown=-1" };
		for (String command : commands) run.type(command);
		// Commands are handled in order, so once the last error is logged the earlier four are
		// logged too, and each must appear once.
		assertNotNull(HostRun.waitFor("command error [strato] - shutdown = -1", run.mark, 5000));
		assertEquals(commands.length, HostRun.count("command error", run.mark));
	}

	@Test
	void pinFilesAreClosedWhenAWriteOrReadFails() throws Exception {
		// Writing into /dev/full fails, as a pin that the kernel refuses.
		Files.delete(pin(5, "direction"));
		Files.createSymbolicLink(pin(5, "direction"), Paths.get("/dev/full"));
		start();
		assertTrue(run.ended(2000));
		assertNotNull(HostRun.waitFor("GPIO initialization error [strato]", run.mark, 0));
		// The failed start must leave no descriptor open on /dev/full.
		assertEquals(0, opened(Paths.get("/dev/full")));
		// board deletes the link and restores the folders for the second start.
		board();
		// Reading the start of this process's memory fails with an I/O error.
		Files.delete(pin(26, "value"));
		Files.createSymbolicLink(pin(26, "value"), Paths.get("/proc/self/mem"));
		start();
		assertTrue(run.ended(2000));
		// The fd links show the process's real /proc path, so /proc/self is resolved before
		// comparing.
		assertEquals(0, opened(Paths.get("/proc/self").toRealPath().resolve("mem")));
	}

	@Test
	void loopStopsOnAPinThatReadsNeither0Nor1() throws Exception {
		started("quiet=true");
		// "2" is neither 0 nor 1, so the loop stops and the host ends.
		write(26, "2");
		assertTrue(run.ended(2000));
	}
}
