package com.meltalio.alarmclockringtonesfreealarmsounds.utils

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.meltalio.alarmclockringtonesfreealarmsounds.R

/**
 * A short manual on adding the ringtone widget to the home screen; its button closes it.
 */
class WidgetManualDialog : BottomSheetDialogFragment() {

    /**
     * Not saved with the fragment, so a recreated dialog starts with no listener.
     */
    private var listener: (() -> Unit)? = null

    /** Called when the user closes the manual with its button. */
    fun setListener(listener: () -> Unit) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_widget_manual, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<View>(R.id.btnGotIt).setOnClickListener {
            // Runs before dismiss(), while the fragment is still attached; with no listener the
            // button only closes the sheet.
            listener?.invoke()
            dismiss()
        }
    }
}
