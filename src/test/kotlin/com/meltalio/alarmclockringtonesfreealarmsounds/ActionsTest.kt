/*
 * Drives the ringtone actions of MainActivity end to end under Robolectric: previewing sounds,
 * setting them as phone, notification, alarm and contact ringtones, the delayed timer, the widget
 * manual, the rate prompt and rewarded unlocks. Each test starts the activity through AppRule.
 * press opens the pager at "Morning Birds", presses an action button and waits for the progress
 * overlay to go away. Results are read back from Settings.System, the activity's started intents,
 * toasts, the database through TestDb and the adapter. A local HTTP server serves the downloads of
 * unlocked categories.
 */
package com.meltalio.alarmclockringtonesfreealarmsounds

import android.Manifest
import android.app.AlarmManager
import android.app.AppOpsManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.NumberPicker
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import com.github.clans.fab.FloatingActionMenu
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.leochuan.ViewPagerLayoutManager
import com.meltalio.alarmclockringtonesfreealarmsounds.adapter.RingtoneAdapter
import com.meltalio.alarmclockringtonesfreealarmsounds.data.DownloadViewModel
import com.meltalio.alarmclockringtonesfreealarmsounds.data.PlayerManager
import com.meltalio.alarmclockringtonesfreealarmsounds.data.Resource
import com.meltalio.alarmclockringtonesfreealarmsounds.utils.RateUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer

import org.robolectric.shadows.ShadowToast
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ActionsTest {
    @get:Rule
    val app = AppRule()

    @Before
    fun playableMedia() {
        // Every media player reports a length of 6000 ms with no preparation delay. A preview
        // therefore starts at once and ends within the 7 seconds idled in the play test.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(6000, 0) }
    }

    /**
     * Read on every access, so it follows the activity of the latest start.
     */
    private val fabMenu get() = app.activity.findViewById<FloatingActionMenu>(R.id.fabMenu)
    /**
     * Read from the database on each access, so fields the app writes, such as filepath and
     * isDownloaded, are current. first throws if category 1 has no such title.
     */
    private val selected get() = TestDb.category(app.app, 1).first { it.title == "Morning Birds" }

    /** Opens the pager at "Morning Birds" and presses a button of the action menu. */
    private fun press(button: Int) {
        // Only the first press in an activity clicks row 1 to open the pager. Later presses find
        // the ViewPagerLayoutManager already set and skip the click.
        if (app.list.layoutManager !is ViewPagerLayoutManager) app.click(1)
        if (button == R.id.fabMenu) {
            // The menu's main button is a private field of FloatingActionMenu, so it is reached by
            // reflection.
            val menuButton = FloatingActionMenu::class.java.getDeclaredField("mMenuButton").apply { isAccessible = true }
            val view = menuButton.get(fabMenu) as View
            view.performClick()
            TestDb.waitFor("menu open") { fabMenu.isOpened }
            // This second click is made only after the menu reports open, and it is the one the
            // test expects to set the phone ringtone.
            view.performClick()
        } else {
            app.activity.findViewById<View>(button).performClick()
        }
        // Every action counts as done once the overlay is GONE. If it stays up, waitFor fails
        // after 10 seconds.
        TestDb.waitFor("the action") { app.activity.findViewById<View>(R.id.progressBarLayout).visibility == View.GONE }
    }

    /** The user's answer on the system's write-settings screen. */
    private fun writeSettings(mode: Int) = app.app.getSystemService(AppOpsManager::class.java)
        .setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.app.packageName, mode)

    /** Whether the image view shows that drawable resource. */
    private fun shows(view: View, id: Int, drawable: Int) =
        view.findViewById<ImageView>(id)!!.drawable.constantState == app.activity.getDrawable(drawable)!!.constantState

    @Test
    fun playButtonPreviewsStopsPausesAndResets() {
        // Frames (the row's progress animation) run only as the test's clock moves, not all at once.
        ShadowChoreographer.setPaused(true)
        app.start()
        app.click(0, R.id.btn_play_stop)
        TestDb.waitFor("playing") { shows(app.row(0), R.id.btn_play_stop, R.drawable.btn_ringtone_stop) }
        // Same provider owner and class as the activity uses, so this is the activity's own
        // PlayerManager.
        val player = ViewModelProvider(app.activity)[PlayerManager::class.java]
        assertTrue(player.mediaPlayer!!.isPlaying)
        // Pausing and resuming the activity pauses and resumes the preview.
        app.controller.pause()
        assertFalse(player.mediaPlayer!!.isPlaying)
        app.controller.resume()
        assertTrue(player.mediaPlayer!!.isPlaying)

        // A second press on the playing row stops the preview and releases the player, which then
        // reads as null.
        app.click(0, R.id.btn_play_stop)
        assertTrue(shows(app.row(0), R.id.btn_play_stop, R.drawable.btn_ringtone_play))
        assertNull(player.mediaPlayer)

        // Played to its end, the row resets.
        app.click(1, R.id.btn_play_stop)
        TestDb.waitFor("playing") { shows(app.row(1), R.id.btn_play_stop, R.drawable.btn_ringtone_stop) }
        // Advances the paused clock by 7 seconds, past the 6000 ms length. Completion fires and
        // the row's animation frames run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        assertTrue(shows(app.row(1), R.id.btn_play_stop, R.drawable.btn_ringtone_play))
    }

    @Test
    fun setsPhoneNotificationAndAlarmSoundsWithTheWriteGrant() {
        app.start()
        // Grants WRITE_SETTINGS through app ops, as the user would on the system screen.
        writeSettings(AppOpsManager.MODE_ALLOWED)
        press(R.id.fabMenu)
        val stored = selected.filepath!!
        assertTrue(selected.isDownloaded && stored.startsWith("content://"))
        assertEquals(stored, Settings.System.getString(app.activity.contentResolver, Settings.System.RINGTONE))
        assertEquals(app.activity.getString(R.string.complete), ShadowToast.getTextOfLatestToast())

        // Later presses reuse the stored uri, so the same string lands in each setting.
        press(R.id.fabSms)
        assertEquals(stored, Settings.System.getString(app.activity.contentResolver, Settings.System.NOTIFICATION_SOUND))
        press(R.id.fabAlarm)
        assertEquals(stored, Settings.System.getString(app.activity.contentResolver, Settings.System.ALARM_ALERT))
        assertEquals(app.activity.getString(R.string.sound_added_to_alarm_list), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withoutTheGrantTheSettingsScreenIsAskedForFirst() {
        app.start()
        // MODE_ERRORED leaves the write grant denied.
        writeSettings(AppOpsManager.MODE_ERRORED)
        // Nothing resolves the write-settings intent yet, so this press only shows the error toast
        // and leaves the alarm unset.
        press(R.id.fabAlarm)
        assertEquals(app.activity.getString(R.string.error_msg), ShadowToast.getTextOfLatestToast())
        assertNull(Settings.System.getString(app.activity.contentResolver, Settings.System.ALARM_ALERT))

        val settings = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:${app.activity.packageName}"))
        // Registers a handler for the package's write-settings intent, so the next press starts
        // that screen instead of failing.
        shadowOf(app.activity.packageManager).addResolveInfoForIntent(settings, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "WriteSettings" }
        })
        press(R.id.fabAlarm)
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(app.activity).nextStartedActivity.action)
        assertNull(Settings.System.getString(app.activity.contentResolver, Settings.System.ALARM_ALERT))
        writeSettings(AppOpsManager.MODE_ALLOWED)
        // Returning to the activity with the grant now allowed completes the alarm set that was
        // left pending.
        app.controller.pause().resume()
        assertEquals(selected.filepath, Settings.System.getString(app.activity.contentResolver, Settings.System.ALARM_ALERT))
    }

    /**
     * Provider registered for the contacts authority. Every query returns one contact with _ID 7,
     * and update keeps the CUSTOM_RINGTONE value the app writes in the static ringtone.
     */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(ContactsContract.Contacts._ID)).apply { addRow(arrayOf(7)) }
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?): Int {
            ringtone = values?.getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE)
            return 1
        }
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        /**
         * Static, so it outlives the provider instance. Nothing here clears it between tests.
         */
        companion object { var ringtone: String? = null }
    }

    @Test
    fun contactPickerSetsTheContactsRingtone() {
        // Registered before start, so the activity's contacts queries reach Contacts.
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        // Both permissions are granted up front, so no permission request interrupts the flow.
        shadowOf(app.app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        app.start()
        press(R.id.fabContact)
        val picker = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals(103, picker.requestCode)
        assertEquals(Intent.ACTION_PICK, picker.intent.action)
        val contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")
        // Answers the picker with contact 7, the id the provider's query returns.
        shadowOf(app.activity).receiveResult(picker.intent, android.app.Activity.RESULT_OK, Intent().setData(contact))
        assertEquals(selected.filepath, Contacts.ringtone)
    }

    @Test
    fun timerPlaysTheSoundAfterThePickedDelay() {
        app.start()
        press(R.id.fabTimer)
        val dialog = app.activity.supportFragmentManager.findFragmentByTag("TimerPickerDialog") as DialogFragment
        // 0 minutes and 5 seconds, so the delay is 5 seconds.
        dialog.requireView().findViewById<NumberPicker>(R.id.secondsPicker).value = 5
        // Taken just before the click, so the scheduled time minus this falls between 5000 and
        // 5500 ms, leaving room for the work in between.
        val now = System.currentTimeMillis()
        dialog.requireView().findViewById<View>(R.id.btnSetTimer).performClick()
        val alarm = shadowOf(app.activity.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        val operation = alarm.operation!!
        assertTrue(alarm.triggerAtTime - now in 5000..5500)
        // The intent the scheduled operation delivers carries the ringtone's stored uri.
        val fired = shadowOf(operation).savedIntent
        assertEquals(selected.filepath, fired.getStringExtra("extraRingtoneUri"))

        var played: ShadowMediaPlayer? = null
        // Captures the shadow of the next media player created, which the delivered intent should
        // start.
        ShadowMediaPlayer.setCreateListener { _, shadow -> played = shadow }
        // Sending the operation delivers what the alarm would at its time, without moving the
        // clock.
        operation.send()
        TestDb.waitFor("the timer sound") { played?.state == ShadowMediaPlayer.State.STARTED }
    }

    @Test
    fun widgetManualOpensForTheChosenRingtone() {
        app.start()
        press(R.id.fabWidget)
        val dialog = app.activity.supportFragmentManager.findFragmentByTag("WidgetManualDialog") as DialogFragment
        assertTrue(dialog.requireDialog().isShowing)
        dialog.requireView().findViewById<View>(R.id.btnGotIt).performClick()
        // After "Got it" the fragment manager drops the sheet, so its tag no longer resolves.
        TestDb.waitFor("closed") { app.activity.supportFragmentManager.findFragmentByTag("WidgetManualDialog") == null }
    }

    /** Sets the alarm sound in a new activity and returns the rate prompt that follows, if any. */
    private fun ratePromptAfterASet(): AlertDialog? {
        // On the first call controller is not initialized yet; runCatching swallows the exception
        // this throws.
        runCatching { app.controller.pause().stop().destroy() }
        app.start()
        writeSettings(AppOpsManager.MODE_ALLOWED)
        // Remembered so that a dialog left over from the previous round is not taken for a new
        // prompt.
        val before = ShadowDialog.getLatestDialog()
        press(R.id.fabAlarm)
        // Runs 3 seconds of the main looper's clock, so a prompt posted after the set has time to
        // appear.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // Null when no new, showing AlertDialog appeared.
        return (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it !== before && it.isShowing }
    }

    @Test
    fun ratePromptAnswersAndNeverAgainOnceRated() {
        // "Not now" closes the prompt without saving an answer, so the next set prompts again.
        ratePromptAfterASet()!!.findViewById<View>(R.id.btnNotNow)!!.performClick()
        assertFalse(RateUtils.isRated(app.activity))

        // "No" saves the answer and starts nothing.
        ratePromptAfterASet()!!.findViewById<View>(R.id.btnNo)!!.performClick()
        assertTrue(RateUtils.isRated(app.activity))
        assertNull(shadowOf(app.activity).nextStartedActivity)

        // Clears the saved answer so the prompt comes back for "Yes".
        RateUtils.setRated(false, app.activity)
        val prompt = ratePromptAfterASet()!!
        assertEquals(app.activity.getString(R.string.rate_title), prompt.findViewById<android.widget.TextView>(R.id.dialogText)!!.text)
        prompt.findViewById<View>(R.id.btnYes)!!.performClick()
        assertTrue(RateUtils.isRated(app.activity))
        // "Yes" saves the answer and opens the store page for this package.
        assertEquals("market://details?id=${app.activity.packageName}", shadowOf(app.activity).nextStartedActivity.dataString)

        // Once rated, no prompt follows a set.
        assertNull(ratePromptAfterASet())
    }

    /** Watches the reward video of the row at position; with a reward, its category downloads from a local server. */
    private fun watchRewardVideo(position: Int, category: Int, reward: Boolean): AlertDialog {
        // Port 0 lets the system choose a free port. Every path answers 200 with three bytes,
        // enough for a download to complete.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { it.sendResponseHeaders(200, 3); it.responseBody.write(byteArrayOf(1, 2, 3)); it.close() }
            start()
        }
        // Points each ringtone of the category at the server by its id. The work runs off the main
        // thread through TestDb.
        TestDb.offMain {
            val dao = com.meltalio.alarmclockringtonesfreealarmsounds.data.RingtonesDB.getInstance(app.app).ringtoneDao
            dao.getByCategory(category).forEach { it.locationOriginal = "http://127.0.0.1:${server.address.port}/${it.id}.mp3"; dao.update(it) }
        }
        // The clicked row opens the watch-video dialog, which the next line takes.
        app.click(position)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The load on opening finds no fill; "watch" loads again and shows the test's ad.
        RewardedAd.fill = RewardedAd(if (reward) object : RewardItem {
            override val amount = 1
            override val type = "unlock"
        } else null)
        dialog.findViewById<View>(R.id.btnYes)!!.performClick()
        // Ends on the first toast, or once the whole category is downloaded.
        TestDb.waitFor("the video") { ShadowToast.shownToastCount() > 0 || TestDb.category(app.app, category).all { it.isDownloaded } }
        // The category's SUCCESS ends the reward: its load does not run again.
        val downloads = ViewModelProvider(app.activity)[DownloadViewModel::class.java].downloadStatus
        if (reward) {
            // After SUCCESS, half a second more of looping gives a repeated load time to replace
            // the status, which the assert would then catch.
            TestDb.waitFor("the downloads") { downloads.value?.status == Resource.Status.SUCCESS }
            val settled = System.currentTimeMillis() + 500
            TestDb.waitFor("no rerun") { System.currentTimeMillis() > settled }
            assertEquals(Resource.Status.SUCCESS, downloads.value?.status)
        }
        // With reward false no download is expected, so the server is stopped without waiting for
        // one.
        server.stop(0)
        return dialog
    }

    @Test
    fun rewardUnlocksTheBonusRowsAndAPromoCategory() {
        app.start()
        // Row 28 is the first locked bonus row, from category 2.
        val bonus = watchRewardVideo(28, 2, reward = true)
        assertEquals(app.activity.getString(R.string.bonus_watch_video_ad), bonus.findViewById<android.widget.TextView>(R.id.dialogText)!!.text)
        assertTrue(shows(bonus.window!!.decorView, R.id.dialogImage, R.drawable.ic_dialog_header_bonus))
        // View type 0 is an unlocked ringtone row; rows 28 to 32 were type 5 while locked.
        TestDb.waitFor("unlocked bonus rows") { (28..32).all { app.adapter.getItemViewType(it) == 0 } }
        assertTrue(TestDb.category(app.app, 2).all { !it.isLocked })

        // Third from the end is the first promo row, for category 3.
        val promo = app.adapter.itemCount - 3
        assertTrue(app.adapter.getItem(promo) is RingtoneAdapter.FirstAppItem)
        val first = watchRewardVideo(promo, 3, reward = true)
        assertTrue(shows(first.window!!.decorView, R.id.dialogImage, R.drawable.ic_dialog_header_first_app))
        TestDb.waitFor("category 3 listed") { app.titles().contains("Ba Da Boom") }
        // 30 titles before plus category 3's: 55 in all means category 3 adds 25.
        assertEquals(55, app.titles().size)
        // The unlocked promo row leaves the list, so the second promo moves to second from the
        // end, just before the footer.
        assertFalse((0 until app.adapter.itemCount).any { app.adapter.getItem(it) is RingtoneAdapter.FirstAppItem })
        assertTrue(app.adapter.getItem(app.adapter.itemCount - 2) is RingtoneAdapter.SecondAppItem)
    }

    @Test
    fun noRewardOrNoConnectionUnlocksNothing() {
        app.start()
        // Second from the end is the promo row for category 4. With a null reward item the ad
        // grants nothing.
        watchRewardVideo(app.adapter.itemCount - 2, 4, reward = false)
        assertEquals(app.activity.getString(R.string.complete_video_ad), ShadowToast.getTextOfLatestToast())
        assertTrue(TestDb.category(app.app, 4).none { it.isDownloaded })

        val connectivity = shadowOf(app.activity.getSystemService(android.net.ConnectivityManager::class.java))
        // A null active network means no connection, so "Yes" on the bonus dialog only shows the
        // check-internet toast.
        connectivity.setActiveNetworkInfo(null)
        app.click(28)
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<View>(R.id.btnYes)!!.performClick()
        assertEquals(app.activity.getString(R.string.checkinternet), ShadowToast.getTextOfLatestToast())
        assertTrue(TestDb.category(app.app, 2).all { it.isLocked })
    }
}
