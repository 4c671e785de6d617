/*
 * Schedules and runs a periodic background check that re-syncs grades by attaching a hidden 1×1
 * WebView to whichever activity is currently resumed and running a CampusSyncClient GRADES sync
 * there on the main thread. doWork blocks its worker thread on a one-shot latch while runWebLoad
 * runs on the main looper. The latch is released once, guarded by a shared terminal flag, by the
 * sync callbacks, a pause or destroy of the host, the timeout, or onStopped. The active* fields
 * mirror the current run's locals so onStopped, called from outside doWork, can abort that run.
 */
package com.belnetix.campus;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** Background grade sync for "new grade notifications", run through an invisible WebView on the resumed activity. */
public class GradeCheckWorker extends Worker {
    /**
     * Unique work name, so cancelling and enqueueing always act on a single periodic chain.
     */
    private static final String NAME = "grade_check";
    /**
     * Upper bound on how long doWork waits; past it the run is failed and retried.
     */
    private static final long SYNC_TIMEOUT_SECONDS = 90;

    /**
     * Published copies of the current run's latch, flags and refs, null when no run is active;
     * onWorkFinished clears them only while activeDone is still that run's latch.
     */
    private volatile CountDownLatch activeDone;
    private volatile AtomicBoolean activeTerminal;
    private volatile AtomicBoolean activeAborted;
    private volatile AtomicReference<CampusSyncClient> activeClient;
    private volatile AtomicReference<WebView> activeView;
    private volatile Handler activeMain;
    private volatile Activity activeHost;

    public GradeCheckWorker(@NonNull Context ctx, @NonNull WorkerParameters p) {
        super(ctx, p);
    }

    /**
     * With the preference off the chain is cancelled; with it on, KEEP leaves an already enqueued
     * chain and its timing unchanged, so repeated calls don't restart the 2-hour initial delay.
     */
    public static void schedule(Context ctx) {
        WorkManager wm = WorkManager.getInstance(ctx);
        if (!Prefs.gradeNotify(ctx)) {
            wm.cancelUniqueWork(NAME);
            return;
        }
        // 6h, network-required.
        PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(GradeCheckWorker.class, 6, TimeUnit.HOURS)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setInitialDelay(2, TimeUnit.HOURS)
                .build();
        wm.enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.KEEP, req);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        // Cases where a sync can't or shouldn't run return success rather than retry, so the chain
        // just waits for its next period instead of backing off.
        if (!Prefs.gradeNotify(ctx) || !Prefs.hasPortalSession(ctx) || Prefs.sessionExpired(ctx)
                || Prefs.isGradesDemo(ctx) || !Schools.current(ctx).supportsGrades()) return Result.success();
        // The WebView must be added to a live decor view, so without an attached foreground
        // activity the run is retried later.
        Activity host = App.resumedActivity();
        if (!hasWindow(host) || isStopped()) return Result.retry();
        // terminal lets only the first outcome (success, failure, abort, timeout or stop) set
        // succeeded and count down; aborted tells the main-thread load to bail out.
        CountDownLatch done = new CountDownLatch(1);
        final AtomicBoolean terminal = new AtomicBoolean(false);
        AtomicBoolean succeeded = new AtomicBoolean(false);
        AtomicBoolean aborted = new AtomicBoolean(false);
        AtomicReference<CampusSyncClient> client = new AtomicReference<>();
        AtomicReference<WebView> viewRef = new AtomicReference<>();
        Handler main = new Handler(Looper.getMainLooper());
        activeDone = done;
        activeTerminal = terminal;
        activeAborted = aborted;
        activeClient = client;
        activeView = viewRef;
        activeMain = main;
        activeHost = host;

        Application app = host.getApplication();
        // Pausing or destroying the host invalidates the window holding the WebView, so the run is
        // torn down and failed at once instead of waiting out the timeout.
        Application.ActivityLifecycleCallbacks lifecycle = new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {
                if (a == host) {
                    aborted.set(true);
                    cleanupWebView(client, viewRef);
                    failWork(terminal, succeeded, done);
                }
            }
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a) {
                if (a == host) {
                    aborted.set(true);
                    cleanupWebView(client, viewRef);
                    failWork(terminal, succeeded, done);
                }
            }
        };
        // Registered before the load is posted, so a pause occurring before runWebLoad executes is
        // still caught.
        app.registerActivityLifecycleCallbacks(lifecycle);

        Runnable fail = () -> failWork(terminal, succeeded, done);
        // WebView work has to happen on the main looper; this thread only waits.
        main.post(() -> runWebLoad(aborted, host, fail, viewRef, client, terminal, succeeded, done));

        boolean awaited = false;
        try {
            // Returns false on timeout.
            awaited = done.await(SYNC_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; awaited stays false, so an interrupt is handled as a
            // failure.
            Thread.currentThread().interrupt();
        } finally {
            // Set first so a load still queued on the main thread fails out instead of starting
            // after the worker has given up.
            aborted.set(true);
            app.unregisterActivityLifecycleCallbacks(lifecycle);
            // On timeout or interrupt this claims the terminal slot; if a callback already did, it
            // has no effect.
            if (!awaited) failWork(terminal, succeeded, done);
            // Teardown is posted because the WebView must be touched on the main thread; the refs
            // are still populated here so onWorkFinished can cancel or destroy them.
            main.post(() -> onWorkFinished(client, viewRef, done));
        }
        // Even a success that raced with a stop returns retry.
        if (!awaited || !succeeded.get() || isStopped()) return Result.retry();
        return Result.success();
    }

    /**
     * Runs on the main thread, posted by onStopped; it clears the client, view and host but leaves
     * the other active fields for onWorkFinished.
     */
    private void cleanupActiveWebView() {
        cleanupWebView(activeClient, activeView);
        activeHost = null;
    }

    /**
     * When a client exists it is cancelled and viewRef is left as is; the WebView is destroyed
     * directly only when no client was stored. getAndSet(null) makes repeated calls no-ops, so the
     * pause, destroy, finish, stop and error paths can all call it.
     */
    private static void cleanupWebView(AtomicReference<CampusSyncClient> client,
            AtomicReference<WebView> viewRef) {
        CampusSyncClient c = client != null ? client.getAndSet(null) : null;
        if (c != null) {
            c.cancel();
            return;
        }
        WebView view = viewRef != null ? viewRef.getAndSet(null) : null;
        if (view != null) destroyWebView(view);
    }

    /**
     * Detaches from the decor view first, then stops and blanks the page before destroy.
     */
    private static void destroyWebView(WebView view) {
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        view.stopLoading();
        view.loadUrl("about:blank");
        view.destroy();
    }

    /**
     * Only the first terminal transition counts; later calls, including after a success, change
     * nothing.
     */
    private static void failWork(AtomicBoolean terminal, AtomicBoolean succeeded,
            CountDownLatch done) {
        if (terminal.compareAndSet(false, true)) {
            succeeded.set(false);
            done.countDown();
        }
    }

    /**
     * Usable only if not finishing or destroyed and its decor view is attached with a window
     * token, which adding the WebView requires.
     */
    private static boolean hasWindow(Activity host) {
        if (host == null || host.isFinishing() || host.isDestroyed() || host.getWindow() == null)
            return false;
        View decor = host.getWindow().getDecorView();
        return decor != null && decor.isAttachedToWindow() && decor.getWindowToken() != null;
    }

    /**
     * Runs on the main looper; abort, stop and window state are checked again because they may
     * have changed since the post.
     */
    private void runWebLoad(AtomicBoolean aborted, Activity host, Runnable fail,
            AtomicReference<WebView> viewRef, AtomicReference<CampusSyncClient> client,
            AtomicBoolean terminal, AtomicBoolean succeeded, CountDownLatch done) {
        if (aborted.get() || isStopped() || !hasWindow(host)) {
            fail.run();
            return;
        }
        WebView view = null;
        try {
            // Transparent, 1×1, unfocusable and hidden from accessibility so it stays invisible
            // and takes no input while attached to a real window.
            view = new WebView(host);
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
            view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            view.setFocusable(false);
            View decor = host.getWindow().getDecorView();
            if (!(decor instanceof ViewGroup)) throw new IllegalStateException(
                    "Activity window root is not a ViewGroup");
            ((ViewGroup) decor).addView(view, new ViewGroup.LayoutParams(1, 1));
            // Stored right after adding so every cleanup path can find it.
            viewRef.set(view);

            // The host may be leaving even though addView returned; a sync is never started in a
            // detached view.
            if (aborted.get() || !hasWindow(host) || !view.isAttachedToWindow()
                    || view.getWindowToken() == null) {
                cleanupWebView(client, viewRef);
                fail.run();
                return;
            }

            CampusSyncClient syncClient = CampusSyncClient.start(view,
                    CampusSyncClient.Kind.GRADES,
                    new CampusSyncClient.Callback() {
                        // The course count is ignored; only the terminal claim and the succeeded
                        // flag matter.
                        @Override public void onSuccess(int courses) {
                            if (terminal.compareAndSet(false, true)) {
                                succeeded.set(true);
                                done.countDown();
                            }
                        }
                        @Override public void onFailure(String reason) { fail.run(); }
                    });
            // Set only after start returns; until then cleanupWebView can only see the view.
            client.set(syncClient);
        } catch (Throwable t) {
            // The extra check covers a view that was created but never stored in viewRef, for
            // example when addView throws.
            boolean stored = view != null && viewRef.get() == view;
            cleanupWebView(client, viewRef);
            if (view != null && !stored && viewRef.get() == null && client.get() == null)
                destroyWebView(view);
            fail.run();
        }
    }

    private void onWorkFinished(AtomicReference<CampusSyncClient> client,
            AtomicReference<WebView> viewRef, CountDownLatch done) {
        cleanupWebView(client, viewRef);
        // Identity check so a newer run's published state is not wiped by an older run's teardown.
        if (activeDone == done) {
            activeDone = null;
            activeTerminal = null;
            activeAborted = null;
            activeClient = null;
            activeView = null;
            activeMain = null;
            activeHost = null;
        }
    }

    @Override
    public void onStopped() {
        super.onStopped();
        // Fields are read into locals because onWorkFinished may null them concurrently. Counting
        // down wakes doWork, which then returns retry because isStopped is true.
        AtomicBoolean aborted = activeAborted;
        if (aborted != null) aborted.set(true);
        AtomicBoolean terminal = activeTerminal;
        CountDownLatch done = activeDone;
        if (terminal != null && done != null && terminal.compareAndSet(false, true))
            done.countDown();
        Handler main = activeMain;
        // WebView teardown must happen on the main thread.
        if (main != null) main.post(this::cleanupActiveWebView);
    }
}
