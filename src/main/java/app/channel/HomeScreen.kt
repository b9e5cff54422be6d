/*
 * Builds the car app's root screen as a single list of four rows, each wired to an
 * ActionClickListener whose id (0 to 3) chooses what the row does. The template and its listeners
 * are rebuilt on every onGetTemplate call. The ids, not the row order, select the behaviour, so a
 * row keeps its action if the rows are reordered but changes it if its id changes.
 */
package app.channel

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template

class HomeScreen(carContext: CarContext) : Screen(carContext) {
    
    override fun onGetTemplate(): Template {
        val listBuilder = ItemList.Builder()
        
        // Id 0 must stay in step with the Start File Server branch of ActionClickListener.
        listBuilder.addItem(
            Row.Builder()
                .setTitle("Start File Server")
                .addText("Share files from this device")
                .setOnClickListener(ActionClickListener(this, 0))
                .build()
        )
        
        listBuilder.addItem(
            Row.Builder()
                .setTitle("Receive Files")
                .addText("Accept files from other devices")
                .setOnClickListener(ActionClickListener(this, 1))
                .build()
        )
        
        listBuilder.addItem(
            Row.Builder()
                .setTitle("View Network Info")
                .addText("Show current IP address")
                .setOnClickListener(ActionClickListener(this, 2))
                .build()
        )
        
        // Id 3 opens the phone app through its launch intent rather than pushing another car
        // screen.
        listBuilder.addItem(
            Row.Builder()
                .setTitle("Open Full App")
                .addText("Launch QuataNo mobile interface")
                .setOnClickListener(ActionClickListener(this, 3))
                .build()
        )
        
        // APP_ICON shows the app icon as the header action, so this root screen has no back
        // button.
        return ListTemplate.Builder()
            .setSingleList(listBuilder.build())
            .setTitle("QuataNo")
            .setHeaderAction(Action.APP_ICON)
            .build()
    }
}
