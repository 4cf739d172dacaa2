/*
 * Selects which entries a card's context menu offers, if any.
 */
package com.zalrito.protvlauncher

enum class MenuMode { NONE, HOME, ALL_APPS }
