/*
 * Runs an image search through the Google Custom Search client library and maps each hit to an
 * ImageResult. One shared instance holds an API key and a search engine id, both decoded with
 * XorCodec from string resources, plus the root host. search() sends the request through
 * fetchResults and converts the returned items with toImageResults. A failed or empty search
 * becomes an empty list.
 */
package com.draviria.remote.provider;

import android.content.Context;

import com.draviria.remote.phone.R;
import com.draviria.remote.billing2.XorCodec;
import com.draviria.remote.device.ImageResult;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.customsearch.Customsearch;
import com.google.api.services.customsearch.model.Result;
import com.google.api.services.customsearch.model.Search;

import java.util.ArrayList;
import java.util.List;

/**
 * Search provider implementation used to query images from the Google Custom Search service<p>
 *
 */
public class GoogleImageProvider implements SearchProvider {
	private static GoogleImageProvider instance;
	private final String apiKey;
	private final String searchEngineId;
	private final String host;

	/** Singleton style getInstance function */
	public static GoogleImageProvider getInstance(Context context) {
		// Only the first Context is used; later calls return the existing instance.
		if (instance == null) {
			instance = new GoogleImageProvider(context);
		}
		return instance;
	}

	private GoogleImageProvider(Context context) {
		apiKey = XorCodec.decode(context.getString(R.string.google_search_api_key), context.getString(R.string.search_key));
		searchEngineId = XorCodec.decode(context.getString(R.string.google_search_cx), context.getString(R.string.search_key));
		host = context.getString(R.string.image_search_host);
	}

	private List<Result> fetchResults(String query) {
		com.google.api.client.http.HttpTransport netHttpTransport = new NetHttpTransport();
		com.google.api.client.json.JsonFactory factory = new JacksonFactory();
		// A new transport, JSON factory and client are built on every call; the root URL is the
		// configured host with a trailing slash.
		Customsearch customsearch = new Customsearch.Builder(netHttpTransport, factory, null).setRootUrl(host + "/").build();
		com.google.api.services.customsearch.Customsearch.Cse.List list;
		Search search;

		List<Result> results = null;
		try {
			list = customsearch.cse().list(query);
			list.setKey(apiKey);
			list.setCx(searchEngineId);
			// Limits the results to medium-sized clipart images with medium safe-search filtering.
			list.setSearchType("image");
			list.setImgSize("medium");
			list.setSafe("medium");
			list.setImgType("clipart");

			search = list.execute();

			// results stays null if building or executing the request throws. The exception is
			// swallowed.
			results = search.getItems();
		}
		catch (Exception ignored) {
		}
		return results;
	}

	@Override
	public String getName() {
		return "Google";
	}

	public ArrayList<ImageResult> toImageResults(List<Result> results) {
		ArrayList<ImageResult> searchResults = new ArrayList<ImageResult>();
		// Both null (a failed request) and an empty item list give an empty result list.
		if (results != null && !results.isEmpty()) {
			for (Result result : results) {
				ImageResult imageResult = new ImageResult();
				String url = result.getLink();
				imageResult.setImageURL(url);
				// No separate thumbnail URL is read, so the item's link also serves as the
				// thumbnail.
				imageResult.setThumbURL(url);
				searchResults.add(imageResult);
			}
		}
		return searchResults;
	}

	@Override
	public List<ImageResult> search(String query) {
		return toImageResults(fetchResults(query));
	}
}
