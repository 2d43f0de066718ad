package notes;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import bible.storage.BibleDatabaseHelper;

import offline.study.bible.R;

/**
 * The window that lists one book's notes, opened from the chapter grid's title. One shared window:
 * opening it again replaces the previous one.
 */
public enum NoteStore {
    mwindsBaptis;

    private Dialog dialog;

    /** bookId is libros._id, the id the notes rows carry in "libro". */
    public void open(Context context, Integer bookId) {
        close();
        BibleDatabaseHelper db = BibleDatabaseHelper.getInstance(context.getApplicationContext());
        List<String> notes = new ArrayList<>();
        Cursor c = db.getNotesWithVerses();
        while (c.moveToNext()) {
            if (c.getInt(c.getColumnIndexOrThrow("libro")) == bookId) {
                // Shown as "chapter:verse  note".
                notes.add(c.getString(c.getColumnIndexOrThrow("capitulo")) + ":"
                        + c.getString(c.getColumnIndexOrThrow("numero")) + "  "
                        + c.getString(c.getColumnIndexOrThrow("notas")));
            }
        }
        c.close();
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.zmembersFormer)
                .setTitle(db.getBookNameById(bookId))
                .setPositiveButton(android.R.string.ok, null);
        if (notes.isEmpty()) {
            builder.setMessage(R.string.cls_no_book_notes);
        } else {
            builder.setItems(notes.toArray(new String[0]), null);
        }
        dialog = builder.show();
    }

    /** Safe to call at any time, also when nothing is open. */
    public void close() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
