/*
 * Holds a card's menu flag and sets it after a 500 ms hold. LauncherCard keeps the Job and cancels
 * it on release.
 */
package com.zalrito.protvlauncher

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal class LauncherCardLongPress(
    private val showMenu: MutableState<Boolean>,
) {
    // Shows the menu after a 500 ms delay.
    suspend fun showMenuAfterDelay() {
        // If the coroutine is cancelled during the delay, the menu stays hidden.
        delay(500)
        showMenu.value = true
    }
}
