/*
 * Feeds a RecyclerView of ringtones mixed with native ad rows, two app-promotion rows and a fixed
 * footer row. A caller hands in the full list through updateRingtones; an optional text filter
 * narrows it, and rebuildItems turns the narrowed list into the flat items list that every
 * position-based method reads. The row currently playing is marked through setPlayingPosition,
 * gets its own view type, and is bound with a progress animation and a countdown that poll the
 * shared PlayerManager. Favourite toggles can be pushed as a partial payload so the playing row's
 * animation is not restarted.
 */
package com.meltalio.alarmclockringtonesfreealarmsounds.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.meltalio.alarmclockringtonesfreealarmsounds.ProgressBarAnimation
import com.meltalio.alarmclockringtonesfreealarmsounds.R
import com.meltalio.alarmclockringtonesfreealarmsounds.data.PlayerManager
import com.meltalio.alarmclockringtonesfreealarmsounds.data.Ringtone
import com.meltalio.alarmclockringtonesfreealarmsounds.utils.AdLoader2
import com.meltalio.alarmclockringtonesfreealarmsounds.utils.AppUtils
import com.meltalio.alarmclockringtonesfreealarmsounds.utils.NativeAdViewHolder

class RingtoneAdapter(
    private val context: Context,
    val listener: ItemListener?,
    private val player: PlayerManager?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {

    private val tag = "RingtoneAdapterWithAds"
    /**
     * Flat list behind every adapter position: Ringtone, AdItem, FirstAppItem and SecondAppItem
     * objects in display order. The footer row is not stored here; it is the extra position added
     * by getItemCount.
     */
    private val items = ArrayList<Any>()
    /**
     * Ringtones currently shown, i.e. allRingtones after the text filter; rebuildItems builds
     * items from this list.
     */
    private var ringtones = ArrayList<Ringtone>()
    /**
     * Last full list given to updateRingtones, which the filter searches.
     */
    private var allRingtones = ArrayList<Ringtone>()
    /**
     * Adapter position (counting ad and app rows) of the playing row, or -1 when none is playing.
     */
    private var playingPosition = -1
    /**
     * Only the most recently started progress animation is kept, so reset cancels just that one.
     */
    private var animation: ProgressBarAnimation? = null
    /**
     * Read only in onCreateViewHolder, so a change affects only holders created afterwards.
     */
    var layoutMode: LayoutMode = LayoutMode.VERTICAL
    private var query: String? = null
    var listMode: ListMode = ListMode.ALL
        private set
    private val adLoader = AdLoader2(context.getString(R.string.native_ad_id), this)

    val allRingtoneCount: Int get() = allRingtones.size

    enum class ListMode {
        ALL, FAV, DOWN
    }

    enum class LayoutMode {
        VERTICAL, HORIZONTAL
    }

    class RingtoneViewHolder(view: View, private val listener: ItemListener?) : RecyclerView.ViewHolder(view) {
        val titleView: TextView? = view.findViewById(R.id.ringtoneTitle)
        val playButton: ImageView? = view.findViewById(R.id.btn_play_stop)
        val favoriteButton: ImageView? = view.findViewById(R.id.btnFavorites)
        private val optionsButton: ImageView? = view.findViewById(R.id.btnOptions)
        val progressBar: ProgressBar? = view.findViewById(R.id.ringtoneProgress)
        val timeView: TextView? = view.findViewById(R.id.ringtoneTime)
        val visualizer: LottieAnimationView? = view.findViewById(R.id.vizualizatorAnimation)
        /** The countdown loop of the current binding; a new binding stops it. */
        var timeUpdater: Runnable? = null

        init {
            // adapterPosition is an index into items, ads included, so listeners have to resolve
            // it through getItem or getEntryAt rather than indexing a ringtone list.
            playButton?.setOnClickListener { listener?.onPlayClick(adapterPosition) }
            itemView.setOnClickListener { listener?.onItemClick(adapterPosition) }
            // The options button reports the same onItemClick as tapping the row itself.
            optionsButton?.setOnClickListener{ listener?.onItemClick(adapterPosition) }
            favoriteButton?.setOnClickListener { listener?.onFavoriteClick(adapterPosition) }
        }
    }

    /**
     * Row for rewarded ringtones; it has no play or favourite buttons, so its only action is an
     * item click.
     */
    class RewardedViewHolder(view: View, private val listener: ItemListener?) : RecyclerView.ViewHolder(view) {
        val titleView: TextView? = view.findViewById(R.id.ringtoneTitle)
        val timeView: TextView? = view.findViewById(R.id.ringtoneTime)

        init {
            itemView.setOnClickListener { listener?.onItemClick(adapterPosition) }
        }
    }

    abstract class ListEntry

    class FirstAppItem : ListEntry()
    class SecondAppItem : ListEntry()

    class AppViewHolder(view: View, val listener: ItemListener?) : RecyclerView.ViewHolder(view) {
        val titleView: TextView? = view.findViewById(R.id.appTitle)
        val countView: TextView? = view.findViewById(R.id.noOfRingtones)
        init {
            itemView.setOnClickListener { listener?.onItemClick(adapterPosition) }
        }
    }

    class MoreAppsViewHolder(view: View, val listener: ItemListener?) : RecyclerView.ViewHolder(view) {
        init {
            itemView.setOnClickListener { listener?.onMoreAppsClick() }
        }
    }

    class AdItem

    enum class ListPayload {
        FAV_CHANGE
    }

    interface ItemListener {
        fun onItemClick(position: Int)
        fun onPlayClick(position: Int)
        fun onFavoriteClick(position: Int)
        fun onListUpdated()
        fun onMoreAppsClick()
    }

    /**
     * Accepts a null holder and then does nothing.
     */
    private fun updateFavoriteIcon(holder: RingtoneViewHolder?, favorite: Boolean) {
        holder?.favoriteButton?.setImageResource(
            if (favorite) R.drawable.ic_favorite_filled else R.drawable.ic_favorite
        )
    }

    @SuppressLint("SetTextI18n")
    private fun rebuildItems(adInit: Int, adInterval: Int) {
        if (ringtones.size > 0) {
            items.clear()
            items.addAll(ringtones)
            val showAds = AppUtils.shouldShowAds(context)
            if (showAds && items.size >= adInit) {
                for (i in items.indices) {
                    if ((i - adInit) % adInterval == 0) {
                        items.add(i, AdItem())
                    }
                }
            }

            // The promotion rows appear only in ALL mode, and only while the shown list has fewer
            // than 25 ringtones of that category; they are counted on the filtered list, so
            // filtering can bring them back.
            if (listMode == ListMode.ALL && ringtones.count { it.category == 3 } < 25) {
                items.add(FirstAppItem())
            }

            if (listMode == ListMode.ALL && ringtones.count { it.category == 4 } < 25) {
                items.add(SecondAppItem())
            }
        } else {
            // An empty list leaves items empty, and only the footer row stays visible.
            items.clear()
        }
    }

    /**
     * Replaces the data and picks how to refresh. Without a query the list is used directly and
     * rebuilt now. With a query and position -1 the filter is rerun, which publishes
     * asynchronously. With a query and a given position nothing is rebuilt, so ringtones and items
     * keep the old filtered list and only that row is told its favourite state changed.
     */
    fun updateRingtones(data: ArrayList<Ringtone>, listMode: ListMode, position: Int = -1) {
        this.listMode = listMode
        this.allRingtones = data
        if (query.isNullOrEmpty()) {
            ringtones = data
            val interval = 10
            val adInit = 2
            rebuildItems(adInit, interval)
        } else {
            if (position == -1) {
                filter.filter(query)
            }
        }
        // Leaving the favourites list while something plays stops playback, since the playing row
        // may no longer be in the new list.
        if (listMode == ListMode.FAV && playingPosition != -1 && player?.mediaPlayer?.isPlaying == true) {
            player.stopPlayback()
        }
        if (position == -1) {
            notifyDataSetChanged()
        } else {
            // The FAV_CHANGE payload makes the three-argument onBindViewHolder refresh only the
            // heart icon.
            notifyItemChanged(position, ListPayload.FAV_CHANGE)
        }
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Runs off the main thread under the Filter contract and saves the query, so later
             * updateRingtones calls keep filtering. An empty query returns allRingtones itself,
             * not a copy.
             */
            override fun performFiltering(charSequence: CharSequence?): FilterResults {
                val query = charSequence.toString()
                this@RingtoneAdapter.query = query
                val list = if (query.isEmpty()) {
                    allRingtones
                } else {
                    // Case-insensitive substring match on the title; a null charSequence becomes
                    // the text "null" through toString.
                    allRingtones.filter { it.title.contains(query, true) }
                }
                return FilterResults().also { it.values = list }
            }

            override fun publishResults(charSequence: CharSequence?, filterResults: FilterResults?) {
                // Missing results leave the adapter unchanged; otherwise the filtered list
                // replaces ringtones on the main thread.
                ringtones = filterResults?.values as ArrayList<Ringtone>? ?: return
                val interval = 10
                val adInit = 2
                rebuildItems(adInit, interval)
                // Positions shift after refiltering, so playback is stopped rather than left
                // pointing at a different row.
                if (player?.mediaPlayer?.isPlaying == true) player.stopPlayback()
                notifyDataSetChanged()
                listener?.onListUpdated()
            }
        }
    }

    /**
     * The +1 is the footer row, which always takes the last position, even when items is empty.
     */
    override fun getItemCount(): Int = items.size + 1

    override fun getItemViewType(position: Int): Int {
        // Order matters: the footer check comes first because its position has no entry in items.
        // A rewarded ringtone stays type 5 even while playing. The playing ringtone gets type 3 so
        // RecyclerView pools its holder apart from ordinary type 0 rows, even though both inflate
        // the same layout.
        return when {
            position == itemCount - 1 -> 8
            items[position] is AdItem -> 1
            items[position] is Ringtone && (items[position] as Ringtone).isRewarded -> 5
            items[position] is Ringtone && position == playingPosition -> 3
            items[position] is FirstAppItem -> 6
            items[position] is SecondAppItem -> 7
            else -> 0
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val isVertical = layoutMode == LayoutMode.VERTICAL
        val inflater = LayoutInflater.from(parent.context)
        // Each view type picks the normal or the big layout from layoutMode; any type not listed,
        // in practice 8, becomes the footer.
        return when (viewType) {
            0, 3 -> RingtoneViewHolder(
                inflater.inflate(
                    if (isVertical) R.layout.item_ringtone else R.layout.item_ringtone_big,
                    parent,
                    false
                ),
                listener
            )
            1 -> NativeAdViewHolder(
                inflater.inflate(
                    if (isVertical) R.layout.item_ad_native else R.layout.item_ad_native_big,
                    parent,
                    false
                )
            )
            5 -> RewardedViewHolder(
                inflater.inflate(
                    if (isVertical) R.layout.item_ringtone_rewarded else R.layout.item_ringtone_rewarded_big,
                    parent,
                    false
                ),
                listener
            )
            6 -> AppViewHolder(
                inflater.inflate(
                    if (isVertical) R.layout.item_first_app_locked_ringtones else R.layout.item_first_app_locked_ringtones_big,
                    parent, false
                ),
                listener
            )
            7 -> AppViewHolder(
                inflater.inflate(
                    if (isVertical) R.layout.item_second_app_locked_ringtones else R.layout.item_second_app_locked_ringtones_big,
                    parent, false
                ),
                listener
            )
            else -> MoreAppsViewHolder(
                inflater.inflate(
                    if (isVertical) R.layout.item_more_apps else R.layout.item_more_apps_big,
                    parent,
                    false
                ),
                listener
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        // Only the first payload is checked; anything other than FAV_CHANGE falls back to a full
        // bind.
        if (payloads.isNotEmpty()) {
            if (payloads[0] == ListPayload.FAV_CHANGE) {
                // Assumes a FAV_CHANGE payload is only sent for a position holding a Ringtone
                // bound to a RingtoneViewHolder.
                val holder = holder as RingtoneViewHolder
                val ringtone = items[position] as Ringtone
                updateFavoriteIcon(holder, ringtone.isFavorite)
            } else {
                super.onBindViewHolder(holder, position, payloads)
            }
        } else {
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    fun getItem(position: Int): Any? = items.getOrNull(position)

    /**
     * Returns the promotion-row marker at a position, or null for ringtones, ads, the footer or an
     * out-of-range index.
     */
    fun getEntryAt(position: Int): ListEntry? =
        if (position in items.indices && items[position] is ListEntry) items[position] as ListEntry else null

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The footer position has no entry in items and needs no binding.
        if (position < items.size) {
            val item = items[position]
            when (holder.itemViewType) {
                1 -> {
                    // Ads can be switched off after the list was built, so an ad row already in
                    // items is hidden rather than loaded.
                    if (AppUtils.shouldShowAds(context))
                        adLoader.loadAd(context, holder as NativeAdViewHolder)
                    else
                        (holder as NativeAdViewHolder).hide()
                }
                0, 3 -> bindRingtone(item as Ringtone, holder as RingtoneViewHolder, position)
                5 -> bindRewarded(item as Ringtone, holder as RewardedViewHolder)
                6 -> bindFirstApp(holder as AppViewHolder)
                7 -> bindSecondApp(holder as AppViewHolder)
            }
        }
    }

    override fun onFailedToRecycleView(holder: RecyclerView.ViewHolder): Boolean {
        return super.onFailedToRecycleView(holder)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        Log.d(tag, "Recycled view holder -> $holder")
    }

    @SuppressLint("DefaultLocale", "SetTextI18n")
    private fun bindRingtone(item: Ringtone, holder: RingtoneViewHolder, position: Int) {
        // Holders are reused, so the countdown left over from an earlier binding is removed before
        // this row is bound.
        holder.timeView?.removeCallbacks(holder.timeUpdater)
        holder.titleView?.text = item.title
        // Ringtone durations are in seconds and formatTime takes milliseconds.
        holder.timeView?.text = AppUtils.formatTime(item.duration.toLong() * 1000)
        updateFavoriteIcon(holder, item.isFavorite)
        if (position == playingPosition) {
            Log.d(tag, "Position $position")
            Log.d(tag, "currentlyPlayingItem $playingPosition")
            Log.d(tag, "viewHolder of currently playing item $holder - viewHolderType ${holder.itemViewType}")
            Log.d(tag, "Progressbar of viewHolder ${holder.progressBar}")
            holder.playButton?.setImageResource(R.drawable.btn_ringtone_stop)

            // Resumes from the player's current position, so rebinding the playing row mid-track
            // does not restart the bar. Example: a 30 s ringtone at 12000 ms gives duration 30000
            // and remaining 18000, so the bar animates from 12000 to 30000 over 18 s.
            val progress = player?.mediaPlayer?.currentPosition ?: 0
            val duration = item.duration * 1000
            val remaining = duration - progress
            // When playback has already passed the ringtone's length, neither animation nor
            // countdown starts, though the stop icon stays set.
            if (remaining > 0) {
                holder.progressBar?.max = duration
                animation = ProgressBarAnimation(holder.progressBar, progress.toFloat(), duration.toFloat())
                animation?.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(anim: Animation) {
                        // Transient state asks RecyclerView to keep this view instead of recycling
                        // it while the animation runs.
                        holder.progressBar?.setHasTransientState(true)
                        holder.visualizer?.visibility = View.VISIBLE
                        holder.visualizer?.playAnimation()
                        Log.d(tag, "    Animation started, set transient state to TRUE progress bar of ${holder.titleView?.text}")
                        Log.d(tag, "        Progressbar of viewHolder ${holder.progressBar}")
                        Log.d(tag, "        Check if progress bar have transient state ${holder.progressBar?.hasTransientState()}")
                    }

                    override fun onAnimationEnd(anim: Animation) {
                        holder.progressBar?.setHasTransientState(false)
                        holder.visualizer?.cancelAnimation()
                        holder.visualizer?.visibility = View.INVISIBLE
                        Log.d(tag, "    Animation stopped, set transient state to FALSE progress bar of ${holder.titleView?.text}")
                        Log.d(tag, "        Progressbar of viewHolder ${holder.progressBar}")
                        Log.d(tag, "        Check if progress bar have transient state ${holder.progressBar?.hasTransientState()}")
                    }

                    override fun onAnimationRepeat(anim: Animation) {}
                })
                animation?.duration = remaining.toLong()
                holder.progressBar?.startAnimation(animation)

                // Schedule the time updates
                holder.timeView?.post(object : Runnable {
                    override fun run() {
                        if (player?.mediaPlayer?.isPlaying == false) {
                            holder.timeView?.removeCallbacks(this)
                            return
                        }
                        Log.d(tag, "Updating time")
                        val progressValue = player?.mediaPlayer?.let { item.duration * 1000 - it.currentPosition } ?: item.duration * 1000
                        if (player?.mediaPlayer?.isPlaying == true && progressValue >= 0) {
                            holder.timeView?.text = AppUtils.formatTime(progressValue.toLong())
                            holder.timeView?.postDelayed(this, 400)
                        } else {
                            holder.timeView?.removeCallbacks(this)
                        }
                    }
                }.also { holder.timeUpdater = it })
            }
        } else {
            // Non-playing rows only get the play icon back. An animation started in an earlier
            // binding of this holder is not cancelled here.
            holder.playButton?.setImageResource(R.drawable.btn_ringtone_play)
        }
    }

    @SuppressLint("DefaultLocale", "SetTextI18n")
    private fun bindRewarded(item: Ringtone, holder: RewardedViewHolder) {
        holder.titleView?.text = item.title
        holder.timeView?.text = AppUtils.formatTime(item.duration.toLong() * 1000)
    }

    @SuppressLint("SetTextI18n")
    private fun bindFirstApp(holder: AppViewHolder) {
        holder.titleView?.text = context.getString(R.string.first_app_title)
        // The count line is built from fixed strings, not from the number of ringtones in the
        // list.
        holder.countView?.text = context.getString(R.string.no_of_ringtones) + " " + context.getString(R.string.ringtones)
    }

    @SuppressLint("SetTextI18n")
    private fun bindSecondApp(holder: AppViewHolder) {
        holder.titleView?.text = context.getString(R.string.second_app_title)
        holder.countView?.text = context.getString(R.string.no_of_ringtones) + " " + context.getString(R.string.ringtones)
    }

    /**
     * Both the old and the new positions are refreshed, so their view types switch between 0 and 3
     * and they are rebound with the matching icon and animation.
     */
    fun setPlayingPosition(position: Int) {
        val prevPosition = playingPosition
        playingPosition = position
        Log.d(tag, "PrevPos = $prevPosition      currentlyPlayingItem = $playingPosition ")
        if (prevPosition != -1) notifyItemChanged(prevPosition)
        if (playingPosition != -1) notifyItemChanged(playingPosition)
    }

    /** Stops the playing row's progress animation and forgets it. */
    fun reset() {
        // Sends no notify call, so rows keep their current binding until the next refresh.
        animation?.cancel()
        playingPosition = -1
    }
}
