/*
 * Checks the home screen and what its tiles and shortcuts start, with MainActivity built under
 * Robolectric after apps and preferences are set. Pinned tiles must follow the stored order and
 * skip packages that aren't installed. Clicks are judged by the intents Robolectric recorded, and
 * screen changes by which labels exist. A package broadcast sent through the context and a HOME
 * intent handed to the activity controller test how the running activity reacts to each.
 */
package com.zalrito.protvlauncher

import android.content.Context
import android.content.Intent
import android.media.tv.TvContract
import android.net.Uri
import android.provider.Settings
import android.view.KeyEvent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import java.util.Calendar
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

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs = context.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
    /**
     * Kept as a field so a test can hand the running activity a new intent.
     */
    private lateinit var controller: ActivityController<MainActivity>

    private fun start(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        rule.waitForIdle()
        return controller.get()
    }

    @Test
    fun homeShowsThePinnedAppsInTheirOrderTheLunarDateAndTheWeatherAndItsVoiceButtonSearches() {
        installApp(context, "com.example.tv", "Phim TV")
        installApp(context, "com.example.music", "Nhạc", leanback = false, launcher = true)
        // The middle entry names no installed package. The row must still show the other two, in
        // stored order.
        prefs.edit().putString("pinned_apps_list", "com.example.music,no.longer.installed,com.example.tv").commit()
        // Read before the stub is pointed at, so the same value can be written to all three
        // weather properties afterwards.
        val closedPort = System.getProperty("weather.forecastUrl")
        WeatherStubServer.pointAt(WeatherStubServer.start("Đà Lạt"))
        val activity = start()
        val music = rule.onNodeWithText("Nhạc").assertIsDisplayed().fetchSemanticsNode().positionInRoot.x
        val tv = rule.onNodeWithText("Phim TV").assertIsDisplayed().fetchSemanticsNode().positionInRoot.x
        assertTrue(music < tv)
        rule.onNodeWithText(LunarUtils.getLunarDateDisplay(Calendar.getInstance())).assertIsDisplayed()
        // The weather loads asynchronously, so this waits up to 10 s for any node whose text
        // contains the stub's city.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Đà Lạt", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // Later tests keep the weather at the closed port: its answer arrives at no set time.
        listOf("weather.ipApiUrl", "weather.ipapiCoUrl", "weather.forecastUrl").forEach { System.setProperty(it, closedPort) }
        rule.click(activity, "Giọng nói")
        // No app of that package is installed. Robolectric records the intent without resolving
        // it, so only the component name is compared.
        assertEquals("com.google.android.katniss.search.SearchActivity", shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun aPinnedTileStartsItsAppsLeanbackIntent() {
        installApp(context, "com.example.tv", "Phim TV", leanback = true, launcher = true)
        prefs.edit().putString("pinned_apps_list", "com.example.tv").commit()
        val activity = start()
        rule.click(activity, "Phim TV")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("com.example.tv", started.component?.packageName)
        assertTrue(started.hasCategory(Intent.CATEGORY_LEANBACK_LAUNCHER))
        // Flags is a bit set: whatever other bits are on, the new-task bit must be among them.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun eachShortcutDoesItsAction() {
        // The HDMI checks below expect input ids hdmi1 to hdmi3, which are the ones
        // installTvInputs registers.
        installTvInputs()
        val activity = start()
        rule.click(activity, "Wi-Fi")
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        rule.click(activity, "Bluetooth")
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        // HDMI n must open a view of the passthrough channel URI for input id "hdmi" plus n; for
        // example, HDMI 2 opens hdmi2.
        for (n in 1..3) {
            rule.click(activity, "HDMI $n")
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(TvContract.buildChannelUriForPassthroughInput("hdmi$n"), started.data)
        }
        rule.click(activity, "Tất cả ứng dụng")
        // The all-apps screen replaces home, so the voice button's label is gone.
        rule.onNodeWithText("Giọng nói").assertDoesNotExist()
        activity.press(KeyEvent.KEYCODE_BACK)
        rule.click(activity, "Cài đặt")
        rule.onNodeWithText("Ngôn ngữ").assertIsDisplayed()
        // Settings is a screen inside the launcher, so no activity is started.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun homeBringsTheHomeScreenBackFromAnotherScreen() {
        val activity = start()
        rule.click(activity, "Cài đặt")
        rule.click(activity, "Ngôn ngữ")
        rule.onNodeWithText("Ngôn ngữ / Language / 语言").assertIsDisplayed()
        // A HOME intent delivered to the running activity must bring home back from the language
        // screen, two levels down.
        controller.newIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
        rule.waitForIdle()
        rule.onNodeWithText("Giọng nói").assertIsDisplayed()
    }

    @Test
    fun aPackageBroadcastShowsAPinnedAppInstalledMeanwhile() {
        prefs.edit().putString("pinned_apps_list", "com.example.new").commit()
        start()
        rule.onNodeWithText("Ứng dụng mới").assertDoesNotExist()
        // The tile stays absent until the package is in the package manager and
        // ACTION_PACKAGE_ADDED has been sent. The pinned name was kept even while nothing
        // installed matched it.
        installApp(context, "com.example.new", "Ứng dụng mới")
        context.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.new")))
        rule.waitForIdle()
        rule.onNodeWithText("Ứng dụng mới").assertIsDisplayed()
    }
}
