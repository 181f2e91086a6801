package fr.solrinix.plium.moteur

/** DNS wire-format answer extractor (RFC 1035). */
object DnsWire {

    /** Returns the textual RDATA of every MX (type 15) and SRV (type 33)
     *  answer record found; other answer types are skipped.  Names inside
     *  RDATA are decompressed on the fly via the standard 0xC0 prefix
     *  pointer machinery.  A malformed message yields an empty list. */
    fun answers(b: ByteArray): List<String> {
        // Any out-of-range index throws, and the catch turns that into an empty list.
        return try {
            // QDCOUNT and ANCOUNT sit at offsets 4 and 6 of the 12-byte header.
            val qd = u16(b, 4); val an = u16(b, 6)
            var i = 12
            // Skip the question section.
            for (q in 0 until qd) {
                // Each question is a name followed by 4 bytes: QTYPE and QCLASS.
                i = name(b, i).second + 4
            }
            val out = mutableListOf<String>()
            for (n in 0 until an) {
                i = name(b, i).second
                val type = u16(b, i)
                // After the name come TYPE(2), CLASS(2), TTL(4), then RDLENGTH at +8, with RDATA
                // starting at +10.
                val rdLen = u16(b, i + 8)
                val rd = i + 10
                when (type) {
                    // MX RDATA is the preference followed by the exchange name, for example "10
                    // mx.example.org.".
                    15 -> out += "${u16(b, rd)} ${name(b, rd + 2).first}."
                    // SRV: priority, weight, port, target
                    33 -> out += "${u16(b, rd)} ${u16(b, rd + 2)} ${u16(b, rd + 4)} ${name(b, rd + 6).first}."
                    else -> {} // other types are skipped
                }
                // Advancing by RDLENGTH skips record types that are not decoded.
                i = rd + rdLen
            }
            out
        } catch (e: Exception) { emptyList() }
    }

    /** Decode a (possibly compressed) domain name, returning (string, nextOffset). */
    private fun name(b: ByteArray, start: Int): Pair<String, Int> {
        val labels = mutableListOf<String>()
        var i = start
        var end = -1
        var guard = 0
        // The 128-step guard stops pointer loops from running forever.
        while (i < b.size && guard++ < 128) {
            val len = b[i].toInt() and 0xff
            if (len == 0) { i++; break }
            if ((len and 0xC0) == 0xC0) {          // compression pointer
                // Only the first pointer sets the end offset, which is two bytes past it.
                if (end < 0) end = i + 2
                // The pointer target is the low 14 bits, so 0xC0 0x0C points to offset 12.
                i = ((len and 0x3F) shl 8) or (b[i + 1].toInt() and 0xff)
                continue
            }
            labels += String(b, i + 1, len, Charsets.UTF_8)
            i += len + 1
        }
        return labels.joinToString(".") to if (end >= 0) end else i
    }

    private fun u16(b: ByteArray, i: Int): Int =
        ((b[i].toInt() and 0xff) shl 8) or (b[i + 1].toInt() and 0xff)
}
