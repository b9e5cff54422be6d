/*
 * Runs one of four UI reactions on a FileActionActivity, chosen by the action code. Code 0 closes
 * the activity. Code 1 shows a short toast saying an image failed to decode, code 2 a toast about
 * clipboard use below Android 10, and any other code a toast saying the copy failed.
 */
package app.channel;

import android.widget.Toast;

import app.briverix.quatano.FileActionActivity;

public final class FileActionRunnable implements Runnable {
    public final FileActionActivity activity;
    public final int action;

    public FileActionRunnable(FileActionActivity fileActionActivity, int action) {
        this.action = action;
        this.activity = fileActionActivity;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: {
                activity.finish();
                return;
            }
            case 1: {
                Toast.makeText(activity,
                        "❌ Failed to decode image", Toast.LENGTH_SHORT).show();
                return;
            }
            case 2: {
                Toast.makeText(activity,
                        "❌ Clipboard not supported on Android < 10", Toast.LENGTH_SHORT).show();
                return;
            }
            // Any code other than 0, 1 or 2, negative values included, lands here and shows the
            // copy-failure toast.
            default: {
                Toast.makeText(activity,
                        "❌ Failed to copy image", Toast.LENGTH_SHORT).show();
                return;
            }
        }
    }
}
