/*
 * Process-wide singleton that binds to AnyMoteService and funnels device calls into it. Calls made
 * before the binding completes are queued in pendingTasks under the object lock and replayed in
 * order by onServiceConnected. Most calls wrap their work in a Thread so it runs off the caller's
 * thread. sendIrPattern also blocks its caller until the service reports the command sent or 500
 * ms pass.
 */
package com.welvivio.anymotesdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.welvivio.anymotesdk.ble.BleCommandCallback;
import com.welvivio.anymotesdk.util.Logger;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class AnyMoteManager {

	public static boolean debugMode = false;

	public static String statusMessage = "";
	public static String authId = null;
	public static boolean probeOtherBleDevices = true;
	private static AnyMoteManager instance = null;
	boolean bound = false;

	AnyMoteService service = null;
	boolean binding = false;
	ArrayList<Runnable> pendingTasks = new ArrayList<Runnable>();

	Context context;

	private AnyMoteManager(Context context) {
		Logger.error("AnyMote Manager", "creating");
		this.context = context;
		bindService();
	}

	public static AnyMoteManager getInstance(Context context) {
		if (instance == null) {
			// Only the application context is stored, and the context passed to later calls is
			// ignored.
			instance = new AnyMoteManager(context.getApplicationContext());
		}

		return instance;
	}

	/**
	 * Synchronized with the drain in onServiceConnected, so a task is either queued before
	 * draining or run directly after binding. Thread tasks start in the background; plain
	 * Runnables run on the caller's thread.
	 */
	private synchronized void runWhenBound(Runnable r) {
		if (!bound) {
			pendingTasks.add(r);

			Logger.error("AnyMote Manager", "service requested wasn't bound - binding");
			bindService();
			return;
		}

		if (r instanceof Thread) {
			((Thread) r).start();
		} else {
			r.run();
		}
	}

	/**
	 * The bound and binding flags make repeat calls no-ops until the connection callback arrives,
	 * so only one bind is requested at a time.
	 */
	void bindService() {
		if (bound) {
			Logger.error("AnyMote Manager", "bindService() called while service was already bound");
			return;
		}

		if (binding) {
			Logger.error("AnyMote Manager", "bindService() called while service was currently binding");
			return;
		}

		Logger.error("AnyMote Manager", "preparing latch");
		binding = true;
		Logger.error("AnyMote Manager", "request to bind service");
		ServiceConnection connection = new ServiceConnection() {
			volatile boolean connectedOnce = false;

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				Logger.error("AnyMote Manager", "service connected");

				// Holds the lock runWhenBound takes, so a task queued from another thread is
				// neither lost nor run twice.
				synchronized (AnyMoteManager.this) {
					AnyMoteManager.this.service = ((AnyMoteService.LocalBinder) service).getService();
					bound = true;
					binding = false;
					if (!connectedOnce) {
						connectedOnce = true;
					}
					// Drains in FIFO order. Each Thread task is started rather than run, so their
					// work may overlap.
					while (pendingTasks.size() > 0) {
						Runnable r = pendingTasks.get(0);
						pendingTasks.remove(0);
						if (r instanceof Thread) {
							((Thread) r).start();
						} else {
							r.run();
						}
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName arg0) {
				// Clears only the flag. service keeps its old reference, so isConnected and
				// stopScan still reach it, while runWhenBound queues work and requests a new bind.
				bound = false;
				Logger.error("AnyMote Manager", "service disconnected");
			}
		};

		Intent i = new Intent(context, AnyMoteService.class);
		// Starting the service as well as binding keeps it alive independently of this binding.
		context.startService(i);
		Logger.error("AnyMote Manager",
				"binding service with BIND_AUTO_CREATE result: " + context.bindService(i, connection, Context.BIND_AUTO_CREATE));
	}

	public void connect(final AnyMoteDevice device) {
		runWhenBound(new Thread() {
			@Override
			public void run() {
				service.connect(device);
			}
		});
	}

	public void sendIrPattern(final AnyMoteDevice device, int frequency, int[] irPattern) {
		sendIrPattern(device, frequency, irPattern, 0);
	}

	public void sendIrPattern(final AnyMoteDevice device, final int frequency, final int[] irPattern, final int repeat) {
		// Counted down by the callback below once the service reports the send; the caller waits
		// on it at the end.
		final CountDownLatch latch = new CountDownLatch(1);
		final BleCommandCallback callback = new BleCommandCallback() {

			@Override
			public void onCommandSent() {
				complete();
			}

			public void complete() {
				// With repeats, the 50 ms pause runs on the thread that reports the send, before
				// the waiting caller is released.
				if (repeat > 0) {
					try {
						Thread.sleep(50);
					} catch (Exception ignore) {
					}
				}
				latch.countDown();
			}
		};

		runWhenBound(new Thread() {
			@Override
			public void run() {
				service.sendIrPattern(device, frequency, irPattern, repeat, callback);
			}
		});

		// Wait up to 500 ms for the command to be reported as sent.
		try {
			// The boolean result is ignored. A timeout, for example while the task is still queued
			// or when no transport sends, returns silently after 500 ms.
			latch.await(500, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void addConnectionListener(final AnyMoteDevice device, final ConnectionListener listener) {
		runWhenBound(new Thread() {
			@Override
			public void run() {
				service.addConnectionListener(device, listener);
			}
		});
	}

	public void startRecording(final AnyMoteDevice device, final RecordingListener listener) {
		runWhenBound(new Thread() {
			@Override
			public void run() {
				service.startRecording(device, listener);
			}
		});
	}

	public void startScan(final CompletionCallback callback) {
		runWhenBound(new Thread() {
			@Override
			public void run() {
				service.startScan(callback);
			}
		});
	}

	public void stopScan() {
		// Does not bind: with no service yet there is no scan to stop.
		if (service == null) {
			return;
		}
		service.stopScan();
	}

	public boolean isConnected(AnyMoteDevice device) {
		// Answers false at once while unbound, and starts a bind so that a later call can answer.
		if (service == null) {
			bindService();
			return false;
		}
		return service.isConnected(device);
	}

	public boolean isConnectedWifi(AnyMoteDevice device) {
		if (service == null) {
			bindService();
			return false;
		}
		return service.isConnectedWifi(device);
	}

	public void disconnect(final AnyMoteDevice device) {
		runWhenBound(new Thread() {
			@Override
			public void run() {
				service.disconnect(device);
			}
		});
	}

}
