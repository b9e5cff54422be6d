/*
 * Routes clicks from car-screen rows and buttons by an integer id: ids 0 to 2 push a MessageScreen
 * with fixed text onto the stack, id 3 launches the phone app's launcher activity, and any other
 * id pops the current screen. The screen passed in must match the id, because ids 0 to 3 cast it
 * to HomeScreen and every other id casts it to MessageScreen, so a mismatch throws
 * ClassCastException.
 */
package app.channel

import androidx.car.app.Screen
import androidx.car.app.model.OnClickListener

class ActionClickListener(val screen: Screen, val actionId: Int) : OnClickListener {
    
    override fun onClick() {
        when (actionId) {
            0 -> { // Start File Server
                val homeScreen = screen as HomeScreen
                homeScreen.screenManager.push(MessageScreen(homeScreen.carContext, "File Server Starting..."))
            }
            1 -> { // Receive Files
                val homeScreen = screen as HomeScreen
                homeScreen.screenManager.push(MessageScreen(homeScreen.carContext, "Receiver Starting..."))
            }
            2 -> { // View Network Info
                val homeScreen = screen as HomeScreen
                homeScreen.screenManager.push(MessageScreen(homeScreen.carContext, "IP: 192.168.1.100:8080"))
            }
            3 -> { // Open Full App
                val homeScreen = screen as HomeScreen
                val packageManager = homeScreen.carContext.packageManager
                val launchIntent = packageManager.getLaunchIntentForPackage("app.briverix.quatano")
                // getLaunchIntentForPackage returns null when the package is not installed or has
                // no launcher activity, and in that case the click does nothing.
                if (launchIntent != null) {
                    // The car context is not an Activity, so starting an activity from it needs
                    // FLAG_ACTIVITY_NEW_TASK.
                    launchIntent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                    homeScreen.carContext.startActivity(launchIntent)
                }
            }
            else -> { // Back
                val messageScreen = screen as MessageScreen
                messageScreen.screenManager.pop()
            }
        }
    }
}
