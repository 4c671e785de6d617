/*
 * A process-wide generation counter. A task saves current() before it starts and checks
 * isCurrent() afterwards, and any invalidate() in between marks its result as stale.
 */
package com.belnetix.campus.data;

/** 刷新代计数：invalidate() 使其递增，isCurrent() 判断某一代是否仍为当前代。 */
public final class SyncGeneration {
    private static long generation = 0;

    private SyncGeneration() {}

    public static synchronized long current() {
        return generation;
    }

    /** 使当前代失效（递增代号） */
    public static synchronized void invalidate() {
        generation++;
    }

    /** 当前代是否仍是 expected */
    public static synchronized boolean isCurrent(long expected) {
        return expected == generation;
    }
}
