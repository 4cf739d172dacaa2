/*
 * Each helper writes straight into Robolectric's fakes or Compose semantics rather than going
 * through the UI. Tests can therefore set up apps, keys and TV inputs before or after MainActivity
 * starts. installApp and installTvInputs shape what the package manager and the TV input service
 * report, while press, focusableWith and click drive the activity the way the remote does.
 */
package com.zalrito.protvlauncher

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.media.tv.ITvInputManager
import android.media.tv.TvInputInfo
import android.os.SystemClock
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.requestFocus
import java.lang.reflect.Array as JArray
import java.lang.reflect.Proxy
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

// Helpers of the tests and the start: apps put into Robolectric's package manager, keys handed to
// MainActivity as Android hands on a remote's keys, and the TV's HDMI inputs.

fun installApp(context: Context, pkg: String, label: String, leanback: Boolean = true, launcher: Boolean = false) {
    // Every fake app has one activity, pkg.MainActivity, that carries the app's label.
    val component = ComponentName(pkg, "$pkg.MainActivity")
    val app = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
    val activity = ActivityInfo().apply {
        packageName = pkg; name = component.className; applicationInfo = app; nonLocalizedLabel = label; exported = true
    }
    val pm = shadowOf(context.packageManager)
    pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = app })
    pm.addOrUpdateActivity(activity)
    // Apps are leanback by default. A launcher-only app is one installed with leanback = false and
    // launcher = true, and both filters may be set at once.
    if (leanback) pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER) })
    if (launcher) pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
}

fun MainActivity.press(code: Int, action: Int? = null) {
    val now = SystemClock.uptimeMillis()
    // With no action given, sends down and then up, both stamped with the same time. With an
    // action given, sends only that event, which is what a hold needs.
    for (a in listOfNotNull(action).ifEmpty { listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP) }) {
        dispatchKeyEvent(KeyEvent(now, now, a, code, 0))
    }
}

/** The focusable card or button that shows the text. */
fun focusableWith(text: String) = SemanticsMatcher.keyIsDefined(SemanticsActions.RequestFocus) and hasAnyDescendant(hasText(text))

/** Focuses the card or button that shows the text and presses OK on it. */
fun ComposeTestRule.click(activity: MainActivity, text: String) {
    // Focus comes first, since OK acts on the focused node. waitForIdle then lets the
    // recomposition that follows finish.
    onNode(focusableWith(text)).requestFocus()
    activity.press(KeyEvent.KEYCODE_DPAD_CENTER)
    waitForIdle()
}

/** The TV's inputs, as its TV input service lists them: a tuner, then HDMI 1 to 3. */
fun installTvInputs() {
    // Each input is built by reflection through TvInputInfo's 18-argument constructor. Only the id
    // and the type change between inputs; the other arguments are fixed null, true, false or zero
    // values.
    val inputs = listOf("tuner" to TvInputInfo.TYPE_TUNER, "hdmi1" to TvInputInfo.TYPE_HDMI,
        "hdmi2" to TvInputInfo.TYPE_HDMI, "hdmi3" to TvInputInfo.TYPE_HDMI).map { (id, type) ->
        val constructor = TvInputInfo::class.java.declaredConstructors.first { it.parameterCount == 18 }.apply { isAccessible = true }
        constructor.newInstance(null, id, type, true, id, 0, null, null, null, null, false, false, 0, null, false, 0, null, null) as TvInputInfo
    }
    // A proxy stands in for the TV input manager's binder. getTvInputList returns the inputs, a
    // method with a primitive result returns that type's zero value, read from a new one-element
    // array, and every other method returns null.
    val service = Proxy.newProxyInstance(ITvInputManager::class.java.classLoader, arrayOf(ITvInputManager::class.java)) { _, method, _ ->
        when {
            method.name == "getTvInputList" -> inputs
            method.returnType.isPrimitive && method.returnType != Void.TYPE -> JArray.get(JArray.newInstance(method.returnType, 1), 0)
            else -> null
        }
    } as ITvInputManager
    // Registered under the TV input service name, so lookups of that service in this process get
    // the proxy.
    ShadowServiceManager.addBinderService(Context.TV_INPUT_SERVICE, ITvInputManager::class.java, service)
}
