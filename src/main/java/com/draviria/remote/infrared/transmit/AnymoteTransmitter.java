/*
 * Sends IR signals through a list of AnyMoteDevice objects, sending each signal to every entry in
 * turn. connect() starts connections to the entries that are not yet connected and blocks until
 * each one reports an outcome or a timeout passes. disconnect() ends the open connections and then
 * empties the list. After that, transmit does nothing and isAvailable() returns false.
 */
package com.draviria.remote.infrared.transmit;

import com.draviria.remote.analytics.AnalyticsTracker;
import com.draviria.remote.ir.IrSignal;
import com.draviria.remote.ir.IrType;
import com.draviria.remote.util.AppUtils;
import com.welvivio.anymotesdk.AnyMoteDevice;
import com.welvivio.anymotesdk.ConnectionListener;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Sends every signal to each AnyMoteDevice entry in the list.
 */
public class AnymoteTransmitter extends IrTransmitter {

    private List<AnyMoteDevice> anymotes;

    public AnymoteTransmitter(List<AnyMoteDevice> anymotes) {
        this.anymotes = anymotes;
    }

    @Override
    public void stop() {
        disconnect();
    }

    @Override
    public void transmit(IrSignal signal) {
        AnalyticsTracker.logTvCommandExtIr("Anymote");
        for(AnyMoteDevice anymote : anymotes) {
            // Each send is wrapped on its own, so a failure on one device does not stop the signal
            // from reaching the rest.
            try {
                anymote.sendIrPattern(signal.getFrequency(), signal.getFrame());
            } catch (Exception e) {
            }
        }
    }

    @Override
    public IrType getType() {
        return IrType.EXTERNAL_ANYMOTE;
    }

    /**
     * Returns true as soon as any entry's isConnected() is true. Returns false for an empty list.
     */
    @Override
    public boolean isAvailable() {
        boolean ret = false;
        for(AnyMoteDevice anymote : anymotes) {
            ret = anymote.isConnected();
            if(ret) {
                break;
            }
        }
        return ret;
    }

    @Override
    public void disconnect() {
        for (AnyMoteDevice anymote : anymotes) {
            if (anymote.isConnected()) {
                anymote.disconnect();
            }
        }
        // Clears the same list object given to the constructor, so the caller's list is emptied as
        // well.
        anymotes.clear();
    }

    @Override
    public boolean isSupported() {
        // Availability of this transmitter type depends on Bluetooth being enabled, not on any
        // device being connected.
        return AppUtils.isBluetoothEnabled();
    }

    /**
     * Counts one latch slot per entry. Entries whose isConnected() is already true release their slot at
     * once. The others release it on whichever of the three callbacks fires first.
     */
    @Override
    public void connect() {
        if(anymotes != null && !anymotes.isEmpty()) {
            try {
                final CountDownLatch latch = new CountDownLatch(anymotes.size());
                for (AnyMoteDevice anymote : anymotes) {
                    if (!anymote.isConnected()) {
                        anymote.addConnectionListener(new ConnectionListener() {
                            @Override
                            public void onError(ConnectionListener.ConnectionError error) {
                                latch.countDown();
                            }

                            @Override
                            public void onConnected() {
                                latch.countDown();
                            }

                            @Override
                            public void onDisconnected() {
                                latch.countDown();
                            }
                        });
                        anymote.connect();
                    } else {
                        latch.countDown();
                    }
                }
                // Blocks the calling thread until every slot is released or 30 seconds pass. The
                // timeout result is not checked, and an interrupt ends the wait silently.
                latch.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
        }
    }

}
