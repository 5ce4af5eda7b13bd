package com.cyvalin.zero

import android.Manifest
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioDeviceInfo
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.ParcelUuid
import android.telecom.CallAudioState
import android.telecom.CallEndpoint
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.TelecomManager
import android.util.Size
import android.view.View
import java.io.File
import java.net.URL
import java.util.UUID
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
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowTelecomManager
import org.robolectric.shadows.StreamConfigurationMapBuilder

@RunWith(RobolectricTestRunner::class)
class CallsTest {
    @Before fun engine() = Host.reset()

    @After fun hangUp() {
        MainActivity.live?.callHost?.teardownAll()
    }

    private fun launch(): MainActivity {
        val launch = Host.app.packageManager.getLaunchIntentForPackage(Host.app.packageName)!!
        return Robolectric.buildActivity(MainActivity::class.java, launch).setup().get().also {
            assertTrue(it.shows("Welcome to Zero"))
        }
    }

    private fun MainActivity.shows(text: String) = Host.idleUntil { Host.text(scene.root).contains(text) }

    private fun MainActivity.chrome(): View = findViewById<View>(android.R.id.content)!!

    private fun MainActivity.engine(route: String) = JSONObject(URL(scene.base + route).readText())

    private fun MainActivity.audioIn(id: String) = engine("/call/media?id=$id").getJSONObject("audio_in")

    private fun MainActivity.callId() = callHost.observation().getJSONObject(0).getString("call")

    private fun tapped(path: String) = Host.record().filter { it.optString("path") == path }

    /** The microphone under Robolectric: 10 ms of a ramp per read. */
    private fun microphone() {
        shadowOf(Host.app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        ShadowAudioRecord.setSourceProvider { ramp }
    }

    private val ramp = object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(audioData: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
            Thread.sleep(10)
            for (i in offset until offset + size) audioData[i] = (i * 97).toShort()
            return size
        }
    }

    @Test fun aVoiceCallPageRunsItsAudioLegUntilTheCallIsLeft() {
        microphone()
        val main = launch()
        main.scene.load("/calls")
        assertTrue(main.shows("Voice call with Ana"))
        Host.find(main.scene.root, "Voice call with Ana")!!.performClick()
        assertTrue(main.shows("Voice call with ana"))
        val id = main.callId()
        // The microphone's 10 ms frames reach the engine's audio ingress.
        assertTrue(Host.idleUntil { main.audioIn(id).getInt("datagrams") > 5 })
        assertEquals(960, main.audioIn(id).let { it.getInt("bytes") / it.getInt("datagrams") })
        val telecom = shadowOf(Host.app.getSystemService(TelecomManager::class.java))
        assertEquals("zero:$id", telecom.lastOutgoingCall.address.toString())

        // A page without the call keeps it going behind the return chip.
        Host.find(main.scene.root, "Home")!!.performClick()
        assertTrue(main.shows("Welcome to Zero"))
        val chip = Host.find(main.chrome(), "↩  Return to call — ana")!!
        val sent = main.audioIn(id).getInt("datagrams")
        assertTrue(Host.idleUntil { main.audioIn(id).getInt("datagrams") > sent })
        chip.performClick()
        assertTrue(main.shows("Voice call with ana"))

        // Leaving ends it in the engine, and the ended call's page ends the leg.
        Host.find(main.scene.root, "Leave")!!.performClick()
        assertTrue(main.shows("Call with ana: ended"))
        assertEquals(1, tapped("/call/hangup").size)
        assertFalse(main.callHost.hasActiveCall())
        assertNull(Host.find(main.chrome(), "↩  Return to call — ana"))
        val last = main.audioIn(id).getInt("datagrams")
        Thread.sleep(300)
        assertEquals(last, main.audioIn(id).getInt("datagrams"))
    }

    @Test fun aVideoCallRunsTheCameraAndTheDownlinkAndPictureInPictureMutesAndEnds() {
        microphone()
        val cameras = Host.app.getSystemService(CameraManager::class.java)
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics().also {
            shadowOf(it).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
            shadowOf(it).set(CameraCharacteristics.SENSOR_ORIENTATION, 270)
            shadowOf(it).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(Size(640, 480)).build())
        })
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.test.avc.encoder").setIsEncoder(true)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720))
                .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)).build())
            .build())
        val main = launch()
        main.scene.load("/call/start?to=ana&kind=video")
        assertTrue(main.shows("Video call with ana"))
        val id = main.callId()
        // The camera opens for the leg, the view asks the engine's egress for the peer's video and
        // the microphone feeds the audio leg.
        assertTrue(Host.idleUntil { SharedCameraCapture.observation().optString("camera_id") == "0" })
        assertTrue(Host.idleUntil { main.engine("/call/media?id=$id").getInt("subscribers") == 1 })
        assertTrue(Host.idleUntil { main.audioIn(id).getInt("datagrams") > 0 })

        fun pip(op: String) = Host.app.sendBroadcast(Intent("com.cyvalin.zero.CALL_PIP").setPackage(Host.app.packageName).putExtra("op", op))
        pip("mute")
        val muted = File(Host.app.filesDir, "zero.9.data/ana/calls/$id/muted")
        assertTrue(Host.idleUntil { muted.isFile && muted.readText() == "1" })
        assertEquals("1", tapped("/call/control").last().getJSONObject("query").getString("on"))
        pip("end")
        assertTrue(main.shows("Call with ana: ended"))
        assertFalse(main.callHost.hasActiveCall())
        assertTrue(Host.idleUntil { !SharedCameraCapture.observation().has("capture_size") })
    }

    @Test fun anIncomingCallIsAnsweredDeclinedOrMissedThroughTelecom() {
        microphone()
        val telecom = shadowOf(Host.app.getSystemService(TelecomManager::class.java))
        telecom.setCallRequestMode(ShadowTelecomManager.CallRequestMode.MANUAL)
        val main = launch()
        fun ring(from: String, notice: String): Pair<JSONObject, ZeroConnection> {
            val call = main.engine("/call/ring?from=$from")
            ZeroTelecom.reportIncoming(Host.app, notice, call.getString("id"), from, from.uppercase(),
                call.getString("answer"), call.getString("decline"), call.getString("hangup"), false)
            val conn = telecom.allowIncomingCall(telecom.lastIncomingCall) as ZeroConnection
            assertEquals(Connection.STATE_RINGING, conn.state)
            return call to conn
        }
        fun state(peer: String, call: JSONObject) =
            File(Host.app.filesDir, "zero.9.data/$peer/calls/${call.getString("id")}/state").readText()

        val (bo, answered) = ring("bo", "n1")
        answered.onAnswer()
        assertTrue(main.shows("Voice call with bo"))
        assertEquals(Connection.STATE_ACTIVE, answered.state)
        assertEquals("active", state("bo", bo))
        answered.onDisconnect()
        assertTrue(main.shows("Call with bo: ended"))
        assertFalse(main.callHost.hasActiveCall())

        val (cy, declined) = ring("cy", "n2")
        declined.onReject()
        assertTrue(main.shows("Call with cy: declined"))
        assertEquals(DisconnectCause.REJECTED, declined.disconnectCause.code)
        assertEquals("declined", state("cy", cy))

        val (_, missed) = ring("di", "n3")
        ZeroTelecom.endByNotice("n3")
        assertEquals(DisconnectCause.MISSED, missed.disconnectCause.code)
        assertFalse(ZeroTelecom.hasLive())
    }

    @Test fun theAudioRouteFollowsTheDevicesAndTelecomIsHeldToIt() {
        val wired = AudioDeviceInfo.TYPE_WIRED_HEADSET
        val speaker = AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
        val earpiece = AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
        // A personal device wins; else the speaker or earpiece as asked, if there is one.
        assertEquals(wired, CallAudioRoute.preferredType(listOf(speaker, wired, AudioDeviceInfo.TYPE_BLUETOOTH_SCO), true))
        assertEquals(earpiece, CallAudioRoute.preferredType(listOf(speaker, earpiece), false))
        assertNull(CallAudioRoute.preferredType(listOf(speaker), false))
        assertEquals(CallAudioState.ROUTE_BLUETOOTH, ZeroTelecom.routeForDevice(AudioDeviceInfo.TYPE_BLE_HEADSET))
        assertEquals(CallAudioState.ROUTE_WIRED_HEADSET, ZeroTelecom.routeForDevice(AudioDeviceInfo.TYPE_USB_DEVICE))
        assertNull(ZeroTelecom.routeForDevice(AudioDeviceInfo.TYPE_HDMI))
        assertEquals(CallAudioState.ROUTE_STREAMING, ZeroTelecom.routeOfEndpoint(CallEndpoint.TYPE_STREAMING))
        assertEquals(0, ZeroTelecom.routeOfEndpoint(99))

        // An attached call takes the wanted route, and is held to it at most three times per request.
        fun endpoint(name: String, type: Int) = CallEndpoint(name, type, ParcelUuid(UUID.randomUUID()))
        val conn = ZeroConnection(Host.app, ZeroTelecom.Pending("c1", "ana", "Ana", "", "", "", false))
        ZeroTelecom.attach("c1", conn)
        ZeroTelecom.requestRoute(CallAudioState.ROUTE_SPEAKER, "Speaker")
        val buds = endpoint("Buds", CallEndpoint.TYPE_BLUETOOTH)
        conn.onAvailableCallEndpointsChanged(mutableListOf(endpoint("Earpiece", CallEndpoint.TYPE_EARPIECE),
            endpoint("Speaker", CallEndpoint.TYPE_SPEAKER), endpoint("Car", CallEndpoint.TYPE_BLUETOOTH), buds))
        assertEquals(CallEndpoint.TYPE_SPEAKER, conn.requestedEndpointType)
        val asked = conn.routeRequests
        repeat(5) { conn.onCallEndpointChanged(endpoint("Earpiece", CallEndpoint.TYPE_EARPIECE)) }
        assertEquals(asked + 3, conn.routeRequests)
        assertEquals(CallAudioState.ROUTE_EARPIECE, ZeroTelecom.lastAudioRoute)
        ZeroTelecom.requestRoute(CallAudioState.ROUTE_BLUETOOTH, "Buds")
        assertEquals(buds, ZeroTelecom.endpointFor(listOf(endpoint("Car", CallEndpoint.TYPE_BLUETOOTH), buds),
            CallAudioState.ROUTE_BLUETOOTH, "Buds"))
        repeat(2) { conn.onCallEndpointChanged(endpoint("Earpiece", CallEndpoint.TYPE_EARPIECE)) }
        assertEquals(asked + 6, conn.routeRequests)
        ZeroTelecom.endAll()
        assertEquals(Connection.STATE_DISCONNECTED, conn.state)
    }
}
