/*
 * Holds the activity's Bluetooth adapter and answers whether LE is supported and whether Bluetooth
 * is switched on. When LE is supported but off, it asks the user to switch Bluetooth on through a
 * system screen.
 */
package uk.co.gardaza.btlescan.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * The Bluetooth state checks of the scan screen.
 */
public class BluetoothUtils {

    /**
     * Request code for the enable prompt, so the activity's onActivityResult can tell the user's
     * answer to this prompt apart from other results.
     */
    public static final int REQUEST_ENABLE_BT = 2001;

    private final Activity mActivity;
    private final BluetoothAdapter mBluetoothAdapter;

    public BluetoothUtils(Activity activity) {
        mActivity = activity;
        // The adapter can be null on a device without Bluetooth, and isBluetoothOn checks for that
        // before using it.
        mBluetoothAdapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    /**
     * Starts the system's request to turn Bluetooth on when LE is there but switched off.
     */
    public void askUserToEnableBluetoothIfNeeded() {
        // A device without the LE feature never gets the prompt, and neither does one whose
        // adapter is already on.
        if (isBluetoothLeSupported() && !isBluetoothOn()) {
            mActivity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        }
    }

    public boolean isBluetoothLeSupported() {
        return mActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBluetoothOn() {
        // A null adapter counts as off, so no call is made on a missing adapter.
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }
}
