/*
 * Robolectric tests of the prefilled RingtonesDB catalogue and of reading back a DAO update.
 * TestDb.prefilled builds the database and TestDb.category reads the rows of one category number;
 * the reset after each test means each test starts from a fresh database.
 */
package com.meltalio.alarmclockringtonesfreealarmsounds.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.meltalio.alarmclockringtonesfreealarmsounds.TestDb
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RingtonesDBTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @After
    fun tearDown() = TestDb.reset()

    @Test
    fun prefillFillsTheCatalogueOnce() {
        val db = TestDb.prefilled(context)
        // prefilled returns the same singleton that getInstance hands out.
        assertSame(db, RingtonesDB.getInstance(context))

        val bundled = TestDb.category(context, 1)
        assertEquals(25, bundled.size)
        assertEquals("Alarm Clock Ringtones Free - Alarm Sounds", bundled[0].categoryName)
        assertEquals("TopMobile_331.mp3", bundled[0].filepath)
        // Category 1 sounds are bundled: unlocked, with an asset file name and no remote location.
        assertTrue(bundled.none { it.isLocked || it.locationOriginal != null })

        assertEquals(5, TestDb.category(context, 2).size)
        val funny = TestDb.category(context, 3)
        assertEquals(25, funny.size)
        assertEquals(25, TestDb.category(context, 4).size)
        // Categories 2 to 4 hold locked rows whose filepath is an https URL.
        assertTrue((2..4).flatMap { TestDb.category(context, it) }.all { it.isLocked && it.filepath!!.startsWith("https://") })
        assertEquals("Ba Da Boom", funny[0].title)
        assertEquals(4, funny[0].duration)
    }

    @Test
    fun updateIsReadBack() {
        val dao = TestDb.prefilled(context).ringtoneDao
        val ringtone = TestDb.category(context, 1)[1]
        assertFalse(ringtone.isFavorite)
        ringtone.isFavorite = true
        // The DAO write runs through offMain, keeping it off the main thread.
        TestDb.offMain { dao.update(ringtone) }
        val again = TestDb.category(context, 1).first { it.id == ringtone.id }
        assertTrue(again.isFavorite)
        // Columns that were not changed survive the update.
        assertEquals("Morning Birds", again.title)
    }
}
