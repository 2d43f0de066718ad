/*
 * Runs the storage jobs of the real database helper against the bundled Bible database under
 * Robolectric. Every test starts from TestDevice.freshInstall, which returns a ready helper. Each
 * test then checks one area: setup flags in shared preferences, decoded chapter and verse reads,
 * search highlighting, notes, marks, blessings or book lookups. Two private helpers support the
 * assertions. count checks table contents through its own connection, apart from the helper. rows
 * flattens a cursor into space-joined strings.
 */
package bible.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import offline.study.bible.AppState;
import offline.study.bible.TestDevice;

/**
 * The storage jobs through the real BibleDatabaseHelper on the bundled bible.db. The working
 * directory of the test JVM (target/device) stands for the device root, so the helper's relative
 * database path lands in target/device/data/data/offline.study.bible/databases.
 */
@RunWith(RobolectricTestRunner.class)
public class BibleDatabaseHelperTest {
    /**
     * Relative, so it resolves against the JVM working directory described above. It must match
     * where the helper places bible.db, or count and the direct edits below would not see the
     * helper's data.
     */
    private static final String PATH = "data/data/offline.study.bible/databases/bible.db";
    /**
     * Taken from AppHelper so the tests read the same preference file that setup writes, such as
     * bookTotal and isUpgraded.
     */
    private final SharedPreferences prefs = AppHelper.INSTANCE.getPreferences(RuntimeEnvironment.getApplication());

    /**
     * Opens a separate read-only connection for each query and closes it in finally, so the
     * assertion sees what the helper has written without going through the helper. longForQuery
     * returns the first column of the first row, which suits count(*).
     */
    private static long count(String sql) {
        SQLiteDatabase raw = SQLiteDatabase.openDatabase(PATH, null, SQLiteDatabase.OPEN_READONLY);
        try {
            return DatabaseUtils.longForQuery(raw, sql, null);
        } finally {
            raw.close();
        }
    }

    /**
     * Joins the named columns of each row, in the order given, with single spaces. For numero,
     * capitulo, libro and texto on Genesis 1:1 this gives "1 1 1 In the beginning…". On an empty
     * cursor moveToFirst is false and the list is empty. The cursor is closed on return, so a
     * caller must read anything else from it first.
     */
    private static List<String> rows(Cursor c, String... columns) {
        List<String> rows = new ArrayList<>();
        for (boolean ok = c.moveToFirst(); ok; ok = c.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (String column : columns) {
                // The separator depends on the builder's length, so the first value gets no
                // leading space. getColumnIndexOrThrow fails the test if a column name is absent.
                row.append(row.length() == 0 ? "" : " ").append(c.getString(c.getColumnIndexOrThrow(column)));
            }
            rows.add(row.toString());
        }
        c.close();
        return rows;
    }

    @Test
    public void firstSetupCopiesTheDatabaseAndLaterStartsAreImmediate() throws Exception {
        // After the first setup the file exists, the ready flag is set, 66 books are recorded, the
        // upgrade flag is on and the bless table holds seven rows.
        TestDevice.freshInstall();
        assertTrue(new File(PATH).isFile());
        assertTrue(AppState.databaseReady);
        assertEquals(66, prefs.getInt("bookTotal", 0));
        assertTrue(prefs.getBoolean("isUpgraded", false));
        assertEquals(7, count("SELECT count(*) FROM bless"));

        // A second start in a new process with the file already in place must report ready at
        // once, with no idle call, unlike the upgrade test below.
        TestDevice.newProcess().startDatabaseSetup();
        assertTrue(AppState.databaseReady);
    }

    @Test
    public void anOlderInstallGetsTheBlessTableFromBlessSql() throws Exception {
        TestDevice.freshInstall();
        SQLiteDatabase raw = SQLiteDatabase.openDatabase(PATH, null, SQLiteDatabase.OPEN_READWRITE);
        // Dropping bless and clearing isUpgraded reproduces an install from before the bless
        // table, so the next setup has to take the upgrade path.
        raw.execSQL("DROP TABLE bless");
        raw.close();
        prefs.edit().putBoolean("isUpgraded", false).commit();

        TestDevice.newProcess().startDatabaseSetup();
        // Queued work is run before checking. The rebuilt table must hold all seven rows unsent
        // (sent = 0).
        TestDevice.idle();
        assertTrue(AppState.databaseReady);
        assertTrue(prefs.getBoolean("isUpgraded", false));
        assertEquals(7, count("SELECT count(*) FROM bless WHERE sent = 0"));
    }

    @Test
    public void chaptersComeBackDecoded() throws Exception {
        BibleDatabaseHelper db = TestDevice.freshInstall();
        Cursor c = db.getVersesForChapter(1, 1);
        // Genesis 1 returns 31 decoded rows. Book 66 chapter 1 holds only verses 1, 2, 3 and 8 in
        // the bundled data. Genesis chapter 3 returns no rows, since the bundled Genesis has two
        // chapters.
        assertEquals(31, c.getCount());
        assertEquals("1 1 1 In the beginning God created the heaven and the earth.",
                rows(c, "numero", "capitulo", "libro", "texto").get(0));
        assertEquals(Arrays.asList("1", "2", "3", "8"), rows(db.getVersesForChapter(66, 1), "numero"));
        assertEquals(0, db.getVersesForChapter(1, 3).getCount());

        // getVerseById returns the text still encoded, so the test decrypts it itself. This
        // happens before rows, because rows closes the cursor. Row 65 is verse 14 of chapter 1 in
        // book 43.
        Cursor verse = db.getVerseById(65);
        assertTrue(AppHelper.INSTANCE.decrypt(verse.getString(verse.getColumnIndexOrThrow("texto")), "DEFAULT")
                .startsWith("And the Word was made flesh"));
        assertEquals("14 1 43", rows(verse, "numero", "capitulo", "libro").get(0));
    }

    @Test
    public void searchReturnsOnlyMatchingVersesWithTheMatchHighlighted() throws Exception {
        BibleDatabaseHelper db = TestDevice.freshInstall();
        // The upper-case query matches lower-case text, so the search ignores case. Eight verses
        // of Genesis 1 match. The pattern accepts any six-digit hex colours and checks that both
        // matches in verse 3 are wrapped.
        Cursor c = db.searchVerses(1, 1, "LIGHT");
        assertEquals(Arrays.asList("3", "4", "5", "14", "15", "16", "17", "18"), rows(c, "numero"));
        String mark = "<span style='background-color: #[0-9a-f]{6}'><font color='#[0-9a-f]{6}'>light</font></span>";
        c.moveToFirst();
        assertTrue(c.getString(c.getColumnIndexOrThrow("texto"))
                .matches("And God said, Let there be " + mark + ": and there was " + mark + "\\."));

        // With no match the helper returns an already-closed cursor rather than an open empty one,
        // so callers test isClosed.
        assertTrue(db.searchVerses(1, 1, "zebra").isClosed());
    }

    @Test
    public void aNoteIsSavedUpdatedInPlaceListedAndDeleted() throws Exception {
        BibleDatabaseHelper db = TestDevice.freshInstall();
        assertNull(db.getNote(500, 1, 14));
        db.saveNote(500, 1, 14, "first");
        // getNote returns text, timestamp and note id joined by pipes. The note is keyed by book
        // number 500, chapter 1, verse 14.
        String[] first = db.getNote(500, 1, 14).split("\\|");
        assertEquals("first", first[0]);
        assertTrue(first[1].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        db.saveNote(500, 1, 14, "second");
        String[] second = db.getNote(500, 1, 14).split("\\|");
        // The id is unchanged after the second save, so saving over an existing note updates that
        // row rather than adding one. The listing joins it to verse row 65 of book 43.
        assertEquals(Arrays.asList("second", first[2]), Arrays.asList(second[0], second[2]));
        assertEquals(Arrays.asList("65 43 second"), rows(db.getNotesWithVerses(), "_id", "libro", "notas"));

        db.deleteNote(Integer.parseInt(second[2]));
        assertNull(db.getNote(500, 1, 14));
        assertEquals(0, db.getNotesWithVerses().getCount());
    }

    @Test
    public void marksAndBisToggleAndAreListed() throws Exception {
        BibleDatabaseHelper db = TestDevice.freshInstall();
        // setMark returns true when it sets a mark and false when it clears one. A second call on
        // a marked verse clears it whatever the colour.
        assertTrue(db.setMark("3", 1));
        assertTrue(db.setMark("52", 4));
        assertEquals(Arrays.asList("3 1", "52 4"), rows(db.getMarkedVerses(), "_id", "mark"));
        assertFalse(db.setMark("3", 1));
        assertFalse(db.setMark("52", 4)); // a colour other than 1 toggles off too
        db.setMark("52", 0);
        assertEquals(0, rows(db.getMarkedVerses(), "_id").size());

        // toggleBis follows the same pattern: true when added, false when removed. Both states are
        // visible through isBisMarked and getBisVerses.
        assertTrue(db.toggleBis("46"));
        assertTrue(db.isBisMarked("46"));
        assertEquals(Arrays.asList("46"), rows(db.getBisVerses(), "_id"));
        assertFalse(db.toggleBis("46"));
        assertFalse(db.isBisMarked("46"));
        assertEquals(0, rows(db.getBisVerses(), "_id").size());
    }

    @Test
    public void blessingsRotateThroughTheLeastSentRows() throws Exception {
        BibleDatabaseHelper db = TestDevice.freshInstall();
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < 7; i++) {
            // Positions in the list are verse number, book id, chapter, book name and decoded
            // text. The text is checked against getVerse, reached through the book number.
            ArrayList<String> b = db.getBlessing();
            assertEquals(5, b.size());
            int bookId = Integer.parseInt(b.get(1));
            assertEquals(db.getBookNameById(bookId), b.get(3));
            Cursor verse = db.getVerse(db.getBookNumberById(bookId), Integer.parseInt(b.get(2)), Integer.parseInt(b.get(0)));
            assertEquals(AppHelper.INSTANCE.decrypt(verse.getString(verse.getColumnIndexOrThrow("texto")), "DEFAULT"), b.get(4));
            verse.close();
            seen.add(bookId + " " + b.get(2) + ":" + b.get(0));
        }
        // Seven calls over the seven bless rows give seven distinct verses, and every row ends
        // with sent = 1. Each call takes one of the least-sent rows and marks it.
        assertEquals(new HashSet<>(Arrays.asList("1 1:1", "1 1:27", "19 1:3", "43 1:5", "43 1:14", "65 1:24", "66 1:3")), seen);
        assertEquals(7, count("SELECT count(*) FROM bless WHERE sent = 1"));
    }

    @Test
    public void booksMapIdsToBookNumbersAndBack() throws Exception {
        BibleDatabaseHelper db = TestDevice.freshInstall();
        // Book ids run 1 to 66 and map to book numbers, for example 1→10, 43→500 and 66→730, and
        // back.
        assertEquals(Arrays.asList(10, 500, 730), Arrays.asList(db.getBookNumberById(1), db.getBookNumberById(43), db.getBookNumberById(66)));
        assertEquals(Arrays.asList(1, 43, 66), Arrays.asList(db.getBookIdByNumber(10), db.getBookIdByNumber(500), db.getBookIdByNumber(730)));
        assertEquals("John", db.getBookNameById(43));
        assertEquals("Revelation", db.getBookNameByNumber(730));
        assertEquals(39, rows(db.getBooks(1, 39), "_id").size());
        assertEquals(27, rows(db.getBooks(40, 66), "_id").size());
        // Genesis has 2 chapters and Exodus 1 in the bundled data.
        assertEquals(Arrays.asList(2, 1), Arrays.asList(db.getChapterCount(1), db.getChapterCount(2)));
        assertEquals(Arrays.asList("1", "2"), rows(db.getChapters(1), "capitulo"));
        assertEquals(Arrays.asList("65 43"), rows(db.getVerse(500, 1, 14), "_id", "libro"));
        // Headings and commentaries are keyed by book_number.
        assertEquals("The Creation", db.getSubheading(10, 1, 1));
        // Passing id 1 instead of book number 10 finds no heading.
        assertNull(db.getSubheading(1, 1, 1));
        assertTrue(db.getCommentary(500, 1, 1).startsWith("<b>The Word</b>"));
    }
}
