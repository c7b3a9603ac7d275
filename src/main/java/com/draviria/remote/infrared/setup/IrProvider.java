/*
 * Source of IR signals per remote key. One key can yield several signals, and they are sent in
 * list order.
 */
package com.draviria.remote.infrared.setup;

import com.draviria.remote.ir.IrSignal;
import com.draviria.remote.tv.RemoteKey;

import java.util.ArrayList;

public interface IrProvider {
    ArrayList<IrSignal> getSignals(RemoteKey key);
    void clear();
    boolean isEmpty();
}
