/*
 * Robolectric tests that drive DownloadViewModel against a local HTTP server, PlayerManager
 * against sounds registered with ShadowMediaPlayer, and MediaPlayerReceiver with a timer intent.
 * Each result is read from the Resource that the code publishes, and the tests wait with
 * TestDb.waitFor until the status leaves LOADING or reaches SUCCESS. TestDb is reset after each
 * test, so a test that needs the catalogue prefills it itself.
 */
package com.meltalio.alarmclockringtonesfreealarmsounds.data

import android.app.Application
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.meltalio.alarmclockringtonesfreealarmsounds.TestDb
import com.meltalio.alarmclockringtonesfreealarmsounds.utils.MediaPlayerReceiver
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.IOException
import java.net.InetSocketAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DownloadAndPlayTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun tearDown() = TestDb.reset()

    /** Serves /ok.mp3 with a few bytes; anything else is 404. */
    private fun server(): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = if (exchange.requestURI.path == "/ok.mp3") byteArrayOf(1, 2, 3) else null
            // A length of -1 tells HttpServer there is no body, so a 404 sends headers only, while
            // a 200 declares and sends exactly 3 bytes.
            exchange.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        // Started before returning; port 0 lets the system pick a free port, which the test reads
        // back through address.port.
        start()
    }

    /**
     * Waits until the download status is no longer LOADING and returns it; a null status also ends
     * the wait, and then the !! fails the test.
     */
    private fun DownloadViewModel.await(): Resource<Ringtone> {
        TestDb.waitFor("download") { downloadStatus.value?.status != Resource.Status.LOADING }
        return downloadStatus.value!!
    }

    @Test
    fun downloadsStoreTheSoundAndUnlockTheRow() {
        TestDb.prefilled(app)
        val server = server()
        try {
            val model = DownloadViewModel(app)
            val base = "http://127.0.0.1:${server.address.port}"
            // The first two rows of category 3 are taken, one to be served and one to hit the 404
            // path.
            val (ok, missing) = TestDb.category(app, 3)
            ok.locationOriginal = "$base/ok.mp3"
            model.downloadRingtone(ok)
            val done = model.await()
            // If the status is not SUCCESS, the download's message is shown as the failure text.
            assertEquals(done.message, Resource.Status.SUCCESS, done.status)
            assertSame(ok, done.data)
            // Reread from the database, so the check sees the stored row and not the in-memory
            // object.
            val stored = TestDb.category(app, 3).first { it.id == ok.id }
            assertTrue(stored.isDownloaded && !stored.isLocked)
            assertTrue(stored.filepath!!.startsWith("content://media/"))

            missing.locationOriginal = "$base/missing.mp3"
            model.downloadRingtone(missing)
            val failed = model.await()
            assertEquals(Resource.Status.ERROR, failed.status)
            // The error message carries the HTTP code of the failed response.
            assertTrue(failed.message!!.contains("404"))
            val unchanged = TestDb.category(app, 3).first { it.id == missing.id }
            assertTrue(unchanged.isLocked && !unchanged.isDownloaded)

            // The bundled sound is copied from the assets; a list with nothing left to fetch completes.
            val bundled = TestDb.category(app, 1)[0]
            model.downloadRingtones(listOf(bundled, ok))
            assertEquals(Resource.Status.SUCCESS, model.await().status)
            assertTrue(TestDb.category(app, 1)[0].isDownloaded)
            // The same list again: both rows are now downloaded, so nothing is fetched and the
            // status is COMPLETED instead of SUCCESS.
            model.downloadRingtones(listOf(bundled, ok))
            assertEquals(Resource.Status.COMPLETED, model.await().status)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun playerPlaysStopsAndReportsErrors() {
        val url = "https://files.example/ringtones/Ringtone_356.mp3"
        // Registers a 2000 ms sound with no preparation delay for this URL, so the shadow player
        // can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(2000, 0))
        val player = PlayerManager(app)
        player.playUrl(url, 4)
        // playUrl reports LOADING at once, before preparation finishes.
        assertEquals(Resource.Status.LOADING, player.playerStatus.value!!.status)
        TestDb.waitFor("prepared") { player.playerStatus.value!!.status == Resource.Status.SUCCESS }
        // The SUCCESS status carries the row number passed to playUrl.
        assertEquals(4, player.playerStatus.value!!.data)
        assertTrue(player.mediaPlayer!!.isPlaying)

        player.pausePlayback()
        assertFalse(player.mediaPlayer!!.isPlaying)
        player.resumePlayback()
        assertTrue(player.mediaPlayer!!.isPlaying)

        // A second press on the same row stops it.
        player.playUrl(url, 4)
        assertEquals(Resource(Resource.Status.COMPLETED, 4, null), player.playerStatus.value)
        assertEquals(null, player.mediaPlayer)

        // Played to its end, the sound resets the row.
        player.playUrl(url, 5)
        TestDb.waitFor("prepared") { player.playerStatus.value!!.status == Resource.Status.SUCCESS }
        // Advancing the main looper by 3 s passes the 2000 ms duration, so the completion callback
        // runs.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(Resource(Resource.Status.COMPLETED, 5, null), player.playerStatus.value)

        val broken = "https://files.example/broken.mp3"
        // setDataSource throws for this URL, so playUrl reports ERROR without any wait.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken), IOException("unreadable"))
        player.playUrl(broken, 6)
        assertEquals(Resource.Status.ERROR, player.playerStatus.value!!.status)
    }

    @Test
    fun timerReceiverPlaysTheGivenSound() {
        val uri = "content://media/external/audio/media/7"
        // Registered under the same content-URI data source that the receiver is expected to set,
        // so the shadow can start playback.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(uri)), ShadowMediaPlayer.MediaInfo(2000, 0))
        var created: ShadowMediaPlayer? = null
        // Captures the shadow of the player the receiver creates, since the test has no other
        // handle on it.
        ShadowMediaPlayer.setCreateListener { _: MediaPlayer, shadow -> created = shadow }
        MediaPlayerReceiver().onReceive(app, Intent("actionPlayTimer").putExtra("extraRingtoneUri", uri))
        assertEquals(ShadowMediaPlayer.State.STARTED, created!!.state)
        assertEquals(DataSource.toDataSource(app, Uri.parse(uri)), created!!.dataSource)
    }
}
