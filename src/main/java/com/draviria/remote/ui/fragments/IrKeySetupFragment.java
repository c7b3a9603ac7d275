/*
 * Lets the user map remote keys for the infrared setup and shows which of the four device
 * categories are active. onCreateView builds one list of key commands, with each group preceded by
 * a header entry. It hands that list, together with the saved mapping from IrCache, to
 * KeySetupAdapter. Reset clears the cache and reloads the mapping into the adapter; confirm saves
 * the adapter's selections back to IrCache and pops this fragment. The cache is looked up in
 * onCreateView, so both click handlers rely on that having run first.
 */
package com.draviria.remote.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.draviria.remote.RemoteApplication;
import com.draviria.remote.ads.AdPlacement;
import com.draviria.remote.infrared.setup.IrCache;
import com.draviria.remote.infrared.setup.RemoteConfiguration;
import com.draviria.remote.phone.R;
import com.draviria.remote.tv.DeviceCategory;
import com.draviria.remote.tv.RemoteKeyGroups;
import com.draviria.remote.tv.RemoteKeyGroups.KeyCommand;
import com.draviria.remote.ui.KeySetupAdapter;

import java.util.ArrayList;

public class IrKeySetupFragment extends AdBannerFragment implements View.OnClickListener {

	/**
	 * Application context from onAttach; the later cast to RemoteApplication depends on this being
	 * the application context.
	 */
	private Context context;
	private KeySetupAdapter keySetupAdapter;
	/**
	 * Set in onCreateView; resetKeys and saveSelections both use it.
	 */
	private IrCache irCache;

	/**
	 * The cache is cleared first, so loadMapping returns the cleared state, and the adapter shows
	 * that in place of the user's unsaved edits.
	 */
	private void resetKeys() {
		irCache.clear(context);
		keySetupAdapter.setSelections(irCache.loadMapping(context));
	}

	/**
	 * The active image needs a configuration that is present and active. Unlike the power icon in
	 * IrSetupFragment, the empty check is not made here.
	 */
	private void updateLabel(ImageView image,IrCache cache, DeviceCategory category, int activeRes, int inactiveRes) {
		if (image != null && cache != null) {
			RemoteConfiguration config = cache.getDevice(category);
			if (config != null && config.isEnabled()) {
				image.setImageResource(activeRes);
			} else {
				image.setImageResource(inactiveRes);
			}
		}
	}

	/**
	 * This confirm path is the only place the adapter's selections are written to the cache.
	 */
	private void saveSelections() {
		irCache.saveMapping(context, keySetupAdapter.getSelections());
	}

	private void closeSelf() {
		getActivity().getSupportFragmentManager().popBackStack();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity.getApplicationContext();
	}

	@Override
	public void onClick(View view) {
		// Clicks from views other than the two wired buttons fall through the switch and do
		// nothing.
		switch (view.getId()) {
		case R.id.ir_key_setup_reset_button:
			resetKeys();
			break;
		case R.id.ir_key_setup_confirm_button:
			saveSelections();
			// Saves before popping, while the adapter still holds the selections.
			closeSelf();
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.ir_key_setup_fragment, container, false);
		loadBanner(contentView, AdPlacement.IR_KEY_SETUP_BANNER);
		contentView.findViewById(R.id.ir_key_setup_reset_button).setOnClickListener(this);
		contentView.findViewById(R.id.ir_key_setup_confirm_button).setOnClickListener(this);

		// Populate key setup list
		ArrayList<KeyCommand> listAdapterList = new ArrayList<KeyCommand>();
		// A KeyCommand with a null key and a string resource acts as a section header. Five
		// headers precede the channel, navigation, volume, media and TV key groups, in that order.
		listAdapterList.add(KeyCommand.of(null, R.string.ir_key_section_channels));
		listAdapterList.addAll(RemoteKeyGroups.channelKeys());
		listAdapterList.add(KeyCommand.of(null, R.string.ir_key_section_smart));
		listAdapterList.addAll(RemoteKeyGroups.navigationKeys());
		listAdapterList.add(KeyCommand.of(null, R.string.ir_key_section_audio));
		listAdapterList.addAll(RemoteKeyGroups.volumeKeys());
		listAdapterList.add(KeyCommand.of(null, R.string.ir_key_section_media));
		listAdapterList.addAll(RemoteKeyGroups.mediaKeys());
		listAdapterList.add(KeyCommand.of(null, R.string.ir_key_section_tv));
		listAdapterList.addAll(RemoteKeyGroups.tvKeys());

		// context is the application context set in onAttach, so it can be cast to
		// RemoteApplication. irCache is the IR control's current provider, the same cache
		// IrSetupFragment edits.
		RemoteApplication application = (RemoteApplication) context.getApplicationContext();
		irCache = (IrCache) application.getIrControl().getProvider();

		// The adapter starts from the stored mapping, so previously saved choices show as
		// selected.
		keySetupAdapter = new KeySetupAdapter(context, 0, listAdapterList, irCache.loadMapping(context));

		ListView listView = (ListView) contentView.findViewById(R.id.key_setup_list);
		listView.setAdapter(keySetupAdapter);

		// Update device labels
		ImageView lableTv = (ImageView) contentView.findViewById(R.id.lable_tv);
		ImageView lableCable = (ImageView) contentView.findViewById(R.id.lable_cable);
		ImageView lableHifi = (ImageView) contentView.findViewById(R.id.lable_hifi);
		ImageView lableMedia = (ImageView) contentView.findViewById(R.id.lable_media);
		
		// Each label is set once, when the view is created, so a device toggled elsewhere shows
		// its new state only when this view is rebuilt.
		updateLabel(lableTv, irCache, DeviceCategory.TV, R.drawable.device_tv_active, R.drawable.device_tv_inactive);
		updateLabel(lableCable, irCache ,DeviceCategory.CABLE_BOX, R.drawable.device_cable_active, R.drawable.device_cable_inactive);
		updateLabel(lableHifi, irCache ,DeviceCategory.HIFI, R.drawable.device_hifi_active, R.drawable.device_hifi_inactive);
		updateLabel(lableMedia, irCache ,DeviceCategory.MEDIA, R.drawable.device_media_active, R.drawable.device_media_inactive);
		return contentView;
	}

}
