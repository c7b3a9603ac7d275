package com.draviria.remote.provider;

import com.draviria.remote.device.ImageResult;

import java.util.List;

/**
 * Callback used to allow async image search operations
 *
 */
public interface ImageSearchCallback {
	/**
	 * Called when the images are available
	 *
	 * @param imageResults List of images
	 * @param engine       Name of the search provider which was used to query the images
	 */
	void onResults(List<ImageResult> imageResults, String engine);

	/** Called when no images are found at all, or if an error occured during the query */
	void onNoResults();
}
