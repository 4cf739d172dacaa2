/*
 * Runs the launcher's only activity. On creation it checks the signing certificate hash and shows
 * a toast on a mismatch, registers a screen-on receiver and enables a voice accessibility service
 * through secure settings. It also gives the Compose UI a way to register a home callback. A
 * stored auto-launch choice is read from SharedPreferences and run after a three-second delay on
 * the main-thread handler, once per process from onCreate and again on every screen-on broadcast.
 * onNewIntent forwards home presses to the registered callback, and onDestroy clears pending
 * launches and unregisters the receiver.
 */
package com.zalrito.protvlauncher

import android.content.BroadcastReceiver
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import coil.Coil
import java.security.MessageDigest

class MainActivity : ComponentActivity() {

    /**
     * Set by the Compose tree through the lambda passed to LauncherApp. It stays null until the UI
     * registers it, so a home intent that arrives earlier does nothing.
     */
    private var onHomePressed: (() -> Unit)? = null
    /**
     * Main-looper handler that holds the delayed auto-launch runnables; onDestroy removes all of
     * them so none fires on a dead activity.
     */
    private val handler = Handler(Looper.getMainLooper())

    companion object {
        // Kept in the companion, so it survives activity recreation and limits the onCreate
        // auto-launch to once per process; screen-on broadcasts ignore it.
        private var hasAutoLaunched = false
        var hasShownWelcome = false
    }

    private val screenStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == Intent.ACTION_SCREEN_ON) {
                triggerAutoLaunch()
            }
        }
    }

    // --- HÀM BẢO MẬT CHỐNG CRACK ---
    // Lưu ý: Nếu đổi Key Release, mã hash phía dưới phải cập nhật lại đúng mã mới!
    private fun verifyAppIntegrity(context: Context): Pair<Boolean, String> {
        // Debug state comes from BuildConfig.DEBUG, looked up by reflection. If that class or
        // field can't be read, the FLAG_DEBUGGABLE bit of the application info decides.
        val isDebuggable = try {
            val buildConfigClass = Class.forName("${context.packageName}.BuildConfig")
            buildConfigClass.getField("DEBUG").get(null) as Boolean
        } catch (e: Exception) {
            (context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
        }

        // Debuggable builds pass without any signature check and report the marker string in place
        // of a hash.
        if (isDebuggable) return Pair(true, "DEBUG_MODE")

        return try {
            val packageManager = context.packageManager
            val packageName = context.packageName
            // From API 28 the current signers are used, falling back to the certificate history
            // when apkContentsSigners is null; older versions read the legacy signatures array.
            val signatures: Array<android.content.pm.Signature>? = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                @Suppress("DEPRECATION") val packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                val signingInfo = packageInfo.signingInfo
                signingInfo?.apkContentsSigners ?: signingInfo?.signingCertificateHistory
            } else {
                @Suppress("DEPRECATION") val packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
                packageInfo.signatures
            }

            if (signatures.isNullOrEmpty()) return Pair(false, "No_Signatures")

            // Holds the last computed hash so a mismatch can report what was actually found, which
            // onCreate shows in its toast.
            var lastHash = ""
            for (signature in signatures) {
                val md = MessageDigest.getInstance("SHA-256")
                val digest = md.digest(signature.toByteArray())
                // Each byte becomes two uppercase hex digits, so a 32-byte SHA-256 digest gives a
                // 64-character string to compare with the expected constant.
                val currentHash = digest.joinToString("") { "%02X".format(it) }
                lastHash = currentHash

                // Hash Key Release hiện tại
                if (currentHash.equals("324B7B4B0AD270EE3110587787D69CD0BF59BCE1C05BF8E164F7107A0659B704", ignoreCase = true)) {
                    // One matching signer is enough for success.
                    return Pair(true, currentHash)
                }
            }

            Pair(false, lastHash)
        } catch (e: Exception) { Pair(false, e.message ?: "Integrity_Error") }
    }

    private fun autoEnableAccessibility() {
        // Writing secure settings throws without the needed permission; every failure is
        // swallowed, so the settings stay as they were.
        try {
            val resolver = contentResolver
            val enabledServices = Settings.Secure.getString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
            // Component name in package/class form, as stored in the colon-separated
            // ENABLED_ACCESSIBILITY_SERVICES list.
            val serviceName = "$packageName/$packageName.services.VoiceButtonService"
            // contains is a substring test on the whole list. If the name is absent, it is
            // appended after a colon, or written alone when the list is null or empty.
            if (enabledServices == null || !enabledServices.contains(serviceName)) {
                val newValue = if (!enabledServices.isNullOrEmpty()) "$enabledServices:$serviceName" else serviceName
                Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, newValue)
                Settings.Secure.putString(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, "1")
            }
        } catch (e: Exception) { }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context: Context = this

        // BẢO VỆ CHỐNG CRACK: Kiểm tra chữ ký ngay khi mở app
        val (isValid, currentHash) = verifyAppIntegrity(context)
        // A failed check only shows a long toast with the found hash or error message; startup
        // continues either way.
        if (!isValid) {
            @Suppress("DEPRECATION")
            android.widget.Toast.makeText(context, "Bảo mật: Chữ ký không khớp!\nMã: $currentHash", android.widget.Toast.LENGTH_LONG).show()
        }

        window.setBackgroundDrawableResource(android.R.color.black)

        // Screen-on broadcasts rerun the auto-launch on each wake. From API 33 the receiver must
        // declare its export state, here RECEIVER_EXPORTED.
        val filter = IntentFilter(Intent.ACTION_SCREEN_ON)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(screenStateReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            registerReceiver(screenStateReceiver, filter)
        }

        if (!hasAutoLaunched) {
            triggerAutoLaunch()
            hasAutoLaunched = true
        }

        autoEnableAccessibility()
        LanguageManager.init(context)
        // The UI hands back its home handler, which is stored in onHomePressed for onNewIntent to
        // call.
        setContent { LauncherApp { homeCallback -> onHomePressed = homeCallback } }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // At TRIM_MEMORY_UI_HIDDEN or any higher level, Coil's in-memory image cache is cleared.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            Coil.imageLoader(this).memoryCache?.clear()
        }
    }

    /**
     * A running launcher receives the home intent here. The callback lets the UI react, and
     * overridePendingTransition(0, 0) turns off the transition animation.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        this.intent = intent
        onHomePressed?.invoke()
        overridePendingTransition(0, 0)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Search and voice-assist keys are consumed and start voice search; all other keys get the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_VOICE_ASSIST) {
            AppUtils.launchVoiceSearch(this)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
        // Wrapped because unregistering a receiver that isn't registered throws.
        try { unregisterReceiver(screenStateReceiver) } catch (e: Exception) {}
    }

    private fun triggerAutoLaunch() {
        val prefs = getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
        // Missing preferences default to NONE and an empty package, which launch nothing.
        val action = prefs.getString("auto_launch_action", "NONE")
        val pkg = prefs.getString("auto_launch_package", "")

        if (action != null && action != "NONE") {
            // The action is read now but runs 3000 ms later, and only if the activity is neither
            // finishing nor destroyed by then.
            handler.postDelayed({
                if (!isFinishing && !isDestroyed) {
                    // HDMI1 to HDMI3 pass 1, 2 or 3 to the input-source helper; unknown action
                    // strings match no branch and do nothing.
                    when (action) {
                        "APP" -> if (!pkg.isNullOrEmpty()) {
                            // The leanback launch intent is preferred, with the regular one as
                            // fallback. If neither exists the APP action is skipped, and NEW_TASK
                            // starts the app in its own task.
                            val intent = packageManager.getLeanbackLaunchIntentForPackage(pkg) ?: packageManager.getLaunchIntentForPackage(pkg)
                            intent?.let { it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(it) }
                        }
                        "HDMI1" -> openXiaomiInputSource(this, 1)
                        "HDMI2" -> openXiaomiInputSource(this, 2)
                        "HDMI3" -> openXiaomiInputSource(this, 3)
                    }
                }
            }, 3000)
        }
    }
}
