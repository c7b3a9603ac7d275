/*
 * Handler that turns messages into callbacks. A message with what 1 and arg1 0 carries an
 * HtcIrData under the Result key, which is wrapped as an IrSignal and passed to onKeyLoaded. A
 * message with what 1 and any other arg1 calls onLoaded. Nothing happens while no callback is set.
 */
package com.draviria.remote.ir;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.draviria.remote.infrared.setup.callback.ConfigListener;
import com.htc.htcircontrol.HtcIrData;

public class IrHandler extends Handler {
    private ConfigListener callback;
    @Override
    public void handleMessage(Message msg) {
        int msgType = msg.what;
        int errCode = msg.arg1;
        if (msgType == 1) {
            if (errCode == 0) {
                Bundle data = msg.getData();
                HtcIrData irdata = (HtcIrData) data
                        .getSerializable("Result");
                if (callback != null) {
                    IrSignal signal = new IrSignal(irdata);
                    callback.onKeyLoaded(signal);
                }
            } else if (callback != null) {
                callback.onLoaded();
            }
        }
    }
}
