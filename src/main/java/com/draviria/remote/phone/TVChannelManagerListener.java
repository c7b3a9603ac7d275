/*
 * Callback that TVChannelManager invokes with each newly set channel list.
 */
package com.draviria.remote.phone;

import com.draviria.remote.phone.data.TVChannel;

import java.util.List;

public interface TVChannelManagerListener 
{
	public void onTVChannelsSet(List<TVChannel> channels);
}
