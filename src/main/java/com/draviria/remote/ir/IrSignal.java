/*
 * Holds one IR command: carrier frequency, period, period tolerance, repeat count, and a frame of
 * timings that toString labels as microseconds. It is filled either from an HtcIrData or through
 * setters. Transmitters read it through the getters for frequency, repeat count and frame.
 */
package com.draviria.remote.ir;

import com.htc.htcircontrol.HtcIrData;

import java.util.Arrays;

public class IrSignal {
    private int frequency;
    private int period;
    private int periodTolerance;
    private int repeatCount;
    private int[] frame;
    private String name = "";

    public IrSignal(){
    }
    public IrSignal(HtcIrData data){
        frequency = data.getFrequency();
        period = data.getPeriod();
        periodTolerance = data.getPeriodTolerance();
        repeatCount = data.getRepeatCount();
        frame = data.getFrame();
        // Pads an odd-length frame with a trailing zero so its length is always even. For example,
        // a 67-entry frame becomes 68 entries ending in 0.
        if(frame.length % 2 != 0){
            frame = Arrays.copyOf(frame, frame.length + 1);
            frame[frame.length - 1] = 0;
        }
    }
    public int getRepeatCount() {
        return repeatCount;
    }
    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }
    public void setName(String name) {
        this.name = name;
    }
    /**
     * Stored as given, without the even-length padding that the HtcIrData constructor applies.
     */
    public void setFrame(int[] frame) {
        this.frame = frame;
    }
    public int getFrequency() {
        return frequency;
    }
    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }
    public void setPeriod(int period) {
        this.period = period;
    }
    /**
     * Returns the internal array itself, so changes made by the caller alter this signal.
     */
    public int[] getFrame() {
        return frame;
    }
    public void setPeriodTolerance(int periodTolerance) {
        this.periodTolerance = periodTolerance;
    }
    /**
     * A signal built with the no-argument constructor must get a frame through setFrame before
     * this is called, since the frame is iterated.
     */
    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append("Frequency: " + frequency);
        sb.append("\r\n");
        sb.append("Period: " + period);
        sb.append("\r\n");
        sb.append("Period Tolerance: " + periodTolerance);
        sb.append("\r\n");
        sb.append("Repeat Count: " + repeatCount);
        sb.append("\r\n");
        sb.append("Frame in microsec: ");
        sb.append("\r\n");
        for(int f : frame){
            sb.append(f + "  ");
        }
        return sb.toString();
    }
}
