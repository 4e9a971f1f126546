/*
 * Contract for a packet link: connect with a delegate that then receives incoming packets,
 * termination or a failed attempt; send packets of a given length; close.
 */
package com.evsalia.net.rs1;

public interface Connection {
    public interface ConnectionDelegate {
        public void onConnectionReceivedPacket(Connection connection, byte[] bytes, int length);
        public void onConnectionTerminated(Connection connection);
        public void onConnectionAttemptFailed(Connection connection);
    }

    public abstract void connectWithSettingDelegate(ConnectionDelegate delegate);
    public abstract void sendPacket(byte[] bytes, int length);
    public abstract void close();
}
