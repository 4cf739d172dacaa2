/*
 * Gives every pinned tile the same null content type, so the row treats all items as one kind.
 */
package com.zalrito.protvlauncher

class LauncherHomeItemsContentType(
    private val items: List<LauncherTile>,
) : (Int) -> Any? {
    override fun invoke(it: Int): Any? {
        // Indexing still throws for an out-of-range position, but the tile itself is unused.
        items[it]
        return null
    }
}
