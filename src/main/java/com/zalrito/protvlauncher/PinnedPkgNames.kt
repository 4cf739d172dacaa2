/*
 * Keeps the pinned apps in SharedPreferences under pinned_apps_list, read back as comma-separated
 * package names. Every change is written through PinnedPkgNamesSaver: home-row edits save the tile
 * list in its order, and the all-apps toggle rereads the stored names.
 */
package com.zalrito.protvlauncher

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * A missing key or an empty string gives an empty list, because empty pieces are dropped.
 */
internal fun loadPinnedPkgNames(prefs: SharedPreferences): List<String> =
    prefs.getString("pinned_apps_list", "")
        ?.split(",")
        ?.filter { it.isNotEmpty() }
        ?: emptyList()

internal fun launcherHomeRemovePinned(pinnedApps: SnapshotStateList<LauncherTile>, prefs: SharedPreferences, tile: LauncherTile) {
    pinnedApps.remove(tile)
    PinnedPkgNamesSaver(prefs, pinnedApps.map { it.packageName }).save()
}

/**
 * A move past either end of the row changes nothing.
 */
internal fun launcherHomeMoveApp(
    pinnedApps: SnapshotStateList<LauncherTile>,
    prefs: SharedPreferences,
    movingAppIndex: MutableState<Int>,
    from: Int,
    to: Int,
) {
    if (to !in pinnedApps.indices) return
    // Only the target index is checked. For example, moving from 0 to 2 in [A,B,C] removes A and
    // then inserts it at 2, giving [B,C,A].
    pinnedApps.add(to, pinnedApps.removeAt(from))
    movingAppIndex.value = to
    PinnedPkgNamesSaver(prefs, pinnedApps.map { it.packageName }).save()
}

internal fun allAppsGridPinnedNames(pinnedPkgNames: MutableState<Set<String>>): Set<String> = pinnedPkgNames.value

/**
 * Unpins a pinned app, else pins it at the end of the home row.
 */
internal fun allAppsGridTogglePin(prefs: SharedPreferences, pinnedPkgNames: MutableState<Set<String>>, app: LauncherTile) {
    val names = loadPinnedPkgNames(prefs).toMutableList()
    // remove returns false when the name is absent, and that case pins the app.
    if (!names.remove(app.packageName)) names += app.packageName
    PinnedPkgNamesSaver(prefs, names).save()
    pinnedPkgNames.value = names.toSet()
}
