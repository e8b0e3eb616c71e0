package com.raltavik.commons.controls;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A fixed thread pool that runs the newest waiting task first, so the images last asked for,
 * usually the ones on screen, load before older requests.
 */
public class LIFOFixedThreadPool extends ThreadPoolExecutor {

	public LIFOFixedThreadPool(int threadCount) {
		// Core and maximum sizes are equal, so the pool keeps exactly threadCount threads and the
		// zero keep-alive never applies.
		super(threadCount, threadCount, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingDeque<Runnable>() {
			@Override
			public boolean offer(Runnable runnable) {
				// execute hands work to offer, which here puts it at the head, and workers take
				// from the head: with A, B, C waiting, C runs first.
				return super.offerFirst(runnable);
			}
		});
	}
}
