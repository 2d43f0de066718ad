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
 * The reader's verse rows. Every row gets a ViewHolder as its tag when it is made, so getView in
 * the reader can reach the row's views after super.getView has bound "numero" and "texto".
 */
public class VerseAdapter extends SimpleCursorAdapter {

    public VerseAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = super.newView(context, cursor, parent);
        view.setTag(new ViewHolder(view));
        return view;
    }

    public static class ViewHolder {
        public final TextView text;
        public final TextView number;
        public final TextView comment;
        public final TextView note;
        public final TextView heading;
        public final ImageView shareIcon;
        public final ImageView menuIcon;

        ViewHolder(View row) {
            text = row.findViewById(R.id.ksowestLooked);
            number = row.findViewById(R.id.nikyupStaye);
            comment = row.findViewById(R.id.verse_comment);
            note = row.findViewById(R.id.verse_note);
            heading = row.findViewById(R.id.verse_heading);
            shareIcon = row.findViewById(R.id.verse_share);
            menuIcon = row.findViewById(R.id.verse_menu);
        }
    }
}
