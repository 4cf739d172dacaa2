/*
 * Composes one pinned tile of the home row. The content object reads its tile and move state from
 * shared lists and state. It wires the card to LauncherHomeActionHandler for menu and move
 * commands and to LauncherHomeMenuAction for clicks.
 */
package com.zalrito.protvlauncher

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp

class LauncherHomeItemsContent(
    private val items: List<LauncherTile>,
    private val tileSizeScale: Float,
    private val prefs: SharedPreferences,
    private val context: Context,
    private val onOpenSettings: () -> Unit,
    private val onOpenAllApps: () -> Unit,
    private val movingAppIndex: MutableState<Int>,
    private val pinnedApps: SnapshotStateList<LauncherTile>,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        val tile = items[index]
        // -1 matches no index, so no tile is moving.
        val isMoving = movingAppIndex.value == index
        // Remembered inside an item whose key is the package name, so the requester follows the
        // tile when the tile moves.
        val focusRequester = remember { FocusRequester() }
        // Keyed on isMoving, so focus is requested again whenever this position becomes the moving
        // one.
        LaunchedEffect(isMoving) { LauncherHomeFocus(isMoving, focusRequester).requestFocusIfMoving() }
        // Size is 200 by 100 dp times tileSizeScale, and scale applies the same factor again when
        // drawing; at 1f both leave the size unchanged. The action handler is rebuilt when index
        // changes, so after a move it works from the tile's new position.
        LauncherCard(
            tile = tile,
            width = (200f * tileSizeScale).dp,
            height = (100f * tileSizeScale).dp,
            modifier = Modifier.focusRequester(focusRequester),
            scale = tileSizeScale,
            onAction = remember(prefs, tile, index) { LauncherHomeActionHandler(tile, index, pinnedApps, prefs, movingAppIndex) },
            borderColor = if (isMoving) Palette.Focus.copy(alpha = 0.5f) else null,
            isMyApps = isMoving,
            menuMode = MenuMode.HOME,
            onMenuAction = remember(context, tile, onOpenSettings, onOpenAllApps) { LauncherHomeMenuAction(context, tile, onOpenSettings, onOpenAllApps, movingAppIndex) }
        )
    }
}
