/*
 * Answers a PackageInstaller session's status broadcast. A pending user action opens the system
 * confirmation screen, success is only logged, and any other status goes to
 * FileActionReceiver.showInstallError with the installer's message.
 */
package app.briverix.quatano

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log

/** Gets the PackageInstaller session's status for the install that FileActionReceiver committed. */
class ApkInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // With no EXTRA_STATUS extra the default STATUS_FAILURE applies, so the error branch runs.
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                // A receiver's context is not an activity, so the confirmation needs NEW_TASK.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(confirm)
            }
            PackageInstaller.STATUS_SUCCESS -> Log.i("ApkInstallReceiver", "APK installed")
            else -> FileActionReceiver.showInstallError(
                context,
                "Installation failed: ${intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)}",
            )
        }
    }
}
