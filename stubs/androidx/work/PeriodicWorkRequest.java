/*
 * Stand-in for androidx.work's PeriodicWorkRequest: a worker class to run every period, after an
 * initial delay, when its constraints are met.
 */
package androidx.work;

import java.util.concurrent.TimeUnit;

public final class PeriodicWorkRequest {

    final Class<? extends Worker> workerClass;
    final long periodMs;
    final long initialDelayMs;
    /** Null when the run has no constraints. */
    final Constraints constraints;

    private PeriodicWorkRequest(Builder b) {
        workerClass = b.workerClass;
        periodMs = b.periodMs;
        initialDelayMs = b.initialDelayMs;
        constraints = b.constraints;
    }

    public static final class Builder {
        private final Class<? extends Worker> workerClass;
        private final long periodMs;
        private long initialDelayMs;
        private Constraints constraints;

        public Builder(Class<? extends Worker> workerClass, long repeatInterval, TimeUnit unit) {
            this.workerClass = workerClass;
            periodMs = unit.toMillis(repeatInterval);
        }

        public Builder setConstraints(Constraints constraints) {
            this.constraints = constraints;
            return this;
        }

        /** Delay before the first run, counted from enqueueing. */
        public Builder setInitialDelay(long duration, TimeUnit unit) {
            initialDelayMs = unit.toMillis(duration);
            return this;
        }

        public PeriodicWorkRequest build() {
            return new PeriodicWorkRequest(this);
        }
    }
}
