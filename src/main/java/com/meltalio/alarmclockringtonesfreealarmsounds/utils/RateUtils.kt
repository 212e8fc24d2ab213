package com.meltalio.alarmclockringtonesfreealarmsounds.utils

import android.content.Context

/** Whether the user has answered the rate prompt, kept in the app's preferences. */
object RateUtils {
    private const val PREFERENCES = "rate"
    private const val RATED = "rated"

    /**
     * Defaults to false, so a user who never answered counts as not rated.
     */
    fun isRated(context: Context): Boolean =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(RATED, false)

    fun setRated(rated: Boolean, context: Context) {
        // apply() writes to disk in the background; isRated reads the new value back at once.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(RATED, rated).apply()
    }
}
