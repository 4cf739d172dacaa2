package com.zalrito.protvlauncher

// ── enums ────────────────────────────────────────────────────────────────────

enum class MenuMode { NONE, HOME, ALL_APPS }
