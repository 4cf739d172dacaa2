package com.zalrito.protvlauncher

/**
 * Private, so only code in this file can build options.
 */
private data class MenuOption(val label: String, val danger: Boolean = false, val onSelect: () -> Unit)
