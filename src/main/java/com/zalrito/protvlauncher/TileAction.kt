/*
 * Kinds of action a launcher tile carries; app tiles built here use APP.
 */
package com.zalrito.protvlauncher

enum class TileAction { APP, ALL_APPS, WIFI, BLUETOOTH, HDMI1, HDMI2, HDMI3, LAUNCHER_SETTINGS }
