/*
 * Runs the launcher interactively. main runs LauncherSession through JUnit so Robolectric can host
 * MainActivity, and the session's one test reads commands from standard input. It turns them into
 * remote key presses, intents, screenshots and installs. Every command is followed by half a
 * second of settling, a printed line for each activity the launcher started meanwhile, and an "ok"
 * line, so a driving script can wait for "ok" before sending the next command. Time moves only
 * through settle, which advances the main looper and real time together and draws the window
 * regularly.
 */
package com.zalrito.protvlauncher

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

/**
 * The start: runs MainActivity under Robolectric, the launcher's host here, and drives it like a TV
 * remote from standard input (see the README). Not a test: surefire doesn't pick this name up.
 */
fun main() {
    // JUnitCore supplies the Robolectric runner. The exit code is 0 only when the session finished
    // without failure.
    val result = JUnitCore.runClasses(LauncherSession::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LauncherSession {
    /**
     * Maps command words to remote key codes. Each key is sent as a down and then an up, with 50
     * ms of settling after each.
     */
    private val keys = mapOf(
        "left" to KeyEvent.KEYCODE_DPAD_LEFT, "right" to KeyEvent.KEYCODE_DPAD_RIGHT,
        "up" to KeyEvent.KEYCODE_DPAD_UP, "down" to KeyEvent.KEYCODE_DPAD_DOWN,
        "center" to KeyEvent.KEYCODE_DPAD_CENTER, "back" to KeyEvent.KEYCODE_BACK,
    )

    @Test
    fun run() {
        WeatherStubServer.startForSession()
        installTvInputs()
        // A TV isn't in touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        var controller = launch()
        println("Ready: left, right, up, down, center, back, home, hold, shot FILE, wait MS, install PKG LABEL, restart, quit")
        // readLine returns null at the end of input, which ends the sequence and with it the
        // session.
        for (line in generateSequence { readLine() }) {
            val activity = controller.get()
            // Text after # is a comment. A blank or comment-only line splits to one empty word and
            // matches the empty case.
            val words = line.substringBefore("#").trim().split(Regex("\\s+"))
            when (words[0]) {
                in keys -> { key(activity, keys.getValue(words[0]), KeyEvent.ACTION_DOWN); key(activity, keys.getValue(words[0]), KeyEvent.ACTION_UP) }
                "hold" -> {
                    key(activity, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_DOWN)
                    // Keeps OK down for 700 ms before the up, longer than the 600 ms the card menu
                    // tests hold for.
                    settle(700)
                    key(activity, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_UP)
                }
                "home" -> controller.newIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
                "shot" -> {
                    val bitmap = draw(activity)
                    // The parent folders are created first, so a path into a new folder works. The
                    // PNG is written at full quality.
                    File(words[1]).apply { absoluteFile.parentFile.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                "wait" -> settle(words[1].toLong())
                "install" -> {
                    // Without a label the package name doubles as the label; for example, "install
                    // com.x" shows com.x.
                    installApp(activity, words[1], words.drop(2).joinToString(" ").ifEmpty { words[1] })
                    activity.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:${words[1]}")))
                }
                // As after a restart of the launcher's process: its saved settings stay.
                "restart" -> {
                    controller.pause().stop().destroy()
                    // The flag is reset after the old activity is destroyed, so the new one
                    // auto-launches as in a fresh process.
                    ReflectionHelpers.setStaticField(MainActivity::class.java, "hasAutoLaunched", false)
                    controller = launch()
                }
                "quit" -> return
                "" -> {}
                else -> { println("? $line"); continue }
            }
            settle(500)
            // Each read removes one recorded intent, so reading until null prints every intent
            // once.
            generateSequence { shadowOf(controller.get()).nextStartedActivity }.forEach { println("started: $it") }
            println("ok")
        }
    }

    /**
     * The activity that settle draws. launch replaces it, so after a restart the new activity is
     * drawn.
     */
    private var screen: MainActivity? = null

    private fun launch(): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        screen = controller.get()
        settle(500)
        return controller
    }

    private fun draw(activity: MainActivity): Bitmap {
        // Draws the decor view into a bitmap of the same size. Native graphics mode makes the
        // pixels real rather than blank.
        val view = activity.window.decorView
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    private fun key(activity: MainActivity, code: Int, action: Int) {
        activity.press(code, action)
        settle(50)
    }

    // Lets the launcher run for ms: the looper's clock and real time (coroutine delays) move together,
    // and the window is drawn about each 50 ms, as a screen would (Compose lays out as it draws).
    private fun settle(ms: Long) {
        // Works in steps of 16 ms, with at least one step. 500 ms is 31 steps (496 ms) and 50 ms
        // is 3 steps. Drawing on every third step gives about one frame each 48 ms.
        repeat((ms / 16).toInt().coerceAtLeast(1)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            if (it % 3 == 0) screen?.let(::draw)
            Thread.sleep(16)
        }
    }
}
