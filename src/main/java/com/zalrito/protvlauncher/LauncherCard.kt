/*
 * Draws one launcher tile and turns remote keys into clicks, long-press menus and move steps. Each
 * card keeps its own focus, press and menu state. An OK KeyDown marks the press and, when menuMode
 * allows a menu, starts a 500 ms LauncherCardLongPress job. The OK KeyUp then either cancels that
 * job and clicks or, once the menu is up, is swallowed by the preview handler. While isMyApps is
 * set, the keys it handles go to onAction as move commands instead.
 */
package com.zalrito.protvlauncher

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * A focusable tile. OK pressed and released clicks it (onLaunch in the all-apps grid, onMenuAction
 * elsewhere); held for 500 ms it opens the card's menu instead. While isMyApps, the tile is being
 * moved: left and right move it, OK confirms and Back cancels.
 */
@Composable
fun LauncherCard(
    tile: LauncherTile,
    modifier: Modifier = Modifier,
    tileWidth: Dp = 200.dp,
    width: Dp = tileWidth,
    height: Dp = width * 0.75f,
    iconSize: Dp = height * 0.45f,
    scale: Float = 1f,
    containerColor: Color? = null,
    borderColor: Color? = null,
    isMyApps: Boolean = false,
    isPinned: Boolean = false,
    menuMode: MenuMode = MenuMode.NONE,
    onAction: (String) -> Unit = {},
    onLaunch: () -> Unit = {},
    onMenuAction: () -> Unit = {},
) {
    var isFocused by remember { mutableStateOf(false) }
    val showMenu = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The pending hold timer for the current press. KeyUp cancels it, so a release under 500 ms
    // shows no menu.
    var holdJob by remember { mutableStateOf<Job?>(null) }
    // Set by an OK press that began on this card, so a release left over from elsewhere is no click.
    var pressed by remember { mutableStateOf(false) }
    // Focus grows the card to 1.08 times its size, multiplied by the caller's scale. For example,
    // a scale of 1.2 gives about 1.3 when focused.
    val focusScale by animateFloatAsState(if (isFocused) 1.08f else 1f, label = "cardScale")
    val shape = RoundedCornerShape(12.dp)
    val isOk = { k: Key -> k == Key.DirectionCenter || k == Key.Enter }

    // With the defaults a card is 200 by 150 dp with a 67.5 dp icon, since height is 0.75 of width
    // and the icon is 0.45 of height.
    Box(
        modifier = modifier
            .scale(focusScale * scale)
            .size(width, height)
            .clip(shape)
            .background(containerColor ?: tile.accent, shape)
            .border(if (isFocused) 3.dp else 1.dp, if (isFocused) Palette.FocusBorder else borderColor ?: Palette.Border, shape)
            .onFocusChanged {
                isFocused = it.isFocused
                // hasFocus also counts focused descendants, so the menu closes only when focus
                // leaves the card and everything inside it.
                if (!it.hasFocus) showMenu.value = false
            }
            .focusable()
            // The release that ends a hold belongs to the card, not to the menu that the hold opened.
            .onPreviewKeyEvent { ev ->
                if (ev.type == KeyEventType.KeyUp && isOk(ev.key) && pressed && showMenu.value) { pressed = false; true } else false
            }
            .onKeyEvent { ev ->
                val down = ev.type == KeyEventType.KeyDown
                when {
                    // In move mode, Left, Right, Back and OK are consumed on both KeyDown and
                    // KeyUp but act only on KeyDown. A held Left therefore repeats move_left with
                    // each key repeat.
                    isMyApps -> when (ev.key) {
                        Key.DirectionLeft -> { if (down) onAction("move_left"); true }
                        Key.DirectionRight -> { if (down) onAction("move_right"); true }
                        Key.Back -> { if (down) onAction("cancel_move"); true }
                        else -> if (isOk(ev.key)) { if (down) onAction("confirm_move"); true } else false
                    }
                    // Outside move mode only OK is handled. Other keys return false and are left
                    // to focus navigation.
                    !isOk(ev.key) -> false
                    down -> {
                        // Key repeats while OK is held are consumed without restarting the press
                        // or the timer.
                        if (ev.nativeKeyEvent.repeatCount == 0) {
                            pressed = true
                            if (menuMode != MenuMode.NONE) {
                                // A new LauncherCardLongPress is made for each press and writes
                                // the shared showMenu. With MenuMode.NONE no timer starts, so a
                                // hold acts as a click on release.
                                holdJob = scope.launch { LauncherCardLongPress(showMenu).showMenuAfterDelay() }
                            }
                        }
                        true
                    }
                    else -> {
                        holdJob?.cancel()
                        // Example: a release 300 ms after the press cancels the timer while the
                        // menu is still hidden, then clicks. A release after 600 ms finds the menu
                        // up and has already been taken by the preview handler.
                        if (pressed && !showMenu.value) {
                            if (menuMode == MenuMode.ALL_APPS) onLaunch() else onMenuAction()
                        }
                        // Cleared on every release, so the next KeyUp counts only after a fresh
                        // KeyDown on this card.
                        pressed = false
                        true
                    }
                }
            }
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(8.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The banner comes first, then the icon, then the text glyph sized at 0.6 of iconSize
            // (24 sp for a 40 dp icon). The banner takes the height left over by the title.
            when {
                tile.bannerDrawable != null -> AsyncImage(
                    model = tile.bannerDrawable, contentDescription = tile.title,
                    contentScale = ContentScale.Crop, modifier = Modifier.weight(1f).clip(RoundedCornerShape(8.dp))
                )
                tile.iconDrawable != null -> AsyncImage(model = tile.iconDrawable, contentDescription = tile.title, modifier = Modifier.size(iconSize))
                else -> Text(text = tile.icon, color = Palette.TextPrimary, fontSize = (iconSize.value * 0.6f).sp)
            }
            Text(
                text = tile.title,
                color = Palette.TextPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 4.dp)
            )
        }
        if (showMenu.value) {
            // The menu's dismiss lambda only hides it; its actions go straight to onAction.
            CardContextMenu(menuMode, isPinned, onAction) { showMenu.value = false }
        }
    }
}
