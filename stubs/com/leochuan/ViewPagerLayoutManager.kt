// Stand-in for com.leochuan's ViewPagerLayoutManager and ScaleLayoutManager (not served by any registry
// here): a horizontal list that shows one item at a time (the app snaps it with a PagerSnapHelper) and
// tells which item is in the middle.
package com.leochuan

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

/**
 * Items are laid out plainly here, without the library's scaling.
 */
open class ViewPagerLayoutManager(context: Context) : LinearLayoutManager(context, HORIZONTAL, false) {

    /** The adapter position of the item whose centre is nearest the middle, or NO_POSITION. */
    fun getCurrentPosition(): Int {
        var current = RecyclerView.NO_POSITION
        var nearest = Int.MAX_VALUE
        for (i in 0 until childCount) {
            val child = getChildAt(i) ?: continue
            val distance = abs((getDecoratedLeft(child) + getDecoratedRight(child)) / 2 - width / 2)
            if (distance < nearest) {
                nearest = distance
                current = getPosition(child)
            }
        }
        return current
    }
}

/** The pager the app uses; itemSpace is the gap between items, in pixels. */
class ScaleLayoutManager(context: Context, itemSpace: Int) : ViewPagerLayoutManager(context)
