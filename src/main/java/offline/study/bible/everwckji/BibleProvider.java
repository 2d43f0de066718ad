package offline.study.bible.everwckji;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import bible.storage.AppHelper;
import bible.storage.BibleDatabaseHelper;

import offline.study.bible.R;
import offline.study.bible.AppState;

/**
 * Serves every list loader from the bundled database through BibleDatabaseHelper's queries.
 * Read only: the screens write through the helper themselves and notify the Uri they changed.
 */
public class BibleProvider extends ContentProvider {
    private static final int BOOKS = 1;
    private static final int BOOKS_FIRST = 2;
    private static final int BOOKS_SECOND = 3;
    private static final int VERSES = 4;
    private static final int FAVORITES = 5;
    private static final int HIGHLIGHTED = 6;

    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        matcher.addURI(ContentUriHolder.AUTHORITY, "books", BOOKS);
        matcher.addURI(ContentUriHolder.AUTHORITY, "books/first", BOOKS_FIRST);
        matcher.addURI(ContentUriHolder.AUTHORITY, "books/second", BOOKS_SECOND);
        matcher.addURI(ContentUriHolder.AUTHORITY, "verses", VERSES);
        matcher.addURI(ContentUriHolder.AUTHORITY, "favorites", FAVORITES);
        matcher.addURI(ContentUriHolder.AUTHORITY, "highlighted", HIGHLIGHTED);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Returns null until the database file is ready; every list treats a null cursor as "nothing
     * yet". Verses and notes come back as the helper returns them: the chapter's text decoded, the
     * lists' text still encoded, since those screens decode it themselves.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!AppState.databaseReady) {
            return null;
        }
        Context context = getContext();
        BibleDatabaseHelper db = BibleDatabaseHelper.getInstance(context.getApplicationContext());
        if (!db.isDatabaseOpen()) {
            db.openDatabase();
        }
        Cursor cursor;
        switch (matcher.match(uri)) {
            case BOOKS:
                cursor = books(db, 1, bookTotal(context, db));
                break;
            case BOOKS_FIRST:
                cursor = books(db, 1, partThreshold(context));
                break;
            case BOOKS_SECOND:
                cursor = books(db, partThreshold(context) + 1, bookTotal(context, db));
                break;
            case VERSES:
                // The callers pass the book id in the sortOrder slot and the chapter in selection.
                if (sortOrder != null && selection != null) {
                    cursor = db.getVersesForChapter(Integer.parseInt(sortOrder), Integer.parseInt(selection));
                } else if (sortOrder != null) {
                    cursor = db.getChapters(Integer.parseInt(sortOrder));
                } else {
                    cursor = db.getNotesWithVerses();
                }
                break;
            case FAVORITES:
                cursor = db.getBisVerses();
                break;
            case HIGHLIGHTED:
                cursor = db.getMarkedVerses();
                break;
            default:
                throw new IllegalArgumentException("Unknown Uri " + uri);
        }
        if (cursor != null) {
            // A notifyChange on the Uri makes the loader holding this cursor query again.
            cursor.setNotificationUri(context.getContentResolver(), uri);
        }
        return cursor;
    }

    // The last book of the first part, the same number the home screen splits its tabs at.
    private static int partThreshold(Context context) {
        return Integer.parseInt(context.getString(R.string.spleasOxhib));
    }

    private static int bookTotal(Context context, BibleDatabaseHelper db) {
        int total = AppHelper.INSTANCE.getPreferences(context).getInt("bookTotal", 0);
        return total != 0 ? total : db.getBookCount();
    }

    /**
     * getBooks returns the names encoded, and the grid shows them as they come and passes the
     * shown name on as the book name, so the rows are copied with the names decoded.
     */
    private static Cursor books(BibleDatabaseHelper db, int first, int last) {
        Cursor c = db.getBooks(first, last);
        if (c == null) {
            return null;
        }
        MatrixCursor books = new MatrixCursor(new String[]{"_id", "nombre"});
        for (c.moveToPosition(-1); c.moveToNext(); ) {
            books.addRow(new Object[]{c.getLong(0), AppHelper.INSTANCE.decrypt(c.getString(1), AppState.textKey)});
        }
        c.close();
        return books;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read only");
    }
}
