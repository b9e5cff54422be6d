/*
 * Forwards connectivity callbacks to the activity by posting a MainActivityRunnable on its UI
 * thread, with code 3 for onAvailable, 1 for onCapabilitiesChanged and 2 for onLost; the network
 * and capabilities arguments are not passed on.
 */
package app.channel

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import app.briverix.quatano.MainActivity

internal class NetworkCallbackListener(private val activity: MainActivity) :
    ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        activity.runOnUiThread(
            MainActivityRunnable(
                activity,
                3,
            ),
        )
    }

    override fun onCapabilitiesChanged(
        network: Network,
        networkCapabilities: NetworkCapabilities,
    ) {
        activity.runOnUiThread(
            MainActivityRunnable(
                activity,
                1,
            ),
        )
    }

    override fun onLost(network: Network) {
        activity.runOnUiThread(
            MainActivityRunnable(
                activity,
                2,
            ),
        )
    }
}
