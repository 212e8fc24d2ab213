package com.meltalio.alarmclockringtonesfreealarmsounds

/** The views of activity_main that MainActivity finds. */
object ViewIds {
    val toolbar = R.id.toolbar
    val toolbarTitle = R.id.toolbarTitle
    val menuButton = R.id.menuButton
    val ringtonesListView = R.id.ringtonesListView
    val progressBarLayout = R.id.progressBarLayout
    val adPlaceholder = R.id.adPlaceholder
    val fabMenu = R.id.fabMenu
    val fabContact = R.id.fabContact
    val fabSms = R.id.fabSms
    val fabAlarm = R.id.fabAlarm
    val fabTimer = R.id.fabTimer
    val fabWidget = R.id.fabWidget
}
