/*
 * Reports which content is being watched through Telemetry heartbeats. Calling started sends
 * "start" and begins a keepalive loop, and calling stopped sends "stop" and cancels the loop. The
 * init call hooks the activity lifecycle so the object can track when the app enters and leaves
 * the foreground. Going to the background sends "stop" and halts keepalives but keeps the content,
 * so returning resends "start" for it. The content, type and foreground fields are shared between
 * the synchronized methods and the IO coroutine.
 */
package com.bravebex.livepro.network

import android.app.Activity
import android.app.Application
import android.os.Bundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object WatchPresence {
    private const val KEEPALIVE_MS = 60_000L
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var keepaliveJob: Job? = null
    /**
     * Volatile because the keepalive coroutine reads these fields without taking the lock.
     */
    @Volatile private var content: String? = null
    @Volatile private var type: String? = null
    @Volatile private var foreground: Boolean = true

    fun init(app: Application) {
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            private var startedActivities = 0
            // The post-increment fires onForeground only on the 0→1 transition, so a second
            // activity starting (1→2) sends nothing.
            override fun onActivityStarted(activity: Activity) { if (startedActivities++ == 0) onForeground() }
            // The count is clamped at zero so an unmatched stop cannot push it negative.
            override fun onActivityStopped(activity: Activity) { startedActivities--; if (startedActivities <= 0) { startedActivities = 0; onBackground() } }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    @Synchronized fun started(content: String, type: String) {
        this.content = content; this.type = type
        Telemetry.heartbeat("start", content, type)
        startKeepalive()
    }

    @Synchronized fun stopped() {
        // Returns early when no content is open, so repeated calls send only one "stop".
        if (content == null) return
        content = null; type = null
        keepaliveJob?.cancel(); keepaliveJob = null
        Telemetry.heartbeat("stop")
    }

    @Synchronized private fun onForeground() {
        foreground = true
        // With no content open, only the flag changes and no heartbeat is sent.
        val current = content ?: return
        Telemetry.heartbeat("start", current, type)
        startKeepalive()
    }

    @Synchronized private fun onBackground() {
        foreground = false
        keepaliveJob?.cancel(); keepaliveJob = null
        if (content != null) Telemetry.heartbeat("stop")
    }

    // Sends a "keepalive" heartbeat every minute while content is open and the
    // app is in the foreground; stops once the content closes or the app goes
    // to the background.
    private fun startKeepalive() {
        // Cancelling first keeps a single loop running when started is called again.
        keepaliveJob?.cancel()
        keepaliveJob = scope.launch {
            while (isActive) {
                delay(KEEPALIVE_MS)
                // The delay comes first, so the first keepalive arrives a full minute after start.
                if (content == null || !foreground) break
                Telemetry.heartbeat("keepalive")
            }
        }
    }
}
