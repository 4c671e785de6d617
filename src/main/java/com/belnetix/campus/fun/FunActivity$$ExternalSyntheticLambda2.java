/*
 * Runnable that stores one target object and an integer id at construction and, when run, casts
 * the target to the type that id expects and performs one short action on it. Id 0 opens the
 * tuition dialog of FunActivity; the other ids serve menus, dialogs, back dispatch, activity
 * recreation, Room table tracking, WorkManager constraint-checked delegation, side sheet settling,
 * text field end icons, the camera preview and autofocus. Nothing is shared between ids beyond
 * fields of the targets themselves, and a target of the wrong type for its id throws
 * ClassCastException.
 */
package com.belnetix.campus.fun;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.activity.ComponentActivity;
import androidx.activity.ComponentDialog;
import androidx.activity.OnBackPressedDispatcher;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityRecreator;
import androidx.core.app.ActivityRecreator$LifecycleCheckCallbacks;
import androidx.customview.widget.ViewDragHelper;
import androidx.room.InvalidationTracker;
import androidx.room.InvalidationTracker$ObservedTableTracker;
import androidx.work.ListenableWorker;
import androidx.work.ListenableWorker$Result$Failure;
import androidx.work.ListenableWorker$Result$Retry;
import androidx.work.Logger$LogcatLogger;
import androidx.work.Worker$2;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkerWrapper$$ExternalSyntheticLambda0;
import androidx.work.impl.constraints.WorkConstraintsTrackerImpl;
import androidx.work.impl.model.SystemIdInfoDao_Impl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.model.WorkSpecDao_Impl;
import androidx.work.impl.utils.futures.AbstractFuture$Cancellation;
import androidx.work.impl.utils.futures.SettableFuture;
import androidx.work.impl.workers.ConstraintTrackingWorker;
import androidx.work.impl.workers.ConstraintTrackingWorkerKt;

import com.google.android.material.sidesheet.SideSheetBehavior;
import com.google.android.material.sidesheet.SideSheetBehavior$StateSettlingTracker;
import com.google.android.material.textfield.ClearTextEndIconDelegate;
import com.google.android.material.textfield.DropdownMenuEndIconDelegate;
import com.google.common.util.concurrent.ListenableFuture;
import com.journeyapps.barcodescanner.CameraPreview;
import com.journeyapps.barcodescanner.camera.AutoFocusManager;
import com.journeyapps.barcodescanner.camera.AutoFocusManager$2;

import java.lang.reflect.Method;
import java.util.Arrays;

import kotlin.TuplesKt;

import kotlinx.coroutines.internal.Symbol;

public final class FunActivity$$ExternalSyntheticLambda2 implements Runnable {
    public final int $r8$classId;
    public final Object f$0;

    public FunActivity$$ExternalSyntheticLambda2(int i, Object target) {
        this.$r8$classId = i;
        this.f$0 = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int classId = this.$r8$classId;
        Object target = this.f$0;
        // Each case returns on its own, so there is no fall-through from one id into the next.
        switch (classId) {
            case 0:
                FunActivity.$r8$lambda$4IiPXJe6G7lNSK5fkiXnaaldo30((FunActivity) target);
                return;
            case 1:
                ((ComponentActivity) target).invalidateMenu();
                return;
            case 2:
                ComponentDialog.$r8$lambda$3VrmmHeIN9Sasz9FquQXdvV7x_o((ComponentDialog) target);
                return;
            case 3:
                ((OnBackPressedDispatcher) target).onBackPressed();
                return;
            case 4:
                Activity activity = (Activity) target;
                Object lock = ActivityCompat.sLock;
                // An activity that is already finishing is not recreated at all.
                if (!activity.isFinishing()) {
                    int sdk = Build.VERSION.SDK_INT;
                    boolean recreated = false;
                    // From API 28 a plain recreate() is used with no reflection.
                    if (sdk >= 28) {
                        Class<?> threadClass = ActivityRecreator.activityThreadClass;
                        activity.recreate();
                        recreated = true;
                    } else {
                        Class<?> threadClass = ActivityRecreator.activityThreadClass;
                        // On API 26 and 27 the reflective requestRelaunchActivity method must be
                        // present, and on every level below 28 at least one of the two
                        // performStopActivity variants must be found; otherwise no tracked attempt
                        // is made.
                        boolean relaunchNeeded = sdk == 26 || sdk == 27;
                        Method method = ActivityRecreator.requestRelaunchActivityMethod;
                        if ((!relaunchNeeded || method != null) && (ActivityRecreator.performStopActivity2ParamsMethod != null || ActivityRecreator.performStopActivity3ParamsMethod != null)) {
                            try {
                                Object token = ActivityRecreator.tokenField.get(activity);
                                // The activity token and its main thread object are both read
                                // reflectively; if either is null the tracked path is skipped and
                                // recreated stays false.
                                if (token != null) {
                                    Object activityThread = ActivityRecreator.mainThreadField.get(activity);
                                    if (activityThread != null) {
                                        Application application = activity.getApplication();
                                        ActivityRecreator$LifecycleCheckCallbacks callbacks = new ActivityRecreator$LifecycleCheckCallbacks(activity);
                                        // Lifecycle callbacks bound to this activity are
                                        // registered before the relaunch starts.
                                        application.registerActivityLifecycleCallbacks(callbacks);
                                        Handler handler = ActivityRecreator.mainHandler;
                                        // A task carrying the callbacks and the token is queued on
                                        // the main handler, so it runs after this method returns
                                        // rather than in the middle of the relaunch.
                                        handler.post(new Worker$2(callbacks, token, 2));
                                        boolean relaunch = sdk == 26 || sdk == 27;
                                        try {
                                            if (relaunch) {
                                                // On 26 and 27 the relaunch goes through the
                                                // reflective method with the token, fixed null
                                                // arguments and false flags; the other levels below
                                                // 28 call recreate() here instead.
                                                method.invoke(activityThread, token, null, null, 0, Boolean.FALSE, null, null, Boolean.FALSE, Boolean.FALSE);
                                            } else {
                                                activity.recreate();
                                            }
                                        } finally {
                                            // Because it sits in finally, this second task with
                                            // the application and callbacks is queued even when
                                            // the relaunch throws.
                                            handler.post(new Worker$2(application, callbacks, 3));
                                        }
                                        recreated = true;
                                    }
                                }
                            } catch (Throwable th) {
                                // falls back to a plain recreate() below
                            }
                        }
                    }
                    // Every path that did not set recreated, whether from a missing method, a null
                    // token or thread, or any exception, ends in a plain recreate().
                    if (!recreated) {
                        activity.recreate();
                    }
                    return;
                }
                return;
            case 5:
                InvalidationTracker invalidationTracker = (InvalidationTracker) target;
                // Locks are taken as trackerLock first, then the observed table tracker; the reset
                // marks the tracker uninitialized, clears every trigger state and sets needsSync.
                synchronized (invalidationTracker.trackerLock) {
                    invalidationTracker.initialized = false;
                    InvalidationTracker$ObservedTableTracker observedTableTracker = invalidationTracker.observedTableTracker;
                    synchronized (observedTableTracker) {
                        Arrays.fill(observedTableTracker.triggerStates, false);
                        observedTableTracker.needsSync = true;
                    }
                }
                return;
            case 6:
                ConstraintTrackingWorker constraintTrackingWorker = (ConstraintTrackingWorker) target;
                TuplesKt.checkNotNullParameter(constraintTrackingWorker, "this$0");
                // If the future was already cancelled nothing is done and no result is set.
                if (!(constraintTrackingWorker.future.value instanceof AbstractFuture$Cancellation)) {
                    // The class name of the real worker comes from the input data; a value that is
                    // missing, not a String, or empty ends the work with Failure, logged at error
                    // level.
                    Object argument = constraintTrackingWorker.getInputData().mValues.get("androidx.work.impl.workers.ConstraintTrackingWorker.ARGUMENT_CLASS_NAME");
                    String className = argument instanceof String ? (String) argument : null;
                    Logger$LogcatLogger logger = Logger$LogcatLogger.get();
                    TuplesKt.checkNotNullExpressionValue(logger, "get()");
                    int logDebug = 1;
                    if ((className == null || className.length() == 0) == true) {
                        String tag = ConstraintTrackingWorkerKt.TAG;
                        logger.error(tag, "No worker to delegate to.");
                        SettableFuture settableFuture = constraintTrackingWorker.future;
                        TuplesKt.checkNotNullExpressionValue(settableFuture, "future");
                        settableFuture.set(new ListenableWorker$Result$Failure());
                        return;
                    }
                    // The delegate is built through the worker factory with this worker's own
                    // parameters; a null result also ends in Failure, logged at debug level this
                    // time.
                    constraintTrackingWorker.delegate = constraintTrackingWorker.getWorkerFactory().createWorkerWithDefaultFallback(constraintTrackingWorker.getApplicationContext(), className, constraintTrackingWorker.workerParameters);
                    if (constraintTrackingWorker.delegate == null) {
                        logger.debug(ConstraintTrackingWorkerKt.TAG, "No worker to delegate to.");
                        SettableFuture settableFuture2 = constraintTrackingWorker.future;
                        TuplesKt.checkNotNullExpressionValue(settableFuture2, "future");
                        settableFuture2.set(new ListenableWorker$Result$Failure());
                        return;
                    }
                    WorkManagerImpl workManagerImpl = WorkManagerImpl.getInstance(constraintTrackingWorker.getApplicationContext());
                    WorkSpecDao_Impl workSpecDao = workManagerImpl.mWorkDatabase.workSpecDao();
                    String workSpecId = constraintTrackingWorker.getId().toString();
                    TuplesKt.checkNotNullExpressionValue(workSpecId, "id.toString()");
                    // The WorkSpec is looked up by this worker's id; without one the work fails
                    // with no log line.
                    WorkSpec workSpec = workSpecDao.getWorkSpec(workSpecId);
                    if (workSpec == null) {
                        SettableFuture settableFuture3 = constraintTrackingWorker.future;
                        TuplesKt.checkNotNullExpressionValue(settableFuture3, "future");
                        String tag = ConstraintTrackingWorkerKt.TAG;
                        settableFuture3.set(new ListenableWorker$Result$Failure());
                        return;
                    }
                    SystemIdInfoDao_Impl trackers = workManagerImpl.mTrackers;
                    TuplesKt.checkNotNullExpressionValue(trackers, "workManagerImpl.trackers");
                    // A constraints tracker is built with this worker as its callback and loaded
                    // with only this one spec; if any constraint is unmet the result is Retry and
                    // the delegate is never started.
                    WorkConstraintsTrackerImpl workConstraintsTrackerImpl = new WorkConstraintsTrackerImpl(trackers, constraintTrackingWorker);
                    workConstraintsTrackerImpl.replace(TuplesKt.listOf(workSpec));
                    String currentId = constraintTrackingWorker.getId().toString();
                    TuplesKt.checkNotNullExpressionValue(currentId, "id.toString()");
                    if (!workConstraintsTrackerImpl.areAllConstraintsMet(currentId)) {
                        logger.debug(ConstraintTrackingWorkerKt.TAG, "Constraints not met for delegate " + className + ". Requesting retry.");
                        SettableFuture settableFuture4 = constraintTrackingWorker.future;
                        TuplesKt.checkNotNullExpressionValue(settableFuture4, "future");
                        settableFuture4.set(new ListenableWorker$Result$Retry());
                        return;
                    }
                    logger.debug(ConstraintTrackingWorkerKt.TAG, "Constraints met for delegate " + className);
                    try {
                        ListenableWorker listenableWorker = constraintTrackingWorker.delegate;
                        TuplesKt.checkNotNull(listenableWorker);
                        ListenableFuture startWork = listenableWorker.startWork();
                        TuplesKt.checkNotNullExpressionValue(startWork, "delegate!!.startWork()");
                        // The delegate's future gets a listener run on the background executor,
                        // and this method returns without setting the worker's own future.
                        startWork.addListener(new WorkerWrapper$$ExternalSyntheticLambda0(constraintTrackingWorker, 8, startWork), constraintTrackingWorker.getBackgroundExecutor());
                        return;
                    } catch (Throwable e) {
                        String tag = ConstraintTrackingWorkerKt.TAG;
                        String message = "Delegated worker " + className + " threw exception in startWork.";
                        // Level 3 is Log.DEBUG, so the stack trace is written only when the logger
                        // level is debug or more verbose.
                        if (logger.mLoggingLevel > 3) {
                            logDebug = 0;
                        }
                        if (logDebug != 0) {
                            Log.d(tag, message, e);
                        }
                        // Under the worker's lock, a delegate that threw while constraints were
                        // flagged unmet gets Retry; otherwise the work ends in Failure.
                        synchronized (constraintTrackingWorker.lock) {
                            if (constraintTrackingWorker.areConstraintsUnmet) {
                                logger.debug(tag, "Constraints were unmet, Retrying.");
                                SettableFuture settableFuture5 = constraintTrackingWorker.future;
                                TuplesKt.checkNotNullExpressionValue(settableFuture5, "future");
                                settableFuture5.set(new ListenableWorker$Result$Retry());
                            } else {
                                SettableFuture settableFuture6 = constraintTrackingWorker.future;
                                TuplesKt.checkNotNullExpressionValue(settableFuture6, "future");
                                settableFuture6.set(new ListenableWorker$Result$Failure());
                            }
                        }
                        return;
                    }
                }
                return;
            case 7:
                // Hands off to a static entry point of CourseExtras.
                CourseExtras.$r8$lambda$vZi7_SZZ2vdRxo985c8uA4xn0_E((CourseExtras) target);
                return;
            case 9:
                SideSheetBehavior$StateSettlingTracker stateSettlingTracker = (SideSheetBehavior$StateSettlingTracker) target;
                // The posted flag is cleared first so that another settle step can be posted.
                stateSettlingTracker.isContinueSettlingRunnablePosted = false;
                SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) stateSettlingTracker.this$0;
                ViewDragHelper viewDragHelper = sideSheetBehavior.viewDragHelper;
                // While the drag helper is still settling, the step repeats toward targetState;
                // once it stops, the target state is committed only if the sheet's state is still
                // 2.
                if (viewDragHelper != null && viewDragHelper.continueSettling()) {
                    stateSettlingTracker.continueSettlingToState(stateSettlingTracker.targetState);
                    return;
                } else if (sideSheetBehavior.state == 2) {
                    sideSheetBehavior.setStateInternal(stateSettlingTracker.targetState);
                    return;
                } else {
                    return;
                }
            case 10:
                ((ClearTextEndIconDelegate) target).animateIcon(true);
                return;
            case 11:
                DropdownMenuEndIconDelegate dropdownMenuEndIconDelegate = (DropdownMenuEndIconDelegate) target;
                boolean isPopupShowing = dropdownMenuEndIconDelegate.autoCompleteTextView.isPopupShowing();
                dropdownMenuEndIconDelegate.setEndIconChecked(isPopupShowing);
                // The end icon's checked state and dropdownPopupDirty both copy whether the popup
                // is showing at this moment.
                dropdownMenuEndIconDelegate.dropdownPopupDirty = isPopupShowing;
                return;
            case 12:
                // The Symbol target only carries the CameraPreview in its symbol field.
                CameraPreview._access$600((CameraPreview) ((Symbol) target).symbol);
                return;
            default:
                // Any id not listed above lands here and treats the target as AutoFocusManager$2;
                // focusing is cleared before the next focus attempt is scheduled.
                AutoFocusManager autoFocusManager = ((AutoFocusManager$2) target).this$0;
                autoFocusManager.focusing = false;
                autoFocusManager.autoFocusAgainLater();
                return;
        }
    }
}
