/*
 * Drives the one screen that lists ringtones, plays previews and applies the selected ringtone as
 * the phone ringtone, notification sound, alarm sound, contact ringtone, timer sound or widget.
 * Lists arrive as LiveData from RingtonesViewModel, are filtered in observeRingtones and reach
 * RingtoneAdapter through setupRingtoneList; DownloadViewModel and PlayerManager report progress
 * through status observers set up in onCreate. An action that first needs a download, a permission
 * or the write-settings screen is parked in pendingAction. performPendingAction resumes it after a
 * download succeeds, a permission result arrives, or onResume finds write access granted. Locked
 * items are unlocked by watching a rewarded video, and interstitial and native ads are shown
 * around list taps and layout switches.
 */
package com.meltalio.alarmclockringtonesfreealarmsounds

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.Cursor
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.ContactsContract
import android.provider.Settings
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.PagerSnapHelper
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.leochuan.ScaleLayoutManager
import com.leochuan.ViewPagerLayoutManager
import com.meltalio.alarmclockringtonesfreealarmsounds.adapter.RingtoneAdapter
import com.meltalio.alarmclockringtonesfreealarmsounds.adapter.RingtoneSpinnerAdapter
import com.meltalio.alarmclockringtonesfreealarmsounds.data.DownloadViewModel
import com.meltalio.alarmclockringtonesfreealarmsounds.data.PlayerManager
import com.meltalio.alarmclockringtonesfreealarmsounds.data.Resource
import com.meltalio.alarmclockringtonesfreealarmsounds.data.Ringtone
import com.meltalio.alarmclockringtonesfreealarmsounds.data.RingtonesDB
import com.meltalio.alarmclockringtonesfreealarmsounds.data.RingtonesViewModel
import com.meltalio.alarmclockringtonesfreealarmsounds.utils.AppUtils
import com.meltalio.alarmclockringtonesfreealarmsounds.utils.MediaPlayerReceiver
import com.meltalio.alarmclockringtonesfreealarmsounds.utils.NativeAdUtils
import com.meltalio.alarmclockringtonesfreealarmsounds.utils.RateUtils
import com.meltalio.alarmclockringtonesfreealarmsounds.utils.TimerPickerDialog
import com.meltalio.alarmclockringtonesfreealarmsounds.utils.WidgetManualDialog
import java.util.Date

/**
 * The same RecyclerView and adapter serve two modes: a vertical list with dividers, and a
 * horizontal snapping carousel where the centred item is the selection and the floating action
 * menu is visible. Back steps out in order: first the menu fragment, then the carousel, then the
 * activity itself.
 */
@Suppress("NAME_SHADOWING")
class MainActivity : AppCompatActivity(), MenuFragment.MenuListener, RefreshListener {

    /**
     * Names the deferred action that performPendingAction runs once its blocker clears. FAVORITE
     * has no branch there and, like NONE, does nothing. The action methods reset the value to NONE
     * when they run through, and denials or failures reset it too.
     */
    enum class PendingAction {
        RINGTONE, CONTACT_RINGTONE, SMS, ALARM, TIMER, WIDGET, FAVORITE, NONE, DOWNLOAD_REWARDED_RINGTONE
    }

    /**
     * Read-only view of menuOpen; the toolbar menu button uses it to choose between opening and
     * closing the menu fragment.
     */
    val isMenuOpen: Boolean
        get() = menuOpen

    private lateinit var ringtonesViewModel: RingtonesViewModel
    private var downloadViewModel: DownloadViewModel? = null
    private var mediaPlayerViewModel: PlayerManager? = null
    private var analytics: FirebaseAnalytics? = null
    /**
     * At most one of these three is observed at a time: before any list switch, the observers on
     * all three are removed and all three are set to null, and only the newly chosen one is
     * fetched and observed again.
     */
    var allRingtones: LiveData<List<Ringtone>>? = null
    var favoriteRingtones: LiveData<List<Ringtone>>? = null
    var downloadedRingtones: LiveData<List<Ringtone>>? = null
    private var scaleLayoutManager: ScaleLayoutManager? = null
    private lateinit var simpleDividerItemDecoration: SimpleDividerItemDecoration
    private lateinit var spinnerAdapter: RingtoneSpinnerAdapter
    private var ringtonesAdapter: RingtoneAdapter? = null
    /**
     * True from the moment an interstitial goes full screen until it is dismissed. While it is
     * true, item taps neither start loading another interstitial nor try to show one.
     */
    private var adShowing = false
    private var searchView: SearchView? = null
    private var spinner: Spinner? = null
    /**
     * Set when the rate dialog actually opens, so later successful actions in this activity
     * instance skip it even when RateUtils has no rating recorded.
     */
    private var ratingDialogShown = false
    /**
     * Set just before the system write-settings screen is opened; onResume reads it to tell a
     * return from that screen apart from any other resume, then clears it.
     */
    private var waitingForWriteSettings = false
    private lateinit var nativeAdView: NativeAdView
    private lateinit var connectivityReceiver: ConnectivityReceiver
    private var menuOpen = false
    /**
     * Built on the first call of loadNativeAd that finds no cached ad, then reused for later
     * requests.
     */
    private var nativeAdLoader: AdLoader? = null
    private var rewardedAd: RewardedAd? = null
    /**
     * True while a rewarded ad request is in flight, so showRewardDialog does not start a second
     * request and the yes button only shows the progress overlay.
     */
    private var rewardedAdLoading = false
    /**
     * Public to read, set only in init, where it forwards to handleReward; both rewarded-ad show
     * calls pass through it.
     */
    var rewardListener: (RewardItem) -> Unit
        private set

    /**
     * Asks the next list update in horizontal mode to jump to item 0 and select it;
     * setupRingtoneList clears it after doing so.
     */
    private var pendingScrollToTop = false
    /**
     * Reset to false when the user agrees to watch a video and set to true by handleReward. The
     * rewarded ad's dismiss callback reads it to decide whether to show the "complete the video"
     * toast.
     */
    private var rewardEarned = false
    /**
     * True while the user has agreed to watch a rewarded video and is waiting for it. A rewarded
     * ad that finishes loading is shown at once only while this is true; otherwise it is kept for
     * the next tap.
     */
    private var progressVisible = false

    private val TAG: String = "MainActivity"

    /**
     * Category number passed to getByCategory when a reward is earned, and the key that picks the
     * reward dialog's header and text. onItemClick sets it to 2 for a locked ringtone and to 3 or
     * 4 for the two app items.
     */
    private var rewardType: Int = 2

    /**
     * Attached only in horizontal mode, so every fling comes to rest on a single centred item.
     */
    private val snapHelper = PagerSnapHelper()
    /**
     * -1 means no position to keep. onFavoriteClick stores the tapped row so the list update that
     * follows can keep the list at that row; setupRingtoneList consumes it.
     */
    private var pendingScrollPosition = -1
    private var pendingAction = PendingAction.NONE

    init {
        rewardListener = { rewardItem: RewardItem -> handleReward(rewardItem) }
    }

    /**
     * Runs when the user earns the reward. If storage access is already held (always the case
     * above API 28), the whole category named by rewardType is downloaded right away. Otherwise
     * requestStoragePermission asks with code 100, and because pendingAction is
     * DOWNLOAD_REWARDED_RINGTONE, the grant handler resumes through performPendingAction instead
     * of downloading a single file.
     */
    private fun handleReward(rewardItem: RewardItem) {
        if (requestStoragePermission()) {
            loadRingtonesByType(rewardType)
        }
        progressVisible = false
        // Marks the reward as earned so the dismiss callback does not show the "complete the
        // video" toast; the cleared progressVisible stops a later ad load from being shown on its
        // own.
        rewardEarned = true

        val params = Bundle()
        params.putString("device_name", AppUtils.getDeviceName())
        // Logs one reward_video event, tagged with the device name, for each reward earned.
        analytics?.logEvent("reward_video", params)
    }

    private val scrollEvent: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            Log.d(TAG, "Recycler state $newState")
            // Selecting only after scrolling stops keeps the choice from changing on every frame
            // of a swipe.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // Only a ViewPagerLayoutManager can report a current position. With any other
                // layout manager the cast yields null, and selectRingtone(null) clears the
                // selection and hides the action menu.
                val currentPos: Int? = (recyclerView.layoutManager as? ViewPagerLayoutManager)?.getCurrentPosition()
                selectRingtone(currentPos)
            }
        }
    }

    /**
     * Returns true only when a ringtone is selected and already downloaded, so the caller can
     * apply it at once. For an unlocked selection that is not yet downloaded, it starts the
     * download (or the storage request that precedes it); the download observer's SUCCESS then
     * runs the stored action. A locked selection has the action recorded but nothing started. With
     * no selection, pendingAction is left unchanged and false is returned.
     */
    private fun prepareRingtoneAction(pendingAction: PendingAction): Boolean {
        if (ringtonesViewModel.selectedRingtone != null) {
            this.pendingAction = pendingAction
            val selectedRingtone: Ringtone? = ringtonesViewModel.selectedRingtone
            if (selectedRingtone?.isDownloaded == true) {
                return true
            }
            if (selectedRingtone != null && !selectedRingtone.isLocked) {
                saveSelectedRingtone()
            }
        }
        return false
    }

    /**
     * Runs the database read on a background thread and hands the result back to the main thread
     * to start the downloads, and clears pendingAction so that their SUCCESS does not start them
     * again. When the device is offline, only a message is shown, and pendingAction is left as it was.
     */
    private fun loadRingtonesByType(rewardType: Int) {
        progressVisible = false

        if (AppUtils.isOnline(this)) {
            pendingAction = PendingAction.NONE
            Thread(
                Runnable {
                    val db = RingtonesDB.getInstance(this)
                    // The category is rewardType: 2 after unlocking a locked ringtone, 3 or 4
                    // after choosing one of the two app items. A null database or a null result
                    // means nothing is downloaded and no message is shown.
                    val ringtones = db?.ringtoneDao?.getByCategory(rewardType)
                    runOnUiThread(Runnable {
                        ringtones?.let { downloadViewModel?.downloadRingtones(it) }
                    })
                }).start()
        } else {
            AppUtils.showMessage(this, getString(com.meltalio.alarmclockringtonesfreealarmsounds.R.string.checkinternet))
        }
    }

    /**
     * When storage access is missing on API 28 or lower, nothing is downloaded now; the code-100
     * grant handler calls this method again unless a rewarded download is waiting, so the file is
     * fetched after the grant.
     */
    private fun saveSelectedRingtone() {
        if (requestStoragePermission()) {
            ringtonesViewModel.selectedRingtone?.let { downloadViewModel?.downloadRingtone(it) }
        }
    }

    /**
     * Inflates the ad layout with no parent and registers its child views on the NativeAdView so
     * NativeAdUtils can fill them. The result is also kept in nativeAdView, which setLayoutMode
     * hands to loadNativeAd on every mode switch, so this must run in onCreate before any switch
     * can happen.
     */
    private fun inflateNativeAdView(): NativeAdView {
        nativeAdView = layoutInflater.inflate(com.meltalio.alarmclockringtonesfreealarmsounds.R.layout.ad_native, null) as NativeAdView
        nativeAdView.headlineView = nativeAdView.findViewById(com.meltalio.alarmclockringtonesfreealarmsounds.R.id.ad_headline)
        nativeAdView.bodyView = nativeAdView.findViewById(com.meltalio.alarmclockringtonesfreealarmsounds.R.id.ad_body)
        nativeAdView.priceView = nativeAdView.findViewById(com.meltalio.alarmclockringtonesfreealarmsounds.R.id.ad_price)
        nativeAdView.iconView = nativeAdView.findViewById(com.meltalio.alarmclockringtonesfreealarmsounds.R.id.ad_icon)
        nativeAdView.callToActionView = nativeAdView.findViewById(com.meltalio.alarmclockringtonesfreealarmsounds.R.id.ad_call_to_action)
        return nativeAdView
    }

    /**
     * Gathers every missing permission needed for a contact ringtone into one request with code
     * 102, whose handler resumes only if all of them are granted. Storage is requested only up to
     * API 28 and READ_CONTACTS only from API 30. For example, on API 30 with no contacts access
     * granted, the request holds WRITE_CONTACTS and READ_CONTACTS. Returns true when nothing is
     * missing.
     */
    private fun requestContactPermissions(): Boolean {
        val permissions = mutableListOf<String>()
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_CONTACTS)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_CONTACTS)
        }
        if (permissions.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, permissions.toTypedArray(), 102)
            return false
        }
        return true
    }

    /**
     * From API 29 no storage permission is requested and the result is true. Up to API 28 a
     * missing write permission is requested with code 100 and false is returned, leaving
     * onRequestPermissionsResult to continue the flow.
     */
    private fun requestStoragePermission(): Boolean {
        return if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 100)
            false
        } else {
            true
        }
    }

    /**
     * Uses code 102 like requestContactPermissions, so a grant goes through performPendingAction.
     * applyContactRingtone calls this only after requestWriteContacts has returned true, so a
     * single call of that method makes at most one request.
     */
    private fun requestReadContacts(): Boolean {
        return if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            true
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_CONTACTS), 102)
            false
        }
    }

    /**
     * Also uses code 102; see requestReadContacts for how the two are chained.
     */
    private fun requestWriteContacts(): Boolean {
        return if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            true
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_CONTACTS), 102)
            false
        }
    }

    /**
     * Returns true only when system settings can already be written. From API 23 on, this access
     * is granted on a system settings screen, not through a runtime dialog. A false result then
     * means either that the screen was opened and onResume will resume pendingAction, or that no
     * screen was found and the action was dropped. Below API 23 a runtime request with code 101 is
     * made, and its result handler resumes the action.
     */
    private fun requestWriteSettings(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                return true
            }

            // Быстрая проверка: есть ли активити, способный обработать Intent
            val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:$packageName"))
            return if (intent.resolveActivity(packageManager) != null) {
                // Set before leaving the activity so onResume recognises the return from this
                // screen.
                waitingForWriteSettings = true
                startActivity(intent)
                false
            } else {
                // Экран настроек недоступен — показываем ошибку и не запускаем Intent
                AppUtils.showMessage(this, getString(com.meltalio.alarmclockringtonesfreealarmsounds.R.string.error_msg))
                pendingAction = PendingAction.NONE
                false
            }
        } else {
            return if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED) {
                true
            } else {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_SETTINGS), 101)
                false
            }
        }
    }

    /**
     * Removes the MenuFragment from menuContainer if one is there, with the same slide animations
     * used to show it. It restores the search view and spinner hidden by showMenuFragment and
     * clears menuOpen even when no fragment was found.
     */
    private fun closeMenuFragment() {
        val fragmentManager: FragmentManager = supportFragmentManager
        val menuFragment = fragmentManager.findFragmentById(com.meltalio.alarmclockringtonesfreealarmsounds.R.id.menuContainer) as? MenuFragment
        menuFragment?.let {
            val fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()
            fragmentTransaction.setCustomAnimations(com.meltalio.alarmclockringtonesfreealarmsounds.R.anim.slide_down, com.meltalio.alarmclockringtonesfreealarmsounds.R.anim.slide_up)
            fragmentTransaction.remove(it)
            fragmentTransaction.commit()
            findViewById<ImageView>(R.id.menuButton).setImageResource(com.meltalio.alarmclockringtonesfreealarmsounds.R.drawable.ic_menu)
        }

        searchView?.visibility = View.VISIBLE
        spinner?.visibility = View.VISIBLE
        menuOpen = false
    }

    /**
     * Runs on every list emission. The first call creates the adapter, whose ItemListener routes
     * taps back into this activity, and sets up the RecyclerView in vertical mode. Every call then
     * hands the list to the adapter, keeps the position after a favourite toggle, jumps to the top
     * when pendingScrollToTop is set in horizontal mode, and clears the selection on an empty
     * list. pendingScrollPosition is reset to -1 at the end.
     */
    private fun setupRingtoneList(mediatones: List<Ringtone>?, ringtonesListMode: RingtoneAdapter.ListMode) {
        val adapter = ringtonesAdapter
        if (adapter == null) {
            ringtonesAdapter = RingtoneAdapter(this, object : RingtoneAdapter.ItemListener {

                override fun onMoreAppsClick() {
                    AppUtils.openExternalLink(this@MainActivity)
                }

                // Flips the flag on the adapter's item object and writes it on a background
                // thread. When the observed list emits again, setupRingtoneList uses
                // pendingScrollPosition to keep the list at this row.
                override fun onFavoriteClick(position: Int) {
                    pendingScrollPosition = position
                    val db = RingtonesDB.getInstance(this@MainActivity)
                    val dao = db?.ringtoneDao
                    val ringtone: Ringtone = ringtonesAdapter?.getItem(position) as Ringtone
                    ringtone.isFavorite = !ringtone.isFavorite
                    // The database write runs off the main thread
                    Thread { dao?.update(ringtone) }.start()
                }

                // A downloaded item plays from its stored filepath parsed as a Uri. Any other item
                // streams from the same filepath field used as a URL, and an empty path plays
                // nothing. The position is passed along so playerStatus can report which row to
                // mark as playing.
                override fun onPlayClick(position: Int) {
                    val item = ringtonesAdapter?.getItem(position)
                    if (item is Ringtone) {
                        if (item.isDownloaded) {
                            item.filepath?.let { mediaPlayerViewModel?.playUri(Uri.parse(it), position) }
                        } else {
                            if (!item.filepath.isNullOrEmpty()) item.filepath
                                ?.let { mediaPlayerViewModel?.playUrl(it, position) }
                        }
                    }
                }

                // Each tap on an unlocked ringtone stores the selection and counts toward
                // BaseApplication.clickCount. In vertical mode, once the count reaches 2 and an
                // interstitial is loaded and not already showing, the ad is shown instead of the
                // carousel; the ad's dismiss or show-failure callback then opens the carousel at
                // selectedPosition. For example, the first tap raises the count from 0 to 1 and
                // opens the carousel directly. Locked ringtones and the two app items open the
                // reward dialog instead.
                override fun onItemClick(position: Int) {
                    Log.d(TAG, "onItemClick $position")
                    if (!adShowing) {
                        // Starts loading an interstitial on each tap so one may be ready for a
                        // later tap; no load is started while one is on screen.
                        loadInterstitialAd()
                    }
                    val item = ringtonesAdapter?.getItem(position)

                    if (item is Ringtone) {
                        if (!item.isLocked) {
                            ringtonesViewModel.selectedRingtone = item
                            ringtonesViewModel.selectedPosition = position
                            BaseApplication.clickCount++

                            if (ringtonesAdapter?.layoutMode == RingtoneAdapter.LayoutMode.VERTICAL) {
                                if (BaseApplication.clickCount >= 2 && !adShowing && BaseApplication.interstitialAd != null) {
                                    BaseApplication.interstitialAd?.show(this@MainActivity)
                                } else {
                                    setLayoutMode(RingtoneAdapter.LayoutMode.HORIZONTAL, position)
                                }
                            }
                        } else {
                            rewardType = 2
                            pendingAction = PendingAction.DOWNLOAD_REWARDED_RINGTONE
                            showRewardDialog()
                        }
                    } else if (item is RingtoneAdapter.FirstAppItem) {
                        rewardType = 3
                        pendingAction = PendingAction.DOWNLOAD_REWARDED_RINGTONE
                        showRewardDialog()
                    } else if (item is RingtoneAdapter.SecondAppItem) {
                        rewardType = 4
                        pendingAction = PendingAction.DOWNLOAD_REWARDED_RINGTONE
                        showRewardDialog()
                    }
                }

                // In horizontal mode, any update with at least one ringtone returns the carousel
                // to item 0 and selects it. In either mode, an update with none clears the
                // selection, which also hides the action menu.
                override fun onListUpdated() {
                    if (ringtonesAdapter?.layoutMode == RingtoneAdapter.LayoutMode.HORIZONTAL) {
                        if (ringtonesAdapter?.allRingtoneCount!! > 0) {
                            findViewById<RecyclerView>(R.id.ringtonesListView).scrollToPosition(0)
                            selectRingtone(0)
                            return
                        }
                    }
                    if (ringtonesAdapter?.allRingtoneCount!! <= 0) {
                        selectRingtone(null)
                    }
                }
            }, mediaPlayerViewModel)

            // The list starts in vertical mode: a LinearLayoutManager that prefetches 15 items,
            // the divider decoration, and no item animator.
            val recyclerView = findViewById<RecyclerView>(R.id.ringtonesListView)
            recyclerView?.let {
                val layoutManager = LinearLayoutManager(this)
                layoutManager.apply {
                    setItemPrefetchEnabled(true)
                    setInitialPrefetchItemCount(15)
                }
                it.layoutManager = layoutManager
            }
            // A pool size of 0 means views of type 3 are never kept for reuse.
            findViewById<RecyclerView>(R.id.ringtonesListView)?.recycledViewPool?.setMaxRecycledViews(3, 0)
            findViewById<RecyclerView>(R.id.ringtonesListView).apply {
                itemAnimator = null
            }
            // The progress overlay is hidden once the list has first been built.
            findViewById<FrameLayout>(R.id.progressBarLayout)?.visibility = View.GONE
            findViewById<RecyclerView>(R.id.ringtonesListView).addItemDecoration(simpleDividerItemDecoration)
            findViewById<RecyclerView>(R.id.ringtonesListView)?.adapter = ringtonesAdapter
            ringtonesAdapter?.updateRingtones(mediatones as ArrayList<Ringtone>, ringtonesListMode)
        }
        // After a favourite toggle, the row is kept in the ALL and DOWN lists. In the FAV list,
        // horizontal mode instead scrolls back to item 0 and selects it.
        if (pendingScrollPosition != -1 && ringtonesListMode != RingtoneAdapter.ListMode.FAV) {
            ringtonesAdapter?.updateRingtones(mediatones as ArrayList<Ringtone>, ringtonesListMode, pendingScrollPosition)
        } else {
            ringtonesAdapter?.updateRingtones(mediatones as ArrayList<Ringtone>, ringtonesListMode)
        }
        if (ringtonesAdapter?.layoutMode == RingtoneAdapter.LayoutMode.HORIZONTAL && pendingScrollPosition != -1 && ringtonesListMode == RingtoneAdapter.ListMode.FAV) {
            findViewById<RecyclerView>(R.id.ringtonesListView)?.smoothScrollToPosition(0)
            selectRingtone(0)
        }
        // pendingScrollToTop is consumed only in horizontal mode; in vertical mode it stays set
        // until a later update arrives in horizontal mode.
        if (ringtonesAdapter?.layoutMode == RingtoneAdapter.LayoutMode.HORIZONTAL && pendingScrollToTop) {
            findViewById<RecyclerView>(R.id.ringtonesListView).scrollToPosition(0)
            selectRingtone(0)
            pendingScrollToTop = false
        }
        // The list must not be null here; observeRingtones always passes a list, possibly empty.
        if (mediatones?.isEmpty()!!) {
            selectRingtone(null)
        }
        pendingScrollPosition = -1
    }

    /**
     * The main menu button starts hidden; only selectRingtone or setLayoutMode shows it, and only
     * in horizontal mode. Tapping it while the menu is open applies the selection as the phone
     * ringtone; tapping it while closed only opens the menu. Each sub-button closes the menu,
     * resets the icon, and runs its action at once when prepareRingtoneAction reports the file is
     * already downloaded. Otherwise the action resumes later through pendingAction.
     */
    private fun setupFloatingButtons() {
        val fam = findViewById<FloatingActionMenu>(R.id.fabMenu)
        fam.hideMenuButton(false)
        fam.apply {
            setMenuButtonShowAnimation(AnimationUtils.loadAnimation(this@MainActivity, com.meltalio.alarmclockringtonesfreealarmsounds.R.anim.show_from_bottom))
            setMenuButtonHideAnimation(AnimationUtils.loadAnimation(this@MainActivity, com.meltalio.alarmclockringtonesfreealarmsounds.R.anim.hide_to_bottom))
            setClosedOnTouchOutside(true)
            setOnMenuButtonClickListener(View.OnClickListener { v: View? ->
                if (findViewById<FloatingActionMenu>(R.id.fabMenu).isOpened()) {
                    if (prepareRingtoneAction(PendingAction.RINGTONE)) {
                        setPhoneRingtone()
                    } else {
                        Log.d(TAG, "Fab menu is closed")
                    }
                } else {
                    Log.d(TAG, "Fab menu is oppened")
                }
                findViewById<FloatingActionMenu>(R.id.fabMenu).toggle(true)
            })
        }
        findViewById<FloatingActionButton>(R.id.fabContact).setOnClickListener { v: View? ->
            val fab = findViewById<FloatingActionMenu>(R.id.fabMenu)
            fab.close(true)
            fab.menuIconView.setImageResource(com.meltalio.alarmclockringtonesfreealarmsounds.R.drawable.ic_more_fab)
            if (prepareRingtoneAction(PendingAction.CONTACT_RINGTONE)) {
                pickContact()
            }
        }
        findViewById<FloatingActionButton>(R.id.fabSms).setOnClickListener { v: View? ->
            val fab = findViewById<FloatingActionMenu>(R.id.fabMenu)
            fab.close(true)
            fab.menuIconView.setImageResource(com.meltalio.alarmclockringtonesfreealarmsounds.R.drawable.ic_more_fab)
            if (prepareRingtoneAction(PendingAction.SMS)) {
                setNotificationRingtone()
            }
        }
        findViewById<FloatingActionButton>(R.id.fabAlarm).setOnClickListener { v: View? ->
            val fab = findViewById<FloatingActionMenu>(R.id.fabMenu)
            fab.close(true)
            fab.menuIconView.setImageResource(com.meltalio.alarmclockringtonesfreealarmsounds.R.drawable.ic_more_fab)
            if (prepareRingtoneAction(PendingAction.ALARM)) {
                setAlarmRingtone()
            }
        }
        findViewById<FloatingActionButton>(R.id.fabTimer).setOnClickListener { v: View? ->
            val fab = findViewById<FloatingActionMenu>(R.id.fabMenu)
            fab.close(true)
            fab.menuIconView.setImageResource(com.meltalio.alarmclockringtonesfreealarmsounds.R.drawable.ic_more_fab)
            if (prepareRingtoneAction(PendingAction.TIMER)) {
                showTimerDialog()
            }
        }
        findViewById<FloatingActionButton>(R.id.fabWidget).setOnClickListener { v: View? ->
            val fab = findViewById<FloatingActionMenu>(R.id.fabMenu)
            fab.close(true)
            fab.menuIconView.setImageResource(com.meltalio.alarmclockringtonesfreealarmsounds.R.drawable.ic_more_fab)
            if (prepareRingtoneAction(PendingAction.WIDGET)) {
                openWidgetDialog()
            }
        }
        AppUtils.setFabMenuIcons(findViewById(R.id.fabMenu), com.meltalio.alarmclockringtonesfreealarmsounds.R.drawable.ic_ringtone_fab, com.meltalio.alarmclockringtonesfreealarmsounds.R.drawable.ic_more_fab)
    }

    /**
     * Reuses the first ad cached in BaseApplication.nativeAdsList when there is one, so a layout
     * switch does not request a new ad. Otherwise the loader is built once; each ad it loads is
     * added to that shared cache and shown in adPlaceholder, and a failed load hides the
     * placeholder. A request already in flight is not restarted.
     */
    private fun loadNativeAd(nativeAdView: NativeAdView) {
        if (BaseApplication.nativeAdsList.size >= 1) {
            NativeAdUtils.populateNativeAdView(BaseApplication.nativeAdsList[0], nativeAdView)
            findViewById<FrameLayout>(R.id.adPlaceholder).apply {
                removeAllViews()
                addView(nativeAdView)
                visibility = View.VISIBLE
            }
        } else {
            if (nativeAdLoader == null) {
                val builder = AdLoader.Builder(this, getString(com.meltalio.alarmclockringtonesfreealarmsounds.R.string.native_ad_id))
                builder.forNativeAd { nativeAd: NativeAd ->
                    BaseApplication.nativeAdsList.add(nativeAd)
                    NativeAdUtils.populateNativeAdView(nativeAd, nativeAdView)
                    findViewById<FrameLayout>(R.id.adPlaceholder).apply {
                        removeAllViews()
                        addView(nativeAdView)
                        visibility = View.VISIBLE
                    }
                }
                builder.withAdListener(object : AdListener() {
                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        super.onAdFailedToLoad(loadAdError)
                        Log.e(TAG, "Ad failed to load")
                        findViewById<FrameLayout>(R.id.adPlaceholder).visibility = View.GONE
                    }
                }).withNativeAdOptions(NativeAdOptions.Builder().build())
                nativeAdLoader = builder.build()
            }
            if (nativeAdLoader?.isLoading == true) {
                return
            }
            nativeAdLoader?.loadAd(AdRequest.Builder().build())
        }
    }

    /**
     * Marks a request as in flight. When the ad arrives and the user is already waiting
     * (progressVisible), the overlay is hidden and the ad is shown at once; otherwise the ad is
     * kept for the next yes tap. A failure drops any held ad and hides the overlay if the user was
     * waiting. Both outcomes clear rewardedAdLoading and progressVisible.
     */
    private fun loadRewardedAd() {
        rewardedAdLoading = true
        RewardedAd.load(this, getString(com.meltalio.alarmclockringtonesfreealarmsounds.R.string.rewarded_ad_id), AdRequest.Builder().build(), object : RewardedAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                Log.d(TAG, adError.message)
                rewardedAd = null

                if (progressVisible) {
                    findViewById<FrameLayout>(R.id.progressBarLayout)?.visibility = View.GONE
                }
                rewardedAdLoading = false
                progressVisible = false
            }

            override fun onAdLoaded(rewardedAd: RewardedAd) {
                Log.d(TAG, "Rewarded Ad was loaded.")
                this@MainActivity.rewardedAd = rewardedAd
                this@MainActivity.rewardedAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                    // Each dismissal starts loading the next ad. If handleReward did not run
                    // during this showing, the user is told to finish the video to get the reward.
                    override fun onAdDismissedFullScreenContent() {
                        Log.d(TAG, "Reward Ad was dismissed.")
                        findViewById<FrameLayout>(R.id.progressBarLayout).visibility = View.GONE
                        progressVisible = false

                        loadRewardedAd()
                        if (!rewardEarned) {
                            Toast.makeText(this@MainActivity, com.meltalio.alarmclockringtonesfreealarmsounds.R.string.complete_video_ad, Toast.LENGTH_LONG).show()
                        }
                    }

                    override fun onAdFailedToShowFullScreenContent(e: AdError) {
                        Log.d(TAG, "Reward Ad failed to show.")
                    }

                    // A rewarded ad can be shown only once, so the reference is dropped as soon as
                    // it goes full screen. showRewardDialog then finds none and requests a new
                    // one.
                    override fun onAdShowedFullScreenContent() {
                        Log.d(TAG, "Ad showed fullscreen content.")
                        this@MainActivity.rewardedAd = null
                    }
                }
                if (progressVisible) {
                    findViewById<FrameLayout>(R.id.progressBarLayout)?.visibility = View.GONE
                    this@MainActivity.rewardedAd?.show(this@MainActivity, OnUserEarnedRewardListener { rewardItem: RewardItem -> rewardListener.invoke(rewardItem) })
                }

                rewardedAdLoading = false
                progressVisible = false
            }
        })
    }

    /**
     * Creates the analytics instance used later by handleReward and logs one screen_view event
     * tagged with the device name.
     */
    private fun initAnalytics() {
        analytics = FirebaseAnalytics.getInstance(this)
        val params = Bundle()
        params.putString("device_name", AppUtils.getDeviceName())
        params.putString("screen", "Main Activity")
        analytics?.logEvent("screen_view", params)
    }

    /**
     * Filters each emission before passing it to setupRingtoneList: an item is kept when its
     * category is 1 or 2 or when it is unlocked. For example, a locked item in category 3 is
     * dropped, while a locked item in category 2 stays in the list and opens the reward dialog
     * when tapped. A null emission is ignored.
     */
    private fun observeRingtones(ringtones: LiveData<List<Ringtone>>?, listMode: RingtoneAdapter.ListMode) {
        ringtones?.observe(this, Observer { res: List<Ringtone>? ->
            if (res == null) {
                return@Observer
            }
            val mediatones: ArrayList<Ringtone> = ArrayList()
            for (mediaTone in res) {
                if (mediaTone.category in 1..2 || !mediaTone.isLocked) {
                    mediatones.add(mediaTone)
                }
            }
            setupRingtoneList(mediatones, listMode)
        })
    }

    /**
     * Opens the contact picker once every contact permission is held. Otherwise the code-102 grant
     * re-enters here through performPendingAction with CONTACT_RINGTONE.
     */
    private fun pickContact() {
        if (requestContactPermissions()) {
            startContactPicker()
        }
    }

    /**
     * The single resume point for deferred flows: download SUCCESS, grants for codes 100, 101 and
     * 102, and the return from the write-settings screen. Each branch reruns its action from the
     * start, so that action's own permission checks run again; FAVORITE and NONE do nothing.
     */
    private fun performPendingAction() {
        when (pendingAction) {
            PendingAction.RINGTONE -> setPhoneRingtone()
            PendingAction.CONTACT_RINGTONE -> pickContact()
            PendingAction.SMS -> setNotificationRingtone()
            PendingAction.ALARM -> setAlarmRingtone()
            PendingAction.WIDGET -> openWidgetDialog()
            PendingAction.TIMER -> showTimerDialog()
            PendingAction.DOWNLOAD_REWARDED_RINGTONE -> loadRingtonesByType(rewardType)
            else -> {}
        }
    }

    /**
     * Needs write-settings access. If access is missing, pendingAction stays set so the grant path
     * can call this method again. The selected ringtone's filepath is parsed into the Uri stored
     * as the default alarm sound. A successful set may schedule the rate dialog, and the outer
     * catch covers an IllegalArgumentException raised anywhere in the block.
     */
    private fun setAlarmRingtone() {
        try {
            if (requestWriteSettings()) {
                val dlUri: Uri? = ringtonesViewModel.selectedRingtone?.filepath?.let { Uri.parse(it) }
                dlUri?.let { uri ->
                    try {
                        RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM, uri)
                        AppUtils.showMessage(this, getString(com.meltalio.alarmclockringtonesfreealarmsounds.R.string.sound_added_to_alarm_list))
                        if (!ratingDialogShown && !RateUtils.isRated(this)) {
                            showRateDialog()
                        }
                    } catch (e: Exception) {
                        FirebaseCrashlytics.getInstance().recordException(e)
                        AppUtils.showMessage(this, getString(com.meltalio.alarmclockringtonesfreealarmsounds.R.string.error_msg))
                    }
                }
                // Cleared even when the selection has no filepath, so a missing path ends the
                // action without any message.
                pendingAction = PendingAction.NONE
            }
        } catch (ex: IllegalArgumentException) {
            FirebaseCrashlytics.getInstance().recordException(ex)
            ex.printStackTrace()
        }
    }

    /**
     * Same flow as setAlarmRingtone, but for the default notification sound and without the outer
     * catch for IllegalArgumentException.
     */
    private fun setNotificationRingtone() {
        if (requestWriteSettings()) {
            val dlUri: Uri? = ringtonesViewModel.selectedRingtone?.filepath?.let { Uri.parse(it) }
            dlUri?.let { uri ->

                try {
                    RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION, uri)
                    AppUtils.showMessage(this, getString(com.meltalio.alarmclockringtonesfreealarmsounds.R.string.complete))
                    if (!ratingDialogShown && !RateUtils.isRated(this)) {
                        showRateDialog()
                    }
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                    AppUtils.showMessage(this, getString(com.meltalio.alarmclockringtonesfreealarmsounds.R.string.error_msg))
                }
            }
            pendingAction = PendingAction.NONE
        }
    }

    /**
     * Same flow as setNotificationRingtone, applied to the default phone ringtone.
     */
    private fun setPhoneRingtone() {
        if (requestWriteSettings()) {
            val dlUri: Uri? = ringtonesViewModel.selectedRingtone?.filepath?.let { Uri.parse(it) }
            dlUri?.let { uri ->

                try {
                    RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, uri)
                    AppUtils.showMessage(this, getString(com.meltalio.alarmclockringtonesfreealarmsounds.R.string.complete))
                    if (!ratingDialogShown && !RateUtils.isRated(this)) {
                        showRateDialog()
                    }
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                    AppUtils.showMessage(this, getString(com.meltalio.alarmclockringtonesfreealarmsounds.R.string.error_msg))
                }
            }
            pendingAction = PendingAction.NONE
        }
    }

    /**
     * Shows the widget instructions dialog only when the selection has a filepath; the listener
     * given to the dialog does nothing. pendingAction is cleared whether or not the dialog opens.
     */
    private fun openWidgetDialog() {
        val selectedRingtone: Ringtone? = ringtonesViewModel.selectedRingtone
        if (!(selectedRingtone?.filepath == null || Uri.parse(selectedRingtone.filepath) == null)) {
            val mBottomSheetDialog = WidgetManualDialog()
            mBottomSheetDialog.setListener { }
            mBottomSheetDialog.show(supportFragmentManager, "WidgetManualDialog")
        }
        pendingAction = PendingAction.NONE
    }

    /**
     * Handles the contact picker's result. The returned contact Uri is queried only to confirm
     * that a row comes back, and is then updated in place with CUSTOM_RINGTONE set to the selected
     * ringtone's Uri string. An update count of 0 is recorded as an error and shown to the user.
     * Exceptions are recorded and not rethrown, and pendingAction is cleared on every path.
     */
    private fun applyContactRingtone(selectionData: Intent?) {
        try {
            if (requestWriteContacts() && requestReadContacts() && selectionData != null) {
                val selectionUri = selectionData.data
                if (selectionUri != null) {
                    val cursor: Cursor? = contentResolver.query(selectionUri, null, null, null, null)
                    if (cursor != null && cursor.moveToFirst()) {
                        val dlUri: Uri? = ringtonesViewModel.selectedRingtone?.filepath?.let { Uri.parse(it) }
                        dlUri?.let { uri ->
                            val contentValues = ContentValues()
                            contentValues.put(ContactsContract.Contacts.CUSTOM_RINGTONE, uri.toString())
                            val updatedCount = contentResolver.update(selectionUri, contentValues, null, null)
                            Log.d(TAG, "$updatedCount contacts were updated")
                            if (updatedCount > 0) {
                                AppUtils.showMessage(this, getString(com.meltalio.alarmclockringtonesfreealarmsounds.R.string.complete))
                                if (!ratingDialogShown && !RateUtils.isRated(this)) {
                                    showRateDialog()
                                }
                            } else {
                                FirebaseCrashlytics.getInstance().recordException(Exception("Updated count <= 0"))
                                AppUtils.showMessage(this, getString(com.meltalio.alarmclockringtonesfreealarmsounds.R.string.error_msg))
                            }
                        }
                    }
                    // The cursor is closed whether or not it had a first row.
                    cursor?.close()
                }
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }
        pendingAction = PendingAction.NONE
    }

    /**
     * Sets the view model's selection from the adapter item at the position; items that are not
     * Ringtones, such as the app entries, become a null selection. The floating menu is shown only
     * for an unlocked Ringtone in horizontal mode and hidden in every other case, including a null
     * position.
     */
    private fun selectRingtone(selectedPosition: Int?) {
        if (selectedPosition != null) {
            val selectedRingtone = ringtonesAdapter?.getItem(selectedPosition)
            ringtonesViewModel.selectedRingtone = selectedRingtone as? Ringtone
            if (ringtonesViewModel.selectedRingtone is Ringtone) {
                if (ringtonesViewModel.selectedRingtone?.isLocked != true) {
                    if (ringtonesAdapter?.layoutMode == RingtoneAdapter.LayoutMode.HORIZONTAL) {
                        findViewById<FloatingActionMenu>(R.id.fabMenu).showMenuButton(true)
                    } else {
                        findViewById<FloatingActionMenu>(R.id.fabMenu).hideMenuButton(true)
                    }
                } else {
                    findViewById<FloatingActionMenu>(R.id.fabMenu).hideMenuButton(true)
                }
            } else {
                findViewById<FloatingActionMenu>(R.id.fabMenu).hideMenuButton(true)
            }
            Log.d(TAG, "Selected ringtone ${ringtonesViewModel.selectedRingtone?.name}")
        } else {
            ringtonesViewModel.selectedRingtone = null
            findViewById<FloatingActionMenu>(R.id.fabMenu).hideMenuButton(true)
            Log.d(TAG, "Selected ringtone is NULL")
        }
    }

    /**
     * The dialog reports a delay in seconds; negative delays and a selection without a filepath
     * schedule nothing. A broadcast to MediaPlayerReceiver carrying the ringtone path is set with
     * RTC_WAKEUP at the current wall-clock time plus the delay. For example, a delay of 90 seconds
     * puts the trigger 90000 ms after now.
     */
    private fun showTimerDialog() {
        val mBottomSheetDialog = TimerPickerDialog()
        mBottomSheetDialog.setListener(object : TimerPickerDialog.Listener {
            override fun onTimeSelected(delaySeconds: Int) {
                val ringtonePath = ringtonesViewModel.selectedRingtone?.filepath

                if (delaySeconds > -1 && ringtonePath != null) {
                    Log.d(TAG, "Start timer in $delaySeconds sec")
                    val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
                    val playMusicIntent = Intent(this@MainActivity, MediaPlayerReceiver::class.java)
                    playMusicIntent.action = "actionPlayTimer"
                    playMusicIntent.putExtra("extraRingtoneUri", ringtonePath)

                    val timeInMillis = System.currentTimeMillis().plus(delaySeconds * 1000)
                    // Request code 200 and FLAG_UPDATE_CURRENT give every timer the same
                    // PendingIntent, so a new timer replaces one that is still waiting and takes
                    // on the new ringtone path.
                    val pendingIntent = PendingIntent.getBroadcast(this@MainActivity, 200, playMusicIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                    // From API 19, set may be delivered late, so setExact is used there to ring at
                    // the chosen second.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent)
                    } else {
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent)
                    }
                    Log.d(TAG, "Setup exact alarm on " + Date(timeInMillis))
                    AppUtils.showMessage(this@MainActivity, getString(com.meltalio.alarmclockringtonesfreealarmsounds.R.string.complete))
                    if (!ratingDialogShown && !RateUtils.isRated(this@MainActivity)) {
                        showRateDialog()
                    }
                }
            }
        })
        mBottomSheetDialog.show(supportFragmentManager, "TimerPickerDialog")
        // Cleared as soon as the dialog opens, before any time is chosen.
        pendingAction = PendingAction.NONE
    }

    /**
     * The picked contact comes back to onActivityResult with code 103. If no app can handle the
     * pick, pendingAction is dropped and the exception's message is shown.
     */
    private fun startContactPicker() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = ContactsContract.Contacts.CONTENT_TYPE
        try {
            startActivityForResult(intent, 103)
        } catch (e: ActivityNotFoundException) {
            pendingAction = PendingAction.NONE
            FirebaseCrashlytics.getInstance().recordException(e)
            Toast.makeText(this, e.message.toString(), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Replaces whatever is in menuContainer, adds the transaction to the back stack, and swaps the
     * button icon to close. The search view and spinner stay hidden until closeMenuFragment runs.
     */
    private fun showMenuFragment() {
        val menuFragment = MenuFragment.newInstance()
        val fragmentManager = supportFragmentManager
        val fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.setCustomAnimations(com.meltalio.alarmclockringtonesfreealarmsounds.R.anim.slide_down, com.meltalio.alarmclockringtonesfreealarmsounds.R.anim.slide_up)
        fragmentTransaction.replace(com.meltalio.alarmclockringtonesfreealarmsounds.R.id.menuContainer, menuFragment)
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
        findViewById<ImageView>(R.id.menuButton).setImageResource(com.meltalio.alarmclockringtonesfreealarmsounds.R.drawable.ic_close)

        searchView?.visibility = View.GONE
        spinner?.visibility = View.GONE
        menuOpen = true
    }

    /**
     * Posts to a Handler on the calling thread's Looper and runs 2000 ms later, skipping the
     * dialog if the activity is finishing by then. Yes and No both mark the app as rated, so
     * RateUtils.isRated stops later prompts. Not now only closes the dialog, so the prompt can
     * appear again in a new activity instance.
     */
    private fun showRateDialog() {
        Handler().postDelayed({
            if (!isFinishing) {
                ratingDialogShown = true
                val dialog: AlertDialog = MaterialAlertDialogBuilder(this, R.style.RoundedMaterialAlertDialog).setView(com.meltalio.alarmclockringtonesfreealarmsounds.R.layout.dialog_rate).show()
                val dialogText = dialog.findViewById<TextView>(com.meltalio.alarmclockringtonesfreealarmsounds.R.id.dialogText)
                dialogText?.setText(com.meltalio.alarmclockringtonesfreealarmsounds.R.string.rate_title)
                val notNow = dialog.findViewById<Button>(com.meltalio.alarmclockringtonesfreealarmsounds.R.id.btnNotNow)
                notNow?.setOnClickListener { dialog.dismiss() }
                val btnYes = dialog.findViewById<LinearLayout>(com.meltalio.alarmclockringtonesfreealarmsounds.R.id.btnYes)
                btnYes?.setOnClickListener {
                    RateUtils.setRated(true, this)
                    AppUtils.rateApp(this)
                    dialog.dismiss()
                }
                val btnNo = dialog.findViewById<LinearLayout>(com.meltalio.alarmclockringtonesfreealarmsounds.R.id.btnNo)
                btnNo?.setOnClickListener(View.OnClickListener {
                    RateUtils.setRated(true, this)
                    dialog.dismiss()
                })
            }
        }, 2000L)
    }

    /**
     * Starts loading a rewarded ad when none is held or loading, so it may be ready by the time
     * the user agrees. The dialog itself opens at once, whatever the state of the ad.
     */
    private fun showRewardDialog() {
        if (rewardedAd == null && !rewardedAdLoading) {
            loadRewardedAd()
        }

        val dialog: AlertDialog = MaterialAlertDialogBuilder(this, R.style.RoundedMaterialAlertDialog)
            .setView(com.meltalio.alarmclockringtonesfreealarmsounds.R.layout.dialog_reward).setCancelable(true).show()
        // Categories 3 and 4 get their own app header with the watch-video text; any other value,
        // including 2, gets the bonus header and text.
        val resourceId = when (rewardType) {
            3 -> {
                dialog.findViewById<TextView>(com.meltalio.alarmclockringtonesfreealarmsounds.R.id.dialogText)?.setText(com.meltalio.alarmclockringtonesfreealarmsounds.R.string.watch_video_ad)
                com.meltalio.alarmclockringtonesfreealarmsounds.R.drawable.ic_dialog_header_first_app
            }
            4 -> {
                dialog.findViewById<TextView>(com.meltalio.alarmclockringtonesfreealarmsounds.R.id.dialogText)?.setText(com.meltalio.alarmclockringtonesfreealarmsounds.R.string.watch_video_ad)
                com.meltalio.alarmclockringtonesfreealarmsounds.R.drawable.ic_dialog_header_second_app
            }
            else -> {
                dialog.findViewById<TextView>(com.meltalio.alarmclockringtonesfreealarmsounds.R.id.dialogText)?.setText(com.meltalio.alarmclockringtonesfreealarmsounds.R.string.bonus_watch_video_ad)
                com.meltalio.alarmclockringtonesfreealarmsounds.R.drawable.ic_dialog_header_bonus
            }
        }
        dialog.findViewById<ImageView>(com.meltalio.alarmclockringtonesfreealarmsounds.R.id.dialogImage)?.setImageResource(resourceId)
        val btnYes: Button? = dialog.findViewById(com.meltalio.alarmclockringtonesfreealarmsounds.R.id.btnYes)
        btnYes?.setOnClickListener {
            dialog.dismiss()
            // When offline, only a message is shown; the waiting flag and reward state change only
            // when online.
            if (AppUtils.isOnline(this)) {
                progressVisible = true
                rewardEarned = false

                // A request already in flight will show the ad itself when it arrives, because
                // progressVisible is now true; only the overlay is needed here.
                if (rewardedAdLoading) {
                    findViewById<FrameLayout>(R.id.progressBarLayout)?.visibility = View.VISIBLE
                } else if (rewardedAd != null) {
                    rewardedAd?.show(this, OnUserEarnedRewardListener { rewardItem: RewardItem -> rewardListener.invoke(rewardItem) })
                } else {
                    loadRewardedAd()
                    findViewById<FrameLayout>(R.id.progressBarLayout)?.visibility = View.VISIBLE
                }
            } else {
                AppUtils.showMessage(this, getString(com.meltalio.alarmclockringtonesfreealarmsounds.R.string.checkinternet))
            }
        }
        dialog.findViewById<Button>(com.meltalio.alarmclockringtonesfreealarmsounds.R.id.btnNotNow)?.setOnClickListener(View.OnClickListener {
            dialog.dismiss()
            // Cancelling clears the waiting flag, so an ad that finishes loading later is kept
            // rather than shown.
            progressVisible = false
        })
    }

    /**
     * Loads through BaseApplication and keeps the ad there, where onItemClick and onCreate find
     * it. Whether the ad is dismissed or fails to show, the carousel then opens at the stored
     * selectedPosition, finishing the tap that the ad interrupted.
     */
    private fun loadInterstitialAd() {
        Log.d("$TAG Ads", "Trying to load Interstitial")
        BaseApplication.loadInterstitialAd(this, object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                super.onAdLoaded(interstitialAd)
                Log.d("$TAG Ads", "Interstitial is loaded")
                BaseApplication.interstitialAd = interstitialAd
                interstitialAd.responseInfo?.responseId?.let { FirebaseCrashlytics.getInstance().setCustomKey("interstitial_ad_response_id", it) }
                BaseApplication.interstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        BaseApplication.interstitialAd = null
                        // adShowing is cleared only here; a failure to show leaves it as it was.
                        adShowing = false
                        Log.d("$TAG Ads", "Ad was dismissed, we should go to option activity.")
                        selectRingtoneAfterAd()
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        Log.d("$TAG Ads", "Ad failed to show, we should go to option activity")
                        selectRingtoneAfterAd()
                    }

                    override fun onAdShowedFullScreenContent() {
                        Log.d("$TAG Ads", "Ad showed fullscreen content.")
                        adShowing = true
                    }
                }
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                super.onAdFailedToLoad(loadAdError)
                Log.d("$TAG Ads", "Interstitial ad failed to load")
                BaseApplication.interstitialAd = null
            }
        })
    }

    /**
     * Opens the carousel at the position onItemClick saved before the interstitial took over.
     */
    private fun selectRingtoneAfterAd() {
        setLayoutMode(RingtoneAdapter.LayoutMode.HORIZONTAL, ringtonesViewModel.selectedPosition)
    }

    /**
     * Switches the shared RecyclerView between the vertical list and the horizontal carousel. The
     * adapter is detached before the layout manager is swapped and reattached afterwards, so
     * current item views are dropped and bound again under the new mode. Playback stops on both
     * paths. Horizontal adds the scale layout manager, the scroll listener and the snap helper,
     * jumps to pos and selects it; vertical removes them and restores the divider. Both paths
     * refresh the native ad.
     */
    private fun setLayoutMode(layoutMode: RingtoneAdapter.LayoutMode, pos: Int = 0) {
        when (layoutMode) {
            RingtoneAdapter.LayoutMode.HORIZONTAL -> {
                mediaPlayerViewModel?.stopPlayback()
                findViewById<FloatingActionMenu>(R.id.fabMenu).showMenuButton(true)

                ringtonesAdapter?.layoutMode = RingtoneAdapter.LayoutMode.HORIZONTAL
                findViewById<RecyclerView>(R.id.ringtonesListView)?.adapter = null
                findViewById<RecyclerView>(R.id.ringtonesListView).layoutManager = null

                findViewById<RecyclerView>(R.id.ringtonesListView).removeItemDecoration(simpleDividerItemDecoration)
                findViewById<RecyclerView>(R.id.ringtonesListView)?.layoutManager = scaleLayoutManager
                findViewById<RecyclerView>(R.id.ringtonesListView)?.addOnScrollListener(scrollEvent)
                snapHelper.attachToRecyclerView(findViewById<RecyclerView>(R.id.ringtonesListView))
                findViewById<RecyclerView>(R.id.ringtonesListView)?.adapter = ringtonesAdapter
                findViewById<RecyclerView>(R.id.ringtonesListView).scrollToPosition(pos)
                selectRingtone(pos)
                loadNativeAd(nativeAdView)
            }
            RingtoneAdapter.LayoutMode.VERTICAL -> {
                findViewById<RecyclerView>(R.id.ringtonesListView)?.removeOnScrollListener(scrollEvent)
                mediaPlayerViewModel?.stopPlayback()
                findViewById<FloatingActionMenu>(R.id.fabMenu).hideMenuButton(true)

                ringtonesAdapter?.layoutMode = RingtoneAdapter.LayoutMode.VERTICAL
                findViewById<RecyclerView>(R.id.ringtonesListView)?.adapter = null
                findViewById<RecyclerView>(R.id.ringtonesListView).layoutManager = null

                findViewById<RecyclerView>(R.id.ringtonesListView).addItemDecoration(simpleDividerItemDecoration)
                findViewById<RecyclerView>(R.id.ringtonesListView)?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
                findViewById<RecyclerView>(R.id.ringtonesListView)?.adapter = ringtonesAdapter
                // Detaching the snap helper lets the vertical list scroll freely again.
                snapHelper.attachToRecyclerView(null)
                loadNativeAd(nativeAdView)
            }
        }
    }

    /**
     * Called through RefreshListener; onCreate registers this activity as the connectivity
     * receiver's listener. Refetches whichever list the adapter currently shows, using the same
     * drop-and-observe steps as the spinner, and asks the next update to scroll to the top.
     * Nothing is refetched before the adapter exists. When resetPager is false, the progress
     * overlay is hidden.
     */
    override fun refreshRingtoneData(resetPager: Boolean) {
        if (ringtonesAdapter != null) {
            allRingtones?.removeObservers(this)
            favoriteRingtones?.removeObservers(this)
            downloadedRingtones?.removeObservers(this)
            allRingtones = null
            favoriteRingtones = null
            downloadedRingtones = null
            mediaPlayerViewModel?.stopPlayback()
            // Set before observing so the first emission of the new LiveData consumes it.
            pendingScrollToTop = true
            when (ringtonesAdapter?.listMode) {
                RingtoneAdapter.ListMode.ALL -> {
                    allRingtones = ringtonesViewModel.getAllRingtones()
                    observeRingtones(allRingtones, RingtoneAdapter.ListMode.ALL)
                }
                RingtoneAdapter.ListMode.FAV -> {
                    favoriteRingtones = ringtonesViewModel.getFavoriteRingtones()
                    observeRingtones(favoriteRingtones, RingtoneAdapter.ListMode.FAV)
                }
                RingtoneAdapter.ListMode.DOWN -> {
                    downloadedRingtones = ringtonesViewModel.getDownloadedRingtones()
                    observeRingtones(downloadedRingtones, RingtoneAdapter.ListMode.DOWN)
                }
                else -> {}
            }
        }
        if (!resetPager) {
            findViewById<FrameLayout>(R.id.progressBarLayout)?.visibility = View.GONE
        }
    }

    /**
     * Only the contact picker's code 103 is handled; a cancelled pick drops pendingAction.
     */
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            103 -> if (resultCode == RESULT_OK) {
                applyContactRingtone(data)
            } else {
                pendingAction = PendingAction.NONE
            }
        }
    }

    /**
     * Closes the menu first, then leaves the carousel for the list, and only from the list leaves
     * the screen, calling BaseApplication.onExit after finish.
     */
    override fun onBackPressed() {
        if (menuOpen) {
            closeMenuFragment()
        } else if (ringtonesAdapter?.layoutMode == RingtoneAdapter.LayoutMode.HORIZONTAL) {
            setLayoutMode(RingtoneAdapter.LayoutMode.VERTICAL)
        } else {
            super.onBackPressed()
            finish()
            BaseApplication.onExit()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.meltalio.alarmclockringtonesfreealarmsounds.R.layout.activity_main)
        // savedInstanceState is null only on a fresh launch, so recreation with saved state does
        // not show the stored interstitial again. On a fresh launch the reference is dropped after
        // the show call.
        if (savedInstanceState == null) {
            BaseApplication.interstitialAd?.show(this)
            BaseApplication.interstitialAd = null
        }

        initAnalytics()

        // Created once here and reused each time the carousel is entered.
        scaleLayoutManager = ScaleLayoutManager(this, 0)
        // ViewModelProvider returns the same instances for this activity across recreation, so the
        // selection and the player outlive a configuration change.
        ringtonesViewModel = ViewModelProvider(this).get(RingtonesViewModel::class.java)
        downloadViewModel = ViewModelProvider(this).get(DownloadViewModel::class.java)
        mediaPlayerViewModel = ViewModelProvider(this).get(PlayerManager::class.java)
        // The screen starts on the full list; the spinner or refreshRingtoneData may replace it
        // later.
        allRingtones = ringtonesViewModel.getAllRingtones()
        observeRingtones(allRingtones, RingtoneAdapter.ListMode.ALL)

        val imageResource = arrayOf(com.meltalio.alarmclockringtonesfreealarmsounds.R.drawable.ic_all_ringtones_menu, com.meltalio.alarmclockringtonesfreealarmsounds.R.drawable.ic_fav_menu, com.meltalio.alarmclockringtonesfreealarmsounds.R.drawable.ic_downloaded_menu)
        val imageResourceDisabled = arrayOf(com.meltalio.alarmclockringtonesfreealarmsounds.R.drawable.ic_all_ringtones_menu_disabled, com.meltalio.alarmclockringtonesfreealarmsounds.R.drawable.ic_fav_menu_disabled, com.meltalio.alarmclockringtonesfreealarmsounds.R.drawable.ic_downloaded_menu_disabled)

        spinnerAdapter = RingtoneSpinnerAdapter(this, com.meltalio.alarmclockringtonesfreealarmsounds.R.layout.spinner_image_item, imageResource, imageResourceDisabled)
        // The spinner's entries are enabled only while the count is above 0; a null count is not
        // expected here.
        ringtonesViewModel.getRingtonesCount()?.observe(this, Observer { count: Int? ->
            spinnerAdapter.setItemsEnabled(count!! > 0)
        })
        // Download status drives the progress overlay. On SUCCESS the parked action is resumed, so
        // a download started by prepareRingtoneAction ends with the action the user picked. ERROR
        // hides the overlay, shows a message and records the server message as an exception.
        downloadViewModel?.downloadStatus?.observe(this, Observer { resource: Resource<Ringtone>? ->
            if (resource != null) {
                when (resource.status) {
                    Resource.Status.SUCCESS -> {
                        findViewById<FrameLayout>(R.id.progressBarLayout)?.visibility = View.GONE
                        performPendingAction()
                    }
                    Resource.Status.ERROR -> {
                        findViewById<FrameLayout>(R.id.progressBarLayout)?.visibility = View.GONE
                        AppUtils.showMessage(this, getString(com.meltalio.alarmclockringtonesfreealarmsounds.R.string.error_msg))
                        Log.e(TAG, "ERROR!!!!!!: ${resource.message}")
                        FirebaseCrashlytics.getInstance().recordException(Exception(resource.message))
                    }
                    Resource.Status.LOADING -> findViewById<FrameLayout>(R.id.progressBarLayout)?.visibility = View.VISIBLE
                    else -> findViewById<FrameLayout>(R.id.progressBarLayout)?.visibility = View.GONE
                }
            }
        })
        // The playing row comes in the resource's data. SUCCESS marks that row in the adapter, or
        // no row when data is null; ERROR and COMPLETED clear the mark.
        mediaPlayerViewModel?.playerStatus?.observe(this, Observer { resource: Resource<Int>? ->
            when (resource?.status) {
                Resource.Status.SUCCESS -> {
                    findViewById<FrameLayout>(R.id.progressBarLayout)?.visibility = View.GONE
                    ringtonesAdapter?.setPlayingPosition(resource?.data ?: -1)
                }
                Resource.Status.ERROR -> {
                    findViewById<FrameLayout>(R.id.progressBarLayout)?.visibility = View.GONE
                    ringtonesAdapter?.setPlayingPosition(-1)
                }
                Resource.Status.COMPLETED -> {
                    findViewById<FrameLayout>(R.id.progressBarLayout)?.visibility = View.GONE
                    ringtonesAdapter?.setPlayingPosition(-1)
                }
                Resource.Status.LOADING -> findViewById<FrameLayout>(R.id.progressBarLayout)?.visibility = View.VISIBLE
                else -> {}
            }
        })
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        findViewById<TextView>(R.id.toolbarTitle).apply {
            isSelected = true
        }
        findViewById<ImageView>(R.id.menuButton).setOnClickListener(View.OnClickListener {
            if (!isMenuOpen) {
                showMenuFragment()
            } else {
                closeMenuFragment()
            }
        })
        simpleDividerItemDecoration = SimpleDividerItemDecoration(this)
        setupFloatingButtons()
        loadNativeAd(inflateNativeAdView())

        // The receiver calls back into refreshRingtoneData and is unregistered in onDestroy.
        connectivityReceiver = ConnectivityReceiver()
        connectivityReceiver.setListener(this)
        registerReceiver(connectivityReceiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
    }

    /**
     * The search view and spinner are action views in the toolbar menu, so they exist only after
     * this runs; the methods that show or hide them handle null.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(com.meltalio.alarmclockringtonesfreealarmsounds.R.menu.menu, menu)
        searchView = menu?.findItem(com.meltalio.alarmclockringtonesfreealarmsounds.R.id.actionSearch)?.actionView as? SearchView
        spinner = menu?.findItem(com.meltalio.alarmclockringtonesfreealarmsounds.R.id.spinner)?.actionView as? Spinner
        spinner?.background = ResourcesCompat.getDrawable(resources, com.meltalio.alarmclockringtonesfreealarmsounds.R.drawable.button_idle, null)

        // Opening search returns the carousel to item 0, stops any playback, and hides the
        // spinner, title and menu button; the close listener restores all three.
        searchView?.setOnSearchClickListener(View.OnClickListener {
            if (ringtonesAdapter?.layoutMode == RingtoneAdapter.LayoutMode.HORIZONTAL) {
                findViewById<RecyclerView>(R.id.ringtonesListView).scrollToPosition(0)
                selectRingtone(0)
            }
            if (mediaPlayerViewModel?.mediaPlayer?.isPlaying == true) {
                mediaPlayerViewModel?.stopPlayback()
            }
            spinner?.visibility = View.GONE
            findViewById<TextView>(R.id.toolbarTitle)?.visibility = View.GONE
            findViewById<ImageView>(R.id.menuButton)?.visibility = View.GONE
        })
        searchView?.setOnCloseListener(object : SearchView.OnCloseListener {
            override fun onClose(): Boolean {
                spinner?.visibility = View.VISIBLE
                findViewById<TextView>(R.id.toolbarTitle)?.visibility = View.VISIBLE
                findViewById<ImageView>(R.id.menuButton)?.visibility = View.VISIBLE
                // Returning false lets SearchView carry out its own close handling after this.
                return false
            }
        })
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

            // Every change filters the adapter with the trimmed text, and a null text is passed on
            // as null.
            override fun onQueryTextChange(newText: String?): Boolean {
                ringtonesAdapter?.filter?.filter(newText?.trim())
                return true
            }
        })
        spinner?.adapter = spinnerAdapter
        // One object acts as both item and touch listener, so selections the Spinner fires by
        // itself, such as the one it fires once its adapter is set, are ignored. Only a selection
        // that follows a touch switches lists. For example, touching the spinner and picking
        // position 1 drops every list observer and observes the favourites, asking for a scroll to
        // the top if FAV was not already shown.
        val mOnItemSelectedListener = object : AdapterView.OnItemSelectedListener, View.OnTouchListener {

            private var touched = false
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (touched) {
                    allRingtones?.removeObservers(this@MainActivity)
                    favoriteRingtones?.removeObservers(this@MainActivity)
                    downloadedRingtones?.removeObservers(this@MainActivity)
                    allRingtones = null
                    favoriteRingtones = null
                    downloadedRingtones = null
                    mediaPlayerViewModel?.stopPlayback()
                    when (position) {
                        0 -> {
                            if (ringtonesAdapter?.listMode != RingtoneAdapter.ListMode.ALL)
                                // A scroll to the top is requested only when the list really
                                // changes; picking the list already shown keeps the current
                                // position.
                                pendingScrollToTop = true
                            allRingtones = ringtonesViewModel.getAllRingtones()
                            observeRingtones(allRingtones, RingtoneAdapter.ListMode.ALL)
                        }
                        1 -> {
                            if (ringtonesAdapter?.listMode != RingtoneAdapter.ListMode.FAV)
                                pendingScrollToTop = true
                            favoriteRingtones = ringtonesViewModel.getFavoriteRingtones()
                            observeRingtones(favoriteRingtones, RingtoneAdapter.ListMode.FAV)
                        }
                        2 -> {
                            if (ringtonesAdapter?.listMode != RingtoneAdapter.ListMode.DOWN)
                                pendingScrollToTop = true
                            downloadedRingtones = ringtonesViewModel.getDownloadedRingtones()
                            observeRingtones(downloadedRingtones, RingtoneAdapter.ListMode.DOWN)
                        }
                    }
                    // Cleared so the next selection not caused by a touch is ignored again.
                    touched = false
                }
            }

            override fun onTouch(view: View?, motionEvent: MotionEvent?): Boolean {
                touched = true
                // Returning false leaves the touch to the Spinner, so its dropdown still opens.
                return false
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        }
        spinner?.onItemSelectedListener = mOnItemSelectedListener
        spinner?.setOnTouchListener(mOnItemSelectedListener)
        return true
    }

    /**
     * Resets the adapter and unregisters the receiver registered in onCreate before the activity
     * is torn down.
     */
    override fun onDestroy() {
        ringtonesAdapter?.reset()
        unregisterReceiver(connectivityReceiver)
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == com.meltalio.alarmclockringtonesfreealarmsounds.R.id.actionSearch) {
            // The search item's click is consumed here; the SearchView action view handles its own
            // expansion.
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // Paused here and resumed in onResume.
        mediaPlayerViewModel?.pausePlayback()
    }


    // После запроса в системных настройках — выполняем действие,
// которое ожидалось после возврата (например, сетим рингтон)
    override fun onResume() {
        super.onResume()
        mediaPlayerViewModel?.resumePlayback()

        // While the menu is closed, the main button's icon is reset to the same icon the
        // sub-buttons set when they close it.
        val fab = findViewById<FloatingActionMenu>(R.id.fabMenu)
        if (!fab.isOpened()) {
            fab.menuIconView.setImageResource(com.meltalio.alarmclockringtonesfreealarmsounds.R.drawable.ic_more_fab)
        }

        // Only requestWriteSettings sets this flag. A denial is silent: no message is shown, and
        // pendingAction keeps its value for a later attempt.
        if (waitingForWriteSettings) {
            // Проверяем, дали ли разрешение (только для >= M)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.System.canWrite(this)) {
                    // разрешение выдано — выполняем ожидавшее действие
                    performPendingAction()
                }
            }
            // сбросить флаг независимо от результата
            waitingForWriteSettings = false
        }
    }

    /**
     * Each code belongs to the method that asked for it: 100 to requestStoragePermission, 101 to
     * requestWriteSettings below API 23, and 102 to the contact permission requests. An empty
     * result, as when the request is cancelled, counts as a denial, and any denial shows a message
     * and drops pendingAction.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            // A storage grant restarts a plain download through saveSelectedRingtone, whose
            // SUCCESS then runs the stored action. A rewarded flow instead goes through
            // performPendingAction to download the whole category.
            100 -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (pendingAction != PendingAction.DOWNLOAD_REWARDED_RINGTONE) {
                    saveSelectedRingtone()
                } else {
                    performPendingAction()
                }
            } else {
                val msg = getString(com.meltalio.alarmclockringtonesfreealarmsounds.R.string.permission_storage_rationale)
                AppUtils.showMessage(this, msg)
                pendingAction = PendingAction.NONE
            }

            101 -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                performPendingAction()
            } else {
                val msg = getString(com.meltalio.alarmclockringtonesfreealarmsounds.R.string.permission_system_write)
                AppUtils.showMessage(this, msg)
                pendingAction = PendingAction.NONE
            }

            // Every requested permission must be granted. For example, with WRITE_CONTACTS granted
            // and READ_CONTACTS denied, the contact action is dropped.
            102 -> if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                performPendingAction()
            } else {
                val msg = getString(com.meltalio.alarmclockringtonesfreealarmsounds.R.string.permission_storage_denied)
                AppUtils.showMessage(this, msg)
                pendingAction = PendingAction.NONE
            }
        }
    }


    companion object {
        /**
         * Builds an explicit Intent for this activity with no extras or flags.
         */
        fun createIntent(context: Context): Intent {
            return Intent(context, MainActivity::class.java)
        }
    }
}
