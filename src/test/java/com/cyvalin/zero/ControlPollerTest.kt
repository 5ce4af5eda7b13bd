/*
 * Runs the node's device commands end to end. queue() posts each command form to the local node's
 * /device/queue, and the ControlPoller running under MeshService picks it up. The tests then watch
 * the results: calls on Robolectric's SMS and Telecom shadows, JSON receipts and sinks under
 * filesDir/zero.9.data, and records in Host.record(). Each test that queues first calls launch(),
 * which waits until the poller runs. SimConference outlives a test, so the @After hook ends the
 * attempt and removes the calls built by placedLeg.
 */
package com.cyvalin.zero

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Telephony
import android.telecom.Call
import android.telecom.DisconnectCause
import android.telecom.InCallAdapter
import android.telecom.Phone
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.SmsManager
import com.android.internal.telephony.ISms
import com.android.internal.telephony.ISmsImplBase
import java.io.File
import org.json.JSONObject
import org.junit.After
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
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

/** The node's device commands, queued in the engine stand-in and carried out through
 *  the ControlPoller that MeshService starts, against Robolectric's SMS and Telecom shadows. */
@RunWith(RobolectricTestRunner::class)
class ControlPollerTest {
    @Before fun engine() = Host.reset()

    /** SimConference lives on between tests: the attempt a test left ends, and its legs go. */
    @After fun endAttempt() {
        // A sim.end with the empty id that startSim uses ends whatever attempt the test started;
        // it is sent even when no attempt ran.
        SimConference.dispatch(Host.app, JSONObject().put("cap", "sim.end").put("id", ""))
        // Each leg is disconnected and reported removed, as Telecom would do, so SimConference
        // keeps no call from this test.
        legs.forEach { shadowOf(it).setState(Call.STATE_DISCONNECTED); SimConference.removed(it) }
    }

    /**
     * Every Call made by placedLeg, kept for the teardown; JUnit builds a new test instance for
     * each test, so the list starts empty.
     */
    private val legs = ArrayList<Call>()

    /**
     * The node's data root; receipts, watch lists, specs and sinks are paths relative to it.
     */
    private val root get() = File(Host.app.filesDir, "zero.9.data")
    private val telecom get() = Host.app.getSystemService(TelecomManager::class.java)!!
    /**
     * Gives null while the file is missing or not yet valid JSON, so Host.idleUntil can poll on
     * it.
     */
    private fun json(f: File) = runCatching { JSONObject(f.readText()) }.getOrNull()
    /**
     * Engine records whose result field names the capability; their body is a JSON string that the
     * tests parse again.
     */
    private fun results(cap: String) = Host.record().filter { it.optString("result") == cap }

    /** MainActivity signed in, with MeshService (and so ControlPoller) running. */
    private fun launch() {
        // The package's launch intent, as a launcher would send it, with no route extra.
        val launch = Host.app.packageManager.getLaunchIntentForPackage(Host.app.packageName)!!
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // Both the signed-in welcome text and a running ControlPoller are required before any
        // command is queued.
        assertTrue(Host.idleUntil { Host.text(main.scene.root).contains("Welcome to Zero") && ControlPoller.isRunning() })
    }

    private fun queue(vararg cmd: Pair<String, String>) {
        val (code, _) = MainActivity.httpPostForm("http://127.0.0.1:${Node.port(Host.app)}/device/queue", mapOf(*cmd))
        assertEquals(200, code)
    }

    @Test fun smsSendReachesTheSmsManagerAndItsReceiptComesBack() {
        shadowOf(Host.app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS)
        shadowOf(Host.app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true)
        // The device's SMS service, which SmsManager asks for the SIM to send from and the format.
        ShadowServiceManager.addBinderService("isms", ISms::class.java, object : ISmsImplBase() {
            override fun getPreferredSmsSubscription() = 1
            override fun isImsSmsSupportedForSubscriber(subId: Int) = false
        })
        // The watch list holds the number as +1 (555) 123-4567, yet the send to +15551234567 goes
        // through, so numbers are matched by their digits rather than as written.
        File(root, SmsCapability.LEGACY_WATCH).apply { parentFile!!.mkdirs() }.writeText("+1 (555) 123-4567\n")
        launch()
        queue("cap" to "sms.send", "id" to "s1", "to" to "+15551234567", "body" to "Two litres, please")
        val sms = shadowOf(Host.app.getSystemService(SmsManager::class.java))
        // The send goes through the multipart call, so the test polls for its recorded params;
        // joining the parts gives back the whole body.
        assertTrue(Host.idleUntil { sms.lastSentMultipartTextMessageParams != null })
        val sent = sms.lastSentMultipartTextMessageParams
        assertEquals("+15551234567", sent.destinationAddress)
        assertEquals("Two litres, please", sent.parts.joinToString(""))
        val receipt = File(root, "bazaar/sms_out/s1.json")
        // The receipt reads queued until the sent PendingIntent fires.
        assertEquals("queued", json(receipt)!!.getString("status"))
        // Fires the last sent PendingIntent with RESULT_OK, as the radio would after a send; only
        // then do the receipt and the sms.send result turn to sent.
        sent.sentIntents.last().send(Host.app, Activity.RESULT_OK, null)
        assertTrue(Host.idleUntil { json(receipt)?.optString("status") == "sent" })
        assertTrue(Host.idleUntil { results("sms.send").any { JSONObject(it.getString("body")).optString("status") == "sent" } })

        // A number off the watch list is refused with a terminal receipt, and nothing is sent.
        sms.clearLastSentMultipartTextMessageParams()
        // The params were cleared first, so assertNull below shows that this command sent nothing.
        queue("cap" to "sms.send", "id" to "s2", "to" to "+15550000000", "body" to "hi")
        assertTrue(Host.idleUntil { json(File(root, "bazaar/sms_out/s2.json")) != null })
        // The refusal still writes a receipt, with reason not_watched.
        assertEquals("not_watched", json(File(root, "bazaar/sms_out/s2.json"))!!.getString("reason"))
        assertNull(sms.lastSentMultipartTextMessageParams)
    }

    @Test fun smsReceiveRoutesAnIncomingSmsFromAWatchedNumberToItsSink() {
        // This watch list has the ten digits without a country code.
        File(root, "errands/watch").apply { parentFile!!.mkdirs() }.writeText("5551234567\n")
        launch()
        queue("cap" to "sms.receive", "watch" to "errands/watch", "sink" to "errands/inbox.jsonl")
        // The route is registered after the command is polled, so the test waits for it in
        // SmsCapability.routes.
        assertTrue(Host.idleUntil { SmsCapability.routes(Host.app).any { it.sink == "errands/inbox.jsonl" } })
        shadowOf(Host.app).grantPermissions(Manifest.permission.BROADCAST_SMS)
        Host.app.sendBroadcast(smsFrom("15551234567", "On my way"))
        // This sender is not on the list, and single() below also checks that it wrote no line.
        Host.app.sendBroadcast(smsFrom("15550000000", "Not watched"))
        val sink = File(root, "errands/inbox.jsonl")
        assertTrue(Host.idleUntil { sink.isFile })
        val line = JSONObject(sink.readLines().single())
        assertEquals("+15551234567", line.getString("from"))
        // from keeps the sender with its + and country code, while num is the ten-digit form that
        // matched the watch list.
        assertEquals("5551234567", line.getString("num"))
        assertEquals("On my way", line.getString("text"))
        assertTrue(Host.idleUntil { results("sms.receive").any { it.getString("body").contains("On my way") } })
    }

    /** An SMS_RECEIVED broadcast carrying one GSM deliver PDU (UCS-2 text) from [number]. */
    private fun smsFrom(number: String, text: String): Intent {
        // Address digits go in swapped pairs, padded with F to an even count: 15551234567 becomes
        // 15551234567F, and the pairs 15 55 12 34 56 7F reverse to 51 55 21 43 65 F7.
        val digits = (if (number.length % 2 == 1) number + "F" else number).chunked(2).joinToString("") { it.reversed() }
        // The UTF-16BE bytes are the UCS-2 text, and their count is written as the user-data
        // length.
        val body = text.toByteArray(Charsets.UTF_16BE)
        // A deliver PDU with no service-centre address, then the address length in digits, the
        // international number type, the swapped digits, fixed protocol, UCS-2 coding and
        // timestamp fields, and finally the body length and bytes in hex.
        val hex = "00" + "04" + "%02X".format(number.length) + "91" + digits + "00" + "08" + "52101012000000" +
            "%02X".format(body.size) + body.joinToString("") { "%02X".format(it) }
        // Hex pairs back to bytes; toInt(16) gives 0..255 and toByte wraps values above 127.
        val pdu = hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        // pdus and format are the extras that an SMS_RECEIVED broadcast carries and that
        // Telephony's message parsing reads.
        return Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(pdu)).putExtra("format", "3gpp")
    }

    /** A SIM account as Telecom lists it, enabled and the default for tel: calls. */
    private fun simAccount(): PhoneAccountHandle {
        // sim.observe reports this component and id flattened as component|id.
        val handle = PhoneAccountHandle(ComponentName("com.android.phone", "com.android.services.telephony.TelephonyConnectionService"), "1")
        telecom.registerPhoneAccount(PhoneAccount.builder(handle, "SIM 1")
            .setCapabilities(PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION or PhoneAccount.CAPABILITY_CALL_PROVIDER)
            .setIsEnabled(true).build())
        // Being the default for tel: is what sim.observe reports as default true.
        shadowOf(telecom).setDefaultOutgoingPhoneAccount(PhoneAccount.SCHEME_TEL, handle)
        return handle
    }

    @Test fun simObserveReportsTheSimAccountsAndConsent() {
        simAccount()
        launch()
        queue("cap" to "sim.observe")
        assertTrue(Host.idleUntil { results("sim.observe").isNotEmpty() })
        val seen = JSONObject(results("sim.observe").last().getString("body"))
        // In this test the app is not the default dialer and CALL_PHONE is not granted, so both
        // consent flags are false.
        assertEquals(false, seen.getBoolean("default_dialer"))
        assertEquals(false, seen.getBoolean("call_permission"))
        val account = seen.getJSONArray("accounts").getJSONObject(0)
        assertEquals("com.android.phone/com.android.services.telephony.TelephonyConnectionService|1", account.getString("id"))
        assertEquals("SIM 1", account.getString("label"))
        assertTrue(account.getBoolean("default"))
    }

    /**
     * Writes the attempt's spec and queues sim.start. The hidden id, recipient and endpoint
     * patterns pass only empty values, so the attempt's id, recipient and endpoint are empty.
     */
    private fun startSim(handle: PhoneAccountHandle): File {
        // The same component|id form sim.observe reports, so the spec names the account registered
        // by simAccount.
        val account = "${handle.componentName.flattenToString()}|${handle.id}"
        File(root, "errand/spec.json").apply { parentFile!!.mkdirs() }
            .writeText(JSONObject().put("id", "").put("to", "").put("object", "errand").put("account", account).toString())
        // The PIN is 32 digits, the form SimConferencePolicy.pin accepts.
        queue("cap" to "sim.start", "id" to "", "spec" to "errand/spec.json", "endpoint" to "", "pin" to "7".repeat(32))
        // The attempt's receipt, which the tests poll for its state.
        return File(root, "errand/sim_calls/native.json")
    }

    /** The call Telecom reports for the leg SimConference placed last: tagged, on [handle]. */
    private fun placedLeg(handle: PhoneAccountHandle, state: Int = Call.STATE_DIALING, capabilities: Int = 0, adapter: InCallAdapter? = null): Call {
        // Ids follow the count of outgoing calls Telecom has seen; after the first placed call the
        // leg is tc1.
        val id = "tc" + shadowOf(telecom).allOutgoingCalls.size
        // Call has no public constructor, so it is built by reflection with no Phone and the given
        // adapter, which may be null.
        val call = ReflectionHelpers.callConstructor(Call::class.java, from(Phone::class.java, null), from(String::class.java, id),
            from(InCallAdapter::class.java, adapter), from(String::class.java, Host.app.packageName), from(Int::class.javaPrimitiveType, 35))
        // The extras of the last placed call go into the leg's details, so the leg carries the
        // same SIM_LEG tag.
        val tags = shadowOf(telecom).lastOutgoingCall.extras.getBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS)
        // The details carry the state, the id, the SIM handle and the capabilities, with an
        // outgoing direction.
        shadowOf(call).setDetails(Call.Details(state, id, Uri.parse("tel:"), 1, null, 1, handle, capabilities, 0,
            DisconnectCause(DisconnectCause.UNKNOWN), 0L, null, 0, null, Bundle(), tags, 0L, null, Call.Details.DIRECTION_OUTGOING, 0, null))
        // The shadow's state is set as well as the state in the details.
        shadowOf(call).setState(state)
        legs.add(call)
        return call
    }

    /** As the dialer, with the in-call service up: sim.start queued and its AI leg dialing. */
    private fun dialing(): Triple<PhoneAccountHandle, SimInCallService, File> {
        val handle = simAccount()
        // Default dialer and CALL_PHONE are the consent the attempt checks; without them it ends
        // as consent_required.
        shadowOf(telecom).setDefaultDialerPackage(Host.app.packageName)
        shadowOf(Host.app).grantPermissions(Manifest.permission.CALL_PHONE)
        // The in-call service is created before launch, so it is up when the AI leg is placed.
        val inCall = Robolectric.buildService(SimInCallService::class.java).create().get()
        launch()
        val receipt = startSim(handle)
        assertTrue(Host.idleUntil { json(receipt)?.optString("state") == "ai_dialing" })
        return Triple(handle, inCall, receipt)
    }

    @Test fun simStartDialsTheAiLegOnTheSimAndTheInCallServiceKeepsTheMicMuted() {
        val (handle, inCall, receipt) = dialing()
        val placed = shadowOf(telecom).lastOutgoingCall
        // The AI leg dials the empty number from the spec, on the SIM handle, tagged SIM_LEG ai.
        assertEquals(Uri.fromParts(PhoneAccount.SCHEME_TEL, "", null), placed.address)
        assertEquals(handle, placed.extras.getParcelable<PhoneAccountHandle>(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE))
        assertEquals("ai", placed.extras.getBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS)!!.getString("com.cyvalin.zero.SIM_LEG"))
        // Neither the PIN nor the endpoint is written into the receipt.
        assertFalse(json(receipt)!!.has("pin") || json(receipt)!!.has("endpoint"))
        assertTrue(Host.idleUntil { results("sim.start").isNotEmpty() })

        // Reporting the leg to the in-call service mutes the microphone and stores the mute it
        // found, false, as prior_mute.
        inCall.onCallAdded(placedLeg(handle))
        assertTrue(inCall.callAudioState.isMuted)
        assertEquals(false, json(receipt)!!.getBoolean("prior_mute"))
        assertTrue(Host.idleUntil { Host.record().any { it.optString("path") == "/errand/sim_signal" && it.getJSONObject("query").optString("op") == "status" } })
    }

    @Test fun simEndEndsTheAttemptRestoresTheMicAndSignalsTheEngine() {
        val (handle, inCall, receipt) = dialing()
        val ai = placedLeg(handle)
        inCall.onCallAdded(ai)
        // The same empty id ends this attempt.
        queue("cap" to "sim.end", "id" to "")
        assertTrue(Host.idleUntil { json(receipt)?.optString("state") == "canceled" })
        assertTrue(json(receipt)!!.getBoolean("terminal"))
        // The attempt is already terminal, but cleanup stays pending while the leg is still up.
        assertEquals("pending", json(receipt)!!.getString("cleanup"))
        // Telecom reports the leg gone: the cleanup is confirmed and the mic mute restored.
        shadowOf(ai).setState(Call.STATE_DISCONNECTED)
        // Only Telecom's removal confirms cleanup, and the mute goes back to the stored
        // prior_mute, false.
        inCall.onCallRemoved(ai)
        assertTrue(Host.idleUntil { json(receipt)?.optString("cleanup") == "telecom_disconnected" })
        assertFalse(inCall.callAudioState.isMuted)
        assertTrue(Host.idleUntil { Host.record().any { it.optString("path") == "/errand/sim_signal" && it.getJSONObject("query").optString("op") == "end" } })
    }

    @Test fun aRecipientAnsweringLateStillGetsItsTimeToBecomeMergeable() {
        val (handle, inCall, receipt) = dialing()
        // Telecom's side of the calls takes the PIN tones.
        val binder = Class.forName("com.android.internal.telecom.IInCallAdapter")
        val adapter = ReflectionHelpers.callConstructor(InCallAdapter::class.java,
            from(binder, java.lang.reflect.Proxy.newProxyInstance(binder.classLoader, arrayOf(binder)) { _, _, _ -> null }))
        val hold = Call.Details.CAPABILITY_HOLD or Call.Details.CAPABILITY_SUPPORT_HOLD
        // An active AI leg with hold capability lets the attempt send the PIN and dial the
        // recipient.
        inCall.onCallAdded(placedLeg(handle, Call.STATE_ACTIVE, hold, adapter))
        // The PIN goes, the endpoint is ready, and the recipient is dialed; it answers 13 s later.
        assertTrue(Host.idleUntil { json(receipt)?.optString("state") == "recipient_dialing" })
        // Runs the looper for 13 s while the recipient has not answered.
        Host.idleUntil(13_000) { false }
        inCall.onCallAdded(placedLeg(handle, Call.STATE_ACTIVE, hold, adapter))
        // For 3 s after the late answer the state stays recipient_dialing, because the wait for a
        // mergeable pair counts from the answer, not from the dial.
        assertFalse(Host.idleUntil(3_000) { json(receipt)?.optString("state") != "recipient_dialing" })
        // No conferenceable pair shows up within 12 s of the answer: the attempt ends.
        assertTrue(Host.idleUntil(15_000) { json(receipt)?.optString("state") == "merge_unsupported" })
    }

    @Test fun simStartWithoutThePhoneRoleEndsAsConsentRequiredWithoutDialing() {
        val handle = simAccount()
        launch()
        val receipt = startSim(handle)
        // Without default dialer and CALL_PHONE the attempt ends terminal as consent_required, and
        // Telecom records no outgoing call.
        assertTrue(Host.idleUntil { json(receipt)?.optString("state") == "consent_required" })
        assertTrue(json(receipt)!!.getBoolean("terminal"))
        assertTrue(shadowOf(telecom).allOutgoingCalls.isEmpty())
    }

    @Test fun pathsResolveOnlyInsideTheDataRoot() {
        val data = File(Host.app.filesDir, "zero.9.data").apply { mkdirs() }
        // Surrounding spaces are trimmed, and the result is the canonical file.
        assertEquals(File(data, "a/b.json").canonicalFile, SmsCapability.under(data, " a/b.json "))
        // a/../b normalizes to b, which is still inside the root.
        assertEquals(File(data, "b").canonicalFile, SmsCapability.under(data, "a/../b"))
        // An absolute path is accepted when it lies inside the root.
        assertEquals(File(data, "x").canonicalFile, SmsCapability.under(data, File(data, "x").absolutePath))
        // Each of these gives null: empty or blank text, the root itself (. and a/..), a path
        // climbing out, an absolute path elsewhere, a NUL character, and a sibling directory whose
        // name starts with the root's name.
        for (bad in listOf("", "  ", ".", "a/..", "../x", "/etc/passwd", "a\u0000b", "../zero.9.data2/x"))
            assertNull(bad, SmsCapability.under(data, bad))
    }

    @Test fun simConferencePolicyAsWritten() {
        // The id, number and recipient patterns are empty: only the empty text passes them.
        for (p in listOf(SimConferencePolicy.id, SimConferencePolicy.number, SimConferencePolicy.recipient)) {
            assertTrue(p.matches(""))
            assertFalse(p.matches("a1") || p.matches("+15551234567"))
        }
        // The PIN pattern takes exactly 32 digits; 31 digits, or 32 letters, fail.
        assertTrue(SimConferencePolicy.pin.matches("1".repeat(32)))
        assertFalse(SimConferencePolicy.pin.matches("1".repeat(31)) || SimConferencePolicy.pin.matches("a".repeat(32)))
        // mayDialRecipient needs all five conditions. The loop clears one at a time (i = 2 gives
        // true, true, false, true, true), and each such case is refused.
        assertTrue(SimConferencePolicy.mayDialRecipient(true, true, true, true, true))
        for (i in 0 until 5) {
            val held = BooleanArray(5) { it != i }
            assertFalse(SimConferencePolicy.mayDialRecipient(held[0], held[1], held[2], held[3], held[4]))
        }
        // merged holds only for the same non-null parent object with both flags true; a different
        // parent, two nulls, or either flag false all fail.
        val parent = Any()
        assertTrue(SimConferencePolicy.merged(parent, parent, true, true))
        assertFalse(SimConferencePolicy.merged(parent, Any(), true, true))
        assertFalse(SimConferencePolicy.merged(null, null, true, true))
        assertFalse(SimConferencePolicy.merged(parent, parent, false, true))
        assertFalse(SimConferencePolicy.merged(parent, parent, true, false))
    }
}
