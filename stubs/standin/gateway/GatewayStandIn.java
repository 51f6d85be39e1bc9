/*
 * Stand-in for the app's server gateway (not part of the app). It listens on this machine
 * (127.0.0.1) and speaks what app.data.table.DatabaseConnection.GatewayConnector writes and reads:
 * Java object streams over plain TCP.
 *
 *   client: "executeQuery from <ip : port>", function name, parameter string, client id (Integer)
 *   server: "rs_data" + CRowMetaData + CDataRowSet (when the function has rows), then
 *           "rs_out" + CRowMetaData + CDataRowSet (ReturnCode, ResultText, ...), then "end";
 *           or "exception" + message text when the function fails.
 *   client: "get_getUTCms from <ip : port>"  ->  server: "getUTCms" + Long (its clock, epoch ms)
 *   client: "close"                          ->  server closes the connection.
 *   client: "info from ..." after each tag   ->  read and dropped.
 *
 * The functions run on GatewayStore, a small in-memory store. Start it in-process with
 * new GatewayStandIn().start(port), or from the command line:
 *   java -cp target/classes standin.gateway.GatewayStandIn [port]
 * The port defaults to the first of the system property lev.gateway.ports, else 8765.
 */
package standin.gateway;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

public class GatewayStandIn {

	public static final String PORT_SETTING = "lev.gateway.ports";
	public static final int DEFAULT_PORT = 8765;

	public final GatewayStore store = new GatewayStore();
	private final List<Socket> sockets = new ArrayList<>();
	private ServerSocket serverSocket;
	private Thread acceptThread;
	private volatile boolean running;

	/**
	 * The port from the setting lev.gateway.ports (its first entry), else 8765.
	 */
	public static int configuredPort() {
		String ports = System.getProperty(PORT_SETTING);
		if (ports == null || ports.trim().isEmpty())
			return DEFAULT_PORT;
		return Integer.parseInt(ports.split(",")[0].trim());
	}

	/**
	 * Listens on 127.0.0.1 at port (0 picks a free one) and answers each connection on its own
	 * thread. Returns the port it listens on.
	 */
	public synchronized int start(int port) throws IOException {
		if (running)
			return serverSocket.getLocalPort();
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		running = true;
		acceptThread = new Thread(this::acceptLoop, "GatewayStandIn-accept");
		acceptThread.setDaemon(true);
		acceptThread.start();
		log("listening on 127.0.0.1:" + serverSocket.getLocalPort());
		return serverSocket.getLocalPort();
	}

	public int getPort() {
		return serverSocket == null ? -1 : serverSocket.getLocalPort();
	}

	public synchronized void stop() {
		running = false;
		try {
			if (serverSocket != null)
				serverSocket.close();
		} catch (IOException e) {
			log("stop: " + e.getMessage());
		}
		synchronized (sockets) {
			for (Socket s : sockets) {
				try {
					s.close();
				} catch (IOException e) {
					// already gone
				}
			}
			sockets.clear();
		}
		log("stopped");
	}

	private void acceptLoop() {
		while (running) {
			try {
				Socket socket = serverSocket.accept();
				synchronized (sockets) {
					sockets.add(socket);
				}
				Thread t = new Thread(() -> serve(socket), "GatewayStandIn-" + socket.getPort());
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (running)
					log("accept: " + e.getMessage());
			}
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
			out.flush(); // the client's ObjectInputStream waits for this header
			ObjectInputStream in = new ObjectInputStream(s.getInputStream());
			boolean reading = true;
			while (reading) {
				Object o = in.readObject();
				if (!(o instanceof String))
					continue;
				String message = (String) o;
				if (message.startsWith("executeQuery")) {
					String functionName = (String) in.readObject();
					String functionParameters = (String) in.readObject();
					Integer clientId = (Integer) in.readObject();
					answer(out, functionName, functionParameters, clientId);
				} else if (message.startsWith("get_getUTCms")) {
					out.writeObject("getUTCms");
					out.writeObject(Long.valueOf(System.currentTimeMillis()));
					out.flush();
				} else if (message.startsWith("close")) {
					reading = false;
				}
				// "info from ..." acknowledgements are dropped
			}
		} catch (EOFException | SocketException e) {
			// the client went away
		} catch (Exception e) {
			log("connection: " + e);
		} finally {
			synchronized (sockets) {
				sockets.remove(socket);
			}
		}
	}

	private void answer(ObjectOutputStream out, String functionName, String functionParameters, Integer clientId)
			throws IOException {
		try {
			GatewayStore.Answer a = store.call(functionName, SqlParams.parse(functionParameters), clientId);
			log(String.format("%s -> ReturnCode=%s", functionName, a.out.get(0)[0]));
			if (a.data != null) {
				out.writeObject("rs_data");
				out.writeObject(a.data.metaData());
				out.writeObject(a.data.rowSet());
			}
			out.writeObject("rs_out");
			out.writeObject(a.out.metaData());
			out.writeObject(a.out.rowSet());
			out.writeObject("end");
		} catch (Exception e) {
			log(String.format("%s -> exception %s", functionName, e));
			out.writeObject("exception");
			out.writeObject(e.getMessage() == null ? e.toString() : e.getMessage());
		}
		out.flush();
		out.reset();
	}

	static void log(String text) {
		System.out.println("GatewayStandIn: " + text);
	}

	public static void main(String[] args) throws Exception {
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : configuredPort();
		GatewayStandIn gateway = new GatewayStandIn();
		gateway.start(port);
		Runtime.getRuntime().addShutdownHook(new Thread(gateway::stop));
		Thread.currentThread().join();
	}
}
