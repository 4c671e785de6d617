/*
 * Stand-in for androidx.work's WorkerParameters: what WorkManager hands a worker's constructor.
 * The callers read nothing from it, so it carries nothing.
 */
package androidx.work;

public final class WorkerParameters {

    WorkerParameters() {}
}
