package com.draviria.remote.i.transmit;

import com.draviria.remote.analytics.AnalyticsTracker;
import com.draviria.remote.ir.IrSignal;
import com.draviria.remote.ir.IrType;
import com.draviria.remote.util.AppUtils;
import com.welvivio.anymotesdk.a_2;
import com.welvivio.anymotesdk.c_2;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Sends every signal to each a_2 entry in the list.
 */
public class AnymoteTransmitter extends IrTransmitter {

    private List<a_2> anymotes;

    public AnymoteTransmitter(List<a_2> anymotes) {
        this.anymotes = anymotes;
    }

    @Override
    public void stop() {
        disconnect();
    }

    @Override
    public void transmit(IrSignal signal) {
        AnalyticsTracker.logTvCommandExtIr("Anymote");
        // An exception from one entry is swallowed so the remaining entries still receive the
        // signal.
        for(a_2 anymote : anymotes) {
            try {
                anymote.a(signal.getFrequency(), signal.getFrame());
            } catch (Exception e) {
            }
        }
    }

    @Override
    public IrType getType() {
        return IrType.EXTERNAL_ANYMOTE;
    }

    /**
     * Returns true as soon as any entry's b() is true. Returns false for an empty list.
     */
    @Override
    public boolean isAvailable() {
        boolean ret = false;
        for(a_2 anymote : anymotes) {
            ret = anymote.b();
            if(ret) {
                break;
            }
        }
        return ret;
    }

    @Override
    public void disconnect() {
        for (a_2 anymote : anymotes) {
            if (anymote.b()) {
                anymote.c();
            }
        }
        // The list from the constructor is emptied, so later sends reach nothing.
        anymotes.clear();
    }

    @Override
    public boolean isSupported() {
        return AppUtils.isBluetoothEnabled();
    }

    /**
     * Counts one latch slot per entry. Entries whose b() is already true release their slot at
     * once. The others release it on whichever of the three callbacks fires first.
     */
    @Override
    public void connect() {
        if(anymotes != null && !anymotes.isEmpty()) {
            try {
                final CountDownLatch latch = new CountDownLatch(anymotes.size());
                for (a_2 anymote : anymotes) {
                    if (!anymote.b()) {
                        anymote.a(new c_2() {
                            @Override
                            public void a(c_2.a_2 error) {
                                latch.countDown();
                            }

                            @Override
                            public void e() {
                                latch.countDown();
                            }

                            @Override
                            public void g() {
                                latch.countDown();
                            }
                        });
                        anymote.a();
                    } else {
                        latch.countDown();
                    }
                }
                // The wait ends after 30 seconds or on an interrupt, and connect then returns
                // without reporting which entries finished.
                latch.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
        }
    }

}
