/*
 * A service that only logs its lifecycle events, returns no binding interface from onBind, and
 * asks the system to restart it after it is killed.
 */
package app.briverix.quatano

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log

class CarMediaService : Service() {
    private val TAG = "CarMediaService"
    
    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "CarMediaService created - Android Auto ready")
    }
    
    override fun onBind(intent: Intent?): IBinder? {
        Log.d(TAG, "CarMediaService bound")
        return null
    }
    
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "CarMediaService started")
        // START_STICKY makes the system recreate the service after killing it, calling
        // onStartCommand again with a null intent.
        return START_STICKY
    }
    
    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "CarMediaService destroyed")
    }
}
