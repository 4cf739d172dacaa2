package com.zalrito.protvlauncher

import android.content.Context
import android.content.Intent

/**
 * Each launch adds FLAG_ACTIVITY_NEW_TASK because the passed context need not be an Activity.
 * Every failure is swallowed, so the caller never learns whether anything opened.
 */
object AppUtils {

    /**
     * Opens the Google TV search activity, falling back to the search app itself,
     * then to the system voice command or assist action.
     */
    fun launchVoiceSearch(context: Context) {
        try {
            // Try launching Google Assistant / Search directly
            val intent = Intent()
            intent.setClassName("com.google.android.katniss", "com.google.android.katniss.search.SearchActivity")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            // Reached when the explicit activity is missing or cannot start. If the package has no
            // launch intent, or the voice command throws, the assist action is the last attempt.
            try {
                // Fallback to opening the search app's launch activity
                val intent = context.packageManager.getLaunchIntentForPackage("com.google.android.katniss")
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                } else {
                    // Fallback to system voice command
                    val assistantIntent = Intent(Intent.ACTION_VOICE_COMMAND).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(assistantIntent)
                }
            } catch (e2: Exception) {
                 try {
                    val assistantIntent = Intent(Intent.ACTION_ASSIST).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(assistantIntent)
                 } catch (e3: Exception) {
                    // Nothing found
                 }
            }
        }
    }
}
