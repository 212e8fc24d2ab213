/*
 * A bottom sheet with two number pickers, each running 0 to 59, that turns the chosen minutes and
 * seconds into one delay in seconds and passes it to the listener set beforehand, then closes.
 * Without a listener the choice is dropped, but the sheet still closes.
 */
package com.meltalio.alarmclockringtonesfreealarmsounds.utils

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.meltalio.alarmclockringtonesfreealarmsounds.R

/**
 * Lets the user pick after how many minutes and seconds the selected ringtone plays.
 */
class TimerPickerDialog : BottomSheetDialogFragment() {

    interface Listener {
        fun onTimeSelected(delaySeconds: Int)
    }

    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_timer_picker, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val minutes = view.findViewById<NumberPicker>(R.id.minutesPicker).apply { maxValue = 59 }
        val seconds = view.findViewById<NumberPicker>(R.id.secondsPicker).apply { maxValue = 59 }
        view.findViewById<View>(R.id.btnSetTimer).setOnClickListener {
            // For example, 2 minutes and 5 seconds give 2 * 60 + 5 = 125 seconds. The largest
            // value is 59 * 60 + 59 = 3599.
            listener?.onTimeSelected(minutes.value * 60 + seconds.value)
            dismiss()
        }
    }
}
