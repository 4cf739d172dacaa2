package com.zalrito.protvlauncher

import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo

internal fun Context.queryLauncherApps(): List<ResolveInfo> {
    val pm = packageManager
    val resolvable1 = pm.queryIntentActivities(Intent(Intent.ACTION_MAIN, null).also { it.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER) }, 0)
    val resolvable2 = pm.queryIntentActivities(Intent(Intent.ACTION_MAIN, null).also { it.addCategory(Intent.CATEGORY_LAUNCHER) }, 0)
    // Leanback results come first, so distinctBy keeps the TV activity when a package has both.
    return (resolvable1 + resolvable2).distinctBy { it.activityInfo.packageName }
}
