package com.mivorio.dev483435.app835361;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 	Hands out request codes, so that no two PendingIntents of the app share one
 */
public final class IdGenerator {
	private static final AtomicInteger lastId = new AtomicInteger();

	private IdGenerator() {
	}

	public static int next() {
		return lastId.incrementAndGet();
	}
}
