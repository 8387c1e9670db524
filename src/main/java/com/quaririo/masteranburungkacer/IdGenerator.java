/*
 * Counts up from 1 atomically, so concurrent callers never share an id; past Integer.MAX_VALUE the
 * count wraps to negative.
 */
package com.quaririo.masteranburungkacer;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that differ within the process, e.g. request codes that keep pending intents apart.
 */
final class IdGenerator {
    private static final AtomicInteger next = new AtomicInteger(1);

    private IdGenerator() {
    }

    static int nextId() {
        return next.getAndIncrement();
    }
}
