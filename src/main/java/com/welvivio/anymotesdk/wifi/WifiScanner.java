/*
 * Finds devices on the local network by asking each candidate host for JSON on port 9009 at
 * /api/status. run first probes the addresses returned by the discovery server one by one, then
 * queues probes for hosts .0 to .100 of the local address's prefix on a thread pool. Every probe
 * goes through probeHost, which skips hosts it has already seen and reports each device address to
 * the callback only the first time it appears. cancel clears the running flag, so probes still
 * queued return without doing anything. The pool is shut down after one scan.
 */
package com.welvivio.anymotesdk.wifi;

import android.os.Build;
import android.util.Log;

import com.welvivio.anymotesdk.AnyMoteDevice;
import com.welvivio.anymotesdk.AnyMoteManager;
import com.welvivio.anymotesdk.CompletionCallback;
import com.welvivio.anymotesdk.util.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class WifiScanner extends Thread {

	private ArrayList<String> scannedHosts = new ArrayList<String>();
	private ArrayList<String> foundAddresses = new ArrayList<String>();
	private String localIp;
	private ExecutorService executor;
	private boolean running = false;
	private CompletionCallback listener;
	private static DefaultHttpClient httpClient;
	/**
	 * Static map from device address to the top-level "name" field of the status reply that listed
	 * it.
	 */
	public static HashMap<String, String> deviceNames = new HashMap<String, String>();

	public WifiScanner(CompletionCallback completionCallback) {
		localIp = "";
		listener = completionCallback;

		//create threadsafe connection manager
		HttpParams params = new BasicHttpParams();
		int timeout = 5500; //in milliseconds
		HttpConnectionParams.setConnectionTimeout(params, timeout);
		HttpConnectionParams.setSoTimeout(params, timeout);

        ClientConnectionManager manager = new ThreadSafeClientConnManager(params, new DefaultHttpClient().getConnectionManager().getSchemeRegistry());
        // Each new scanner replaces the shared static client, giving every request 5.5 s connect
        // and read timeouts.
        httpClient = new DefaultHttpClient(manager, params);

		String manufacturer = android.os.Build.MANUFACTURER.toLowerCase();
		// The pool has 10 threads when the manufacturer string contains "samsung" and 40
		// otherwise.
		int threadCount = (manufacturer.contains("samsung")?  10 : 40);
		executor = Executors.newFixedThreadPool(threadCount);
	}

	private Future<Boolean> probeHostAsync(final String host) {

		return executor.submit(new Callable<Boolean>() {

			@Override
			public Boolean call() {
				// Checked when the task starts, so probes queued before cancel() are dropped.
				if (!running)
					return false;

				try {
					probeHost(host);
				} catch (Exception e) {
					return false;
				}
				return true;
			};
		});
	}

	static boolean checkHost(String host, String macAddress)
	{
		// Returns true only if the status reply lists the given address, compared trimmed and
		// case-insensitively. Names are recorded for each entry up to the match, and any failure
		// yields false.
		boolean found = false;
		try {
			Logger.error("WiFi Scanner", "loading url: http://" + host + ":9009/api/status");
			String entity = httpGet("http://" + host + ":9009/api/status");
			if (entity == null)
				return false;

			JSONObject jObj = new JSONObject(entity);
			String result = jObj.getString("response");
			if (result.equalsIgnoreCase("success"))
			{
				JSONArray anymotes = jObj.getJSONArray("anymotes");
				int anymoteCount = anymotes.length();
				for (int i = 0; i < anymoteCount; i++)
				{
					JSONObject anymoteObj = anymotes.getJSONObject(i);
					String address = anymoteObj.getString("address");

					try {
						deviceNames.put(address, jObj.getString("name"));
					} catch (Exception e){}

					if (address.trim().equalsIgnoreCase(macAddress.trim())) {
						found = true;
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return found;
	}

	private void probeHost(String host) {
		// Hosts are recorded before probing, so each host is contacted at most once per scanner.
		if (scannedHosts.contains(host)) 
			return;
		else
			scannedHosts.add(host);
		
		if (host.trim().equalsIgnoreCase((localIp + "").trim()))
			return;
		
		try {
                String entity = httpGet("http://" + host + ":9009/api/status");
                
                if (entity == null)
                	return;

                Logger.warning("WiFi Scanner", host + " / " + entity);
                JSONObject jObj = new JSONObject(entity);
                String result = jObj.getString("response");

                if (result.equalsIgnoreCase("success")) {
                	JSONArray anymotes = jObj.getJSONArray("anymotes");
                	int anymoteCount = anymotes.length();
             		for (int i = 0; i < anymoteCount; i++)
             		{
             			JSONObject anymoteObj = anymotes.getJSONObject(i);
             			String address = anymoteObj.getString("address");
             			// The name recorded here is the reply's top-level "name", whereas the
             			// device below takes the entry's own "name".
             			deviceNames.put(address, jObj.getString("name"));

             			Log.e("WiFi Scanner", host + " / step 8");
             			if (!foundAddresses.contains(address)) {
             				foundAddresses.add(address);

             				// Used when the entry has no "name" field.
             				String name = "AnyMote Home";
             				if (anymoteObj.has("name")) {
             					name = anymoteObj.getString("name");
             				}

             				AnyMoteDevice anymote = new AnyMoteDevice(address, name, 0);
             				anymote.setIp(host);

             				listener.onDeviceFound(anymote);
             			}
             		}
                }
            } catch (Exception e) {
                    e.printStackTrace();
            }		
	}

	private static String httpGet(String urlString)
	{
		// Normally the constructor has already set the client; this branch builds an equivalent
		// one with the same timeouts.
		if (httpClient == null)
		{
			HttpParams params = new BasicHttpParams();
			int timeout = 5500; //in milliseconds
			HttpConnectionParams.setConnectionTimeout(params, timeout);
			HttpConnectionParams.setSoTimeout(params, timeout);
			httpClient = new DefaultHttpClient(
					new ThreadSafeClientConnManager(params, new DefaultHttpClient().getConnectionManager().getSchemeRegistry()), params);
			httpClient.setParams(params);
		}

		String resp = null;
		long start = System.currentTimeMillis();
        try {

            HttpGet get = new HttpGet(urlString);

            HttpResponse response = httpClient.execute(get);
            resp = EntityUtils.toString(response.getEntity());
            
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
        	long end = System.currentTimeMillis();
        	if (urlString.contains("192.168.17.48")) {
        		Log.e("after", (end - start) + " ms");

        		e.printStackTrace();
			}
        }

		// Null means the request failed, and callers treat that as no device at this host.
		return resp;
	}

	public void scanNow() {
		run();
	}
	
	public void cancel() {
		running = false;
	}

	@Override
	public void run() {
		running = true;
		try {
			String entity = Discovery.fetchUrl("https://discovery-server.example/staging/ircodes/nupnp/index.php");

			localIp = "" + Discovery.getLocalIpAddress(true);

			//current network only - auto-discovery
			if (entity != null && entity.trim().length() != 0) {
				JSONArray array = new JSONArray(entity);
				int deviceCount = array.length();
				for (int i = 0; i < deviceCount; i++) {
					String ip = array.getString(i);
                    // Skips our own address; server-listed hosts are probed synchronously, and
                    // cancellation is checked after each one.
                    if (localIp.equals(ip))
						continue;

					probeHost(ip);
					if (!running)
						return;
				}
			}

			List<Future<Boolean>> futures = new ArrayList<Future<Boolean>>();

			//manual scan
			String msb = localIp.substring(0, localIp.lastIndexOf('.'));
			Logger.error("WiFi Scanner", "current ip address: " + localIp + ", msb:" + msb);
			for(int i = 0; i <= 100; i++){
				String currentIp = msb + "." + i;
				if (localIp.equals(currentIp))
					continue;
				
				Future<Boolean> futureObj = probeHostAsync(currentIp);
				futures.add(futureObj);
			}

			// shutdown still lets already queued tasks run, but any later submit on this scanner
			// is rejected.
			executor.shutdown();

			for(Future<Boolean> future : futures){
				// Blocks until every probe has finished, so the scan returns only after all hosts
				// are checked.
				future.get();
			}
		} catch (Exception e) {
	        	if (AnyMoteManager.debugMode)
	        		e.printStackTrace();
        }
	}
}
