/*
 * Shows one message with a back header and an OK button. The OK button uses listener id 4, which
 * falls to ActionClickListener's else branch and pops this screen.
 */
package app.channel

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.Template

class MessageScreen(carContext: CarContext, val message: String) : Screen(carContext) {
    
    override fun onGetTemplate(): Template {
        return MessageTemplate.Builder(message)
            .setTitle("QuataNo")
            .setHeaderAction(Action.BACK)
            .addAction(
                Action.Builder()
                    .setTitle("OK")
                    .setOnClickListener(ActionClickListener(this, 4))
                    .build()
            )
            .build()
    }
}
