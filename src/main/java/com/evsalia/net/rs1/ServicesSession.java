/*
 * Joins several local services into one session view of remote services. Each added local service
 * gets this session as delegate; its found and lost events register or unregister it as a
 * connector in an aggregator keyed by remote service ID, and the aggregator's first-add and
 * last-remove events go to the listener, except additions of the session's own userID. Outgoing
 * connections open through a connector the aggregator picks, preferring a configurable class.
 * State changes and callbacks run under the session lock.
 */
package com.evsalia.net.rs1;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class ServicesSession implements LocalService.LocalServiceDelegate, RemoteServicesAggregator.RemoteServicesAggregatorDelegate {
    public interface ServicesSessionListener {
        public void onServicesSessionAddedRemoteService(ServicesSession servicesSession, String remoteServiceID);
        public void onServicesSessionRemovedRemoteService(ServicesSession servicesSession, String remoteServiceID);
        public void onServicesSessionCreatedIncomingConnection(ServicesSession servicesSession, String localServiceID, Connection connection);
    }

    /**
     * The UUID's 16 bytes, most significant half first, encode to 22 Base64 characters plus "=="
     * padding; cutting at the first '=' removes the padding and anything after it, giving a
     * 22-character ID.
     */
    public static String generateTrimmedBase64UUID() {
        UUID uuid = UUID.randomUUID();
        ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        String base64 = new String(Base64.encode(bb.array(), 0));
        int pos = base64.indexOf("=");
        if(pos >= 0) {
            base64 = base64.substring(0, pos);
        }
        return base64;
    }

    private final Set<LocalService> _localServices = new HashSet<LocalService>();
    private final RemoteServicesAggregator _remoteServicesAggregator;
    private final String sessionID;
    private final String userID;
    private Class<?> _preferredConnectorClass = null;
    private ServicesSessionListener delegate;


    public ServicesSession(String sessionID, String userID) {
        _remoteServicesAggregator = new RemoteServicesAggregator();

        this.sessionID = sessionID;
        this.userID = userID;

        _remoteServicesAggregator.setDelegate(this);
    }

    synchronized public void addLocalService(LocalService localService) {
        // Adding the same service twice does nothing, so its delegate is set once.
        if(!_localServices.contains(localService)) {
            localService.setDelegate(this);
            _localServices.add(localService);
        }
    }

    synchronized public void removeLocalService(LocalService localService) {
        if(_localServices.contains(localService)) {
            // Detaching the delegate first stops further events; removing its connectors then
            // fires removal callbacks for IDs that only it reached.
            localService.setDelegate(null);
            _remoteServicesAggregator.removeConnectorToAllServices(localService);
            _localServices.remove(localService);
        }
    }

    synchronized public Connection createConnectionToRemoteService(String remoteServiceId) {
        Connection connection;

        // The aggregator picks a connector of the preferred class if one exists; a null result
        // means no local service currently reports this ID, and null is returned.
        RemoteServiceConnector con = _remoteServicesAggregator.getConnectorToService(remoteServiceId, _preferredConnectorClass);

        if(con == null) {
            NSLog("Didn't find connection for serviceID: " + remoteServiceId);
            connection = null;
        } else {
            connection = con.createConnectionToRemoteService(remoteServiceId);
        }

        return connection;
    }

    synchronized public void close() {
        for(LocalService s : _localServices) {
            s.setDelegate(null);
            s.stop();
        }
        _localServices.clear();
        // Clearing the aggregator also detaches this session as its delegate and sends the
        // listener no removal callbacks.
        _remoteServicesAggregator.clear();
    }

    public String getSessionID() { return sessionID; }
    public String getUserID() { return userID; }

    synchronized public int getLocalServicesCount() { return _localServices.size(); }
    synchronized public void setDelegate(ServicesSessionListener aDelegate) { delegate = aDelegate; }
    synchronized public void setPreferredConnectorClass(Class<?> preferredConnectorClass) { _preferredConnectorClass = preferredConnectorClass; }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        close();
    }

    @Override
    synchronized public void onLocalServiceFoundRemoteService(LocalService localService, String remoteServiceID) {
        // Events from a service no longer in the session are ignored, since they may arrive after
        // its removal.
        if(_localServices.contains(localService)) {
            _remoteServicesAggregator.addConnectorToService(remoteServiceID, localService);
        }
    }

    @Override
    synchronized public void onLocalServiceLostRemoteService(LocalService localService, String remoteServiceID) {
        if(_localServices.contains(localService)) {
            _remoteServicesAggregator.removeConnectorToService(remoteServiceID, localService);
        }
    }

    @Override
    synchronized public void onLocalServiceFailed(LocalService localService) {
        // A failed service is removed like any other, so its remote services vanish from the
        // aggregator.
        removeLocalService(localService);
    }

    @Override
    synchronized public void onLocalServiceCreatedIncomingConnection(LocalService localService, String localServiceID, Connection connection) {
        if(_localServices.contains(localService)) {
            if(delegate != null) {
                delegate.onServicesSessionCreatedIncomingConnection(this, localServiceID, connection);
            }
        }
    }

    @Override
    synchronized public void onRemoteServicesAggregatorAddedService(RemoteServicesAggregator remoteServicesAggregator, String serviceID) {
        // The session's own user ID is hidden from the listener; removals below are not filtered
        // this way.
        if(!serviceID.equals(userID)) {
            if(delegate != null) {
                delegate.onServicesSessionAddedRemoteService(this, serviceID);
            }
        }
    }

    @Override
    synchronized public void onRemoteServicesAggregatorRemovedService(RemoteServicesAggregator remoteServicesAggregator, String serviceID) {
        if(delegate != null) {
            delegate.onServicesSessionRemovedRemoteService(this, serviceID);
        }
    }

    private void NSLog(String s) {
        System.out.println(s);
    }
}
