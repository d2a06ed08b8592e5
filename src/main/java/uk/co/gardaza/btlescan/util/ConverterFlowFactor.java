/*
 * Holds conversion factors between four flow units as a map of maps, keyed first by flowUnit and
 * then by currentFlow, and builds it on the first getInstance call. The controller data classes
 * below use it to scale stored values into the unit being shown.
 */
package uk.co.gardaza.btlescan.util;

import java.util.HashMap;
import java.util.Map;

public class ConverterFlowFactor {
	private static ConverterFlowFactor ourInstance;
	
	/**
	 * The outer key is the unit being converted from and the inner key is the unit being converted
	 * to; no unit maps to itself, so convertFctorFrom handles requests where both units are the
	 * same.
	 */
	private Map<String, Map<String, Float>> mConvertFactors;
	
	public static ConverterFlowFactor getInstance() {
		if(ourInstance == null){
			ourInstance = new ConverterFlowFactor();
		}
		return ourInstance;
	}

	private ConverterFlowFactor() {
		mConvertFactors = new HashMap<String, Map<String,Float>>();
		this.fillM3MapOfFactors();
		this.fillfFt3MapOfFactors();
		this.fillLsMapOfFactors();
		this.fillGPMMapOfFactors();
	}
	
	private void fillM3MapOfFactors(){
		Map<String, Float> m3convertFactors = new HashMap<String, Float>();
		m3convertFactors.put("ft³/m",1.699f);
		m3convertFactors.put("gpm", 0.22f);
		m3convertFactors.put("L/s", 3.6f);
		mConvertFactors.put("m³/h", m3convertFactors);
	}
	
	private void fillfFt3MapOfFactors(){
		Map<String, Float> ftconvertFactors = new HashMap<String, Float>();
		ftconvertFactors.put("m³/h",0.58f);
		ftconvertFactors.put("gpm", 0.13f);
		ftconvertFactors.put("L/s", 2.11f);
		mConvertFactors.put("ft³/m", ftconvertFactors);
	}
	
	private void fillGPMMapOfFactors(){
		Map<String, Float> gpmconvertFactors = new HashMap<String, Float>();
		gpmconvertFactors.put("ft³/m",7.48f);
		gpmconvertFactors.put("m³/h", 4.40f);
		gpmconvertFactors.put("L/s", 15.85f);
		mConvertFactors.put("gpm", gpmconvertFactors);		
	}
	
	private void fillLsMapOfFactors(){
		Map<String, Float> lsconvertFactors = new HashMap<String, Float>();
		lsconvertFactors.put("ft³/m",0.47f);
		lsconvertFactors.put("gpm", 0.063f);
		lsconvertFactors.put("m³/h", 0.277f);
		mConvertFactors.put("L/s", lsconvertFactors);		
	}
	
	/**
	 * Equal units return 1 without a lookup; otherwise both strings must match the keys exactly,
	 * superscript included, so ("gpm", "m³/h") returns 4.40.
	 */
	public float convertFctorFrom(String flowUnit, String currentFlow){
		if(flowUnit.equals(currentFlow)){
			return 1;
		}
		return mConvertFactors.get(flowUnit).get(currentFlow);
	}
}
