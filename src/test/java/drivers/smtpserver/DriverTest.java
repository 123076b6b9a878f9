/*
 * Tests the SMTP driver by calling its init with port and thread options, then talking to it over
 * real sockets through a small line-based client. What the driver publishes and logs is read from
 * the output that HostRun captures. Each test takes a HostRun mark before acting, so its waits and
 * counts see only text printed after that point. A test that starts the driver keeps init's result
 * in started, and the after-each step ends the driver only when that result was true.
 */
package drivers.smtpserver;

import static org.junit.jupiter.api.Assertions.*;

import drivers.HostRun;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DriverTest {

	private Driver driver = new Driver();
	/**
	 * Set from init's result by start; a test that calls end itself clears it, so that end runs
	 * only once.
	 */
	private boolean started = false;

	/** An SMTP client connection: the reply to each line sent, null when the server has closed. */
	private static class Client {
		final Socket socket;
		final BufferedReader in;
		final Writer out;
		final String greeting;

		Client(int port) throws Exception {
			this(new Socket("localhost", port));
		}

		Client(Socket socket) throws Exception {
			this.socket = socket;
			// Every read gets two seconds, so a server that neither replies nor closes fails the
			// test with a timeout instead of hanging it.
			socket.setSoTimeout(2000);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
			// Read on connect; it is null when the server closes the new connection without a
			// greeting, as happens when every worker is busy.
			greeting = in.readLine();
		}

		String send(String line) throws Exception {
			out.write(line+"\r\n");
			out.flush();
			// The reply to one line, or null at end of stream once the server has closed.
			return in.readLine();
		}

		/** A line out of order ends the session, so the worker is free again when this returns. */
		void release() throws Exception {
			assertNull(send("QUIT"));
			socket.close();
		}
	}

	private static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		s.close();
		// The port number stays readable after close, so this returns a port that was just seen to
		// be free.
		return s.getLocalPort();
	}

	private boolean start(String... options) {
		HashMap<String, String> config = new HashMap<String, String>();
		// Options are key=value, so "port=70000" gives key port and value 70000; any text after a
		// second '=' is dropped.
		for (String option : options) config.put(option.split("=")[0], option.split("=")[1]);
		return started = driver.init("smtp", config);
	}

	@AfterEach
	void end() {
		if (started) driver.end();
	}

	@Test
	void receivesAMailAndPublishesItAsJson() throws Exception {
		int port = freePort();
		int mark = HostRun.mark();
		assertTrue(start("port="+port, "threads=2"));
		// With 0 ms the wait checks only once, so the start message must already be printed when
		// init returns.
		assertNotNull(HostRun.waitFor("Starting SMTP Server", mark, 0));
		Client c = new Client(port);
		assertTrue(c.greeting.startsWith("220 "));
		assertTrue(c.send("EHLO client").startsWith("250 "));
		assertTrue(c.send("MAIL FROM:<Alice@Example.org>").startsWith("250 "));
		assertTrue(c.send("RCPT TO:<bob@example.org>").startsWith("250 "));
		assertTrue(c.send("DATA").startsWith("354 "));
		// The headers include a folded Subject line, then a blank line, then a body whose first
		// line starts with a doubled dot.
		StringBuilder message = new StringBuilder("To: Bob <bob@example.org>\r\nSubject: Hi\r\n\tcontinued\r\n\r\n..period\r\n");
		for (int i = 0; i < 70; i++) message.append("line "+i+"\r\n");
		// Not flushed here: the send of the final dot flushes the message and its terminator
		// together.
		c.out.write(message.toString());
		assertTrue(c.send(".").startsWith("250 "));
		assertTrue(c.send("QUIT").startsWith("221 "));
		JSONObject mail = new JSONObject(HostRun.waitFor("smtp.mail = ", mark, 5000));
		assertEquals("<alice@example.org>", mail.getString("from"));
		assertEquals("Bob <bob@example.org>", mail.getString("to"));
		assertEquals("Hi", mail.getString("subject"));
		// Headers that the message does not carry come out as empty strings.
		assertEquals("", mail.getString("date"));
		assertEquals("", mail.getString("contenttype"));
		assertEquals("", mail.getString("returnpath"));
		assertEquals(64, mail.getJSONArray("body").length());
		assertEquals(".period", mail.getJSONArray("body").getString(0));
		assertEquals("line 62", mail.getJSONArray("body").getString(63));
	}

	@Test
	void closesAWrongDialogueWithNoReplyAndPublishesNothing() throws Exception {
		int port = freePort();
		assertTrue(start("port="+port));
		int mark = HostRun.mark();
		Client c = new Client(port);
		assertTrue(c.send("HELO client").startsWith("250 "));
		// RCPT before MAIL is out of order, so the server closes with no reply. The mark was taken
		// after start, so only output from this dialogue is checked.
		assertNull(c.send("RCPT TO:<bob@example.org>"));
		assertFalse(HostRun.printedSince(mark).contains(".mail = "));
	}

	@Test
	void refusesConnectionsWhileEveryWorkerIsBusy() throws Exception {
		int port = freePort();
		assertTrue(start("port="+port, "threads=1"));
		int mark = HostRun.mark();
		List<Client> held = new ArrayList<Client>();
		// The workers of every server this JVM started share one queue: fill them all.
		Client c;
		while ((c = new Client(port)).greeting != null) held.add(c);
		// The loop's last client and this one are both refused, yet the count must be 1: one
		// message is expected for each stretch in which all workers are busy, not for each refused
		// socket.
		assertNull(new Client(port).greeting);
		assertEquals(1, HostRun.count("too many connections", mark));
		// Releasing one client frees its worker for the next connection.
		held.remove(0).release();
		held.add(c = new Client(port));
		assertNotNull(c.greeting);
		assertNull(new Client(port).greeting);
		assertEquals(2, HostRun.count("too many connections", mark));
		// Two sockets handed on together while one worker is free: the second is closed, not queued.
		held.remove(0).release();
		// A private listener yields two server-side sockets, which are handed to processRequest
		// back to back with no accept loop between them.
		ServerSocket listener = new ServerSocket(0);
		Socket[] burst = { new Socket("localhost", listener.getLocalPort()), new Socket("localhost", listener.getLocalPort()) };
		RequestProcessor.processRequest(listener.accept());
		RequestProcessor.processRequest(listener.accept());
		listener.close();
		held.add(c = new Client(burst[0]));
		assertNotNull(c.greeting);
		// burst[1] is the one of the pair that gets refused.
		assertNull(new Client(burst[1]).greeting);
		assertEquals(3, HostRun.count("too many connections", mark));
		// The queue is shared, so every held client is released to leave the workers free for
		// later tests.
		for (Client h : held) h.release();
	}

	@Test
	void loopSaysTheServerRunsAtMostEveryFiveSeconds() throws Exception {
		assertTrue(start("port="+freePort()));
		long t = System.currentTimeMillis();
		// loop returns true and takes about five seconds; the 4900 ms bound leaves room for clock
		// granularity.
		assertTrue(driver.loop());
		assertTrue(System.currentTimeMillis() - t >= 4900);
	}

	@Test
	void endFreesThePortAndLoopThenReturnsFalse() throws Exception {
		int port = freePort();
		assertTrue(start("port="+port));
		driver.end();
		started = false;
		assertFalse(driver.loop());
		// Binding the port again succeeds only if end closed the listening socket; otherwise a
		// BindException fails the test.
		new ServerSocket(port).close();
	}

	@Test
	void doesNotStartOnAPortAlreadyTaken() throws Exception {
		ServerSocket taken = new ServerSocket(0);
		int mark = HostRun.mark();
		assertFalse(start("port="+taken.getLocalPort()));
		taken.close();
		// The log line names the exception's class.
		assertNotNull(HostRun.waitFor("SMTP server not started because of: class java.net.BindException", mark, 0));
	}

	@Test
	void listensOnPort25WhenThePortIsOutOfRange() throws Exception {
		int mark = HostRun.mark();
		// 70000 is above the highest TCP port, 65535, and the test expects the driver to listen on
		// 25 instead.
		if (start("port=70000")) {
			Client c = new Client(25);
			assertTrue(c.greeting.endsWith(" SMTP"));
			c.release();
		}
		// Only root may listen on port 25.
		else assertNotNull(HostRun.waitFor("not started because of: class java.net.BindException", mark, 0));
	}
}
