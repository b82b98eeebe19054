/*
 * Keeps the quick-settings tile in step with the VPN or proxy service and toggles it. When the
 * panel shows the tile, it reads the running state from V2RayServiceManager. A tap on an active
 * tile stops the service; otherwise it asks the manager to start one and marks the tile active
 * only if that call returns true.
 */
package com.belvetec.ang.service

import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import com.belvetec.ang.handler.V2RayServiceManager

/** The quick-settings tile: starts the selected server, or stops the running one. */
class QSTileService : TileService() {
    override fun onStartListening() {
        super.onStartListening()
        // Either check returning true marks the tile active.
        val running = V2RayServiceManager.isRunning() || V2RayServiceManager.hasLiveService(this)
        setState(if (running) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE)
    }

    override fun onClick() {
        super.onClick()
        if (qsTile?.state == Tile.STATE_ACTIVE) {
            V2RayServiceManager.stopVService(this)
            setState(Tile.STATE_INACTIVE)
        } else if (V2RayServiceManager.startVServiceFromToggle(this)) {
            setState(Tile.STATE_ACTIVE)
        }
    }

    /**
     * qsTile is null while the tile isn't bound, and then nothing changes.
     */
    private fun setState(state: Int) {
        qsTile?.apply {
            this.state = state
            updateTile()
        }
    }
}
