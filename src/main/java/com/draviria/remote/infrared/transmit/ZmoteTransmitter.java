/*
 * Sends IR through a list of RemoteDevice objects, where a device counts as usable once it holds a
 * token. connect() refreshes device addresses through the ZmoteManager singleton, then requests
 * tokens for devices that lack one and waits for every reply or a timeout. transmit sends each
 * signal to every device. disconnect() clears the tokens and empties the list, which leaves later
 * sends with nothing to do.
 */
package com.draviria.remote.infrared.transmit;

import android.content.Context;

import com.draviria.zmote.ConnectionListener;
import com.draviria.zmote.RemoteDevice;
import com.draviria.remote.analytics.AnalyticsTracker;
import com.draviria.remote.infrared.device.zmote.ZmoteManager;
import com.draviria.remote.ir.IrSignal;
import com.draviria.remote.ir.IrType;
import com.draviria.remote.util.AppUtils;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ZmoteTransmitter extends IrTransmitter {

    private List<RemoteDevice> zmotes;
    private Context appContext;

    public ZmoteTransmitter(List<RemoteDevice> zmotes, Context context) {
        this.zmotes = zmotes;
        // Keeps only the application context, which is then used for the Wi-Fi check and the
        // manager lookup.
        this.appContext = context.getApplicationContext();
    }

    @Override
    public void stop() {
        disconnect();
    }

    @Override
    public void transmit(IrSignal signal) {
        AnalyticsTracker.logTvCommandExtIr("zmote");
        for(RemoteDevice zmote : zmotes) {
            // Each send is wrapped on its own, so one failing device does not stop the others.
            try {
                zmote.sendIr(signal.getFrequency(), signal.getFrame());
            } catch (Exception e) {
            }
        }
    }

    @Override
    public IrType getType() {
        return IrType.EXTERNAL_ZMOTE;
    }

    @Override
    public boolean isAvailable() {
        // Returns true once any device holds a token. An empty list gives false.
        boolean ret = false;
        for(RemoteDevice zmote : zmotes) {
            ret = zmote.hasToken();
            if(ret) {
                break;
            }
        }
        return ret;
    }

    @Override
    public void disconnect() {
        for (RemoteDevice zmote : zmotes) {
            if (zmote.hasToken()) {
                zmote.clearToken();
            }
        }
        zmotes.clear();
    }

    @Override
    public boolean isSupported() {
        // This transmitter is supported only while Wi-Fi is connected, whatever state the devices
        // are in.
        return AppUtils.isWifiConnected(appContext);
    }

    @Override
    public void connect() {
        if(zmotes != null && !zmotes.isEmpty()) {
            try {
                // One latch slot per device. A device that already has a token releases its slot
                // at once. The others release it on the first success or failure reply.
                final CountDownLatch latch = new CountDownLatch(zmotes.size());
                ((ZmoteManager)ZmoteManager.getInstance(appContext)).addDevices(zmotes);
                for (RemoteDevice zmote : zmotes) {
                    if (!zmote.hasToken()) {
                        zmote.setListener(new ConnectionListener() {
                            @Override
                            public void onSuccess() {
                                latch.countDown();
                            }

                            @Override
                            public void onFailure() {
                                latch.countDown();
                            }
                        });
                        zmote.requestToken();
                    } else {
                        latch.countDown();
                    }
                }
                // Blocks the caller for up to 30 seconds. A timeout or an interrupt ends the wait
                // without an error, and some devices may still lack a token.
                latch.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
        }
    }
}
