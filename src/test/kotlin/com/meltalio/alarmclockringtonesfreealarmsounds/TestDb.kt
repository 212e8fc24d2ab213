package com.meltalio.alarmclockringtonesfreealarmsounds

import android.content.Context
import com.meltalio.alarmclockringtonesfreealarmsounds.data.Ringtone
import com.meltalio.alarmclockringtonesfreealarmsounds.data.RingtonesDB
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.Executors

/** Test helpers: Room refuses queries on the main (test) thread, and the database is a static singleton. */
object TestDb {
    /**
     * A single thread, so all off-main database work runs one job at a time.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * get() blocks the test thread and rethrows a failure from the block wrapped in
     * ExecutionException.
     */
    fun <T> offMain(block: () -> T): T = executor.submit<T> { block() }.get()

    /** Opens the app's database and waits until PrefillCallback's thread has inserted the catalogue. */
    fun prefilled(context: Context): RingtonesDB {
        val db = RingtonesDB.getInstance(context)
        val deadline = System.currentTimeMillis() + 10_000
        // Categories 1 to 4 hold 80 rows once the prefill is complete. Polls every 20 ms and gives
        // up after 10 s.
        while (offMain { (1..4).sumOf { db.ringtoneDao.getByCategory(it).size } } < 80) {
            check(System.currentTimeMillis() < deadline) { "prefill did not finish" }
            Thread.sleep(20)
        }
        return db
    }

    fun category(context: Context, index: Int): List<Ringtone> =
        offMain { RingtonesDB.getInstance(context).ringtoneDao.getByCategory(index) }

    /** Runs the main looper until the condition holds (background work posts back to it). */
    fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            // idleFor also moves the main looper's clock ahead, so delayed posts run as well as
            // immediate ones.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            // Gives background threads time to post their results before the next check.
            Thread.sleep(10)
        }
    }

    /** Drops the singleton, so the next test builds and prefills its database in its own sandbox. */
    fun reset() {
        // The singleton is kept in a private static field named instance, so it is reached by
        // reflection.
        val field = RingtonesDB::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as RingtonesDB?)?.close()
        field.set(null, null)
    }
}
