/*
 * Stand-in for androidx.work's Worker: work whose doWork runs synchronously on a background
 * thread that WorkManager starts for each run.
 */
package androidx.work;

import android.content.Context;

public abstract class Worker extends ListenableWorker {

    /** WorkManager constructs workers through this signature, by reflection. */
    public Worker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /** Runs on a background thread. */
    public abstract Result doWork();
}
