package com.cyvalin.zero

import android.content.Context
import java.io.File
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.EdECPrivateKeySpec
import java.security.spec.NamedParameterSpec

/**
 * The device's sign-in key: the node's Ed25519 identity under [Mesh.keysDir], its seed in
 * `id.key` and its public key in `public.key`, both as hex.
 */
class ZeroKey(ctx: Context) {
    private val dir = Mesh.keysDir(ctx.applicationContext.filesDir.absolutePath)

    fun hasKey(): Boolean = File(dir, "id.key").isFile

    /** The public key as hex; "" when there is none. */
    fun publicKey(): String = runCatching { File(dir, "public.key").readText().trim() }.getOrDefault("")

    /** Signs the digest given as hex; the signature comes back as hex. */
    fun signDigest(hexDigest: String): String {
        val seed = hex(File(dir, "id.key").readText().trim())
        val key = KeyFactory.getInstance("Ed25519")
            .generatePrivate(EdECPrivateKeySpec(NamedParameterSpec.ED25519, seed))
        val s = Signature.getInstance("Ed25519")
        s.initSign(key)
        s.update(hex(hexDigest))
        return s.sign().joinToString("") { "%02x".format(it) }
    }

    private fun hex(s: String): ByteArray = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
}
