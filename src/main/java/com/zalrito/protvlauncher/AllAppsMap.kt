/*
 * Turns resolved launcher activities into app tiles keyed by package name, each carrying the
 * label, icon and an optional banner read through the package manager.
 */
package com.zalrito.protvlauncher

import android.content.ComponentName
import android.content.Context
import android.content.pm.ResolveInfo
import android.graphics.drawable.Drawable

// Build a map of pkg name → LauncherTile
internal fun Context.buildAllAppsMap(appsList: List<ResolveInfo>): Map<String, LauncherTile> {
    val pm = packageManager
    // If two entries share a package name, associate keeps the last one.
    return appsList.associate { ri ->
        val pkgName = ri.activityInfo.packageName
        // Any exception from either banner lookup becomes null, so a tile may end up with no
        // banner.
        val componentName = ComponentName(pkgName, ri.activityInfo.name)
        // Prefer ActivityBanner (component-specific), fall back to ApplicationBanner
        val banner: Drawable? = try { pm.getActivityBanner(componentName) } catch (_: Exception) { null }
            ?: try { pm.getApplicationBanner(ri.activityInfo.applicationInfo) } catch (_: Exception) { null }

        pkgName to LauncherTile(
            title       = ri.loadLabel(pm).toString(),
            action      = TileAction.APP,
            packageName = pkgName,
            iconDrawable = ri.loadIcon(pm),
            bannerDrawable = banner
        )
    }
}
