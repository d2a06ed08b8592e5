/*
 * Runs one controller session. onCreate copies the name suffix, address, card letter and pipe size
 * into the shared data singletons and binds BluetoothLeService, whose connection callback starts
 * the GATT connect. The service-discovery broadcast fills m_ServiceTable, queues reads in
 * READ_ORDER through the Sender and asks for notification of readings and status. Each data
 * broadcast is matched to its characteristic index, decoded into the singletons, and redrawn as
 * the readings list or the card part. The receiver is registered only between onResume and
 * onPause.
 */
package uk.co.gardaza.btlescan.activities;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

import uk.co.gardaza.bluetoothlelib.device.BluetoothLeDevice;
import uk.co.gardaza.btlescan.GattMethods.NotifyGattMethod;
import uk.co.gardaza.btlescan.GattMethods.ReadGattMethod;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.fragments.FourTwentyDetailsFragment;
import uk.co.gardaza.btlescan.fragments.PressureDetailsFragment;
import uk.co.gardaza.btlescan.services.BluetoothLeService;
import uk.co.gardaza.btlescan.util.Constants;
import uk.co.gardaza.btlescan.util.DesignFactory;
import uk.co.gardaza.btlescan.util.FPCControlerData;
import uk.co.gardaza.btlescan.util.FourTwentyControlerData;
import uk.co.gardaza.btlescan.util.IrrigationControlerData;
import uk.co.gardaza.btlescan.util.NoCardControllerData;
import uk.co.gardaza.btlescan.util.Sender;

/**
 * The hub of one controller. It connects through BluetoothLeService, reads the controller's
 * characteristics into the data holders, and shows the readings and the part of its card type,
 * with the way to that card's setup screen. A disconnect takes the user back to the scan.
 */
public class DeviceControlActivity extends AppCompatActivity {

    /**
     * Index 0 is the controller's own service, its characteristics in order. The setup screens
     * write through it.
     */
    public static ArrayList<ArrayList<BluetoothGattCharacteristic>> m_ServiceTable = new ArrayList<>();
    /**
     * Static so the other screens reach the bound service; it is set on binding and cleared when
     * the service connection drops.
     */
    public static BluetoothLeService mBluetoothLeService;

    /**
     * Positions in the first service's characteristic list; index 2 is not read here.
     */
    private static final int PROGRAM = 0, STATUS = 1, READINGS = 3, SETTINGS = 4, FOUR_TWENTY = 5;
    /**
     * The readings come first: the card parts show their values in the units read there.
     */
    private static final int[] READ_ORDER = {READINGS, STATUS, PROGRAM, SETTINGS, FOUR_TWENTY};
    /**
     * Indexed by the unit code bytes of the readings frame, so a code of 2 reads as "gpm".
     */
    private static final String[] FLOW_UNITS = {"m³/h", "ft³/m", "gpm", "L/s"};
    private static final String[] TOTAL_UNITS = {"m³", "ft³", "gal", "AI", "AF"};
    /**
     * The standard services (generic access and attribute) share this end of their UUID.
     */
    private static final String BLUETOOTH_BASE_UUID = "-0000-1000-8000-00805f9b34fb";

    private String mDeviceAddress;
    private char mController;
    /**
     * Set once the table is filled, so onResume knows whether a new read can be queued.
     */
    private boolean mServicesDiscovered;
    /**
     * Set after the first card part is shown; from then on a status update redraws it too.
     */
    private boolean mCardShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_control);
        final BluetoothLeDevice device = getIntent().getParcelableExtra("extra_device");
        // The pipe size is 0 when the extra is missing.
        final int pipeSize = getIntent().getIntExtra("pipe_size", 0);
        mController = getIntent().getCharExtra("controller", ' ');
        mDeviceAddress = device.getAddress();

        final NoCardControllerData data = NoCardControllerData.getInstance();
        // Drops the four-character prefix, so "FCR2Orchard" becomes "Orchard". The device
        // constructor guarantees at least four characters.
        data.setName(device.getLocalName().substring(4));
        data.setAdress(mDeviceAddress);
        data.setController(mController);
        data.setPipeSize(pipeSize);
        FPCControlerData.getInstance().setPipeSize(pipeSize);
        FourTwentyControlerData.getInstance().setKeyPressure(pipeSize);

        ((TextView) findViewById(R.id.device_name)).setText(data.getName());
        ((TextView) findViewById(R.id.device_mac)).setText(mDeviceAddress);
        // Binding is asynchronous: the connection is started in onServiceConnected, not here.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // connect closes any earlier GATT handle first, so a new binding starts a fresh
            // connection.
            mBluetoothLeService.connect(mDeviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                // Disconnect and close release the GATT handle before this screen leaves.
                mBluetoothLeService.disconnect();
                mBluetoothLeService.close();
                Toast.makeText(getApplicationContext(), "Device is Disconeccted", Toast.LENGTH_SHORT).show();
                Intent intentToScan = new Intent(DeviceControlActivity.this, MainActivity.class);
                // CLEAR_TASK with NEW_TASK starts the scan screen as the only activity of a new
                // task, so back does not return here.
                intentToScan.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intentToScan);
                finish();
            } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                // The table must be filled before requestData and the notify calls, which all
                // index into entry 0.
                fillServiceTable();
                requestData();
                Sender sender = Sender.getInstance(DeviceControlActivity.this);
                // Queued after the five reads; readings and status then arrive by notification as
                // well as by read, and onData handles both the same way.
                sender.addToSenderQueue(new NotifyGattMethod(true, m_ServiceTable.get(0).get(READINGS), mBluetoothLeService));
                sender.addToSenderQueue(new NotifyGattMethod(true, m_ServiceTable.get(0).get(STATUS), mBluetoothLeService));
            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                onData(intent.getStringExtra(BluetoothLeService.EXTRA_UUID_CHAR),
                        intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA));
            }
        }
    };

    private void fillServiceTable() {
        // Clearing first keeps the indexes right when discovery runs again on a new connection.
        m_ServiceTable.clear();
        for (BluetoothGattService service : mBluetoothLeService.getSupportedGattServices()) {
            // Services built on the Bluetooth base UUID are skipped, so entry 0 is the first
            // non-standard service the stack lists.
            if (!service.getUuid().toString().endsWith(BLUETOOTH_BASE_UUID)) {
                m_ServiceTable.add(new ArrayList<>(service.getCharacteristics()));
            }
        }
        mServicesDiscovered = true;
    }

    private void requestData() {
        Sender sender = Sender.getInstance(this);
        // One read per index; the answers come back as ACTION_DATA_AVAILABLE broadcasts and are
        // handled in onData.
        for (int index : READ_ORDER) {
            sender.addToSenderQueue(new ReadGattMethod(m_ServiceTable.get(0).get(index), mBluetoothLeService));
        }
    }

    private void onData(String uuid, byte[] data) {
        final ArrayList<BluetoothGattCharacteristic> characteristics = m_ServiceTable.get(0);
        int index = 0;
        // The position found by UUID string is the index that decode and the constants use.
        while (!characteristics.get(index).getUuid().toString().equals(uuid)) {
            index++;
        }
        decode(index, data);
        // The readings list is redrawn on every readings frame, whether it came from a read or a
        // notification.
        if (index == READINGS) {
            showReadings();
        }
        // The card part first appears when its own characteristic arrives; after that, status
        // frames redraw it as well. For card 'R' a PROGRAM frame shows it and later STATUS
        // notifications refresh it. For a card with no part (-1) neither condition ever holds.
        if (index == cardCharacteristic() || (index == STATUS && mCardShown)) {
            showCard();
        }
    }

    /**
     * Characteristic 3 holds the readings: [0-3] current flow in the flow unit, [4-7] total in
     * litres, [8-11] remaining volume in litres, [12-15] litres per pulse (floats, little-endian),
     * [16] flow unit code, [17] total unit code.
     */
    private void decode(int index, byte[] data) {
        // One little-endian view over the frame. getFloat with an offset reads at that absolute
        // position, so the buffer position never moves.
        final ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        switch (index) {
            case PROGRAM:
                IrrigationControlerData.getInstance().setIrrigationData(data);
                break;
            case STATUS:
                IrrigationControlerData.getInstance().setIrrigationStatus(data);
                break;
            case READINGS:
                // The unit bytes are used as array indexes, so code 0 gives "m³/h" and "m³".
                final String flowUnit = FLOW_UNITS[data[16]];
                final String totalUnit = TOTAL_UNITS[data[17]];
                final NoCardControllerData noCard = NoCardControllerData.getInstance();
                noCard.setCurrentFlow(buffer.getFloat(0));
                noCard.setFlowUnits(flowUnit);
                noCard.setTotalUnits(totalUnit);
                // The litre total is multiplied by getConverterFactorLiter of the total unit.
                // WeeklyProgramActivity divides by the same factor to turn an entered volume back
                // into litres.
                noCard.setTotalVolume(buffer.getFloat(4) * IrrigationControlerData.getInstance().getConverterFactorLiter(totalUnit));
                // Litres per pulse is shown with a fixed " L" suffix, so 0.5 becomes "0.5 L".
                noCard.setPPVUnit(buffer.getFloat(12) + " L");
                IrrigationControlerData.getInstance().setRemainingVolume(buffer.getFloat(8));
                FourTwentyControlerData.getInstance().setFlowUnit(flowUnit);
                FPCControlerData.getInstance().setFlowView(flowUnit);
                break;
            case SETTINGS:
                // Cards Q and Y lay the settings out as copied params in [0-8] and [17-18],
                // morning and night hour/minute in [9-12], and a float flow value in [13-16].
                // Other cards hand the whole frame to the irrigation holder.
                if (mController == 'Q' || mController == 'Y') {
                    final FPCControlerData fpc = FPCControlerData.getInstance();
                    fpc.setCopyParamsOne(Arrays.copyOfRange(data, 0, 9));
                    fpc.setCopyParamsTwo(Arrays.copyOfRange(data, 17, 19));
                    fpc.setMornindPressureHour(data[9]);
                    fpc.setMornindPressureMin(data[10]);
                    fpc.setNightPressureHour(data[11]);
                    fpc.setNightPressureMin(data[12]);
                    fpc.setFPCFlowValue(buffer.getFloat(13));
                } else {
                    IrrigationControlerData.getInstance().setIrrigationHysteresis(data);
                }
                break;
            case FOUR_TWENTY:
                final FourTwentyControlerData fourTwenty = FourTwentyControlerData.getInstance();
                fourTwenty.setFourPulsePressure(buffer.getFloat(0));
                fourTwenty.setTwentyPulsePressure(buffer.getFloat(4));
                fourTwenty.setFlowToCopy(data[8]);
                break;
        }
    }

    private void showReadings() {
        final LinearLayout readings = (LinearLayout) findViewById(R.id.readings);
        final DesignFactory designFactory = DesignFactory.getInstance(this);
        final NoCardControllerData data = NoCardControllerData.getInstance();
        // Clearing first keeps repeated frames from stacking duplicate rows.
        readings.removeAllViews();
        readings.addView(designFactory.creatDetailRaw(readings, "Flow",
                Constants.DOUBLE_TWO_DIGIT_ACCURACY.format(data.getCurrentFlow()) + " " + data.getFlowUnits()));
        readings.addView(designFactory.creatDetailRaw(readings, "Total",
                Constants.DOUBLE_TWO_DIGIT_ACCURACY.format(data.getTotalVolume()) + " " + data.getTotalUnits()));
        readings.addView(designFactory.creatDetailRaw(readings, "Pipe size", data.getPipeSize() + "\""));
        // Only cards H and X add the litres-per-pulse row.
        if (mController == 'H' || mController == 'X') {
            readings.addView(designFactory.creatDetailRaw(readings, "PPV", data.getPPVUnit()));
        }
    }

    /**
     * The characteristic that holds what the card's own part shows; -1 for a card without one.
     */
    private int cardCharacteristic() {
        switch (mController) {
            case 'D':
                return FOUR_TWENTY;
            case 'Q':
            case 'Y':
                return SETTINGS;
            case 'R':
            case 'Z':
                return PROGRAM;
            default:
                return -1;
        }
    }

    private void showCard() {
        switch (mController) {
            case 'D':
                final FourTwentyDetailsFragment fourTwenty = new FourTwentyDetailsFragment();
                // Uses the flow unit decoded from the readings frame.
                fourTwenty.setFlow(NoCardControllerData.getInstance().getFlowUnits());
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fourTwenty).commit();
                break;
            case 'Q':
            case 'Y':
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,
                        new PressureDetailsFragment()).commit();
                break;
            default:
                // Irrigation cards use the framework fragment manager because programFragment
                // returns an android.app.Fragment, weekly or cyclic by the stored program.
                getFragmentManager().beginTransaction().replace(R.id.fragment_container,
                        IrrigationSelectionActivity.programFragment()).commit();
        }
        mCardShown = true;
        // The setup button appears only once a card part has been shown.
        findViewById(R.id.setup).setVisibility(View.VISIBLE);
    }

    public void openSetup(View view) {
        final Class<?> setupScreen;
        // Every card other than D, Q and Y, including those without a card part, goes to the
        // irrigation screens.
        switch (mController) {
            case 'D':
                setupScreen = FourTwentyActivity.class;
                break;
            case 'Q':
            case 'Y':
                setupScreen = PressureActivity.class;
                break;
            default:
                setupScreen = IrrigationSelectionActivity.class;
        }
        startActivity(new Intent(this, setupScreen));
    }

    @Override
    protected void onResume() {
        super.onResume();
        final IntentFilter filter = new IntentFilter(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        filter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        filter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        registerReceiver(mGattUpdateReceiver, filter);
        // Coming back from a setup screen, the controller is read again to show what it now holds.
        if (mServicesDiscovered) {
            requestData();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so broadcasts sent while another screen is on
        // top reach only that screen's receivers.
        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The field is null once onServiceDisconnected has run.
        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
        }
        // Unbinding lets BluetoothLeService.onUnbind close the GATT handle.
        unbindService(mServiceConnection);
    }
}
