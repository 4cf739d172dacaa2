/*
 * Shows the launcher's settings page and writes its choices to launcher_prefs. SettingsScreen
 * reads the stored auto-launch action and package once per visit and builds a choice row from four
 * fixed entries plus the apps loadAutoLaunchApps returns, marking the stored choice. Picking a
 * choice saves it and updates the local state. SettingsCard is the focusable card used both for
 * the language entry and for each choice, and it activates on OK release.
 */
package com.zalrito.protvlauncher

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The launcher's settings: the language, and what opens by itself when the TV starts or its screen
 * comes on (launcher_prefs auto_launch_action and auto_launch_package, read by MainActivity).
 */
@Composable
fun SettingsScreen(packagesVersion: Int, onOpenLanguage: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE) }
    // Stored values are read only when the screen is composed. A missing key falls back to NONE
    // with no package, which matches the first choice.
    var action by remember { mutableStateOf(prefs.getString("auto_launch_action", "NONE") ?: "NONE") }
    var pkg by remember { mutableStateOf(prefs.getString("auto_launch_package", "") ?: "") }
    var apps by remember { mutableStateOf(emptyList<LauncherTile>()) }
    // Reloaded on each package broadcast. Until loading finishes, only the four fixed choices
    // exist.
    LaunchedEffect(packagesVersion) { apps = loadAutoLaunchApps(context) }
    // (label, action, package) for each choice.
    val choices = listOf(Triple("Không", "NONE", ""), Triple("HDMI 1", "HDMI1", ""), Triple("HDMI 2", "HDMI2", ""), Triple("HDMI 3", "HDMI3", "")) +
        apps.map { Triple(it.title, "APP", it.packageName) }
    // Read on each composition, so after the picker returns, the freshly composed screen shows the
    // current language.
    val language = LanguageManager.getCurrentLanguage(context)

    Column(Modifier.fillMaxSize().padding(horizontal = 72.dp, vertical = 48.dp)) {
        Text("Cài đặt", color = Palette.TextPrimary, fontSize = 32.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(24.dp))
        // Shows the language's display name, or the raw code when SUPPORTED_LANGUAGES has no entry
        // for it.
        SettingsCard(
            "Ngôn ngữ",
            LanguageManager.SUPPORTED_LANGUAGES.find { it.code == language }?.displayName ?: language,
            selected = false,
            onSelect = onOpenLanguage
        )
        Spacer(Modifier.height(32.dp))
        // The label is found by matching both action and package. With no match, such as a saved
        // app that is uninstalled or not loaded yet, the raw package name shows instead.
        Text(
            "Tự động mở khi bật TV: " + (choices.find { it.second == action && it.third == pkg }?.first ?: pkg),
            color = Palette.TextPrimary,
            fontSize = 20.sp
        )
        Spacer(Modifier.height(12.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(16.dp), contentPadding = PaddingValues(4.dp)) {
            // Choices are matched by value, not by position, so the selected mark survives the app
            // list reloading in a new order.
            items(choices) { (label, choiceAction, choicePkg) ->
                SettingsCard(label, null, selected = action == choiceAction && pkg == choicePkg) {
                    // Written with apply(), which returns before the file is written. The state
                    // updates below make the new choice show as selected at once.
                    prefs.edit()
                        .putString("auto_launch_action", choiceAction)
                        .putString("auto_launch_package", choicePkg)
                        .apply()
                    action = choiceAction
                    pkg = choicePkg
                }
            }
        }
    }
}

@Composable
private fun SettingsCard(title: String, value: String?, selected: Boolean, onSelect: () -> Unit) {
    var isFocused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(14.dp)
    // Selected takes priority over focused for the background, so a selected card stays blue under
    // focus and only its border shows the focus.
    Column(
        modifier = Modifier
            .width(200.dp)
            .background(if (selected) Color(0xFF1565C0) else if (isFocused) Color(0xFF2A2D35) else Palette.Card, shape)
            .border(if (isFocused) 2.dp else 1.dp, if (isFocused) Palette.FocusBorder else Palette.Border, shape)
            .onFocusChanged { isFocused = it.isFocused }
            .focusable()
            .onKeyEvent { ev ->
                if (ev.type == KeyEventType.KeyUp && (ev.key == Key.Enter || ev.key == Key.DirectionCenter)) {
                    // Fires only on KeyUp, so one press selects once even if the key repeats.
                    onSelect()
                    true
                } else false
            }
            .padding(horizontal = 20.dp, vertical = 14.dp)
    ) {
        Text(title, color = Palette.TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        value?.let { Text(it, color = Palette.TextSecondary, fontSize = 14.sp) }
        // The value line and the in-use mark are both optional, and a card may show neither;
        // choice cards pass null for the value.
        if (selected) Text("✓ Đang dùng", color = Color(0xFF90CAF9), fontSize = 12.sp)
    }
}
