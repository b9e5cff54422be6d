/*
 * Builds the car app's list of four rows: three push a QuataNoStatusScreen with a fixed message
 * onto the screen manager's stack, and the fourth opens this package's launcher activity on the
 * phone. A new template is built on each onGetTemplate call from the same fixed rows, so the list
 * never changes.
 */
package app.briverix.quatano

import android.content.Intent

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template

class QuataNoMainScreen(carContext: CarContext) : Screen(carContext) {
    
    override fun onGetTemplate(): Template {
        val itemListBuilder = ItemList.Builder()
        
        itemListBuilder.addItem(
            Row.Builder()
                .setTitle("Start File Server")
                .addText("Share files from this device")
                .setOnClickListener { startFileServer() }
                .build()
        )
        
        itemListBuilder.addItem(
            Row.Builder()
                .setTitle("Receive Files")
                .addText("Accept files from other devices")
                .setOnClickListener { startReceiver() }
                .build()
        )
        
        itemListBuilder.addItem(
            Row.Builder()
                .setTitle("View Network Info")
                .addText("Show current IP address")
                .setOnClickListener { showNetworkInfo() }
                .build()
        )
        
        itemListBuilder.addItem(
            Row.Builder()
                .setTitle("Open Full App")
                .addText("Launch QuataNo mobile interface")
                .setOnClickListener { openMainApp() }
                .build()
        )
        
        // The header shows the app icon rather than a back action.
        return ListTemplate.Builder()
            .setSingleList(itemListBuilder.build())
            .setTitle("QuataNo")
            .setHeaderAction(Action.APP_ICON)
            .build()
    }
    
    /**
     * Each push stacks a new status screen, whose OK button pops it to return to this list.
     */
    private fun startFileServer() {
        screenManager.push(QuataNoStatusScreen(carContext, "File Server Starting..."))
    }
    
    private fun startReceiver() {
        screenManager.push(QuataNoStatusScreen(carContext, "Receiver Starting..."))
    }
    
    private fun showNetworkInfo() {
        screenManager.push(QuataNoStatusScreen(carContext, "IP: 192.168.1.100:8080"))
    }
    
    private fun openMainApp() {
        // getLaunchIntentForPackage gives null when the package has no launcher activity, and then
        // the tap does nothing.
        val intent = carContext.packageManager.getLaunchIntentForPackage("app.briverix.quatano")
        intent?.let {
            // The car context is not an Activity, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            carContext.startActivity(it)
        }
    }
}
