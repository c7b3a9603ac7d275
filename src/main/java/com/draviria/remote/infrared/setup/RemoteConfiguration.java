/*
 * Parses an XML remote definition into a map holding one infrared signal per remote key and serves
 * those signals as an IR store. parseXml walks the document, reading manufacturer and model from a
 * configuration element and building a signal from each key element's attributes and text body.
 * Errors outside a key's text body end parsing, keeping the keys already read. equals and hashCode
 * use only manufacturer and model, ignoring name, enabled flag and keys.
 */
package com.draviria.remote.infrared.setup;

import android.text.TextUtils;

import com.draviria.remote.ir.IrSignal;
import com.draviria.remote.tv.RemoteKey;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class RemoteConfiguration extends AbstractIrStore {

	private String manufacturer, model, name;

	private HashMap<RemoteKey, IrSignal> keys = new HashMap<RemoteKey, IrSignal>();

	private boolean enabled;

	public RemoteConfiguration(boolean enabled) {
		this.enabled = enabled;
	}

	private void parseKey(XmlPullParser parser) {
		String key = parser.getAttributeValue(null, "key");

		if (!TextUtils.isEmpty(key)) {
			// An unknown key name makes valueOf throw, and so does a missing numeric attribute in
			// Integer.valueOf; both escape this method and end the whole parse in parseXml.
			RemoteKey remoteKey = RemoteKey.valueOf(key);

			IrSignal irSignal = new IrSignal();
			irSignal.setFrequency(Integer.valueOf(parser.getAttributeValue(null, "frequency")));
			irSignal.setPeriod(Integer.valueOf(parser.getAttributeValue(null, "period")));
			irSignal.setPeriodTolerance(Integer.valueOf(parser.getAttributeValue(null, "periodTolerance")));
			irSignal.setRepeatCount(Integer.valueOf(parser.getAttributeValue(null, "repeatCount")));
			// The local variable is reused for the optional altName; when it is absent, the
			// signal's name is empty.
			key = parser.getAttributeValue(null, "altName");
			irSignal.setName(TextUtils.isEmpty(key) ? "" : key);

			try {
				// Advances the shared parser, so parseXml's next call continues after the text; a
				// key element without a non-empty text body adds nothing.
				int event = parser.next();
				if (event == XmlPullParser.TEXT) {
					key = parser.getText();

					if (!TextUtils.isEmpty(key)) {
						// Example: a body of "[10, 20, 30]" loses its brackets, splits on commas,
						// and after trimming yields the frame {10, 20, 30}.
						key = key.replaceAll("\\[", "").replaceAll("\\]", "");
						String[] values = key.split(",");
						int[] frame = new int[values.length];

						for (int i = 0; i < values.length; i++) {
							try {
								frame[i] = Integer.parseInt(values[i].trim());
							} catch (NumberFormatException e1) {
								// unparsable entries stay 0
							}
						}

						irSignal.setFrame(frame);
						// A later element for the same key replaces the earlier signal.
						keys.put(remoteKey, irSignal);
					}
				}
			} catch (Exception e) {
			}
		}
	}

	private void parseConfiguration(XmlPullParser parser) {
		manufacturer = parser.getAttributeValue(null, "device_manufacturer");
		model = parser.getAttributeValue(null, "device_model");
	}

	/**
	 * Returns a list of zero or one signal for the key.
	 */
	private ArrayList<IrSignal> keyListFor(RemoteKey key) {
		ArrayList<IrSignal> list = new ArrayList<IrSignal>();

		IrSignal irSignal = keys.get(key);
		if (irSignal != null)
			list.add(irSignal);

		return list;
	}

	public String getName() {
		return name;
	}

	@Override
	public ArrayList<IrSignal> getSignals(RemoteKey key) {
		return keyListFor(key);
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void parseXml(byte[] config) {
		if (config != null) {
			try {
				XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
				parserFactory.setNamespaceAware(true);
				XmlPullParser parser = parserFactory.newPullParser();

				ByteArrayInputStream inStream = new ByteArrayInputStream(config);
				// InputStreamReader without a charset decodes with the platform default charset.
				BufferedReader buffReader = new BufferedReader(new InputStreamReader(inStream));

				parser.setInput(buffReader);
				int event = parser.getEventType();

				while (event != XmlPullParser.END_DOCUMENT) {
					if (event == XmlPullParser.START_TAG) {
						String node = parser.getName();

						// Element names are compared case-insensitively.
						if ("configuration".equalsIgnoreCase(node))
							parseConfiguration(parser);
						else if ("key".equalsIgnoreCase(node))
							parseKey(parser);
					}

					event = parser.next();
				}
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void clear() {
		keys.clear();
	}

	public boolean hasKey(RemoteKey key) {
		return getKey(key) != null;
	}

	public IrSignal getKey(RemoteKey key) {
		return keys.get(key);
	}

	@Override
	public boolean isEmpty() {
		// keys is never reassigned, so this is true exactly when no signal has been stored.
		return keys != null && keys.isEmpty();
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public String getModel() {
		return model;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RemoteConfiguration other = (RemoteConfiguration) obj;
		if (manufacturer == null) {
			if (other.manufacturer != null)
				return false;
		} else if (!manufacturer.equals(other.manufacturer))
			return false;
		if (model == null) {
			if (other.model != null)
				return false;
		} else if (!model.equals(other.model))
			return false;
		return true;
	}

	public boolean isEnabled() {
		return enabled;
	}

	@SuppressWarnings("unchecked")
	HashMap<RemoteKey, IrSignal> copyKeys() {
		// Shallow clone: the copy shares its IrSignal objects with this configuration.
		return (HashMap<RemoteKey, IrSignal>) keys.clone();
	}

	@Override
	public int hashCode() {
		// Combines the same two fields as equals, so equal configurations hash alike.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((manufacturer == null) ? 0 : manufacturer.hashCode());
		result = prime * result + ((model == null) ? 0 : model.hashCode());
		return result;
	}
}
