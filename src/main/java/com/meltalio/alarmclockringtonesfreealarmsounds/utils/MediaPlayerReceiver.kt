/*
 * On its own action, plays once the sound whose URI string is in the intent extra, and releases
 * the player when it ends.
 */
package com.meltalio.alarmclockringtonesfreealarmsounds.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.util.Log

/**
 * Plays the sound of a timer (set by MainActivity through AlarmManager) when it fires.
 */
class MediaPlayerReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_PLAY_TIMER) return
        val uri = intent.getStringExtra(EXTRA_RINGTONE_URI) ?: return
        // create returns an already prepared player, or null when the URI cannot be played.
        val player = MediaPlayer.create(context, Uri.parse(uri))
        if (player == null) {
            Log.e("MediaPlayerReceiver", "Cannot play $uri")
            return
        }
        // Nothing else holds the player, so it releases itself on completion.
        player.setOnCompletionListener { it.release() }
        player.start()
    }

    companion object {
        const val ACTION_PLAY_TIMER = "actionPlayTimer"
        const val EXTRA_RINGTONE_URI = "extraRingtoneUri"
    }
}
