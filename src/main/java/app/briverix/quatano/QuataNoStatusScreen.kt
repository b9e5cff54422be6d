/*
 * Shows the given message in a message template under the title QuataNo, with a back action in the
 * header and an OK button, either of which leaves the screen.
 */
package app.briverix.quatano

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.Template

class QuataNoStatusScreen(carContext: CarContext, private val message: String) : Screen(carContext) {
    
    override fun onGetTemplate(): Template {
        return MessageTemplate.Builder(message)
            .setTitle("QuataNo")
            .setHeaderAction(Action.BACK)
            .addAction(
                Action.Builder()
                    .setTitle("OK")
                    .setOnClickListener { screenManager.pop() }
                    .build()
            )
            .build()
    }
}
