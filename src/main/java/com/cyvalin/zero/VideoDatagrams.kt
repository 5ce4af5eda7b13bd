package com.cyvalin.zero

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer

/**
 * Encoded video frames over loopback UDP. A frame (one H.264 access unit) goes out as chunks of at
 * most [CHUNK] bytes, each behind an 8-byte big-endian header: frame sequence (4 bytes), chunk
 * index (2) and chunk count (2). [Assembler] puts the frames back together on the receiving side.
 */
internal class VideoDatagrams {
    private var frame = 0

    /** Sends [payload] to [address]:[port] as the next frame of this stream. */
    fun send(socket: DatagramSocket, payload: ByteArray, address: InetAddress, port: Int) {
        val count = maxOf(1, (payload.size + CHUNK - 1) / CHUNK)
        val seq = frame++
        for (i in 0 until count) {
            val off = i * CHUNK
            val len = minOf(CHUNK, payload.size - off)
            val data = ByteBuffer.allocate(HEADER + len).putInt(seq).putShort(i.toShort()).putShort(count.toShort())
                .put(payload, off, len).array()
            socket.send(DatagramPacket(data, data.size, address, port))
        }
    }

    /** Rebuilds frames from chunks. A frame still missing chunks when a newer one starts is lost. */
    class Assembler {
        private var seq = -1
        private var parts = arrayOfNulls<ByteArray>(0)
        private var have = 0
        /** Frames lost to missing chunks. */
        var lost = 0L
            private set

        /** Takes one datagram; returns the frame it completes, else null. */
        fun take(data: ByteArray, length: Int): ByteArray? {
            if (length < HEADER) return null
            val head = ByteBuffer.wrap(data, 0, HEADER)
            val s = head.int
            val index = head.short.toInt() and 0xffff
            val count = head.short.toInt() and 0xffff
            if (index >= count) return null
            if (s != seq) {
                if (have in 1 until parts.size) lost++
                seq = s; parts = arrayOfNulls(count); have = 0
            }
            if (count != parts.size || parts[index] != null) return null
            parts[index] = data.copyOfRange(HEADER, length)
            if (++have < count) return null
            val out = ByteBuffer.allocate(parts.sumOf { it!!.size })
            parts.forEach { out.put(it!!) }
            parts = arrayOfNulls(0); have = 0
            return out.array()
        }
    }

    companion object {
        const val HEADER = 8
        const val CHUNK = 1200

        /** A loopback socket with room for a keyframe's burst of chunks; consumers' control
         *  datagrams come back to it. */
        fun socket(): DatagramSocket =
            DatagramSocket(0, InetAddress.getByName("127.0.0.1")).apply { sendBufferSize = 1 shl 20 }
    }
}
