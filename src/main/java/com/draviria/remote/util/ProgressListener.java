package com.draviria.remote.util;

/**
 * Told about each channel written to or read from a channel file.
 */
public interface ProgressListener {

	/**
	 * @param progress the number of channels written so far
	 * @param message the name of the channel just written
	 */
	void onExportProgress(int progress, String message);

	/**
	 * @param progress the number of channels imported so far
	 * @param message the name of the channel just imported
	 */
	void onImportProgress(int progress, String message);
}
