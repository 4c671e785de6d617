/*
 * Stand-in for androidx.work's ListenableWorker: the base of a unit of background work, with
 * its application context, the stopped flag WorkManager raises when the work is cancelled while
 * it runs, and the Result a run ends with.
 */
package androidx.work;

import android.content.Context;

public abstract class ListenableWorker {

    private final Context appContext;
    private volatile boolean stopped;

    public ListenableWorker(Context appContext, WorkerParameters params) {
        this.appContext = appContext.getApplicationContext();
    }

    public final Context getApplicationContext() {
        return appContext;
    }

    /** True once WorkManager has stopped this run. */
    public final boolean isStopped() {
        return stopped;
    }

    /** Called once when the running work is cancelled; the run should end soon after. */
    public void onStopped() {}

    final void stop() {
        if (stopped) return;
        stopped = true;
        onStopped();
    }

    /** How a run ended: done until the next period, or to be retried after a back-off. */
    public static final class Result {
        final boolean retry;

        private Result(boolean retry) {
            this.retry = retry;
        }

        public static Result success() {
            return new Result(false);
        }

        public static Result retry() {
            return new Result(true);
        }
    }
}
