/*
 * playUrl and playUri differ only in how the data source is set; both go through play, which
 * replaces any current player, prepares the new one asynchronously and starts it when ready. Every
 * exit path (completion, stop, error) goes through release, which clears the player, position and
 * paused flag together.
 */
package com.meltalio.alarmclockringtonesfreealarmsounds.data

import android.app.Application
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * Plays one ringtone preview at a time. playerStatus carries the playing row's position: LOADING
 * while it prepares, SUCCESS once it plays, COMPLETED when it ends or is stopped, ERROR when it
 * cannot play.
 */
class PlayerManager(application: Application) : AndroidViewModel(application) {

    private val tag = "PlayerManager"
    var mediaPlayer: MediaPlayer? = null
        private set
    /**
     * -1 while nothing plays.
     */
    private var playingPosition = -1
    private var paused = false
    private val status = MutableLiveData<Resource<Int>>()
    val playerStatus: LiveData<Resource<Int>> get() = status

    /** A remote URL, or the name of a bundled asset. */
    fun playUrl(path: String, position: Int) = play(position) { player ->
        if (path.startsWith("http://") || path.startsWith("https://")) {
            player.setDataSource(path)
        } else {
            // Closing the asset descriptor right after setDataSource is allowed; the player does
            // not need it kept open.
            getApplication<Application>().assets.openFd(path).use {
                player.setDataSource(it.fileDescriptor, it.startOffset, it.length)
            }
        }
    }

    /** A downloaded sound. */
    fun playUri(uri: Uri, position: Int) = play(position) { player ->
        player.setDataSource(getApplication(), uri)
    }

    /** A second press on the row that is playing stops it. */
    private fun play(position: Int, setSource: (MediaPlayer) -> Unit) {
        // Read before stopPlayback, which resets playingPosition to -1. E.g. row 3 playing and row
        // 3 tapped: COMPLETED(3), then return; row 5 tapped instead: COMPLETED(3), then
        // LOADING(5).
        val samePosition = mediaPlayer != null && position == playingPosition
        stopPlayback()
        if (samePosition) return

        playingPosition = position
        status.value = Resource.loading(position)
        val player = MediaPlayer()
        mediaPlayer = player
        try {
            player.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build())
            setSource(player)
            player.setOnPreparedListener {
                it.start()
                status.value = Resource.success(position)
            }
            player.setOnCompletionListener { stopPlayback() }
            player.setOnErrorListener { _, what, extra ->
                fail("Player error $what/$extra")
                // Returning true marks the error as handled, so the completion listener is not
                // called as well.
                true
            }
            player.prepareAsync()
        } catch (e: Exception) {
            fail(e.message)
        }
    }

    private fun fail(message: String?) {
        Log.e(tag, "Cannot play: $message")
        // Taken before release resets it, so ERROR names the row that failed.
        val position = playingPosition
        release()
        status.value = Resource.error(message, position)
    }

    fun stopPlayback() {
        if (mediaPlayer == null) return
        val position = playingPosition
        release()
        status.value = Resource.completed(position)
    }

    fun pausePlayback() {
        if (mediaPlayer?.isPlaying == true) {
            mediaPlayer?.pause()
            // The flag lets resumePlayback act only on a player this method paused, not on one
            // still preparing.
            paused = true
        }
    }

    fun resumePlayback() {
        if (paused) {
            paused = false
            mediaPlayer?.start()
        }
    }

    private fun release() {
        mediaPlayer?.release()
        mediaPlayer = null
        playingPosition = -1
        paused = false
    }

    override fun onCleared() {
        // Releases without posting a status.
        release()
    }
}
