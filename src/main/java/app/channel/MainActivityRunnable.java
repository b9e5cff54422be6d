/*
 * Calls sendWifiInfo(0) on the MainActivity when run. Kinds 0, 1 and 2 and the default branch each
 * make that same call, so the value of kind does not change what happens.
 */
package app.channel;

import app.briverix.quatano.MainActivity;

public final class MainActivityRunnable implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public MainActivityRunnable(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                activity.sendWifiInfo(0);
                return;
            }
            case 1: {
                activity.sendWifiInfo(0);
                return;
            }
            case 2: {
                activity.sendWifiInfo(0);
                return;
            }
            default: {
                activity.sendWifiInfo(0);
                return;
            }
        }
    }
}
