/*
 * Tests the panel-backed pieces. HostRegistry loads and caches the host list, and Telemetry
 * registers the device and sends heartbeats. WatchPresence follows play state and the app
 * lifecycle, PlaylistSync reconciles profiles with the server, and AppUpdate finds, downloads and
 * installs a release. Before each test a new ANDROID_ID is written and the "tlpanel" preferences
 * cleared, so Telemetry.init registers a new device. Heartbeats arrive asynchronously, so they are
 * polled rather than read once.
 */
package com.bravebex.livepro.network

import android.app.Application
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import com.bravebex.livepro.data.Profile
import com.bravebex.livepro.data.addOrUpdateProfile
import com.bravebex.livepro.data.addTombstone
import com.bravebex.livepro.data.loadProfiles
import com.bravebex.livepro.data.loadTombstones
import com.bravebex.livepro.data.replaceProfiles
import com.bravebex.livepro.device.deviceCode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PanelTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /** A device of its own for each test, registered afresh with the panel. */
    @Before fun newDevice() = runBlocking {
        Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ANDROID_ID, "dev${System.nanoTime()}")
        // commit writes the cleared preferences synchronously, before Telemetry.init reads them.
        ctx.getSharedPreferences("tlpanel", Context.MODE_PRIVATE).edit().clear().commit()
        Telemetry.init(ctx)
        ctx.replaceProfiles(emptyList()); Unit
    }

    /** What the panel recorded of this device's heartbeats, once [n] of them arrived. */
    private fun heartbeats(n: Int): List<String> {
        // Polls up to 50 times at 100 ms, about five seconds, and returns as soon as at least n
        // events are present. Otherwise it fails with an error.
        repeat(50) {
            val events = com.bravebex.livepro.App.heartbeats()
            if (events.size >= n) return events
            Thread.sleep(100)
        }
        error("fewer than $n heartbeats")
    }

    /**
     * The password defaults to the username plus "123", so "demo" gets "demo123".
     */
    private fun profile(u: String, p: String = "${u}123") = Profile(u, "http://premium-backup.example", p, "premium", "Premium")

    @Test fun hostListComesFromThePanelAndIsCached() {
        HostRegistry.prefetch(ctx)
        assertEquals(listOf("premium", "standard"), HostRegistry.services().map { it.key })
        // The second named host is expected to carry the label "Premium Backup".
        assertEquals("Premium Backup", HostRegistry.namedHosts()[1].label)
        // The fetched JSON is cached under "host_config_json" in the same "tlpanel" preferences.
        val cached = ctx.getSharedPreferences("tlpanel", Context.MODE_PRIVATE).getString("host_config_json", null)
        assertTrue(cached!!.contains("premium-backup.example"))
    }

    @Test fun theDeviceRegistersAndItsHeartbeatsReachThePanel() = runBlocking {
        // The registered device id must equal deviceCode.
        assertEquals(ctx.deviceCode(), Telemetry.deviceCredentials()!!.first)
        Telemetry.heartbeat("start", "World News HD", "live")
        Telemetry.heartbeat("stop")
        // The panel records a heartbeat as "action:title", or only the action when no title is
        // given. Sorting removes any dependence on arrival order.
        assertEquals(listOf("start:World News HD", "stop"), heartbeats(2).sorted())
    }

    @Test fun watchPresenceStartsStopsAndPausesInTheBackground() {
        // What an earlier test left playing is stopped, and its heartbeat sent, before this device starts.
        WatchPresence.stopped()
        Thread.sleep(500)
        newDevice()
        WatchPresence.init(ctx as Application)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        WatchPresence.started("Sport Arena 1", "live")
        // Going to the background sends a stop and coming back sends a start for the same title.
        // Of the two stopped calls only the first sends, so four heartbeats are expected in all.
        activity.stop()
        activity.start()
        WatchPresence.stopped()
        WatchPresence.stopped()
        // heartbeats are sent concurrently: their order at the panel is not kept
        assertEquals(listOf("start:Sport Arena 1", "start:Sport Arena 1", "stop", "stop"), heartbeats(4).sorted())
    }

    @Test fun syncSendsUpsertsAndRemovesAndAdoptsTheServersList() = runBlocking {
        ctx.addOrUpdateProfile(profile("demo")); ctx.addOrUpdateProfile(profile("banned"))
        // Both local profiles are sent, and the server's list comes back with both.
        assertEquals(listOf("demo", "banned"), PlaylistSync.reconcile(ctx).map { it.username })
        ctx.replaceProfiles(ctx.loadProfiles().filter { it.username == "demo" })
        // The tombstone makes the next reconcile remove "banned". The adopted list holds only
        // "demo", marked synced and not blocked, and the tombstones are cleared.
        ctx.addTombstone("banned")
        val adopted = PlaylistSync.reconcile(ctx)
        assertEquals(listOf("demo"), adopted.map { it.username })
        assertTrue(adopted.all { it.synced && !it.blocked })
        assertTrue(ctx.loadTombstones().isEmpty())
    }

    @Test fun aBlockedPlaylistComesBackMarked() = runBlocking {
        ctx.addOrUpdateProfile(profile("banned"))
        // The server returns "banned" flagged as blocked.
        assertTrue(PlaylistSync.reconcile(ctx).single().blocked)
    }

    @Test fun aRejectedSecretRegistersAgainAndRetriesOnce() = runBlocking {
        // The stale secret is rejected, and reconcile is expected to register again and retry, so
        // "demo" still comes back synced.
        ctx.getSharedPreferences("tlpanel", Context.MODE_PRIVATE).edit().putString("device_secret", "stale").commit()
        Telemetry.init(ctx)
        ctx.addOrUpdateProfile(profile("demo"))
        assertEquals(listOf("demo" to true), PlaylistSync.reconcile(ctx).map { it.username to it.synced })
    }

    @Test fun aFailedSyncKeepsTheLocalListAndTheTombstones() = runBlocking {
        // The empty password makes the sync fail. The local profile stays unsynced and the "old"
        // tombstone is kept.
        ctx.addOrUpdateProfile(profile("demo", p = ""))
        ctx.addTombstone("old")
        val kept = PlaylistSync.reconcile(ctx)
        assertEquals(listOf("demo" to false), kept.map { it.username to it.synced })
        assertEquals(listOf("old"), ctx.loadTombstones())
    }

    @Test fun aNewerReleaseIsFoundDownloadedAndHandedToTheInstaller() = runBlocking {
        val release = AppUpdate.fetch()!!
        assertEquals("1.4.0", release.versionName)
        assertTrue(AppUpdate.isUpdateAvailable(release))
        // A version name below the release's "1.4.0" does not count as an update.
        assertTrue(!AppUpdate.isUpdateAvailable(release.copy(versionName = "1.3.41")))
        val progress = mutableListOf<Float>()
        // The callback receives progress fractions, and the last is 1f once the file is complete.
        val file = AppUpdate.download(ctx, release.apkUrl) { progress += it }!!
        assertEquals(262144L, file.length())
        assertEquals(1f, progress.last())
        AppUpdate.install(ctx, file)
        // Robolectric's shadow application captures the started intent: ACTION_VIEW with the
        // package-archive type and a content URI from the app's FileProvider authority.
        val intent = shadowOf(ctx as Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("com.bravebex.livepro.fileprovider", intent.data!!.authority)
    }
}
