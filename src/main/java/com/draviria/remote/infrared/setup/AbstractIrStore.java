/*
 * Base for IR providers that keep per-key device mappings. Loading, saving and clearing mappings
 * all forward to the store returned by getStore, which is the KeySetupStore singleton unless a
 * subclass overrides it.
 */
package com.draviria.remote.infrared.setup;

import android.content.Context;

import com.draviria.remote.tv.DeviceCategory;
import com.draviria.remote.tv.RemoteKey;

import java.util.HashMap;

public abstract class AbstractIrStore implements IrProvider {
    public HashMap<RemoteKey, DeviceCategory> loadMapping(Context context){
        return getStore(context).getMappings();
    }
    public void saveMapping(Context context, HashMap<RemoteKey, DeviceCategory> keys){
        getStore(context).setMappings(context, keys);
    }
    public void clear(Context context){
        getStore(context).resetMappings();
    }
    protected KeySetupStore getStore(Context context){
        return KeySetupStore.getInstance(context);
    }
}
