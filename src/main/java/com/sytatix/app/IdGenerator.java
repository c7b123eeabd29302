package com.sytatix.app;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: a new one on each call, so intents that differ only in their
 * extras are not merged into one.
 */
public class IdGenerator {
	private static final AtomicInteger lastId = new AtomicInteger(0);

	public static int nextId() {
		return lastId.incrementAndGet();
	}
}
