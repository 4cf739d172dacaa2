/*
 * Runs whatever callback the State holds at the moment a broadcast arrives and ignores the context
 * and intent, so a newer callback takes effect without re-registering.
 */
package com.zalrito.protvlauncher

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.compose.runtime.State

class PackageChangeReceiver(
    private val currentOnPackageChanged: State<() -> Unit>
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) = currentOnPackageChanged.value()
}
