package offline.study.bible.everwckji;

import android.net.Uri;

/**
 * The content Uris the lists load from, all served by BibleProvider. The Uri objects are made once
 * and never replaced: the home screen tells its tabs apart by reference. No Context is needed, so
 * a field initializer may ask for it.
 */
public class ContentUriHolder {
    static final String AUTHORITY = "offline.study.bible.provider";

    private static final ContentUriHolder instance = new ContentUriHolder();

    /** Books of both parts, the first part only, the second part only. */
    public final Uri allBooksUri = Uri.parse("content://" + AUTHORITY + "/books");
    public final Uri firstPartUri = Uri.parse("content://" + AUTHORITY + "/books/first");
    public final Uri secondPartUri = Uri.parse("content://" + AUTHORITY + "/books/second");
    /**
     * Chapters of a book (book id in sortOrder), verses of a chapter (chapter in selection, book
     * id in sortOrder) or, with no arguments, the notes.
     */
    public final Uri contentUri = Uri.parse("content://" + AUTHORITY + "/verses");
    public final Uri favoritesUri = Uri.parse("content://" + AUTHORITY + "/favorites");
    public final Uri highlightedUri = Uri.parse("content://" + AUTHORITY + "/highlighted");

    private ContentUriHolder() {
    }

    public static ContentUriHolder getInstance() {
        return instance;
    }
}
