/*
 * Ignores accessibility events and instead intercepts hardware key presses, turning the voice
 * assist, assist, search, function and bookmark keys into a voice search launch through AppUtils.
 */
package com.zalrito.protvlauncher.services

import android.accessibilityservice.AccessibilityService
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent

import com.zalrito.protvlauncher.AppUtils

class VoiceButtonService : AccessibilityService() {



    override fun onAccessibilityEvent(event: AccessibilityEvent) {}

    override fun onInterrupt() {}

    override fun onKeyEvent(event: KeyEvent): Boolean {
        val keyCode = event.keyCode
        val action = event.action

        // KEYCODE_VOICE_ASSIST = 231 (nút giọng nói trực tiếp)
        // KEYCODE_SEARCH = 84
        // KEYCODE_ASSIST = 219
        // KEYCODE_FUNCTION = 119
        // KEYCODE_BOOKMARK = 174

        return when (keyCode) {
            KeyEvent.KEYCODE_VOICE_ASSIST,
            KeyEvent.KEYCODE_ASSIST,
            KeyEvent.KEYCODE_SEARCH,
            KeyEvent.KEYCODE_FUNCTION,
            KeyEvent.KEYCODE_BOOKMARK
            -> {
                // The search starts only on ACTION_DOWN, so the matching ACTION_UP does not launch
                // it a second time. Both halves of the press are still consumed, so the system
                // never handles either one.
                if (action == KeyEvent.ACTION_DOWN) {
                    AppUtils.launchVoiceSearch(this)
                }
                true  // consume event -> không để hệ thống xử lý tiếp
            }
            else -> false
        }
    }
}
