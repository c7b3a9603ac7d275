/*
 * Start, stop and ambient-mode callbacks that each page fragment here implements.
 */
package com.draviria.remote.phone.fragments;

public interface BaseWearFragment {
    void onFragmentStart();
    void onFragmentStop();
    boolean onEnterAmbient();
    void onUpdateAmbient();
    boolean onExitAmbient();
}
