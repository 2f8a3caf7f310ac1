/*
 * Computes the CRC32 of a string's UTF-8 bytes as eight uppercase hex digits. padStart restores
 * leading zeros, so the value 0x1A becomes 0000001A.
 */
package com.evtavo.shared.helpers

import java.nio.charset.Charset
import java.util.Locale
import java.util.zip.CRC32

internal class ApiUtil {
    fun crc32(str: String): String {
        val bytes = str.toByteArray(Charset.forName("UTF-8"))
        val crc32 = CRC32()
        crc32.update(bytes, 0, bytes.size)
        return crc32.value.toString(16)
            .uppercase(Locale.getDefault())
            .padStart(8, padChar = '0')

    }
}
