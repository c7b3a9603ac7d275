/*
 * Drives the smart bar overlay through a bound service. The constructor binds to the given service
 * class, and the connection callbacks store or clear the BaseOverlayService. open, close,
 * setExpanded and isExpanded forward to that service only while it is set.
 */
package com.draviria.remote.ui.smartbar;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class OverlaySmartBarController implements SmartBarController {

	private final Context context;
	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast to LocalBinder holds only when the bound service is a BaseOverlayService
			// running in this process.
			OverlaySmartBarController.this.service = ((BaseOverlayService.LocalBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Cleared on disconnect so later calls go back to being no-ops instead of reaching a
			// dead service.
			OverlaySmartBarController.this.service = null;
		}
	};
	/**
	 * Written only by the connection callbacks and read by every controller method; it is null
	 * before binding completes and again after a disconnect.
	 */
	private BaseOverlayService service;

	public OverlaySmartBarController(Context context, Class<?> serviceClass) {
		this.context = context;
		bindToService(serviceClass);
	}

	@Override
	public void open() {
		if (service != null) {
			service.show();
		}
	}

	/**
	 * Binding is asynchronous, so service stays null until onServiceConnected runs; until then
	 * every call below is a no-op and isExpanded() reports false.
	 */
	void bindToService(Class<?> serviceClass) {
		context.bindService(new Intent(context, serviceClass), mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void setExpanded(boolean visible) {
		if (service != null) {
			service.setVisible(visible);
		}
	}

	@Override
	public void close() {
		if (service != null) {
			service.hide();
		}
	}

	@Override
	public boolean isExpanded() {
		return service != null ? service.isShown() : false;
	}
}
