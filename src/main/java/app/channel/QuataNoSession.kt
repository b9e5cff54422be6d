/*
 * Every car session starts on HomeScreen, whatever the launching intent holds.
 */
package app.channel

import android.content.Intent
import androidx.car.app.Screen
import androidx.car.app.Session

class QuataNoSession : Session() {
    
    override fun onCreateScreen(intent: Intent): Screen {
        return HomeScreen(carContext)
    }
}
