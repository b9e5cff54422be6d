/*
 * Opens a text share chooser with the server_url extra, then finishes at once.
 */
package app.briverix.quatano

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/** The sharing notification's Share action: shares the server url as text, then finishes. */
class ShareActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
        send.putExtra(Intent.EXTRA_TEXT, intent.getStringExtra("server_url"))
        // A missing server_url puts a null EXTRA_TEXT in the share.
        startActivity(Intent.createChooser(send, "Share link").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        finish()
    }
}
