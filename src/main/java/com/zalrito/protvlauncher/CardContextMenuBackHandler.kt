/*
 * Dismisses a card's context menu from the remote: an instance is a key-event callback that calls
 * onDismiss when Back is released and reports that event as consumed.
 */
package com.zalrito.protvlauncher

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * As a (KeyEvent) -> Boolean, an instance can be passed straight to any key-event modifier.
 */
internal class CardContextMenuBackHandler(
    private val onDismiss: () -> Unit,
) : (KeyEvent) -> Boolean {
    // Dismisses the menu when the Back key is released.
    override fun invoke(it: KeyEvent): Boolean {
        // Only KeyUp is matched, so the Back KeyDown returns false and still reaches other
        // handlers.
        return if (it.type == KeyEventType.KeyUp && it.key == Key.Back) {
            onDismiss()
            // Returning true consumes the event.
            true
        } else {
            false
        }
    }
}
