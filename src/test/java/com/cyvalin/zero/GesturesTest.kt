/*
 * Unit tests for the Gestures helpers, run without Android: config parsing, where a touch starts,
 * whether a stroke points inward, which targets may open a panel or be resumed, and how a run of
 * menu items is built and stepped. Each test calls the helpers directly with literal inputs and a
 * fixed 1000x2000 screen.
 */
package com.cyvalin.zero

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GesturesTest {
    @Test fun parseArmsOnlyWithGesturesOneAndReadsZonesAndSideSlots() {
        // Without "gestures" set to "1" the config is not armed and parse returns null, even when
        // zones are present.
        assertNull(Gestures.parse(JSONObject().put("swipe_back", "/x")))
        val cfg = Gestures.parse(
            JSONObject().put("gestures", "1").put("swipe_back", "Up|/home").put("edge_top", "off")
                .put("g_sides", JSONArray().put(JSONObject().put("key", "left_1").put("href", "/trail")))
                .put("g_refresh", "//evil"),
        )!!
        // A "Label|path" value splits into the zone's label and href, and a value of "off" leaves
        // the zone out.
        assertEquals(Gestures.Zone("swipe_back", "Up", "/home"), cfg.zones["swipe_back"])
        assertNull(cfg.zones["edge_top"])
        // A side slot given without a label gets the label "Open".
        assertEquals("Open", cfg.on("left_1")!!.label)
        // The "//" address given for refresh is not kept as the refresh action.
        assertEquals("", cfg.refreshAction)
    }

    @Test fun startZonePrefersCornersThenEdgesAndLanes() {
        // The point (5,5) lies in both the left and the top strips, and the corner wins.
        assertEquals("corner_tl", Gestures.startZone(5f, 5f, 1000, 2000, 40f, 80f))
        assertEquals("edge_left", Gestures.startZone(5f, 1000f, 1000, 2000, 40f, 80f))
        assertEquals("edge_bottom", Gestures.startZone(500f, 1990f, 1000, 2000, 40f, 80f))
        // With lanes on, the same bottom-edge point is named as a numbered bottom lane instead of
        // the edge.
        assertEquals("bottom_3", Gestures.startZone(500f, 1990f, 1000, 2000, 40f, 80f, lanes = true))
        // A point in the middle of the screen, or one off it, starts no zone.
        assertNull(Gestures.startZone(500f, 1000f, 1000, 2000, 40f, 80f))
        assertNull(Gestures.startZone(-1f, 10f, 1000, 2000, 40f, 80f))
    }

    @Test fun inwardStrokesMustBeatTheCrossAxis() {
        // The stroke must move farther along the edge's inward axis than across it: 30 against 10
        // passes, and 10 against 30 fails.
        assertTrue(Gestures.isInward("edge_left", 30f, 10f))
        assertFalse(Gestures.isInward("edge_left", 10f, 30f))
        // A rightward stroke on the right edge points outward, while a negative y on the bottom
        // edge points up, which is inward.
        assertFalse(Gestures.isInward("edge_right", 30f, 0f))
        assertTrue(Gestures.isInward("edge_bottom", 0f, -30f))
    }

    @Test fun panelsTakeSameOriginPathsAndTheTrail() {
        assertTrue(Gestures.showsPanel("/chat"))
        // Same-origin paths and trail targets open a panel, but "//host" and full https addresses
        // do not.
        assertTrue(Gestures.showsPanel("trail:list"))
        assertFalse(Gestures.showsPanel("//host/x"))
        assertFalse(Gestures.showsPanel("https://x.example"))
    }

    @Test fun resumeTargetFollowsItsPolicy() {
        val now = 10_000_000L
        // An empty policy resumes the path, "never" resumes nothing, and "parent" gives the parent
        // path instead.
        assertEquals("/a", Gestures.resumeTarget("/a", now, "", "", now))
        assertNull(Gestures.resumeTarget("/a", now, "never", "", now))
        assertEquals("/up", Gestures.resumeTarget("/a", now, "parent", "/up", now))
        // "within:2m" allows 120000 ms, so a path left 60000 ms ago resumes and one left 180000 ms
        // ago does not; a "//" target is always refused.
        assertEquals("/a", Gestures.resumeTarget("/a", now - 60_000, "within:2m", "", now))
        assertNull(Gestures.resumeTarget("/a", now - 180_000, "within:2m", "", now))
        assertNull(Gestures.resumeTarget("//evil", now, "", "", now))
    }

    @Test fun runOfKeepsDistinctSameOriginGetItems() {
        fun item(action: String, vararg extra: Pair<String, String>) = JSONObject().put("type", "item")
            .put("props", JSONObject().put("action", action).put("title", action).apply { extra.forEach { put(it.first, it.second) } })
        // Six children: /a twice, /b, a POST item, an external item and a non-item.
        val kids = JSONArray().put(item("/a")).put(item("/a")).put(item("/b"))
            .put(item("/c", "method" to "post")).put(item("/d", "external" to "1")).put(JSONObject().put("type", "text"))
        // Only the first /a and /b survive; a lone item makes no run, and stepping 1 from /a
        // reaches /b.
        assertEquals(listOf("/a", "/b"), Gestures.runOf(kids)!!.map { it.href })
        assertNull(Gestures.runOf(JSONArray().put(item("/a"))))
        assertEquals("/b", Gestures.runStep(Gestures.runOf(kids), "/a", 1)!!.href)
    }
}
