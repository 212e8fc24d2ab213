/*
 * An ArrayAdapter over icon resource ids for a spinner, whose enabled flag switches every row
 * between its normal and disabled icon and turns selection on or off.
 */
package com.meltalio.alarmclockringtonesfreealarmsounds.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import com.meltalio.alarmclockringtonesfreealarmsounds.R

/**
 * The toolbar's list switch: one icon per list (all, favourites, downloaded), shown with the
 * disabled icons while there is nothing to list.
 */
class RingtoneSpinnerAdapter(
    context: Context,
    private val layout: Int,
    private val icons: Array<Int>,
    private val disabledIcons: Array<Int>
) : ArrayAdapter<Int>(context, layout, icons) {

    private var itemsEnabled = true

    fun setItemsEnabled(enabled: Boolean) {
        itemsEnabled = enabled
        // Redraws the views so they pick up the other icon set.
        notifyDataSetChanged()
    }

    override fun isEnabled(position: Int) = itemsEnabled

    override fun areAllItemsEnabled() = itemsEnabled

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(layout, parent, false)
        // icons and disabledIcons are read at the same position, so disabledIcons needs at least
        // as many entries as icons.
        view.findViewById<ImageView>(R.id.spinnerImage)
            .setImageResource(if (itemsEnabled) icons[position] else disabledIcons[position])
        return view
    }

    /**
     * The dropdown rows use the same layout and icons as the closed spinner.
     */
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup) = getView(position, convertView, parent)
}
