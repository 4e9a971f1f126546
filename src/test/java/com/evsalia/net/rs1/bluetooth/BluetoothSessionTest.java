package com.evsalia.net.rs1.bluetooth;

import static android.bluetooth.BluetoothAdapter.*;
import static android.bluetooth.BluetoothDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.bluetooth.*;
import android.content.*;
import android.net.wifi.WifiManager;
import com.evsalia.net.rs1.*;
import com.evsalia.net.rs1.sync.*;
import com.evsalia.wild.MainActivity;
import java.io.*;
import java.lang.reflect.*;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.annotation.*;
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

	static final String P = "$BT;00:11:22:33:44:01;P", Q = "$BT;00:11:22:33:44:02;Q";

	static void put(ShadowBluetoothSocket s, String m) throws IOException {
		new PacketWriter().writePacket(s.getInputStreamFeeder(), m.getBytes(), m.length());
	}

	static String get(ShadowBluetoothSocket s) throws IOException {
		return str(new SharedPacketReader().readPacket(s.getOutputStreamSink()));
	}

	static String str(SharedPacket p) {
		return new String(p.bytes, 0, p.length);
	}

	static void await(BooleanSupplier c) throws Exception {
		for (int i = 0; !c.getAsBoolean(); i++) {
			assertTrue(i < 400);
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}

	static <T> T rec(Class<T> c, List<String> l) {
		return (T) Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[] {c}, (o, m, a) -> l.add(m.getName()));
	}

	static BluetoothDevice dev(String id, int bond) {
		var d = getDefaultAdapter().getRemoteDevice(id.substring(4, 21));
		shadowOf(d).setName(id.substring(22));
		shadowOf(d).setBondState(bond);
		return d;
	}

	// a discovery cycle; returns the actions
	static String cycle(Activity a, SyncPeerMatcher m, BluetoothDevice... found) throws Exception {
		await(getDefaultAdapter()::isDiscovering);
		for (BluetoothDevice d : found)
			a.sendBroadcast(new Intent(ACTION_FOUND).putExtra(EXTRA_DEVICE, d));
		a.sendBroadcast(new Intent(ACTION_DISCOVERY_FINISHED));
		ShadowLooper.idleMainLooper();
		getDefaultAdapter().cancelDiscovery();
		String s = "";
		for (var e : m.receiveAvailabilityActions())
			s += e.action + " " + e.serviceID + ",";
		return s;
	}

	@Test
	public void discoversPeersAndConnectsBothWaysOverRfcomm() throws Exception {
		shadowOf(getDefaultAdapter()).setEnabled(true);
		var a = Robolectric.buildActivity(MainActivity.class).setup().get();
		a.getSystemService(WifiManager.class).setWifiEnabled(false);

		SyncPeerMatcher.prepare(a);
		var r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(65536, r.requestCode);
		assertEquals(ACTION_REQUEST_DISCOVERABLE, r.intent.getAction());
		var go = BluetoothEnabler.class.getDeclaredField("mayGo");
		go.setAccessible(true);
		go.set(BluetoothEnabler.get(), false);
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null); // reaches the enabler
		assertTrue(go.getBoolean(BluetoothEnabler.get()));

		var m = new SyncPeerMatcher(a, "sess", "me");
		ShadowLooper.idleMainLooper(1000);
		BluetoothDevice p = dev(P, BOND_BONDED), q = dev(Q, BOND_NONE);
		assertEquals("added " + P + ",added " + Q + ",", cycle(a, m, p, q));
		assertEquals("removed " + Q + ",", cycle(a, m, p));

		var srv = shadowOf(Adapter.srv);
		var bad = srv.deviceConnected(q);
		put(shadowOf(bad), "Q");
		put(shadowOf(bad), "other");
		await(() -> !bad.isConnected());
		var in = shadowOf(srv.deviceConnected(p));
		put(in, "P");
		assertEquals("me", get(in));
		put(in, "sess");
		put(in, "hi");
		var rq = new ArrayList<SyncPeerMatcher.ConnectionRequestEntry>();
		await(() -> Collections.addAll(rq, m.receiveConnectionRequests()));
		assertEquals(P, rq.get(0).serviceID);
		var cs = rq.get(0).connection;
		cs.connect();
		var got = new SharedPacket[1];
		await(() -> (got[0] = cs.receivePacket()) != null);
		assertEquals("hi", str(got[0]));
		cs.sendPacket("yo".getBytes(), 2);
		assertEquals("yo", get(in));

		var out = m.createConnectionToServiceWithID(P);
		Sock.last = null;
		new Thread(out::connect).start();
		await(() -> Sock.last != null);
		var s = Sock.last;
		assertEquals("me", get(s));
		put(s, "P");
		assertEquals("sess", get(s));
		out.sendPacket("ok".getBytes(), 2);
		assertEquals("ok", get(s));
		m.close();
	}

	@Test
	public void pairingEnablerAndAcceptedSocketRules() throws Exception {
		var ev = new Vector<String>();
		var pm = new PairingMonitor(rec(PairingMonitor.EventsListener.class, ev));
		var d = dev(P, BOND_NONE);
		for (int b : new int[] {BOND_NONE, BOND_NONE, BOND_BONDED, BOND_BONDED, BOND_BONDING}) {
			shadowOf(d).setBondState(b);
			pm.handleFoundDevice(d);
		}
		assertEquals("[onAddedNotPaired, onRemovedNotPaired, onAddedPaired, onRemovedPaired, onAddedNotPaired]", ev.toString());

		var act = Robolectric.buildActivity(Activity.class).get();
		var a = shadowOf(act);
		var e = new BluetoothEnabler();
		e.prepareAndTryAskingForBluetooth(act, 7);
		e.tryAskingForBluetooth();
		assertEquals(7, a.getNextStartedActivityForResult().requestCode);
		assertNull(a.getNextStartedActivityForResult());
		new BluetoothEnabler().prepareAndTryAskingForBluetooth(act.getApplication(), 7);
		assertEquals(-1, a.getNextStartedActivityForResult().requestCode); // no request code
		shadowOf(getDefaultAdapter()).setScanMode(SCAN_MODE_CONNECTABLE_DISCOVERABLE);
		new BluetoothEnabler().prepareAndTryAskingForBluetooth(act, 7);
		assertNull(a.getNextStartedActivityForResult());

		// accepted sockets: fail if not claimed in 10 s
		var sa = d.createRfcommSocketToServiceRecord(null);
		sa.connect();
		List<String> ea = new Vector<>(), eb = new Vector<>();
		var ca = new MgBluetoothSocketConnection(new MgBluetoothSocket(sa));
		new MgBluetoothSocketConnection(new MgBluetoothSocket(d.createRfcommSocketToServiceRecord(null)))
				.connectWithSettingDelegate(rec(Connection.ConnectionDelegate.class, eb));
		await(() -> !sa.isConnected());
		var cd = rec(Connection.ConnectionDelegate.class, ea);
		ca.connectWithSettingDelegate(cd);
		ca.connectWithSettingDelegate(cd); // no second notice
		await(() -> ea.size() > 0);
		Thread.sleep(500);
		assertEquals("[onConnectionAttemptFailed]", ea.toString());
		assertEquals("[]", eb.toString());
	}
}
