/*
 * Adapts an MgBluetoothSocket to the Connection interface in two modes. It either wraps a socket
 * that is already open, which fails after 10 seconds unless connectWithSettingDelegate runs, or
 * opens one lazily through a Callable when connectWithSettingDelegate is called. After a
 * successful connect, a ReadingThread passes packets to the delegate until the connection is
 * terminated. closeWithNotification turns an error into at most one delegate callback, chosen by
 * the reason.
 */
package com.evsalia.net.rs1.bluetooth;

import com.evsalia.net.rs1.Connection;
import com.evsalia.net.rs1.ReadingThread;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

public class MgBluetoothSocketConnection implements Connection {

	private static final int REASON_ATTEMPT_FAILED = 1;
	private static final int REASON_TERMINATED = 2;

	private final Callable<MgBluetoothSocket> _callable; // null for an already opened socket
	private ConnectionDelegate _delegate;
	private MgBluetoothSocket _socket = null;
	/**
	 * Once true, sends are dropped, the reading thread stops and close does nothing more.
	 */
	private boolean _terminated = false;
	/**
	 * Set only once a delegate is present to receive the close callback.
	 */
	private boolean _notifiedClose = false;
	
	/**
	 * Set before the Callable runs, so a second connect fails with "Already inited." even if the
	 * first one threw.
	 */
	private volatile boolean _inited = false;
	private final Timer _initialTimer = new Timer("btinitialtimer");

	public MgBluetoothSocketConnection(MgBluetoothSocket sock) {
		_callable = null;
		_socket = sock;
		
		// fail the connection if it is not initialized in time
		_initialTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				synchronized (MgBluetoothSocketConnection.this) {
					if (!_inited) { // we failed initial
						closeWithNotification(REASON_ATTEMPT_FAILED);
					}
				}
			}
		}, 10 * 1000);
	}

	public MgBluetoothSocketConnection(Callable<MgBluetoothSocket> callable) {
		_callable = callable;
	}
	
	private synchronized void initSocket() throws Exception {
		if (_inited)
			throw new IOException("Already inited.");
		_inited = true;
		if (_callable != null)
			_socket = _callable.call();
		else {
			// For a wrapped socket, initializing in time stops the 10 s failure timer.
			_initialTimer.cancel();
		}
	}

	@Override
	public synchronized void connectWithSettingDelegate(ConnectionDelegate delegate) {
		// A null delegate returns before any initialization, so a wrapped socket's timer keeps
		// running.
		if (delegate == null)
			return;
		
		try {
			initSocket(); // may block while connecting
		} catch (Exception e) {
			_terminated = true;
			e.printStackTrace();
		}

		_delegate = delegate;
		
		// Example: the 10 s timer fires first and closes the socket without notifying, because no
		// delegate is set yet. A later connect then reaches this branch with _terminated true and
		// reports onConnectionAttemptFailed.
		if (_terminated) { // initialization failed or closed before
			// close() returns early once terminated, so a socket opened after it and the timer
			// are released here.
			if (_socket != null)
				_socket.close();
			_initialTimer.cancel();
			// The callback runs on a new thread so the caller of connect returns without waiting
			// for the delegate.
			new Thread(new Runnable() { // not break the main thread
						@Override
						public void run() {
							closeWithNotification(REASON_ATTEMPT_FAILED);
						}
					}).start();
		} else { // starting reading
			new ReadingThread(_socket.getInput(),
					new ReadingThread.Delegate() {
						@Override
						public void onPacket(byte[] packet, int length) {
							ConnectionDelegate d = _delegate;
							if (d != null)
								d.onConnectionReceivedPacket(MgBluetoothSocketConnection.this, packet, length);
						}
						@Override
						public void onError() {
							closeWithNotification(REASON_TERMINATED);
						}
						@Override
						public boolean shouldCancel() {
							synchronized (MgBluetoothSocketConnection.this) {
								return _terminated;
							}
						}
					}).start();
		}
	}

	@Override
	public synchronized void sendPacket(byte[] packet, int length) {
		if (_terminated)
			return;
		try {
			if (_socket != null)
				_socket.writePacket(packet, length);
		} catch (IOException e) {
			closeWithNotification(REASON_TERMINATED);
		}
	}

	@Override
	public synchronized void close() {
		if (_terminated)
			return;
		_terminated = true;
		if (_socket != null)
			_socket.close();
		_initialTimer.cancel();
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		close();
	}
	
	private void closeWithNotification(int reason) {
		synchronized (this) {
			if (_notifiedClose)
				return;
			close();
			// With no delegate, the close is not marked as notified, so a later connect can still
			// deliver the failure callback once.
			_notifiedClose = _delegate != null;
		}
		ConnectionDelegate d = _delegate;
		if (d != null) {
			if (reason == REASON_ATTEMPT_FAILED)
				d.onConnectionAttemptFailed(this);
			else
				d.onConnectionTerminated(this);
			
		}
	}

}
