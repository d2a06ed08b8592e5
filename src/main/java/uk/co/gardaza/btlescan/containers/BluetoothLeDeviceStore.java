/*
 * Keeps scan results keyed by address in a LinkedHashMap, whose put on an existing key keeps the
 * key's first position. Every method locks the store, so callers on different threads see whole
 * updates.
 */
package uk.co.gardaza.btlescan.containers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import uk.co.gardaza.bluetoothlelib.device.BluetoothLeDevice;

/**
 * The controllers heard in one scan, one entry per address in the order first heard. A repeated
 * advertisement replaces the entry, keeping its place.
 */
public class BluetoothLeDeviceStore {

    private final Map<String, BluetoothLeDevice> mDeviceMap = new LinkedHashMap<>();

    public synchronized void addDevice(BluetoothLeDevice device) {
        // Two advertisements with the same address count as one; the later one's signal strength
        // and name replace the earlier.
        mDeviceMap.put(device.getAddress(), device);
    }

    public synchronized void clear() {
        mDeviceMap.clear();
    }

    /**
     * A new list each call, so an adapter holding an earlier one is not changed under it.
     */
    public synchronized List<BluetoothLeDevice> getDeviceList() {
        return new ArrayList<>(mDeviceMap.values());
    }
}
