/*
 * Drives the launcher's long-press card menu with remote keys under Robolectric. Each test
 * installs three leanback apps, writes the pinned list to shared preferences before MainActivity
 * is built, then holds OK on a tile and steps through the menu. Results are checked in two places:
 * the saved pinned list, read back through loadPinnedPkgNames, and the on-screen row order,
 * measured from node positions. A change that updates only the row or only the preferences
 * therefore fails. Where a hold or a moving tile should swallow OK, the tests also check that no
 * launch intent was recorded.
 */
package com.zalrito.protvlauncher

import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.requestFocus
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CardMenuTest {
    /**
     * The rule starts no activity itself. It only finds the compositions that MainActivity sets up
     * when Robolectric builds it.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs = context.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
    private lateinit var activity: MainActivity

    /**
     * Each package name is the lowercased label under com.example, so pinning "beta" stores
     * com.example.beta. The preference is committed before the activity is built, so the first
     * composition already reads it.
     */
    private fun start(vararg pinned: String) {
        listOf("Alpha", "beta", "Gamma").forEach { installApp(context, "com.example.${it.lowercase()}", it) }
        prefs.edit().putString("pinned_apps_list", pinned.joinToString(",") { "com.example.$it" }).commit()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        rule.waitForIdle()
    }

    private fun press(vararg codes: Int) = codes.forEach { activity.press(it); rule.waitForIdle() }

    /**
     * Sends down, moves the compose test clock 600 ms, then sends up, all on the focused tile. The
     * time between the two events is what separates this from a click: the first test shows that
     * no launch follows a hold.
     */
    private fun hold(title: String) {
        rule.onNode(focusableWith(title)).requestFocus()
        activity.press(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_DOWN)
        rule.mainClock.advanceTimeBy(600)
        activity.press(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_UP)
        rule.waitForIdle()
    }

    /**
     * Strips the shared prefix so assertions compare short names, in stored order.
     */
    private fun saved() = loadPinnedPkgNames(prefs).map { it.removePrefix("com.example.") }

    /**
     * Keeps only titles that have a focusable card and sorts them by x, which gives the
     * left-to-right row order. A title that isn't on screen simply drops out, so a removed tile
     * shortens the list.
     */
    private fun rowOrder() = listOf("Alpha", "beta", "Gamma")
        .filter { rule.onAllNodes(focusableWith(it)).fetchSemanticsNodes().isNotEmpty() }
        .sortedBy { rule.onNode(focusableWith(it)).fetchSemanticsNode().positionInRoot.x }

    @Test
    fun aHoldOpensTheMenuWithoutAClickAndBackClosesIt() {
        start("alpha")
        hold("Alpha")
        rule.onNodeWithText("Di chuyển").assertIsDisplayed()
        rule.onNodeWithText("Gỡ khỏi màn hình chính").assertIsDisplayed()
        assertNull(shadowOf(activity).nextStartedActivity)
        press(KeyEvent.KEYCODE_BACK)
        rule.onNodeWithText("Di chuyển").assertDoesNotExist()
        rule.onNodeWithText("Alpha").assertIsDisplayed()
    }

    @Test
    fun removeTakesTheAppOffTheRowAndTheSavedList() {
        start("alpha", "beta")
        hold("Alpha")
        // The menu opens with focus on its first entry, so down then OK picks the second entry,
        // the one that removes the tile.
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(listOf("beta"), saved())
        assertEquals(listOf("beta"), rowOrder())
    }

    @Test
    fun moveGoesLeftAndRightUpToTheEndsAndConfirmOrCancelEndsIt() {
        start("alpha", "beta", "gamma")
        hold("beta")
        // OK on the first entry starts moving beta, and right swaps it with gamma.
        press(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(listOf("alpha", "gamma", "beta"), saved())
        // beta is already last, so a further right leaves the order unchanged.
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(listOf("alpha", "gamma", "beta"), saved())
        // A click on another tile while one moves does nothing.
        rule.onNode(focusableWith("Alpha")).requestFocus()
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertNull(shadowOf(activity).nextStartedActivity)
        rule.onNode(focusableWith("beta")).requestFocus()
        // beta starts at index 2. Two lefts bring it to 0, the third hits the start and does
        // nothing, and OK confirms the move.
        press(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(listOf("beta", "alpha", "gamma"), saved())
        assertEquals(listOf("beta", "Alpha", "Gamma"), rowOrder())
        // Confirmed: left moves the focus, not the tile, and OK opens the app.
        press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("com.example.alpha", shadowOf(activity).nextStartedActivity.component?.packageName)
        hold("Gamma")
        // Moves Gamma one place left, then back ends the move. Back keeps the new place, so the
        // left that follows moves only the focus.
        press(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(listOf("beta", "gamma", "alpha"), saved())
        assertEquals(listOf("beta", "Gamma", "Alpha"), rowOrder())
    }

    @Test
    fun theGridPinsAndUnpinsAndLaunchesTheLeanbackIntentFirst() {
        // Nothing is pinned. The two extra apps are installed after the activity has started and
        // still show in the grid once it is opened.
        start()
        installApp(context, "com.example.phone", "Phone app", leanback = false, launcher = true)
        installApp(context, "com.example.both", "Both", leanback = true, launcher = true)
        rule.onNode(focusableWith("Tất cả ứng dụng")).requestFocus()
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        // In the grid the first menu entry pins the app. A second hold on the same app then offers
        // unpinning on that same first entry.
        hold("beta")
        rule.onNodeWithText("Ghim lên màn hình chính").assertIsDisplayed()
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(listOf("beta"), saved())
        hold("beta")
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(listOf<String>(), saved())
        hold("Gamma")
        // Back leaves the grid, so rowOrder measures the home row, where only the newly pinned
        // Gamma shows.
        press(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_BACK)
        assertEquals(listOf("Gamma"), rowOrder())

        rule.onNode(focusableWith("Tất cả ứng dụng")).requestFocus()
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        rule.onNode(focusableWith("Both")).requestFocus()
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        // Both has a leanback filter and a launcher filter, and the leanback intent is the one
        // chosen.
        assertTrue(shadowOf(activity).nextStartedActivity.hasCategory(Intent.CATEGORY_LEANBACK_LAUNCHER))
        rule.onNode(focusableWith("Phone app")).requestFocus()
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        val phone = shadowOf(activity).nextStartedActivity
        assertEquals("com.example.phone", phone.component?.packageName)
        // Phone app has only a launcher filter, so its launcher intent is used, and the app still
        // appears in the grid.
        assertTrue(phone.hasCategory(Intent.CATEGORY_LAUNCHER))
    }

    @Test
    fun theGridLeavesThisLauncherOutAndIsSortedByLabel() {
        start()
        // The sort ignores case: by code point "beta" would come after "Gamma", but here it sits
        // between Alpha and Gamma. The list also holds only the three installed apps.
        val titles = runBlocking { loadAllApps(context) }.map { it.title }
        assertEquals(listOf("Alpha", "beta", "Gamma"), titles)
    }
}
