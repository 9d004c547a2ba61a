/*
 * Relays COM calls between JVMs over TCP and acts as both client and server. At class load the
 * static block reads the XML config into a shared list of server entries. The invoke methods look
 * a server up by name and reuse one pooled channel per name. Each writes a command byte, the
 * target, the function name and the arguments, then reads a reply that is either a result object
 * or a failure code and message. start() binds this host's configured port and gives each accepted
 * socket a ConnectionHandler thread, which reads the same framing, calls DispatchPtr and writes
 * the reply, so both sides must keep the field order in step.
 */
package jeus.com.j2com;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.xerces.parsers.DOMParser;
import jeus.com.j2com.constant.TransportConstants;
import jeus.com.j2com.io.DataIO;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class COMManager {
	/**
	 * Server entries in config order. The name and local lookups return the first match, so later
	 * duplicates are never reached.
	 */
	private static ArrayList j2comServers = new ArrayList();
	private static final String J2COM_CONFIG_NAME = "J2COM-config.xml";
	private static ServerSocket serverSocket;
	/**
	 * Maps the server name, exactly as passed to invoke, to its channel. getServerInfo matches
	 * names case-insensitively, so names that differ only in case get separate pools for the same
	 * entry.
	 */
	private static HashMap j2comChannels = new HashMap();

	/**
	 * True only when the property j2com.COMManager.traceLog equals "true" in any case. It gates
	 * the per-request console trace in ConnectionHandler.
	 */
	public static final boolean traceLog = (null != System.getProperty("j2com.COMManager.traceLog") && System
			.getProperty("j2com.COMManager.traceLog").equalsIgnoreCase("true"));

	static {
		// This runs on the first use of the class, so a missing or bad config ends the JVM before
		// any invoke or start.
		setCOMServerInfo();
	}

	public static void main(String[] args) {
		start();
	}

	/**
	 * The wire order must match the Invoke_NType_GUID branch of ConnectionHandler: command byte,
	 * GUID object, function name string, then the argument array object.
	 */
	public static Object invoke(String serverName, GUID guid, String functionName, Object[] arguments) throws COMException {
		Object result = null;
		DataIO connection = null;
		try {
			connection = getConnection(serverName);

			/* send command (invoke by guid) */
			connection.writeByte(TransportConstants.Invoke_NType_GUID);

			/* send guid */
			connection.writeObject(guid);

			/* send function name */
			connection.writeString(functionName);

			/* send arguments */
			connection.writeObject(arguments);
			// Sends everything written so far before the reply is awaited.
			connection.flush();

			/* get return value */
			result = getReturnValue(connection);

			/* return the connection to the pool */
			freeConnection(serverName, connection);

		} catch (IOException e) {
			// After an I/O error the stream position is unknown, so the connection is closed
			// instead of pooled. The wrapper keeps only the message, under E_UNEXPECTED.
			closeConnection(connection);
			throw new COMException(e);
		} catch (COMException e) {
			/* a failure reply was read whole, so the connection can be reused */
			if (connection != null) {
				freeConnection(serverName, connection);
			}
			throw e;
		}
		return result;
	}

	/**
	 * Same exchange as the GUID variant, but the target goes as a ProgID string and the server's
	 * Invoke_NType_PROGID branch reads it.
	 */
	public static Object invoke(String serverName, String progId, String functionName, Object[] arguments) throws COMException {
		Object result = null;
		DataIO connection = null;
		try {
			connection = getConnection(serverName);

			/* send command (invoke by progid) */
			connection.writeByte(TransportConstants.Invoke_NType_PROGID);

			/* send signature (progid) */
			connection.writeString(progId);

			/* send function name */
			connection.writeString(functionName);

			/* send arguments */
			connection.writeObject(arguments);
			connection.flush();

			/* get return value */
			result = getReturnValue(connection);

			/* return the connection to the pool */
			freeConnection(serverName, connection);

		} catch (IOException e) {
			closeConnection(connection);
			throw new COMException(e);
		} catch (COMException e) {
			/* a failure reply was read whole, so the connection can be reused */
			if (connection != null) {
				freeConnection(serverName, connection);
			}
			throw e;
		}
		return result;
	}

	/**
	 * The channel exists here, because getConnection put it under this same name before handing
	 * out the connection.
	 */
	private static void freeConnection(String serverName, DataIO connection) {
		((TCPChannel) j2comChannels.get(serverName)).freeConnection(connection);
	}

	/**
	 * Null means getConnection itself failed. Close errors are ignored because the connection is
	 * being dropped.
	 */
	private static void closeConnection(DataIO connection) {
		if (connection != null) {
			try {
				connection.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Reads one status byte. FAIL_FUNCTION_RETURN is followed by an int and a string, and any
	 * other byte by a serialized result. The failure frame is read whole, so the stream stays
	 * aligned for reuse.
	 */
	private static Object getReturnValue(DataIO connection) throws COMException, IOException {
		byte command = connection.getByte();

		if (command == TransportConstants.FAIL_FUNCTION_RETURN) {
			int hResult = connection.getInt();
			String message = connection.getString();
			String errMsg = "Errro return: [" + hResult + "] " + message;
			// The remote code survives only in the text. A reply of 5 and "x" gives getMessage
			// "8000ffff: Errro return: [5] x".
			throw new COMException(errMsg);
		}

		return connection.getObject();
	}

	/**
	 * Server mode needs a config entry whose ip-address equals this host's address. The JVM exits
	 * if there is none or if the port cannot be bound; otherwise accepting runs on its own thread
	 * and this returns.
	 */
	private static void start() {
		ServerInfo localServerInfo = getLocalInfo();

		if (localServerInfo == null) {
			System.out
					.println("[COMManager] " + J2COM_CONFIG_NAME + " dose not have any j2com-server for local ip address");
			System.exit(1);
		}

		try {
			serverSocket = new ServerSocket(localServerInfo.port);
		} catch (IOException e) {
			System.out.println("[COMManager] Could not create server socket with port number "
					+ localServerInfo.port);
			System.exit(1);
		}
		System.out.println("[COMManager] starts COM service for remote request at port number "
				+ localServerInfo.port);
		new RequestListener(serverSocket).start();
	}

	private static DataIO getConnection(String serverName) throws IOException, COMException {
		TCPChannel channel;
		// Channel creation is serialized on the map, so concurrent first calls for one name share
		// a single channel. Taking a connection happens outside this lock, so a slow connect or
		// ping to one server does not hold up others.
		synchronized (j2comChannels) {
			channel = (TCPChannel) j2comChannels.get(serverName);
			if (channel == null) {
				ServerInfo info = getServerInfo(serverName);
				if (info == null) {
					System.out.println("[COMManager] no server information for " + serverName);
					// No channel is cached for an unknown name, so the lookup is tried again on
					// the next call.
					throw new COMException(
							"Could not create connection. Probably it is a wrong sever name. Check it out " + J2COM_CONFIG_NAME);
				}
				channel = new TCPChannel(info);
				j2comChannels.put(serverName, channel);
			}
		}

		return channel.getConnection();

	}

	/**
	 * Returns the first entry flagged isLocal, or null when no entry matched this host's address.
	 */
	private static ServerInfo getLocalInfo() {
		ServerInfo info;
		int size = j2comServers.size();
		for (int i = 0; i < size; i++) {
			info = (ServerInfo) j2comServers.get(i);
			if (info.isLocal) {
				return info;
			}
		}

		return null;
	}

	/**
	 * Entries without a server-name are skipped here, so they can serve only as the local entry
	 * for start().
	 */
	private static ServerInfo getServerInfo(String serverName) {
		ServerInfo info;
		int size = j2comServers.size();
		for (int i = 0; i < size; i++) {
			info = (ServerInfo) j2comServers.get(i);
			if (info.serverName != null && info.serverName.equalsIgnoreCase(serverName)) {
				return info;
			}
		}
		return null;
	}

	/**
	 * The path comes from -Dj2com.configfile, or else jeus.home/config/J2COM-config.xml. With
	 * neither property, a missing file, a null document or any exception, the JVM exits. Each call
	 * adds to j2comServers without clearing it.
	 */
	public static void setCOMServerInfo() {
		try {
			String j2comConfigPath = System.getProperty("j2com.configfile");

			if (j2comConfigPath == null) {
				if (System.getProperty("jeus.home") == null) {
					System.out.println("[COMManager] You didn't set the location of J2COM configuration file. use -Dj2com.configfile option");
					System.out.println("[COMManager] Use -Dj2com.configfile option");
					System.exit(1);
				}

				j2comConfigPath = System.getProperty("jeus.home") + File.separator + "config" + File.separator
						+ J2COM_CONFIG_NAME;
			}

			File xmlFile = new File(j2comConfigPath);

			if (xmlFile.exists()) {
				if (!setServerCOMManagerInfo(xmlFile)) {

					System.out.println("[COMManager] J2COM configuration file is not well-formed.");
					System.exit(1);
				}
			} else {
				System.out.println("[COMManager] " + j2comConfigPath + " is not exist.");
				System.exit(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	private static boolean setServerCOMManagerInfo(File f) throws Exception {
		DOMParser parser = new DOMParser();
		// Validation and namespace handling are off, and external general and parameter entities
		// are not loaded, so only the file's own content is parsed.
		parser.setFeature("http://xml.org/sax/features/validation", false);
		parser.setFeature("http://xml.org/sax/features/namespaces", false);
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		FileInputStream fis = new FileInputStream(f);
		try {
			parser.parse(new InputSource(fis));
		} finally {
			fis.close();
		}

		return setj2comServers(parser.getDocument());
	}

	/**
	 * Each grandchild of the document node is treated as one server entry, and its fields are
	 * searched at any depth. For <servers><server>…</server></servers>, each <server> is an entry.
	 * Returns false only for a null document.
	 */
	private static boolean setj2comServers(Document doc) {
		ServerInfo info;
		Node node = null;

		if (doc == null) {
			return false;
		}

		NodeList nl = doc.getChildNodes();

		for (int i = 0; i < nl.getLength(); i++) {
			Node parent = nl.item(i);
			NodeList nlist = parent.getChildNodes();
			for (int j = 0; j < nlist.getLength(); j++) {
				node = nlist.item(j);
				String name = getTextNodeValue(node, "server-name");
				String ip = getTextNodeValue(node, "ip-address");
				String p = getTextNodeValue(node, "port");
				String t = getTextNodeValue(node, "timeout");
				// A missing timeout becomes 0, which setSoTimeout treats as no read timeout.
				if (t == null) {
					t = "0";
				}
				// Whitespace text nodes and other nodes without an ip-address are not entries.
				if (ip == null) {
					continue;
				}

				int port;
				int timeout;
				try {
					// A missing or non-numeric port, e.g. null or "80a", throws
					// NumberFormatException here and drops only that entry.
					port = Integer.valueOf(p).intValue();
					timeout = Integer.valueOf(t).intValue();
				} catch (Exception ex) {
					ex.printStackTrace();
					continue;
				}

				info = new ServerInfo(name, ip, port, timeout);

				try {
					// The entry is local only when its text exactly equals the address string of
					// InetAddress.getLocalHost(), so "localhost" does not match.
					info.isLocal = ip.equalsIgnoreCase(InetAddress.getLocalHost().getHostAddress());

				} catch (UnknownHostException e) {
					info.isLocal = false;
				}

				j2comServers.add(info);

			}
		}

		return true;
	}

	/**
	 * Depth-first search below node for the first element named tagname in any case. It returns
	 * the value of that element's first child, so a matching element is expected to hold text.
	 */
	private static String getTextNodeValue(Node node, String tagname) {
		NodeList nl = node.getChildNodes();

		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n.getNodeName().equalsIgnoreCase(tagname)) {
				return n.getChildNodes().item(0).getNodeValue();
			}

			// A non-matching child is searched before its next sibling, so the first match in
			// document order wins.
			String result = getTextNodeValue(n, tagname);
			if (result != null) {
				return result;
			}
		}

		return null;
	}

	/**
	 * Pool of idle connections to one server. invoke borrows one for a single request and reply,
	 * then hands it back.
	 */
	private static class TCPChannel {
		private ServerInfo svrInfo;
		private ArrayList freeList = new ArrayList();

		public TCPChannel(ServerInfo info) {
			svrInfo = info;
		}

		/**
		 * Idle connections are tried oldest first and each is pinged; dead ones are closed and
		 * discarded. A new socket opens only when none answers. The pings run while freeList is
		 * locked, so other callers for this server wait.
		 */
		public DataIO getConnection() throws IOException {

			DataIO connection;

			synchronized (freeList) {
				while (freeList.size() > 0) {
					connection = (DataIO) freeList.remove(0);
					if (checkAlive(connection)) {
						return connection;
					} else {
						connection.close();
					}
				}
			}

			return createConnection();
		}

		/**
		 * A connection counts as alive only if the reply is exactly PING_ACK. Any other byte, an
		 * I/O error or a read timeout counts as dead.
		 */
		public boolean checkAlive(DataIO connection) {
			try {
				connection.writeByte(TransportConstants.PING);
				connection.flush();
				byte respond = connection.getByte();
				if (respond == TransportConstants.PING_ACK) {
					return true;
				}
				return false;
			} catch (IOException e) {
				return false;
			}
		}

		public void freeConnection(DataIO connection) {
			synchronized (freeList) {
				freeList.add(connection);
			}
		}

		private DataIO createConnection() throws IOException {
			Socket socket = new Socket(svrInfo.ipAddress, svrInfo.port);

			// Timeout is in milliseconds from the config; 0 lets reads wait without limit.
			socket.setSoTimeout(svrInfo.timeout);

			InputStream is = socket.getInputStream();
			OutputStream os = socket.getOutputStream();

			return new DataIO(is, os);
		}
	}

	/**
	 * Accepts forever and starts one ConnectionHandler thread per client. Accept errors are only
	 * logged and the loop goes on.
	 */
	public static class RequestListener extends Thread {
		private ServerSocket server;
		private Socket client;

		public RequestListener(ServerSocket server) {
			this.server = server;
		}

		public void run() {
			while (true) {
				try {
					client = server.accept();

					System.out.println("[COMServer] accepted request for " + client.getInetAddress() + ":"
							+ client.getPort());

					new ConnectionHandler(client).start();

				} catch (SocketException se) {
					System.out.println("JMSServer.ClientTrace : socket Exception..");

				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Serves one client socket in a loop, where each command byte selects a request layout. Every
	 * request is answered on the same stream before the next is read, which is what lets the
	 * client pool the connection.
	 */
	public static class ConnectionHandler extends Thread {
		private String name;
		private Socket client;
		private DataIO dataio;

		public ConnectionHandler(Socket c) throws IOException {
			client = c;

			dataio = new DataIO(client.getInputStream(), client.getOutputStream());
			name = client.getInetAddress() + ":" + client.getPort();

			if (traceLog) {
				System.out.println("[COMManager] ConnectionHandler starts service for " + name);
			}
		}

		public void run() {
			while (true) {
				try {
					// A closed socket, a read failure or a failed cast ends the loop through the
					// catch below.
					byte command = dataio.getByte();

					switch (command) {
					case TransportConstants.Invoke_NType_PROGID: {
						if (traceLog) {
							System.out.println("[COMManager] ConnectionHandler (" + name
									+ ") invokes '_NType_PROGID' request");
						}

						/* get signature (progid) */
						String progid = dataio.getString();
						String functionName = dataio.getString();

						if (traceLog) {
							System.out.println("[COMManager] ConnectionHandler (" + name + ") progidd:" + progid
									+ ",functionName:" + functionName);
						}

						// All request fields are read before the call, so a failure reply starts
						// on a frame boundary.
						Object[] arguments = (Object[]) dataio.getObject();

						Object returnValue = null;

						// A new DispatchPtr is built per request, and any Throwable from it
						// becomes a failure reply instead of ending the connection.
						try {
							/* call java com bridge */
							DispatchPtr disp = new DispatchPtr(progid);
							returnValue = disp.invokeN(functionName, arguments);

						} catch (Throwable e) {
							if (traceLog) {
								System.out.println("[COMManager] ConnectionHandler (" + name
										+ ") FAIL_FUNCTION_RETURN");
							}
							dataio.writeByte(TransportConstants.FAIL_FUNCTION_RETURN);
							// Always ERROR_CODE_1, whatever the failure was; the client only puts
							// the code into its message text.
							dataio.writeInt(TransportConstants.ERROR_CODE_1);
							dataio.writeString(e.getMessage());
							dataio.flush();
							// Skips the success reply and goes back to wait for the next command.
							continue;
						}

						if (traceLog) {
							System.out.println("[COMManager] ConnectionHandler (" + name
									+ ") SUCCESS_FUNCTION_RETURN");
						}
						dataio.writeByte(TransportConstants.SUCCESS_FUNCTION_RETURN);
						dataio.writeObject(returnValue);
						dataio.flush();
						break;
					}
					case TransportConstants.Invoke_NType_GUID: {
						if (traceLog) {
							System.out.println("[COMManager] ConnectionHandler (" + name
									+ ") invokes '_NType_GUID' request");
						}

						/* get signature (guid) */
						GUID guid = (GUID) dataio.getObject();

						/* get function name */
						String functionName = dataio.getString();

						if (traceLog) {
							System.out.println("[COMManager] ConnectionHandler (" + name + ") guid:" + guid
									+ ",functionName:" + functionName);
						}

						/* get arguments */
						Object[] arguments = (Object[]) dataio.getObject();

						Object returnValue = null;

						try {
							/* call java com bridge */
							DispatchPtr disp = new DispatchPtr(guid);
							returnValue = disp.invokeN(functionName, arguments);

						} catch (Throwable e) {
							if (traceLog) {
								System.out.println("[COMManager] ConnectionHandler (" + name
										+ ") FAIL_FUNCTION_RETURN");
							}
							dataio.writeByte(TransportConstants.FAIL_FUNCTION_RETURN);
							dataio.writeInt(TransportConstants.ERROR_CODE_1);
							dataio.writeString(e.getMessage());
							dataio.flush();
							continue;
						}

						if (traceLog) {
							System.out.println("[COMManager] ConnectionHandler (" + name
									+ ") SUCCESS_FUNCTION_RETURN");
						}
						dataio.writeByte(TransportConstants.SUCCESS_FUNCTION_RETURN);
						dataio.writeObject(returnValue);
						dataio.flush();
						break;
					}
					// Answers the liveness check from TCPChannel.checkAlive.
					case TransportConstants.PING:
						if (traceLog) {
							System.out.println("[COMManager] ConnectionHandler (" + name + ") receives 'PING' request");
						}

						dataio.writeByte(TransportConstants.PING_ACK);
						dataio.flush();

						break;
					// No reply is written; the next byte is read as a new command.
					default:
						if (traceLog) {
							System.out.println("[COMManager] ConnectionHandler (" + name
									+ ") receives unknown command. Ignore it and keep going");
						}
					}
				} catch (Exception e) {
					if (traceLog) {
						System.out.println("[COMManager] ConnectionHandler(" + name + ") stops service");
					}
					try {
						// Closing ends this thread, and the client then gets an I/O error and
						// drops its connection.
						client.close();
					} catch (IOException ce) {
					}
					break;
				}
			}
		}
	}

	/**
	 * COMManager reads the fields directly; setj2comServers sets isLocal after construction.
	 */
	public static class ServerInfo {
		String serverName;
		String ipAddress;
		int port;
		int timeout;
		boolean isLocal;

		public ServerInfo(String name, String ip, int p, int t) {
			serverName = name;
			ipAddress = ip;
			port = p;
			timeout = t;
		}
	}
}
