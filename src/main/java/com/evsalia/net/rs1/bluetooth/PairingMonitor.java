/*
 * Sorts discovered Bluetooth devices by MAC address into a bonded map and a not-bonded map, and
 * reports every change to an EventsListener. handleFoundDevice moves a device between the maps
 * when its bond state changes. handleCycleFinished drops every device missing from the latest
 * discovery cycle. Both are synchronized, so listener callbacks run while this monitor is locked.
 */
package com.evsalia.net.rs1.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.HashMap;

class PairingMonitor {

    public interface EventsListener {
        void onAddedPaired(BluetoothDevice device);
        void onAddedNotPaired(BluetoothDevice device);
        void onRemovedPaired(BluetoothDevice device);
        void onRemovedNotPaired(BluetoothDevice device);
    }

    private final HashMap<String, BluetoothDevice> paired = new HashMap<String, BluetoothDevice>();
    private final HashMap<String, BluetoothDevice> notPaired = new HashMap<String, BluetoothDevice>();
    private final EventsListener listener;

    public PairingMonitor(EventsListener listener) {
        this.listener = listener;
    }

    /**
     * Not synchronized, so it can run alongside an update.
     */
    public int getNotPairedCount() {
        return notPaired.size();
    }

    public synchronized void handleFoundDevice(BluetoothDevice device) {

        BluetoothDevice delPaired = null;
        BluetoothDevice delNotPaired = null;

        BluetoothDevice newPaired = null;
        BluetoothDevice newNotPaired = null;

        String mac = device.getAddress();
        // Any state other than BOND_BONDED, including bonding in progress, counts as not paired.
        switch (device.getBondState()) {
            case BluetoothDevice.BOND_BONDED:

                // A repeat sighting in the same state sends no event and keeps the first device
                // object.
                if (paired.containsKey(mac))
                    return;

                delNotPaired = notPaired.remove(mac);
                newPaired = device;
                paired.put(mac, device);

                break;
            default:

                if (notPaired.containsKey(mac))
                    return;

                delPaired = paired.remove(mac);
                newNotPaired = device;
                notPaired.put(mac, device);

                break;
        }

        // Removals are reported before additions. For example, a device seen unbonded and then
        // bonded yields onRemovedNotPaired and then onAddedPaired.
        if (delPaired != null)
            listener.onRemovedPaired(delPaired);
        if (delNotPaired != null)
            listener.onRemovedNotPaired(delNotPaired);

        if (newPaired != null)
            listener.onAddedPaired(newPaired);
        if (newNotPaired != null)
            listener.onAddedNotPaired(newNotPaired);
    }

    private static boolean isInArray(BluetoothDevice[] devices, String mac) {
        for (BluetoothDevice dev : devices)
            if (mac.equals(dev.getAddress()))
                return true;
        return false;
    }

    public synchronized void handleCycleFinished(BluetoothDevice[] cycleDevices) {

        // MACs are collected first and removed afterwards, because removing while iterating keySet
        // would throw ConcurrentModificationException.
        ArrayList<String> todelPaired = new ArrayList<String>();
        ArrayList<String> todelNotPaired = new ArrayList<String>();

        for (String mac : paired.keySet())
            if (!isInArray(cycleDevices, mac))
                todelPaired.add(mac);

        for (String mac : notPaired.keySet())
            if (!isInArray(cycleDevices, mac))
                todelNotPaired.add(mac);

        for (String mac : todelPaired)
            listener.onRemovedPaired(paired.remove(mac));

        for (String mac : todelNotPaired)
            listener.onRemovedNotPaired(notPaired.remove(mac));
    }
}
