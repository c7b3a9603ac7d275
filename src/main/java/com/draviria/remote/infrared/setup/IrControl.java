/*
 * Contract for sending IR. A provider supplies the signals for each remote key, a built-in or
 * external transmitter sends them, and listeners are told when the provider changes or is reset.
 */
package com.draviria.remote.infrared.setup;

import com.draviria.remote.ir.IrSignal;
import com.draviria.remote.ir.IrType;
import com.draviria.remote.infrared.transmit.IrTransmitter;
import com.draviria.remote.tv.RemoteKey;

public interface IrControl {
    void setProvider(IrProvider provider);
    IrProvider getProvider();
    void transmitKey(RemoteKey key);
    void transmit(IrSignal signal);
    void addListener(IrListener listener);
    void removeListener(IrListener listener);
    boolean hasTransmitter();
    boolean supports(IrType type);
    void setTransmitter(IrTransmitter transmitter);
    IrType getActiveType();
    boolean isTransmitterAvailable();
    boolean isTransmitterSupported();
    void connectTransmitter();
    void reset();
    boolean isProviderReady();
    void releaseTransmitter();
}
