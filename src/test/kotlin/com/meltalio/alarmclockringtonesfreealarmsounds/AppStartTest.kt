/*
 * Starts the app through AppRule on a fixed 360 by 640 dp screen with native graphics. It prints
 * each list row with its kind, saves a PNG of the window, and checks the row layout of the
 * prefilled catalogue. Row strings give a ringtone's title and category, marking locked ones, ad
 * slots, the two promo rows and the footer.
 */
package com.meltalio.alarmclockringtonesfreealarmsounds

import android.graphics.Bitmap
import android.graphics.Canvas
import com.meltalio.alarmclockringtonesfreealarmsounds.adapter.RingtoneAdapter
import com.meltalio.alarmclockringtonesfreealarmsounds.data.Ringtone
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): boots the app from its manifest, prints the list's rows and writes a
 * picture of the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStartTest {
    @get:Rule
    val app = AppRule()

    @Test
    fun startShowsThePrefilledList() {
        val activity = app.start()
        val adapter = app.adapter
        // Any item of another kind is labelled as the more-apps footer.
        val rows = (0 until adapter.itemCount).map { position ->
            when (val item = adapter.getItem(position)) {
                is Ringtone -> (if (item.isLocked) "[locked] " else "") + "${item.title} (${item.category})"
                is RingtoneAdapter.AdItem -> "[ad]"
                is RingtoneAdapter.FirstAppItem -> "[promo: ${activity.getString(R.string.first_app_title)}]"
                is RingtoneAdapter.SecondAppItem -> "[promo: ${activity.getString(R.string.second_app_title)}]"
                else -> "[more apps]"
            }
        }
        rows.forEachIndexed { i, row -> println("$i. $row") }

        val screen = activity.window.decorView
        // Sized to the decor view as laid out at the configured qualifiers. NATIVE graphics mode
        // makes draw produce real pixels.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The path is relative to the directory the test runs in.
        File("target").mkdirs()
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        // 25 bundled and 5 locked bonus ringtones, ad slots after the 2nd row and every 10th, the two
        // promo rows of the locked categories and the footer.
        assertEquals(36, rows.size)
        // View type 1 is an ad slot, at positions 2, 12 and 22.
        assertEquals(listOf(2, 12, 22), rows.indices.filter { adapter.getItemViewType(it) == 1 })
        assertEquals("8 Bit Alert (1)", rows[0])
        assertEquals("[locked] Alarm Beat (2)", rows[28])
        // Type 5 marks the five locked bonus rows of category 2.
        assertEquals((28..32).toList(), rows.indices.filter { adapter.getItemViewType(it) == 5 })
        // The last three rows take types 6, 7 and 8.
        assertEquals(listOf(6, 7, 8), (33..35).map { adapter.getItemViewType(it) })
        assertEquals(activity.getString(R.string.app_name), activity.findViewById<android.widget.TextView>(R.id.toolbarTitle).text)
    }
}
