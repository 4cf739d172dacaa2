/*
 * A home tile's click handler. It runs the tile's action through performAction only while no
 * pinned tile is being moved, and it reads movingAppIndex at click time.
 */
package com.zalrito.protvlauncher

import android.content.Context
import androidx.compose.runtime.MutableState

internal class LauncherHomeMenuAction(
    private val context: Context,
    private val tile: LauncherTile,
    private val onOpenSettings: () -> Unit,
    private val onOpenAllApps: () -> Unit,
    private val movingAppIndex: MutableState<Int>,
) : () -> Unit {
    // Clicks are ignored while a tile is being moved.
    override fun invoke() {
        // -1 means no tile is moving, as set by confirm_move and cancel_move.
        if (movingAppIndex.value == -1) {
            performAction(context, tile, onOpenSettings, onOpenAllApps)
        }
    }
}
