/*
 * A JUnit rule each test class holds as app. start opens the prefilled database, builds
 * MainActivity through its full lifecycle and waits until the list has rows. The getters read the
 * current activity's views on each access. row and click scroll to a position and wait for its
 * view holder before acting. after tears the activity down, drops the database singleton and the
 * app's statics, and clears the ad fills so no test sees another's ads.
 */
package com.meltalio.alarmclockringtonesfreealarmsounds

import android.app.Application
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.rewarded.RewardedAd
import com.meltalio.alarmclockringtonesfreealarmsounds.adapter.RingtoneAdapter
import com.meltalio.alarmclockringtonesfreealarmsounds.data.Ringtone
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/** Starts MainActivity as the app does and waits for the prefilled list; cleans up the app's statics after. */
class AppRule : ExternalResource() {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val list: RecyclerView get() = activity.findViewById(R.id.ringtonesListView)
    val adapter: RingtoneAdapter get() = list.adapter as RingtoneAdapter
    val toolbar: Toolbar get() = activity.findViewById(R.id.toolbar)

    fun start(): MainActivity {
        // Binds the database singleton to this test's sandbox before threads of an earlier test can.
        TestDb.prefilled(app)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Requires more than one adapter item and at least one laid-out child, so row and click
        // can find views.
        TestDb.waitFor("the list") { list.adapter != null && adapter.itemCount > 1 && list.childCount > 0 }
        return activity
    }

    /** The ringtones the list shows, in order. */
    fun titles(): List<String> = (0 until adapter.itemCount).mapNotNull { (adapter.getItem(it) as? Ringtone)?.title }

    fun row(position: Int): View {
        list.scrollToPosition(position)
        // Scrolling is posted work, so the holder exists only after the looper runs.
        TestDb.waitFor("row $position") { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    fun click(position: Int, id: Int? = null) {
        val row = row(position)
        (if (id == null) row else row.findViewById(id)).performClick()
        // Always true: it runs the main looper once, so work posted by the click executes.
        TestDb.waitFor("click") { true }
    }

    override fun after() {
        // Only when start ran; a test that fails before it leaves controller uninitialized.
        if (::controller.isInitialized) controller.pause().stop().destroy()
        TestDb.reset()
        BaseApplication.onExit()
        // Clears queued native ads and the interstitial and rewarded fills, so ads set in one test
        // do not reach the next.
        AdLoader.fill.clear()
        InterstitialAd.fill = null
        RewardedAd.fill = null
    }
}
