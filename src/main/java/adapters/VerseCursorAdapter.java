package adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import offline.study.bible.R;

/**
 * The verse rows of the favourites, highlights and notes lists. Every row gets a VerseViewHolder
 * as its tag when it is made; the lists read it after super.getView has bound the mapped columns.
 */
public class VerseCursorAdapter extends SimpleCursorAdapter {
    /** The list kind: 0 favourites, 1 highlights, 2 notes. */
    private final int mode;

    public VerseCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags, int mode) {
        super(context, layout, c, from, to, flags);
        this.mode = mode;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = super.newView(context, cursor, parent);
        view.setTag(new VerseViewHolder(view, mode));
        return view;
    }

    /**
     * A view missing from a row layout stays null; each list uses only the views its layout has.
     */
    public static class VerseViewHolder {
        public final TextView text;
        public final TextView number;
        public final TextView chapter;
        public final TextView book;
        public final TextView comment;
        public final TextView note;
        public final ImageView menuButton;
        public final ImageView facebookButton;

        VerseViewHolder(View row, int mode) {
            text = row.findViewById(R.id.ksowestLooked);
            number = row.findViewById(R.id.qgatherHonor);
            chapter = row.findViewById(R.id.kpartiSpirit);
            book = row.findViewById(R.id.wyrxsoDaught);
            comment = row.findViewById(R.id.verse_comment);
            // The notes list binds the note text ("notas") to its own view.
            note = row.findViewById(mode == 2 ? R.id.cslainFamilia : R.id.verse_note);
            menuButton = row.findViewById(R.id.verse_menu);
            facebookButton = row.findViewById(R.id.verse_share);
        }
    }
}
