/*
 * Saves the pinned package names, in list order, to pinned_apps_list, replacing the previous value
 * on each save.
 */
package com.zalrito.protvlauncher

import android.content.SharedPreferences

internal class PinnedPkgNamesSaver(
    private val prefs: SharedPreferences,
    private val pinnedPkgNames: List<String>,
) {
    fun save() {
        // Package names are stored comma-joined, and apply() writes asynchronously.
        prefs.edit().putString("pinned_apps_list", pinnedPkgNames.joinToString(",")).apply()
    }
}
