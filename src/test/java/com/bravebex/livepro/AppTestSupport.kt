package com.bravebex.livepro

import android.content.Context
import android.os.Looper
import android.graphics.Bitmap
import android.provider.Settings
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.bravebex.livepro.network.SearchIndex
import com.bravebex.livepro.data.LiveEventsPrefs
import com.bravebex.livepro.data.MediaTrackPrefs
import com.bravebex.livepro.data.SubtitleStyle
import com.bravebex.livepro.data.saveEpgOffsetMin
import com.bravebex.livepro.data.saveLiveEventsPrefs
import com.bravebex.livepro.data.saveMediaTrackPrefs
import com.bravebex.livepro.data.saveSeekStepMs
import com.bravebex.livepro.data.saveSubtitleStyle
import com.bravebex.livepro.data.Profile
import com.bravebex.livepro.data.StartupScreen
import com.bravebex.livepro.data.removeProfile
import com.bravebex.livepro.data.saveStartupScreen
import com.bravebex.livepro.network.ActiveProfile
import com.bravebex.livepro.ui.screens.HomeViewModel
import com.bravebex.livepro.data.addOrUpdateProfile
import com.bravebex.livepro.data.clearTombstones
import com.bravebex.livepro.data.replaceProfiles
import com.bravebex.livepro.device.deviceCode
import com.bravebex.livepro.network.Session
import com.bravebex.livepro.network.baseHttpClient
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.junit.rules.TestRule
import org.robolectric.Shadows.shadowOf

/** The app as a user starts it: a device of its own, the given saved playlists, then MainActivity. */
object App {
    val ctx: Context get() = ApplicationProvider.getApplicationContext()

    fun profile(user: String, host: String = "http://premium-backup.example", blocked: Boolean = false) =
        Profile(user, host, "${user}123", "premium", "Premium", blocked = blocked)

    private var current: ActivityScenario<MainActivity>? = null

    /** Closes the activity a test started, so its view models and their work end with the test. */
    fun closeAfterTest(): TestRule = object : ExternalResource() {
        override fun after() { current?.close(); current = null; restoreSettings() }
    }

    /** The app-wide settings outlive a test (one preferences store per process): each test starts from their defaults. */
    fun restoreSettings() = runBlocking {
        ctx.saveSeekStepMs(10_000); ctx.saveEpgOffsetMin(0); ctx.saveSubtitleStyle(SubtitleStyle())
        ctx.saveMediaTrackPrefs(MediaTrackPrefs()); ctx.saveLiveEventsPrefs(LiveEventsPrefs())
    }

    fun start(vararg saved: Profile): ActivityScenario<MainActivity> {
        Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ANDROID_ID, "dev${System.nanoTime()}")
        // Android keeps one view-model factory per process, made with the first test's Application: each test gets its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        SearchIndex.reset() // so is the search index, opened on the files of the Application that built it
        // and FileProvider's roots, taken from the first Application's directories
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        restoreSettings()
        ctx.getSharedPreferences("tlpanel", Context.MODE_PRIVATE).edit().clear().commit()
        Session.set("", "", "")
        runBlocking {
            ctx.replaceProfiles(emptyList()); ctx.clearTombstones()
            saved.forEach { ctx.addOrUpdateProfile(it) }
        }
        return ActivityScenario.launch(MainActivity::class.java).also { current = it }
    }

    /** Starts with the demo playlist on [startup], after [prepare] stored what that profile holds, and opens it. */
    fun openDemo(compose: ComposeTestRule, startup: StartupScreen, prepare: suspend () -> Unit = {}): ActivityScenario<MainActivity> {
        runBlocking {
            ctx.removeProfile("demo") // what an earlier test left for this profile goes
            ActiveProfile.set("demo")
            ctx.saveStartupScreen(startup)
        }
        val scenario = start(profile("demo"))
        runBlocking { prepare() }
        compose.waitFor(hasText("demo"))
        compose.onNodeWithText("D").performClick()
        return scenario
    }

    /** The Home view model the screens of the demo profile share. */
    fun homeVm(scenario: ActivityScenario<MainActivity>): HomeViewModel {
        var vm: HomeViewModel? = null
        scenario.onActivity { vm = ViewModelProvider(it)["home_demo", HomeViewModel::class.java] }
        return vm!!
    }

    /** Opens the demo playlist on the LIVE tab; returns the Home view model the screen uses. */
    fun openLive(compose: ComposeTestRule): HomeViewModel {
        val scenario = openDemo(compose, StartupScreen.LIVE)
        compose.waitFor(hasText("Sports"))
        val vm = homeVm(scenario)
        // The tab first opens a category by itself; a click before that load ends would race it.
        compose.until { vm.selectedCat.value != null && vm.channels.value.let { it is HomeViewModel.ChState.Ready || it is HomeViewModel.ChState.Err } }
        return vm
    }

    /** The panel's operator puts a playlist on this device. */
    fun assignOnPanel(user: String) {
        val body = JSONObject().put("device_id", ctx.deviceCode()).put("username", user).put("password", "${user}123")
            .put("host", "http://premium-backup.example").put("service_key", "premium").put("label", "")
        baseHttpClient.newCall(Request.Builder().url("https://panel.sync.example/api/playlists/assign")
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()).execute().close()
    }

    /** The events the panel recorded of this device's heartbeats, as "event" or "event:content". */
    fun heartbeats(): List<String> {
        val body = baseHttpClient.newCall(Request.Builder()
            .url("https://panel.example/api/heartbeat?device_id=${ctx.deviceCode()}").build()).execute().body!!.string()
        val arr = org.json.JSONArray(body)
        return (0 until arr.length()).map { i -> arr.getJSONObject(i).run { getString("event") + optString("content").let { if (it.isEmpty()) "" else ":$it" } } }
    }

    /** The user presses Back. */
    fun back(compose: ComposeTestRule) {
        current!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    fun text(id: Int, vararg args: Any): SemanticsMatcher = hasText(ctx.getString(id, *args))

    /** Waits for [cond], letting the main looper run the app's posted work in between (waitUntil does not). */
    fun ComposeTestRule.until(what: String = "condition", cond: () -> Boolean) {
        repeat(150) { waitForIdle(); if (cond()) return; Thread.sleep(100) }
        throw AssertionError("$what not met after 15 s")
    }

    fun ComposeTestRule.waitFor(m: SemanticsMatcher) = until(m.description) { onAllNodes(m, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    fun ComposeTestRule.gone(m: SemanticsMatcher) = until(m.description) { onAllNodes(m).fetchSemanticsNodes().isEmpty() }

    /** The reminder watcher looks every 20 s: the clock moves on until a look has shown [title]'s dialog. */
    fun awaitReminder(compose: ComposeTestRule, title: String, channel: String) {
        val dialog = text(R.string.epg_is_starting_on, title, channel)
        compose.until(dialog.description) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
            compose.onAllNodes(dialog, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }
    }

    /** The newer-release banner covers the search and settings buttons: it is put away first. */
    fun dismissUpdateBanner(compose: ComposeTestRule) {
        compose.waitFor(text(R.string.settings_update_banner_title))
        compose.onNode(hasContentDescription(ctx.getString(R.string.cd_dismiss))).performClick()
        compose.gone(text(R.string.settings_update_banner_title))
    }

    fun ComposeTestRule.screenshot(name: String) {
        val bitmap = onRoot().captureToImage().asAndroidBitmap()
        File("target", name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
