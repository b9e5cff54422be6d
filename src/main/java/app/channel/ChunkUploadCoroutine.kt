/*
 * Stores one received chunk on the IO dispatcher, updates the session's counters and the progress
 * notification, and starts the combine once the last chunk arrives.
 */
package app.channel

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ChunkUploadCoroutine {
    suspend fun upload(
        manager: UploadNotifier,
        session: UploadSession,
        chunkIndex: Int,
        chunkData: ByteArray,
    ) {
        // The try also covers the combine, so a combine failure goes through the same cleanup and
        // is rethrown.
        try {
            withContext(Dispatchers.IO) {
                ChunkWriter(session, chunkIndex, chunkData, null).invokeSuspend(Unit)
            }

            // 更新完成计数
            val completed = session.completedChunks.incrementAndGet()
            session.bytesReceived.addAndGet(chunkData.size.toLong())

            // 更新进度通知
            manager.updateProgressNotification()

            // 检查是否所有chunk都已完成，并确保只有一个协程进行合并
            if (completed >= session.totalChunks && session.isCombining.compareAndSet(false, true)) {
                withContext(Dispatchers.IO) {
                    ChunkCombiner.combine(session, manager)
                }
            }
        } catch (e: Exception) {
            Log.e(
                "UploadManager",
                "Error processing chunk $chunkIndex for ${session.fileName}",
                e,
            )
            // A failed chunk drops the whole upload, and the failure, cancellation included, goes
            // on to the caller.
            manager.cleanupTempDir(session.tempDir)
            manager.activeUploads.remove(session.uploadId)
            manager.updateProgressNotification()
            throw e
        }
    }
}
