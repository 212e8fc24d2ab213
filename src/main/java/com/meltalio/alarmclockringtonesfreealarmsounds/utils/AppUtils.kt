package com.meltalio.alarmclockringtonesfreealarmsounds.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.widget.Toast
import com.github.clans.fab.FloatingActionMenu
import com.meltalio.alarmclockringtonesfreealarmsounds.R

class AppUtils {

    companion object {

        /** Ads are requested only while the device is online. */
        fun shouldShowAds(context: Context): Boolean = isOnline(context)

        /** m:ss, e.g. 83000 ms gives 1:23. */
        fun formatTime(milliseconds: Long): String {
            // Whole seconds only; any remainder under 1000 ms is dropped.
            val seconds = milliseconds / 1000
            return String.format("%d:%02d", seconds / 60, seconds % 60)
        }

        @Suppress("DEPRECATION")
        fun isOnline(context: Context): Boolean {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // No active network gives null, and so false.
            return manager.activeNetworkInfo?.isConnected == true
        }

        fun showMessage(context: Context, message: String) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }

        /**
         * The model alone when it already begins with the maker's name, ignoring case; otherwise
         * maker and model.
         */
        fun getDeviceName(): String =
            if (Build.MODEL.startsWith(Build.MANUFACTURER, true)) Build.MODEL else "${Build.MANUFACTURER} ${Build.MODEL}"

        /** The maker's page in the store: more apps. */
        fun openExternalLink(context: Context) {
            openStore(context, Uri.parse(context.getString(R.string.developer_page)), null)
        }

        /** This app's page in the store, in the store app where there is one. */
        fun rateApp(context: Context) {
            openStore(
                context,
                Uri.parse("market://details?id=${context.packageName}"),
                Uri.parse("https://play.google.com/store/apps/details?id=${context.packageName}")
            )
        }

        private fun openStore(context: Context, uri: Uri, fallback: Uri?) {
            try {
                // NEW_TASK lets this start from a context that is not an Activity.
                context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (e: ActivityNotFoundException) {
                // The fallback is tried once, with no fallback of its own. After that a toast
                // shows error_msg.
                if (fallback != null) openStore(context, fallback, null) else showMessage(context, context.getString(R.string.error_msg))
            }
        }

        /** The menu button shows closedIcon while the menu is closed and openIcon while it is open. */
        fun setFabMenuIcons(menu: FloatingActionMenu, openIcon: Int, closedIcon: Int) {
            // Set now for the current state, because the listener fires only on later toggles.
            menu.menuIconView.setImageResource(if (menu.isOpened) openIcon else closedIcon)
            menu.setOnMenuToggleListener { opened ->
                menu.menuIconView.setImageResource(if (opened) openIcon else closedIcon)
            }
        }
    }
}
