package com.ralrazo.linked

import com.ralrazo.sharing.storage.sealed.KeyValueStorage
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions

/**
 * A [KeyValueStorage] as a directory of files, one per key.
 *
 * File names come from [VaultFileNames].
 *
 * Writes go through a temporary file and a move, atomic where the file
 * system allows, so a crash does not leave a half-written entry.
 *
 * Every access is synchronized on the instance.
 */
internal class FileStorage(private val directory: File) : KeyValueStorage {

    @Synchronized
    override fun get(key: String): String? {
        val file = fileFor(key)
        // A missing key, or a path that is a directory, reads as null.
        if (!file.isFile) return null
        // A file we cannot read counts as missing data, not a crash.
        return runCatching { file.readText() }.getOrNull()
    }

    @Synchronized
    override fun set(key: String, value: String) {
        // Failures are reported, not thrown.
        runCatching { write(fileFor(key), value) }.onFailure {
            System.err.println("Calendite: could not write the vault: ${it.message}")
        }
    }

    /** Writes and throws on failure, unlike [set]. */
    @Synchronized
    fun setChecked(key: String, value: String) = write(fileFor(key), value)

    @Synchronized
    override fun remove(key: String) {
        // A key we cannot delete is a key we keep, never a crash.
        runCatching { Files.deleteIfExists(fileFor(key).toPath()) }
    }

    /** Every stored key; files whose names map back to no key are skipped. */
    @Synchronized
    fun keys(): List<String> =
        directory.listFiles { file -> file.isFile }
            ?.mapNotNull { VaultFileNames.key(it.name) }
            ?: emptyList()

    private fun write(target: File, value: String) {
        ensureDirectory()
        // Same-directory temporary, so the rename stays within one file
        // system.
        val temporary = File(directory, ".${target.name}.tmp")
        temporary.writeText(value)
        try {
            // Replaces an existing entry in one step, so a reader sees either the old value or the
            // new one.
            Files.move(
                temporary.toPath(),
                target.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE
            )
        } catch (_: AtomicMoveNotSupportedException) {
            // Fall back to a plain replacing move.
            Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    private fun ensureDirectory() {
        // The directory is created lazily on the first write, so reads on an empty vault create
        // nothing.
        if (directory.isDirectory) return
        directory.mkdirs()
        // Best effort: on a POSIX file system, keep the directory out of
        // reach of other local users too.
        runCatching {
            // Runs only when this call creates the directory; a directory that already exists
            // keeps its permissions.
            Files.setPosixFilePermissions(directory.toPath(), PosixFilePermissions.fromString("rwx------"))
        }
    }

    private fun fileFor(key: String): File = File(directory, VaultFileNames.fileName(key))
}
