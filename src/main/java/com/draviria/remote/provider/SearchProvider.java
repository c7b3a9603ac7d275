package com.draviria.remote.provider;

import com.draviria.remote.device.ImageResult;

import java.util.List;

/**
 * Interface implemented by services used to query images
 *
 */
public interface SearchProvider {
	/**
	 * Should return the name of the image search engine that results are fetched from
	 *
	 * @return Name of the service provider
	 */
	String getName();

	/**
	 * Should be implemented with a function returning a list of image results
	 * matching the query supplied.
	 *
	 * @param query String representing what images we are querying for
	 * @return List of image results.
	 */
	List<ImageResult> search(String query);
}
