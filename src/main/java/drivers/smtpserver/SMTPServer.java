package drivers.smtpserver;

import java.net.ServerSocket;

/**
 * Listens on the SMTP port and hands each accepted connection to the RequestProcessor queue,
 * served by a fixed number of worker threads.
 */
class SMTPServer extends Thread {

	private ServerSocket serverSocket = null;

	SMTPServer(Driver driver, int port, int threads) throws Exception {
		serverSocket = new ServerSocket(port);
		for (int i = 0; i < threads; i++) {
			Thread worker = new Thread(new RequestProcessor(driver));
			worker.setDaemon(true);
			worker.start();
		}
	}

	public void run() {
		// Closing the listening socket makes accept throw, which ends the thread.
		while (!serverSocket.isClosed()) {
			try {
				RequestProcessor.processRequest(serverSocket.accept());
			}
			catch (Exception e) { }
		}
	}

	void quit() {
		try { serverSocket.close(); } catch (Exception e) { }
	}
}
