/*
 * Listens for Bluetooth RFCOMM connections on a fixed channel and runs a short handshake on each
 * accepted socket before handing the peer to a Listener. A server socket shared by the whole
 * process comes from sGet, which closes any earlier one first. Two listening threads are created,
 * but only the first gets a real socket. An IntroThread reads the peer's name packet within 5
 * seconds for each accepted socket. reportConnection then sends our user ID, reads the peer's
 * session ID and notifies the listener only when the IDs match.
 */
package com.evsalia.net.rs1.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.evsalia.net.rs1.SharedPacket;
import com.evsalia.net.rs1.SharedPacketReader;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

public class MgBluetoothSocketServer {

	/**
	 * Passed to the hidden listenUsingRfcommOn method in sGet.
	 */
	public static final int CHANNEL = 6;

	private static final String TAG = MgBluetoothSocketServer.class.getSimpleName();

	public static interface Listener {
		void onConnection(MgBluetoothSocketConnection connection, String remoteName);
		void onFail();
	}

	/**
	 * Shared by every instance, so building a second server closes the first server's socket. Its
	 * blocked accept then throws, and that server reports onFail.
	 */
	private static BluetoothServerSocket sServ = null;

	private static synchronized void closeServSocket(BluetoothServerSocket serverSocket) throws IOException {
		serverSocket.close();
	}
	
	/**
	 * Returns null on any failure, including a missing adapter or method, because every Throwable
	 * is caught.
	 */
	private static synchronized BluetoothServerSocket sGet() {
		if (sServ != null) {
			try {
				closeServSocket(sServ);
				sServ = null;
			}
			catch (Throwable e) {
			}
		}
		try {
			Log.d(TAG, "getting sServ");
			// hidden adapter API that listens on a fixed RFCOMM channel
			Method m=BluetoothAdapter.getDefaultAdapter().getClass().getDeclaredMethod("listenUsingRfcommOn", new Class[] { Integer.TYPE} );
			sServ = (BluetoothServerSocket) m.invoke(BluetoothAdapter.getDefaultAdapter(), CHANNEL);
		}
		catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
		Log.d(TAG, "got sServ");
		return sServ;
	}

    private boolean _terminated = false;
	private final Listener _listener;
    private final ServerListeningThread sltSDP, sltChannel;
    private final String mySessionID, myUserID;
	
	private class IntroThread extends Thread {
		private final BluetoothSocket socket;
        private volatile boolean claimed = false;

		public IntroThread(BluetoothSocket socket) {
			this.socket = socket;
		}
		
		@Override
		public void run() {
			InputStream input;
			try {
				input = socket.getInputStream();
			} 
			catch (IOException e) {
				e.printStackTrace();
				return;
			}

            // Watchdog that claims failure after 5000 ms and closes the socket. The blocked read
            // then throws, and its own claim(false) loses.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    claim(false);
                }
            }, 5000);

            SharedPacketReader spr = new SharedPacketReader();
            String name;
            try {
                SharedPacket pack = spr.readPacket(input);
                // Decodes the first pack.length bytes with the platform default charset.
                name = new String(pack.bytes, 0, pack.length);
            }
            catch (IOException fail) {
                claim(false);
                return;
            }
            finally {
                // Cancelled on both paths so the timer's thread ends.
                timer.cancel();
            }

            // If the timer claimed first, the socket is already closed and the name is dropped
            // even though the read succeeded.
            if (claim(true)) {
                reportConnection(socket, input, name);
            }
        }

        /**
         * The first caller wins and later calls return false. A losing read never touches the
         * socket, and a winning timeout or failed read closes it.
         */
        private synchronized boolean claim(boolean success) {
            if (claimed) {
                return false;
            }
            claimed = true;
            if (!success) {
                try { socket.close(); } catch (IOException e) {}
            }
            return true;
        }
	}
	private class ServerListeningThread extends Thread {

        public volatile boolean working = true;

		public final BluetoothServerSocket serverSocket;

        private final Object closingLock = new Object();

        private boolean closed = false;

        public ServerListeningThread(BluetoothServerSocket serverSocket) {
            this.serverSocket = serverSocket;
        }

		@Override
		public synchronized void run() {

            if (serverSocket == null) {
                working = false;
                return;
            }

			try {
				while (!_terminated) {
					  new IntroThread(serverSocket.accept()).start();
				}
			}
			catch (IOException e) {
                // close() also makes accept throw, but by then _terminated is set and
                // reportServerFail does nothing.
                working = false;
				reportServerFail(this);
			}
		}

        /**
         * Runs at most once per thread under closingLock, and any error is swallowed.
         */
        public void close() {
            working = false;
            try {
                synchronized (closingLock) {
                    if (!closed) {
                        closed = true;
                        if (serverSocket != null) {
                            Log.d(TAG, "closing");
                            closeServSocket(serverSocket);
                        }
                    }
                }
            } catch (Throwable e) {}
        }
	}
	
	public MgBluetoothSocketServer(String sessionID, String userID, Listener listener) throws Exception {
        mySessionID = sessionID;
        myUserID = userID;
		_listener = listener;

        // sltChannel gets null, so its run ends at once with working false. The exception below
        // therefore fires exactly when sGet fails.
        sltSDP = new ServerListeningThread(sGet());
        sltChannel = new ServerListeningThread(null);

        if (sltSDP.serverSocket == null && sltChannel.serverSocket == null)
            throw new Exception("Cannot start bluetooth server");

        sltSDP.start();
        sltChannel.start();
	}
	
	/**
	 * _terminated is set before the sockets close, so the accept loops and pending handshakes see
	 * the shutdown.
	 */
	public synchronized void close() {
		if (!_terminated) {
			_terminated = true;

            try { sltSDP.close(); } catch (Throwable e) {}
            try { sltChannel.close(); } catch (Throwable e) {}
		}
	}

	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}
	
	/**
	 * onFail fires at most once, because close() sets _terminated. Since sltChannel never works, a
	 * failure of sltSDP alone is enough.
	 */
	private synchronized void reportServerFail(ServerListeningThread thread) {
		if (!_terminated) {
            if (!sltSDP.working && !sltChannel.working) {
                close();
                if (_listener != null)
                    _listener.onFail();
            }
        }
	}

	/**
	 * The handshake runs outside this monitor, so a peer that never answers holds up neither close()
	 * nor other handshakes; only the listener call is serialized. A session ID mismatch, a failed
	 * handshake or a closed server closes the socket without notifying anyone.
	 */
	private void reportConnection(BluetoothSocket socket, InputStream input, String connectingUserName) {
		if (!_terminated && _listener != null) {
			MgBluetoothSocket mgs;
			try {
				mgs = new MgBluetoothSocket(socket);
                mgs.setConnectedUserName(connectingUserName);

                // Order matters: our user ID goes out first, and the peer must answer with the
                // same session ID.
                mgs.writeStringPacket(myUserID);
                String otherSessionID = mgs.readStringPacket();
                if (!otherSessionID.equals(mySessionID)) {
                    mgs.close();
                    return;
                }
			}
			catch (IOException e) {
				e.printStackTrace();
				try { socket.close(); } catch (IOException closing) {}
				return;
			}

            synchronized (this) {
                if (!_terminated) {
                    // The listener gets a name composed from the remote device. The name packet
                    // only goes to setConnectedUserName.
                    _listener.onConnection(new MgBluetoothSocketConnection(mgs), BluetoothLocalService.composeUserName(socket.getRemoteDevice()));
                    return;
                }
            }
		}
		// Reached when the server is closed or there is no listener.
		try { socket.close(); } catch (IOException e) {}
	}
}
