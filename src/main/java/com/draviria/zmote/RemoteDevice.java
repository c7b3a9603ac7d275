/*
 * Holds one networked IR device's name, address and access token, and forwards IR sends and token
 * requests to the ZmoteClient singleton. The device passes itself as the listener for token
 * requests and relays the outcome to whatever listener is set, if any. Equality and hashing use
 * only the name, so two devices with the same name and different addresses are equal.
 */
package com.draviria.zmote;

import android.text.TextUtils;

import java.io.Serializable;

public class RemoteDevice implements ConnectionListener, Serializable {
	
	private String ip;
	private String name;
	private String token;
	
	private ConnectionListener listener;
	
	public RemoteDevice(String name, String ip) {
		this.ip = ip;
		this.name = name;
	}

	/**
	 * An empty token counts as absent, the same as null.
	 */
	public boolean hasToken() { return !TextUtils.isEmpty(token); }
	
	public void requestToken() {
		// The outcome arrives on a worker thread through onSuccess or onFailure below.
		ZmoteClient.getInstance().requestToken(this, this); 
	}

	public void clearToken() {
		this.token = null;
	}
	
	public String getToken() {
		return token;
	}

	public void sendIr(int frequency, int[] pattern) {
		ZmoteClient.getInstance().sendIr(this, frequency, pattern);	
	}
	
	public void setListener(ConnectionListener listener) {
		this.listener = listener;
	}
	
	void setToken(String token) {
		this.token = token;
	}

	public String getIp() {
		return ip;
	}

	/**
	 * Package-private; refreshIps uses it to update the address after a registry lookup.
	 */
	void setIp(String ip) {
		this.ip = ip;
	}

	public String getName() {
		return name;
	}

	public void clearListener() {
		this.listener = null;
	}

	@Override
	public void onSuccess() {
		if (listener != null) {
			listener.onSuccess();
		}
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null)
			return false;
		if (getClass() != o.getClass())
			return false;
		RemoteDevice other = (RemoteDevice) o;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}


	@Override
	public void onFailure() {
		if (listener != null) {
			listener.onFailure();
		}
	}

	@Override
	public int hashCode() {
		return (name != null ? name.hashCode() : 0);
	}
}
