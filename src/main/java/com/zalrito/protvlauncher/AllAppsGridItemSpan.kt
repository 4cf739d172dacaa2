/*
 * Turns a span function of scope, index and tile into a function of scope and index, fetching the
 * tile from items; an index outside items throws.
 */
package com.zalrito.protvlauncher

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class AllAppsGridItemSpan(
    private val span: (LazyGridItemSpanScope, Int, LauncherTile) -> GridItemSpan,
    private val items: List<LauncherTile>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, index, items[index])
}
