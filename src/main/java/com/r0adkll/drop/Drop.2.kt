/*
 * Hashes a file's contents by streaming them through SHA-256 in 64 KiB chunks, so the whole file
 * is never held in memory.
 */
package com.r0adkll.drop

import java.io.File
import java.security.MessageDigest

/**
 * SHA-256 of [file]'s contents as lowercase hex.
 */
private fun sha256Hex(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
    }
    // Each byte becomes two hex digits, with negative bytes read as unsigned: -1 gives "ff" and 10
    // gives "0a".
    return digest.digest().joinToString("") { "%02x".format(it) }
}
