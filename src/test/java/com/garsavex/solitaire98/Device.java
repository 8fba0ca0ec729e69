/*
 * Gives tests control over what Robolectric does not do on its own. Billing binds are routed to a
 * BillingStandIn, and pending JobScheduler jobs are started by hand. waitFor advances both real
 * and looper time in small steps until a condition holds. Tests bind billing before the app first
 * idles, then poll with waitFor for results that depend on jobs or background threads.
 */
package com.garsavex.solitaire98;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.android.vending.billing.BillingStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Test helper playing the device's part under Robolectric: it binds the billing service to the
 * stand-in, runs the jobs the app schedules as Android runs them, and gives background work time.
 */
public class Device {

    /** Binds the app's billing requests to a new billing stand-in; call it before the first idle. */
    public static BillingStandIn handBillingStandIn() {
        Application app = RuntimeEnvironment.getApplication();
        BillingStandIn billing = new BillingStandIn(app);
        // Robolectric matches on this intent, so the action and package must be the ones the app
        // binds with, or bindService never reaches the returned object.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "BillingService"), billing);
        return billing;
    }

    /** Starts the jobs waiting in the job scheduler. */
    public static void runScheduledJobs() throws Exception {
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            // Cancelling before starting keeps the same job from running again on the next call,
            // while a job scheduled during onStartJob waits for that next call.
            scheduler.cancel(job.getId());
            Class<? extends JobService> type = Class.forName(job.getService().getClassName()).asSubclass(JobService.class);
            // Building through Robolectric runs the service's onCreate. onStartJob is passed null,
            // so only job services that ignore their JobParameters fit here.
            Robolectric.buildService(type).create().get().onStartJob(null);
        }
    }

    /** Lets time pass, on the clock as for real, running scheduled jobs, until the condition holds. */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        // 400 rounds of 25 ms give the condition about ten seconds. Each round sleeps on the real
        // clock for background threads, then advances the main looper by the same 25 ms so posted
        // callbacks run.
        for (int i = 0; i < 400; i++) {
            if (condition.call()) {
                return true;
            }
            runScheduledJobs();
            Thread.sleep(25);
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
        }
        // One last check after the final round reports the state at the timeout.
        return condition.call();
    }
}
