/*
 * Holds shared settings for a controller with four-pulse and twenty-pulse pressure values, plus a
 * table of five flow values per key. getQArr returns the row for the current key multiplied by the
 * factor between the current flow unit and m³/h. getConvertFactor gives the factor between the
 * flow unit and the unit coded by mFlowToCopy. setKeyPressure and a flow unit must be set before
 * either call.
 */
package uk.co.gardaza.btlescan.util;

import java.util.HashMap;
import java.util.Map;

public class FourTwentyControlerData {
	/**
	 * Holds five values for each of the keys 1, 2, 3, 4, 6 and 8; any other key makes the lookup
	 * in getQArr fail.
	 */
	private Map<Integer, float[]> mQmap;
	private float mFourPulsePressure;
	private float mTwentyPulsePressure;
	
	private int mKeyPressure;
	
	private byte mFlowToCopy;
	private String mFlowUnit;
	
	private static FourTwentyControlerData ourInstance;
	
	public static FourTwentyControlerData getInstance() {
		if(ourInstance == null){
			ourInstance = new FourTwentyControlerData();
		}
		return ourInstance;
	}

	private FourTwentyControlerData() {
		mQmap = new HashMap<Integer, float[]>();
		mQmap.put(1, new float[]{0.16f,0.256f,16,20,30});
		mQmap.put(2, new float[]{0.25f,0.4f,25,31.25f,50});
		mQmap.put(3, new float[]{0.63f,1,63,78.75f,125});
		mQmap.put(4, new float[]{0.8f,1.28f,100,125,200});
		mQmap.put(6, new float[]{2,3.2f,250,312.5f,400});
		mQmap.put(8, new float[]{3.2f,4,400,500,600});
	}

	public void setKeyPressure(int keyPressure) {
		this.mKeyPressure = keyPressure;
	}
	public float[] getQArr() {
		float[] qmapAfterConvert = new float[5];
		float convertFactor = getConvertFactorToQ();
		
		for (int i = 0 ; i<5; i ++){
			// For example, key 3 in "L/s" uses factor 0.277, giving 0.63 × 0.277 ≈ 0.175 up to 125
			// × 0.277 = 34.625.
			qmapAfterConvert[i] = mQmap.get(mKeyPressure)[i] * convertFactor;
		}
		return qmapAfterConvert;
	}
	
	/**
	 * Also stores flowUnit, so later getQArr and getConvertFactor calls use this unit too.
	 */
	public float[] getQArrFrom(String flowUnit) {
		this.mFlowUnit = flowUnit;
		float[] qmapAfterConvert = new float[5];
		float convertFactor = getConvertFactorToQ();
		
		for (int i = 0 ; i<5; i ++){
			qmapAfterConvert[i] = mQmap.get(mKeyPressure)[i] * convertFactor;
		}
		return qmapAfterConvert;
	}
	

	public float getFourPulsePressure() {
		return mFourPulsePressure;
	}

	public void setFourPulsePressure(float fourPulsePressure) {
		this.mFourPulsePressure = fourPulsePressure;
	}

	public float getTwentyPulsePressure() {
		return mTwentyPulsePressure;
	}

	public void setTwentyPulsePressure(float twentyPulsePressure) {
		this.mTwentyPulsePressure = twentyPulsePressure;
	}
	public byte getFlowToCopy() {
		return mFlowToCopy;
	}

	public void setFlowToCopy(byte flowToCopy) {
		this.mFlowToCopy = flowToCopy;
	}

	public String getFlowUnit() {
		return mFlowUnit;
	}

	public void setFlowUnit(String flowUnit) {
		this.mFlowUnit = flowUnit;
	}

	/**
	 * Returns 1 when the unit code maps to the current unit; codes outside 0 to 3 map to a string
	 * that ConverterFlowFactor has no row for.
	 */
	public float getConvertFactor() {
		if(mFlowUnit.equals(bit2FlowUnit(mFlowToCopy))){
			return 1.0f;
		}
		return ConverterFlowFactor.getInstance().convertFctorFrom(mFlowUnit, bit2FlowUnit(mFlowToCopy));
	}
	public float getConvertFactorToQ(){
		float convertfactor;
		if(mFlowUnit.equals("m³/h")){
			convertfactor = 1;
		}
		else{
			convertfactor =  ConverterFlowFactor.getInstance().convertFctorFrom(mFlowUnit, "m³/h");
		}
		
		return convertfactor;
	}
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
		
}
