/*
 * Drives the upload channel through the activity's messenger against a fresh folder per test.
 * startUpload opens a session with a .tmp_<name>_upload_<digits> directory in uploadPath and
 * progress notification 1001; each receiveChunk answers at once while the write runs on the upload
 * notifier's coroutine scope, which settle waits out. Once every index has arrived the chunks are
 * joined in index order into the final file, the temp directory is gone, onUploadComplete is sent
 * to Dart and the progress notification gives way to a completion one.
 */
package app.channel

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import app.briverix.quatano.MainActivity
import java.io.File
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    /**
     * root holds only up, so anything written outside up shows in root.list().
     */
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var activity: MainActivity
    private lateinit var root: File
    private lateinit var dir: File
    /**
     * A getter, so it follows the activity that setUp assigns.
     */
    private val nm get() = shadowOf(activity.getSystemService(NotificationManager::class.java))

    @Before fun setUp() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        root = tmp.newFolder("root")
        dir = File(root, "up").apply { mkdirs() }
    }

    private fun call(method: String, vararg args: Pair<String, Any?>) =
        activity.flutterEngine.dartExecutor.deliver(CH, method, mapOf(*args))

    /** Polls until every chunk write/assembly launched on the notifier's scope has finished. */
    private fun settle() {
        // Every chunk write and assembly is a child of the scope's Job, so no children left means
        // all are done; the looper is idled each pass to run what they post back.
        val job = activity.uploadNotifier!!.scope.coroutineContext[Job]!!
        val end = System.currentTimeMillis() + 5000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (job.children.none()) break
            check(System.currentTimeMillis() < end) { "upload work did not finish" }
            Thread.sleep(20)
        }
        // One more idle runs whatever the last child posted as it finished.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun start(id: String, name: String, total: Int, rel: String? = null) = call(
        "startUpload", "uploadId" to id, "fileName" to name, "totalChunks" to total,
        "uploadPath" to dir.path, "relativePath" to rel,
    ).value

    /**
     * value is read before settle, so it tells whether the chunk was accepted, not whether it was
     * written.
     */
    private fun chunk(id: String, i: Int, data: String) =
        call("receiveChunk", "uploadId" to id, "chunkIndex" to i, "chunkData" to data.toByteArray()).value
            .also { settle() }

    private fun done(id: String) = call("isUploadComplete", "uploadId" to id).value
    private fun tempDirs() = dir.listFiles(TempDirFilter())!!.toList()
    private fun extra(n: Notification, key: String) = n.extras.getCharSequence(key)?.toString()
    private fun title(n: Notification) = extra(n, Notification.EXTRA_TITLE)

    @Test fun uploadAssemblesChunksInIndexOrderAndNotifies() {
        assertEquals(true, start("u1", "report.pdf", 3))
        assertTrue(tempDirs().single().name.matches(Regex("\\.tmp_report\\.pdf_upload_\\d+")))
        assertEquals("Uploading 0 B", title(nm.getNotification(1001)))

        assertEquals(true, chunk("u1", 0, "AAAA"))
        val progress = nm.getNotification(1001)
        assertEquals("Uploading 4 B", title(progress))
        // Progress counts chunks, not bytes: 1 of 3 gives 1 * 100 / 3 = 33.
        assertEquals(33, progress.extras.getInt(Notification.EXTRA_PROGRESS))
        assertEquals(false, done("u1"))

        // Index 2 arrives before 1; nothing is joined until 1 lands, then AAAA + BBB + CC.
        chunk("u1", 2, "CC")
        chunk("u1", 1, "BBB")
        assertEquals(setOf("report.pdf"), dir.list()!!.toSet())
        assertEquals("AAAABBBCC", File(dir, "report.pdf").readText())
        assertEquals(true, done("u1"))
        assertEquals(listOf("onUploadComplete" to "u1"),
            activity.flutterEngine.dartExecutor.sentTo(CH).map { it.method to it.arguments })
        // The completion notification is found by title rather than by id.
        assertNull(nm.getNotification(1001))
        val complete = nm.allNotifications.single { title(it) == "Upload Complete" }
        assertEquals("report.pdf", extra(complete, Notification.EXTRA_TEXT))
        assertEquals(listOf("View", "Share"), complete.actions.map { it.title.toString() })
    }

    @Test fun cancelUploadDropsOnlyThatSession() {
        start("u1", "a.txt", 2)
        start("u2", "b.txt", 2)
        chunk("u1", 0, "x")
        val (a, b) = tempDirs().partition { it.name.startsWith(".tmp_a.txt") }
        assertEquals(true, call("cancelUpload", "uploadId" to "u1").value)
        assertFalse(a.single().exists())
        assertTrue(b.single().exists())
        // Chunks for a cancelled id are refused like those for an unknown one; progress then shows
        // the remaining b.txt at 0%.
        assertEquals(false, chunk("u1", 1, "y"))
        assertEquals(false, chunk("nope", 0, "y"))
        assertEquals("b.txt - 0%", extra(nm.getNotification(1001), Notification.EXTRA_TEXT))
    }

    @Test fun cancelAllDropsEverySessionAndProgress() {
        start("u1", "a.txt", 2)
        start("u2", "b.txt", 2)
        assertNotNull(nm.getNotification(1001))
        assertEquals(true, call("cancelAll").value)
        assertEquals(emptyList<File>(), tempDirs())
        assertNull(nm.getNotification(1001))
        assertEquals(false, chunk("u1", 0, "x"))
        assertEquals(false, chunk("u2", 0, "x"))
    }

    @Test fun cancelNotificationForFileCancelsItsId() {
        // The file's notification id is path.hashCode() + 2000; id 7 belongs to no file and must
        // stay.
        val path = File(dir, "report.pdf").absolutePath
        val n = Notification.Builder(activity, "quatano_upload_completed").setSmallIcon(1).build()
        val manager = activity.getSystemService(NotificationManager::class.java)!!
        manager.notify(path.hashCode() + 2000, n)
        manager.notify(7, n)
        assertEquals(true, call("cancelNotificationForFile", "filePath" to path).value)
        assertNull(nm.getNotification(path.hashCode() + 2000))
        assertNotNull(nm.getNotification(7))
    }

    @Test fun sameNameAndRelativePathPlacement() {
        // A second report.pdf in the same folder becomes report(1).pdf; relativePath sub/dir is
        // created under uploadPath.
        start("u1", "report.pdf", 1); chunk("u1", 0, "one")
        start("u2", "report.pdf", 1); chunk("u2", 0, "two")
        start("u3", "report.pdf", 1, "sub/dir"); chunk("u3", 0, "three")
        assertEquals("one", File(dir, "report.pdf").readText())
        assertEquals("two", File(dir, "report(1).pdf").readText())
        assertEquals("three", File(dir, "sub/dir/report.pdf").readText())
    }

    @Test fun escapingNamesWriteNothingOutside() {
        // With dir at tmp/root/up, these would land at root/x, root/b.txt and tmp/c; none may
        // appear, and each upload is dropped.
        start("u1", "a.txt", 1, "../x"); chunk("u1", 0, "evil")
        start("u2", "../b.txt", 1); chunk("u2", 0, "evil")
        start("u3", "c.txt", 1, "../../c"); chunk("u3", 0, "evil")
        assertEquals(setOf("up"), root.list()!!.toSet())
        assertFalse(File(tmp.root, "c").exists())
        assertEquals(listOf(false, false, false), listOf("u1", "u2", "u3").map { done(it) })
        // A rejected upload is dropped: no temp chunks and no progress left behind.
        assertEquals(emptyList<File>(), tempDirs())
        assertNull(nm.getNotification(1001))
    }

    @Test fun resentIndexCountsOnce() {
        start("u1", "r.bin", 3)
        // Index 0 twice, then 1: two distinct of three, so nothing is joined and the title shows 2
        // B, not 3.
        chunk("u1", 0, "A"); chunk("u1", 0, "A"); chunk("u1", 1, "B")
        assertFalse(File(dir, "r.bin").exists())
        assertEquals(false, done("u1"))
        assertEquals("Uploading 2 B", title(nm.getNotification(1001)))
        chunk("u1", 2, "C")
        assertEquals("ABC", File(dir, "r.bin").readText())
        assertEquals(true, done("u1"))
    }

    @Test fun tempDirFilterAcceptsOnlyUploadTempDirectories() {
        // A directory named .tmp_<x>_upload_<n> passes; the same name as a file, no leading dot,
        // or no _upload_ part fails.
        val f = TempDirFilter()
        assertTrue(f.accept(tmp.newFolder(".tmp_a_upload_1")))
        assertFalse(f.accept(tmp.newFile(".tmp_b_upload_2")))
        assertFalse(f.accept(tmp.newFolder("tmp_c_upload_3")))
        assertFalse(f.accept(tmp.newFolder(".tmp_d_4")))
    }

    private companion object { const val CH = "app.briverix.quatano/upload" }
}
