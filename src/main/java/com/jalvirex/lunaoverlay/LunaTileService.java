/*
 * A Quick Settings tile labelled Luna that works as a button: a tap starts the overlay, and both
 * listening and clicking set the tile inactive, so it does not stay shown as switched on.
 */
package com.jalvirex.lunaoverlay;

import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;

public final class LunaTileService extends TileService {
    private static final String TAG = "LunaTile";

    @Override
    public void onStartListening() {
        super.onStartListening();
        // getQsTile can return null, so each update is guarded.
        Tile tile = getQsTile();
        if (tile != null) {
            tile.setLabel("Luna");
            tile.setState(Tile.STATE_INACTIVE);
            tile.updateTile();
        }
    }

    @Override
    public void onClick() {
        super.onClick();
        Log.d(TAG, "Tile clicked");
        LunaAssistantLauncher.startOverlay(this);
        Tile tile = getQsTile();
        if (tile != null) {
            tile.setState(Tile.STATE_INACTIVE);
            tile.updateTile();
        }
    }
}
