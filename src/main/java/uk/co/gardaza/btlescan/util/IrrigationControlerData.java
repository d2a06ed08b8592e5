/*
 * Decodes byte arrays from an irrigation controller into fields of one lazily created shared
 * instance, which getters then hand back. setIrrigationStatus, setIrrigationData and
 * setIrrigationHysteresis each parse their own array layout. setIrrigationData picks a cyclic or a
 * weekly schedule from the top bit of byte 4 and rebuilds the day flags on every call. Remaining
 * and manual volumes and the working flags can also be set directly. Unit conversion factors sit
 * in a map filled at construction.
 */
package uk.co.gardaza.btlescan.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class IrrigationControlerData {

    /**
     * Created on the first getInstance call and returned by every later one.
     */
    private static IrrigationControlerData ourInstance = null;
    private int mRainOff;
    private float mQuantity;
    private float mQuantityLeft;
    private float mExpectedFlow;
    private byte mPipeFillTime, mLowFlowHysteresis, mHighFlowHysteresis, mDelayToClose;
    private int mCyclicEveryDaysToStart, mCyclicEveryHoursToStart, mCyclicEveryMinutsToStart;
    private int mCyclicDaysToStart, mCyclicHoursToStart, mCyclicMinutsToStart;
    private boolean mCyclicWorrking;
    private boolean mManualWorking;
    private float mManualVolume = 0;
    /**
     * Hold the last arrays passed in, by reference, not copies.
     */
    private byte[] mHysteresisCopy;
    private byte[] mIrrigationStatus;
    private ArrayList<HourMinuteProgram> mHourMinutePrograms;
    /**
     * Seven day flags built from the bitmask in byte 4 of the data array; null until
     * setIrrigationData runs.
     */
    private boolean[] mWorkingDaysWeakly;

    private Map<String, Double> mConvertFactors = new HashMap<>();

    public static IrrigationControlerData getInstance() {
        if (ourInstance == null) {
            ourInstance = new IrrigationControlerData();
        }
        return ourInstance;
    }

    private IrrigationControlerData() {
        mConvertFactors.put("m³", 1e-3);
        mConvertFactors.put("ft³", 3.5314666721e-2);
        mConvertFactors.put("gal", 264.17205236e-3);
        mConvertFactors.put("AI", 9.7285581853e-6);
        mConvertFactors.put("AF", 8.1071318212e-7);
        mHourMinutePrograms = new ArrayList<>();
    }

    /**
     * Reads byte 6 as an unsigned value and takes both working flags from byte 1: 6 means cyclic,
     * 7 means manual, and anything else clears both. The array must hold at least 7 bytes.
     */
    public void setIrrigationStatus(byte[] pIrrigationStatus) {
        mRainOff = pIrrigationStatus[6] & 0xFF;
        mCyclicWorrking = pIrrigationStatus[1] == 6 ;
        mManualWorking = pIrrigationStatus[1] == 7;
        mIrrigationStatus = pIrrigationStatus;
    }
    public void setIrrigationData(byte[] pIrrigationData) {
        // Bytes 0 to 3 form a little-endian float.
        mQuantity = byteArr2Float(new byte[]{pIrrigationData[0], pIrrigationData[1], pIrrigationData[2], pIrrigationData[3]});
        int lValueInDecimal = pIrrigationData[4] & 0xFF;
        setDaysInWeak(pIrrigationData[4]);
        // A value above 127 means bit 7 is set: 0x81 gives 129 and takes the cyclic branch, while
        // bit 0 still sets a day flag. In that branch the program list keeps its previous
        // contents.
        if (lValueInDecimal > 127) {
            //cyclic
            cyclicIrigationProgram(pIrrigationData);
        } else {
            weaklyIrigationProgram(pIrrigationData);
            //weakly
        }
    }

    private void weaklyIrigationProgram(byte[] pIrrigationData) {
        setTimeOfPrograms(pIrrigationData);


    }

    /**
     * Reads six pairs, at indexes 5 and 6 up to 15 and 16, so the array needs 17 bytes. A pair is
     * skipped when either byte is -1 (0xFF).
     */
    private void setTimeOfPrograms(byte[] pIrrigationData) {
        mHourMinutePrograms.clear();
        int lIndex = 5;
        for (int i = 0; i < 6; i++, lIndex += 2) {
            if (pIrrigationData[lIndex] != -1 && pIrrigationData[lIndex + 1] != -1) {
                mHourMinutePrograms.add(new HourMinuteProgram(pIrrigationData[lIndex], pIrrigationData[lIndex + 1]));
            }
        }
    }
    /**
     * True when at least one day flag is set; setIrrigationData must run first, since the array is
     * null before that.
     */
    public boolean isWeekly(){
        for(Boolean week : mWorkingDaysWeakly){
            if(week){
                return true;
            }
        }
        return false;
    }

    /**
     * Bit i sets day i for i from 0 to 6, and bit 7 is never read. The rotation by 5 then moves
     * bit 0 to index 5, bit 1 to index 6 and bit 2 to index 0.
     */
    private void setDaysInWeak(byte lDecimalRepresentation) {
        byte lByte = lDecimalRepresentation;
        mWorkingDaysWeakly = new boolean[7];
        for(int i = 0; i < 7 ; i++){
            if ( (lByte & 1) > 0 ) {
                mWorkingDaysWeakly[i] = true;
            }
            lByte = (byte) (lByte >> 1);
        }
        rotate(mWorkingDaysWeakly,5);

    }
    /**
     * Moves the last k entries to the front, writes the result back into nums and also returns it
     * as a separate array. A k equal to the length leaves the order unchanged, and k must not be
     * negative.
     */
    public boolean[] rotate(boolean[] nums, int k) {
        if (k > nums.length)
            k = k % nums.length;
        boolean[] result = new boolean[nums.length];

        for (int i = 0; i < k; i++) {
            result[i] = nums[nums.length - k + i];
        }
        int index =0;
        for (int i = k; i < nums.length; i++) {
            result[i] = nums[index++];
        }

        System.arraycopy(result, 0, nums, 0, nums.length);
        return result;
    }
    /**
     * Returns the live array, so changes the caller makes affect this instance.
     */
    public boolean [] getDaysToWork(){
        return mWorkingDaysWeakly;
    }

    /**
     * Stores bytes 5 to 10 as signed values, so a byte above 127 reads as negative.
     */
    private void cyclicIrigationProgram(byte[] pIrrigationData) {

        mCyclicEveryDaysToStart = pIrrigationData[5];
        mCyclicEveryHoursToStart = pIrrigationData[6];
        mCyclicEveryMinutsToStart = pIrrigationData[7];
        mCyclicDaysToStart = pIrrigationData[8];
        mCyclicHoursToStart = pIrrigationData[9];
        mCyclicMinutsToStart = pIrrigationData[10];
    }

    /**
     * Reads the first four bytes; fewer than four throws BufferUnderflowException.
     */
    public float byteArr2Float(byte[] value) {
        return ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getFloat();
    }

    public ArrayList<HourMinuteProgram> getProgramUnits() {
        return mHourMinutePrograms;
    }

    public int getRainOff() {
        return mRainOff;
    }

    public float getQuantity() {
        return mQuantity;
    }

    public double getQuantityLeft() {
        return mQuantityLeft;
    }

    /**
     * Bytes 0 to 3 hold the little-endian expected flow and bytes 5 to 8 hold single settings;
     * byte 4 is not read.
     */
    public void setIrrigationHysteresis(byte[] byteArrayExtra) {
        mDelayToClose = byteArrayExtra[8];
        mHighFlowHysteresis = byteArrayExtra[6];
        mLowFlowHysteresis = byteArrayExtra[7];
        mPipeFillTime = byteArrayExtra[5];
        mExpectedFlow = byteArr2Float(new byte[]{byteArrayExtra[0], byteArrayExtra[1], byteArrayExtra[2], byteArrayExtra[3]});
        mHysteresisCopy = byteArrayExtra;
    }

    public float getExpectedFlow() {
        return mExpectedFlow;
    }

    public byte getPipeFillTime() {
        return mPipeFillTime;
    }

    public byte getLowFlowHysteresis() {
        return mLowFlowHysteresis;
    }

    public byte getHighFlowHysteresis() {
        return mHighFlowHysteresis;
    }

    public byte getDelayToClose() {
        return mDelayToClose;
    }
    /**
     * Unboxes the map value, so a unit that is not one of the five keys throws
     * NullPointerException.
     */
    public double getConverterFactorLiter(String pUnitToConvert) {
        return mConvertFactors.get(pUnitToConvert);

    }

    public int getCyclicMinutsToStart() {
        return mCyclicMinutsToStart;
    }

    public int getCyclicHoursToStart() {
        return mCyclicHoursToStart;
    }

    public int getCyclicDaysToStart() {
        return mCyclicDaysToStart;
    }

    public int getCyclicEveryMinutsToStart() {
        return mCyclicEveryMinutsToStart;
    }

    public int getCyclicEveryHoursToStart() {
        return mCyclicEveryHoursToStart;
    }

    public int getCyclicEveryDaysToStart() {
        return mCyclicEveryDaysToStart;
    }

    public boolean isCyclicWorking() {
        return mCyclicWorrking;
    }

    public byte[] getHysteresisCopy() {
        return mHysteresisCopy;
    }

    public byte[] getIrrigationStatus() {
        return mIrrigationStatus;
    }

    /**
     * Returns the float stored by setManualVolume, widened to double.
     */
    public double getManualVolume() {
        return mManualVolume;
    }

    public void setManualVolume(float pManualVolume) {
        this.mManualVolume = pManualVolume;
    }

    public void setRemainingVolume(double pRemainingVolume) {
        mQuantityLeft = (float) pRemainingVolume;
    }

    public boolean isManualWorking() {
        return mManualWorking;
    }

    public void setCyclicWork(boolean pWork) {
        mCyclicWorrking = pWork;
    }

    public void setManualWorking(boolean pWork) {
        mManualWorking = pWork;
    }
}
