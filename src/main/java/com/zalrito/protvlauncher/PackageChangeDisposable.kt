/*
 * Unregisters the package-change receiver from the context when the Compose effect is disposed.
 */
package com.zalrito.protvlauncher

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

class PackageChangeDisposable(
    private val context: Context,
    private val receiver: PackageChangeReceiver
) : DisposableEffectResult {
    override fun dispose() { context.unregisterReceiver(receiver) }
}
