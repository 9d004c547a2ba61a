/*
 * Runs the COMManager service inside the test JVM on a free local port. It checks the service's
 * wire reply, remote invocation by ProgID and CLSID, connection pooling and error reporting.
 * startService writes a temporary config naming the server local, points j2com.configfile at it
 * and starts the service before any test. Each test then calls COMManager.invoke with that name,
 * and freeList reaches the local channel's pooled connections by reflection.
 */
package jeus.com.j2com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;

import jeus.com.j2com.io.DataIO;

import org.junit.BeforeClass;
import org.junit.Test;

public class COMManagerTest {
	private static final GUID CLSID = new GUID("{A0503854-9511-43FE-8499-AE29600D06E2}");
	private static String ip;
	private static int port;

	/* COMManager reads its config when the class loads */
	@BeforeClass
	public static void startService() throws Exception {
		// Binding port 0 lets the system pick a free port, which is then released for the service
		// to take.
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		ip = InetAddress.getLocalHost().getHostAddress();
		File config = File.createTempFile("J2COM-config", ".xml");
		config.deleteOnExit();
		FileWriter out = new FileWriter(config);
		out.write("<j2com-config>\n  <j2com-server>\n    <server-name>local</server-name>\n    <ip-address>" + ip
				+ "</ip-address>\n    <port>" + port + "</port>\n    <timeout>10000</timeout>\n  </j2com-server>\n</j2com-config>\n");
		out.close();
		System.setProperty("j2com.configfile", config.getPath());
		COMManager.main(new String[0]);
	}

	@Test
	public void answersPing() throws Exception {
		// Speaks to the port directly with DataIO, so it checks the service's one-byte reply
		// without COMManager's client side.
		Socket socket = new Socket(ip, port);
		DataIO io = new DataIO(socket.getInputStream(), socket.getOutputStream());
		io.writeByte((byte) 6);
		io.flush();
		assertEquals(7, io.getByte());
		socket.close();
	}

	@Test
	public void invokesByProgIdAndByClsid() throws COMException {
		assertEquals(new Integer(5), COMManager.invoke("local", "Stub.Sample", "Add", new Object[] { new Integer(2), new Integer(3) }));
		// A Float plus an Integer comes back as a Double, and two strings are joined.
		assertEquals(new Double(3.5), COMManager.invoke("local", CLSID, "Add", new Object[] { new Float(1.5f), new Integer(2) }));
		assertEquals("abcd", COMManager.invoke("local", CLSID, "Add", new Object[] { "ab", "cd" }));
	}

	@Test
	public void secondCallReusesThePooledConnection() throws Exception {
		// The first call leaves one connection pooled; the same object must serve the next call
		// and come back, keeping the size at 1.
		COMManager.invoke("local", "Stub.Sample", "Text", new Object[0]);
		Object pooled = freeList().get(0);
		assertEquals("", COMManager.invoke("local", "Stub.Sample", "Text", new Object[0]));
		assertEquals(1, freeList().size());
		assertSame(pooled, freeList().get(0));
		/* a failure reply leaves it pooled; an I/O error closes it */
		assertFails("local", "Stub.Sample", "NoSuchMember", new Integer(1), "80020006");
		assertSame(pooled, freeList().get(0));
		// The plain Object argument fails with an error naming its class, after which the pool is
		// empty and writing to the old connection throws.
		assertFails("local", "Stub.Sample", "Add", new Object(), "java.lang.Object");
		assertEquals(0, freeList().size());
		try {
			((DataIO) pooled).writeByte((byte) 6);
			fail("the connection is still open");
		} catch (IOException e) {
		}
	}

	/* the service's reply carries the HRESULT in its message */
	private static void assertFails(String server, String progId, String member, Object argument, String expected) {
		try {
			// The argument is passed twice because Add takes two operands.
			COMManager.invoke(server, progId, member, new Object[] { argument, argument });
			fail(member + " succeeded");
		} catch (COMException e) {
			assertTrue(e.getMessage(), e.getMessage().indexOf(expected) >= 0);
		}
	}

	@Test
	public void failuresThrowAndLaterCallsSucceed() throws COMException {
		assertFails("local", "Stub.Sample", "NoSuchMember", new Integer(1), "80020006");
		assertFails("local", "No.Such.Class", "Add", new Integer(1), "80040154");
		// A server name absent from the config yields a connection failure, and a Long argument is
		// refused as not marshallable.
		assertFails("nowhere", "Stub.Sample", "Add", new Integer(1), "Could not create connection");
		assertFails("local", "Stub.Sample", "Add", new Long(1), "cannot be marshalled");
		// A successful call after all of these shows that no failure leaves the channel unusable.
		assertEquals(new Integer(3), COMManager.invoke("local", "Stub.Sample", "Add", new Object[] { new Integer(1), new Integer(2) }));
	}

	private static List freeList() throws Exception {
		// Depends on the private field names j2comChannels and freeList; renaming either makes
		// getDeclaredField throw NoSuchFieldException.
		Field channels = COMManager.class.getDeclaredField("j2comChannels");
		channels.setAccessible(true);
		Object channel = ((HashMap) channels.get(null)).get("local");
		Field free = channel.getClass().getDeclaredField("freeList");
		free.setAccessible(true);
		return (List) free.get(channel);
	}
}
