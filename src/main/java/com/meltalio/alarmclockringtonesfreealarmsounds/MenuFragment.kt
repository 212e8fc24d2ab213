/*
 * A fragment with two buttons: one marks the app as rated in RateUtils and opens its store page,
 * the other opens the maker's store page. Both click handlers are wired in onViewCreated, once the
 * layout is inflated.
 */
package com.meltalio.alarmclockringtonesfreealarmsounds

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.meltalio.alarmclockringtonesfreealarmsounds.utils.AppUtils
import com.meltalio.alarmclockringtonesfreealarmsounds.utils.RateUtils

/**
 * The panel that the toolbar's menu button opens: rate the app, more apps.
 */
class MenuFragment : Fragment() {

    /** Implemented by the activity that hosts the panel. */
    interface MenuListener

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_menu, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<View>(R.id.btnRateApp).setOnClickListener {
            // Marked as rated before the store opens, so it counts even when no store app is
            // found.
            RateUtils.setRated(true, requireContext())
            AppUtils.rateApp(requireContext())
        }
        view.findViewById<View>(R.id.btnMoreApps).setOnClickListener {
            AppUtils.openExternalLink(requireContext())
        }
    }

    companion object {
        fun newInstance() = MenuFragment()
    }
}
