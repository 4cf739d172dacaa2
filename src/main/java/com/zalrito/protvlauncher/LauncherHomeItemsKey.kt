/*
 * Adapts an (index, tile) key function to the index-only key lambda that LazyRow's items takes.
 */
package com.zalrito.protvlauncher

class LauncherHomeItemsKey(
    private val key: (index: Int, item: LauncherTile) -> Any,
    private val items: List<LauncherTile>,
) : (Int) -> Any {
    override fun invoke(it: Int): Any {
        // Throws if the index is outside items.
        return this.key.invoke(it, items[it])
    }
}
