package com.cyvalin.zero

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.ContactsContract
import android.util.AtomicFile
import androidx.activity.ComponentActivity
import java.io.File

/**
 * Reads the device's phone contacts as a list of "number|displayName" strings
 * (just "number" when the name is empty), keyed by the cleaned number.
 *
 * Each contact's thumbnail is cached on disk under .zero/contact-photos as
 * "<number without leading +>.jpg"; cached photos of contacts that are no longer
 * listed are removed.
 */
object ContactsReader {
    /**
     * At most 3000 distinct numbers are kept. Rows come sorted by name, so the list is cut off at
     * that point in name order.
     */
    private const val CAP = 3000

    fun read(activity: ComponentActivity): List<String> {
        val core = LinkedHashMap<String, String>() // digits/+ key -> sanitized display name
        val photos = File(activity.filesDir, ".zero/contact-photos").apply { mkdirs() }
        // A null cursor returns an empty list and leaves the cached photos untouched.
        activity.contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI,
            ),
            null, null,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC",
        )?.use { c ->
            val numI = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
            val nameI = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
            val photoI = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI)
            if (numI < 0) return emptyList()
            while (c.moveToNext() && core.size < CAP) {
                val key = clean(c.getString(numI) ?: "")
                // Cleaned numbers shorter than 4 characters are skipped. For a repeated number,
                // the first row's name wins.
                if (key.length < 4 || core.containsKey(key)) continue
                val rawName = if (nameI >= 0) c.getString(nameI) ?: "" else ""
                core[key] = sanitizeName(rawName)
                cachePhoto(activity, photos, key.removePrefix("+"), if (photoI >= 0) c.getString(photoI) else null)
            }
        } ?: return emptyList()
        // drop cached photos of contacts that are no longer listed
        val keep = core.keys.mapTo(HashSet()) { it.removePrefix("+") + ".jpg" }
        // Only names ending in .jpg are pruned, so other files in the folder stay.
        photos.listFiles()?.forEach { f -> if (f.name.endsWith(".jpg") && f.name !in keep) f.delete() }
        // For example "+15551234|Ann", or "+15551234" when the name is empty.
        return core.map { (k, n) -> if (n.isEmpty()) k else "$k|$n" }
    }

    /** Caches a contact's thumbnail as a re-encoded JPEG of at most 256px per side.
     *  Only content://com.android.contacts URIs are read; streams over 128 KiB and images
     *  larger than 1024x1024 are skipped. The write is atomic and both decoded bitmaps are
     *  recycled. A contact without a photo URI has its cached file removed. */
    private fun cachePhoto(activity: ComponentActivity, photos: File, id: String, raw: String?) {
        val dest = AtomicFile(File(photos, "$id.jpg"))
        if (raw.isNullOrBlank()) {
            dest.delete()
            return
        }
        try {
            val uri = Uri.parse(raw)
            if (uri.scheme != ContentResolver.SCHEME_CONTENT ||
                uri.authority != ContactsContract.AUTHORITY
            ) return
            val src = activity.contentResolver.openInputStream(uri)?.use { input ->
                val MAX = 131_072 // byte cap: larger streams are rejected
                // One byte beyond the cap lets a stream of 131,073 bytes or more be detected
                // without reading the rest.
                val buf = ByteArray(MAX + 1)
                var n = 0
                // read() may return fewer bytes than asked, so the loop continues until the buffer
                // is full or the stream ends.
                while (n < buf.size) {
                    val r = input.read(buf, n, buf.size - n)
                    if (r < 0) break
                    n += r
                }
                if (n > MAX) null else buf.copyOf(n)
            } ?: return
            // This decode reads only the dimensions. Undecodable data leaves them non-positive, so
            // the range check rejects it.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(src, 0, src.size, bounds)
            if (bounds.outWidth !in 1..1024 || bounds.outHeight !in 1..1024) return
            val decoded = BitmapFactory.decodeByteArray(src, 0, src.size) ?: return
            // For example, 1024x512 gives scale 0.25 and becomes 256x128. Images of 256px or less
            // keep their size.
            val scale = minOf(1f, 256f / maxOf(decoded.width, decoded.height))
            // The floor of 1 keeps thin images valid: 1000x2 scales to 256x0, which becomes 256x1.
            val bmp = if (scale < 1f) Bitmap.createScaledBitmap(
                decoded, maxOf(1, (decoded.width * scale).toInt()),
                maxOf(1, (decoded.height * scale).toInt()), true,
            ) else decoded
            try {
                val out = dest.startWrite()
                try {
                    // Throwing here sends a failed encode through failWrite, so the previous photo
                    // stays.
                    check(bmp.compress(Bitmap.CompressFormat.JPEG, 85, out)) { "Photo encoding failed" }
                    dest.finishWrite(out)
                } catch (t: Exception) {
                    dest.failWrite(out)
                }
            } finally {
                // Without scaling, bmp is decoded, so it is recycled only once.
                if (bmp !== decoded) bmp.recycle()
                decoded.recycle()
            }
        } catch (e: Exception) {
            // best-effort: any failure leaves the existing file untouched
        }
    }

    // keep names on a single line and free of the '|' separator
    private fun sanitizeName(raw: String): String =
        raw.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ').replace('|', ' ').trim()

    // Keep the ASCII digits of the trimmed number, plus a '+' only when it is the first character.
    private fun clean(raw: String): String {
        // For example, " +1 (555) 123-4567" becomes "+15551234567", while "1+2" becomes "12".
        val trimmed = raw.trim()
        val sb = StringBuilder()
        for (i in trimmed.indices) {
            val c = trimmed[i]
            when {
                c in '0'..'9' -> sb.append(c)
                c == '+' && i == 0 -> sb.append('+')
                // any other char (a dash/space, or a mid-number '+') is dropped
            }
        }
        return sb.toString()
    }
}
