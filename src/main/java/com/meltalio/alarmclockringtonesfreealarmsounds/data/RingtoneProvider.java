/*
 * Builds the built-in ringtone catalogue from three parallel static arrays of file names, titles
 * and length values, matched by index. loadRingtones walks the arrays once, places each index in a
 * category through Companion.getCategory, and creates a Ringtone that is either a bundled file
 * (the first 25 entries) or a remote one (the rest). The arrays must be the same size; if they
 * differ, no entries are produced and the mismatch is reported. Category boundaries in getCategory
 * are hard-coded index ranges, so adding, removing or reordering entries means editing the arrays
 * and those ranges together.
 */
package com.meltalio.alarmclockringtonesfreealarmsounds.data;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Objects;

public final class RingtoneProvider extends RingtoneSource {

    /**
     * Single shared holder of getCategory, used by loadRingtones for every entry.
     */
    public static final Companion companion = new Companion();
    /**
     * Indexed in parallel with titles and lengths, so entry i of each array describes the same
     * ringtone. Indexes 0 to 24 are plain bundled file names and 25 onward are full remote
     * addresses; the split comes from the index check in loadRingtones, not from the content of
     * the strings.
     */
    private static final String[] fileNames = {
            "TopMobile_331.mp3",
            "TopMobile_332.mp3",
            "TopMobile_333.mp3",
            "TopMobile_334.mp3",
            "TopMobile_335.mp3",
            "TopMobile_336.mp3",
            "TopMobile_337.mp3",
            "TopMobile_338.mp3",
            "TopMobile_339.mp3",
            "TopMobile_340.mp3",
            "TopMobile_341.mp3",
            "TopMobile_342.mp3",
            "TopMobile_343.mp3",
            "TopMobile_344.mp3",
            "TopMobile_345.mp3",
            "TopMobile_346.mp3",
            "TopMobile_347.mp3",
            "TopMobile_348.mp3",
            "TopMobile_349.mp3",
            "TopMobile_350.mp3",
            "TopMobile_351.mp3",
            "TopMobile_352.mp3",
            "TopMobile_353.mp3",
            "TopMobile_354.mp3",
            "TopMobile_355.mp3",

            "https://files.example/ringtones/Ringtone_356.mp3",
            "https://files.example/ringtones/Ringtone_357.mp3",
            "https://files.example/ringtones/Ringtone_358.mp3",
            "https://files.example/ringtones/Ringtone_359.mp3",
            "https://files.example/ringtones/Ringtone_360.mp3",

            "https://files.example/ringtones/Ringtone_051.mp3",
            "https://files.example/ringtones/Ringtone_052.mp3",
            "https://files.example/ringtones/Ringtone_053.mp3",
            "https://files.example/ringtones/Ringtone_054.mp3",
            "https://files.example/ringtones/Ringtone_055.mp3",
            "https://files.example/ringtones/Ringtone_056.mp3",
            "https://files.example/ringtones/Ringtone_057.mp3",
            "https://files.example/ringtones/Ringtone_058.mp3",
            "https://files.example/ringtones/Ringtone_059.mp3",
            "https://files.example/ringtones/Ringtone_060.mp3",
            "https://files.example/ringtones/Ringtone_061.mp3",
            "https://files.example/ringtones/Ringtone_062.mp3",
            "https://files.example/ringtones/Ringtone_063.mp3",
            "https://files.example/ringtones/Ringtone_064.mp3",
            "https://files.example/ringtones/Ringtone_065.mp3",
            "https://files.example/ringtones/Ringtone_066.mp3",
            "https://files.example/ringtones/Ringtone_067.mp3",
            "https://files.example/ringtones/Ringtone_068.mp3",
            "https://files.example/ringtones/Ringtone_069.mp3",
            "https://files.example/ringtones/Ringtone_070.mp3",
            "https://files.example/ringtones/Ringtone_071.mp3",
            "https://files.example/ringtones/Ringtone_072.mp3",
            "https://files.example/ringtones/Ringtone_073.mp3",
            "https://files.example/ringtones/Ringtone_074.mp3",
            "https://files.example/ringtones/Ringtone_075.mp3",

            "https://files.example/ringtones/Ringtone_201.mp3",
            "https://files.example/ringtones/Ringtone_202.mp3",
            "https://files.example/ringtones/Ringtone_203.mp3",
            "https://files.example/ringtones/Ringtone_204.mp3",
            "https://files.example/ringtones/Ringtone_205.mp3",
            "https://files.example/ringtones/Ringtone_206.mp3",
            "https://files.example/ringtones/Ringtone_207.mp3",
            "https://files.example/ringtones/Ringtone_208.mp3",
            "https://files.example/ringtones/Ringtone_209.mp3",
            "https://files.example/ringtones/Ringtone_210.mp3",
            "https://files.example/ringtones/Ringtone_211.mp3",
            "https://files.example/ringtones/Ringtone_212.mp3",
            "https://files.example/ringtones/Ringtone_213.mp3",
            "https://files.example/ringtones/Ringtone_214.mp3",
            "https://files.example/ringtones/Ringtone_215.mp3",
            "https://files.example/ringtones/Ringtone_216.mp3",
            "https://files.example/ringtones/Ringtone_217.mp3",
            "https://files.example/ringtones/Ringtone_218.mp3",
            "https://files.example/ringtones/Ringtone_219.mp3",
            "https://files.example/ringtones/Ringtone_220.mp3",
            "https://files.example/ringtones/Ringtone_221.mp3",
            "https://files.example/ringtones/Ringtone_222.mp3",
            "https://files.example/ringtones/Ringtone_223.mp3",
            "https://files.example/ringtones/Ringtone_224.mp3",
            "https://files.example/ringtones/Ringtone_225.mp3"
    };

    /**
     * Display titles, one per file name; the grouping comments match the category ranges in
     * getCategory (25, 5, 25 and 25 entries, 80 in all). The trailing comma after the last title
     * adds no element.
     */
    private static final String[] titles = {
            "8 Bit Alert",
            "Morning Birds",
            "Bubble",
            "Classical Wake Up",
            "DB Tone",
            "Dub Drop",
            "Time to Get Up",
            "Good Morning Sunshine",
            "Gentle",
            "Morning Beat",
            "Sleeping Beauty",
            "Heavy Sleeper",
            "Irish",
            "Kids Alarm",
            "K-pop",
            "Morning Glory",
            "Morning Music",
            "Rooster",
            "Louder",
            "Drill Sergeant",
            "Morning Tunes",
            "Ocean",
            "Trek Alert",
            "Tribal",
            "Xtream",

            // Bonus Ringtones
            "Alarm Beat",
            "Funny Alarm",
            "Tick Tock Ring",
            "Morning Strings",
            "NYC Morning",

            // Funny Ringtones
            "Ba Da Boom",
            "Funny Car Horn",
            "8bit Boing",
            "Funny Villian Laugh",
            "Balloon Squeak",
            "Horn Symphony",
            "Burps",
            "Jaw Harp",
            "Silly Laugh",
            "Squeeze Toy",
            "Talking Springs",
            "Funny Snore",
            "Dog Bark",
            "Cavalry Charge",
            "Whistle Drop",
            "Sad Trombone",
            "Fart Cushion",
            "Chipmunk Kazoo Choir",
            "Clown Honk Symphony",
            "Nose Blower",
            "Crazy Bounce",
            "Cat Meow (This Old Man)",
            "Crowd of Mice",
            "Barnyard Ensemble",
            "Slide Whistle",

            // Best Romantic Ringtones Free
            "Acoustic Ballad",
            "Love Track",
            "Playful Marimba",
            "Triumphant Romance",
            "Tingling Vibes",
            "Downtempo Groove",
            "Delightful Feeling",
            "Smooth Comapny",
            "Latin Passion",
            "Love SMS",
            "Longing Tune",
            "Bollywood Romance",
            "Kings And Queens",
            "Stomach Butterflies",
            "Jungle Love",
            "Happy Progression",
            "City Ballad",
            "Floating",
            "Tennessee Poetry",
            "Magical Spell Harp",
            "Sinking In Love",
            "Revelation",
            "Finally SMS",
            "True Love",
            "In Your Arms",
    };

    /**
     * One length value per ringtone, in the same order as fileNames and titles; each row lines up
     * with one category group.
     */
    private static final int[] lengths = {
            6, 23, 8, 22, 18, 18, 6, 9, 22, 19, 7, 21, 9, 14, 20, 25, 17, 8, 25, 10, 29, 19, 9, 9, 22,

            16, 22, 12, 25, 28,

            4, 8, 14, 21, 6, 25, 3, 20, 15, 2, 12, 29, 19, 9, 7, 3, 17, 16, 22, 14, 20, 25, 11, 17, 7,

            20, 16, 7, 10, 25, 16, 7, 7, 5, 6, 21, 19, 15, 12, 9, 18, 23, 19, 23, 6, 12, 16, 7, 28, 23
    };

    /**
     * Returns a new list with one Ringtone per array index, in array order, or an empty list when
     * the arrays differ in size. The context is used only by getCategory.
     */
    public ArrayList<Ringtone> loadRingtones(Context context) {
        Objects.requireNonNull(context, "context");
        ArrayList<Ringtone> list = new ArrayList<>();
        // A missing or extra entry in any array would shift every later title, file and length, so
        // any size mismatch skips the whole catalogue instead of building a partial or misaligned
        // one.
        if (fileNames.length == titles.length && titles.length == lengths.length) {
            for (int index = 0; index < fileNames.length; ++index) {
                // Entries after the first 25 are remote links
                boolean isUrl = index > 24;
                // For example index 24 is the last bundled entry and index 25 is the first remote
                // one, matching the start of the second category range.
                Ringtone ringtone;
                if (!isUrl) {
                    // Bundled entry: the fourth argument is null and the file name goes in the
                    // fifth, followed by -1L and three false flags. getCategory is called twice,
                    // once for the title and once for the index; it has no side effects, so both
                    // calls agree.
                    ringtone = new Ringtone(
                            titles[index],
                            companion.getCategory(index, context).getFirst(),
                            companion.getCategory(index, context).getSecond(),
                            null,
                            fileNames[index],
                            -1L,
                            false,
                            false,
                            false,
                            lengths[index]);
                } else {
                    // Remote entry: the two location slots swap, so the address goes in the fourth
                    // argument and null in the fifth, and the first boolean flag is true;
                    // everything else matches a bundled entry.
                    ringtone = new Ringtone(
                            titles[index],
                            companion.getCategory(index, context).getFirst(),
                            companion.getCategory(index, context).getSecond(),
                            fileNames[index],
                            null,
                            -1L,
                            true,
                            false,
                            false,
                            lengths[index]);
                }

                list.add(ringtone);
            }
        } else {
            // The error is recorded as a non-fatal exception in Firebase Crashlytics and also
            // written to the local log; the method still returns the empty list, so callers get no
            // entries rather than an exception.
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(
                    new Exception("Wrong ringtone dataset input: LINKS and NAMES not match"));
            Log.e("RingtonesProvider", "Wrong ringtone dataset input: LINKS and NAMES not match");
        }

        return list;
    }

    public static final class Companion {
        /**
         * Maps an array index to a category title and a category number, returned as a pair with
         * the title first. The ranges are inclusive: 0–24 gives 1, 25–29 gives 2, 30–54 gives 3
         * and 55–79 gives 4. For example id 27 falls in 25–29 and yields ("Bonus Ringtones", 2).
         * The context is null-checked but not otherwise read.
         */
        public final kotlin.Pair<String, Integer> getCategory(int id, Context context) {
            Objects.requireNonNull(context, "context");
            String title;
            int categoryIndex;
            if (0 <= id && 24 >= id) {
                categoryIndex = 1;
                title = "Alarm Clock Ringtones Free - Alarm Sounds";
            } else if (25 <= id && 29 >= id) {
                categoryIndex = 2;
                title = "Bonus Ringtones";
            } else if (30 <= id && 54 >= id) {
                categoryIndex = 3;
                title = "Free Funny Ringtones Download";
            } else if (55 <= id && 79 >= id) {
                categoryIndex = 4;
                title = "Best Romantic Ringtones Free";
            } else {
                categoryIndex = 0;
                title = "None";
            }

            return new kotlin.Pair<>(title, categoryIndex);
        }

        /**
         * Private, so the static field is the only instance.
         */
        private Companion() {
        }
    }
}
