package uk.co.gardaza.btlescan.util;

public class CalcPulseFormulas {
	private static CalcPulseFormulas ourInstance = new CalcPulseFormulas();

	public static CalcPulseFormulas getInstance() {
		return ourInstance;
	}

	private CalcPulseFormulas() {}
	//calc the pulse under q1
	public int calcDotUnderQOne(float dot, float QOne){
		// The pulse scale is split at 25, 40, 60 and 75, and each method maps one segment
		// linearly. Example: QOne 10, dot 5 gives step 2.5 and pulse 12. The int cast truncates
		// toward zero.
		float  step = 25 / QOne;
		return (int)(dot*step);
	}
	
	//calc the pulse between q1 and q2
	public int calcPulseBetweenQOneAndQTwo(float dot, float QOne, float QTwo){
		// Equal QOne and QTwo divide by zero, giving Infinity or NaN, which the int cast turns
		// into Integer.MAX_VALUE, Integer.MIN_VALUE or 0.
		float  step = 15 / (QTwo - QOne);
		return (int)(25 + (dot - QOne) * step);
	}
	
	//calc the pulse between q2 and q3
	public int calcPulseBetweenQTwoAndQThree(float dot, float QTwo, float QThree){
		float  step = 20 / (QThree - QTwo);
		
		return (int)(40 + (dot - QTwo) * step);
	}
	
	//calc the pulse between q3 and q4
	public int calcPulseBetweenQTreeAndQFour(float dot, float QThree, float QFour){
		float  step = 15 / (QFour - QThree);
		return (int)(60 + (dot - QThree) * step);	
	}
	//calc the pulse over q4
	public int calcPulseOverQFour(float dot, float QFour, float max){
		// A dot equal to max gives pulse 100.
		float  step = 25 / (max - QFour);
		return (int)(75 + (dot - QFour) * step);
	}
	
	//calc the q under 25 pulse
	public float calcPulseUnderTwentyFive(int dot, float QOne){
		// These methods invert the pulse methods above, taking a pulse back to a q on the same
		// segment. Example: QOne 10, pulse 12 gives 4.8.
		float step = QOne / 25;
		return dot*step;
	}
	
	//calc the q between 25 pulse to 40 pulse
	public float calcPulseBetweenTwentyFiveAndForty(int dot, float QOne, float QTwo){
		float step = (QTwo - QOne) / 15;
		return QOne + (dot - 25) * step;
	}
	
	//calc the q between 40 pulse to 60 pulse
	public float calcPulseBetweenFortyAndSixty(int dot, float QTwo, float QThree){
		float step = (QThree - QTwo) / 20;
		return QTwo + (dot - 40) * step;
	}
	
	//calc the q between 60 pulse to 75 pulse
	public float calcPulseBetweenSixtyAndSeventyFive(int dot, float QThree, float QFour){
		float step = (QFour - QThree) / 15;
		return QThree + (dot - 60) * step;
	}
	
	//calc the q over 75 pulse
	public float calcPulseOverSevntyFive(int dot, float QFour, float max){
		float step = (max - QFour) / 25;
		return QFour + (dot - 75) * step;
	}
}
