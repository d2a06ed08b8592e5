/*
 * Holds a controller's readings and settings in one lazily created shared instance: total volume,
 * current flow, their unit strings, name, address, controller character and pipe size. Every
 * setter stores its value as given, except setPPVUnit, which first rewrites a numeric leading
 * token.
 */
package uk.co.gardaza.btlescan.util;

public class NoCardControllerData {

    private static NoCardControllerData ourInstance;

    private double m_TotalVolume;
    private String m_FlowUnits;
    private String m_TotalUnits;
    private double m_CurrentFlow;
    private String m_PPVUnit;
    private String mName;
    private String mAdress;
    private char mController;
    private int mPipeSize;

    public static NoCardControllerData getInstance() {
        if (ourInstance == null) {
            ourInstance = new NoCardControllerData();
        }
        return ourInstance;
    }

    private NoCardControllerData() {
    }

    public double getTotalVolume() {
        return m_TotalVolume;
    }

    public void setTotalVolume(double pTotalVolume) {
        this.m_TotalVolume = pTotalVolume;
    }

    public String getFlowUnits() {
        return m_FlowUnits;
    }

    public void setFlowUnits(String pFlowUnits) {
        this.m_FlowUnits = pFlowUnits;
    }

    public String getTotalUnits() {
        return m_TotalUnits;
    }

    public void setTotalUnits(String pTotalUnits) {
        this.m_TotalUnits = pTotalUnits;
    }

    public double getCurrentFlow() {
        return m_CurrentFlow;
    }

    public void setCurrentFlow(double pCurrentFlow) {
        this.m_CurrentFlow = pCurrentFlow;
    }

    public int getPipeSize() {
        return mPipeSize;
    }

    public void setPipeSize(int mPipeSize) {
        this.mPipeSize = mPipeSize;
    }

    public char getController() {
        return mController;
    }

    public void setController(char mController) {
        this.mController = mController;
    }

    public String getAdress() {
        return mAdress;
    }

    public void setAdress(String mAdress) {
        this.mAdress = mAdress;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public String getPPVUnit() {
        return m_PPVUnit;
    }

    /**
     * Stores the result of convertToInt, so "5.0 L" becomes "5 L".
     */
    public void setPPVUnit(String pPPVUnit) {
        this.m_PPVUnit = convertToInt(pPPVUnit);
    }

    /**
     * Splits on spaces; when the first token has no ASCII letter, parses it as a float and rejoins
     * it with the second token. A whole value loses its fraction, and "2.50 L" gives "2.5 L".
     * Null, or a first token containing a letter, is returned unchanged. A numeric input with no
     * second token throws ArrayIndexOutOfBoundsException, and a letter-free token that is not a
     * number throws NumberFormatException. Tokens after the second are dropped.
     */
    private String convertToInt(String pPPVUnit) throws  NumberFormatException{
        if(pPPVUnit != null) {
            String [] sarr = pPPVUnit.split(" ");
            if(!sarr[0].matches(".*[a-z].*") && !sarr[0].matches(".*[A-Z].*")){
                float fValue = Float.valueOf(sarr[0]);
                if (fValue == (int) fValue) {
                    pPPVUnit = ((int) fValue) + " " + sarr[1];

                } else {
                    pPPVUnit = fValue +" "+ sarr[1];
                }
            }
        }
        return pPPVUnit;
    }

}
