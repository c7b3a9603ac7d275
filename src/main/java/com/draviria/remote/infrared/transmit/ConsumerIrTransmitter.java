/*
 * Sends IR through the platform's consumer IR service. Before each send, the frequency is adjusted
 * to one the emitter supports, and the pulse pattern may be converted from carrier counts to
 * microseconds depending on the device. The constructor throws when there is no emitter, so the
 * factory in IrTransmitter moves on.
 */
package com.draviria.remote.infrared.transmit;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.ConsumerIrManager;
import android.hardware.ConsumerIrManager.CarrierFrequencyRange;
import android.os.Build;

import com.draviria.remote.ir.IrSignal;

@TargetApi(19)
class ConsumerIrTransmitter extends IrTransmitter {

    private ConsumerIrManager irManager;

    ConsumerIrTransmitter(Context context) throws Exception {
        super();
        irManager = (ConsumerIrManager) context.getSystemService(Context.CONSUMER_IR_SERVICE);
        if(!irManager.hasIrEmitter()) {
            throw new Exception();
        }
    }

    /**
     * Keeps the requested frequency if any reported range contains it. Otherwise it uses the
     * minimum of the first range. For example, with one range of 30000–60000, a request of 38000
     * stays 38000 and a request of 25000 becomes 30000. It is also kept when no ranges are
     * reported.
     */
    private int getCarrierFrequency(int frequency) {
        if(irManager != null) {
            CarrierFrequencyRange[] carriers = irManager.getCarrierFrequencies();
            if(carriers != null && carriers.length > 0) {
                boolean inRange = false;
                for(CarrierFrequencyRange range : carriers) {
                    inRange = frequency >= range.getMinFrequency() && frequency <= range.getMaxFrequency();
                    if(inRange) {
                        break;
                    }
                }
                if(!inRange) {
                    frequency = carriers[0].getMinFrequency();
                }
            }
        }
        return frequency;
    }

    private int[] scalePattern(int[] pattern, int frequency) {
        // Works on a copy so the signal's own frame is never changed.
        int[] scaled = new int[pattern.length];
        System.arraycopy(pattern, 0, scaled, 0, pattern.length);
        int scaler = getTimingScale();
        if(scaler != 0) {
            for (int pos = 0; pos < scaled.length; pos++) {
                switch (scaler) {
                    case 1:
                        // Uses integer microseconds per carrier cycle. At 38000 Hz this is
                        // 1000000/38000 = 26, so a count of 10 becomes 260.
                        int microsecPerCount = 1000000 / frequency;
                        scaled[pos] = scaled[pos] * microsecPerCount;
                        break;
                    case 2:
                        double val = scaled[pos];
                        // Multiplies by a fixed factor and rounds up, so a count of 10 becomes
                        // ceil(262.72…) = 263 whatever the frequency.
                        scaled[pos] = (int) Math.ceil(val * 26.27272727272727);
                        break;
                    case 3:
                        // Uses half a cycle in whole microseconds. At 38000 Hz this is 26/2 = 13,
                        // so a count of 10 becomes 130.
                        int microsecPerHalfCount = (1000000 / frequency) / 2;
                        scaled[pos] = scaled[pos] * microsecPerHalfCount;
                        break;
                }
            }
        }
        return scaled;
    }

    // 0 leaves the pattern unscaled; other values select a conversion in scalePattern
    private int getTimingScale() {
        // Order matters: specific manufacturer and model pairs are matched before the API-level
        // rule, so they keep their own mode on any version.
        if(Build.MANUFACTURER.equalsIgnoreCase("HTC")) {
            return 1;
        } else if(Build.MANUFACTURER.equalsIgnoreCase("HUAWEI") && Build.MODEL.equalsIgnoreCase("PLK-L01")) {
            return 3;
        } else if(Build.MANUFACTURER.equalsIgnoreCase("Xiaomi") && Build.MODEL.equalsIgnoreCase("Redmi Note 4")) {
            return 2;
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return 1;
        } else if(Build.MANUFACTURER.equalsIgnoreCase("SAMSUNG") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Reads the text after the last dot of the release string. "4.4.2" gives 2, which
            // selects no scaling; "4.4.4" gives 4, which selects mode 2.
            int index = Build.VERSION.RELEASE.lastIndexOf(".");
            String minor = Build.VERSION.RELEASE.substring(index + 1);
            int release = Integer.valueOf(minor);
            if(release < 3) {
                return 0;
            }
            return 2;
        }
        return 0;
    }

    @Override
    public void transmit(IrSignal signal) {
        // The frequency is resolved first because scaling is based on the adjusted frequency, not
        // the requested one.
        int carrierFrequency = getCarrierFrequency(signal.getFrequency());
        int[] pattern = scalePattern(signal.getFrame(), carrierFrequency);
        irManager.transmit(carrierFrequency, pattern);
    }
}
