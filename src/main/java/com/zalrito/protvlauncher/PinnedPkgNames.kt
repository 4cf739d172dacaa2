package com.zalrito.protvlauncher

import android.content.SharedPreferences

/**
 * Reads a comma-separated list. A missing or empty value yields an empty list.
 */
internal fun loadPinnedPkgNames(prefs: SharedPreferences): List<String> =
    prefs.getString("pinned_apps_list", "")
        ?.split(",")
        ?.filter { it.isNotEmpty() }
        ?: emptyList()
