package uk.co.gardaza.btlescan.GattMethods;

import android.bluetooth.BluetoothGattCharacteristic;

import uk.co.gardaza.btlescan.services.BluetoothLeService;

public class ReadGattMethod extends GattMethod {

    // ************************* Constructor *************************

    /**
     * Used for Read operation parameter does ontain only the BluetoothGattCharacteristic instance
     *
     * @param iBluetoothGattCharacteristic instance, which is need to process all command
     */
    public ReadGattMethod(BluetoothGattCharacteristic iBluetoothGattCharacteristic, BluetoothLeService iBluetoothLeService) {
        super(iBluetoothGattCharacteristic, iBluetoothLeService);
    }

    @Override
    public boolean controlerComunication() {
        // This only issues the read. The characteristic value is not returned here, only the
        // service's boolean.
        return mBluetoothLeService.readCharacteristic(mBluetoothGattCharacteristic);
    }
}
