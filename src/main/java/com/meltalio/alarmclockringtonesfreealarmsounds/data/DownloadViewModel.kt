/*
 * Each request sets LOADING, then runs on one background thread that fetches each
 * not-yet-downloaded ringtone, writes it through save and updates its row with dao.update; the
 * outcome is posted once per request. With a single thread, a second request waits until the first
 * finishes. The Ringtone objects passed in are changed in place on that thread, so the caller sees
 * their new locationFilesystem, isDownloaded and isRewarded.
 */
package com.meltalio.alarmclockringtonesfreealarmsounds.data

import android.app.Application
import android.content.ContentValues
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Fetches ringtones (over HTTP, or from the bundled assets) off the main thread and stores them
 * where the system can use them as ringtones. A stored ringtone is downloaded, unlocked and points
 * at its stored copy, in the database and in the object that was passed in.
 */
class DownloadViewModel(application: Application) : AndroidViewModel(application) {

    private val executor = Executors.newSingleThreadExecutor()
    private val dao = RingtonesDB.getInstance(application).ringtoneDao
    private val status = MutableLiveData<Resource<Ringtone>>()
    val downloadStatus: LiveData<Resource<Ringtone>> get() = status

    fun downloadRingtone(ringtone: Ringtone) = downloadRingtones(listOf(ringtone))

    /**
     * SUCCESS once all are stored, ERROR with the first failure's message, and COMPLETED when
     * every one of them was downloaded already.
     */
    fun downloadRingtones(ringtones: List<Ringtone>) {
        // Set directly rather than posted, so this must be called on the main thread; observers
        // see LOADING before any work starts.
        status.value = Resource.loading()
        executor.execute {
            var error: String? = null
            var last: Ringtone? = null
            // An empty list ends in COMPLETED, like one whose items are all downloaded.
            for (ringtone in ringtones.filter { !it.isDownloaded }) {
                try {
                    store(ringtone)
                    last = ringtone
                } catch (e: Exception) {
                    // One failure does not stop the rest; only the first message is kept. E.g.
                    // three items with the second failing: the first and third are stored, and
                    // ERROR carries the second's message with the third as data.
                    error = error ?: "${ringtone.title}: ${e.message ?: e.javaClass.simpleName}"
                }
            }
            status.postValue(
                when {
                    error != null -> Resource.error(error, last)
                    last != null -> Resource.success(last)
                    else -> Resource.completed()
                }
            )
        }
    }

    private fun store(ringtone: Ringtone) {
        val url = ringtone.locationOriginal
        // A non-null URL means a remote sound; otherwise locationFilesystem names a bundled asset,
        // and if that is null too the !! throws and this item fails.
        val uri = if (url != null) {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                // Reading responseCode performs the request; anything but 200 becomes an
                // IOException that downloadRingtones records as this item's failure.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    throw IOException("HTTP ${connection.responseCode}")
                }
                connection.inputStream.use { save(it, ringtone) }
            } finally {
                connection.disconnect()
            }
        } else {
            getApplication<Application>().assets.open(ringtone.locationFilesystem!!).use { save(it, ringtone) }
        }
        // From here filepath returns the stored copy's URI and isLocked is false.
        ringtone.locationFilesystem = uri.toString()
        ringtone.isDownloaded = true
        ringtone.isRewarded = false
        // Runs on the executor thread, off the main thread.
        dao.update(ringtone)
    }

    /** MediaStore Audio from SDK 29 on; the public Ringtones folder before. */
    private fun save(input: InputStream, ringtone: Ringtone): Uri {
        val resolver = getApplication<Application>().contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, ringtone.title + ".mp3")
            put(MediaStore.MediaColumns.TITLE, ringtone.title)
            put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg")
            put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true)
            put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true)
            put(MediaStore.Audio.AudioColumns.IS_ALARM, true)
        }
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_RINGTONES)
            // Keeps the new entry hidden from other apps until the copy is finished and the flag
            // is cleared again.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1)
            val uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)
                ?: throw IOException("MediaStore refused ${ringtone.title}")
            resolver.openOutputStream(uri).use { out -> input.copyTo(out ?: throw IOException("No stream for $uri")) }
            resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
            return uri
        }
        @Suppress("DEPRECATION")
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).apply { mkdirs() }
        // Named after the title, so a second ringtone with the same title overwrites this file.
        val file = File(dir, ringtone.title + ".mp3")
        FileOutputStream(file).use { input.copyTo(it) }
        @Suppress("DEPRECATION")
        values.put(MediaStore.MediaColumns.DATA, file.absolutePath)
        // If the MediaStore insert yields no URI, the plain file URI is returned instead.
        @Suppress("DEPRECATION")
        return resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.absolutePath)!!, values) ?: Uri.fromFile(file)
    }

    override fun onCleared() {
        // Lets a running download finish but accepts no new ones.
        executor.shutdown()
    }
}
