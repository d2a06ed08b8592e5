package uk.co.gardaza.btlescan.GattMethods;

import android.bluetooth.BluetoothGattCharacteristic;

import uk.co.gardaza.btlescan.services.BluetoothLeService;

/**
 * Base for one GATT operation on one characteristic, carried out through the service. Subclasses
 * return the service call's boolean result.
 */
public abstract class GattMethod {

    protected BluetoothGattCharacteristic mBluetoothGattCharacteristic;
    protected BluetoothLeService mBluetoothLeService;

    // ************************* Constructor *************************

    /**
     * @param iBluetoothGattCharacteristic instance, which is need to process all command
     */

    public GattMethod(BluetoothGattCharacteristic iBluetoothGattCharacteristic, BluetoothLeService iBluetoothLeService) {
        mBluetoothGattCharacteristic = iBluetoothGattCharacteristic;
        mBluetoothLeService = iBluetoothLeService;

    }

    /**************************************************************************************************/
// Role later 1) set Characteristic notification, 2) read Characteristic, 3) write characteristic


    /**
     * Control the entire comunication send action and also chack the results if success or no.
     */
    public abstract boolean controlerComunication();

}
