// Stand-in for an R8 helper class in an outside plug-in's package, served by no registry: the
// settings of the upload progress channel, which is re-posted at every chunk.
package com.dexterous.flutterlocalnotifications;

import android.app.NotificationChannel;

public final class b_2 {
    public static void r() {
    }

    /** No sound. */
    public static void A(NotificationChannel channel) {
        channel.setSound(null, null);
    }

    /** No vibration. */
    public static void z(NotificationChannel channel) {
        channel.enableVibration(false);
    }
}
