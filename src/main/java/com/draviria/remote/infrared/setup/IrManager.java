/*
 * Sends IR commands for remote keys. The constructor creates the built-in transmitter; when a
 * device manager is selected, it loads that manager and creates an external transmitter, which
 * always takes priority when present. transmitKey asks the provider for a key's signals and sends
 * them in order, pausing commandTimeout milliseconds between sends. setProvider and reset notify
 * listeners, while setTransmitter and releaseTransmitter swap or drop the external transmitter.
 */
package com.draviria.remote.infrared.setup;

import android.content.Context;

import com.draviria.remote.phone.R;
import com.draviria.remote.infrared.device.zmote.ZmoteManager;
import com.draviria.remote.infrared.transmit.IrTransmitter;
import com.draviria.remote.infrared.device.DeviceManager;
import com.draviria.remote.infrared.device.anymote.AnymoteDeviceManager;
import com.draviria.remote.ir.IrSignal;
import com.draviria.remote.ir.IrType;
import com.draviria.remote.tv.RemoteKey;
import com.draviria.remote.util.DeviceTypeStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class IrManager implements IrControl {
    private IrProvider provider;
    private IrTransmitter builtinTransmitter;
    private IrTransmitter externalTransmitter;
    private Context context;
    private ArrayList<IrListener> listeners;
    /**
     * Pause in milliseconds between the signals of one key, read from a string resource. A
     * non-numeric value makes the constructor throw NumberFormatException.
     */
    private int commandTimeout;

    public IrManager(Context context) {
        this.context = context;
        // Can be null, which is why hasTransmitter checks it.
        this.builtinTransmitter = IrTransmitter.create(context);
        this.commandTimeout = Integer.valueOf(context.getString(R.string.command_timeout));
        listeners = new ArrayList<>();
        DeviceManager deviceManager = DeviceManager.getSelected(context);
        if(deviceManager != null){
            deviceManager.load();
            externalTransmitter = deviceManager.createTransmitter(true);
        }
    }

    private void sendSignal(IrSignal signal) {
        IrTransmitter transmitter = activeTransmitter();
        if (transmitter != null) {
            transmitter.transmit(signal);
        }
    }

    /**
     * True as soon as any registered device manager reports support; false for a null or empty
     * list.
     */
    private boolean hasExternalDevice() {
        List<DeviceManager> managers = DeviceManager.getAll(context);
        boolean found = false;
        if (managers != null && !managers.isEmpty()) {
            for (DeviceManager manager : managers) {
                found = manager.isSupported();
                if (found) {
                    break;
                }
            }
        }
        return found;
    }

    /**
     * This list has no lock. Listeners run on the thread that changed the provider.
     */
    private void notifyListeners() {
        Iterator<IrListener> it = listeners.iterator();
        while(it.hasNext()){
            it.next().onUpdated();
        }
    }

    /**
     * The external transmitter wins over the built-in one. The result is null only when neither
     * exists.
     */
    private IrTransmitter activeTransmitter()
    {
        IrTransmitter result = null;
        if (externalTransmitter != null)
        {
            result = externalTransmitter;
        }
        else if (builtinTransmitter != null)
        {
            result = builtinTransmitter;
        }
        return result;
    }

    @Override
    public IrProvider getProvider() {
        return provider;
    }
    /**
     * Blocks the calling thread for (n − 1) pauses: for example, three signals with a timeout of
     * 300 sleep twice, 600 ms in total. A send that throws anything other than
     * InterruptedException is swallowed. That failed send is not counted and skips its pause.
     */
    @Override
    public void transmitKey(RemoteKey key) {
        if(isProviderReady()) {
            if (hasActiveTransmitter()) {
                ArrayList<IrSignal> signals = provider.getSignals(key);
                if (signals != null && !signals.isEmpty()) {
                    int index = 0;
                    int size = signals.size();
                    for(IrSignal signal : signals) {
                        try {
                            sendSignal(signal);
                            index++;
                            if (index < size) {
                                Thread.sleep(commandTimeout);
                            }
                        } catch (InterruptedException ex) {
                            // Restores the interrupt flag and stops sending the remaining signals.
                            Thread.currentThread().interrupt();
                            break;
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        }
    }

    @Override
    public void addListener(IrListener listener) {
        // Duplicates, judged by equals, are ignored.
        if(!listeners.contains(listener)){
            listeners.add(listener);
        }
    }

    @Override
    public void setProvider(IrProvider provider)
    {
        this.provider = provider;
        notifyListeners();
    }

    /**
     * The previous external transmitter is stopped unless it equals the new one. Passing null
     * stops the old one and falls back to the built-in transmitter.
     */
    @Override
    public void setTransmitter(IrTransmitter transmitter)
    {
        if (externalTransmitter != null && !externalTransmitter.equals(transmitter))
        {
            externalTransmitter.stop();
        }
        externalTransmitter = transmitter;
    }

    @Override
    public void transmit(IrSignal signal)
    {
        if (hasActiveTransmitter() && signal != null){
            sendSignal(signal);
        }
    }
    /**
     * ANY counts the built-in transmitter or any supported external device manager, and INTERNAL
     * counts only the built-in one. The external types ask their own manager singletons, whatever
     * transmitter is active.
     */
    @Override
    public boolean supports(IrType type){
        boolean result = false;
        boolean external;
        switch (type)
        {
            case ANY: {
                external = hasExternalDevice();
                result = (builtinTransmitter != null) || external;
                break;
            }
            case INTERNAL: {
                external = false;
                result = (builtinTransmitter != null) || external;
                break;
            }
            case EXTERNAL_ANYMOTE: {
                DeviceManager anymote = AnymoteDeviceManager.getInstance(context);
                result = anymote.isSupported();
                break;
            }
            case EXTERNAL_ZMOTE: {
                DeviceManager zmote = ZmoteManager.getInstance(context);
                result = zmote.isSupported();
                break;
            }
        }
        return result;
    }

    /**
     * Does nothing without a provider. Otherwise it clears the provider's memory and all stored
     * device data, then notifies listeners.
     */
    @Override
    public void reset() {
        if(provider != null) {
            provider.clear();
            DeviceTypeStore.clearAll(context);
            notifyListeners();
        }
    }

    @Override
    public void removeListener(IrListener listener) {
        listeners.remove(listener);
    }

    /**
     * Counts only the built-in transmitter; hasActiveTransmitter also includes an external one.
     */
    @Override
    public boolean hasTransmitter()
    {
        return builtinTransmitter != null;
    }

    /**
     * Same priority as activeTransmitter; returns null when neither transmitter exists.
     */
    @Override
    public IrType getActiveType()
    {
        IrTransmitter transmitter = null;
        if (externalTransmitter != null)
        {
            transmitter = externalTransmitter;
        }
        else if (builtinTransmitter != null)
        {
            transmitter = builtinTransmitter;
        }
        if (transmitter == null)
        {
            return null;
        }
        return transmitter.getType();
    }

    @Override
    public boolean isTransmitterAvailable()
    {
        boolean result = false;
        IrTransmitter transmitter = activeTransmitter();
        if (transmitter != null)
        {
            result = transmitter.isAvailable();
        }
        return result;
    }
    @Override
    public boolean isTransmitterSupported() {
        boolean result = false;
        IrTransmitter transmitter = activeTransmitter();
        if (transmitter != null)
        {
            result = transmitter.isSupported();
        }
        return result;
    }

    /**
     * Has no effect without an external transmitter; the built-in one is never connected here.
     */
    @Override
    public void connectTransmitter() {
        if (externalTransmitter != null)
        {
            externalTransmitter.connect();
        }
    }

    /**
     * For IrCache, ready means reload found at least one default signal.
     */
    @Override
    public boolean isProviderReady() {
        return (provider != null) && (!provider.isEmpty());
    }

    /**
     * Disconnects the external transmitter instead of stopping it. Afterwards sends fall back to
     * the built-in transmitter.
     */
    @Override
    public void releaseTransmitter() {
        if (externalTransmitter != null){
            externalTransmitter.disconnect();
            externalTransmitter = null;
        }
    }

    public boolean hasActiveTransmitter() {
        return activeTransmitter() != null;
    }
}
