/*
 * Renders the grid cell for the tile at index i as a launcher card, tinted and flagged when its
 * package appears in the pinned names. The card's toggle_pin action goes to the pin helper, and a
 * click starts the app's launch intent in a new task.
 */
package com.zalrito.protvlauncher

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

@Composable
fun AllAppsGridItem(
    scope: LazyGridItemScope,
    i: Int,
    items: List<LauncherTile>,
    prefs: SharedPreferences,
    context: Context,
    pinnedPkgNames: MutableState<Set<String>>,
) {
    // Index i must lie within items, or the list lookup throws.
    val app = items[i]
    val pinned = allAppsGridPinnedNames(pinnedPkgNames).contains(app.packageName)
    // Any action string other than toggle_pin is ignored, and if the package has no launch intent
    // of either kind, the click does nothing.
    LauncherCard(
        tile = app,
        tileWidth = 230.dp,
        iconSize = 120.dp,
        containerColor = if (pinned) Palette.Focus.copy(alpha = 0.3f) else null,
        menuMode = MenuMode.ALL_APPS,
        isPinned = pinned,
        onAction = { action -> if (action == "toggle_pin") allAppsGridTogglePin(prefs, pinnedPkgNames, app) },
        onLaunch = {
            // Prefer the TV (leanback) entry point, fall back to the regular launcher one.
            val intent = context.packageManager.getLeanbackLaunchIntentForPackage(app.packageName)
                ?: context.packageManager.getLaunchIntentForPackage(app.packageName)
            if (intent != null) { intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); context.startActivity(intent) }
        },
    )
}
