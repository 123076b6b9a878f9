/*
 * Worker runnables share a static queue of accepted sockets. processRequest appends a socket and
 * wakes one worker, or closes the socket when active plus queued sessions already equal the worker
 * count. Each worker takes a socket and runs one fixed dialogue (HELO/EHLO, MAIL FROM, RCPT TO,
 * DATA, optional QUIT). It collects selected header fields and up to 64 body lines and passes them
 * as a JSON string to Driver.ioWriteInternal under the name "mail". Any other command, a closed
 * stream or an error ends the session, and the worker returns to the queue.
 */
package drivers.smtpserver;

import com.hsyco.Configuration;
import com.hsyco.hsyco;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.json.JSONObject;

class RequestProcessor implements Runnable {

	/**
	 * The list is also the monitor that guards activeConnections, poolOverflow and the queue
	 * itself.
	 */
	private static List<Socket> pool  = new LinkedList<Socket>(); 
	private static int numThreads = 0;
	private static int activeConnections = 0;
	private static boolean poolOverflow = false;

	// RFC 5321: 1000 octets per text line including CRLF, 5 minutes server timeout
	private static final int MAXLINELENGTH = 998;
	private static final int SOCKETTIMEOUTMILLIS = 300000;

	private Driver driver = null;
	
	/**
	 * Every constructed instance raises numThreads, which is the capacity that processRequest
	 * checks.
	 */
	RequestProcessor(Driver driver) {
		this.driver = driver;
	    numThreads++;
	}

	/**
	 * A socket is queued only while fewer sessions are active or queued than workers exist;
	 * otherwise it is closed. The overflow flag logs once per run of rejections and is cleared by
	 * the next accepted socket.
	 */
	static void processRequest(Socket request) {
		synchronized (pool) {
			if (activeConnections + pool.size() < numThreads) {
				if (poolOverflow) poolOverflow = false;
				// Example: with 4 workers, 3 active sessions and 1 queued socket, 3+1 is not below
				// 4, so the next socket is closed instead.
				pool.add(pool.size(), request);
				pool.notify();
			}
			else {
				if (!poolOverflow) {
					poolOverflow = true;
					hsyco.errorLog("SMTP server error: too many connections ["+activeConnections+"]");
				}
				try { request.close(); } catch (Exception e) { }
	      	}
		}
	}

	public void run() {
		Thread c = Thread.currentThread();
		c.setName(c.getName()+"-smtpserver");
		while (true) {
			Socket connection;
			synchronized (pool) {
				// The loop re-checks the condition after each wakeup, because another worker may
				// already have taken the socket.
				while (pool.isEmpty()) {
					try {
						pool.wait();
					}
					catch (InterruptedException e) {
						// ignore
					}
				}
				// The count is raised under the pool lock so processRequest sees it, together with the
				// sockets still waiting in the queue.
				try { connection = pool.remove(0); } catch (Exception e) { return; }
				activeConnections++;
			}
			BufferedOutputStream raw = null;
			Writer out = null;
			InputStreamReader is = null;
			BufferedReader in = null;
			String subject = null;
			String from = null;
			String to = null;
			String date = null;
			String contenttype = null;
			String returnpath = null;
			boolean header = true;
			Vector<String> body = new Vector<String>();
			StringBuffer json = new StringBuffer();
			try {
				InetAddress addr = connection.getInetAddress();
				// A read that blocks for longer than 5 minutes throws, and the session ends
				// through the catch.
				connection.setSoTimeout(SOCKETTIMEOUTMILLIS);
				raw = new BufferedOutputStream(connection.getOutputStream());
				out = new OutputStreamWriter(raw, "UTF-8");
				is = new InputStreamReader(connection.getInputStream(),"UTF-8");
				in = new BufferedReader(is);
				out.write("220 "+Configuration.publicServerName+" SMTP\r\n"); out.flush();
				// At end of stream readLine returns null, so toLowerCase throws and the session
				// ends without a reply.
				String line = readLine(in).toLowerCase();
				if (line.contains("helo ") || line.contains("ehlo ")) {
					out.write("250 "+Configuration.publicServerName+" Hello "+addr.getHostAddress()+", pleased to meet you\r\n"); out.flush();
					line = readLine(in);
					if (line.toLowerCase().contains("mail from:")) {
						// The first 10 characters, the length of "mail from:", are dropped, e.g.
						// "MAIL FROM:<a@b>" gives "<a@b>".
						from = line.substring(10).trim().toLowerCase();
						out.write("250 "+from+"... Sender ok\r\n"); out.flush();
						line = readLine(in);
						if (line.toLowerCase().contains("rcpt to:")) {
							// 8 is the length of "rcpt to:". Only one recipient is read before
							// DATA is expected.
							to = line.substring(8).trim().toLowerCase();
							out.write("250 "+to+"... Recipient ok\r\n"); out.flush();
							line = readLine(in);
							if (line.equalsIgnoreCase("data")) {
								out.write("354 Enter mail, end with \".\" on a line by itself\r\n"); out.flush();
								while (true) {
									line = readLine(in);
									if (line.equals(".")) break;
									// A leading period was doubled by the client (dot-stuffing).
									if (line.startsWith(".")) line = line.substring(1);
									// Headers end at the first empty line. Lines starting with a
									// tab are continuation lines and are skipped. A later header
									// with the same name overwrites an earlier one, and From/To
									// headers replace the envelope values.
									if (header) {
										if (line.length() == 0) header = false;
										else {
											if (line.charAt(0) != '\t') {
												String lline = line.toLowerCase();
												if (lline.startsWith("subject:")) subject = line.substring(8).trim();
												else if (lline.startsWith("from:")) from = line.substring(5).trim();
												else if (lline.startsWith("to:")) to = line.substring(3).trim();
												else if (lline.startsWith("date:")) date = line.substring(5).trim();
												else if (lline.startsWith("content-type:")) contenttype = line.substring(13).trim();
												else if (lline.startsWith("return-path:")) returnpath = line.substring(12).trim();
											}
										}
									}
									else {
										// Lines after the 64th are still read up to the final "."
										// but are not kept.
										if (body.size() < 64) body.add(line);									
									}
								}
								// The client is told the message was accepted before the JSON is
								// built and delivered.
								out.write("250 Message accepted for delivery\r\n"); out.flush();
								json.append("{");
								// JSONObject.quote adds the quotes and escapes, and a missing
								// field becomes an empty string, giving e.g.
								// {"from":"...","to":"",...,"body":["line1"]}.
								json.append(JSONObject.quote("from")+":"+JSONObject.quote(from != null ? from : ""));
								json.append(",");
								json.append(JSONObject.quote("to")+":"+JSONObject.quote(to != null ? to : ""));
								json.append(",");
								json.append(JSONObject.quote("subject")+":"+JSONObject.quote(subject != null ? subject : ""));
								json.append(",");
								json.append(JSONObject.quote("date")+":"+JSONObject.quote(date != null ? date : ""));
								json.append(",");
								json.append(JSONObject.quote("contenttype")+":"+JSONObject.quote(contenttype != null ? contenttype : ""));
								json.append(",");
								json.append(JSONObject.quote("returnpath")+":"+JSONObject.quote(returnpath != null ? returnpath : ""));
								json.append(","+JSONObject.quote("body")+":[");
								for (int i = 0; i < body.size(); i++) {
									if (i > 0) json.append(",");
									json.append(JSONObject.quote(body.elementAt(i)));
								}
								json.append("]}");								
								driver.ioWriteInternal("mail", json.toString());
								// Only one message is taken per connection. QUIT gets a 221 reply,
								// and anything else simply closes the socket.
								line = readLine(in);
								if (line.equalsIgnoreCase("quit")) {																		
									out.write("221 "+Configuration.publicServerName+" closing connection\r\n"); out.flush();
								}
							}
						}
					}
				}
			}
			catch (Exception e) {
				if (Configuration.verboseLog) hsyco.errorLog("SMTP Server - Generic exception in processor loop: "+e);		
				// The random pause of up to 5 seconds happens before the decrement below, so the
				// failed session still counts against capacity while it waits.
				try {  Thread.sleep((long)(Math.random() * 5000)); } catch (Exception e2) { }
			}
			finally {
				// Each close has its own guard because any of the streams may still be null if
				// setup failed.
				try { in.close(); } catch (Exception e) { }
				try { is.close(); } catch (Exception e) { }
				try { out.flush(); } catch (Exception e) { }
				try { out.close(); } catch (Exception e) { }
				try { connection.close(); } catch (Exception e) { }
			}
			synchronized (pool) {
				// The freed slot becomes visible to processRequest under the same lock. No worker
				// is notified here.
				activeConnections--;
			}
		}
	}

	/**
	 * Reads one line ended by LF, CR or CRLF. After a CR, mark/reset peeks one character so that a
	 * following LF is consumed but any other character is left for the next call. Characters
	 * beyond 998 are discarded while the rest of the line is still consumed. null is returned only
	 * when the stream ends before any character is read, so a final line without a terminator is
	 * still returned.
	 */
	private static String readLine(BufferedReader in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != -1) {
			if (c == '\n') break;
			if (c == '\r') {
				in.mark(1);
				if (in.read() != '\n') in.reset();
				break;
			}
			if (sb.length() < MAXLINELENGTH) sb.append((char) c);
		}
		if (c == -1 && sb.length() == 0) return null;
		return sb.toString();
	}
}
