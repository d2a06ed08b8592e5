/*
 * Lets the user enter a flow value, optionally with morning and night changeover times, and writes
 * them to the connected controller as a 19-byte packet. On creation the stored controller values
 * are read once from FPCControlerData, and they decide which of two fragments fills
 * fragment_container. onSwitchFragment swaps between the two fragments, and mPessureMethodToUse is
 * reassigned with every fragment swap so setPressureUnits reads input from whichever one is shown.
 * The packet is built from copied parameter bytes, the schedule bytes and the converted flow
 * float, then queued on Sender for characteristic 4 of the first service. A broadcast receiver,
 * registered between onResume and onPause, returns to MainActivity when the GATT link drops.
 */
package uk.co.gardaza.btlescan.activities;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import java.nio.ByteBuffer;

import uk.co.gardaza.btlescan.GattMethods.WriteGattMethod;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.fragments.PressureChangeoverFragment;
import uk.co.gardaza.btlescan.fragments.PressureDayNightChangeoverFragment;
import uk.co.gardaza.btlescan.services.BluetoothLeService;
import uk.co.gardaza.btlescan.util.FPCControlerData;
import uk.co.gardaza.btlescan.util.IPressureMethods;
import uk.co.gardaza.btlescan.util.OnPressureFragmentChangeListener;
import uk.co.gardaza.btlescan.util.Sender;

public class PressureActivity extends AppCompatActivity implements OnPressureFragmentChangeListener {

    private PressureChangeoverFragment mPressureChangeoverFragment;
    private PressureDayNightChangeoverFragment mPressureChangeoverDayNightFragment;
    /**
     * True while the single-value fragment is shown; every fragment swap flips it, so it must stay
     * in step with which fragment is in the container.
     */
    private boolean mSingleFlowShown;
    private IPressureMethods mPessureMethodToUse;
    /**
     * Cached once in onCreate and not refreshed after a send, so a fragment created by a later
     * switch still gets the values read at start.
     */
    private int mFPCMorningMin, mFPCMorningHour, mFPCNightMin, mFPCNightHour;
    private float mFPCFlowValue;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pressure);
        mSingleFlowShown = true;
        setFPCParams();
        setFirstFragmentPosition();
    }

    private void setFPCParams() {
        FPCControlerData fpcControlerData = FPCControlerData.getInstance();
        mFPCMorningMin = fpcControlerData.getMornindPressureMin();
        mFPCMorningHour = fpcControlerData.getMornindPressureHour();
        mFPCNightMin = fpcControlerData.getNightPressureMin();
        mFPCNightHour = fpcControlerData.getNightPressureHour();
        mFPCFlowValue = fpcControlerData.getFPCFlowValue();
    }

    private void setFirstFragmentPosition() {
        // A morning hour of -1 is taken as "no day/night schedule stored", so the single-value
        // fragment is shown; any other hour opens the day/night fragment pre-filled.
        if (mFPCMorningHour == -1) {
            mPressureChangeoverFragment = new PressureChangeoverFragment(mFPCFlowValue);
            mPessureMethodToUse = mPressureChangeoverFragment;
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, mPressureChangeoverFragment).commit();
        } else {
            // Flips the initial true to false, so the next onSwitchFragment goes back to the
            // single-value fragment.
            mSingleFlowShown = !mSingleFlowShown;
            mPressureChangeoverDayNightFragment = new PressureDayNightChangeoverFragment(mFPCMorningMin, mFPCMorningHour, mFPCNightMin, mFPCNightHour, mFPCFlowValue);
            mPessureMethodToUse = mPressureChangeoverDayNightFragment;
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, mPressureChangeoverDayNightFragment).commit();

        }
    }


    @Override
    public void onSwitchFragment() {
        if (mSingleFlowShown) {
            mSingleFlowShown = !mSingleFlowShown;
            // A new fragment is built on every switch from the cached values, so text typed into
            // the fragment being replaced is not carried over.
            mPressureChangeoverDayNightFragment = new PressureDayNightChangeoverFragment(mFPCMorningMin, mFPCMorningHour, mFPCNightMin, mFPCNightHour, mFPCFlowValue);
            mPessureMethodToUse = mPressureChangeoverDayNightFragment;

            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, mPressureChangeoverDayNightFragment).commit();

        } else {
            mSingleFlowShown = !mSingleFlowShown;
            mPressureChangeoverFragment = new PressureChangeoverFragment(mFPCFlowValue);
            mPessureMethodToUse = mPressureChangeoverFragment;
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, mPressureChangeoverFragment).commit();
        }
    }

    public void setPressureUnits(View view) {
        // Index 0 is the flow and indices 1 to 4 feed initFPCNightAndDay; -1 at index 0 is treated
        // as missing input and nothing is sent.
        float[] pressureParams =  mPessureMethodToUse.getPressure();
        // Packet layout: bytes 0-8 and 17-18 are copied from stored parameters, 9-12 hold the
        // schedule, and 13-16 hold the flow float.
        byte [] pressureParamsInByteToSend =  new byte[19] ;
        if (pressureParams[0] != -1) {
            if (validPressurePoint(pressureParams[0])) {
                // The entered value is in the display unit and is divided by the converter factor
                // before storing and sending; for example, 10 with a factor of 2 gives 5.
                FPCControlerData.getInstance().setFPCFlowValue(pressureParams[0]*(1/FPCControlerData.getInstance().getConverterFactorPressure()));
                byte [] pressurePointInByteArr = float2ByteArray(pressureParams[0]* (1/FPCControlerData.getInstance().getConverterFactorPressure()));
                addCopiedParams(pressureParamsInByteToSend);
                initFPCNightAndDay(pressureParamsInByteToSend,pressureParams);
                initFPCVolume(pressureParamsInByteToSend,pressurePointInByteArr);
                // Queued rather than written directly, so the write runs in Sender's order after
                // any earlier queued GATT operations.
                writeRequest(DeviceControlActivity.mBluetoothLeService,DeviceControlActivity.m_ServiceTable.get(0).get(4),pressureParamsInByteToSend);
                Toast.makeText(getApplicationContext(), "Send Data", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), "Flow must be between " + FPCControlerData.getInstance().getPressureUnit()[0] + "-" + FPCControlerData.getInstance().getPressureUnit()[1], Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), "Please enter the missing details", Toast.LENGTH_SHORT).show();
        }
    }

    private boolean validPressurePoint(float pressureParam) {
        // Bounds are inclusive and checked in the display unit, before the conversion applied in
        // setPressureUnits.
        return pressureParam >= FPCControlerData.getInstance().getPressureUnit()[0] && pressureParam <= FPCControlerData.getInstance().getPressureUnit()[1];
    }



        private void addCopiedParams(byte[] pressureParamsInByteToSend) {
        addCopiedParamsOne(pressureParamsInByteToSend);
        pressureParamsInByteToSend[17] = FPCControlerData.getInstance().getCopyParamsTwo()[0];
        pressureParamsInByteToSend[18] = FPCControlerData.getInstance().getCopyParamsTwo()[1];
    }

    private void addCopiedParamsOne(byte[] pressureParamsInByteToSend) {
        // Takes the first nine entries of getCopyParamsOne, so that array needs at least nine
        // elements.
        for (int i = 0; i < 9; i++) {
            pressureParamsInByteToSend[i] = FPCControlerData.getInstance().getCopyParamsOne()[i];
        }
    }

    // float bytes are written in reverse (little-endian) order
    private void initFPCVolume(byte[] pressureParamsInByteToSend, byte[] pressurePointInByteArr) {
        pressureParamsInByteToSend[13] = pressurePointInByteArr[3];
        pressureParamsInByteToSend[14] = pressurePointInByteArr[2];
        pressureParamsInByteToSend[15] = pressurePointInByteArr[1];
        pressureParamsInByteToSend[16] = pressurePointInByteArr[0];
    }

    private void initFPCNightAndDay(byte[] pressureParamsInByteToSend,float[] pressureParams) {
        // Each float narrows to a byte by truncation, so 7.9 becomes 7. Within each pair the slots
        // are swapped: slot 9 takes params[2] and slot 10 takes params[1].
        pressureParamsInByteToSend[10] =(byte) pressureParams[1];
        pressureParamsInByteToSend[9] =(byte) pressureParams[2];
        pressureParamsInByteToSend[12] =(byte) pressureParams[3];
        pressureParamsInByteToSend[11] =(byte) pressureParams[4];
    }

    private void writeRequest(BluetoothLeService mBluetoothLeService, BluetoothGattCharacteristic bluetoothGattCharacteristic, byte[] pressureParamsInByteToSend) {
        WriteGattMethod writeGattMethod = new WriteGattMethod(pressureParamsInByteToSend, bluetoothGattCharacteristic, mBluetoothLeService);
        Sender.getInstance(this).addToSenderQueue(writeGattMethod);
    }

    private byte[] float2ByteArray (float value) {
        // ByteBuffer writes big-endian by default, so index 0 is the most significant byte;
        // initFPCVolume relies on this when it reverses them.
        return  ByteBuffer.allocate(4).putFloat(value).array();
    }

    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        return intentFilter;
    }

    private void onDisconnectedStart() {
        Intent mIntent = new Intent(this, MainActivity.class);
        // Clearing the task means Back cannot return to this screen once the link is gone.
        mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(mIntent);
    }

    private void disconnect() {
        // Uses the service held statically by DeviceControlActivity. It closes 30 ms after
        // disconnecting, and that wait blocks the thread running onReceive.
        DeviceControlActivity.mBluetoothLeService.disconnect();
        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        DeviceControlActivity.mBluetoothLeService.close();
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Only the disconnect action has an effect here; the other registered actions change
            // nothing on screen.
            if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
               disconnect();
                Toast.makeText(getApplicationContext(), "Device is Disconeccted", Toast.LENGTH_SHORT).show();
                onDisconnectedStart();

            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                getString(R.string.no_data);
                intent.getStringExtra(BluetoothLeService.EXTRA_UUID_CHAR);
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Must stay paired with the registration in onResume; unregistering a receiver that was
        // never registered throws IllegalArgumentException.
        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finish runs after the default back handling.
        finish();
    }

    public void returnToScanResult(View view) {
        onBackPressed();
    }

}
