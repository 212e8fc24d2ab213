package com.meltalio.alarmclockringtonesfreealarmsounds.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row of the ringtones table. A bundled sound keeps its asset name in locationFilesystem, a
 * remote one its URL in locationOriginal; once downloaded, locationFilesystem holds the stored
 * sound's URI.
 */
@Entity(tableName = "ringtones")
class Ringtone(
    var fileName: String,
    var categoryName: String,
    var categoryIndex: Int,
    var locationOriginal: String?,
    var locationFilesystem: String?,
    var downloadId: Long?,
    var isRewarded: Boolean,
    var isFavorite: Boolean,
    var isDownloaded: Boolean,
    var length: Int
) {
    /**
     * Stays 0 until inserted. The insert turns 0 into NULL so SQLite assigns the id.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0

    /**
     * Computed from the stored columns; these are not columns themselves.
     */
    val title: String get() = fileName
    val name: String get() = fileName
    val category: Int get() = categoryIndex
    /** In seconds. */
    val duration: Int get() = length

    /** Where the sound is now: the stored file, else the URL, else the bundled asset name. */
    val filepath: String? get() = if (isDownloaded) locationFilesystem else locationOriginal ?: locationFilesystem

    /** A rewarded ringtone that has not been unlocked by a download yet. */
    val isLocked: Boolean get() = isRewarded && !isDownloaded
}
