/*
 * Tests the session layer's rules without real radios: trimmed IDs and packet framing, how
 * ServicesSession merges peers found by several local services, how JmDnsLocalService reports
 * resolved and removed peers, and how MgSocketServer and MgSocketConnection handle their threads
 * and sockets. Events are collected in lists, some through BluetoothSessionTest's recorder proxy,
 * and compared as whole sequences.
 */
package com.evsalia.net.rs1;

import static com.evsalia.net.rs1.bluetooth.BluetoothSessionTest.recorder;
import static com.evsalia.net.rs1.bluetooth.BluetoothSessionTest.threadsNamed;
import static org.junit.Assert.*;

import com.evsalia.net.rs1.jmdns.JmDnsLocalService;
import com.evsalia.net.rs1.jmdns.MgSocketConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.*;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.impl.ServiceInfoImpl;

@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest {
	@Test
	public void trimmedIdsAndPacketFraming() throws Exception {
		Set<String> ids = new HashSet<>();
		for (int i = 0; i < 20; i++) {
			String id = ServicesSession.generateTrimmedBase64UUID();
			// Each ID must be 22 characters from the base64 alphabet, with no padding, and must
			// differ from all the others; ids.add returns false on a duplicate.
			assertTrue(id, id.matches("[A-Za-z0-9+/]{22}") && ids.add(id));
		}

		byte[] big = new byte[1000];
		new Random(1).nextBytes(big);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Three frames of 0, 1000 and 3 bytes are written back to back and must be read back in
		// order from the one stream, the empty frame included.
		for (int n : new int[] {0, 1000, 3}) new PacketWriter().writePacket(out, big, n);
		InputStream in = new ByteArrayInputStream(out.toByteArray());
		SharedPacketReader r = new SharedPacketReader();
		for (int n : new int[] {0, 1000, 3}) {
			SharedPacket p = r.readPacket(in);
			assertEquals(n, p.length);
			assertArrayEquals(Arrays.copyOf(big, n), Arrays.copyOf(p.bytes, n));
		}
		// Each of these must fail: a header whose little-endian length is -1, a length of 5
		// followed by only one byte, and a header cut off after two bytes.
		for (byte[] bad : new byte[][] {{-1, -1, -1, -1}, {5, 0, 0, 0, 1}, {1, 0}})
			try {
				r.readPacket(new ByteArrayInputStream(bad));
				fail();
			} catch (IOException expected) {
			}
	}

	@Test
	public void sessionReportsPeersOnceSkipsItselfAndPrefersAConnector() {
		List<String> ev = new ArrayList<>();
		ServicesSession s = new ServicesSession("s", "me");
		s.setDelegate(new ServicesSession.ServicesSessionListener() {
			public void onServicesSessionAddedRemoteService(ServicesSession ss, String id) { ev.add("added " + id); }
			public void onServicesSessionRemovedRemoteService(ServicesSession ss, String id) { ev.add("removed " + id); }
			public void onServicesSessionCreatedIncomingConnection(ServicesSession ss, String id, Connection c) {}
		});
		LocalService wifi = new LocalService() {
			public Connection createConnectionToRemoteService(String id) { ev.add("wifi " + id); return null; }
			public void stop() {}
		};
		LocalService bt = new LocalService() {
			public Connection createConnectionToRemoteService(String id) { ev.add("bt " + id); return null; }
			public void stop() {}
		};
		s.addLocalService(wifi);
		s.addLocalService(bt);
		// The same peer found through wifi, bt and wifi again must be reported as added only once,
		// and the session's own ID "me" not at all.
		for (LocalService l : new LocalService[] {wifi, bt, wifi}) s.onLocalServiceFoundRemoteService(l, "peer");
		s.onLocalServiceFoundRemoteService(wifi, "me");
		// The preferred connector class picks which service creates the connection: bt first, then
		// wifi.
		s.setPreferredConnectorClass(bt.getClass());
		s.createConnectionToRemoteService("peer");
		s.setPreferredConnectorClass(wifi.getClass());
		s.createConnectionToRemoteService("peer");
		// Losing the peer on wifi and then the bt service failing must give exactly one "removed
		// peer" between them.
		s.onLocalServiceLostRemoteService(wifi, "peer");
		s.onLocalServiceFailed(bt);
		assertEquals(Arrays.asList("added peer", "bt peer", "wifi peer", "removed peer"), ev);
	}

	@Test
	public void jmDnsPeerRemovedThenResolvedAgainIsFoundAgain() {
		List<String> ev = new ArrayList<>();
		JmDnsLocalService wifi = new JmDnsLocalService(null, "s", "me");
		wifi.setDelegate(recorder(LocalService.LocalServiceDelegate.class, ev));
		// The overridden address gives the resolved peer a loopback address to create a connection
		// for.
		ServiceInfo info = new ServiceInfoImpl("_s._tcp.local.", "peer", "", 7, 0, 0, false, "") {
			@Override
			public InetAddress[] getInetAddresses() {
				return new InetAddress[] {InetAddress.getLoopbackAddress()};
			}
		};
		ServiceEvent peer = new ServiceEvent(wifi) {
			public JmDNS getDNS() { return null; }
			public String getType() { return info.getType(); }
			public String getName() { return info.getName(); }
			public ServiceInfo getInfo() { return info; }
		};
		wifi.serviceResolved(peer);
		// A second resolve of the same peer must not report it as found again.
		wifi.serviceResolved(peer);
		wifi.serviceRemoved(peer);
		// After removal no connection can be made to the peer. Resolving it again restores both
		// the peer and the found event.
		assertNull(wifi.createConnectionToRemoteService("peer"));
		wifi.serviceResolved(peer);
		assertNotNull(wifi.createConnectionToRemoteService("peer"));
		assertEquals(Arrays.asList("onLocalServiceFoundRemoteService", "onLocalServiceLostRemoteService", "onLocalServiceFoundRemoteService"), ev);
	}

	@Test
	public void socketServerEndsEachIntroTimerAndAConnectionClosedFirstItsSocket() throws Exception {
		// Baseline count of timer threads, so the wait below can also check that the server's
		// timer ended.
		long timers = threadsNamed("Timer-");
		List<String> ids = new Vector<>();
		MgSocketServer server = new MgSocketServer(new MgSocketServer.Listener() {
			public void onFail() {}
			public void onConnection(MgSocketConnection c, String id) { ids.add(id); }
		});
		try (Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getPort())) {
			// The client sends its ID "peer" as one framed packet, which the server must pass to
			// onConnection.
			new PacketWriter().writePacket(client.getOutputStream(), "peer".getBytes(), 4);
			// Waits up to 100 polls of 50 ms for the connection to be reported and for the timer
			// threads to fall back to the baseline.
			for (int i = 0; ids.isEmpty() || threadsNamed("Timer-") > timers; i++) {
				assertTrue(i < 100);
				Thread.sleep(50);
			}
		}
		assertEquals(Arrays.asList("peer"), ids);
		server.close();

		try (ServerSocket listening = new ServerSocket(0)) {
			MgSocketConnection closedFirst = new MgSocketConnection(InetAddress.getLoopbackAddress(), listening.getLocalPort(), "me");
			closedFirst.close();
			// Connecting after close still reaches the listening socket, but the code must then
			// close its end.
			closedFirst.connectWithSettingDelegate(recorder(Connection.ConnectionDelegate.class, new ArrayList<>()));
			Socket accepted = listening.accept();
			accepted.setSoTimeout(5000);
			// End of stream (-1) within the 5 s timeout shows that the connection closed its
			// socket; a timeout exception would fail the test instead.
			assertEquals(-1, accepted.getInputStream().read());
		}
	}
}
