package uk.co.gardaza.btlescan.GattMethods;

import android.bluetooth.BluetoothGattCharacteristic;

import uk.co.gardaza.btlescan.services.BluetoothLeService;

/**
 * Turns notification on or off for the characteristic. The flag is fixed at construction, so
 * switching it back needs a new instance.
 */
public class NotifyGattMethod extends GattMethod {
    final private boolean mCharacteristicToNotify;

    // ************************* Constructor *************************

    /**
     * Used for notification flag, pass always true if want to get a notification, other wise
     * pass false.
     *
     * @param iCharacteristicToNotify Flag status for notification
     * @param iBluetoothGattCharacteristic        instance, which is need to process all command
     */

    public NotifyGattMethod(boolean iCharacteristicToNotify, BluetoothGattCharacteristic iBluetoothGattCharacteristic, BluetoothLeService iBluetoothLeService) {
        super(iBluetoothGattCharacteristic, iBluetoothLeService);
        mCharacteristicToNotify = iCharacteristicToNotify;
    }

    /**************************************************************************************************/
// Role later 1) set Characteristic notification, 2) read Characteristic, 3) write characteristic

    @Override
    public boolean controlerComunication() {
        // The result is whatever setCharacteristicNotification reports. No value is read here.
        return mBluetoothLeService.setCharacteristicNotification(mBluetoothGattCharacteristic, mCharacteristicToNotify);
    }

}
