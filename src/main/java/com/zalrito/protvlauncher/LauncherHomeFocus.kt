/*
 * Requests focus for a pinned tile when it enters move mode. LauncherHomeItemsContent builds one
 * for each isMoving change.
 */
package com.zalrito.protvlauncher

import androidx.compose.ui.focus.FocusRequester

internal class LauncherHomeFocus(
    private val isMoving: Boolean,
    private val focusRequester: FocusRequester,
) {
    fun requestFocusIfMoving() {
        // Leaving move mode requests no focus.
        if (isMoving) focusRequester.requestFocus()
    }
}
