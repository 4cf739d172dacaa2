/*
 * Exercises the launcher's settings screen: the auto-launch choices and the language choice. Each
 * auto-launch test picks an option through the UI and reads the stored preferences. It then starts
 * MainActivity again, as a fresh process would, and moves the main looper's clock to see what
 * opens on its own. Language tests check both the value saved through LanguageManager and the JVM
 * default locale. The default locale is restored afterwards because it outlives a single test.
 */
package com.zalrito.protvlauncher

import android.content.Context
import android.content.Intent
import android.media.tv.TvContract
import android.os.Looper
import android.view.KeyEvent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs = context.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)

    // MainActivity as it is created in a new process, whose auto-launch hasn't run yet.
    private fun newStart(): MainActivity {
        // The flag is static, so it survives between activities in one JVM. It is reset so that
        // each start auto-launches as the first start of a new process does.
        ReflectionHelpers.setStaticField(MainActivity::class.java, "hasAutoLaunched", false)
        // The previous activity is torn down first, so only the new one is alive when the looper's
        // clock moves.
        previous?.pause()?.stop()?.destroy()
        previous = Robolectric.buildActivity(MainActivity::class.java).setup()
        rule.waitForIdle()
        return previous!!.get()
    }
    /**
     * Holds the last activity that newStart built; it is null until the first start.
     */
    private var previous: ActivityController<MainActivity>? = null

    private fun choose(choice: String) {
        val activity = newStart()
        rule.click(activity, "Cài đặt")
        // The choice may lie below the visible part of the list, so the scrollable node is
        // scrolled to it before the click.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(choice))
        rule.click(activity, choice)
    }

    // What the next start opens by itself: nothing before 3 s, then this.
    private fun autoLaunched(): Intent? {
        val activity = newStart()
        // Idles 2900 ms, then 200 ms more. The first check proves nothing opened before 3 s, and
        // the second returns whatever opened by 3100 ms, or null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        assertNull(shadowOf(activity).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun anAppChosenForAutoLaunchOpensThreeSecondsAfterAStartAndOnScreenOn() {
        installApp(context, "com.example.tv", "Phim", leanback = true, launcher = true)
        choose("Phim")
        assertEquals("APP", prefs.getString("auto_launch_action", null))
        assertEquals("com.example.tv", prefs.getString("auto_launch_package", null))
        val started = autoLaunched()!!
        assertEquals("com.example.tv", started.component?.packageName)
        assertTrue(started.hasCategory(Intent.CATEGORY_LEANBACK_LAUNCHER))

        val activity = newStart()
        rule.click(activity, "Cài đặt")
        // The settings screen shows the stored choice by its app label.
        rule.onNodeWithText("Tự động mở khi bật TV: Phim").assertIsDisplayed()
        // This start's own auto-launch fires within these 4 s. Reading the recorded intent
        // discards it, so the next read sees only the launch that follows screen-on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        shadowOf(activity).nextStartedActivity
        // Screen-on makes the launcher open the chosen app again within the next 3 s of idling.
        activity.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals("com.example.tv", shadowOf(activity).nextStartedActivity.component?.packageName)
    }

    @Test
    fun hdmiOpensThatInputAndNoneOpensNothing() {
        installTvInputs()
        choose("HDMI 2")
        assertEquals("HDMI2", prefs.getString("auto_launch_action", null))
        // An HDMI choice stores its own action name and an empty package.
        assertEquals("", prefs.getString("auto_launch_package", null))
        assertEquals(TvContract.buildChannelUriForPassthroughInput("hdmi2"), autoLaunched()!!.data)
        choose("Không")
        assertEquals("NONE", prefs.getString("auto_launch_action", null))
        // With NONE stored, nothing is opened even after 3100 ms.
        assertNull(autoLaunched())
    }

    @Test
    fun aChosenLanguageIsStoredAppliedAndMarkedAndBackReturns() {
        val activity = newStart()
        rule.click(activity, "Cài đặt")
        rule.click(activity, "Ngôn ngữ")
        rule.click(activity, "中文")
        assertEquals("zh", LanguageManager.getSavedLanguage(context))
        assertEquals("zh", Locale.getDefault().language)
        rule.click(activity, "Ngôn ngữ")
        // Only the card of the language in use carries the in-use mark.
        rule.onNode(focusableWith("中文") and hasAnyDescendant(hasText("✓ Đang dùng"))).assertIsDisplayed()
        activity.press(KeyEvent.KEYCODE_BACK)
        rule.waitForIdle()
        rule.onNodeWithText("Cài đặt").assertIsDisplayed()
    }

    @Test
    fun theFirstStartTakesTheSystemLanguageWhenSupportedElseEnglishAndASavedChoiceStays() {
        val system = Locale.getDefault()
        try {
            for ((language, expected) in listOf("vi" to "vi", "fr" to "en")) {
                // Preferences are cleared on each pass so that init sees a first start with
                // nothing saved. vi is supported and kept; fr is not, so en is saved.
                prefs.edit().clear().commit()
                Locale.setDefault(Locale(language))
                LanguageManager.init(context)
                assertEquals(expected, LanguageManager.getSavedLanguage(context))
            }
            LanguageManager.setLanguage(context, "zh")
            Locale.setDefault(Locale.FRENCH)
            // A saved choice outranks the system locale and is also applied to the JVM default.
            LanguageManager.init(context)
            assertEquals("zh", LanguageManager.getSavedLanguage(context))
            assertEquals("zh", Locale.getDefault().language)
        } finally {
            // Locale.setDefault is JVM-wide, so the system default must be put back for later
            // tests.
            Locale.setDefault(system)
        }
    }
}
