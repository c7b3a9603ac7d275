/*
 * Converts an IrSignal's frame into the formats other transmitters need: a comma-separated text
 * pattern, or an integer array of microsecond timings.
 */
package com.draviria.remote.infrared.transmit;

import com.draviria.remote.ir.IrSignal;

class IrPatternUtils {

    /**
     * Writes the frequency followed by the frame repeated getRepeatCount() times, each value
     * followed by a comma. Frequency 38000, frame {1,2} and repeat 2 give "38000,1,2,1,2,". A
     * repeat of 0 gives only "38000,".
     */
    static String toPatternString(IrSignal signal) {
        StringBuilder builder = new StringBuilder();
        builder.append(signal.getFrequency() + ",");
        for(int r = 0; r < signal.getRepeatCount(); r++) {
            int[] frame = signal.getFrame();
            for (int f : frame) {
                builder.append(f + ",");
            }
        }
        return builder.toString();
    }

    static int[] scaleTimings(IrSignal signal) {
        // Each output entry is the frame value at the same index times whole microseconds per
        // cycle. The result is one entry shorter than the frame. At 38000 Hz (26 µs), {10,20,30}
        // gives {260,520}.
        int microsecPerCount = 1000000 / signal.getFrequency();
        int[] frame = signal.getFrame();
        int frameSize = frame.length - 1;
        int[] ret = new int[frameSize];
        for(int f = 1; f < frame.length; f++) {
            int f1 = f - 1;
            ret[f1] = (frame[f1] * microsecPerCount);
        }
        return ret;
    }

}
