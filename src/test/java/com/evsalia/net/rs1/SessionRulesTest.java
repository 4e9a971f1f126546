package com.evsalia.net.rs1;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.*;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest {
	@Test
	public void trimmedIdsAndPacketFraming() throws Exception {
		Set<String> ids = new HashSet<>();
		for (int i = 0; i < 20; i++) {
			String id = ServicesSession.generateTrimmedBase64UUID();
			assertTrue(id, id.matches("[A-Za-z0-9+/]{22}") && ids.add(id));
		}

		byte[] big = new byte[1000];
		new Random(1).nextBytes(big);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int n : new int[] {0, 1000, 3}) new PacketWriter().writePacket(out, big, n);
		InputStream in = new ByteArrayInputStream(out.toByteArray());
		SharedPacketReader r = new SharedPacketReader();
		for (int n : new int[] {0, 1000, 3}) {
			SharedPacket p = r.readPacket(in);
			assertEquals(n, p.length);
			assertArrayEquals(Arrays.copyOf(big, n), Arrays.copyOf(p.bytes, n));
		}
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
		for (LocalService l : new LocalService[] {wifi, bt, wifi}) s.onLocalServiceFoundRemoteService(l, "peer");
		s.onLocalServiceFoundRemoteService(wifi, "me");
		s.setPreferredConnectorClass(bt.getClass());
		s.createConnectionToRemoteService("peer");
		s.setPreferredConnectorClass(wifi.getClass());
		s.createConnectionToRemoteService("peer");
		s.onLocalServiceLostRemoteService(wifi, "peer");
		s.onLocalServiceFailed(bt);
		assertEquals(Arrays.asList("added peer", "bt peer", "wifi peer", "removed peer"), ev);
	}
}
