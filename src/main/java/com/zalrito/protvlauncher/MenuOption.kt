/*
 * Draws a card's context menu as a column of text entries, and the menu mode decides which entries
 * appear. Each entry pairs a label with a callback that sends an action string (start_move, remove
 * or toggle_pin) to the caller. A click first calls onDismiss and then runs the entry's callback.
 * When the menu enters composition, focus goes to its first entry, and focus cannot leave the
 * column until the menu closes.
 */
package com.zalrito.protvlauncher

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One menu entry. A danger entry draws its label in red while unfocused.
 */
private data class MenuOption(val label: String, val danger: Boolean = false, val onSelect: () -> Unit)

/**
 * The long-press menu of a card, drawn over it. Choosing an entry closes the menu and passes the
 * entry's action to onAction; Back closes it.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun CardContextMenu(menuMode: MenuMode, isPinned: Boolean, onAction: (String) -> Unit, onDismiss: () -> Unit) {
    /**
     * HOME offers a move entry and a danger-styled removal entry, while ALL_APPS offers a single
     * pin toggle whose label follows isPinned. NONE builds no entries.
     */
    val options = when (menuMode) {
        MenuMode.HOME -> listOf(
            MenuOption("Di chuyển") { onAction("start_move") },
            MenuOption("Gỡ khỏi màn hình chính", danger = true) { onAction("remove") },
        )
        MenuMode.ALL_APPS -> listOf(
            MenuOption(if (isPinned) "Bỏ ghim khỏi màn hình chính" else "Ghim lên màn hình chính") { onAction("toggle_pin") },
        )
        MenuMode.NONE -> emptyList()
    }
    /**
     * remember keeps the same requester across recompositions. The effect keyed on Unit runs once
     * each time the menu enters composition, moving focus to the first entry so D-pad input starts
     * inside the menu.
     */
    val firstOption = remember { FocusRequester() }
    LaunchedEffect(Unit) { firstOption.requestFocus() }
    /**
     * The background comes before the padding in the modifier chain, so the translucent fill
     * covers the whole menu, including its 6 dp inner margin.
     */
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        modifier = Modifier
            .fillMaxSize()
            .background(Palette.Background.copy(alpha = 0.9f), RoundedCornerShape(12.dp))
            .onKeyEvent(CardContextMenuBackHandler(onDismiss))
            // Focus stays in the menu until it closes, so Back reaches its key handler.
            .focusProperties { exit = { FocusRequester.Cancel } }
            .focusGroup()
            .padding(6.dp)
    ) {
        // Each entry keeps its own focused flag, remembered by its position in the list, and that
        // flag drives both its text colour and its fill.
        options.forEachIndexed { i, option ->
            var focused by remember { mutableStateOf(false) }
            Text(
                text = option.label,
                color = when {
                    // A focused entry shows dark Background text on the white Focus fill.
                    // Otherwise a danger entry uses red, and every other entry uses TextPrimary,
                    // on a CardAlt fill.
                    focused -> Palette.Background
                    option.danger -> Color(0xFFFF5252)
                    else -> Palette.TextPrimary
                },
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (i == 0) Modifier.focusRequester(firstOption) else Modifier)
                    .onFocusChanged { focused = it.isFocused }
                    .background(if (focused) Palette.Focus else Palette.CardAlt, RoundedCornerShape(8.dp))
                    .clickable { onDismiss(); option.onSelect() }
                    .padding(horizontal = 10.dp, vertical = 6.dp)
            )
        }
    }
}
