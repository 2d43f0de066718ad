package app.verse.notes;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import bible.storage.AppHelper;

import offline.study.bible.R;

/**
 * The text size dialog. The size is stored as "fontSize", the digit every screen turns into a
 * scale of "1." + fontSize. The reader and the settings screen both open it.
 */
public enum ReaderState {
    INSTANCE;

    // dailyFlag 7 marks an opening from the settings screen, which has no verse to return to.
    private static final int FROM_SETTINGS = 7;

    private Dialog dialog;

    /**
     * The position is the reader's, so the reader can be opened again at the same verse with the
     * new size. From the settings screen (dailyFlag 7) that screen is recreated instead, and it
     * applies the size as it builds its preferences.
     */
    public void show(final Context context, final int verse, final int book, final int chapter,
                     final int chapterCount, final String bookName, final int dailyFlag) {
        dismiss();
        final SharedPreferences prefs = AppHelper.INSTANCE.getPreferences(context);
        final int[] sizes = context.getResources().getIntArray(R.array.cls_font_sizes);
        int current = prefs.getInt("fontSize", Integer.parseInt(context.getString(R.string.hdaggerWorse)));
        int checked = -1;
        for (int i = 0; i < sizes.length; i++) {
            if (sizes[i] == current) {
                checked = i;
            }
        }
        dialog = new AlertDialog.Builder(context, R.style.zmembersFormer)
                .setTitle(R.string.cls_text_size)
                .setSingleChoiceItems(R.array.cls_font_size_names, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        prefs.edit().putInt("fontSize", sizes[which]).apply();
                        dismiss();
                        if (dailyFlag == FROM_SETTINGS) {
                            ((Activity) context).recreate();
                        } else {
                            AppHelper.INSTANCE.openReader(context, bookName, chapter, book, verse,
                                    chapterCount, dailyFlag, "Verse");
                            // The new reader replaces this one.
                            ((Activity) context).finish();
                        }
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

    /**
     * Called by the settings screen as it stops after the dialog was opened there. A picked size
     * has been applied by then, so only the dialog is left to let go of.
     */
    public void refresh() {
        dismiss();
    }
}
