/*
 * Maps a home card's menu and move commands onto the pinned list and movingAppIndex, for one tile
 * at one index.
 */
package com.zalrito.protvlauncher

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class LauncherHomeActionHandler(
    private val tile: LauncherTile,
    private val index: Int,
    private val pinnedApps: SnapshotStateList<LauncherTile>,
    private val prefs: SharedPreferences,
    private val movingAppIndex: MutableState<Int>,
) : (String) -> Unit {
    /**
     * The handler is remembered per tile and index, so index is the tile's position when the
     * handler was built. confirm_move and cancel_move both only clear movingAppIndex here.
     */
    override fun invoke(action: String) {
        // Unknown action strings are ignored.
        when(action) {
            "remove" -> launcherHomeRemovePinned(pinnedApps, prefs, tile)
            "start_move" -> movingAppIndex.value = index
            "move_left" -> launcherHomeMoveApp(pinnedApps, prefs, movingAppIndex, index, index - 1)
            "move_right" -> launcherHomeMoveApp(pinnedApps, prefs, movingAppIndex, index, index + 1)
            "confirm_move" -> movingAppIndex.value = -1
            "cancel_move" -> movingAppIndex.value = -1
        }
    }
}
