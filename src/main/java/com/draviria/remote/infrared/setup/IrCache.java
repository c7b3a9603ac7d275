/*
 * In-memory IR code cache. reloadAll reads the stored code files for TV, cable box, hi-fi and
 * media into codesByDevice. reload then fills signalsByKey with one default signal per remote key,
 * taken from the key's mapped device or else from the TV. getSignals collects a key's signal from
 * every enabled device for ALL-category keys; other keys try their active category first and fall
 * back to the default. Loading must come before lookups, because isEmpty stays true until reload
 * has found at least one signal.
 */
package com.draviria.remote.infrared.setup;

import android.content.Context;

import com.draviria.remote.ir.IrSignal;
import com.draviria.remote.tv.DeviceCategory;
import com.draviria.remote.tv.RemoteKey;
import com.draviria.remote.util.DeviceTypeStore;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public final class IrCache extends AbstractIrStore {
    private static IrCache instance;
    /**
     * Holds only non-empty configurations, because entries are added through putDevice and
     * tryLoad.
     */
    private HashMap<DeviceCategory, RemoteConfiguration> codesByDevice;
    private HashMap<RemoteKey, IrSignal> signalsByKey;
    private IrCache(){
    }
    /**
     * Not synchronized. Both maps are created together with the first instance.
     */
    public static IrCache getInstance(){
        if(instance == null){
            instance = new IrCache();
            instance.codesByDevice = new HashMap<DeviceCategory, RemoteConfiguration>();
            instance.signalsByKey = new HashMap<RemoteKey, IrSignal>();
        }
        return instance;
    }
    /**
     * Returns null for an unknown, empty or disabled category.
     */
    private IrSignal findSignal(RemoteKey key, DeviceCategory category){
        IrSignal signal = null;
        RemoteConfiguration config = codesByDevice.get(category);
        if((config != null) && !config.isEmpty() && config.isEnabled()){
            signal = config.getKey(key);
        }
        return signal;
    }
    /**
     * Caches any non-empty file, even a disabled one, but returns true only when it is enabled. So
     * reloadAll's result means at least one enabled device was loaded.
     */
    private boolean tryLoad(Context context, DeviceCategory category){
        RemoteConfiguration config = readDevice(context, category);
        boolean loaded = false;
        if(config != null && !config.isEmpty()){
            putDevice(category, config);
            loaded = config.isEnabled();
        }
        return loaded;
    }
    /**
     * A missing file gives null instead of an exception.
     */
    private RemoteConfiguration readDevice(Context context, DeviceCategory category){
        RemoteConfiguration config = null;
        try{
            byte[] content = DeviceTypeStore.loadChannelData(context, category);
            boolean enabled = DeviceTypeStore.isDeviceEnabled(context, category);
            config = new RemoteConfiguration(enabled);
            config.parseXml(content);
        }catch(FileNotFoundException fe){
        }
        return config;
    }
    /**
     * Returns a list of zero or one signal.
     */
    private ArrayList<IrSignal> collectSignals(RemoteKey key){
        ArrayList<IrSignal> signals = new ArrayList<IrSignal>();
        DeviceCategory category = key.getActiveCategory();
        IrSignal signal = null;
        if(category != null){
            signal = findSignal(key, category);
        }
        if(signal == null) {
            // fall back to the cached default signal for the key
            signal = signalsByKey.get(key);
        }
        if(signal != null){
            signals.add(signal);
        }
        return signals;
    }
    /**
     * Goes over every cached device. The added list skips a configuration object that is
     * registered under two categories, so its signal is not collected twice. The order follows
     * HashMap iteration, so the order of sends across devices is unspecified.
     */
    private ArrayList<IrSignal> collectAllSignals(RemoteKey key) {
        ArrayList<IrSignal> signals = new ArrayList<IrSignal>();
        Collection<RemoteConfiguration> configs = codesByDevice.values();
        ArrayList<RemoteConfiguration> added = new ArrayList<RemoteConfiguration>();
        for(RemoteConfiguration config : configs){
            if(!config.isEmpty() && config.isEnabled() && !added.contains(config)){
                IrSignal signal = config.copyKeys().get(key);
                if(signal != null){
                    signals.add(signal);
                    added.add(config);
                }
            }
        }
        added.clear();
        return signals;
    }

    /**
     * Called by reload after the map is cleared. Keys with no usable device get no entry.
     */
    private void populate(Context context) {
        for(RemoteKey key : RemoteKey.values()) {
            RemoteConfiguration config = findDeviceFor(context, key);
            if(config != null){
                signalsByKey.put(key, config.getKey(key));
            }
        }
    }

    /**
     * Example: if a key is mapped to HIFI but the HIFI entry is missing, disabled or lacks the
     * key, the TV entry is used when it is enabled and has the key; otherwise the result is null.
     */
    public RemoteConfiguration findDeviceFor(Context context, RemoteKey key){
        DeviceCategory custom = resolveDeviceType(context, key);
        RemoteConfiguration config = codesByDevice.get(custom);
        if (config == null || !config.isEnabled() || !config.hasKey(key)) {
            config = codesByDevice.get(DeviceCategory.TV);
            if (config != null && (!config.isEnabled() || !config.hasKey(key))) {
                config = null;
            }
        }
        return config;
    }
    @Override
    public ArrayList<IrSignal> getSignals(RemoteKey key) {
        ArrayList<IrSignal> result = null;
        // Dispatches on the key's own category, not on any user mapping.
        switch (key.getCategory()) {
            case ALL: {
                result = collectAllSignals(key);
                break;
            }
            default: {
                result = collectSignals(key);
                break;
            }
        }
        return result;
    }
    public void removeDevice(DeviceCategory category) {
        codesByDevice.remove(category);
    }
    /**
     * Null or empty configurations are ignored, so any existing entry for the category stays in
     * place.
     */
    public void putDevice(DeviceCategory category, RemoteConfiguration config){
        if(config != null && !config.isEmpty()){
            codesByDevice.put(category, config);
        }
    }
    /**
     * A user mapping stored in KeySetupStore overrides the key's built-in category.
     */
    public DeviceCategory resolveDeviceType(Context context, RemoteKey key){
        DeviceCategory customType = getStore(context).getMapping(key);
        if(customType == null){
            customType = key.getCategory();
        }
        return customType;
    }
    public RemoteConfiguration getDevice(DeviceCategory category) {
        return codesByDevice.get(category);
    }
    /**
     * Clears only memory; stored mappings and code files are left unchanged.
     */
    @Override
    public void clear(){
        signalsByKey.clear();
        codesByDevice.clear();
    }
    @Override
    public boolean isEmpty(){
        return signalsByKey == null || signalsByKey.isEmpty();
    }
    /**
     * Uses |= so every category is loaded even after one succeeds. Returns whether an enabled
     * device loaded, not whether reload found signals.
     */
    public boolean reloadAll(Context context){
        boolean found = false;
        found |= tryLoad(context, DeviceCategory.TV);
        found |= tryLoad(context, DeviceCategory.CABLE_BOX);
        found |= tryLoad(context, DeviceCategory.HIFI);
        found |= tryLoad(context, DeviceCategory.MEDIA);
        reload(context);
        return found;
    }
    /**
     * Rebuilds the defaults from devices already cached, without reading any files.
     */
    public boolean reload(Context context){
        signalsByKey.clear();
        populate(context);
        return !signalsByKey.isEmpty();
    }
}
