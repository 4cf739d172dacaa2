/*
 * Lists launchable apps with the same rules as the all-apps loader: leanback entries before
 * regular launcher ones, one tile per package, this app left out, sorted by lowercased title. No
 * banners are loaded.
 */
package com.zalrito.protvlauncher

import android.content.Context
import android.content.Intent

suspend fun loadAutoLaunchApps(context: Context): List<LauncherTile> {
    val pm = context.packageManager
    val seen = mutableSetOf<String>()
    val tiles = mutableListOf<LauncherTile>()

    val leanbackIntent = Intent(Intent.ACTION_MAIN, null).apply { addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER) }
    val launcherIntent = Intent(Intent.ACTION_MAIN, null).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
    val resolveInfos = pm.queryIntentActivities(leanbackIntent, 0) +
        pm.queryIntentActivities(launcherIntent, 0)

    for (info in resolveInfos) {
        val pkg = info.activityInfo.packageName
        if (pkg == context.packageName) continue
        // Only the first activity seen for a package becomes its tile, so a leanback entry wins
        // over a regular one.
        if (pkg in seen) continue
        seen += pkg

        tiles += LauncherTile(
            title = info.loadLabel(pm).toString(),
            action = TileAction.APP,
            packageName = pkg,
            iconDrawable = info.loadIcon(pm),
        )
    }
    tiles.sortBy { it.title.lowercase() }
    return tiles
}
