/*
 * Runs two sync matchers in one process and checks that they find each other, open a connection,
 * swap packets both ways and then shut down; a second test drives ConnectionSync against a
 * recording fake Connection. Wi-Fi is given a loopback address so discovery can run locally, and
 * await polls while pumping the main looper so that posted callbacks run.
 */
package com.evsalia.net.rs1.sync;

import static com.evsalia.net.rs1.bluetooth.BluetoothSessionTest.threadsNamed;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.evsalia.net.rs1.Connection;
import com.evsalia.net.rs1.SharedPacket;
import com.evsalia.wild.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.*;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SyncPeerMatcherTest {
	static void await(BooleanSupplier ok) throws Exception {
		// Polls every 50 ms for up to 40 s and idles the main looper each round; the final assert
		// fails the test if the condition never came true.
		for (long end = System.currentTimeMillis() + 40000; !ok.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(50))
			shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ok.getAsBoolean());
	}

	static boolean drain(SyncPeerMatcher m, List<String> seen) {
		// Always returns true, so it can be chained with && inside await conditions and collects
		// entries on every poll.
		for (SyncPeerMatcher.AvailabilityEntry e : m.receiveAvailabilityActions()) seen.add(e.action + " " + e.serviceID);
		return true;
	}

	static List<String> take(ConnectionSync c, List<String> got) {
		// receivePacket returns null once the queue is empty, and each packet is turned into text
		// from its first length bytes only.
		for (SharedPacket p; (p = c.receivePacket()) != null; ) got.add(new String(p.bytes, 0, p.length));
		return got;
	}

	@Test
	public void twoMatchersFindEachOtherConnectAndExchangePackets() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
		shadowOf(wifi).setConnectionInfo(info);
		SyncPeerMatcher a = new SyncPeerMatcher(activity, "wildtest", "userA");
		SyncPeerMatcher b = new SyncPeerMatcher(activity, "wildtest", "userB");
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		List<String> seenA = new ArrayList<>(), seenB = new ArrayList<>();
		await(() -> drain(a, seenA) && drain(b, seenB) && seenA.contains("added userB") && seenB.contains("added userA"));

		ConnectionSync ca = a.createConnectionToServiceWithID("userB");
		ca.connect();
		List<SyncPeerMatcher.ConnectionRequestEntry> reqs = new ArrayList<>();
		// addAll is true only on the poll that finds requests. await evaluates the condition once
		// more at the end, when the array is empty again, so !reqs.isEmpty() keeps it true.
		await(() -> reqs.addAll(Arrays.asList(b.receiveConnectionRequests())) || !reqs.isEmpty());
		assertEquals("userA", reqs.get(0).serviceID);
		ConnectionSync cb = reqs.get(0).connection;
		cb.connect();
		// The middle packet is 300 characters and the last is empty, so both a longer packet and a
		// zero-length packet must arrive.
		List<String> gotA = new ArrayList<>(), gotB = new ArrayList<>(), sent = Arrays.asList("hi", "wild-".repeat(60), "");
		for (String s : sent) {
			ca.sendPacket(s.getBytes(), s.length());
			cb.sendPacket(s.getBytes(), s.length());
		}
		// Six packets means three each way. Draining availability actions throughout lets the next
		// asserts show that no removal or repeat arrived during the exchange.
		await(() -> drain(a, seenA) && drain(b, seenB) && take(ca, gotA).size() + take(cb, gotB).size() >= 6);
		assertEquals(sent, gotA);
		assertEquals(sent, gotB);
		assertEquals(Arrays.asList("added userB"), seenA);
		assertEquals(Arrays.asList("added userA"), seenB);

		ca.close();
		await(cb::isTerminated);
		a.close();
		b.close();
		assertEquals(0, a.getLocalServicesCount() + b.getLocalServicesCount());
		// Waits until threadsNamed reports no JmDNS( threads, showing that closing the matchers
		// also stopped discovery.
		await(() -> threadsNamed("JmDNS(") == 0);
	}

	@Test
	public void connectionSyncQueuesInOrderConnectsOnceAndSendsNothingAfterClose() {
		List<String> calls = new ArrayList<>();
		ConnectionSync cs = new ConnectionSync(new Connection() {
			public void connectWithSettingDelegate(ConnectionDelegate d) { calls.add("connect"); }
			public void sendPacket(byte[] b, int n) { calls.add(new String(b, 0, n)); }
			public void close() { calls.add("close"); }
		});
		cs.connect();
		// The second connect must not reach the Connection again, so the call log holds a single
		// connect.
		cs.connect();
		assertNull(cs.receivePacket());
		byte[] buf = "ab".getBytes();
		cs.onConnectionReceivedPacket(null, buf, 2);
		buf[0] = 'c';
		// The same buffer is changed after the first delivery, yet ab is received, so each packet
		// is copied when it arrives.
		cs.onConnectionReceivedPacket(null, buf, 1);
		assertEquals(Arrays.asList("ab", "c"), take(cs, new ArrayList<>()));
		cs.sendPacket("x".getBytes(), 1);
		cs.close();
		// y is sent after close and never reaches the Connection.
		cs.sendPacket("y".getBytes(), 1);
		assertTrue(cs.isTerminated());
		assertEquals(Arrays.asList("connect", "x", "close"), calls);
	}
}
