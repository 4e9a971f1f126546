/*
 * Owns the listening socket server and creates outgoing connections to remote devices by MAC
 * address. An outgoing connection is lazy: the Callable given to MgBluetoothSocketConnection opens
 * an RFCOMM socket on the server's fixed channel and runs the name and session handshake only when
 * it is invoked. Short status toasts are shown only when the context is a WildActivity.
 */
package com.evsalia.net.rs1.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.evsalia.wild.WildActivity;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

public class ConnectionsHandler {

	private static final String TAG = ConnectionsHandler.class.getSimpleName();

	private final WildActivity wildActivity;

	private final String mySessionID;
	private final String myName;
	private final BluetoothAdapter adapter;
	private final MgBluetoothSocketServer server;

	public ConnectionsHandler(String mySessionID, String myName,
			MgBluetoothSocketServer.Listener listenerForServer, Context context)
			throws Exception {
		// Left null for other contexts, which makes say do nothing.
		this.wildActivity = (context instanceof WildActivity) ? ((WildActivity) context)
				: null;
		this.mySessionID = mySessionID;
		this.myName = myName;
		this.adapter = BluetoothAdapter.getDefaultAdapter();
		// Opening the server may throw. The exception escapes the constructor so the caller can
		// abort startup.
		this.server = new MgBluetoothSocketServer(mySessionID, myName,
				listenerForServer);
	}

	

	public MgBluetoothSocketConnection createLazyConnector(final String mac) {
		// The device is resolved now, but nothing connects until the returned connection calls the
		// Callable.
		final BluetoothDevice device = adapter.getRemoteDevice(mac);

		return new MgBluetoothSocketConnection(
				new Callable<MgBluetoothSocket>() {
					@Override
					public MgBluetoothSocket call() throws Exception {
						BluetoothSocket sock = createConnection(device);
						try {
							MgBluetoothSocket mgs = new MgBluetoothSocket(sock);
							// The handshake sends our name, reads the peer's name, then sends our
							// session ID. A peer must mirror this order, or the packets are read
							// as the wrong fields.
							mgs.writeStringPacket(myName); // EXCHANGE
							mgs.setConnectedUserName(mgs.readStringPacket());
							Log.d(TAG, "connectedUserName: " + mgs.getConnectedUserName());
							mgs.writeStringPacket(mySessionID);
							return mgs;
						} catch (Exception e) {
							// a failed handshake closes the connected socket
							sock.close();
							throw e;
						}
					}
				});
	}

	public void closeAsync() {
		// close runs on a new thread so callers such as finalize do not wait for the server to
		// shut down.
		new Thread() {
			@Override
			public void run() {
				super.run();
				close();
			};
		}.start();
	}

	public void close() {
		try {
		// Every Throwable from closing the server is caught, so close never throws.
		if (server != null)
			server.close();
		} catch (Throwable t) {
			/* nothing */
		}
	}

	@Override
	protected void finalize() throws Throwable {
		closeAsync();
		super.finalize();
	}

	private void say(final String s) {
		if (wildActivity != null) {
			wildActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(wildActivity, s, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	private BluetoothSocket createConnection(BluetoothDevice device)
			throws Exception {
		say("Connecting...");
		try {
			// The server's fixed channel is used directly rather than looking up the service record
			// by UUID, so the listening side must be reachable on that channel.
			BluetoothSocket sock = reflection_createInsecureRfcommSocket(
					device, MgBluetoothSocketServer.CHANNEL);
			sock.connect();
			return sock;
		} catch (Exception e) {
			say("Failed to connect.");
			throw e;
		}
	}
	
	// opens an RFCOMM socket on a fixed channel through the hidden createRfcommSocket method
    private BluetoothSocket reflection_createInsecureRfcommSocket(BluetoothDevice device,  
            int port) throws Exception {  
        Method m = device.getClass().getMethod("createRfcommSocket", new Class[] { int.class });  
        return (BluetoothSocket)m.invoke(device, Integer.valueOf(port));  
    }


}
