/*
 * Keeps one process-wide manager that owns the Bluetooth adapter, a map of live AnyMoteConnection
 * objects keyed by upper-cased address, and a list of addresses with a connection attempt
 * underway. connect() starts a GATT connection with an AnyMoteConnection as the callback and hands
 * it a runnable. sendPattern and runWhenConnected send their work through connect() whenever the
 * device is not yet in the map. startScan feeds a new DeviceScanner to the adapter, reports the
 * mapped devices first and schedules stopScan after 60 seconds. A registered receiver fetches the
 * adapter again when Bluetooth turns on and disconnects every mapped device when it turns off.
 */
package com.welvivio.anymotesdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.welvivio.anymotesdk.AnyMoteDevice;
import com.welvivio.anymotesdk.RecordingListener;
import com.welvivio.anymotesdk.AnyMoteManager;
import com.welvivio.anymotesdk.AnyMoteService;
import com.welvivio.anymotesdk.CompletionCallback;
import com.welvivio.anymotesdk.ConnectionListener;
import com.welvivio.anymotesdk.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BleManager {


	
	private BluetoothManager bluetoothManager;
	/**
	 * Used as the autoConnect argument of each connectGatt call made by BleManager and
	 * DeviceScanner.
	 */
	public static boolean autoConnect = false;
	private static BleManager instance;
	public BluetoothAdapter adapter;
	/**
	 * Shut down and replaced on each startScan. stopScan shuts down whichever executor is current.
	 */
	private static ScheduledExecutorService scanExecutor = Executors.newScheduledThreadPool(20);
	Handler handler;
	/**
	 * putConnection, getConnection, removeConnection and isConnected all upper-case the key, so
	 * lookups ignore the letter case of the address.
	 */
	private HashMap<String, AnyMoteConnection> connections = new HashMap<String, AnyMoteConnection>();
	AnyMoteService service;
	/**
	 * Holds addresses exactly as device.getAddress() returns them, without upper-casing, unlike
	 * the connections map; connect() treats an address found here as an attempt in progress.
	 */
	ArrayList<String> connecting = new ArrayList<String>();
	DeviceScanner scanner;
	BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
		    if(intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
		        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
		        // On STATE_ON the manager and adapter are fetched again, so later calls use the
		        // adapter obtained after Bluetooth came back.
		        if (state == BluetoothAdapter.STATE_ON) {
		        	bluetoothManager = (BluetoothManager) service.getSystemService(Context.BLUETOOTH_SERVICE);
					adapter = bluetoothManager.getAdapter();
		        }
		        else if (state == BluetoothAdapter.STATE_OFF) {
		        	// disconnect() removes entries from the map, so a copy of its values is
		        	// iterated. Any exception ends the loop and is ignored.
		        	Collection<AnyMoteConnection> conns = new ArrayList<AnyMoteConnection>(connections.values());
		        	try {
			        	for (AnyMoteConnection con : conns) {
			        		disconnect(con.getDeviceInfo());
			        	}
		        	} catch (Exception e) {}
		        	
		        }
		    }
		}
	};

	/**
	 * The first caller's service is kept; once the instance exists, the argument of any later call
	 * is ignored.
	 */
	public static BleManager getInstance(AnyMoteService service) {
		if (instance == null)
			instance = new BleManager(service);
		return instance;
	}

	final BluetoothAdapter getAdapter() {
		return adapter;
	}

	private BleManager(AnyMoteService service) {
		this.service = service;
		bluetoothManager = (BluetoothManager) service.getSystemService(Context.BLUETOOTH_SERVICE);
		adapter = bluetoothManager.getAdapter();
		handler = service.getHandler();
		IntentFilter ints = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		// The receiver stays registered until unregister() is called.
		this.service.registerReceiver(stateReceiver, ints);
	}

	public AnyMoteConnection getConnection(String address) {
		return connections.get(address.toUpperCase());
	}

	public void unregister() {
		service.unregisterReceiver(stateReceiver);
	}

	public void disconnect(final AnyMoteDevice device) {
		try {
			// Devices missing from the connections map are ignored.
			if (isConnected(device)) {
				final AnyMoteConnection connection = getConnection(device.getAddress());
				handler.post(new Runnable() {
					@Override
					public void run() {
						connection.disconnect();
					}
				});
				// The map entry is removed right away, before the posted disconnect runs, so
				// isConnected already returns false when this method returns.
				removeConnection(device.getAddress());
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}


	public void addListener(final AnyMoteDevice device, ConnectionListener listener) {
		// Appends to the list the service keeps for this address, whatever the device's connection
		// state.
		ArrayList<ConnectionListener> list = service.getListeners(device.getAddress());
		list.add(listener);
	}


	public void runWhenConnected(final AnyMoteDevice device, final RecordingListener listener) {
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				final AnyMoteConnection con = getConnection(device.getAddress());
				con.startRecording(listener);
				
			}
		};
		// When the device is not connected, the recording start is handed to connect() as its
		// runnable; otherwise it runs at once on the caller's thread.
		if (!isConnected(device)) {
			connect(device, runnable);
		} else {
			runnable.run();
		}
	}
	public void startScan(final CompletionCallback listener) {
		// Devices connected as GATT clients or servers are only logged.
		List<BluetoothDevice> devs = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
		for (BluetoothDevice dev : devs) {
			Logger.error("list conn GATT", " "+dev.getName());
		}
		devs = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER);
		for (BluetoothDevice dev : devs) {
			Logger.error("list conn GATT_S", " "+dev.getName());
		}
		// The previous scanner is stopped on the adapter before it is replaced; errors from that
		// stop are ignored.
		if (scanner != null)
			try {
				getAdapter().stopLeScan(scanner);
			} catch (Exception e) {}

		scanner = new DeviceScanner(service, getAdapter(), handler, listener);
		Collection<AnyMoteConnection> collection = connections.values();
		Logger.error("BLE Manager", "starting scan with "+connections.size()+" already connected devices");
		// Devices already in the connections map are reported synchronously on the caller's
		// thread, before the LE scan starts.
		for (AnyMoteConnection conn : collection) {
			Logger.error("BLE Manager", conn.getName() + " was already connected, delivering as scan result");
			listener.onDeviceFound(conn.getDeviceInfo());
		}
		getAdapter().startLeScan(scanner);

		final Runnable task = new Runnable() {
			@Override
			public void run() {
				listener.onComplete();
				stopScan();
			}
		};
		// After 60 s, onComplete runs on the executor thread and then the scan is stopped. The
		// previous scan's executor is shut down first, so its timeout cannot stop this scan.
		scanExecutor.shutdownNow();
		scanExecutor = Executors.newScheduledThreadPool(20);
		scanExecutor.schedule(task, 60, TimeUnit.SECONDS);
	}

	public void putConnection(String formattedMac, AnyMoteConnection connection) {
		connections.put(formattedMac.toUpperCase(), connection);
	}


	/**
	 * Returns true only when the device was already connected and the pattern went to its
	 * connection; false means a connection was started or joined and the send waits for its
	 * runnable.
	 */
	public boolean sendPattern(final AnyMoteDevice device, final int frequency, final int[] pattern, final int length, final BleCommandCallback callback) {
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				AnyMoteConnection conn = getConnection(device.getAddress());
				// The connection is looked up again when the runnable runs; if it is still
				// missing, a new connect starts with an empty runnable and this pattern is not
				// sent.
				if (conn == null) {
					connect(device, new Runnable() {
						@Override
						public void run() {

						}
					});
				}
				else {
					conn.sendPattern(frequency, pattern, length, callback);
				}


			}
		};
		if (!isConnected(device)) {
			Logger.error("AnyMote Ble Manager", "trying to send IR pattern, but not connected. Connecting...");
			connect(device, runnable);
			return false;
		}
		else {
			runnable.run();
		}
		return true;
	}


	/**
	 * Returns true only when the device is already connected, after running runnable
	 * synchronously; the join path and the new-attempt path both return false and leave runnable
	 * to the attempt.
	 */
	public boolean connect(final AnyMoteDevice device, final Runnable runnable) {
		if (isConnected(device)) {
			Logger.error("AnyMote Ble Manager", device.getName() + " already connected");
			if (runnable != null)
				runnable.run();
			return true;
		}
		String connectingStuff = "";
		for (String add : connecting) {
			connectingStuff += add+" / ";
		}
		Logger.warning(connecting.contains(device.getAddress()) ? "already connecting" : "NOT already connecting", device.getAddress()+" in list "+connectingStuff);
		// A second call for an address already being connected starts no new GATT connection; it
		// adds a one-shot listener that removes itself on any event and runs runnable only on
		// onConnected.
		if (connecting.contains(device.getAddress())) {
			synchronized(service.getListeners(device.getAddress())) {
				service.getListeners(device.getAddress()).add(new ConnectionListener() {
					@Override
					public void onError(ConnectionListener.ConnectionError error) {
						service.getListeners(device.getAddress()).remove(this);
					}

					@Override
					public void onConnected() {
						service.getListeners(device.getAddress()).remove(this);
						if (runnable != null)
							runnable.run();
					}

					@Override
					public void onDisconnected() {
						service.getListeners(device.getAddress()).remove(this);
					}
				});
			}
			return false;
		}
		// The address stays in the connecting list until the connection completes or fails.
		connecting.add(device.getAddress());
		// The remote device comes from the adapter by address with no scan first; the new
		// AnyMoteConnection is the GATT callback and receives runnable through addRunner.
		BluetoothDevice bleDevice = adapter.getRemoteDevice(device.getAddress());
		AnyMoteConnection connection = new AnyMoteConnection(this, bleDevice);
		connection.addRunner(runnable);
        bleDevice.connectGatt(service, autoConnect, connection);
        Logger.error("AnyMote", "new connect");
		return false;
	}

	public AnyMoteService getService() {
		return service;
	}


	public void removeConnection(String address) {
		connections.remove(address.toUpperCase());
	}



	public boolean isConnected(AnyMoteDevice device) {
		return connections.containsKey(device.getAddress().toUpperCase());
	}


	public Handler getHandler() {
		return handler;
	}


	/**
	 * Shutting down the executor cancels a pending 60-second timeout; scanner.stop() keeps
	 * DeviceScanner from restarting its own scan after a probe.
	 */
	public void stopScan() {
		Logger.error("AnyMote Ble Manager", "stopping discovery");
		scanExecutor.shutdownNow();
		if (scanner != null) {
			scanner.stop();
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						// The scanner field is read when this task runs, so it stops whichever
						// scanner is current at that moment.
						getAdapter().stopLeScan(scanner);
					} catch (Exception e) {}
				}
			});
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				getAdapter().cancelDiscovery();
			}
		});
	}


	/**
	 * Returns a new list, so callers can iterate it while connections are added or removed.
	 */
	public ArrayList<AnyMoteConnection> getConnections() {
		Collection<AnyMoteConnection> col = connections.values();
		ArrayList<AnyMoteConnection> cons = new ArrayList<AnyMoteConnection>(col);
		return cons;
	}

	/**
	 * Scan callback that waits for the advertisement of one device, matched by address regardless
	 * of letter case, then connects to it with runnable queued on the new connection.
	 */
	static class ConnectOnScanCallback implements BluetoothAdapter.LeScanCallback {
		final BleManager manager;
		private final AnyMoteDevice device;
		private final Runnable runnable;
		boolean found;

		ConnectOnScanCallback(BleManager manager, AnyMoteDevice device, Runnable runnable) {
			this.manager = manager;
			this.device = device;
			this.runnable = runnable;
			found = false;
		}


		@Override
		public void onLeScan(final BluetoothDevice found, int rssi, byte[] data) {
			// The parameter found shadows this boolean field, so the flag is read and set as
			// this.found; after the first match, every later result returns at once.
			if (this.found) {
				return;
			}
			if (found.getAddress().equalsIgnoreCase(device.getAddress())) {
				// This callback stops its own scan at once; the posted task then also calls
				// stopScan for the manager's scan.
				manager.getAdapter().stopLeScan(this);
				this.found = true;
				try {
					final AnyMoteConnection connection = new AnyMoteConnection(manager, found);

					connection.addRunner(runnable);
					Logger.error("AnyMote Ble Manager", "preparing to connect to " + device.getName()+", with runner on connect: "+(runnable!=null));
					manager.handler.post(new Runnable() {
						@Override
						public void run() {
							manager.stopScan();
							if (found.getAddress().equalsIgnoreCase(device.getAddress())) {

								// connectGatt waits 200 ms after stopScan, whose stop and cancel
								// tasks were posted to the same handler ahead of it.
								manager.handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										found.connectGatt(manager.service, BleManager.autoConnect, connection);
										Logger.error("AnyMote Ble Manager", device.getName().trim() + " connect gatt");
									}
								}, 200);
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * When run, ends a connect attempt for one device: the address leaves the connecting list, the
	 * given scan callback is stopped, and if AnyMoteManager does not report the device connected,
	 * every listener for the address receives UNREACHABLE.
	 */
	static class ConnectTimeout implements Runnable {
		final BleManager manager;
		private final AnyMoteDevice device;
		private final BluetoothAdapter.LeScanCallback callback;

		ConnectTimeout(BleManager manager, AnyMoteDevice device, BluetoothAdapter.LeScanCallback callback) {
			this.manager = manager;
			this.device = device;
			this.callback = callback;
		}

		@Override
		public void run() {
			manager.connecting.remove(device.getAddress());
			try {
				manager.getAdapter().stopLeScan(callback);
				if (!AnyMoteManager.getInstance(manager.getService()).isConnected(device)) {
					ArrayList<ConnectionListener> list = manager.service.getListeners(device.getAddress());
					// Listeners are notified from a copy because some, such as the one added in
					// connect(), remove themselves from the list inside onError.
					ArrayList<ConnectionListener> copy = new ArrayList<ConnectionListener>();
					copy.addAll(list);
					for (ConnectionListener lis : copy) {
						lis.onError(ConnectionListener.ConnectionError.UNREACHABLE);
					}
				}
			} catch (Exception e) {}
		}
	}
}
