/*
 * Tracks which connectors can reach each remote service ID, keeping a set of connectors per ID.
 * The delegate hears about an ID only when it gains its first connector or loses its last, so
 * several transports reaching one service produce one add and one remove. Every method locks the
 * aggregator and calls the delegate while holding that lock.
 */
package com.evsalia.net.rs1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class RemoteServicesAggregator {
    public interface RemoteServicesAggregatorDelegate {
        public void onRemoteServicesAggregatorAddedService(RemoteServicesAggregator remoteServicesAggregator, String serviceID);
        public void onRemoteServicesAggregatorRemovedService(RemoteServicesAggregator remoteServicesAggregator, String serviceID);
    }

    private HashMap<String, HashSet<RemoteServiceConnector>> connectors;
    private RemoteServicesAggregatorDelegate delegate;

    public RemoteServicesAggregator() {
        connectors = new HashMap<String, HashSet<RemoteServiceConnector>>();
    }

    /**
     * Also drops the delegate, and no removal callbacks are sent for the cleared IDs.
     */
    synchronized public void clear() {
        connectors.clear();
        delegate = null;
    }

    synchronized public int getCount() {
        return connectors.size();
    }

    synchronized public void setDelegate(RemoteServicesAggregatorDelegate aDelegate) {
        delegate = aDelegate;
    }

    synchronized public void addConnectorToService(String uniqueServiceID, RemoteServiceConnector connector) {
        if(connector == null) {
            NSLog("Cannot add nil connector");
        } else {
            boolean created = false;
            HashSet<RemoteServiceConnector> e = connectors.get(uniqueServiceID);

            if(e == null) {
                created = true;
                e = new HashSet<RemoteServiceConnector>();
                connectors.put(uniqueServiceID, e);
            }

            // Adding a connector already in the set changes nothing, and since the ID already
            // existed no callback is sent.
            e.add(connector);

            if(created && delegate != null) {
                delegate.onRemoteServicesAggregatorAddedService(this, uniqueServiceID);
            }
        }
    }

    synchronized public void removeConnectorToService(String uniqueServiceID, RemoteServiceConnector connector) {
        HashSet<RemoteServiceConnector> e = connectors.get(uniqueServiceID);
        if(e != null) {
            e.remove(connector);
            // An ID whose set becomes empty is removed entirely, so getCount counts only reachable
            // services; removing an absent connector leaves a non-empty set untouched.
            if(e.size() <= 0) {
                connectors.remove(uniqueServiceID);
                if(delegate != null) {
                    delegate.onRemoteServicesAggregatorRemovedService(this, uniqueServiceID);
                }
            }
        }
    }

    synchronized public void removeConnectorToAllServices(RemoteServiceConnector connector) {
        // Emptied keys are collected first and removed after the loop, because removing from the
        // map while iterating its keySet would throw ConcurrentModificationException.
        ArrayList<String> todel = new ArrayList<String>();

        for(String key : connectors.keySet()) {
            HashSet<RemoteServiceConnector> e = connectors.get(key);

            e.remove(connector);
            if(e.size() <= 0) {
                todel.add(key);
            }
        }

        for(String key : todel) {
            connectors.remove(key);
            if(delegate != null) {
                delegate.onRemoteServicesAggregatorRemovedService(this, key);
            }
        }
    }

    /**
     * Returns the first connector that is an instance of the preferred class, otherwise one in
     * HashSet iteration order, or null for an unknown ID; with connectors of classes A and B and B
     * preferred, the B one is returned.
     */
    synchronized public RemoteServiceConnector getConnectorToService(String uniqueServiceID, Class<?> prefferedConnectorClass) {
        RemoteServiceConnector ret = null;
        HashSet<RemoteServiceConnector> set = connectors.get(uniqueServiceID);

        if(set != null && set.size() > 0) {
            if(prefferedConnectorClass != null) {
                for(RemoteServiceConnector rsc : set) {
                    if(prefferedConnectorClass.isInstance(rsc)) {
                        ret = rsc;
                        break;
                    }
                }

                if(ret != null) {
                    return ret;
                }
            }

            ret = set.iterator().next();
        }

        return ret;
    }

    private void NSLog(String s) {
        System.out.println(s);
    }
}
