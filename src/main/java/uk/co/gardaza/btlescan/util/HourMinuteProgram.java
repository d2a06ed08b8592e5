package uk.co.gardaza.btlescan.util;

/** The class Holds one program and present it
 * @param hour: the hour of the program in 24  hours format
 * @param minut: the minute od the program
 */
public class HourMinuteProgram {
	private boolean mIsWorking;
	private String mAmOrPm = "AM";
	private String mTimeOfProgram;
	/**
	 * The raw 24-hour values are kept for sending and for equals. The display string is built once
	 * and never updated.
	 */
	public byte hourToSend;
	public byte minutToSend;
	
	/** HourMnutePrograme(byte hour, byte minut):
	*  The class Holds one program and present it
	*  @param hour: the hour of the program in 24  hours format
	*  @param minut: the minute od the program
	*/
	public HourMinuteProgram(byte hour, byte minut) {
		hourToSend = hour;
		minutToSend = minut;
		
		// 12 stays 12 PM and 13 to 23 become 1 to 11 PM. 0 becomes 12, so midnight prints as
		// "12:05 AM".
		if(hour > 11){
			hour = (hour == 12) ? 24 : hour;
			hour = (byte) (hour - 12);
			this.mAmOrPm = "PM";
		} else if (hour == 0) {
			hour = 12;
		}
		this.mTimeOfProgram = addZero(hour) + ":" + addZero(minut) + " " + mAmOrPm;
	}
	
	/**
	 * is working:a flag to say if this program is runing now
	 * @return A boolean about working:
	 * It's true when this program runing now  
	 */
	public boolean isWorking() {
		return mIsWorking;
	}

	
	/**
	 * set Working:set a flag to say if this program is runing now
	 * @param working: set working 			     
	 */
	public void setWorking(boolean working) {
		this.mIsWorking = working;
	}
	
	private String addZero(int time){
		// Pads only one-character numbers. A negative byte such as -5 is two characters and stays
		// unpadded.
		return (String.valueOf(time).length() < 2) ? "0" + String.valueOf(time) : String.valueOf(time);
	}
	
	 /**
	 * is this Program the same to the parameter
	 * @param HourMinuteProgram obj: will check if this object equals to 'this' Program
	 * @return  A boolean about if this Program the same to obj:
	 * It's true When 'this' equals to the parameter Program.
	*/
	public boolean equals(HourMinuteProgram obj) {
		// The parameter type makes this an overload, not an override of equals(Object).
		// Collections and Object-typed calls still compare by identity, and a null obj throws.
		return (this.hourToSend == obj.hourToSend) && (this.minutToSend == obj.minutToSend);
	}

	
	/**
	 * get Time Of Program:
	 * get the hour of this program
	 * @return  String hour of this program :
	 * String of the hour of this program in 12 hours format and AM/PM suffix.
	*/
	public String getTimeOfProgram() {
		return mTimeOfProgram;
	}
	
}
