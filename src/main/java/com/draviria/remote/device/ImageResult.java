/*
 * Holds two URL strings, the full image and its thumbnail, set and read through plain accessors;
 * both stay null until they are set.
 */
package com.draviria.remote.device;

/**
 * One image found by a web image search: the image itself and its thumbnail.
 */
public class ImageResult {
	private String imageURL;
	private String thumbURL;

	public String getImageURL() {
		return imageURL;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}

	public String getThumbURL() {
		return thumbURL;
	}

	public void setThumbURL(String thumbURL) {
		this.thumbURL = thumbURL;
	}
}
