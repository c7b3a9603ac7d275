/*
 * Queries an image search endpoint over HTTP with Basic authentication and turns the JSON reply
 * into ImageResult objects. One shared instance reads the host and a key from string resources,
 * decoding the key with XorCodec. search() calls fetchResults to download and unwrap the result
 * array, then parseResults to map each entry. A failure at any step yields an empty list rather
 * than an exception.
 */
package com.draviria.remote.provider;

import android.content.Context;
import android.util.Base64;

import com.draviria.remote.phone.R;
import com.draviria.remote.billing2.XorCodec;
import com.draviria.remote.device.ImageResult;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search provider implementation used to query images from the Bing image search API<p>
 */
public class BingImageProvider implements SearchProvider {
	private static BingImageProvider instance;
	private final String apiKey;
	private final String host;

	/** Singleton style getInstance function */
	public static BingImageProvider getInstance(Context context) {
		// Only the first Context is used to build the instance; later calls return it and ignore
		// their Context.
		if (instance == null) {
			instance = new BingImageProvider(context);
		}
		return instance;
	}

	private BingImageProvider(Context context) {
		apiKey = XorCodec.decode(context.getString(R.string.bing_api_key), context.getString(R.string.search_key));
		host = context.getString(R.string.image_search_host);
	}

	private ArrayList<ImageResult> parseResults(JSONArray results) {
		final String MEDIA_URL = "MediaUrl";
		final String THUMB = "Thumbnail";

		ArrayList<ImageResult> searchResults = new ArrayList<ImageResult>();
		// fetchResults returns null on any failure, which arrives here and becomes an empty list.
		if (results != null) {
			for (int i = 0; i < results.length(); i++) {
				// Any entry whose fields can't be read as expected is skipped by the catch, so the
				// list may be shorter than the array.
				try {
					JSONObject result = results.getJSONObject(i);
					String url = result.getString(MEDIA_URL);
					ImageResult imageResult = new ImageResult();
					imageResult.setImageURL(url);
					JSONObject thumbData = result.getJSONObject(THUMB);
					if (thumbData != null) {
						imageResult.setThumbURL(thumbData.getString(MEDIA_URL));
					}
					else {
						imageResult.setThumbURL(url);
					}
					searchResults.add(imageResult);
				}
				catch (JSONException ignored) {
				}
			}
		}
		return searchResults;
	}

	private String getQuerySuffix() {
		return "%20logo";
	}

	private JSONArray fetchResults(String query) {
		// Only spaces are escaped before the suffix is added; for example "acme tv" is sent as
		// Query=%27acme%20tv%20logo%27, with %27 as the quote marks.
		query = query.replace(" ", "%20") + getQuerySuffix();

		String bingUrl = host + "/Bing/Search/v1/Image?Query=%27" + query + "%27&$format=json&$top=50&Adult=%27Strict%27&ImageFilters=%27Size%3AMedium%27";
		URLConnection urlConnection;
		JSONArray results;
		try {
			// The key is both user name and password; NO_WRAP keeps the encoded value on one line,
			// so the header holds no line break.
			String credentials = Base64.encodeToString((apiKey + ":" + apiKey).getBytes(), Base64.NO_WRAP);
			urlConnection = new URL(bingUrl).openConnection();
			urlConnection.setRequestProperty("Authorization", "Basic " + credentials);
			BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			String line;
			StringBuilder b = new StringBuilder();
			while ((line = reader.readLine()) != null) {
				b.append(line);
			}
			// The images are expected in the array d.results; any I/O, HTTP or JSON error makes
			// the method return null.
			results = new JSONObject(b.toString()).getJSONObject("d").getJSONArray("results");
		}
		catch (Exception ignored) {
			results = null;
		}
		return results;
	}

	@Override
	public String getName() {
		return "Bing";
	}

	@Override
	public List<ImageResult> search(String query) {
		return parseResults(fetchResults(query));
	}
}
