package adapters;

import android.content.Context;
import android.database.Cursor;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

/**
 * The home screen's book grid. The provider delivers the book names already decoded, so the
 * column is shown as it comes; the row id is the book's libros._id.
 */
public class BookAdapter extends SimpleCursorAdapter {

    /** Holder type for a listener on the grid; the home screen keeps one and clears it. */
    public interface Listener {
    }

    public BookAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }
}
