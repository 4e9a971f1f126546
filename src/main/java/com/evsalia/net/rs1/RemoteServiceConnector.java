/*
 * Anything that can open a Connection to a remote service by its ID.
 */
package com.evsalia.net.rs1;

public interface RemoteServiceConnector {
    public Connection createConnectionToRemoteService(String remoteServiceId);
}
