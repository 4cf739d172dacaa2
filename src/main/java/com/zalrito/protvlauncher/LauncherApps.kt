/*
 * Lists main-entry activities from both the leanback and the regular launcher categories, keeping
 * one per package.
 */
package com.zalrito.protvlauncher

import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo

internal fun Context.queryLauncherApps(): List<ResolveInfo> {
    val pm = packageManager
    val leanbackApps = pm.queryIntentActivities(Intent(Intent.ACTION_MAIN, null).also { it.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER) }, 0)
    val launcherApps = pm.queryIntentActivities(Intent(Intent.ACTION_MAIN, null).also { it.addCategory(Intent.CATEGORY_LAUNCHER) }, 0)
    // distinctBy keeps the first entry it sees, so a package's leanback activity wins over its
    // regular launcher one.
    return (leanbackApps + launcherApps).distinctBy { it.activityInfo.packageName }
}
