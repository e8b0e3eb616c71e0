/*
 * Declares one accessor that hands out the executor used for image downloads.
 */
package com.raltavik.am730.controls;

import java.util.concurrent.ExecutorService;

public interface ImageDownloadThreadPoolProvider {
	public ExecutorService getImageDownloadThreadPool();
}
