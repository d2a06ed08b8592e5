/*
 * Stand-in for a flow controller, the Bluetooth LE device the app talks to; not its firmware. It
 * plays the controller's side under Robolectric's Bluetooth shadows: it advertises in the app's
 * name format, answers the app's connection with one service whose characteristics 0-5 hold the
 * values it is given (layouts in the README), keeps what the app writes so that a later read
 * returns it, and can notify and disconnect.
 */
package uk.co.gardaza.btlescan.standin;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Plays a controller's GATT side for the app's Bluetooth code. The constructor builds six
 * characteristics whose UUIDs are the service UUID with index + 1 added to its low bits, so
 * characteristic 3 is the service's low bits + 4. The notifying ones also get a client
 * configuration descriptor, and all of them start as 20 zero bytes. The builders (readings,
 * weekly, pressure and the rest) pack little-endian frames and store them through hold(), which
 * bypasses the write count, so writes() counts only what the app sets. The connection answer is
 * posted to the main looper, so notifyApp() and disconnect() need the app to have connected and
 * that looper to have run. Until then mGatt is null.
 */
public class ControllerStandIn {

    public static final int PROGRAM = 0, STATUS = 1, COMMANDS = 2, READINGS = 3, SETTINGS = 4, FOUR_TWENTY = 5;

    private static final UUID SERVICE_UUID = UUID.fromString("5a1e0000-6c0f-4d2a-9b1e-3c7f2e8d4a10");
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int[] PROPERTIES = {PROPERTY_READ | PROPERTY_WRITE, PROPERTY_READ | PROPERTY_NOTIFY,
            PROPERTY_WRITE, PROPERTY_READ | PROPERTY_NOTIFY, PROPERTY_READ | PROPERTY_WRITE, PROPERTY_READ | PROPERTY_WRITE};

    private final BluetoothDevice mDevice;
    private final String mLocalName;
    private final BluetoothGattService mService =
            new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private BluetoothGatt mGatt;

    /**
     * A characteristic as the controller holds it. The app and the controller share no memory:
     * what either side gets is a copy, and every value the app sets on it is counted as a write.
     */
    private static class ControllerCharacteristic extends BluetoothGattCharacteristic {
        private volatile int mWrites;

        ControllerCharacteristic(UUID uuid, int properties) {
            super(uuid, properties, PERMISSION_READ | PERMISSION_WRITE);
        }

        void hold(byte[] value) {
            super.setValue(value);
        }

        /**
         * The app writes from its own threads: the count goes up once the value is held.
         */
        @Override
        public synchronized boolean setValue(byte[] value) {
            boolean held = super.setValue(value.clone());
            mWrites++;
            return held;
        }

        @Override
        public synchronized byte[] getValue() {
            return super.getValue().clone();
        }
    }

    /**
     * @param localName the advertised name: "FC", the card letter, the pipe size, the shown name
     */
    public ControllerStandIn(String address, String localName) {
        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        mLocalName = localName;
        for (int i = 0; i < PROPERTIES.length; i++) {
            ControllerCharacteristic characteristic = new ControllerCharacteristic(
                    new UUID(SERVICE_UUID.getMostSignificantBits(), SERVICE_UUID.getLeastSignificantBits() + i + 1),
                    PROPERTIES[i]);
            if ((PROPERTIES[i] & PROPERTY_NOTIFY) != 0) {
                characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG,
                        BluetoothGattDescriptor.PERMISSION_WRITE));
            }
            characteristic.hold(new byte[20]);
            mService.addCharacteristic(characteristic);
        }
        shadowOf(mDevice).setGattConnectionInterceptor(this::answerConnection);
    }

    /**
     * A real link comes up a moment after the app asks for it: the answer is posted.
     */
    private void answerConnection(final BluetoothGatt gatt) {
        new Handler(Looper.getMainLooper()).post(() -> {
            mGatt = gatt;
            ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
            shadowGatt.addDiscoverableService(mService);
            shadowGatt.allowCharacteristicNotification(characteristic(STATUS));
            shadowGatt.allowCharacteristicNotification(characteristic(READINGS));
            shadowGatt.notifyConnection(mDevice.getAddress());
        });
    }

    public BluetoothDevice device() {
        return mDevice;
    }

    /**
     * The advertising data: the flags, then the complete local name.
     */
    public byte[] scanRecord() {
        byte[] name = mLocalName.getBytes(StandardCharsets.UTF_8);
        byte[] scanRecord = new byte[62];
        scanRecord[0] = 2;
        scanRecord[1] = 0x01;
        scanRecord[2] = 0x06;
        scanRecord[3] = (byte) (name.length + 1);
        scanRecord[4] = 0x09;
        System.arraycopy(name, 0, scanRecord, 5, name.length);
        return scanRecord;
    }

    /**
     * One advertisement to every LE scan running.
     */
    public void advertise(int rssi) {
        for (BluetoothAdapter.LeScanCallback callback :
                new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            callback.onLeScan(mDevice, rssi, scanRecord());
        }
    }

    public BluetoothGattCharacteristic characteristic(int index) {
        return mService.getCharacteristics().get(index);
    }

    /**
     * What the characteristic holds now: what it was given or what the app wrote last.
     */
    public byte[] value(int index) {
        return characteristic(index).getValue();
    }

    /**
     * How many times the app has written the characteristic.
     */
    public int writes(int index) {
        return ((ControllerCharacteristic) characteristic(index)).mWrites;
    }

    private ControllerStandIn set(int index, ByteBuffer value) {
        ((ControllerCharacteristic) characteristic(index)).hold(value.array());
        return this;
    }

    private static ByteBuffer frame(int length) {
        return ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Characteristic 3. Unit codes: flow 0 m³/h, 1 ft³/m, 2 gpm, 3 L/s; total 0 m³, 1 ft³, 2 gal,
     * 3 AI, 4 AF.
     */
    public ControllerStandIn readings(float flow, int flowUnit, float totalLitres, int totalUnit,
                                      float remainingLitres, float litresPerPulse) {
        return set(READINGS, frame(20).putFloat(0, flow).putFloat(4, totalLitres).putFloat(8, remainingLitres)
                .putFloat(12, litresPerPulse).put(16, (byte) flowUnit).put(17, (byte) totalUnit));
    }

    /**
     * Characteristic 1: state 6 a cyclic program runs, 7 a manual volume runs.
     */
    public ControllerStandIn status(int state, int rainOffDays) {
        return set(STATUS, frame(20).put(1, (byte) state).put(6, (byte) rainOffDays));
    }

    public ControllerStandIn fourTwenty(float fourMilliAmps, float twentyMilliAmps, int flowUnit) {
        return set(FOUR_TWENTY, frame(9).putFloat(0, fourMilliAmps).putFloat(4, twentyMilliAmps).put(8, (byte) flowUnit));
    }

    /**
     * Characteristic 4 of a pressure card; an hour of -1 is a window not set.
     */
    public ControllerStandIn pressure(byte[] otherSettings, float flow, int flowUnit, int morningHour,
                                      int morningMinute, int nightHour, int nightMinute) {
        return set(SETTINGS, frame(19).put(otherSettings, 0, 9).put(9, (byte) morningHour).put(10, (byte) morningMinute)
                .put(11, (byte) nightHour).put(12, (byte) nightMinute).putFloat(13, flow).put(17, (byte) flowUnit));
    }

    /**
     * Characteristic 4 of an irrigation card.
     */
    public ControllerStandIn hysteresis(float expectedFlow, int flowUnit, int pipeFill, int high, int low, int delay) {
        return set(SETTINGS, frame(9).putFloat(0, expectedFlow).put(4, (byte) flowUnit).put(5, (byte) pipeFill)
                .put(6, (byte) high).put(7, (byte) low).put(8, (byte) delay));
    }

    /**
     * Characteristic 0 holding a weekly program. Day bits: 0 Saturday, 1 Sunday, 2 Monday, ...,
     * 6 Friday; start times as hour, minute pairs, at most six.
     */
    public ControllerStandIn weekly(float litres, int dayBits, int... hourMinutePairs) {
        ByteBuffer program = frame(20).putFloat(0, litres).put(4, (byte) (dayBits & 0x7F));
        byte[] slots = new byte[12];
        Arrays.fill(slots, (byte) 0xFF);
        for (int i = 0; i < hourMinutePairs.length; i++) {
            slots[i] = (byte) hourMinutePairs[i];
        }
        program.position(5);
        program.put(slots);
        return set(PROGRAM, program);
    }

    /**
     * Characteristic 0 holding a cyclic program.
     */
    public ControllerStandIn cyclic(float litres, int everyDays, int everyHours, int everyMinutes,
                                    int daysToStart, int hour, int minute) {
        return set(PROGRAM, frame(20).putFloat(0, litres).put(4, (byte) 0x80).put(5, (byte) everyDays)
                .put(6, (byte) everyHours).put(7, (byte) everyMinutes).put(8, (byte) daysToStart)
                .put(9, (byte) hour).put(10, (byte) minute));
    }

    /**
     * Sends the characteristic's value to the app as a notification.
     */
    public void notifyApp(int index) {
        shadowOf(mGatt).getGattCallback().onCharacteristicChanged(mGatt, characteristic(index), value(index));
    }

    public void disconnect() {
        shadowOf(mGatt).notifyDisconnection(mDevice.getAddress());
    }
}
