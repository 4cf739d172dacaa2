/*
 * Fixed dark colour set for the launcher UI, where white marks focus and text and near-black greys
 * fill cards.
 */
package com.zalrito.protvlauncher

import androidx.compose.ui.graphics.Color

object Palette {
    val Card          = Color(0xFF111111)
    val CardAlt       = Color(0xFF1A1A1A)
    val Focus         = Color(0xFFFFFFFF)
    val FocusBorder   = Color(0xFFFFFFFF)
    val TextPrimary   = Color(0xFFFFFFFF)
    val TextSecondary = Color(0xFF888888)
    val Border        = Color(0xFF222222)
    val Background    = Color(0xFF000000)
}
