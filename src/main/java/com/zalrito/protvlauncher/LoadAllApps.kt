/*
 * Builds the launchable-app tiles, with banners, from both TV-launcher and regular-launcher
 * activities. Each package appears once, this app's own package is left out, and the list is
 * sorted by title.
 */
package com.zalrito.protvlauncher

import android.content.ComponentName
import android.content.Context
import android.content.Intent

suspend fun loadAllApps(context: Context): List<LauncherTile> {
    val pm = context.packageManager
    val seen = mutableSetOf<String>()
    val tiles = mutableListOf<LauncherTile>()

    val leanbackIntent = Intent(Intent.ACTION_MAIN, null).apply { addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER) }
    val launcherIntent = Intent(Intent.ACTION_MAIN, null).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
    // Leanback results come first, so for an app with both kinds of entry, the leanback activity
    // supplies the label, icon and banner.
    val resolveInfos = pm.queryIntentActivities(leanbackIntent, 0) +
        pm.queryIntentActivities(launcherIntent, 0)

    for (info in resolveInfos) {
        val pkg = info.activityInfo.packageName
        if (pkg == context.packageName) continue
        // An app with several launcher activities yields only one tile, taken from its first
        // match.
        if (pkg in seen) continue
        seen += pkg

        // Activity banner first, then the application banner.
        val banner = try {
            pm.getActivityBanner(ComponentName(pkg, info.activityInfo.name))
        } catch (e: Exception) {
            null
        }

        // If both banner lookups fail or return nothing, the tile has no banner.
        val mediumBanner = banner ?: try {
            pm.getApplicationBanner(info.activityInfo.applicationInfo)
        } catch (e: Exception) {
            null
        }

        tiles += LauncherTile(
            title = info.loadLabel(pm).toString(),
            action = TileAction.APP,
            packageName = pkg,
            iconDrawable = info.loadIcon(pm),
            bannerDrawable = mediumBanner,
        )
    }
    // Lowercasing makes the sort ignore case, so "apple" comes before "Banana".
    tiles.sortBy { it.title.lowercase() }
    return tiles
}
