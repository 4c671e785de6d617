/*
 * Stand-in for androidx.work's WorkManager: keeps the unique periodic work it is given, in
 * memory for the life of the process. Each chain waits on a main-looper Handler until it is due
 * (enqueue time plus the initial delay, then the last run's start plus the period), checks its
 * constraints, builds the worker by reflection with (Context, WorkerParameters) and calls doWork
 * on a new background thread. A retry result runs the work again after a back-off of 30 s,
 * doubling up to 5 h. cancelUniqueWork drops the chain and stops a run in progress.
 */
package androidx.work;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

public final class WorkManager {

    private static final long BACKOFF_MS = 30_000L;
    private static final long MAX_BACKOFF_MS = 5 * 60 * 60 * 1000L;
    /** How long a due run whose constraints are unmet waits before it checks again. */
    private static final long CONSTRAINT_RECHECK_MS = 60_000L;

    private static WorkManager instance;

    private final Context app;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, Chain> chains = new HashMap<>();

    private WorkManager(Context app) {
        this.app = app;
    }

    /** One manager per application. */
    public static synchronized WorkManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.app != app) instance = new WorkManager(app);
        return instance;
    }

    /**
     * Enqueues request under name. With KEEP existing work under the name stays as it is; with
     * UPDATE it takes the new request and is timed again from its last run.
     */
    public void enqueueUniquePeriodicWork(String name, ExistingPeriodicWorkPolicy policy,
                                          PeriodicWorkRequest request) {
        synchronized (chains) {
            Chain chain = chains.get(name);
            if (chain != null && policy == ExistingPeriodicWorkPolicy.KEEP) return;
            if (chain == null) {
                chain = new Chain(name);
                chains.put(name, chain);
            }
            chain.request = request;
            chain.attempts = 0;
            if (chain.running == null) chain.postAt(chain.nextPeriod());
        }
    }

    /** Drops the work under name; a run in progress is stopped. */
    public void cancelUniqueWork(String name) {
        Chain chain;
        synchronized (chains) {
            chain = chains.remove(name);
        }
        if (chain == null) return;
        chain.cancelled = true;
        main.removeCallbacks(chain);
        Worker w = chain.running;
        if (w != null) w.stop();
    }

    /** One unique periodic work; runs on the main looper when due. */
    private final class Chain implements Runnable {
        final String name;
        final long enqueuedAt = SystemClock.uptimeMillis();
        volatile PeriodicWorkRequest request;
        /** Uptime the last run started, or -1 before the first. */
        volatile long lastStart = -1;
        /** Retries in a row. */
        volatile int attempts;
        volatile Worker running;
        volatile boolean cancelled;

        Chain(String name) {
            this.name = name;
        }

        long nextPeriod() {
            return lastStart < 0 ? enqueuedAt + request.initialDelayMs : lastStart + request.periodMs;
        }

        void postAt(long uptime) {
            main.removeCallbacks(this);
            if (!cancelled) main.postAtTime(this, uptime);
        }

        @Override
        public void run() {
            if (cancelled || running != null) return;
            PeriodicWorkRequest req = request;
            if (req.constraints != null && !req.constraints.met(app)) {
                postAt(SystemClock.uptimeMillis() + CONSTRAINT_RECHECK_MS);
                return;
            }
            lastStart = SystemClock.uptimeMillis();
            Worker worker;
            try {
                worker = req.workerClass.getConstructor(Context.class, WorkerParameters.class)
                        .newInstance(app, new WorkerParameters());
            } catch (ReflectiveOperationException e) {
                // A worker that can't be built counts as a failed run.
                postAt(nextPeriod());
                return;
            }
            running = worker;
            new Thread(() -> work(worker), "work-" + name).start();
        }

        /** Background thread: one run, then the next one is timed. */
        private void work(Worker worker) {
            boolean retry;
            try {
                retry = worker.doWork().retry;
            } catch (Throwable e) {
                // A thrown run counts as failed: the work waits for its next period.
                retry = false;
            }
            running = null;
            if (retry) {
                attempts++;
                long backoff = Math.min(MAX_BACKOFF_MS, BACKOFF_MS << Math.min(attempts - 1, 20));
                postAt(SystemClock.uptimeMillis() + backoff);
            } else {
                attempts = 0;
                postAt(nextPeriod());
            }
        }
    }
}
