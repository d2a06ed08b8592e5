package uk.co.gardaza.btlescan.GattMethods;

import android.bluetooth.BluetoothGattCharacteristic;

import uk.co.gardaza.btlescan.services.BluetoothLeService;

/**
 * Writes the byte array given at construction through setCharacteristic.
 */
public class WriteGattMethod extends GattMethod {

    // ************************* Object variables *************************
    private byte[] mDataToWrite;

    // ************************* Constructor *************************

    /**
     * Used for Write operation.
     *
     * @param iDataToWrite                 Array of byte to write
     * @param iBluetoothGattCharacteristic instance, which is need to process all command
     */

    public WriteGattMethod(byte[] iDataToWrite, BluetoothGattCharacteristic iBluetoothGattCharacteristic, BluetoothLeService iBluetoothLeService) {
        super(iBluetoothGattCharacteristic, iBluetoothLeService);
        // The caller's array reference is kept without copying, so the contents at the time
        // controlerComunication runs are what get written.
        mDataToWrite = iDataToWrite;
    }

    /**************************************************************************************************/
// Role later 1) set Characteristic notification, 2) read Characteristic, 3) write characteristic

    @Override
    public boolean controlerComunication() {
        return mBluetoothLeService.setCharacteristic(mBluetoothGattCharacteristic, mDataToWrite);
    }

}
