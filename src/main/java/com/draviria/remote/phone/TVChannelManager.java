/*
 * Holds the current channel list in a lazily created, process-wide singleton and passes each new
 * list to the registered listeners. setTVChannels and listener registration are synchronized on
 * the instance, and listeners are called on the caller's thread.
 */
package com.draviria.remote.phone;

import com.draviria.remote.phone.data.TVChannel;

import java.util.ArrayList;
import java.util.List;

public class TVChannelManager
{

	private static TVChannelManager instance;
	
	public static final TVChannelManager getInstance() 
	{
		if(instance == null)
		{
			instance = new TVChannelManager();
		}
		
		return instance;
	}
	
	private List<TVChannelManagerListener> listeners;
	
	private List<TVChannel> channels;
	
	private TVChannelManager()
	{
		this.listeners = new ArrayList<TVChannelManagerListener>();
		this.channels = new ArrayList<TVChannel>();
	}
	
	/**
	 * Keeps the given list reference itself and calls each listener, in registration order, while
	 * holding the lock.
	 */
	public synchronized void setTVChannels(List<TVChannel> channels)
	{
		this.channels = channels;
		
		for(TVChannelManagerListener listener : this.listeners)
		{
			listener.onTVChannelsSet(this.channels);
		}
	}
	
	public List<TVChannel> getChannels()
	{
		return this.channels;
	}
	
	public synchronized void addTVChannelListener(TVChannelManagerListener listener)
	{
		// A duplicate registration is ignored, so each listener is notified once for each list
		// that is set.
		if(!this.listeners.contains(listener))
		{
			this.listeners.add(listener);
		}
	}
	
	public synchronized void removeTVChannelListener(TVChannelManagerListener listener)
	{
		this.listeners.remove(listener);
	}
	
}
