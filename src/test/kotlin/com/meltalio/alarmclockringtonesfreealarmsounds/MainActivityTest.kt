/*
 * Checks MainActivity's list behaviour under Robolectric through AppRule: title search, favourites
 * and the spinner's list modes, opening the pager and going back with interstitials in between,
 * the side menu, refreshing when the connection returns, the footer's store link and native ad
 * placement. Each test starts from the prefilled database and reads results from the adapter,
 * views, the fragment manager and started intents. It runs the main looper wherever work posts
 * back.
 */
package com.meltalio.alarmclockringtonesfreealarmsounds

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.widget.FrameLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import com.github.clans.fab.FloatingActionMenu
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.nativead.NativeAd
import com.leochuan.ViewPagerLayoutManager
import com.meltalio.alarmclockringtonesfreealarmsounds.adapter.RingtoneAdapter
import com.meltalio.alarmclockringtonesfreealarmsounds.data.Ringtone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val app = AppRule()

    @Test
    fun searchFiltersTitlesIgnoringCase() {
        app.start()
        val search = app.toolbar.menu.findItem(R.id.actionSearch).actionView as SearchView
        search.setQuery("morning", false)
        // Fewer than 30 means the filter ran; the whole list has 30 titles, 25 bundled and 5
        // bonus.
        TestDb.waitFor("the filter") { app.titles().size < 30 }
        // The query is lower case and the titles are capitalized, and "NYC Morning" shows a match
        // need not be at the start.
        assertEquals(
            listOf("Morning Birds", "Good Morning Sunshine", "Morning Beat", "Morning Glory", "Morning Music",
                "Morning Tunes", "Morning Strings", "NYC Morning"),
            app.titles()
        )
        // Clearing the query brings back all 30 titles.
        search.setQuery("", false)
        TestDb.waitFor("the whole list") { app.titles().size == 30 }
    }

    @Test
    fun favouriteIsSavedAndListedInFavouritesMode() {
        app.start()
        // Row 0 is "8 Bit Alert". The heart saves it to the database first, then the adapter's
        // item follows.
        app.click(0, R.id.btnFavorites)
        TestDb.waitFor("the saved favourite") { TestDb.category(app.app, 1)[0].isFavorite }
        TestDb.waitFor("the heart") { (app.adapter.getItem(0) as Ringtone).isFavorite }

        val spinner = app.toolbar.menu.findItem(R.id.spinner).actionView as Spinner
        // Each selection is preceded by a touch on the spinner, as from a user.
        shadowOf(spinner).onTouchListener.onTouch(spinner, null)
        // Position 1 is FAV mode, which lists only the one favourite.
        spinner.setSelection(1)
        TestDb.waitFor("favourites") { app.adapter.listMode == RingtoneAdapter.ListMode.FAV }
        assertEquals(listOf("8 Bit Alert"), app.titles())

        shadowOf(spinner).onTouchListener.onTouch(spinner, null)
        // Position 2 is DOWN mode. Nothing is downloaded yet, so no titles are listed.
        spinner.setSelection(2)
        TestDb.waitFor("downloaded") { app.adapter.listMode == RingtoneAdapter.ListMode.DOWN }
        assertEquals(emptyList<String>(), app.titles())
    }

    @Test
    fun rowOpensThePagerAndBackReturnsThenExits() {
        val activity = app.start()
        // An interstitial ready for the next load to return.
        InterstitialAd.fill = InterstitialAd()
        // The first click opens the pager at once and loads an interstitial into BaseApplication.
        app.click(1)
        assertTrue(app.list.layoutManager is ViewPagerLayoutManager)
        val fab = activity.findViewById<FloatingActionMenu>(R.id.fabMenu)
        assertFalse(fab.isMenuButtonHidden)
        assertNotNull(BaseApplication.interstitialAd)

        // Back from the pager restores the list and hides the menu button.
        activity.onBackPressed()
        assertFalse(app.list.layoutManager is ViewPagerLayoutManager)
        assertTrue(fab.isMenuButtonHidden)

        // From the second click the loaded interstitial shows first; its dismissal opens the pager.
        app.click(3)
        assertNull(BaseApplication.interstitialAd)
        assertTrue(app.list.layoutManager is ViewPagerLayoutManager)
        // The pager still opens on the clicked row, "Bubble".
        assertEquals("Bubble", (app.adapter.getItem(3) as Ringtone).title)

        // Once the first one is dismissed, clicks load interstitials again.
        activity.onBackPressed()
        InterstitialAd.fill = InterstitialAd()
        app.click(4)
        assertNotNull(BaseApplication.interstitialAd)

        // The first back closes the pager and the second finishes the activity.
        activity.onBackPressed()
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun menuButtonOpensAndClosesTheMenu() {
        val activity = app.start()
        val button = activity.findViewById<View>(R.id.menuButton)
        button.performClick()
        // The menu is a fragment in menuContainer. The button adds and removes it, and isMenuOpen
        // follows.
        TestDb.waitFor("the menu") { activity.supportFragmentManager.findFragmentById(R.id.menuContainer)?.isAdded == true }
        assertTrue(activity.isMenuOpen)
        button.performClick()
        TestDb.waitFor("no menu") { activity.supportFragmentManager.findFragmentById(R.id.menuContainer)?.isAdded != true }

        button.performClick()
        TestDb.waitFor("the menu") { activity.supportFragmentManager.findFragmentById(R.id.menuContainer)?.isAdded == true }
        // Back with the menu open closes only the menu, not the activity.
        activity.onBackPressed()
        TestDb.waitFor("no menu") { activity.supportFragmentManager.findFragmentById(R.id.menuContainer)?.isAdded != true }
        assertFalse(activity.isMenuOpen || activity.isFinishing)
    }

    @Test
    fun connectionBackRefreshesTheList() {
        val activity = app.start()
        val overlay = activity.findViewById<FrameLayout>(R.id.progressBarLayout)
        val connectivity = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        // Shown by hand so the test can see whether a refresh hides it.
        overlay.visibility = View.VISIBLE
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        TestDb.waitFor("the broadcast") { true }
        // A disconnected broadcast leaves the overlay up.
        assertEquals(View.VISIBLE, overlay.visibility)

        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // On a connected broadcast the list reloads, which hides the overlay and lists all 30
        // titles.
        TestDb.waitFor("the refresh") { overlay.visibility == View.GONE }
        assertEquals(30, app.titles().size)
    }

    @Test
    fun moreAppsFooterOpensTheMakersStorePage() {
        val activity = app.start()
        // The last row is the footer.
        app.click(app.adapter.itemCount - 1)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(activity.getString(R.string.developer_page), started.dataString)
    }

    @Test
    fun nativeAdsShowWhenLoadedAndHideOtherwise() {
        // Queued before start, so the activity's first native ad load receives it.
        AdLoader.fill.add(NativeAd("Loaded headline", "Body", callToAction = "Install"))
        val activity = app.start()
        TestDb.waitFor("the ad") { activity.findViewById<View>(R.id.adPlaceholder).visibility == View.VISIBLE }
        val placeholder = activity.findViewById<FrameLayout>(R.id.adPlaceholder)
        assertEquals("Loaded headline", placeholder.findViewById<TextView>(R.id.ad_headline).text.toString())
        // The list's first ad slot reuses the loaded ad.
        assertEquals(1, app.adapter.getItemViewType(2))
        assertEquals("Loaded headline", app.row(2).findViewById<TextView>(R.id.ad_headline).text.toString())
    }

    @Test
    fun noNativeAdLeavesPlaceholderAndSlotsHidden() {
        val activity = app.start()
        // With no ad loaded, the placeholder is GONE and so is the row at the first ad slot.
        TestDb.waitFor("no ad") { activity.findViewById<View>(R.id.adPlaceholder).visibility == View.GONE }
        assertEquals(View.GONE, app.row(2).visibility)
    }
}
