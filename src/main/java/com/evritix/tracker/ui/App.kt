/*
 * Application class that starts Firebase and Crashlytics at launch and keeps process-wide flags in
 * its companion: device id, and whether an activity, the sos state or a dialog is visible. Only
 * outside callers set these flags, since the lifecycle callbacks here leave them alone. The class
 * registers itself for activity lifecycle callbacks, and whenever any activity is destroyed it
 * sets a one-shot alarm that starts FirebaseNotificationService five seconds later.
 */
package com.evritix.tracker.ui

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock

import androidx.appcompat.app.AppCompatDelegate
import androidx.multidex.MultiDexApplication

import com.crashlytics.android.Crashlytics
import com.evritix.tracker.firebase.FirebaseNotificationService
import com.google.firebase.FirebaseApp

import io.fabric.sdk.android.Fabric

class App : MultiDexApplication() ,Application.ActivityLifecycleCallbacks{

    companion object {
        @JvmField
        var deviceId: String? = null
        @JvmField
        var state: Boolean = false
        @JvmField
        var sosState: Boolean = false
        @JvmField
        var dialogState: Boolean = false

        fun setDeviceId(id: String?) {
            deviceId = id
        }

        fun getDeviceId(): String? {
            return deviceId
        }

        /**
         * state is one flag, not a count: if one activity resumes and another then pauses, it
         * reads false while an activity is shown.
         */
        fun activityResumed() {
            state = true
        }

        fun activityPaused() {
            state = false
        }

        fun isActivityVisible(): Boolean {
            return state
        }

        fun sosOpened() {
            sosState = true
        }

        fun sosClosed() {
            sosState = false
        }

        fun isSosVisible(): Boolean {
            return sosState
        }
        fun dialogOpened() {
            dialogState = true
        }

        fun dialogClosed() {
            dialogState = false
        }

        fun isDialogVisible(): Boolean {
            return dialogState
        }
    }

    override fun onCreate() {
        super.onCreate()

        // Any exception from either initialiser is caught and ignored, so startup carries on.
        try {
            FirebaseApp.initializeApp(this)
            Fabric.with(this, Crashlytics())
        }catch (e: Exception){
        }

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        registerActivityLifecycleCallbacks(this)
    }


    /**
     * Empty bodies satisfy the interface; only onActivityDestroyed does any work.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    // Schedules the notification service to be started again
    override fun onActivityDestroyed(activity: Activity) {
        val broadcastIntent = Intent(applicationContext, FirebaseNotificationService::class.java)
        // The same request code and intent yield the same PendingIntent, so each new alarm
        // replaces the earlier pending one.
        val restartServicePendingIntent = PendingIntent.getService(applicationContext, 1, broadcastIntent, PendingIntent.FLAG_IMMUTABLE)
        val alarmService: AlarmManager =
                getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // ELAPSED_REALTIME does not wake the device; the alarm is delivered 5 s from now, or when
        // the device is next awake.
        alarmService.set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 5000,
                restartServicePendingIntent
        )

    }
}
