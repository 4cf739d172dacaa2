/*
 * Hosts the launcher's screens and their shared state. LauncherApp keeps the current Screen and
 * switches among home, all apps, settings and the language picker on tile clicks, Back and Home,
 * then gives each shown screen the focus. Package broadcasts raise a version counter, and each
 * screen keys its app-loading effect on it, so lists reload while the launcher runs. Tile clicks
 * go through performAction, which starts an app, a system settings page or an HDMI input, or calls
 * back into screen navigation.
 */
package com.zalrito.protvlauncher

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.tv.TvContract
import android.media.tv.TvInputInfo
import android.media.tv.TvInputManager
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlinx.coroutines.delay

/**
 * The screens LauncherApp can show. LANGUAGE is reached only from SETTINGS, and Back from it
 * returns there.
 */
private enum class Screen { HOME, ALL_APPS, SETTINGS, LANGUAGE }

/**
 * The launcher's screens. onHomeCallback receives the function that brings the home screen back,
 * for a Home press.
 */
@Composable
fun LauncherApp(onHomeCallback: (() -> Unit) -> Unit) {
    val context = LocalContext.current
    var screen by remember { mutableStateOf(Screen.HOME) }
    // Raised on each package broadcast; the screens reload their app lists when it changes.
    var packagesVersion by remember { mutableIntStateOf(0) }
    // Runs once, after the first composition, and hands the caller a function that resets the
    // screen to HOME. The caller decides when to call it.
    LaunchedEffect(Unit) { onHomeCallback { screen = Screen.HOME } }

    // The receiver is rebuilt only when context changes, so it reads this lambda through State to
    // reach the current one.
    val onPackageChanged = rememberUpdatedState<() -> Unit> { packagesVersion++ }
    // Keyed on context, so a new context builds a new receiver. The returned
    // PackageChangeDisposable is what runs when this effect is disposed.
    DisposableEffect(context) {
        val receiver = PackageChangeReceiver(onPackageChanged)
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            addAction(Intent.ACTION_PACKAGE_REMOVED)
            addAction(Intent.ACTION_PACKAGE_CHANGED)
            // Package broadcasts carry package: URIs, and an IntentFilter with actions but no data
            // scheme does not match intents that have data.
            addDataScheme("package")
        }
        // Android 13 added the export flag to registerReceiver. The system sends these broadcasts,
        // so the receiver is registered as exported.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
        PackageChangeDisposable(context, receiver)
    }

    // Back returns to the screen before; on the home screen it does nothing, as a launcher stays.
    BackHandler { screen = if (screen == Screen.LANGUAGE) Screen.SETTINGS else Screen.HOME }

    Box(Modifier.fillMaxSize().background(Palette.Background)) {
        Image(
            painter = painterResource(R.drawable.wallpaper_main),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize()
        )
        // Each screen that shows takes the focus, so the remote's keys reach it.
        val screenFocus = remember { FocusRequester() }
        // LaunchedEffect runs after the composition is applied, so by then the new keyed Box below
        // carries screenFocus.
        LaunchedEffect(screen) { screenFocus.requestFocus() }
        // key(screen) drops the old screen's remembered state, so each visit composes the screen
        // fresh. For example, going from LANGUAGE back to SETTINGS re-reads its saved prefs.
        key(screen) {
            // focusGroup makes the screen a single focus target whose focus request passes on to a
            // focusable child.
            Box(Modifier.focusRequester(screenFocus).focusGroup()) {
                when (screen) {
                    Screen.HOME -> HomeScreen(packagesVersion, { screen = Screen.SETTINGS }, { screen = Screen.ALL_APPS })
                    Screen.ALL_APPS -> AllAppsScreen(packagesVersion)
                    Screen.SETTINGS -> SettingsScreen(packagesVersion) { screen = Screen.LANGUAGE }
                    Screen.LANGUAGE -> LanguagePickerScreen(onBack = { screen = Screen.SETTINGS })
                }
            }
        }
    }
}

@Composable
private fun HomeScreen(packagesVersion: Int, onOpenSettings: () -> Unit, onOpenAllApps: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE) }
    // Pinned tiles in their saved order. The item content and action handlers edit this list
    // directly, so the row recomposes on each change.
    val pinnedApps = remember { mutableStateListOf<LauncherTile>() }
    // Index of the pinned tile being moved, or -1 when none; shared by every pinned item and its
    // handlers.
    val movingAppIndex = remember { mutableStateOf(-1) }
    LaunchedEffect(packagesVersion) {
        // Rebuilt on each package broadcast, so an app that is installed or removed joins or
        // leaves the row without reopening home.
        val allApps = context.buildAllAppsMap(context.queryLauncherApps())
        pinnedApps.clear()
        // Saved names with no installed app map to null and are dropped here, while the saved
        // order is kept. The saved list itself is not rewritten.
        pinnedApps.addAll(loadPinnedPkgNames(prefs).mapNotNull { allApps[it] })
    }
    // Built once per HomeScreen. menuMode stays NONE on these tiles, so OK only clicks and a hold
    // opens no menu.
    val shortcuts = remember {
        listOf(
            LauncherTile("Tất cả ứng dụng", "▦", TileAction.ALL_APPS, accent = Color(0xFF3949AB)),
            LauncherTile("Wi-Fi", "◉", TileAction.WIFI, accent = Color(0xFF00838F)),
            LauncherTile("Bluetooth", "✱", TileAction.BLUETOOTH, accent = Color(0xFF1565C0)),
            LauncherTile("HDMI 1", "1", TileAction.HDMI1, accent = Color(0xFF6A1B9A)),
            LauncherTile("HDMI 2", "2", TileAction.HDMI2, accent = Color(0xFF6A1B9A)),
            LauncherTile("HDMI 3", "3", TileAction.HDMI3, accent = Color(0xFF6A1B9A)),
            LauncherTile("Cài đặt", "⚙", TileAction.LAUNCHER_SETTINGS, accent = Color(0xFF455A64)),
        )
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 48.dp, vertical = 32.dp)) {
        HomeHeader()
        Spacer(Modifier.height(32.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(20.dp), contentPadding = PaddingValues(12.dp)) {
            // Items are keyed by package name, so a moved tile keeps its composition, including
            // its remembered focus requester, as its position changes.
            items(
                pinnedApps.size,
                key = LauncherHomeItemsKey({ _, tile -> tile.packageName }, pinnedApps),
                contentType = LauncherHomeItemsContentType(pinnedApps)
            ) {
                // A new content object is made for each item on each composition and then invoked
                // with the item scope and index. The list is passed twice, once as the tiles to
                // show and once as the list to edit.
                LauncherHomeItemsContent(
                    pinnedApps, 1f, prefs, context, onOpenSettings, onOpenAllApps, movingAppIndex, pinnedApps
                )(this, it)
            }
        }
        Spacer(Modifier.height(24.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.padding(12.dp)) {
            // Shortcut cards are smaller: 110 by 90 dp with a 40 dp icon. Each click goes straight
            // to performAction with no move-mode check.
            shortcuts.forEach { tile ->
                LauncherCard(
                    tile = tile, width = 110.dp, height = 90.dp, iconSize = 40.dp,
                    onMenuAction = { performAction(context, tile, onOpenSettings, onOpenAllApps) }
                )
            }
        }
    }
}

@Composable
private fun HomeHeader() {
    val context = LocalContext.current
    // Seeded at composition, then replaced every second by the loop below, which ends when
    // HomeHeader leaves composition.
    var now by remember { mutableStateOf(Calendar.getInstance()) }
    var weather by remember { mutableStateOf<WeatherData?>(null) }
    LaunchedEffect(Unit) {
        while (true) {
            // The delay comes first, so the first tick lands one second after the header shows.
            // The shown minute can trail the real one by up to a second.
            delay(1000)
            now = Calendar.getInstance()
        }
    }
    // Fetched once each time the header is composed. Because key(screen) composes home afresh on
    // every return, each visit fetches again.
    LaunchedEffect(Unit) { weather = WeatherManager.fetchWeatherData() }

    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Column(Modifier.weight(1f)) {
            Text(SimpleDateFormat("HH:mm").format(now.time), color = Palette.TextPrimary, fontSize = 56.sp, fontWeight = FontWeight.Bold)
            // SimpleDateFormat uses the default locale, so the weekday name follows the device
            // language.
            Text(SimpleDateFormat("EEEE, dd/MM/yyyy").format(now.time), color = Palette.TextPrimary, fontSize = 18.sp)
            Text(LunarUtils.getLunarDateDisplay(now), color = Palette.TextSecondary, fontSize = 16.sp)
        }
        // The weather block is absent until data arrives, and stays absent if the fetch gives
        // null.
        weather?.let { w ->
            Column(horizontalAlignment = Alignment.End, modifier = Modifier.padding(end = 24.dp)) {
                Text("${w.city} · ${w.currentTemp}°C", color = Palette.TextPrimary, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
                Text(w.currentDesc, color = Palette.TextSecondary, fontSize = 16.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    w.forecast.forEach { day ->
                        Text("${day.dayName} ${day.maxTemp}°/${day.minTemp}°", color = Palette.TextSecondary, fontSize = 14.sp)
                    }
                }
            }
        }
        // Focus flag for the voice pill, which is a focusable Row of its own rather than a
        // LauncherCard.
        var focused by remember { mutableStateOf(false) }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .background(if (focused) Palette.Focus else Palette.CardAlt, RoundedCornerShape(28.dp))
                .border(1.dp, Palette.Border, RoundedCornerShape(28.dp))
                .onFocusChanged { focused = it.isFocused }
                .focusable()
                .onKeyEvent { ev ->
                    if (ev.type == KeyEventType.KeyUp && (ev.key == Key.Enter || ev.key == Key.DirectionCenter)) {
                        // Fires on KeyUp, like the cards, so a held OK launches voice search only
                        // once.
                        AppUtils.launchVoiceSearch(context)
                        true
                    } else false
                }
                .padding(horizontal = 16.dp, vertical = 8.dp)
        ) {
            Image(painterResource(R.drawable.ic_voice_search), contentDescription = null, modifier = Modifier.size(32.dp))
            Spacer(Modifier.width(8.dp))
            // The label takes the background color while the pill is filled with the focus color.
            Text("Giọng nói", color = if (focused) Palette.Background else Palette.TextPrimary, fontSize = 16.sp)
        }
    }
}

@Composable
private fun AllAppsScreen(packagesVersion: Int) {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE) }
    var apps by remember { mutableStateOf(emptyList<LauncherTile>()) }
    // Read from prefs once per visit and handed to every grid item as one shared state.
    val pinnedPkgNames = remember { mutableStateOf(loadPinnedPkgNames(prefs).toSet()) }
    // Starts empty, is filled by loading after the first frame, and is filled again on each
    // package broadcast.
    LaunchedEffect(packagesVersion) { apps = loadAllApps(context) }
    val firstFocus = remember { FocusRequester() }
    // Remembered at screen level, outside the grid, so scrolling item 0 away and back does not
    // pull the focus again.
    var firstFocused by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().padding(horizontal = 48.dp, vertical = 32.dp)) {
        Text("Tất cả ứng dụng", color = Palette.TextPrimary, fontSize = 32.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))
        LazyVerticalGrid(
            columns = GridCells.Adaptive(250.dp),
            horizontalArrangement = Arrangement.spacedBy(20.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            contentPadding = PaddingValues(12.dp)
        ) {
            // Every item spans one cell, and Adaptive(250.dp) fits as many columns of at least 250
            // dp as the width allows.
            items(
                apps.size,
                key = AllAppsGridItemKey({ _, tile -> tile.packageName }, apps),
                span = AllAppsGridItemSpan({ _, _, _ -> GridItemSpan(1) }, apps),
                contentType = AllAppsGridItemContentType(apps)
            ) {
                // The grid fills after the screen shows, so its first tile takes the focus then, once.
                if (it == 0) {
                    if (!firstFocused) LaunchedEffect(Unit) { firstFocus.requestFocus(); firstFocused = true }
                    // propagateMinConstraints passes the cell's minimum size through the wrapper
                    // Box, so item 0 is laid out like the others. this@items keeps the grid item
                    // scope rather than the Box's.
                    Box(Modifier.focusRequester(firstFocus), propagateMinConstraints = true) { AllAppsGridItem(this@items, it, apps, prefs, context, pinnedPkgNames) }
                } else {
                    AllAppsGridItem(this, it, apps, prefs, context, pinnedPkgNames)
                }
            }
        }
    }
}

/**
 * Runs a tile's action. A failure to start an activity is swallowed.
 */
fun performAction(context: Context, tile: LauncherTile, onOpenSettings: () -> Unit, onOpenAllApps: () -> Unit) {
    // Starting an activity from a context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK, so
    // every intent here gets it.
    val newTask = { intent: Intent -> intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
    try {
        when (tile.action) {
            TileAction.APP -> {
                val pm = context.packageManager
                // The Leanback intent, which is the TV launcher entry, is preferred. If the app
                // declares neither entry, intent is null and nothing starts.
                val intent = pm.getLeanbackLaunchIntentForPackage(tile.packageName) ?: pm.getLaunchIntentForPackage(tile.packageName)
                intent?.let { context.startActivity(newTask(it)) }
            }
            TileAction.ALL_APPS -> onOpenAllApps()
            TileAction.WIFI -> context.startActivity(newTask(Intent(Settings.ACTION_WIFI_SETTINGS)))
            TileAction.BLUETOOTH -> context.startActivity(newTask(Intent(Settings.ACTION_BLUETOOTH_SETTINGS)))
            TileAction.HDMI1 -> openXiaomiInputSource(context, 1)
            TileAction.HDMI2 -> openXiaomiInputSource(context, 2)
            TileAction.HDMI3 -> openXiaomiInputSource(context, 3)
            TileAction.LAUNCHER_SETTINGS -> onOpenSettings()
        }
    } catch (_: Exception) { }
}

/**
 * Opens the TV's HDMI input number port (from 1) through Android's TV input framework; nothing
 * happens when the TV has no such input.
 */
fun openXiaomiInputSource(context: Context, port: Int) {
    try {
        val tvInputManager = context.getSystemService(Context.TV_INPUT_SERVICE) as? TvInputManager ?: return
        // HDMI inputs are numbered by their position in tvInputList. For example, port 3 with only
        // two HDMI inputs makes getOrNull(2) null, and the function returns.
        val input = tvInputManager.tvInputList.filter { it.type == TvInputInfo.TYPE_HDMI }.getOrNull(port - 1) ?: return
        // A passthrough channel URI built from the input id opens that input in whichever app
        // handles the view intent.
        val intent = Intent(Intent.ACTION_VIEW, TvContract.buildChannelUriForPassthroughInput(input.id))
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: Exception) { }
}
