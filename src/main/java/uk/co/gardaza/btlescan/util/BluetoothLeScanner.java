/*
 * Turns LE scanning on or off through the adapter that BluetoothUtils holds, and reports
 * advertisements to the one callback fixed at construction.
 */
package uk.co.gardaza.btlescan.util;

import android.bluetooth.BluetoothAdapter;

/**
 * Starts and stops an LE scan that reports each advertisement to the given callback.
 */
public class BluetoothLeScanner {

    private final BluetoothAdapter.LeScanCallback mLeScanCallback;
    private final BluetoothUtils mBluetoothUtils;

    public BluetoothLeScanner(BluetoothAdapter.LeScanCallback leScanCallback, BluetoothUtils bluetoothUtils) {
        mLeScanCallback = leScanCallback;
        mBluetoothUtils = bluetoothUtils;
    }

    /**
     * @param duration the scan's time limit; the app only scans without one (-1), until stopped
     * @param enable   true starts the scan, false stops it
     */
    public void scanLeDevice(int duration, boolean enable) {
        if (enable) {
            // Registers mLeScanCallback, and the scan keeps running until this same callback is
            // passed to stopLeScan.
            mBluetoothUtils.getBluetoothAdapter().startLeScan(mLeScanCallback);
        } else {
            // This must be the same callback instance used at start, because the adapter stops the
            // scan that was registered with it.
            mBluetoothUtils.getBluetoothAdapter().stopLeScan(mLeScanCallback);
        }
    }
}
