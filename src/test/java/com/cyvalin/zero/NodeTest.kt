/*
 * Unit tests for Node's file and port helpers: parsing key=value data, picking a free local port,
 * and seeding a store folder from bundled entries.
 */
package com.cyvalin.zero

import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class NodeTest {
    @Test fun readDataSkipsCommentsAndSplitsAtTheFirstEquals() {
        // Comments, blank lines and a line without "=" are dropped; the later port value overrides
        // the earlier one, and only the first "=" splits a line.
        val m = Node.readData("# profile\n\nclass = app\nport=8080\nstart=a=b\nnoequals\nport=9090\n")
        assertEquals(mapOf("class" to "app", "port" to "9090", "start" to "a=b"), m)
    }

    @Test fun availablePortFallsBackWhenThePreferredPortIsTaken() {
        // Keeps a bound port open, so that availablePort must pick another one.
        ServerSocket().use { taken ->
            taken.bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0))
            val p = Node.availablePort(taken.localPort)
            assertNotEquals(taken.localPort, p)
            assertTrue(p in 1..65_535)
        }
        // A port that was just released is returned unchanged.
        val free = ServerSocket(0).use { it.localPort }
        assertEquals(free, Node.availablePort(free))
    }

    @Test fun copyStoreSeedRecopiesCoreAndEntriesWithoutAValidReceipt() {
        val dest = Files.createTempDirectory("store").toFile()
        fun entry(name: String, version: String?) = File(dest, name).apply {
            mkdirs(); File(this, "defaults.data").writeText("x")
            version?.let { File(this, "_version").writeText(it) }
        }
        entry("_core", "a".repeat(40))
        entry("good", "0123456789abcdef0123456789abcdef01234567")
        val bad = entry("bad", "NOT-A-HASH")
        val copied = mutableListOf<String>()
        // _core is copied even though its receipt looks valid, "bad" and the missing "new" are
        // copied too, and "good", with a 40-hex receipt, is skipped; a true result means something
        // was copied.
        assertTrue(Node.copyStoreSeed(dest, listOf("_core", "good", "bad", "new")) { e, _ -> copied += e })
        assertEquals(listOf("_core", "bad", "new"), copied)
        // The malformed receipt is removed.
        assertFalse(File(bad, "_version").exists())

        copied.clear()
        assertFalse(Node.copyStoreSeed(dest, listOf("good")) { e, _ -> copied += e })
        File(dest, ".git").mkdirs()
        // When the destination holds a .git folder, nothing is copied and the call returns false.
        assertFalse(Node.copyStoreSeed(dest, listOf("_core")) { e, _ -> copied += e })
        assertTrue(copied.isEmpty())
    }
}
