/*
 * Single-method callback; implementers handle onSwitchFragment, which takes no arguments.
 */
package uk.co.gardaza.btlescan.util;

public interface OnPressureFragmentChangeListener {
    void onSwitchFragment();
}
