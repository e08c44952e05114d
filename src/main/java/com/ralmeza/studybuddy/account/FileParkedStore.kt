package com.ralmeza.studybuddy.account

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlin.io.readText
import kotlin.io.writeText

/**
 * The durable [ParkedStore]: parked accounts as one JSON text file.
 *
 * Reads are defensive (missing or unreadable file -> empty), and [write] replaces the file
 * via a temp file and rename.
 */
class FileParkedStore(private val file: File) : ParkedStore {

    /**
     * Unknown keys are ignored, so a file with extra fields still decodes instead of falling back
     * to empty. encodeDefaults writes default-valued fields too.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
    private val serializer: KSerializer<List<ParkedChild>> = ListSerializer(ParkedChild.serializer())

    // All reads and writes serialize on this lock.
    private val lock = Mutex()

    private fun read(): List<ParkedChild> {
        if (!file.exists()) return emptyList()
        return try {
            json.decodeFromString(serializer, file.readText())
        } catch (t: Throwable) {
            // Any read or parse failure looks like an empty store, so the next put rewrites the
            // file with only the new entry.
            emptyList()
        }
    }

    private fun write(list: List<ParkedChild>) {
        file.parentFile?.mkdirs()
        // The temp file sits beside the target so the rename stays within one directory.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(json.encodeToString(serializer, list))
        // Write the temp file first, then rename it over the real one; if the rename fails, delete and retry.
        if (!tmp.renameTo(file)) {
            // Between this delete and the retry the real file is missing, and a read then sees an
            // empty store.
            file.delete()
            tmp.renameTo(file)
        }
    }

    /**
     * File calls block, so they run on IO. The lock is awaited there, off the caller's thread.
     */
    override suspend fun all(): List<ParkedChild> = withContext(Dispatchers.IO) {
        lock.withLock { read() }
    }

    override suspend fun put(p: ParkedChild) = withContext(Dispatchers.IO) {
        lock.withLock {
            // This keeps at most one entry per child id. A replaced entry moves to the end of the
            // list.
            val rest = read().filterNot { it.child.id == p.child.id }
            write(rest + p)
        }
    }

    override suspend fun remove(childId: String) = withContext(Dispatchers.IO) {
        lock.withLock { write(read().filterNot { it.child.id == childId }) }
    }
}
