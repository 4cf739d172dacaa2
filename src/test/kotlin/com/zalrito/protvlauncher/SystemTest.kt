/*
 * Covers where the launcher meets the system: the search and voice keys, its accessibility
 * service, enabling that service in secure settings, trimming Coil's memory cache, the startup
 * signature warning and the generated resource ids. Each test starts MainActivity or the service
 * under Robolectric and reads back recorded intents, settings, toasts or cache state rather than
 * the screen.
 */
package com.zalrito.protvlauncher

import android.content.ComponentCallbacks2
import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.provider.Settings
import android.view.KeyEvent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import coil.Coil
import coil.memory.MemoryCache
import com.zalrito.protvlauncher.services.VoiceButtonService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class SystemTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The package that the search keys and the voice service start.
     */
    private val katniss = "com.google.android.katniss"

    // Keeps the launcher's compositions inside this test.
    @get:Rule val rule = createEmptyComposeRule()

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun theSearchKeysOpenTheSearchActivityElseTheSearchAppsLaunchIntent() {
        // Makes startActivity fail for intents that no registered activity resolves, so the
        // launcher has to take its fallback while the search activity is missing.
        shadowOf(context as android.app.Application).checkActivities(true)
        installApp(context, katniss, "Google", leanback = false, launcher = true)
        val activity = start()
        activity.press(KeyEvent.KEYCODE_VOICE_ASSIST)
        // Only the app's launcher activity exists so far, so the voice key falls back to the app's
        // launch intent.
        assertEquals("$katniss.MainActivity", shadowOf(activity).nextStartedActivity.component?.className)
        // Once the search activity is registered, the search key starts it.
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(katniss, "$katniss.search.SearchActivity"))
        activity.press(KeyEvent.KEYCODE_SEARCH)
        assertEquals("$katniss.search.SearchActivity", shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun theServiceConsumesAVoiceKeysDownAndUpWithOneLaunchAndPassesOtherKeys() {
        val service = Robolectric.buildService(VoiceButtonService::class.java).create().get()
        val app = shadowOf(context as android.app.Application)
        // Android calls the protected onKeyEvent from its accessibility connection.
        val key = { action: Int, code: Int ->
            ReflectionHelpers.callInstanceMethod<Boolean>(service, "onKeyEvent", ClassParameter.from(KeyEvent::class.java, KeyEvent(action, code)))
        }
        // Key 231 is consumed on both down and up, yet only one activity is started: the second
        // read returns null.
        assertTrue(key(KeyEvent.ACTION_DOWN, 231))
        assertTrue(key(KeyEvent.ACTION_UP, 231))
        assertEquals("$katniss.search.SearchActivity", app.nextStartedActivity.component?.className)
        assertNull(app.nextStartedActivity)
        // Any other key returns false, which leaves the event to the system, and starts nothing.
        assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP))
        assertNull(app.nextStartedActivity)
    }

    @Test
    fun onCreateEnablesTheServiceOnceAfterThoseAlreadyEnabled() {
        val key = Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        Settings.Secure.putString(context.contentResolver, key, "other.app/other.app.Service")
        // Two starts must add the service only once, after the existing entry with a colon between
        // them, and must switch accessibility on.
        start()
        start()
        val service = "com.zalrito.protvlauncher/com.zalrito.protvlauncher.services.VoiceButtonService"
        assertEquals("other.app/other.app.Service:$service", Settings.Secure.getString(context.contentResolver, key))
        assertEquals("1", Settings.Secure.getString(context.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED))
    }

    @Test
    fun aTrimOnceTheUiIsHiddenEmptiesCoilsMemoryCache() {
        val activity = start()
        val cache = Coil.imageLoader(activity).memoryCache!!
        cache[MemoryCache.Key("tile")] = MemoryCache.Value(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        // A running-low trim leaves the cache as it is; only the UI-hidden level empties it.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        assertEquals(1, cache.keys.size)
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        assertEquals(0, cache.size)
    }

    @Test
    fun theSignatureWarningShowsAndTheLauncherRunsOn() {
        val activity = start()
        // The warning is only a toast, and the activity is not finishing afterwards.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Bảo mật: Chữ ký không khớp!"))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun theCheckedInIdsAreTheResourceApksIds() {
        // Every field of each nested R class must equal the id the resource table resolves by that
        // name and type, as in R.string.x against getIdentifier("x", "string", package).
        // file_paths is left out.
        for (type in R::class.java.declaredClasses) {
            for (field in type.declaredFields.filter { it.name != "file_paths" }) {
                assertEquals(field.name, field.getInt(null), context.resources.getIdentifier(field.name, type.simpleName, context.packageName))
            }
        }
    }
}
