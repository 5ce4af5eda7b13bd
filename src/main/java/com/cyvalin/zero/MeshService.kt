/*
 * Runs the node as a sticky foreground service. Each start command makes sure the notification
 * channel exists, rebuilds the ongoing notification and posts it through foreground with the last
 * applied call capture flags, and publishes the instance in live. It then acquires a wake lock and
 * a Wi-Fi multicast lock once and brings the node up on a background thread. callCapture re-posts
 * that notification with microphone or camera types and keeps the new flags only when the re-post
 * succeeds. onDestroy clears live, stops maintenance and the watcher, and releases both locks.
 */
package com.cyvalin.zero

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import kotlin.concurrent.thread

/**
 * The node as a standalone foreground service.
 */
class MeshService : Service() {
    /**
     * Null means not yet created; because onStartCommand can run many times, the null checks keep
     * a single lock. It is not reference counted, so one release frees it however often it was
     * acquired.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    private var multicastLock: WifiManager.MulticastLock? = null
    private var watcher: NoticeWatcher? = null
    /**
     * Kept so callCapture can re-post the same notification; while null, callCapture does nothing.
     */
    private var foregroundNote: Notification? = null
    /**
     * These are the capture types last applied successfully, and they are reused on each start so
     * a re-post keeps an active call's types.
     */
    private var callMic = false
    private var callCamera = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        val nm = getSystemService(NotificationManager::class.java)!!
        // The channel is created only when it does not already exist.
        if (nm.getNotificationChannel("zero.mesh.v2") == null) {
            nm
                .createNotificationChannel(
                    NotificationChannel(
                        "zero.mesh.v2",
                        "Mesh",
                        NotificationManager.IMPORTANCE_MIN,
                    ).apply {
                        setShowBadge(false)
                        enableLights(false)
                        enableVibration(false)
                        setSound(null, null)
                    },
                )
        }
        val open =
            PendingIntent.getActivity(
                this,
                0,
                Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE,
            )
        val notificationBuilder =
            Notification
                .Builder(
                    this,
                    "zero.mesh.v2",
                ).setContentTitle("Zero")
                .setContentText("Running — you can receive messages and calls.")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentIntent(open)
                .setOngoing(true)
        notificationBuilder.setCategory(Notification.CATEGORY_SERVICE)
        // On API 31 and later the system may briefly delay showing the notification.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            notificationBuilder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_DEFERRED)
        }
        val note = notificationBuilder.build()
        foregroundNote = note
        foreground(note, microphone = callMic, camera = callCamera)
        // Set after startForeground, so callCapture only reaches a service that is already in the
        // foreground.
        live = this

        if (wakeLock == null) {
            val lock =
                (getSystemService(Context.POWER_SERVICE) as PowerManager)
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zero:mesh")
            lock.setReferenceCounted(false)
            // A failed acquisition is ignored; the service keeps starting.
            runCatching { lock.acquire() }
            wakeLock = lock
        }

        if (multicastLock == null) {
            val wifi =
                applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val multicast = wifi.createMulticastLock("zero:mesh-mdns")
            multicast.setReferenceCounted(false)
            runCatching { multicast.acquire() }
            multicastLock = multicast
        }

        val appContext = applicationContext
        // Each start command launches a new daemon thread, keeping node startup off the main
        // thread. Leftover calls are closed and maintenance starts only after Node.up reports
        // success.
        thread(isDaemon = true, name = "zero-node") {
            if (Node.up(appContext)) {
                LiveCallLeave.closeLeftBehind(appContext)
                NodeMaintenance.start(appContext)
            } else {
                Log.w("zero", "node did not answer on :${Node.port(appContext)}")
            }
        }
        if (watcher == null) {
            watcher = NoticeWatcher(applicationContext).also { it.start() }
        }

        val door = Node.door(applicationContext)
        // Control polling starts only when the door value is empty or equals mobile.
        if (door == "" || door == "mobile") {
            ControlPoller.start(applicationContext, Node.port(applicationContext))
        }
        AndroidRuntimeStatus.refresh(applicationContext)

        val prefs = applicationContext.getSharedPreferences("zero", MODE_PRIVATE)
        // The flag is cleared before the notice is raised, so it shows once per flag set.
        if (prefs.getBoolean("pending_update_note", false)) {
            prefs.edit().putBoolean("pending_update_note", false).apply()
            watcher?.raiseUpdate("Zero updated", "Open Updates to see what changed.")
        }
        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent.
        return START_STICKY
    }

    private fun foreground(
        note: Notification,
        microphone: Boolean,
        camera: Boolean,
    ) {
        // From API 29 a type mask is passed. For example, on API 34 with microphone true and
        // camera false the mask is SPECIAL_USE or MICROPHONE. On API 29 it stays 0, because the
        // capture types are only added from API 30.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            var type =
                if (android.os.Build.VERSION.SDK_INT >=
                    android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                ) {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                } else {
                    0
                }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                if (microphone) type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                if (camera) type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
            }
            // Always using id 1 makes each re-post replace the same notification.
            startForeground(1, note, type)
        } else {
            startForeground(1, note)
        }
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Unless the task was opened as a call, close live calls and tear
        // down the call links when the task is swiped away.
        val openedAsCall =
            rootIntent?.component?.className == AppActivity::class.java.name
        // Calls survive only when the root intent targets AppActivity.
        if (!openedAsCall) {
            LiveCallLeave.close(applicationContext, 2500L)
            MainActivity.live?.let { runCatching { it.callHost.teardownAll() } }
        }
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        // The identity check keeps a newer instance's reference from being cleared.
        if (live === this) live = null
        NodeMaintenance.stop()
        watcher?.stop()
        watcher = null
        super.onDestroy()
        runCatching { if (wakeLock?.isHeld == true) wakeLock?.release() }
        wakeLock = null
        runCatching { if (multicastLock?.isHeld == true) multicastLock?.release() }
        multicastLock = null
    }

    companion object {
        @Volatile
        private var live: MeshService? = null

        /**
         * A null argument keeps the current value. For example, microphone=true with callMic false
         * gives nextMic true and leaves the camera unchanged. Because a type is being added, the
         * change goes ahead only when MainActivity reports a usable UI. Removing a type needs no
         * check, and the lock on the service keeps concurrent updates in order.
         */
        fun callCapture(
            microphone: Boolean? = null,
            camera: Boolean? = null,
        ) {
            val service = live ?: return
            synchronized(service) {
                val nextMic = microphone ?: service.callMic
                val nextCamera = camera ?: service.callCamera
                if ((nextMic && !service.callMic) || (nextCamera && !service.callCamera)) {
                    // Adding a capture type requires a usable UI.
                    if (MainActivity.live?.uiUsable() != true) return
                }
                val note = service.foregroundNote ?: return
                // The flags change only on success, so they always match the last accepted type
                // mask.
                runCatching { service.foreground(note, nextMic, nextCamera) }.onSuccess {
                    service.callMic = nextMic
                    service.callCamera = nextCamera
                }.onFailure {
                    Log.e("zero-call", "call foreground capture unavailable", it)
                }
            }
        }
    }
}
