/*
 * Lets the user enter a manual volume, shown next to the unit from the no-card controller data,
 * and sends it to the device. setManualVolume parses the number, converts it by the liter factor
 * for that unit, and packs it into a 20-byte command. It queues a write to a characteristic from
 * DeviceControlActivity's service table through Sender, then records the volume and closes the
 * screen.
 */
package uk.co.gardaza.btlescan.activities;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.ByteBuffer;

import uk.co.gardaza.btlescan.GattMethods.WriteGattMethod;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.services.BluetoothLeService;
import uk.co.gardaza.btlescan.util.IrrigationControlerData;
import uk.co.gardaza.btlescan.util.NoCardControllerData;
import uk.co.gardaza.btlescan.util.Sender;

public class ManualVolumeActivity extends AppCompatActivity {
    EditText mManualFlow;
    TextView mTotalUnit ;
    private Float mManualFlowToSend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_volume);

        mTotalUnit = findViewById(R.id.total_unit_manual);
        mManualFlow = findViewById(R.id.manual_flow);

       mTotalUnit.setText(NoCardControllerData.getInstance().getTotalUnits());

    }

    
    /**
     * Reads DeviceControlActivity's static mBluetoothLeService and m_ServiceTable, so both must be
     * filled before this runs.
     */
    public void setManualVolume(View view) {

        final byte[] manaulToSend = new byte[20];
        // Byte 0 is the command code, and every byte not set below stays 0.
        manaulToSend[0] = 0x06;

        // Blank input sends nothing, nor does text that is not a number, such as "." or "-".
        if (mManualFlow.getText().toString().trim().length() > 0) {
            try {
                mManualFlowToSend = Float.valueOf(mManualFlow.getText().toString());
            } catch (NumberFormatException e) {
                return;
            }

            // Example: 10 entered with a factor of 2 gives 5.0f, whose bytes 40 A0 00 00 land in
            // bytes 7 to 10 as 00 00 A0 40, least significant first.
            byte[] quantityInBytes = float2ByteArray((float) (mManualFlowToSend / IrrigationControlerData.getInstance().getConverterFactorLiter(mTotalUnit.getText().toString())));
            manaulToSend[7] = quantityInBytes[3];     // float bytes in reversed order
            manaulToSend[8] = quantityInBytes[2];
            manaulToSend[9] = quantityInBytes[1];
            manaulToSend[10] = quantityInBytes[0];

            writeRequest(DeviceControlActivity.mBluetoothLeService, DeviceControlActivity.m_ServiceTable.get(0).get(2), manaulToSend);
            Toast.makeText(getApplicationContext(), "Send Data", Toast.LENGTH_SHORT).show();
            IrrigationControlerData.getInstance().setManualVolume(mManualFlowToSend);

            onBackPressed();
            finish();
        }
    }

    /**
     * ByteBuffer writes big-endian by default, which is why the caller reverses the four bytes.
     */
    private byte[] float2ByteArray(float value) {
        return ByteBuffer.allocate(4).putFloat(value).array();
    }

    private void writeRequest(BluetoothLeService mBluetoothLeService, BluetoothGattCharacteristic bluetoothGattCharacteristic, byte[] pressureParamsInByteToSend) {
        final WriteGattMethod writeGattMethod = new WriteGattMethod(pressureParamsInByteToSend, bluetoothGattCharacteristic, mBluetoothLeService);
        Sender.getInstance(this).addToSenderQueue(writeGattMethod);
    }

}
