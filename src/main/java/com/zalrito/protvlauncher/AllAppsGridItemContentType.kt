package com.zalrito.protvlauncher

class AllAppsGridItemContentType(
    private val items: List<LauncherTile>,
) : (Int) -> Any? {
    // All items share the same (null) content type; the lookup still checks the index.
    override fun invoke(index: Int): Any? {
        // A bad index throws IndexOutOfBoundsException rather than returning null.
        items[index]
        return null
    }
}
