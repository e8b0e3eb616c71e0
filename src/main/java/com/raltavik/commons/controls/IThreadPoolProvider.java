/*
 * Supplies an ExecutorService to classes that need one to run tasks.
 */
package com.raltavik.commons.controls;

import java.util.concurrent.ExecutorService;

public interface IThreadPoolProvider{
	
	ExecutorService getThreadTool();
}
