/*
 * Stand-in for androidx.work's ExistingPeriodicWorkPolicy: what enqueueUniquePeriodicWork does
 * when work of the same name is already enqueued.
 */
package androidx.work;

public enum ExistingPeriodicWorkPolicy {
    /** The existing work and its timing stay; the new request is dropped. */
    KEEP,
    /** The existing work takes the new request; its timing runs on from its last run. */
    UPDATE
}
