/*
 * Base for a transport that discovers remote services and accepts incoming connections, reporting
 * both to a delegate, and that opens connections to remote services by ID until stopped; the
 * volatile delegate lets callbacks on other threads see updates.
 */
package com.evsalia.net.rs1;

public abstract class LocalService implements RemoteServiceConnector {

    public interface LocalServiceDelegate {
        public void onLocalServiceFoundRemoteService(LocalService localService, String remoteServiceID);
        public void onLocalServiceLostRemoteService(LocalService localService, String remoteServiceID);
        public void onLocalServiceFailed(LocalService localService);
        public void onLocalServiceCreatedIncomingConnection(LocalService localService, String localServiceID, Connection connection);
    }

    protected volatile LocalServiceDelegate _delegate;

    public synchronized void setDelegate(LocalServiceDelegate delegate) {
        _delegate = delegate;
    }

    public abstract Connection createConnectionToRemoteService(String remoteServiceID);

    public abstract void stop();
}
