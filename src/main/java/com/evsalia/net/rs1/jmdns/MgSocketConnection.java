/*
 * Packet connection over a TCP socket, either outgoing to an address and port or wrapping an
 * already accepted socket with its streams. connectWithSettingDelegate opens the outgoing socket
 * if needed and sends the name as the first packet. It then starts a ReadingThread that forwards
 * packets to the delegate until _terminated is set. Failures reach the delegate once, through
 * closeWithNotification, as either an attempt failure or a termination.
 */
package com.evsalia.net.rs1.jmdns;

import com.evsalia.net.rs1.Connection;
import com.evsalia.net.rs1.PacketWriter;
import com.evsalia.net.rs1.ReadingThread;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class MgSocketConnection implements Connection {

	private static final int REASON_ATTEMPT_FAILED = 1;
	private static final int REASON_TERMINATED = 2;
	private ConnectionDelegate _delegate;
	private Socket _socket = null;
	private InputStream _inputStream;
	private OutputStream _outputStream;
	private final PacketWriter packetWriter = new PacketWriter();
	/**
	 * Once set it stays set, which stops sends and makes the reading thread cancel.
	 */
	private boolean _terminated = false;
	/**
	 * Guarantees at most one failure or termination callback.
	 */
	private boolean _notifiedClose = false;
	
	private boolean _inited = false;
	private InetAddress _addr = null;
	private int _port = 0;
	private String _nameForSend = null;
	
	public MgSocketConnection(InetAddress addr, int port, String nameForSend) {
		_addr = addr;
		_port = port;
		_nameForSend = nameForSend;
	}
	
	public MgSocketConnection(Socket sock, InputStream inp, OutputStream outp) {
		_socket = sock;
		_inputStream = inp;
		_outputStream = outp;
	}
	
	private synchronized void initSocket() throws IOException {
		// A second call throws, and connectWithSettingDelegate treats that as a failed attempt.
		if (_inited)
			throw new IOException("Already inited.");
		_inited = true;
		if (_socket == null) {
			_socket = new Socket(_addr, _port);
			_inputStream = _socket.getInputStream();
			_outputStream = _socket.getOutputStream();
			
			byte[] b = _nameForSend.getBytes();
			// If this send fails, _delegate is still null and no one is told. _terminated is set,
			// so the caller then closes the socket and reports an attempt failure.
			sendPacket(b, b.length);
		}
	}
	
	@Override
	public synchronized void connectWithSettingDelegate(ConnectionDelegate delegate) {
		// A null delegate does nothing, so no socket is opened.
		if (delegate != null) {
			
			try {
				initSocket();
			} 
			catch (IOException e) {
				_terminated = true;
			}

			_delegate = delegate;

			if (_terminated) {
				// close() returns early once terminated, so a socket opened after it is closed here.
				if (_socket != null) {
					try {
						_socket.close();
					}
					catch (IOException e) {
					}
				}

				// Notified on a new thread, because closeWithNotification needs the lock this
				// method still holds.
				new Thread(new Runnable() {
					@Override
					public void run() {
						closeWithNotification(REASON_ATTEMPT_FAILED);
					}
				}).start();
			}
			else {
				new ReadingThread(_inputStream, new ReadingThread.Delegate() {	
					@Override
					public void onPacket(byte[] packet, int length) {
						ConnectionDelegate d = _delegate;
						if (d != null)
							d.onConnectionReceivedPacket(MgSocketConnection.this, packet, length);
					}
					
					@Override
					public void onError() {
						closeWithNotification(REASON_TERMINATED);
					}
					
					@Override
					public boolean shouldCancel() {
						synchronized (MgSocketConnection.this) {
							return _terminated;
						}
					}
				}).start();
			}
		}
	}
	
	@Override
	public synchronized void sendPacket(byte[] packet, int length) {
		if (!_terminated) {
			try {
				if (_outputStream != null)
					packetWriter.writePacket(_outputStream, packet, length);
			} 
			catch (IOException e) {
				closeWithNotification(REASON_TERMINATED);
			}
		}
	}
	
	@Override
	public synchronized void close() {
		if (!_terminated) {
			_terminated = true;
			if (_socket != null) {
				try {
					_socket.close();
				} 
				catch (IOException e) {
				}
			}
		}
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
			// Set only when there is a delegate, so a failure before the delegate is known still
			// lets a later call notify.
			_notifiedClose = _delegate != null;
		}
		
		// The delegate is called outside the lock.
		ConnectionDelegate d = _delegate;
		if (d != null) {
			if (reason == REASON_ATTEMPT_FAILED)
				d.onConnectionAttemptFailed(this);
			else d.onConnectionTerminated(this);
		}
	}

}
