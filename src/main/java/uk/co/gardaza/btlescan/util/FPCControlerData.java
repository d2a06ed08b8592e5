/*
 * Keeps settings for one controller in a shared instance created on the first call: morning and
 * night times, pipe size, a flow value, the display flow unit and two raw parameter byte arrays.
 * getPressureUnit multiplies the pipe size's min and max pair by the factor ConverterFlowFactor
 * gives between the display unit and m³/h. getConverterFactorPressure returns the factor between
 * the display unit and the unit coded in the first byte of the second parameter array.
 * setPipeSize, setFlowView and setCopyParamsTwo must run before those calls.
 */
package uk.co.gardaza.btlescan.util;

import java.util.HashMap;

public class FPCControlerData {
	private int mMornindPressureHour;
	private int mMornindPressureMin;
	
	private int mNightPressureHour;
	private int mNightPressureMin;
	
	private int mPipeSize;
	private float mFPCFlowValue;
	
	private String mFlowView;
	
	private static FPCControlerData ourInstance;
	
	private byte[] mCopyParamsOne;
	private byte[] mCopyParamsTwo;
	
	
	/**
	 * Holds a min and max pair per pipe size; only sizes 1, 2, 3, 4, 6 and 8 have entries.
	 */
	private final HashMap<Integer, int[]> mPressureMap;
	
	
	
	public static FPCControlerData getInstance() {
		if(ourInstance == null){
			ourInstance = new FPCControlerData();
		}
		return ourInstance;
	}

	private FPCControlerData() {
		mPressureMap = new HashMap<Integer, int[]>();
		mPressureMap.put(1, new int[]{5,20});
		mPressureMap.put(2, new int[]{5,25});
		mPressureMap.put(3, new int[]{10,50});
		mPressureMap.put(4, new int[]{20,80});
		mPressureMap.put(6, new int[]{40,200});
		mPressureMap.put(8, new int[]{60,300});
	}
	public int getMornindPressureMin() {
		return mMornindPressureMin;
	}
	
	/**
	 * Each value is truncated after scaling; for example, pipe size 3 with view "gpm" gives {10,
	 * 50} × 4.40 = {44, 220}.
	 */
	public int[] getPressureUnit(){
		int[] minMaxPressure = new int[2];
		for(int i=0 ; i<2 ; i++){
			minMaxPressure[i] = (int) (mPressureMap.get(mPipeSize)[i] * getConvertFactorToMinMaxPressure());
		}
		
		
		return minMaxPressure;
	}
	
	public void setMornindPressureMin(int mornindPressureMin) {
		this.mMornindPressureMin = mornindPressureMin;
	}
	public int getMornindPressureHour() {
		return mMornindPressureHour;
	}
	public void setMornindPressureHour(int mornindPressureHour) {
		this.mMornindPressureHour = mornindPressureHour;
	}
	public int getNightPressureMin() {
		return mNightPressureMin;
	}
	public void setNightPressureMin(int nightPressureMin) {
		this.mNightPressureMin = nightPressureMin;
	}
	public int getNightPressureHour() {
		return mNightPressureHour;
	}
	public void setNightPressureHour(int nightPressureHour) {
		this.mNightPressureHour = nightPressureHour;
	}
	public float getFPCFlowValue() {
		return mFPCFlowValue;
	}
	public void setFPCFlowValue(float FPCFlowValue) {
		this.mFPCFlowValue = FPCFlowValue;
	}
	
	public byte[] getCopyParamsOne() {
		return mCopyParamsOne;
	}
	public void setCopyParamsOne(byte[] copyParamsOne) {
		this.mCopyParamsOne = copyParamsOne;
	}
	public byte[] getCopyParamsTwo() {
		return mCopyParamsTwo;
	}
	/**
	 * Stores the caller's array itself, so setFlowToCopy later writes into that same array.
	 */
	public void setCopyParamsTwo(byte[] copyParamsTwo) {
		this.mCopyParamsTwo = copyParamsTwo;
	}

	public String getFlowView() {
		return mFlowView;
	}

	public void setFlowView(String flowView) {
		this.mFlowView = flowView;
	}

	public void setPipeSize(int pipeSize) {
		this.mPipeSize = pipeSize;
	}
	
	/**
	 * Needs a non-empty array from setCopyParamsTwo; the byte written here is the unit code that
	 * getConverterFactorPressure reads.
	 */
	public void setFlowToCopy(byte flowToCopy) {
		this.mCopyParamsTwo[0] = flowToCopy;
	}
	public float getConvertFactorToMinMaxPressure(){
		float convertfactor;
		if(mFlowView.equals("m³/h")){
			convertfactor = 1;
		}
		else{
			convertfactor =  ConverterFlowFactor.getInstance().convertFctorFrom(mFlowView, "m³/h");
		}
		
		return convertfactor;
	}
	/**
	 * Maps codes 0 to 3 to the unit keys used by ConverterFlowFactor; any other code yields a
	 * string that is not a key there.
	 */
	private String bit2FlowUnit(byte b){
		String flowUnit = null;
		
		switch (b) {
		case 0:
			flowUnit = "m³/h";
			break;
		
		case 1:
			flowUnit = "ft³/m";
			break;
			
		case 2:
			flowUnit = "gpm";
			break;
			
		case 3:
			flowUnit = "L/s";
			break;

		default:
			flowUnit = "No Unit"; //error
			break;
		}
		
		return flowUnit;
	}

	public float getConverterFactorPressure(){
		return ConverterFlowFactor.getInstance().convertFctorFrom(mFlowView, bit2FlowUnit(mCopyParamsTwo[0]));
	}
}
