/*
 * An immutable launcher tile. Only title and action are required; the rest default to empty, null
 * or Palette.Card.
 */
package com.zalrito.protvlauncher

import android.graphics.drawable.Drawable
import androidx.compose.ui.graphics.Color

data class LauncherTile(
    val title: String,
    val icon: String = "",
    val action: TileAction,
    val packageName: String = "",
    val iconDrawable: Drawable? = null,
    val bannerDrawable: Drawable? = null,
    val accent: Color = Palette.Card
)
