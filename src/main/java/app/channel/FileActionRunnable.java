package app.channel;

import android.app.Activity;
import android.widget.Toast;

import app.briverix.quatano.FileActionActivity;

/**
 * Runs one of four fixed UI actions on activity, picked by action: 0 finishes it, 1 and 2 show
 * fixed error toasts, and any other value shows the copy-failure toast.
 */
public final class FileActionRunnable implements Runnable {
    public final FileActionActivity activity;
    public final int action;

    public FileActionRunnable(FileActionActivity fileActionActivity, int action) {
        this.action = action;
        this.activity = fileActionActivity;
    }

    @Override
    public final void run() {
        Activity activity = this.activity;
        switch (this.action) {
            case 0: {
                int default_code = FileActionActivity.UNSET_CODE;
                activity.finish();
                return;
            }
            case 1: {
                int default_code = FileActionActivity.UNSET_CODE;
                // Duration 0 is Toast.LENGTH_SHORT, the same for every toast here.
                Toast.makeText(activity,
                        "❌ Failed to decode image", 0).show();
                return;
            }
            case 2: {
                int default_code = FileActionActivity.UNSET_CODE;
                Toast.makeText(activity,
                        "❌ Clipboard not supported on Android < 10", 0).show();
                return;
            }
            default: {
                int default_code = FileActionActivity.UNSET_CODE;
                Toast.makeText(activity,
                        "❌ Failed to copy image", 0).show();
                return;
            }
        }
    }
}
