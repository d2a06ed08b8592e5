/*
 * Declares one method that returns pressure values as a float array.
 */
package uk.co.gardaza.btlescan.util;

public interface IPressureMethods {
	public float[] getPressure();
}
