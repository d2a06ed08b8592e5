package uk.co.gardaza.btlescan.fragments;

/**
 * this class is status of pressure and time
 */
public enum Pressure {

    FTOMTIME,
    TOTIME,

}
