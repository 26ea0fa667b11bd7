package com.ralrazo.linked

import java.io.ByteArrayOutputStream

/**
 * Any key to a safe file name and back: letters, digits and '-' stay, every other UTF-8 byte
 * becomes '_' and two hex digits. A name that no key maps to gives null.
 */
internal object VaultFileNames {
    /**
     * Non-ASCII bytes sign-extend to chars outside these ranges, so they are always escaped;
     * "%02x" on a Byte prints its unsigned value, e.g. 0xC3 gives "_c3".
     */
    fun fileName(key: String): String = key.encodeToByteArray().joinToString("") { byte ->
        val char = byte.toInt().toChar()
        if (char in 'a'..'z' || char in 'A'..'Z' || char in '0'..'9' || char == '-') "$char" else "_%02x".format(byte)
    }

    /**
     * Only the canonical name of a key gives it back: "_41" decodes to "A", whose name is "A", so
     * "_41" gives null.
     */
    fun key(fileName: String): String? = runCatching {
        val bytes = ByteArrayOutputStream()
        var index = 0
        while (index < fileName.length) {
            if (fileName[index] == '_') {
                // A '_' with fewer than two hex digits after it makes substring or toInt throw,
                // which runCatching turns into null.
                bytes.write(fileName.substring(index + 1, index + 3).toInt(16))
                index += 3
            } else {
                bytes.write(fileName[index++].code)
            }
        }
        bytes.toByteArray().decodeToString()
    }.getOrNull()?.takeIf { fileName(it) == fileName }
}
