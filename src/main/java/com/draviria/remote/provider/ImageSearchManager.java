/*
 * Keeps an ordered list of image search providers and, for a query, asks them one after another
 * until one returns images. The shared instance fills the list on a getInstance call with a
 * non-null Context, keeping only the providers that the application's settings enable. Google is
 * placed before Bing, so it is asked first. searchImages runs the lookups in a BackgroundTask and
 * reports the outcome through ImageSearchCallback.
 */
package com.draviria.remote.provider;

import android.content.Context;
import android.text.TextUtils;

import com.draviria.remote.BaseApplication;
import com.draviria.remote.backend.RemoteService;
import com.draviria.remote.device.ImageResult;
import com.draviria.remote.util.BackgroundTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Service provider manager that queries the registered providers in turn
 * and reports the first non-empty result
 *
 */
public class ImageSearchManager {
	private List<SearchProvider> providers = new ArrayList<SearchProvider>();

	private static ImageSearchManager instance;

	private ImageSearchManager() {}

	public static ImageSearchManager getInstance(Context context) {
		if (instance == null) {
			instance = new ImageSearchManager();
		}
		// Registration repeats while the list is empty, so if no provider was enabled, each later
		// call with a Context checks the settings again.
		if (context != null && instance.providers != null && instance.providers.isEmpty()) {
			instance.registerProviders(context.getApplicationContext());
		}
		return instance;
	}

	private void addProviderIfAvailable(SearchProvider provider, RemoteService settings) {
		// The settings are matched against getName, so a provider is added only when its name,
		// such as "Bing", is enabled there.
		if (provider != null && settings != null && settings.hasImageProvider(provider.getName())) {
			providers.add(provider);
		}
	}

	private void registerProviders(Context context) {
		BaseApplication myApplication = (BaseApplication) context.getApplicationContext();
		RemoteService settings = myApplication.getSettings();

		addProviderIfAvailable(GoogleImageProvider.getInstance(context), settings);
		addProviderIfAvailable(BingImageProvider.getInstance(context), settings);
	}

	public void searchImages(final String query, final ImageSearchCallback callback) {
		// A null callback or an empty query returns without calling the callback.
		if (callback == null || TextUtils.isEmpty(query)) return;
		final BackgroundTask<Void, Void, List<ImageResult>> imageSearchTask = new BackgroundTask<Void, Void, List<ImageResult>>() {
			private String providerName;

			@Override
			protected List<ImageResult> doInBackground(Void... param) {
				// The first provider with a non-empty list wins and its name is kept for
				// onPostExecute; if none returns images, null leads to onNoResults.
				for (SearchProvider provider : providers) {
					List<ImageResult> results = provider.search(query);
					if (results != null && !results.isEmpty()) {
						providerName = provider.getName();
						return results;
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(List<ImageResult> results) {
				if (results != null && !results.isEmpty()) {
					//We've got results
					callback.onResults(results, providerName);
				}
				else {
					callback.onNoResults();
				}
			}
		};
		imageSearchTask.execute();
	}
}
