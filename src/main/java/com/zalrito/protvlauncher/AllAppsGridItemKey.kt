/*
 * Turns a key function of index and tile into a key lookup by index alone.
 */
package com.zalrito.protvlauncher

class AllAppsGridItemKey(
    private val key: (Int, LauncherTile) -> Any,
    private val items: List<LauncherTile>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
