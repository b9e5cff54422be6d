/*
 * Copies the server url from the notification's broadcast to the clipboard as plain text labelled
 * "Server URL"; any other action is ignored.
 */
package app.briverix.quatano

import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent

/** The sharing notification's Copy Link action: puts the server url on the clipboard. */
class NotificationActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == "app.briverix.quatano.COPY_IP") {
            // No server_url extra means the clipboard stays unchanged.
            val serverUrl = intent.getStringExtra("server_url") ?: return
            context.getSystemService(ClipboardManager::class.java)
                .setPrimaryClip(ClipData.newPlainText("Server URL", serverUrl))
        }
    }
}
