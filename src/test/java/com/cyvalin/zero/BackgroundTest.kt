/*
 * Robolectric tests of what MainActivity leaves running: the MeshService node with its notice
 * watcher and control poller, notifications raised from notices, store maintenance, direct
 * delivery of the outbox, runtime.json, and the SMS number proof. The helpers read the node's data
 * directory under filesDir, runtime.json and the notification shadow. launch() returns only after
 * the welcome shows and the notice watcher has stored its log_offset, so notices raised afterwards
 * are new to it. post() sends form fields to the node's loopback port. deliveryReceiptRules needs
 * no launch and only feeds strings to NodeMaintenance's parser and delay function.
 */
package com.cyvalin.zero

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSystemClock

/** The background node: MeshService as MainActivity starts it, notices, maintenance,
 *  direct delivery, runtime.json and the SMS number proof, against the engine stand-in. */
@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    /**
     * Runs before every test, so each test begins from a reset Host.
     */
    @Before fun engine() = Host.reset()

    /**
     * A getter, so each use wraps the current NotificationManager in its shadow again.
     */
    private val nm get() = shadowOf(Host.app.getSystemService(NotificationManager::class.java))
    private fun data(path: String) = File(Host.app.filesDir, "zero.9.data/$path")
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
    /** runtime.json as last written (empty while a write is under way). */
    private fun runtime() = runCatching { JSONObject(data(".device/runtime.json").readText()) }.getOrDefault(JSONObject())

    /** MainActivity from the launcher, signed in, with the services it started running. */
    private fun launch(): ActivityController<MainActivity> {
        val launch = Host.app.packageManager.getLaunchIntentForPackage(Host.app.packageName)!!
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        assertTrue(Host.idleUntil { Host.text(main.get().scene.root).contains("Welcome to Zero") })
        // The watcher skips the log that is there before its first look.
        assertTrue(Host.idleUntil { Host.app.getSharedPreferences("zero.notify", 0).contains("log_offset") })
        return main
    }

    /**
     * The port is read from Node.port on every call, and the fields are sent as a form POST to
     * that route on 127.0.0.1.
     */
    private fun post(route: String, vararg fields: Pair<String, String>) =
        MainActivity.httpPostForm("http://127.0.0.1:${Node.port(Host.app)}$route", mapOf(*fields))

    @Test fun mainStartsMeshServiceWhichBringsTheNodeUpAndStartsTheWatcher() {
        val launch = Host.app.packageManager.getLaunchIntentForPackage(Host.app.packageName)!!
        Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        // peekNextStartedService looks at the first started service without removing it; launching
        // must have started MeshService.
        assertEquals(MeshService::class.java.name, shadowOf(Host.app).peekNextStartedService().component!!.className)
        assertTrue(Host.idleUntil {
            // Both runtime.json fields must read "running" while Engine.serving is true. A
            // half-written file parses as an empty object and simply fails this poll.
            Engine.serving && runtime().let { it.optString("notice_watcher") == "running" && it.optString("control_poller") == "running" }
        })
        assertTrue(nm.allNotifications.any {
            it.text() == "Running — you can receive messages and calls." &&
                it.channelId == "zero.mesh.v2"
        })
        // The latest wake lock must exist (the !! fails otherwise) and still be held.
        assertTrue(ShadowPowerManager.getLatestWakeLock()!!.isHeld)
    }

    @Test fun runtimeJsonReportsCapsAccessibilityAndPermissions() {
        val a11y = Robolectric.buildService(ZeroA11yService::class.java).create()
        AndroidRuntimeStatus.refresh(Host.app)
        val r = runtime()
        // The expected caps are ControlPoller.CAPS, NativeOneShot.KEYS, "sms.retrieve" and three
        // call and meet keys, sorted. The JSON array is compared in order, so runtime.json must
        // list exactly these, sorted.
        val caps = (ControlPoller.CAPS + NativeOneShot.KEYS + "sms.retrieve" +
            listOf("meet.workspace", "call.self_preview", "call.meet_guest")).sorted()
        assertEquals(caps, (0 until r.getJSONArray("caps").length()).map { r.getJSONArray("caps").getString(it) })
        assertTrue(caps.containsAll(listOf("sms.send", "sms.receive", "sim.start", "sim.end", "sim.observe")))
        assertEquals("installed", r.getString("accessibility_service"))
        assertEquals("no", r.getString("accessibility_enabled"))
        assertEquals("denied", r.getString("notification_permission"))
        assertEquals("android-35", r.getString("platform"))
        // onServiceConnected is called by reflection because it is not public. Acting as the
        // system binding the service turns accessibility_enabled to "yes" until destroy turns it
        // back.
        ZeroA11yService::class.java.getDeclaredMethod("onServiceConnected").invoke(a11y.get())
        AndroidRuntimeStatus.refresh(Host.app)
        assertEquals("yes", runtime().getString("accessibility_enabled"))
        a11y.destroy()
        AndroidRuntimeStatus.refresh(Host.app)
        assertEquals("no", runtime().getString("accessibility_enabled"))
    }

    @Test fun aNoticeRaisesItsNotificationAndItsTapOpensTheLinkInMain() {
        val main = launch()
        post("/notices/raise", "id" to "m1", "kind" to "message", "from" to "Ann", "text" to "Milk?", "link" to "/notes")
        assertTrue(Host.idleUntil { nm.allNotifications.any { it.text() == "Milk?" } })
        val note = nm.allNotifications.first { it.text() == "Milk?" }
        assertEquals("Ann", note.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // Sending the content intent queues an activity start with the NOTICE action. newIntent
        // hands it to the running shell as the system would.
        note.contentIntent.send()
        val tap = shadowOf(Host.app).nextStartedActivity
        assertEquals("com.cyvalin.zero.NOTICE", tap.action)
        main.newIntent(tap)
        assertTrue(Host.idleUntil { main.get().scene.currentAction() == "/notes" })
        // After the tap opens the link, the "Milk?" notification is gone.
        assertTrue(nm.allNotifications.none { it.text() == "Milk?" })

        // An incoming call rings as a call notification whose actions answer or decline it.
        post("/notices/raise", "id" to "c1", "dataroot" to "box", "kind" to "call", "text" to "Box is calling you",
            "link" to "/call/screen?ring=1")
        assertTrue(Host.idleUntil { nm.allNotifications.any { it.category == Notification.CATEGORY_CALL } })
        val ring = nm.allNotifications.first { it.category == Notification.CATEGORY_CALL }
        // The ring's full-screen intent carries the notice's link unchanged in EXTRA_LINK.
        assertEquals("/call/screen?ring=1", shadowOf(ring.fullScreenIntent).savedIntent.getStringExtra(NoticeWatcher.EXTRA_LINK))
        val links = ring.actions.map { shadowOf(it.actionIntent).savedIntent.getStringExtra(NoticeWatcher.EXTRA_LINK) }
        // Each of the two actions links to answer or decline with the notice id c1 in its query.
        assertEquals(setOf("/box/answer?id=c1", "/box/decline?id=c1"), links.toSet())
    }

    @Test fun aChangeInTheZdRegionRunsStoreMaintenance() {
        launch()
        // Counting earlier maintenance requests first means only a request caused by the write
        // below can pass.
        val before = Host.record().count { it.optString("path") == "/stores/maintenance" }
        // Writing a line to .zd/journal.jsonl is the change; the wait passed to idleUntil is
        // longer than the default.
        data(".zd/journal.jsonl").writeText("{}\n")
        assertTrue(Host.idleUntil(10_000) { Host.record().count { it.optString("path") == "/stores/maintenance" } > before })
    }

    @Test fun deliveryTicksUntilTheOutboxIsDeliveredAndRuntimeShowsTheLastBeat() {
        val outbox = File(Host.app.filesDir, ".zero/state/contact/outbox").apply { mkdirs() }
        // Ten packets sit in the outbox before launch, so delivery needs more than one beat.
        repeat(10) { File(outbox, "p$it.packet").writeText("x") }
        launch()
        // A beat before sign-in is refused (the node wants the session); once signed in, work is
        // poked as the parts that queue it do.
        assertTrue(Host.idleUntil { runtime().optJSONObject("direct_delivery")?.has("status") == true })
        if (outbox.list()!!.isNotEmpty()) NodeMaintenance.poke()
        // 8 then 2: a beat that still has work pending comes back after a second.
        // The beat is taken from the read that shows it: runtime.json may be read while rewritten.
        var beat = JSONObject()
        assertTrue(Host.idleUntil(15_000) { outbox.list()!!.isEmpty() && runtime().optJSONObject("direct_delivery")?.also { beat = it }?.optInt("attempted") == 2 })
        // The beat read together with the empty outbox is the last one: complete, not pending,
        // HTTP 200 and an empty failure.
        assertEquals("complete", beat.getString("status"))
        assertEquals(false, beat.getBoolean("pending"))
        assertEquals(200, beat.getInt("http_status"))
        assertEquals("", beat.getString("failure"))
        // All ten packets are now in delivered.
        assertEquals(10, File(Host.app.filesDir, ".zero/state/contact/delivered").list()!!.size)
    }

    @Test fun deliveryReceiptRules() {
        fun beat(s: String) = NodeMaintenance.parseDeliveryReceipt(s)
        val ok = """{"status":"complete","schema":"zero.delivery.beat.v1","attempted":3,"pending":true}"""
        // A receipt that attempted 3 and still has work pending gives the short delay of 1_000.
        assertEquals(1_000L, NodeMaintenance.deliveryDelay(beat(ok)))
        // With pending false, the same receipt waits 30_000.
        assertEquals(30_000L, NodeMaintenance.deliveryDelay(beat(ok.replace("true", "false"))))
        // With attempted 0 and pending true, the delay is still 30_000, so a beat that moved
        // nothing waits the long delay.
        assertEquals(30_000L, NodeMaintenance.deliveryDelay(beat(ok.replace("3", "0"))))
        // An attempted count of 9 makes the whole receipt invalid, and the parser returns null.
        assertNull(beat(ok.replace("3", "9")))
        // Any schema other than zero.delivery.beat.v1 is refused.
        assertNull(beat(ok.replace("v1", "v2")))
        // pending must be a JSON boolean; the string "yes" is refused.
        assertNull(beat(ok.replace("true", "\"yes\"")))
        assertNull(beat("""{"status":"done"}"""))
        // Text that is not JSON gives null instead of an exception.
        assertNull(beat("not json"))
        // upgrade_required is accepted without a schema, but its attempted 2 and pending true are
        // stripped, and it waits the long delay.
        val refusal = beat("""{"status":"upgrade_required","attempted":2,"pending":true,"min":"7"}""")!!
        assertFalse(refusal.has("attempted") || refusal.has("pending"))
        assertEquals(30_000L, NodeMaintenance.deliveryDelay(refusal))
        // The same refusal with attempted 0 keeps that field, so getInt finds it.
        assertEquals(0, beat("""{"status":"upgrade_required","attempted":0}""")!!.getInt("attempted"))
    }

    @Test fun anAppWindowMirrorsThePinnedAppsAndFetchesItsArt() {
        launch()
        // Its route is the app door (the hidden app-key pattern passes no key); its art is the
        // data's app.
        val window = Intent(Host.app, AppActivity::class.java).setData(Uri.parse("zero://app/notes"))
        Robolectric.buildActivity(AppActivity::class.java, window).setup()
        assertTrue(Host.idleUntil { Host.record().any { it.optString("path") == "/apps/pinned" } })
        // The art file is named after the app in the data URI and stored under filesDir/appart.
        val art = File(Host.app.filesDir, "appart/notes.svg")
        assertTrue(Host.idleUntil { art.isFile })
        assertTrue(art.readText().startsWith("<svg"))
    }

    @Test fun anSmsRetrieveNoticeArmsTheNumberProofWhichTheEngineVerifies() {
        launch()
        post("/notices/raise", "id" to "p1", "kind" to "sms_retrieve")
        // The nonce comes from the notice file the node stored for p1, under presentation.
        val nonce = JSONObject(data("inbox/notices/p1").readText()).getJSONObject("presentation").getString("nonce")
        val sms = Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtras(Bundle().apply {
            putParcelable(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
            // The message puts the nonce after "ZV"; the test depends on the engine verifying this
            // text.
            putString(SmsRetriever.EXTRA_SMS_MESSAGE, "Your Zero number code: ZV $nonce")
        })
        // Play services are not on this host: the test hands the SMS to the receiver the notice
        // armed, as they would, while the main looper (where their absence disarms it) stands still.
        val deadline = System.currentTimeMillis() + 10_000
        // The receiver is armed off the main thread, so the loop advances the fake clock and
        // sleeps real time in 50 ms steps, for at most ten seconds of wall time.
        while (shadowOf(Host.app).getReceiversForIntent(sms).isEmpty() && System.currentTimeMillis() < deadline) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(50))
            Thread.sleep(50)
        }
        // single() fails if no receiver, or more than one, was registered for the action;
        // onReceive is called directly.
        shadowOf(Host.app).getReceiversForIntent(sms).single().onReceive(Host.app, sms)
        assertTrue(Host.idleUntil { Host.record().any { it.optString("path") == "/trust/numproof_got" && it.optBoolean("ok") } })
        // The sms_retrieve notice raises no message notification.
        assertTrue(nm.allNotifications.none { it.channelId == NoticeWatcher.CH_MESSAGE })
    }
}
