/*
 * Holds one upload's fixed identity and paths, plus atomic counters and a concurrent set that
 * chunk coroutines update without locks.
 */
package app.channel

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * copy keeps the same atomic objects, so a copied session shares its counters with the original.
 */
data class UploadSession(
    val uploadId: String,
    val fileName: String,
    val totalChunks: Int,
    val uploadPath: String,
    val relativePath: String,
    val tempDir: File,
    val completedChunks: AtomicInteger = AtomicInteger(0),
    val bytesReceived: AtomicLong = AtomicLong(0),
    val isCombining: AtomicBoolean = AtomicBoolean(false),
    /** Indices of the chunks stored so far; a resent index counts once. */
    val receivedChunks: MutableSet<Int> = ConcurrentHashMap.newKeySet(),
)
