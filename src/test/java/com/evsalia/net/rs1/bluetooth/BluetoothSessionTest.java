package com.evsalia.net.rs1.bluetooth;

import static android.bluetooth.BluetoothDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.*;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import com.evsalia.net.rs1.*;
import com.evsalia.net.rs1.sync.*;
import com.evsalia.wild.MainActivity;
import java.io.*;
import java.lang.reflect.*;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BluetoothSessionTest.Adapter.class, BluetoothSessionTest.Sock.class})
public class BluetoothSessionTest {
	@Implements(BluetoothAdapter.class)
	public static class Adapter extends ShadowBluetoothAdapter {
		static BluetoothServerSocket srv;
		@Implementation
		protected BluetoothServerSocket listenUsingRfcommOn(int ch) {
			return srv = ShadowBluetoothServerSocket.newInstance(BluetoothSocket.TYPE_RFCOMM, true, true, ch);
		}
	}

	@Implements(BluetoothSocket.class)
	public static class Sock extends ShadowBluetoothSocket {
		static volatile Sock last;
		@Implementation
		protected void connect() throws IOException {
			super.connect();
			last = this;
		}
	}

	static void put(BluetoothSocket s, String m) throws IOException {
		new PacketWriter().writePacket(shadowOf(s).getInputStreamFeeder(), m.getBytes(), m.length());
	}

	static String get(InputStream in) throws IOException {
		SharedPacket p = new SharedPacketReader().readPacket(in);
		return new String(p.bytes, 0, p.length);
	}

	static void await(BooleanSupplier c) throws Exception {
		for (int i = 0; !c.getAsBoolean(); i++) {
			assertTrue(i < 400);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@SuppressWarnings("unchecked")
	static <T> T rec(Class<T> c, List<String> l) {
		return (T) Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[] {c}, (o, m, a) -> l.add(m.getName()));
	}

	static BluetoothDevice dev(String mac, String name, int bond) {
		BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
		shadowOf(d).setName(name);
		shadowOf(d).setBondState(bond);
		return d;
	}

	static String cycle(Activity a, SyncPeerMatcher m, BluetoothDevice... found) throws Exception {
		BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
		await(ba::isDiscovering);
		for (BluetoothDevice d : found)
			a.sendBroadcast(new Intent(ACTION_FOUND).putExtra(EXTRA_DEVICE, d));
		a.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(Looper.getMainLooper()).idle();
		ba.cancelDiscovery();
		StringBuilder s = new StringBuilder();
		for (SyncPeerMatcher.AvailabilityEntry e : m.receiveAvailabilityActions())
			s.append(e.action).append(' ').append(e.serviceID).append(',');
		return s.toString();
	}

	@Test
	public void discoversPeersAndConnectsBothWaysOverRfcomm() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		((WifiManager) a.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);

		SyncPeerMatcher.prepare(a);
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(65536, r.requestCode);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, r.intent.getAction());
		Field go = BluetoothEnabler.class.getDeclaredField("mayGo");
		go.setAccessible(true);
		go.set(BluetoothEnabler.get(), false);
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
		assertTrue(go.getBoolean(BluetoothEnabler.get()));

		SyncPeerMatcher m = new SyncPeerMatcher(a, "sess", "me");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		BluetoothDevice p = dev("00:11:22:33:44:01", "P", BOND_BONDED), q = dev("00:11:22:33:44:02", "Q", BOND_NONE);
		assertEquals("added $BT;00:11:22:33:44:01;P,added $BT;00:11:22:33:44:02;Q,", cycle(a, m, p, q));
		assertEquals("removed $BT;00:11:22:33:44:02;Q,", cycle(a, m, p));

		ShadowBluetoothServerSocket srv = shadowOf(Adapter.srv);
		BluetoothSocket bad = srv.deviceConnected(q), in;
		put(bad, "Q");
		assertEquals("me", get(shadowOf(bad).getOutputStreamSink()));
		put(bad, "other");
		await(() -> !bad.isConnected());
		put(in = srv.deviceConnected(p), "P");
		assertEquals("me", get(shadowOf(in).getOutputStreamSink()));
		put(in, "sess");
		put(in, "hi");
		List<SyncPeerMatcher.ConnectionRequestEntry> rq = new ArrayList<>();
		await(() -> rq.addAll(Arrays.asList(m.receiveConnectionRequests())));
		assertEquals(1, rq.size());
		assertEquals("$BT;00:11:22:33:44:01;P", rq.get(0).serviceID);
		ConnectionSync cs = rq.get(0).connection;
		cs.connect();
		SharedPacket[] got = {null};
		await(() -> (got[0] = cs.receivePacket()) != null);
		assertEquals("hi", new String(got[0].bytes, 0, got[0].length));
		cs.sendPacket("yo".getBytes(), 2);
		assertEquals("yo", get(shadowOf(in).getOutputStreamSink()));

		ConnectionSync out = m.createConnectionToServiceWithID("$BT;00:11:22:33:44:01;P");
		Sock.last = null;
		new Thread(out::connect).start();
		await(() -> Sock.last != null);
		Sock s = Sock.last;
		assertEquals("me", get(s.getOutputStreamSink()));
		new PacketWriter().writePacket(s.getInputStreamFeeder(), "P".getBytes(), 1);
		assertEquals("sess", get(s.getOutputStreamSink()));
		out.sendPacket("ok".getBytes(), 2);
		assertEquals("ok", get(s.getOutputStreamSink()));
		m.close();
	}

	@Test
	public void pairingChangesAndDiscoverabilityRequests() {
		List<String> ev = new Vector<>();
		PairingMonitor pm = new PairingMonitor(rec(PairingMonitor.EventsListener.class, ev));
		BluetoothDevice d = dev("00:11:22:33:44:09", "D", BOND_NONE);
		for (int b : new int[] {BOND_NONE, BOND_NONE, BOND_BONDED, BOND_BONDED, BOND_BONDING}) {
			shadowOf(d).setBondState(b);
			pm.handleFoundDevice(d);
		}
		assertEquals("[onAddedNotPaired, onRemovedNotPaired, onAddedPaired, onRemovedPaired, onAddedNotPaired]", ev.toString());

		Activity a = Robolectric.buildActivity(Activity.class).get();
		BluetoothEnabler e = new BluetoothEnabler();
		e.prepareAndTryAskingForBluetooth(a, 7);
		e.tryAskingForBluetooth();
		assertEquals(7, shadowOf(a).getNextStartedActivityForResult().requestCode);
		assertNull(shadowOf(a).getNextStartedActivityForResult());
		ShadowBluetoothAdapter ba = shadowOf(BluetoothAdapter.getDefaultAdapter());
		ba.setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
		new BluetoothEnabler().prepareAndTryAskingForBluetooth(a, 7);
		assertNull(shadowOf(a).getNextStartedActivityForResult());
		ba.setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
		new BluetoothEnabler().prepareAndTryAskingForBluetooth(RuntimeEnvironment.getApplication(), 7);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
	}

	@Test
	public void acceptedSocketFailsWhenNotConnectedIn10sAndNotifiesOnce() throws Exception {
		BluetoothSocket sa = Shadow.newInstanceOf(BluetoothSocket.class);
		sa.connect();
		List<String> ea = new Vector<>(), eb = new Vector<>();
		MgBluetoothSocketConnection ca = new MgBluetoothSocketConnection(new MgBluetoothSocket(sa));
		new MgBluetoothSocketConnection(new MgBluetoothSocket(Shadow.newInstanceOf(BluetoothSocket.class)))
				.connectWithSettingDelegate(rec(Connection.ConnectionDelegate.class, eb));
		await(() -> !sa.isConnected());
		Connection.ConnectionDelegate d = rec(Connection.ConnectionDelegate.class, ea);
		ca.connectWithSettingDelegate(d);
		ca.connectWithSettingDelegate(d);
		await(() -> ea.size() > 0);
		Thread.sleep(500);
		assertEquals("[onConnectionAttemptFailed]", ea.toString());
		assertEquals("[]", eb.toString());
	}
}
