/*
 * Talks HTTP to networked IR blasters and to a cloud registry that lists them. A lazily created
 * singleton keeps an application context plus a registry device id and secret, which init loads
 * from default shared preferences and registration saves. init must run before any call that reads
 * a string resource or preference. requestDevices registers on first use, then posts the
 * credentials to list devices, keeping only connected ones with a local IP. requestToken fetches a
 * per-device token over the local network, and sendIr posts a frequency and comma-joined pattern
 * using the device's IP and token.
 */
package com.draviria.zmote;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.draviria.remote.phone.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZmoteClient {

	private static ZmoteClient instance;

	private static String idKeyPref = "store_key_id";
	private static String secretKeyPref = "store_key_secret"; 

	private Context context;
	private String deviceId;
	private String secret;

	/**
	 * Scans the whole list, so with duplicate names the last match wins; returns null when nothing
	 * matches.
	 */
	private RemoteDevice findByName(List<RemoteDevice> devices, String name) {
		RemoteDevice device = null;
		for (RemoteDevice candidate: devices) {
			if (candidate.getName().equals(name)) {
				device = candidate;
			}
		}
		return device;
	}
	
	private RemoteDevice parseDevice(JSONObject o) throws JSONException {
		// The state comparison ignores case; getString throws when a key is missing, and
		// fetchDevices catches that per entry and skips the entry.
		if (o != null && "connected".equalsIgnoreCase(o.getString("state"))) {
			String ip = o.getString("localIP");
			if (!TextUtils.isEmpty(ip)) {
				String name = o.getString("name");
				return new RemoteDevice(name, ip);
			} 
		}

		return null;
	}

	public static ZmoteClient getInstance() {
		if (instance == null) {
			instance = new ZmoteClient();
		}
		return instance;
	}

	public void init(Context context) {
		// Only the first call stores the context and loads credentials; later calls change
		// nothing.
		if (this.context == null) {
			this.context = context.getApplicationContext();
			this.secret = loadPref(secretKeyPref);
			this.deviceId = loadPref(idKeyPref);
		}
	}

	/**
	 * Registers if needed, then looks devices up on a new thread. The callback runs on that
	 * thread, and gets null if either step throws.
	 */
	public void requestDevices(final DevicesCallback callback) {
		new Thread() {
			@Override
			public void run() {
				try {
					// Registration runs before the lookup so fetchDevices has credentials; without
					// them fetchDevices returns an empty list instead of throwing.
					registerIfNeeded();
					List<RemoteDevice> devices = fetchDevices();
					if (callback != null) {
						callback.onDevicesFound(devices);
					}
				} catch (Exception e1) {
					if (callback != null) {
						callback.onDevicesFound(null);
					}
				}
			}
		}.start();
	}

	public void sendIr(RemoteDevice device, int frequency, int[] pattern) {
		if (device != null) {
			// Runs on the caller's thread and swallows every failure, including a null pattern, so
			// the caller learns nothing about the outcome.
			try {
				String patternEnc = encodeIrPattern(pattern);
				String url = context.getString(R.string.send_ir_url, device.getIp(), device.getToken());
				String payload = context.getString(R.string.send_ir_payload, frequency,
						patternEnc);
				URL irSenderUrl = new URL(url);
				HttpURLConnection con = (HttpURLConnection) irSenderUrl.openConnection();
				con.setDoInput(true);
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "text/plain");
				con.setRequestMethod("POST");
				OutputStream os = con.getOutputStream();
				OutputStreamWriter writer = new OutputStreamWriter(os, "UTF-8");
				writer.write(payload);
				writer.flush();
				writer.close();
				os.close();
				// Getting the input stream completes the request; the response body is not read.
				InputStream is = con.getInputStream();
				is.close();

			} catch (Exception e) {}
		}
	}

	public void requestToken(final RemoteDevice device, final ConnectionListener listener) {
		if (device != null && listener != null) {
			new Thread() {
				@Override
				public void run() {
					try {
						String token = fetchToken(device.getIp());
						// An empty token counts as failure and leaves the device's previous token
						// unchanged.
						if (!TextUtils.isEmpty(token)) {
							device.setToken(token);
							listener.onSuccess();
						}
						else {
							listener.onFailure();
						}
					}
					catch (Exception e1) {
						listener.onFailure();
					}
				}
			}.start();
		}
	}

	/**
	 * Blocks the calling thread on a network request; devices not found in the new list keep their
	 * old IP, and a failed lookup leaves every device as it was.
	 */
	public void refreshIps(List<RemoteDevice> devices) {
		try {
			List<RemoteDevice> newAddresses = fetchDevices();
			for (RemoteDevice d : devices) {
				RemoteDevice newAddr = findByName(newAddresses, d.getName());
				if (newAddr != null) {
					d.setIp(newAddr.getIp());
				}
			}
		} catch (Exception e) {
			return;
		}
		
	}

	/**
	 * Clears the registry credentials in memory and in preferences, so the next requestDevices
	 * registers again.
	 */
	public void clear() {
		this.deviceId = null;
		this.secret = null;
		savePref(idKeyPref, deviceId);
		savePref(secretKeyPref, secret);
	}

	
	
	
	/**
	 * Reads only the first line, so every caller expects a single-line response body.
	 */
	private String readLine(InputStream is) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		return reader.readLine();
	}

	private String fetchToken(String ip) throws IOException {
		String uidUrl = context.getString(R.string.get_uuid_url, ip);
		URL requestUrl = new URL(uidUrl);
		HttpURLConnection con = (HttpURLConnection) requestUrl.openConnection();
		con.setDoInput(true);
		con.setRequestMethod("GET");
		con.connect();
		InputStream is = con.getInputStream();
		String line = readLine(is);
		// Takes the second comma-separated field, e.g. a line a,b,c yields b; a line with no comma
		// throws, which requestToken reports as failure.
		return line.split(",")[1];

	}

	/**
	 * Joins the values with commas, e.g. {9000, 4500, 560} gives 9000,4500,560; an empty array
	 * gives an empty string.
	 */
	private static String encodeIrPattern(int[] values) {
		StringBuilder pattern = new StringBuilder();
		boolean first = true;
		for (int f : values) {
			if (first) { first = false; }
			else { pattern.append(","); };
			pattern.append(f);
		}

		return pattern.toString();
	}

	private void savePref(String key, String value) {
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
		e.putString(key, value);
		// commit writes synchronously on the calling thread.
		e.commit();
	}

	private String loadPref(String key) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
	}

	private List<RemoteDevice> fetchDevices() throws IOException, JSONException {
		List<RemoteDevice> devices = new ArrayList<RemoteDevice>();
		// Without both credentials no request is made and the list comes back empty.
		if (!TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty(secret)) {
			String payload = context.getString(R.string.get_widgets_payload,
					deviceId, secret);
			String url = context.getString(R.string.get_widgets_api);
			URL widgetsApi = new URL(url);
			HttpURLConnection con = (HttpURLConnection) widgetsApi.openConnection();
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/json");
			con.setRequestMethod("POST");
			OutputStream os = con.getOutputStream();
			OutputStreamWriter writer = new OutputStreamWriter(os, "UTF-8");
			writer.write(payload);
			writer.flush();
			writer.close();
			os.close();
			InputStream is = con.getInputStream();
			String line = readLine(is);

			JSONArray array = new JSONArray(line);
			for (int i = 0; i < array.length(); ++i) {
				// A malformed or disconnected entry is skipped without dropping the rest.
				try {
					RemoteDevice device = parseDevice(array.getJSONObject(i));
					if (device != null) {
						devices.add(device);
					}
				} catch (Exception e) {}
			}

			is.close();
		}

		return devices;
	}

	private void registerIfNeeded() throws IOException, JSONException {
		if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(secret)) {
			String registerZmoteURL = context.getString(R.string.register_zmote_url);
			URL url = new URL(registerZmoteURL);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setDoInput(true);
			con.setRequestProperty("Content-Type", "application/json");
			con.setRequestMethod("GET");
			con.connect();
			InputStream is = con.getInputStream();
			String result = readLine(is);
			JSONObject resultObj = new JSONObject(result);
			// getString throws if either field is missing, so nothing is saved and the exception
			// reaches requestDevices, which then passes null to its callback.
			deviceId = resultObj.getString("_id");
			secret = resultObj.getString("secret");
			// The fields stay in memory even if empty, but are saved only when both are non-empty.
			if (!TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty(secret)) {
				savePref(idKeyPref, deviceId);
				savePref(secretKeyPref, secret);
			}
			
			if (is != null) {
				is.close();
			}
		}
	}
	
	private ZmoteClient() {}

}
