package app.verse.notes;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import bible.storage.AppHelper;
import bible.storage.BibleDatabaseHelper;

import offline.study.bible.R;

/**
 * The chapter picker of the reader's title: it lists a book's chapters, and picking one opens the
 * reader at that chapter, the way the chapter grid does.
 */
public enum ChapterDialogs {
    mwindsBaptis;

    private Dialog dialog;

    /** book is libros._id; a chapterCount of 0 (not passed on to the reader) is looked up. */
    public void show(final Context context, final int book, int chapterCount, final String bookName) {
        dismiss();
        final int count = chapterCount > 0 ? chapterCount
                : BibleDatabaseHelper.getInstance(context.getApplicationContext()).getChapterCount(book);
        String[] chapters = new String[count];
        for (int i = 0; i < count; i++) {
            chapters[i] = String.valueOf(i + 1);
        }
        dialog = new AlertDialog.Builder(context, R.style.zmembersFormer)
                .setTitle(bookName)
                .setItems(chapters, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        int chapter = which + 1;
                        // Kept per book name, like a pick in the chapter grid.
                        AppHelper.INSTANCE.getPreferences(context).edit()
                                .putString("last" + bookName, String.valueOf(chapter)).apply();
                        AppHelper.INSTANCE.openReader(context, bookName, chapter, book, 0, count, 0, "Chap");
                    }
                })
                .show();
    }

    /** Safe to call at any time, also when nothing is shown. */
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
