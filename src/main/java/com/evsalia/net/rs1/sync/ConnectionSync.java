/*
 * Wraps a Connection so several threads can use it: it becomes the connection's delegate, copies
 * each received packet into a pooled buffer and queues it, and a consumer polls the queue in
 * arrival order with receivePacket. A fair ReentrantLock guards the termination flag, the
 * connect-once flag and the queue, and it is taken by connect, close, sendPacket, receivePacket
 * and the delegate callbacks. Call connect once, then send and poll; packets that are handed out
 * can go back through reuseSharedPacket so their buffers are reused.
 */
package com.evsalia.net.rs1.sync;

import com.evsalia.net.rs1.Connection;
import com.evsalia.net.rs1.SharedPacket;

import java.util.ArrayList;
import java.util.Stack;
import java.util.concurrent.locks.ReentrantLock;

/** This class make Connection synchronized, so that it can be used safely between threads.
 */
public class ConnectionSync implements Connection.ConnectionDelegate {
	/**
	 * Reentrant, so a thread holding the user lock can still call connect, sendPacket or
	 * receivePacket; fair, so waiting threads get it in arrival order.
	 */
	private final ReentrantLock lock = new ReentrantLock(true);
	private boolean _terminated = false;
	private boolean _performedConnection = false;
	/**
	 * Spare packets for incoming data; starts with five 128-byte packets.
	 */
	private final Stack<SharedPacket> _packetsPool = new Stack<>();
	private final ArrayList<SharedPacket> _packets = new ArrayList<SharedPacket>();

	private final Connection _connection;
	
	private byte[] _sharedBytes = new byte[256];
	
	private boolean _userLocked = false;

	public ConnectionSync(Connection connection) {
		_connection = connection;

        // fill the pool with new packets
        for(int i = 0; i < 5; i++) {
            _packetsPool.push(new SharedPacket(128));
        }
	}

    /**
     * The pool is guarded by this object's monitor, not by the lock. With an empty pool the new
     * buffer is at least 128 bytes (size 50 gives 128, size 300 gives 300); a pooled packet keeps
     * its buffer unless it is shorter than size, in which case it gets exactly size bytes.
     */
    private synchronized SharedPacket getSharedPacket(int size) {
        SharedPacket sp;
        if (_packetsPool.empty()) {
            int max = 128;
            if (size > max) {
                max = Math.max(size, max);
            }
            sp = new SharedPacket(max);
        }
        else {
            sp = _packetsPool.pop();
            if (sp.bytes.length < size) {
                sp.bytes = new byte[size];
            }
        }
        return sp;
    }

    public synchronized void reuseSharedPacket(SharedPacket sp) {
        _packetsPool.push(sp);
    }
	
	/**
	 * Only the first call connects, and later calls do nothing, even after close; setting this
	 * object as delegate is what routes packets and termination into it.
	 */
	public void connect() {
		lock.lock();
		try {
			if (_performedConnection == false) {
				_performedConnection = true;
				_connection.connectWithSettingDelegate(this);
			}
		} finally {
            lock.unlock();
        }
	}
	
	/**
	 * The underlying close runs at most once, and the terminated flag makes later sends no-ops.
	 */
	public void close() {
		lock.lock();
		try {
			if (!_terminated) {
				_connection.close();
			}
			_terminated = true;
		} finally {
            lock.unlock();
        }
	}

	protected void finalize() throws Throwable {
		super.finalize();
		close();
	}
	
	/**
	 * Returns a shared array which is at least the given length long,
	 * to be used for building a packet before sending it.
	 */
	public byte[] getSharedBytesArrayForSendPacket(int maxNeededLength) {
		// Grows to exactly the requested length and never shrinks: starting at 256, a request for
		// 300 makes a 300-byte array, and a later request for 100 returns that same array.
		if (maxNeededLength > _sharedBytes.length) {
			_sharedBytes = new byte[maxNeededLength];
		}
		return _sharedBytes;
	}
	
	/**
	 * Sends made after termination or a failed attempt are silently dropped.
	 */
	public void sendPacket(byte[] packet, int length) {
		lock.lock();
		if (!_terminated)
			_connection.sendPacket(packet, length);
		lock.unlock();
	}
	
	/**
	 * Returns the oldest queued packet, or null when none is waiting; remove(0) keeps FIFO order.
	 */
	public SharedPacket receivePacket() {
		SharedPacket sp = null;

		lock.lock();
		if (_packets.size() > 0)
			sp = _packets.remove(0);
        lock.unlock();
		
		return sp;
	}
	
	public boolean isTerminated() {
		return _terminated;
	}
	
	/**
	 * Each acquire adds one hold to the reentrant lock and each release removes one, so a repeated
	 * acquire only prints a warning but then needs its own release.
	 */
	public void acquireUserLock() {
		lock.lock();
		if (_userLocked)
			System.out.println("Lock shouldn't be acquired multiple times.");
		this._userLocked = true;
	}
	
	public void releaseUserLock() {
		_userLocked = false;
		lock.unlock();
	}

	@Override
	public void onConnectionAttemptFailed(Connection connection) {
		// Packets already queued stay readable after either failure or termination.
		lock.lock();
		_terminated = true;
		lock.unlock();
	}

	@Override
	public void onConnectionTerminated(Connection connection) {
		lock.lock();
		_terminated = true;
        lock.unlock();
	}

	@Override
	public void onConnectionReceivedPacket(Connection connection, byte[] packet, int length) {
		// Only the first length bytes are copied into a buffer that may be longer, so length is
		// stored with the packet.
		lock.lock();
        SharedPacket sp = getSharedPacket(length);
        System.arraycopy(packet, 0, sp.bytes, 0, length);
        sp.length = length;
		_packets.add(sp);
        lock.unlock();
	}
}
