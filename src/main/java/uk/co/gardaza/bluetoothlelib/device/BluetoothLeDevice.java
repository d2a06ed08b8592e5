/*
 * Wraps one scan result (device, signal strength, raw advertising bytes, time) and accepts it only
 * when its local name carries the controller mark and a known pipe size, so every instance that
 * exists can answer getController and getPipeSize without further checks. The name is parsed once
 * in the constructor. Parceling writes the four raw inputs, and CREATOR rebuilds through the same
 * constructor, so the name is parsed and checked again on the receiving side.
 */
package uk.co.gardaza.bluetoothlelib.device;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import java.nio.charset.StandardCharsets;

/**
 * One advertisement of a flow controller. The advertised local name starts with four characters
 * that the list hides: the mark "FC", the controller (card) letter and the pipe size in inches
 * (1, 2, 3, 4, 6 or 8). "FCR2Orchard" is an irrigation card on a 2" pipe, listed as "Orchard".
 */
public class BluetoothLeDevice implements Parcelable {

    private static final int AD_TYPE_SHORT_LOCAL_NAME = 0x08;
    private static final int AD_TYPE_COMPLETE_LOCAL_NAME = 0x09;
    private static final String CONTROLLER_MARK = "FC";
    private static final String PIPE_SIZES = "123468";

    private final BluetoothDevice mDevice;
    private final int mRssi;
    private final byte[] mScanRecord;
    private final long mTimestamp;
    private final String mLocalName;

    /**
     * Throws NullPointerException for an advertisement that is not a controller's, which
     * MainActivity's scan callback skips.
     */
    public BluetoothLeDevice(BluetoothDevice device, int rssi, byte[] scanRecord, long timestamp) {
        mDevice = device;
        mRssi = rssi;
        mScanRecord = scanRecord;
        mTimestamp = timestamp;
        mLocalName = readLocalName(scanRecord);
        // The checks run left to right so each one guards the next: null before length, and length
        // 4 before charAt(3). For "FCR2Orchard" the mark matches and '2' is found in PIPE_SIZES;
        // "FCR5x" fails because '5' is absent.
        if (mLocalName == null || mLocalName.length() < 4 || !mLocalName.startsWith(CONTROLLER_MARK)
                || PIPE_SIZES.indexOf(mLocalName.charAt(3)) < 0) {
            throw new NullPointerException("Not a flow controller: " + mLocalName);
        }
    }

    /**
     * Walks the advertising data structures (length, type, data) for the local name.
     */
    private static String readLocalName(byte[] scanRecord) {
        int index = 0;
        // Each structure is one length byte, one type byte, then length-1 data bytes; the loop
        // needs at least the length and type bytes to remain.
        while (index + 1 < scanRecord.length) {
            // Masking reads the length as 0..255 instead of a negative Java byte.
            int length = scanRecord[index] & 0xFF;
            // A zero length, or one whose data would run past the array, ends the walk with no
            // name. With length 5 at index 0 the structure covers indexes 0..5, so the array needs
            // at least 6 bytes.
            if (length == 0 || index + length >= scanRecord.length) {
                return null;
            }
            int type = scanRecord[index + 1] & 0xFF;
            if (type == AD_TYPE_COMPLETE_LOCAL_NAME || type == AD_TYPE_SHORT_LOCAL_NAME) {
                // The data starts after the type byte and spans length-1 bytes; the first name
                // structure found wins, whether short or complete.
                return new String(scanRecord, index + 2, length - 1, StandardCharsets.UTF_8);
            }
            // Skips the length byte plus the bytes it counts, landing on the next structure's
            // length byte.
            index += length + 1;
        }
        return null;
    }

    public String getLocalName() {
        return mLocalName;
    }

    public int getRssi() {
        return mRssi;
    }

    public String getAddress() {
        return mDevice.getAddress();
    }

    public char getController() {
        return mLocalName.charAt(2);
    }

    public int getPipeSize() {
        // Turns the digit character into its number: '2' - '0' = 2.
        return mLocalName.charAt(3) - '0';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mDevice, flags);
        dest.writeInt(mRssi);
        // The raw record is written rather than the parsed name, so createFromParcel can run the
        // constructor again; CREATOR must read the values in this same order.
        dest.writeByteArray(mScanRecord);
        dest.writeLong(mTimestamp);
    }

    public static final Creator<BluetoothLeDevice> CREATOR = new Creator<BluetoothLeDevice>() {
        @Override
        public BluetoothLeDevice createFromParcel(Parcel in) {
            return new BluetoothLeDevice((BluetoothDevice) in.readParcelable(BluetoothDevice.class.getClassLoader()),
                    in.readInt(), in.createByteArray(), in.readLong());
        }

        @Override
        public BluetoothLeDevice[] newArray(int size) {
            return new BluetoothLeDevice[size];
        }
    };
}
