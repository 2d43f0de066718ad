/*
 * Manages a prebuilt SQLite file of verses, book names, notes, subheadings, commentary and a bless
 * table, stored under a fixed app data path and reached through one shared instance.
 * startDatabaseSetup either reports readiness at once or runs a background task that copies the
 * bundled asset file on first run, or else imports the bless table, and then sets
 * AppState.databaseReady and caches the book count. Every query runs on one shared SQLiteDatabase
 * field that openDatabase and closeDatabase manage with a counter. Some lookups open that field
 * themselves, while others, such as the chapter, note and mark methods, expect it to be open
 * already. Several readers pass text columns through appHelper.decrypt with AppState.textKey, and
 * book and chapter lookups are cached in SharedPreferences under per-id keys.
 */
package bible.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import offline.study.bible.AppState;
import offline.study.bible.R;

/**
 * onCreate and onUpgrade are empty, so the queries in this class use the database field opened
 * from DATABASE_PATH rather than a connection built by the helper itself.
 */
public class BibleDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "bible.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * copyDatabaseFromAssets, databaseExists and openDatabase all build the file location from
     * this prefix plus DATABASE_NAME, so those three must keep pointing at the same path.
     */
    private static final String DATABASE_PATH = "data/data/offline.study.bible/databases/";
    /**
     * Created lazily by getInstance and then shared by every caller.
     */
    private static BibleDatabaseHelper instance;
    /**
     * This single connection is used by every query method; methods that do not call openDatabase
     * themselves fail if it is null or closed.
     */
    private SQLiteDatabase database;
    private Context context;
    private SharedPreferences prefs;
    /**
     * Cached copy of the "isUpgraded" preference, read in the constructor and refreshed in
     * upgradeBlessTable and getBlessing; startDatabaseSetup relies on the value read at
     * construction.
     */
    private boolean upgraded;

    private final AppHelper appHelper = AppHelper.INSTANCE;
    private final Analytics logger = Analytics.INSTANCE;
    /**
     * Counts openDatabase calls not yet matched by closeDatabase; the connection is opened when
     * this goes from 0 to 1 and closed when it returns to 0.
     */
    private AtomicInteger openCount = new AtomicInteger();

    /**
     * Inner class, so its methods call the enclosing helper's database, prefs and setup methods
     * directly; heavy work runs in doInBackground and the readiness flags are set afterwards in
     * onPostExecute.
     */
    private class CopyDatabaseTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<BibleDatabaseHelper> helperRef;

        CopyDatabaseTask(BibleDatabaseHelper helper) {
            this.helperRef = new WeakReference<>(helper);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // When no usable file exists, the asset copy is written and "isUpgraded" is set to
            // true, so upgradeBlessTable is not needed for that copy; otherwise the bless import
            // runs, and it returns at once if the flag is already true.
            if (!databaseExists()) {
                copyDatabaseFromAssets();
                prefs.edit().putBoolean("isUpgraded", true).apply();
            } else {
                upgradeBlessTable();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            // Readiness is published only after the copy or import has finished, so code that
            // waits for AppState.databaseReady never sees a half-written file.
            prefs.edit().putBoolean("kbondsBxfen", true).apply();
            AppState.databaseReady = true;
            // A bookTotal of 0 means it has not been cached yet. The open/close pair around
            // getBookCount is needed because getBookCount returns 0 when the field is null, and
            // closeDatabase closes the connection only if no other open is still counted.
            if (prefs.getInt("bookTotal", 0) == 0) {
                openDatabase();
                prefs.edit().putInt("bookTotal", getBookCount()).apply();
                closeDatabase();
            }
        }
    }

    /**
     * Reads only preferences here; the text key falls back to "DEFAULT" when none is stored, and
     * no database file is touched until startDatabaseSetup or openDatabase.
     */
    public BibleDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        prefs = appHelper.getPreferences(context);
        upgraded = prefs.getBoolean("isUpgraded", false);
        AppState.textKey = prefs.getString("gmevobNazaret", "DEFAULT");

        File dbPath = context.getDatabasePath(DATABASE_NAME);
        if (dbPath != null) {
            String.valueOf(dbPath);
        }
    }

    /**
     * Creates the bless table if needed and runs each line of the bless.sql asset as its own
     * statement, all inside one transaction, doing nothing once "isUpgraded" is true.
     */
    private void upgradeBlessTable() {
        upgraded = prefs.getBoolean("isUpgraded", false);
        if (!upgraded) {
            try {
                openDatabase();
                // Non-exclusive transaction, matching the write-ahead logging turned on in
                // openDatabase, so readers on that connection are not blocked during the import.
                database.beginTransactionNonExclusive();

                database.execSQL("CREATE TABLE IF NOT EXISTS bless (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, book int(11) NOT NULL, chapter int(11) NOT NULL, verse TEXT NOT NULL, sent int(4) NOT NULL);");

                // The whole asset is read into memory as UTF-8 and then split by line, so each
                // line of bless.sql must be one complete statement for execSQL.
                InputStream is = context.getResources().getAssets().open("bless.sql");
                Scanner scanner = new Scanner(readStream(is));
                while (scanner.hasNextLine()) {
                    String line = scanner.nextLine();
                    database.execSQL(line);
                }
                scanner.close();

            } catch (IOException e) {
                logger.logEvent(context, "DB Helper", "Add update", "Error: " + e);
                e.printStackTrace();
            } finally {
                // Commits, releases this call's share of the counted connection and stores the
                // flag, so later calls stop at the first check instead of importing again.
                database.setTransactionSuccessful();
                database.endTransaction();
                closeDatabase();
                prefs.edit().putBoolean("isUpgraded", true).apply();
            }
        }
    }

    /**
     * Synchronized so two threads cannot build two helpers; only the first caller's Context is
     * kept, and later contexts are ignored.
     */
    public static synchronized BibleDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new BibleDatabaseHelper(context);
        }
        return instance;
    }

    /**
     * Streams the bundled asset to the database path in 1024-byte chunks, overwriting any file
     * already there. An IOException is logged and rethrown as an Error, which ends the background
     * task.
     */
    private void copyDatabaseFromAssets() {
        InputStream myInput = null;
        OutputStream myOutput = null;

        try {
            myInput = context.getAssets().open(DATABASE_NAME);
            String outFileName = DATABASE_PATH + DATABASE_NAME;
            myOutput = new FileOutputStream(outFileName);
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, so the loop stops there; a short final read, such
            // as 300 bytes, writes just those 300 bytes.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
            myOutput.flush();
            myOutput.close();
            myInput.close();
        } catch (IOException e) {
            logger.logEvent(context, "DB Helper", "Copy db file", "Error: " + e);
            throw new Error("Problem copying database from resource file: "
                    + e.getMessage());
        }
    }

    /**
     * Decodes the whole stream as UTF-8 into one String using a 2048-char buffer, and closes the
     * input stream in the finally block even if a read fails.
     */
    private static String readStream(InputStream is) throws IOException {
        StringWriter sw = new StringWriter();
        Reader reader;
        char[] buffer = new char[1024 * 2];
        try {
            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                sw.write(buffer, 0, n);
            }
        } finally {
            is.close();
        }
        return sw.toString();
    }

    @Override
    public synchronized void close() {
        if (database != null) {
            database.close();
        }
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Fast path only when the file opens and the flag read at construction was true; in every
     * other case the background task runs, and callers learn it is done through
     * AppState.databaseReady.
     */
    public void startDatabaseSetup() {
        if (databaseExists() && upgraded) {
            prefs.edit().putBoolean("kbondsBxfen", true).apply();
            AppState.databaseReady = true;
        } else {
             new CopyDatabaseTask(this).execute();
        }
    }

    /**
     * Returns true only if the file exists, is not a directory and opens read-write; opening also
     * sets the locale and writes version 1. An SQLiteException is logged and treated as absent.
     */
    private boolean databaseExists() {
        SQLiteDatabase checkDB = null;
        try {
            File databaseFile = new File(DATABASE_PATH + DATABASE_NAME);
            if (!databaseFile.exists() || databaseFile.isDirectory()) {
                return false;
            }
            checkDB = SQLiteDatabase.openDatabase(DATABASE_PATH + DATABASE_NAME, null, SQLiteDatabase.OPEN_READWRITE);
            checkDB.setLocale(Locale.getDefault());
            checkDB.setLockingEnabled(true);
            checkDB.setVersion(1);
        } catch (SQLiteException e) {
            logger.logEvent(context, "DB Helper", "Db exists?", "Error: " + e);
        }
        if (checkDB != null) {
            checkDB.close();
        }
        return checkDB != null;
    }

    // Reference-counted: only the first caller actually opens the database.
    public void openDatabase() {
        // Example: the first call gets count 1 and opens the file, and a second call gets 2 and
        // reuses the same connection. If opening throws, the count still rises, so later calls do
        // not retry until closeDatabase brings the count back to zero.
        int count = openCount.incrementAndGet();
        if (count == 1) {
            try {
                database = SQLiteDatabase.openDatabase(DATABASE_PATH + DATABASE_NAME, null, SQLiteDatabase.OPEN_READWRITE);
                // Write-ahead logging lets reads proceed alongside the non-exclusive transactions
                // used for writes.
                database.enableWriteAheadLogging();
            } catch (SQLiteException e) {
                logger.logEvent(context, "DB Helper", "Open db", "Error: " + e);
            }
        }
    }

    public void closeDatabase() {
        // Only the call that brings the count to 0 closes anything; open, open, close leaves the
        // count at 1 and the connection still open.
        if (openCount.decrementAndGet() == 0 && database != null) {
            database.close();
        }
    }

    /**
     * Opens the connection if needed and leaves it open. It returns null when the file could not
     * be opened; otherwise the cursor is already on its first row and the caller must close it.
     * Book names come back as stored, not decrypted.
     */
    public Cursor getBooks(int start_id, int end_id) {
        Cursor c = null;
        String[] columns = new String[]{"_id", "nombre"};
        if (database == null || !database.isOpen()) {
            openDatabase();
        }
        if (database != null && database.isOpen()) {
            // BETWEEN is inclusive at both ends, so getBooks(1, 5) returns the rows with _id 1
            // through 5.
            String selection = "_id BETWEEN " + start_id + " AND " + end_id;
            c = database.query("libros", columns, selection, null, null, null, null);
            if (c != null) {
                c.moveToFirst();
            }
        }
        return c;
    }

    /**
     * Grouping by capitulo gives one row per chapter of the book; the _id in each row comes from
     * one row of that group. The connection must already be open.
     */
    public Cursor getChapters(int bookId) {
        String[] columns = new String[]{"_id", "capitulo"};
        String selection = "libro = " + bookId;
        Cursor c = database.query("versiculos", columns, selection, null, "capitulo", null, null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * The first argument is a book number, converted to a libros _id by getBookIdByNumber before
     * matching libro. texto is returned as stored, and callers such as getBlessing decrypt it
     * themselves.
     */
    public Cursor getVerse(int bookId, int chapterNumber, int verseNumber) {
        bookId = getBookIdByNumber(bookId);
        String[] columns = new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        String selection = "libro = " + bookId + " AND capitulo = " + chapterNumber + " AND numero = " + verseNumber;
        Cursor c = database.query("versiculos", columns, selection, null, null, null, null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * Same lookup as getVerse but by the verses table's own _id, and without the mark column.
     */
    public Cursor getVerseById(int id) {
        String[] columns = new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis"};
        String selection = "_id = " + id;
        Cursor c = database.query("versiculos", columns, selection, null, null, null, null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }


    /**
     * bookId here is compared to libro directly, unlike getVerse, which first converts a book
     * number. Each row is copied into an in-memory MatrixCursor with texto replaced by the decrypt
     * output, and the database cursor is closed before returning.
     */
    public Cursor getVersesForChapter(int bookId, int chapterNumber) {
        prefs = appHelper.getPreferences(context);
        MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"});

        String[] columns = new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        String selection = "libro = " + bookId + " AND capitulo = " + chapterNumber;

        Cursor c = database.query("versiculos", columns, selection, null, null, null, null);
        if (c != null) {
            c.moveToFirst();
            while (!c.isAfterLast()) {

                String verseText = c.getString(c.getColumnIndexOrThrow("texto"));
                verseText = appHelper.decrypt(verseText, AppState.textKey);
                int id = c.getInt(c.getColumnIndexOrThrow("_id"));
                int number = c.getInt(c.getColumnIndexOrThrow("numero"));
                int chapterNum = c.getInt(c.getColumnIndexOrThrow("capitulo"));
                int bookNum = c.getInt(c.getColumnIndexOrThrow("libro"));
                int isBis = c.getInt(c.getColumnIndexOrThrow("bis"));
                int mark = c.getInt(c.getColumnIndexOrThrow("mark"));

                matrixCursor.addRow(new Object[]{id, number, chapterNum, bookNum, verseText, isBis, mark});

                c.moveToNext();
            }
            c.close();
        }
        return matrixCursor;
    }


    public Cursor searchVerses(int bookId, int chapterNumber, String query) {
        // Masking with 0x00FFFFFF drops the alpha byte so that only RGB goes into the markup; for
        // example, 0xFFFFEB3B becomes 0xFFEB3B, written as "ffeb3b".
        int textColor = ContextCompat.getColor(context, R.color.searchMatchText) & 0x00FFFFFF;
        String hex_color = Integer.toHexString(textColor);
        int color = ContextCompat.getColor(context, R.color.searchMatchBackground) & 0x00FFFFFF;
        String hex_highlight = Integer.toHexString(color);

        String verseText;

        MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"});
        // Searches the decrypt output from getVersesForChapter, so matches are made against the
        // same text the reader sees.
        Cursor c = getVersesForChapter(bookId, chapterNumber);
        int found = 0;
        if (c != null) {
            c.moveToFirst();
            while (!c.isAfterLast()) {

                String text = c.getString(c.getColumnIndexOrThrow("texto"));

                // The search term is matched literally, case-insensitive, and wrapped in highlight markup.
                verseText = text.replaceAll("(?i)" + Pattern.quote(query), "<span style='background-color: #" + hex_highlight + "'><font color='#" + hex_color + "'>$0</font></span>");

                int id = c.getInt(c.getColumnIndexOrThrow("_id"));
                int number = c.getInt(c.getColumnIndexOrThrow("numero"));
                int chapterNum = c.getInt(c.getColumnIndexOrThrow("capitulo"));
                int bookNum = c.getInt(c.getColumnIndexOrThrow("libro"));
                int isBis = c.getInt(c.getColumnIndexOrThrow("bis"));
                int mark = c.getInt(c.getColumnIndexOrThrow("mark"));

                // A verse is kept only if the replacement changed it, meaning at least one match.
                // $0 keeps the original casing, so the query "lord" in "the LORD" wraps "LORD".
                if (!verseText.equals(text)) {
                    matrixCursor.addRow(new Object[]{id, number, chapterNum, bookNum, verseText, isBis, mark});
                    found++;
                }
                c.moveToNext();
            }
            // When nothing matched, the returned cursor is already closed, so callers must check
            // for that before reading rows.
            if (found == 0) {
                matrixCursor.close();
            }
        }
        return matrixCursor;
    }

    /**
     * Walks notas in _id order and, for each note, fetches its verse through getVerse using the
     * note's book number. It merges the verse columns with the note text and a formatted date into
     * one in-memory row; verse text is left as stored.
     */
    public Cursor getNotesWithVerses() {
        MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark", "notas", "date"});
        Cursor c = null;
        String[] columns = new String[]{"_id", "book_number", "chapter", "verse", "text", "date"};
        Cursor note = database.query("notas", columns, null, null, null, null, "_id");
        if (note != null) {
            note.moveToFirst();
            while (!note.isAfterLast()) {

                int book_number = note.getInt(note.getColumnIndexOrThrow("book_number"));
                int chapter = note.getInt(note.getColumnIndexOrThrow("chapter"));
                int verse = note.getInt(note.getColumnIndexOrThrow("verse"));

                c = getVerse(book_number, chapter, verse);

                int id = c.getInt(c.getColumnIndexOrThrow("_id"));
                int number = c.getInt(c.getColumnIndexOrThrow("numero"));
                int chapterNum = c.getInt(c.getColumnIndexOrThrow("capitulo"));
                int bookNum = c.getInt(c.getColumnIndexOrThrow("libro"));

                String verseText = c.getString(c.getColumnIndexOrThrow("texto"));
                int isBis = c.getInt(c.getColumnIndexOrThrow("bis"));
                int mark = c.getInt(c.getColumnIndexOrThrow("mark"));
                c.close();

                String note_text = note.getString(note.getColumnIndexOrThrow("text"));
                String date_text = note.getString(note.getColumnIndexOrThrow("date"));

                // The formatted date is wrapped in parentheses here, so the date column holds
                // display text rather than the stored timestamp.
                date_text = "(" + appHelper.formatDate(date_text) + ")";

                matrixCursor.addRow(new Object[]{id, number, chapterNum, bookNum, verseText, isBis, mark, note_text, date_text});

                note.moveToNext();
            }
            note.close();
        }
        if (c != null) {
            c.close();
        }
        return matrixCursor;
    }

    // Returns "text|date|_id" of the note on the given verse, or null if there is none.
    public String getNote(int bookNum, int chapter, int verse) {
        String result = null;
        String query = "SELECT _id,text,date FROM notas WHERE book_number = " + bookNum + " AND chapter = " + chapter + " AND verse = " + verse;
        Cursor cursor = database.rawQuery(query, null);
        if (cursor != null && cursor.moveToFirst()) {
            // Columns are read by position from the SELECT list, so text is index 1, date 2 and
            // _id 0, giving for example "my note|<date>|7".
            result = cursor.getString(1) + "|" + cursor.getString(2) + "|" + cursor.getString(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * Insert or update keyed on book, chapter and verse: getNoteId returning 0 means no note
     * exists yet, and otherwise that row is updated. Either way the date is reset to the current
     * time in "yyyy-MM-dd HH:mm:ss" form.
     */
    public void saveNote(int book_number, int chapter, int verse, String text) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date currentTime = new Date();
        int noteId = getNoteId(book_number, chapter, verse);
        ContentValues contentValues = new ContentValues();
        contentValues.put("book_number", book_number);
        contentValues.put("chapter", chapter);
        contentValues.put("verse", verse);
        contentValues.put("text", text);
        contentValues.put("date", sdf.format(currentTime));
        if (noteId == 0) {
            try {
                database.beginTransaction();
                database.insert("notas", null, contentValues);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } else {
            try {
                database.beginTransaction();
                // Updates by the _id found above, so only the first note matched for that verse is
                // changed.
                database.update("notas", contentValues, "_id = " + noteId, null);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * Returns the _id of the first note matching the verse, or 0 when none exists, which is the
     * value saveNote tests for.
     */
    public int getNoteId(int book_number, int chapter, int verse) {
        int result = 0;
        String query = "SELECT _id FROM notas WHERE book_number = " + book_number + " AND chapter = " + chapter + " AND verse = " + verse;
        Cursor cursor = database.rawQuery(query, null);
        if (cursor != null && cursor.moveToFirst()) {
            result = cursor.getInt(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }


    /**
     * Deletes by note _id inside a transaction; an id with no row leaves the table unchanged.
     */
    public void deleteNote(int id) {
        try {
            database.beginTransaction();
            database.delete("notas", "_id = " + id, null);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public String getSubheading(int book_number, int chapter, int verse) {
        String result = null;
        // The table is created if missing so the SELECT below cannot fail on files without it; in
        // that case the method simply returns null.
        database.execSQL("CREATE TABLE IF NOT EXISTS cabezales (_id INTEGER PRIMARY KEY AUTOINCREMENT, book_number int(11) NOT NULL, chapter int(11) NOT NULL, verse int(11) NOT NULL, subheading text NOT NULL);");
        String query = "SELECT subheading FROM cabezales WHERE book_number = " + book_number + " AND chapter = " + chapter + " AND verse = " + verse;
        Cursor cursor = database.rawQuery(query, null);
        if (cursor != null && cursor.moveToFirst()) {
            result = appHelper.decrypt(cursor.getString(0), AppState.textKey);
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;

    }

    /**
     * Returns null when the comentarios table is absent or has no entry starting at this chapter
     * and verse; only the start columns are matched, and the stored text is decrypted.
     */
    public String getCommentary(int bookNumber, int chapter, int verse) {
        String result = null;
        if (tableExists(database, "comentarios")) {
            String query = "SELECT text FROM comentarios WHERE book_number = " + bookNumber + " AND chapter_number_from = " + chapter + " AND verse_number_from = " + verse;
            Cursor cursor = database.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                result = appHelper.decrypt(cursor.getString(0), AppState.textKey);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Maps a libros _id to its book number, caching it under "hsopherOppre_" plus the id, for
     * example "hsopherOppre_3". A cached 0 reads as not cached, so a real result of 0 is queried
     * every time. It opens the connection if needed and leaves it open.
     */
    public int getBookNumberById(int _id) {
        int result = prefs.getInt("hsopherOppre_" + _id, 0);
        if (result == 0) {
            if (database == null || !database.isOpen()) {
                openDatabase();
            }
            if (database != null && database.isOpen()) {
                String query = "SELECT book_number FROM libros WHERE _id = " + _id;
                Cursor cursor = database.rawQuery(query, null);
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getInt(0);
                    prefs.edit().putInt("hsopherOppre_" + _id, result).apply();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    /**
     * Reverse of getBookNumberById, cached under "dfveozDistri_" plus the book number; 0 again
     * means not cached or not found.
     */
    public int getBookIdByNumber(int book_number) {
        int result = prefs.getInt("dfveozDistri_" + book_number, 0);
        if (result == 0) {
            if (database == null || !database.isOpen()) {
                openDatabase();
            }
            if (database != null && database.isOpen()) {
                String query = "SELECT _id FROM libros WHERE book_number = " + book_number;
                Cursor cursor = database.rawQuery(query, null);
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getInt(0);
                    prefs.edit().putInt("dfveozDistri_" + book_number, result).apply();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    /**
     * The decrypted name is cached under "cktvyrPerform_" plus the id. null means not cached, so a
     * missing book is looked up again on each call.
     */
    public String getBookNameById(int _id) {
        String result = prefs.getString("cktvyrPerform_" + _id, null);
        if (result == null) {
            if (database == null || !database.isOpen()) {
                openDatabase();
            }
            if (database != null && database.isOpen()) {
                String query = "SELECT nombre FROM libros WHERE _id = " + _id;
                Cursor cursor = database.rawQuery(query, null);
                if (cursor != null && cursor.moveToFirst()) {
                    result = appHelper.decrypt(cursor.getString(0), AppState.textKey);
                    prefs.edit().putString("cktvyrPerform_" + _id, result).apply();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    /**
     * Same as getBookNameById but keyed by book number, with cache key "pwhereonBondmen_" plus the
     * number.
     */
    public String getBookNameByNumber(int book_number) {
        String result = prefs.getString("pwhereonBondmen_" + book_number, null);
        if (result == null) {
            if (database == null || !database.isOpen()) {
                openDatabase();
            }
            if (database != null && database.isOpen()) {
                String query = "SELECT nombre FROM libros WHERE book_number = " + book_number;
                Cursor cursor = database.rawQuery(query, null);
                if (cursor != null && cursor.moveToFirst()) {
                    result = appHelper.decrypt(cursor.getString(0), AppState.textKey);
                    prefs.edit().putString("pwhereonBondmen_" + book_number, result).apply();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }


    /**
     * Counts distinct capitulo values for the libros _id and caches the result under "pgodsUrged_"
     * plus the id; a count of 0 is never cached as such.
     */
    public int getChapterCount(int bookId) {
        int totalChapters = prefs.getInt("pgodsUrged_" + bookId, 0);
        if (totalChapters == 0) {
            if (database == null || !database.isOpen()) {
                openDatabase();
            }
            if (database != null && database.isOpen()) {
                String query = "SELECT count(DISTINCT capitulo) FROM versiculos WHERE libro = " + bookId;
                Cursor cursor = database.rawQuery(query, null);
                if (cursor != null && cursor.moveToFirst()) {
                    totalChapters = cursor.getInt(0);
                    prefs.edit().putInt("pgodsUrged_" + bookId, totalChapters).apply();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return totalChapters;
    }

    /**
     * Does not open the connection itself and returns 0 when the field is null, so the caller must
     * bracket it with openDatabase and closeDatabase, as onPostExecute does.
     */
    public int getBookCount() {
        int result = 0;
        if (database != null) {
            String query = "SELECT count(DISTINCT _id) FROM libros";
            Cursor cursor = database.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Any stored marker value other than "0" counts as marked, as in getMarkedVerses; NULL does not.
     */
    public boolean isMarked(String id) {
        String[] projection = {"mark"};
        String selection = "_id = ?";
        String[] selectionArgs = {id};
        // The id is bound as a selection argument rather than concatenated, so any string is
        // matched literally against _id.
        Cursor cursor = database.query("versiculos", projection, selection, selectionArgs, null, null, null);
        boolean isMarked = false;
        if (cursor != null && cursor.moveToFirst()) {
            String markValue = cursor.getString(cursor.getColumnIndexOrThrow("mark"));
            isMarked = markValue != null && !markValue.equals("0");
        }
        if (cursor != null) {
            cursor.close();
        }
        return isMarked;
    }

    /**
     * Only a stored value of exactly "1" counts as bis-marked, which matches the "1" and "0"
     * values written by toggleBis.
     */
    public boolean isBisMarked(String id) {
        String[] projection = {"bis"};
        String selection = "_id = ?";
        String[] selectionArgs = {id};
        Cursor cursor = database.query("versiculos", projection, selection, selectionArgs, null, null, null);
        boolean isBisMarked = false;
        if (cursor != null && cursor.moveToFirst()) {
            String markValue = cursor.getString(cursor.getColumnIndexOrThrow("bis"));
            isBisMarked = markValue.equals("1");
        }
        if (cursor != null) {
            cursor.close();
        }
        return isBisMarked;
    }

    /**
     * In SQL, NULL != 0 is not true, so rows with no mark are excluded, matching isMarked. texto
     * is not decrypted, and the caller must close the cursor.
     */
    public Cursor getMarkedVerses() {
        String[] columns = new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        String selection = "mark != 0";
        Cursor cursor = database.query("versiculos", columns, selection, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Returns rows whose bis is exactly 1, with the cursor on its first row; the caller must close
     * it.
     */
    public Cursor getBisVerses() {
        String[] columns = new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        String selection = "bis = 1";
        Cursor cursor = database.query("versiculos", columns, selection, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Works as a toggle: an unmarked verse gets markerId, and an already marked verse is cleared
     * to "0" whatever markerId is. For example, a verse marked 2 passed to setMark(id, 3) is
     * cleared and false is returned.
     */
    public boolean setMark(String verseId, int markerId) {
        ContentValues values = new ContentValues();
        boolean is_marked;
        if (!isMarked(verseId)) {
            values.put("mark", markerId);
            is_marked = true;
        } else {
            values.put("mark", "0");
            is_marked = false;
        }
        try {
            database.beginTransaction();
            database.update("versiculos", values, "_id = ?", new String[]{verseId});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return is_marked;
    }

    /**
     * Flips bis between "1" and "0" based on isBisMarked and returns the new state.
     */
    public boolean toggleBis(String verseId) {
        ContentValues values = new ContentValues();
        boolean is_bis_marked;
        if (!isBisMarked(verseId)) {
            values.put("bis", "1");
            is_bis_marked = true;
        } else {
            values.put("bis", "0");
            is_bis_marked = false;
        }
        try {
            database.beginTransaction();
            database.update("versiculos", values, "_id = ?", new String[]{verseId});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return is_bis_marked;
    }

    /**
     * Looks up sqlite_master by tbl_name; DISTINCT folds the table and its indexes into one row,
     * so any positive count means the table exists.
     */
    public boolean tableExists(SQLiteDatabase db, String tableName) {
        String sql = "select DISTINCT tbl_name from sqlite_master where tbl_name = '" + tableName + "'";
        Cursor c = db.rawQuery(sql, null);
        if (c != null) {
            int count = c.getCount();
            c.close();
            return count > 0;
        } else {
            return false;
        }
    }

    /**
     * Reports on the shared field only; it returns false before the first openDatabase or after
     * the connection is closed.
     */
    public boolean isDatabaseOpen() {
        if (database != null) {
            return database.isOpen();
        } else {
            return false;
        }
    }

    /**
     * Picks the least-sent bless entry, looks up its verse and returns numero, libro, capitulo,
     * book name and decrypted text in that order, then bumps the entry's sent count. An empty list
     * means no blessing was found.
     */
    public ArrayList<String> getBlessing() {
        ArrayList<String> result = new ArrayList<>();
        boolean upgraded = this.upgraded = prefs.getBoolean("isUpgraded", false);
        if (database != null) {
            if (upgraded && tableExists(database, "bless")) {
                try {
                    // Sorting by sent and then RANDOM() picks at random among the least-used rows;
                    // with sent counts 0, 0 and 1, one of the two 0 rows is chosen.
                    String sql = "SELECT * FROM bless ORDER BY sent ASC, RANDOM() ASC LIMIT 1";
                    Cursor blessCursor = database.rawQuery(sql, null);
                    Cursor verseCursor = null;

                    if (blessCursor != null && blessCursor.moveToFirst()) {
                        // Columns are read by position in the order created in upgradeBlessTable:
                        // id 0, book 1, chapter 2, verse 3, sent 4.
                        int bookNumber = blessCursor.getInt(1);
                        int chapter = blessCursor.getInt(2);
                        int verse = blessCursor.getInt(3);
                        verseCursor = getVerse(bookNumber, chapter, verse);

                        if (verseCursor != null && verseCursor.moveToFirst()) {
                            result.add(verseCursor.getString(verseCursor.getColumnIndexOrThrow("numero")));
                            result.add(verseCursor.getString(verseCursor.getColumnIndexOrThrow("libro")));
                            result.add(verseCursor.getString(verseCursor.getColumnIndexOrThrow("capitulo")));
                            // libro holds the libros _id that getVerse matched, which is why the
                            // name comes from getBookNameById and not getBookNameByNumber.
                            result.add(getBookNameById(Integer.parseInt(verseCursor.getString(verseCursor.getColumnIndexOrThrow("libro")))));
                            result.add(appHelper.decrypt(verseCursor.getString(verseCursor.getColumnIndexOrThrow("texto")), AppState.textKey));

                            ContentValues values = new ContentValues();
                            // Raising sent moves this entry behind the others, so repeated calls
                            // rotate through the whole table before any entry repeats.
                            values.put("sent", blessCursor.getInt(4) + 1);
                            String[] whereArgs = {String.valueOf(blessCursor.getInt(0))};
                            try {
                                database.beginTransaction();
                                database.update("bless", values, "id=?", whereArgs);
                                database.setTransactionSuccessful();
                            } finally {
                                database.endTransaction();
                            }
                        }
                    }
                    if (verseCursor != null) {
                        verseCursor.close();
                    }
                    if (blessCursor != null) {
                        blessCursor.close();
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                // An empty result retries recursively; AppState.blessingAttempts is only
                // incremented here, so at most 10 tries are made across the app's lifetime unless
                // other code resets it.
                if (result.isEmpty()) {
                    AppState.blessingAttempts++;
                    if (AppState.blessingAttempts < 10) {
                        result = getBlessing();
                    }
                }
            } else if (!tableExists(database, "bless")) {
                upgradeBlessTable();
            }
        }
        return result;
    }

}
