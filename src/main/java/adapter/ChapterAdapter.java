package adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import offline.study.bible.R;

/**
 * The chapter grid of a book: one cell per chapter, showing "capitulo". Each cell gets a
 * ViewHolder as its tag so the grid can restyle the cell of the last read chapter.
 */
public class ChapterAdapter extends SimpleCursorAdapter {

    public ChapterAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = super.newView(context, cursor, parent);
        view.setTag(new ViewHolder(view));
        return view;
    }

    public static class ViewHolder {
        public final TextView textView;

        ViewHolder(View cell) {
            textView = cell.findViewById(R.id.lruletFbick);
        }
    }
}
