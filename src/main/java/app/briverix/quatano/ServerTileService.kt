/*
 * Sets the tile's state from FileServerService.isServerRunning each time the tile starts
 * listening.
 */
package app.briverix.quatano

import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

/** Quick settings tile: active while the sharing service runs. */
class ServerTileService : TileService() {
    override fun onStartListening() {
        super.onStartListening()
        // Without a tile object nothing is updated.
        val tile = qsTile ?: return
        tile.state = if (FileServerService.isServerRunning) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.updateTile()
    }
}
