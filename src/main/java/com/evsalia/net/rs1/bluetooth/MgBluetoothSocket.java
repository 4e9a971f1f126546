/*
 * Wraps a connected BluetoothSocket with packet-framed reads and writes through SharedPacketReader
 * and PacketWriter. It adds string helpers and holds the peer's user name recorded by the
 * handshake. The streams are fetched once at construction and reused for every packet.
 */
package com.evsalia.net.rs1.bluetooth;

import android.bluetooth.BluetoothSocket;

import com.evsalia.net.rs1.PacketWriter;
import com.evsalia.net.rs1.SharedPacket;
import com.evsalia.net.rs1.SharedPacketReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class MgBluetoothSocket {

	public static final UUID SERVICE_RECORD_UUID = UUID
			.fromString("1934ffe0-8a99-11e3-baa8-0800200c9a66");
	public static final String SDP_NAME = "wildcon";

	private String userName;
	private final BluetoothSocket _mySocket;
	private final SharedPacketReader _spr = new SharedPacketReader();
	private final PacketWriter _packetWriter = new PacketWriter();
	private final InputStream _input;
	private final OutputStream _output;

	/**
	 * getInputStream and getOutputStream may throw IOException, which the constructor passes on.
	 */
	public MgBluetoothSocket(BluetoothSocket socket) throws IOException {
		_mySocket = socket;
		_input = socket.getInputStream();
		_output = socket.getOutputStream();
	}

	/**
	 * Errors on close are printed and swallowed, so close can be called from finalize and from
	 * error paths.
	 */
	public synchronized void close() {
		try {
			_mySocket.close();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public SharedPacket readPacket() throws IOException {
		return _spr.readPacket(getInput());
	}

	public String readStringPacket() throws IOException {
		SharedPacket p = readPacket();
		// Only the first length bytes are decoded, using the platform default charset that
		// writeStringPacket also uses, so both ends must share that charset.
		return new String(p.bytes, 0, p.length);
	}

	public void writePacket(byte[] content, int length) throws IOException {
		_packetWriter.writePacket(getOutput(), content, length);
	}

	public void writeStringPacket(String line) throws IOException {
		byte[] c = line.getBytes();
		writePacket(c, c.length);
	}

	public BluetoothSocket getSocket() {
		return _mySocket;
	}

	public InputStream getInput() {
		return _input;
	}

	public OutputStream getOutput() {
		return _output;
	}

	public String getConnectedUserName() {
		return userName;
	}

	/**
	 * Package-private; set during the outgoing handshake after the peer's name packet is read.
	 */
	void setConnectedUserName(String connectedUserName) {
		this.userName = connectedUserName;
	}
	
	@Override
	protected void finalize() throws Throwable {
		close();
	}

}
