/*
 * Shows the stored irrigation program as a weekly or cyclic fragment and opens the setup screen
 * for whichever button was pressed. Started with the AFTER_PROGRAMING extra, onResume queues a
 * read of the program characteristic. The receiver stores the returned frame and replaces the
 * fragment, so the view matches the controller. Both paths use DeviceControlActivity's static
 * table and service, which must already be filled.
 */
package uk.co.gardaza.btlescan.activities;

import android.app.Fragment;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import uk.co.gardaza.btlescan.GattMethods.ReadGattMethod;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.fragments.IrrigationCyclicFragment;
import uk.co.gardaza.btlescan.fragments.IrrigationWeeklyFragment;
import uk.co.gardaza.btlescan.services.BluetoothLeService;
import uk.co.gardaza.btlescan.util.IrrigationControlerData;
import uk.co.gardaza.btlescan.util.Sender;

/**
 * Irrigation overview: the controller's program and the way to the irrigation setup screens.
 * Opened after programming, it reads the program back and shows what the controller now holds.
 */
public class IrrigationSelectionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_irrigation_selection);
    }

    public static Fragment programFragment() {
        // Decided from the last program frame stored; DeviceControlActivity also uses this for the
        // irrigation card part.
        return IrrigationControlerData.getInstance().isWeekly() ? new IrrigationWeeklyFragment() : new IrrigationCyclicFragment();
    }

    private void showProgram() {
        getFragmentManager().beginTransaction().replace(R.id.fragment_container, programFragment()).commit();
    }

    private final BroadcastReceiver mProgramReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every data broadcast arrives here; only those from characteristic 0 of the first
            // service replace the program.
            if (programCharacteristic().getUuid().toString().equals(intent.getStringExtra(BluetoothLeService.EXTRA_UUID_CHAR))) {
                IrrigationControlerData.getInstance().setIrrigationData(intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA));
                showProgram();
            }
        }
    };

    private static BluetoothGattCharacteristic programCharacteristic() {
        return DeviceControlActivity.m_ServiceTable.get(0).get(0);
    }

    public void openSetupScreen(View view) {
        final Class<?> screen;
        // Any id other than the four listed opens the surge flow setup.
        switch (view.getId()) {
            case R.id.open_weekly:
                screen = WeeklyProgramActivity.class;
                break;
            case R.id.open_cyclic:
                screen = CyclicProgramActivity.class;
                break;
            case R.id.open_manual:
                screen = ManualVolumeActivity.class;
                break;
            case R.id.open_rain_off:
                screen = SystemOffActivity.class;
                break;
            default:
                screen = SurgeFlowSetupActivity.class;
        }
        startActivity(new Intent(this, screen));
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(mProgramReceiver, new IntentFilter(BluetoothLeService.ACTION_DATA_AVAILABLE));
        if (getIntent().getBooleanExtra(CyclicProgramActivity.AFTER_PROGRAMING, false)) {
            // The flag stays in this activity's intent, so every resume queues another read.
            Sender.getInstance(this).addToSenderQueue(new ReadGattMethod(programCharacteristic(), DeviceControlActivity.mBluetoothLeService));
        }
        // Shows the stored program at once; if a read was queued, the fragment is replaced again
        // when the answer arrives.
        showProgram();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mProgramReceiver);
    }
}
