/*
 * Runs the Bluetooth parts under Robolectric with two custom shadows: RfcommAdapter hands out a
 * shadow server socket the test can drive, and LastConnectedSocket remembers the latest client
 * socket. The helpers let a test act as the remote device, writing framed packets into a socket's
 * input and reading what the code wrote to its output, and they drive discovery by sending the
 * adapter's broadcasts. One test runs discovery and both handshake directions end to end. The
 * other checks the pairing monitor, the discoverability request and connection timeouts.
 */
package com.evsalia.net.rs1.bluetooth;

import static android.bluetooth.BluetoothAdapter.*;
import static android.bluetooth.BluetoothDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.evsalia.net.rs1.Connection;
import com.evsalia.net.rs1.PacketWriter;
import com.evsalia.net.rs1.SharedPacket;
import com.evsalia.net.rs1.SharedPacketReader;
import com.evsalia.net.rs1.sync.ConnectionSync;
import com.evsalia.net.rs1.sync.SyncPeerMatcher;
import com.evsalia.wild.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BluetoothSessionTest.RfcommAdapter.class, BluetoothSessionTest.LastConnectedSocket.class})
public class BluetoothSessionTest {
	/** Robolectric has no hidden listenUsingRfcommOn; this one listens on a shadow server socket. */
	@Implements(BluetoothAdapter.class)
	public static class RfcommAdapter extends ShadowBluetoothAdapter {
		/**
		 * The last server socket the code opened; the test connects devices to it with
		 * deviceConnected.
		 */
		static BluetoothServerSocket server;

		@Implementation
		protected BluetoothServerSocket listenUsingRfcommOn(int channel) {
			return server = ShadowBluetoothServerSocket.newInstance(BluetoothSocket.TYPE_RFCOMM, true, true, channel);
		}
	}

	/** Keeps the socket that connected last, so the test can play the peer of a client socket. */
	@Implements(BluetoothSocket.class)
	public static class LastConnectedSocket extends ShadowBluetoothSocket {
		/**
		 * Volatile because connect runs on a separate thread while the test polls this field from
		 * its own thread.
		 */
		static volatile LastConnectedSocket last;

		@Implementation
		protected void connect() throws IOException {
			super.connect();
			last = this;
		}
	}

	static final String BONDED = "$BT;00:11:22:33:44:01;P", NOT_BONDED = "$BT;00:11:22:33:44:02;Q";

	static void send(ShadowBluetoothSocket peer, String message) throws IOException {
		// Writes into the socket's input feeder, so the code under test reads the packet as if the
		// remote device had sent it. message.length() equals the byte count for these ASCII texts.
		new PacketWriter().writePacket(peer.getInputStreamFeeder(), message.getBytes(), message.length());
	}

	static String receive(ShadowBluetoothSocket peer) throws IOException {
		// Reads one framed packet from what the code under test wrote to the socket.
		return text(new SharedPacketReader().readPacket(peer.getOutputStreamSink()));
	}

	static String text(SharedPacket packet) {
		return new String(packet.bytes, 0, packet.length);
	}

	static void await(BooleanSupplier condition) throws Exception {
		// Polls up to 400 times at 50 ms, about 20 s in all, idling the main looper each time so
		// posted work and broadcasts run.
		for (int i = 0; !condition.getAsBoolean(); i++) {
			assertTrue(i < 400);
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}

	/** The number of live threads whose names start with the prefix. */
	public static long threadsNamed(String prefix) {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith(prefix)).count();
	}

	/** An implementation of the interface that records the names of the methods called. */
	@SuppressWarnings("unchecked")
	public static <T> T recorder(Class<T> type, List<String> calls) {
		// Arguments are ignored, so only which methods were called, and in what order, is
		// recorded.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
				(proxy, method, args) -> calls.add(method.getName()));
	}

	/** The device of a service ID "$BT;mac;name". */
	static BluetoothDevice device(String serviceID, int bondState) {
		// The prefix "$BT;" is 4 characters and a MAC is 17, so for BONDED this takes
		// "00:11:22:33:44:01", and the name after the next ';' is "P".
		BluetoothDevice device = getDefaultAdapter().getRemoteDevice(serviceID.substring(4, 21));
		shadowOf(device).setName(serviceID.substring(22));
		shadowOf(device).setBondState(bondState);
		return device;
	}

	/** Plays one discovery cycle that finds the devices; returns the availability actions. */
	static String discoveryCycle(Activity activity, SyncPeerMatcher matcher, BluetoothDevice... found) throws Exception {
		// Waits until the code under test has started discovery, so the broadcasts arrive during
		// an active cycle.
		await(getDefaultAdapter()::isDiscovering);
		for (BluetoothDevice device : found)
			activity.sendBroadcast(new Intent(ACTION_FOUND).putExtra(EXTRA_DEVICE, device));
		activity.sendBroadcast(new Intent(ACTION_DISCOVERY_FINISHED));
		// Runs the receivers for the broadcasts just sent before the actions are collected.
		ShadowLooper.idleMainLooper();
		// Ending discovery here makes the next cycle's wait see a fresh start by the code under
		// test.
		getDefaultAdapter().cancelDiscovery();
		String actions = "";
		// Each entry becomes "action serviceID,", for example "added $BT;00:11:22:33:44:01;P,".
		for (SyncPeerMatcher.AvailabilityEntry entry : matcher.receiveAvailabilityActions())
			actions += entry.action + " " + entry.serviceID + ",";
		return actions;
	}

	@Test
	public void discoversPeersAndConnectsBothWaysOverRfcomm() throws Exception {
		shadowOf(getDefaultAdapter()).setEnabled(true);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.getSystemService(WifiManager.class).setWifiEnabled(false);

		SyncPeerMatcher.prepare(activity);
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		// prepare must ask to make the device discoverable, with request code 65536.
		assertEquals(65536, request.requestCode);
		assertEquals(ACTION_REQUEST_DISCOVERABLE, request.intent.getAction());
		Field mayGo = BluetoothEnabler.class.getDeclaredField("mayGo");
		mayGo.setAccessible(true);
		// Clearing mayGo first shows that delivering RESULT_OK is what sets it back to true.
		mayGo.set(BluetoothEnabler.get(), false);
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertTrue(mayGo.getBoolean(BluetoothEnabler.get()));

		SyncPeerMatcher matcher = new SyncPeerMatcher(activity, "sess", "me");
		// Advances the main looper by 1000 ms so the matcher's start-up work runs before the first
		// cycle.
		ShadowLooper.idleMainLooper(1000);
		BluetoothDevice bonded = device(BONDED, BOND_BONDED), notBonded = device(NOT_BONDED, BOND_NONE);
		assertEquals("added " + BONDED + ",added " + NOT_BONDED + ",", discoveryCycle(activity, matcher, bonded, notBonded));
		// The bonded device stays listed even though the second cycle doesn't find it; only the
		// unbonded one is removed.
		assertEquals("removed " + NOT_BONDED + ",", discoveryCycle(activity, matcher, bonded));

		ShadowBluetoothServerSocket server = shadowOf(RfcommAdapter.server);
		// A peer that sends its name and never its session ID holds up no other handshake.
		ShadowBluetoothSocket silent = shadowOf(server.deviceConnected(notBonded));
		// The remote side sends its name first and gets the local name "me" back; its next packet
		// would be the session ID.
		send(silent, "Q");
		assertEquals("me", receive(silent));
		BluetoothSocket wrongSession = server.deviceConnected(notBonded);
		send(shadowOf(wrongSession), "Q");
		send(shadowOf(wrongSession), "other");
		// A session ID other than "sess" must make the code close the socket.
		await(() -> !wrongSession.isConnected());
		ShadowBluetoothSocket incoming = shadowOf(server.deviceConnected(bonded));
		send(incoming, "P");
		assertEquals("me", receive(incoming));
		// The matching session ID completes the handshake, and "hi" is the first data packet,
		// which must reach the accepted connection.
		send(incoming, "sess");
		send(incoming, "hi");
		List<SyncPeerMatcher.ConnectionRequestEntry> requests = new ArrayList<>();
		// Collects everything receiveConnectionRequests returns until some entry arrives. Exactly
		// one request is expected, from the bonded device, and none from the silent peer.
		await(() -> Collections.addAll(requests, matcher.receiveConnectionRequests()));
		assertEquals(1, requests.size());
		assertEquals(BONDED, requests.get(0).serviceID);
		ConnectionSync accepted = requests.get(0).connection;
		accepted.connect();
		SharedPacket[] received = new SharedPacket[1];
		await(() -> (received[0] = accepted.receivePacket()) != null);
		assertEquals("hi", text(received[0]));
		accepted.sendPacket("yo".getBytes(), 2);
		assertEquals("yo", receive(incoming));

		ConnectionSync outgoing = matcher.createConnectionToServiceWithID(BONDED);
		// Cleared so the wait below sees only the socket that this connect opens.
		LastConnectedSocket.last = null;
		// connect blocks on the handshake, so it runs on its own thread while this thread plays
		// the remote device.
		new Thread(outgoing::connect).start();
		await(() -> LastConnectedSocket.last != null);
		LastConnectedSocket peer = LastConnectedSocket.last;
		// The outgoing handshake runs in the other order: the code sends "me" first, waits for the
		// remote name, then sends the session ID.
		assertEquals("me", receive(peer));
		send(peer, "P");
		assertEquals("sess", receive(peer));
		outgoing.sendPacket("ok".getBytes(), 2);
		assertEquals("ok", receive(peer));
		matcher.close();
	}

	@Test
	public void pairingEnablerAndAcceptedSocketRules() throws Exception {
		List<String> events = new Vector<>();
		PairingMonitor monitor = new PairingMonitor(recorder(PairingMonitor.EventsListener.class, events));
		BluetoothDevice device = device(BONDED, BOND_NONE);
		// Reports with bond states NONE, NONE, BONDED, BONDED and BONDING must give the event
		// sequence asserted below, in which BONDING counts as not paired.
		for (int bondState : new int[] {BOND_NONE, BOND_NONE, BOND_BONDED, BOND_BONDED, BOND_BONDING}) {
			shadowOf(device).setBondState(bondState);
			monitor.handleFoundDevice(device);
		}
		assertEquals("[onAddedNotPaired, onRemovedNotPaired, onAddedPaired, onRemovedPaired, onAddedNotPaired]", events.toString());

		Activity activity = Robolectric.buildActivity(Activity.class).get();
		ShadowActivity started = shadowOf(activity);
		BluetoothEnabler enabler = new BluetoothEnabler();
		enabler.prepareAndTryAskingForBluetooth(activity, 7);
		// A second ask after the first must not start another request.
		enabler.tryAskingForBluetooth();
		assertEquals(7, started.getNextStartedActivityForResult().requestCode);
		assertNull(started.getNextStartedActivityForResult());
		// Asked through the application instead of the activity, the recorded request code is -1
		// rather than 7.
		new BluetoothEnabler().prepareAndTryAskingForBluetooth(activity.getApplication(), 7);
		assertEquals(-1, started.getNextStartedActivityForResult().requestCode);
		// Once the adapter is already connectable and discoverable, no request is started.
		shadowOf(getDefaultAdapter()).setScanMode(SCAN_MODE_CONNECTABLE_DISCOVERABLE);
		new BluetoothEnabler().prepareAndTryAskingForBluetooth(activity, 7);
		assertNull(started.getNextStartedActivityForResult());

		// An accepted socket that is not connected within 10 s fails, with one notice.
		BluetoothSocket late = device.createRfcommSocketToServiceRecord(null);
		// late is connected, and the await below expects it closed before its connection's
		// connectWithSettingDelegate is ever called.
		late.connect();
		List<String> lateEvents = new Vector<>(), inTimeEvents = new Vector<>();
		MgBluetoothSocketConnection lateConnection = new MgBluetoothSocketConnection(new MgBluetoothSocket(late));
		// This connection is started at once and must record no events, as checked at the end.
		new MgBluetoothSocketConnection(new MgBluetoothSocket(device.createRfcommSocketToServiceRecord(null)))
				.connectWithSettingDelegate(recorder(Connection.ConnectionDelegate.class, inTimeEvents));
		await(() -> !late.isConnected());
		// A connection closed before it connects closes the socket that connecting opens.
		BluetoothSocket openedAfterClose = Shadow.newInstanceOf(BluetoothSocket.class);
		MgBluetoothSocketConnection closedFirst = new MgBluetoothSocketConnection(() -> {
			openedAfterClose.connect();
			return new MgBluetoothSocket(openedAfterClose);
		});
		closedFirst.close();
		closedFirst.connectWithSettingDelegate(recorder(Connection.ConnectionDelegate.class, new Vector<>()));
		assertFalse(openedAfterClose.isConnected());
		// A connect that fails ends the connection's timer thread.
		long timers = threadsNamed("btinitialtimer");
		new MgBluetoothSocketConnection(() -> { throw new IOException("unreachable"); })
				.connectWithSettingDelegate(recorder(Connection.ConnectionDelegate.class, new Vector<>()));
		// The count is compared with <= because other threads with that name may also end
		// meanwhile.
		await(() -> threadsNamed("btinitialtimer") <= timers);
		Connection.ConnectionDelegate delegate = recorder(Connection.ConnectionDelegate.class, lateEvents);
		lateConnection.connectWithSettingDelegate(delegate);
		// Calling connect twice on the timed-out connection must still yield a single failure
		// notice.
		lateConnection.connectWithSettingDelegate(delegate);
		await(() -> lateEvents.size() > 0);
		// The extra wait gives any second notice time to arrive before the list is compared.
		Thread.sleep(500);
		assertEquals("[onConnectionAttemptFailed]", lateEvents.toString());
		assertEquals("[]", inTimeEvents.toString());
	}
}
