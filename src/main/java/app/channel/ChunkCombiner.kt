/*
 * Joins an upload's numbered chunk files from its temp directory into one output file under the
 * upload path, then finishes the upload. combine first checks that the target folder and file name
 * stay inside the base directory and picks a free name. It then copies the chunks in index order,
 * syncs the file to disk and retries removal of the temp directory. Last it tells the
 * UploadNotifier, removing the session from its active uploads at the end. Any failure is logged
 * and rethrown to the caller.
 */
package app.channel

import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.delay

object ChunkCombiner {
    /**
     * Expects every file from chunk_0 to chunk_(totalChunks-1) to be in tempDir; with totalChunks
     * of zero the loop copies nothing and an empty file is written. It suspends only in the
     * cleanup delay.
     */
    suspend fun combine(
        session: UploadSession,
        manager: UploadNotifier,
    ) {
        val uploadId = session.uploadId
        val fileName = session.fileName
        val tempDir = session.tempDir
        val totalChunks = session.totalChunks
        val uploadPath = session.uploadPath
        val relativePath = session.relativePath
        try {
            val baseDir = File(uploadPath, "")
            // With an empty relativePath the file goes straight into uploadPath and no folder is
            // created.
            val uploadDir = if (relativePath.isNotEmpty()) {
                File(uploadPath, relativePath).also {
                    if (!isWithin(baseDir, it)) {
                        throw SecurityException("Upload path outside of base directory: $relativePath")
                    }
                    it.mkdirs()
                }
            } else {
                File(uploadPath)
            }
            val outputFileTemp = File(uploadDir, fileName)
            if (!isWithin(uploadDir, outputFileTemp)) {
                throw SecurityException("File name outside of upload directory: $fileName")
            }

            // 检查同名文件，如果存在则添加序号
            var outputFile = outputFileTemp
            var counter = 1
            // The suffix is always built from the original fileName, not from the last candidate:
            // if report.pdf and report(1).pdf exist, the loop tries report(1).pdf, then settles on
            // report(2).pdf; a name with no dot, such as notes, becomes notes(1).
            while (outputFile.exists()) {
                val nameWithoutExt = if (fileName.lastIndexOf('.') == -1) {
                    fileName
                } else {
                    fileName.substring(
                        0,
                        fileName.lastIndexOf('.'),
                    )
                }
                val ext = fileName.substringAfterLast('.', "")
                val newName = if (ext.isNotEmpty()) {
                    "$nameWithoutExt($counter).$ext"
                } else {
                    "$nameWithoutExt($counter)"
                }
                outputFile = File(uploadDir, newName)
                counter++
            }
            // Checked again because the new name is derived from fileName.
            if (!isWithin(uploadDir, outputFile)) {
                throw SecurityException("File name outside of upload directory: $fileName")
            }

            try {
                BufferedOutputStream(
                    FileOutputStream(outputFile),
                    65536,
                ).use { output ->
                    for (i in 0 until totalChunks) {
                        // Chunks are appended in index order with 64 KiB buffers, whatever order
                        // they arrived in.
                        val chunkFile = File(tempDir, "chunk_$i")
                        // A missing chunk fails the combine, so no shortened file is saved.
                        if (!chunkFile.exists()) {
                            throw java.io.IOException("Missing chunk $i for $fileName")
                        }

                        // 使用 BufferedInputStream 读取 chunk
                        BufferedInputStream(FileInputStream(chunkFile), 65536)
                            .use { input ->
                                input.copyTo(output, 65536)
                            }
                    }
                }
            } catch (e: Exception) {
                // A partly written file is removed before the failure goes on.
                outputFile.delete()
                throw e
            }
            // 强制刷新到磁盘
            try {
                // Reopens the file in append mode only to get its descriptor, so nothing is
                // written; a failed sync is logged and the upload still completes.
                FileOutputStream(outputFile, true).use { stream ->
                    val fd = stream.fd
                    fd.sync()
                }
            } catch (e: Exception) {
                Log.w("UploadManager", "Failed to sync file to disk", e)
            }

            // 清理临时目录（带重试机制）
            var attempt = 0
            // Three tries with a 100 ms pause after each failure; attempt stays below 3 only if a
            // try succeeded, so the check below fires just when all three failed.
            while (attempt < 3) {
                if (manager.cleanupTempDir(tempDir)) break
                attempt++
                delay(100)
            }

            if (attempt == 3) {
                Log.e(
                    "UploadManager",
                    "Failed to cleanup temp directory after 3 attempts: ${tempDir.absolutePath}",
                )
            }

            // 添加到已通知集合并通知传输处理器
            manager.notifiedIds.add(uploadId)
            // The id is added to notifiedIds before transferHandler runs, and it is removed from
            // activeUploads only after the handler and the completion notification, with progress
            // refreshed after that removal.
            manager.transferHandler(uploadId)

            // 显示到通知栏
            manager.showCompletionNotification(outputFile)

            manager.activeUploads.remove(uploadId)
            manager.updateProgressNotification()
        } catch (e: Exception) {
            Log.e("UploadManager", "Error combining chunks for $fileName", e)
            // The caller drops the session, its temp directory and its progress.
            throw e
        }
    }

    private fun isWithin(base: File, target: File): Boolean {
        // Compares canonical paths, which resolve .. parts and symbolic links. The separator is
        // appended so that base /data/up does not match /data/upload/x, and trimming it first
        // keeps a root base / from becoming //.
        val basePath = base.canonicalPath
        val targetPath = target.canonicalPath
        return targetPath == basePath ||
            targetPath.startsWith(basePath.trimEnd(File.separatorChar) + File.separator)
    }
}
