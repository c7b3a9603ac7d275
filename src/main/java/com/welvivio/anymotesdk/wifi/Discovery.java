/*
 * Registers this device's IPv4 address with a discovery server and hands Wi-Fi scanning and device
 * tracking to other classes. A single instance is built lazily by getInstance; its constructor
 * fetches the shared HttpServer registry and starts a background report of the local address.
 * startScan builds a fresh WifiScanner, which reuses fetchUrl and getLocalIpAddress, and stopScan
 * cancels it. When the static enabled flag is false, construction leaves the registry null and the
 * scan and device methods return early.
 */
package com.welvivio.anymotesdk.wifi;

import com.welvivio.anymotesdk.AnyMoteDevice;
import com.welvivio.anymotesdk.AnyMoteManager;
import com.welvivio.anymotesdk.AnyMoteService;
import com.welvivio.anymotesdk.CompletionCallback;
import com.welvivio.anymotesdk.ble.BleManager;
import com.welvivio.anymotesdk.util.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.util.InetAddressUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class Discovery {

	public static boolean enabled = true;
	private static Discovery instance;

	private WifiScanner scanner;

	private AnyMoteService service;

	private HttpServer registry;

	private static DefaultHttpClient httpClient;

	private Discovery(AnyMoteService anyMoteService)
	{
		if (!enabled)
			return;

		service = anyMoteService;

		registry = HttpServer.getInstance(anyMoteService);

		reportIpAddress();
	}

	public static Discovery getInstance(AnyMoteService anyMoteService)
	{
		// The check is not synchronized, and once an instance exists the argument of later calls
		// is ignored.
		if (instance == null)
			instance = new Discovery(anyMoteService);

		return instance;
	}

	static String fetchUrl(String urlStr, String...params)
	{
		String res = null;

		try
		{
            // The client is created once and kept in a static field, with a thread-safe connection
            // manager built from the default client's params and scheme registry.
            if (httpClient == null)
            {
                DefaultHttpClient defaultClient = new DefaultHttpClient();
                HttpParams cparams = defaultClient.getParams();
                httpClient = new DefaultHttpClient(
                        new ThreadSafeClientConnManager(cparams, defaultClient.getConnectionManager().getSchemeRegistry()), cparams);
            }

			if (!urlStr.endsWith("?"))
				urlStr += "?";

			for (String param : params)
				urlStr += (param + "&");

			Logger.error("AnyMote Wifi Manager", "pinging url: " + urlStr);

			HttpGet get = new HttpGet(urlStr);
			// Locking the shared client lets only one request run through this method at a time.
			synchronized (httpClient) {
				HttpResponse response = httpClient.execute(get);
				res = EntityUtils.toString(response.getEntity());
			}

			Logger.error("AnyMote Wifi Manager", "response: " + res);
		}
		catch (ConnectException e1){
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Stays null when any caught exception occurs; a ConnectException is dropped without a
		// trace.
		return res;
	}

	public static String getLocalIpAddress(boolean ipv4)
	{
		try {
		    // Returns the first non-loopback address of the requested family, in the order the
		    // interfaces and their addresses are listed.
		    for (Iterator<NetworkInterface> niIterator = Collections.list(NetworkInterface.getNetworkInterfaces()).iterator(); niIterator.hasNext();) {
		        NetworkInterface nif = niIterator.next();
		        for (Iterator<InetAddress> enumIpAddr = Collections.list(nif.getInetAddresses()).iterator(); enumIpAddr.hasNext();) {
		            InetAddress inetAddress = enumIpAddr.next();
                    if (!inetAddress.isLoopbackAddress()) {
                        // Upper-casing changes only the hex letters of IPv6 addresses.
                        final String hostAddress = inetAddress.getHostAddress().toUpperCase();
                        boolean isIPv4 = InetAddressUtils.isIPv4Address(hostAddress);
                        if (ipv4) {
                            if (isIPv4) 
					        return hostAddress;
                        } else {
                            if (!isIPv4) {
						int delim = hostAddress.indexOf('%'); // drop ip6 zone suffix
						// For example, "FE80::1%WLAN0" becomes "FE80::1".
						return delim<0 ? hostAddress : hostAddress.substring(0, delim);
                            }
                        }
                    }
		        }
		    }
		} catch (Exception ex) {} // for now eat exceptions
		// Reached when no address matches or any exception is thrown.
		return "";
	}

	private void reportIpAddress()
	{
		//send address to AnyMote server
		Thread networkThread = new Thread() {
			@Override
			public void run() {
				try {
					// The server's response is discarded.
					fetchUrl("https://discovery-server.example/staging/ircodes/nupnp/index.php", "ip=" + URLEncoder.encode(getLocalIpAddress(true), "UTF-8"));
				} catch (Exception e) { 
					if (AnyMoteManager.debugMode)
						e.printStackTrace();
				}
			}
		};
		//set low priority (request will still be processed in background)
		networkThread.setPriority(Thread.MIN_PRIORITY);
		networkThread.start();					
	}

	public void stopScan()
	{
		// Only clears the scanner's running flag, so probes already in progress finish.
		if (scanner != null)
			scanner.cancel();
	}

	public void setManager(final BleManager manager)
	{
		if (registry != null)
			registry.setManager(manager);
	}

	public void addDevice(AnyMoteDevice anymote)
	{
		if (!enabled)
			return;

		registry.onAnyMoteConnected(anymote);
	}

	public void startScan(CompletionCallback callback)
	{
		if (!enabled)
			return;

		// scanNow calls run() directly rather than start(), so this call blocks until the whole
		// scan finishes.
		scanner = new WifiScanner(callback);
		scanner.scanNow();
	}

	public void removeDevice(AnyMoteDevice anymote)
	{
		if (!enabled)
			return;

		registry.onAnyMoteDisconnected(anymote);
	}
}
