/*
 * Holds a map from remote keys to device categories, one instance per process, stored in a private
 * app file through Java serialization. getInstance starts from each key's own category, then
 * replaces the whole map with the stored one if reading succeeds. setMappings replaces the map and
 * writes it out. Read and write failures are swallowed, leaving the defaults or the in-memory map
 * as they were.
 */
package com.draviria.remote.infrared.setup;

import android.content.Context;

import com.draviria.remote.tv.DeviceCategory;
import com.draviria.remote.tv.RemoteKey;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class KeySetupStore {

	private final String fileName = "infraredKeySetup";

	private static KeySetupStore instance;

	@SuppressWarnings("unchecked")
	private HashMap<RemoteKey, DeviceCategory> mappings = new HashMap<RemoteKey, DeviceCategory>();

	private KeySetupStore() {
		resetMappings();
	}

	final static KeySetupStore getInstance(Context context) {
		if (instance == null) {
			instance = new KeySetupStore();
			instance.load(context);
		}

		return instance;
	}

	private void save(Context context) {
		try {
			FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			ObjectOutputStream os = new ObjectOutputStream(fos);
			os.writeObject(mappings);
			os.close();
			fos.close();
		} catch (Exception e) {
		}
	}

	private void load(Context context) {
		try {
			FileInputStream fis = context.openFileInput(fileName);
			ObjectInputStream is = new ObjectInputStream(fis);
			// The stored map replaces the defaults wholesale; any key it lacks is answered by
			// getMapping's fallback.
			mappings = (HashMap<RemoteKey, DeviceCategory>) is.readObject();
			is.close();
			fis.close();
		} catch (Exception e) {
		}
	}

	public DeviceCategory getMapping(RemoteKey key) {
		// Falls back to the key's own category when the map is null (setMappings accepts any map)
		// or has no entry for the key.
		return mappings != null && mappings.containsKey(key) ? mappings.get(key) : key.getCategory();
	}

	public HashMap<RemoteKey, DeviceCategory> getMappings() {
		// Returns a copy, so edits by the caller take effect only when passed back through
		// setMappings.
		return new HashMap<RemoteKey, DeviceCategory>(mappings);
	}

	public void setMappings(Context context, HashMap<RemoteKey, DeviceCategory> mappings) {
		this.mappings = mappings;
		save(context);
	}

	/**
	 * Changes memory only; nothing is written until setMappings.
	 */
	public void resetMappings() {
		mappings.clear();

		for (RemoteKey key : RemoteKey.values())
			mappings.put(key, key.getCategory());
	}
}
