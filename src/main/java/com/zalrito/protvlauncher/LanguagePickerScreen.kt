/*
 * Shows a full-screen language picker for a TV launcher, with one focusable card per entry in
 * LanguageManager.SUPPORTED_LANGUAGES. Each time it composes, it reads the current language code
 * and whether the system-locale permission is held. Choosing a card calls
 * LanguageManager.setLanguage and then onBack, so the screen closes straight after a choice. Each
 * LanguageCard keeps its own focus state, which drives its scale and colours. The ADB help panel
 * appears only while the permission is missing.
 */
package com.zalrito.protvlauncher

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * current and canSystem are plain vals, not remembered, so they are read again on every
 * recomposition of this screen.
 */
@Composable
fun LanguagePickerScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val current = LanguageManager.getCurrentLanguage(context)
    val canSystem = LanguageManager.hasSystemLocalePermission(context)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 72.dp, vertical = 48.dp)
            .onKeyEvent { ev ->
                if (ev.type == KeyEventType.KeyUp && ev.key == Key.Back) {
                    onBack()
                    true
                } else false
            },
        contentAlignment = Alignment.TopStart
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                text = "Ngôn ngữ / Language / 语言",
                color = Color.White,
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(8.dp))

            // Status nhắc grant permission nếu chưa
            val subtitle = if (canSystem) {
                "✓ Có thể đổi ngôn ngữ toàn bộ TV"
            } else {
                "Đổi ngôn ngữ bên trong launcher · Đổi toàn TV cần cấp quyền qua ADB"
            }
            Text(
                text = subtitle,
                color = if (canSystem) Color(0xFF4CAF50) else Color(0xFF888888),
                fontSize = 14.sp
            )
            Spacer(Modifier.height(32.dp))

            Row(
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Cards appear in list order. A card is marked when its code string equals
                // current, so if current matches no code, no card is marked.
                LanguageManager.SUPPORTED_LANGUAGES.forEach { lang ->
                    LanguageCard(
                        language = lang,
                        isSelected = current == lang.code,
                        onSelect = {
                            LanguageManager.setLanguage(context, lang.code)
                            onBack()
                        }
                    )
                }
            }

            // The help panel shows only without the permission. Because canSystem is read only
            // when the screen composes, granting the permission takes effect only after the screen
            // is opened again, which the last help line asks the user to do.
            if (!canSystem) {
                Spacer(Modifier.height(24.dp))
                Box(
                    modifier = Modifier
                        .background(Color(0xFF1A1A2E), RoundedCornerShape(12.dp))
                        .padding(20.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(
                            text = "Để đổi ngôn ngữ toàn bộ TV, cấp quyền 1 lần qua ADB:",
                            color = Color(0xFFB0B8C8),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium
                        )
                        Text(
                            text = "adb shell pm grant com.zalrito.protvlauncher android.permission.CHANGE_CONFIGURATION",
                            color = Color(0xFF4A9EDB),
                            fontSize = 13.sp,
                            fontFamily = FontFamily.Monospace
                        )
                        Text(
                            text = "Sau khi cấp quyền, mở lại Settings → Ngôn ngữ và chọn lại.",
                            color = Color(0xFF666666),
                            fontSize = 12.sp
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun LanguageCard(
    language: LanguageManager.Language,
    isSelected: Boolean,
    onSelect: () -> Unit
) {
    // isFocused is written only by onFocusChanged below and starts false, so a card looks
    // unfocused until the focus system reports otherwise.
    var isFocused by remember { mutableStateOf(false) }
    // The scale animates between 1f and 1.05f instead of jumping when focus changes.
    val focusScale by animateFloatAsState(
        targetValue = if (isFocused) 1.05f else 1f,
        label = "langScale"
    )
    val cardShape = RoundedCornerShape(14.dp)
    // Selection outranks focus for colour: a card that is both selected and focused keeps the blue
    // fill and blue border, and only its scale and 2dp border show focus.
    val bg = when {
        isSelected -> Color(0xFF1565C0)
        isFocused -> Color(0xFF2A2D35)
        else -> Color(0xFF111111)
    }
    val border = when {
        isSelected -> Color(0xFF4A90D9)
        isFocused -> Color.White
        else -> Color(0xFF222222)
    }
    // With neither state the border is 1dp; either state, or both, gives 2dp.
    val borderWidth = if (isFocused || isSelected) 2.dp else 1.dp

    // Modifier order matters here. scale comes first, so the background and border grow with the
    // card. onFocusChanged sits before focusable so it sees that node's focus. padding comes last,
    // so only the text is inset inside the 180×90dp box.
    Column(
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .scale(focusScale)
            .width(180.dp)
            .height(90.dp)
            .background(bg, cardShape)
            .border(borderWidth, border, cardShape)
            .onFocusChanged { isFocused = it.isFocused }
            .focusable()
            .onKeyEvent { ev ->
                when {
                    // Enter and D-pad centre select on KeyUp; every other key returns false,
                    // including Back, which then reaches the screen's handler.
                    ev.type == KeyEventType.KeyUp &&
                            (ev.key == Key.Enter || ev.key == Key.DirectionCenter) -> {
                        onSelect()
                        true
                    }
                    else -> false
                }
            }
            .padding(horizontal = 20.dp, vertical = 12.dp)
    ) {
        Text(
            text = language.displayName,
            color = Color.White,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold
        )
        // The extra label and its 4dp gap are added only to the selected card, so that card's text
        // sits higher within the centred column.
        if (isSelected) {
            Spacer(Modifier.height(4.dp))
            Text(text = "✓ Đang dùng", color = Color(0xFF90CAF9), fontSize = 12.sp)
        }
    }
}
