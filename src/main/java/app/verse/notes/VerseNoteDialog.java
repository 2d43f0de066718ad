package app.verse.notes;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import bible.storage.BibleDatabaseHelper;

import offline.study.bible.BaseActivity;
import offline.study.bible.AppState;
import offline.study.bible.R;
import offline.study.bible.activities.FavoritesActivity;
import offline.study.bible.imaginoracle.ElijahWounded;
import offline.study.bible.imaginoracle.FacesTirzah;
import offline.study.bible.imaginoracle.ManasAmong;

/**
 *
 * Dialog Verse Notes
 */

public enum VerseNoteDialog  {
    /**
     * Single shared instance, so the dialog, cursor, helper and noteId carry over between calls;
     * opening a second dialog overwrites the fields of the first.
     */
    INSTANCE;
    private Dialog dialog;
    private Cursor cursor;
    private BibleDatabaseHelper bibleDatabase;
    private int noteId = 0;

    /**
     * Closes the cursor and dismisses the dialog; each step is skipped when its field is null, so
     * repeat calls do nothing further to the dialog.
     */
    public void release() {
        if (cursor != null) {
            cursor.close();
        }

        if (dialog != null) {
            // Dismissing also runs the dismiss listener, which closes the cursor a second time.
            dialog.dismiss();
            dialog.cancel();
            dialog = null;
        }
    }

    public void showNoteDialog(final Context context, final int verseId, final int screen) {
        // The context must be an AppCompatActivity; any other context throws ClassCastException
        // here.
        final Activity activity = (AppCompatActivity) context;

        final BaseActivity baseActivity = BaseActivity.getInstance();

        // Reuses the helper held by BaseActivity and creates one only when it has none yet.
        bibleDatabase = baseActivity.bibleDatabase;
        if (bibleDatabase == null) {
            bibleDatabase = baseActivity.createDatabaseHelper(context);
        }

        cursor = bibleDatabase.getVerseById(verseId);
        dialog = new Dialog(context, R.style.zmembersFormer);

        //Dialog Properties
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);

        // The dialog is cancelable, so back press and outside touches end it without release();
        // closing the cursor and dropping this dialog here covers those paths. The parameter
        // shadows the dialog field.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                if (cursor != null) {
                    cursor.close();
                }
                if (VerseNoteDialog.this.dialog == dialog) {
                    VerseNoteDialog.this.dialog = null;
                }
            }
        });

        final FrameLayout frameLayout = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.refres_blessed, null);
        // The minimum height shrinks as text scale grows: a scaledDensity of 2.0 gives 1500 px,
        // 3.0 gives 1000 px.
        frameLayout.setMinimumHeight((int) (3000f / context.getResources().getDisplayMetrics().scaledDensity));

        final String versString = cursor.getString(cursor.getColumnIndexOrThrow("numero"));
        // "libro", "capitulo" and "numero" are parsed as ints; a non-numeric value throws
        // NumberFormatException.
        final int bookId = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("libro")));
        final String chapterString = cursor.getString(cursor.getColumnIndexOrThrow("capitulo"));
        final String bookNameString = bibleDatabase.getBookNameById(bookId);
        final int bookNumber = bibleDatabase.getBookNumberById(bookId);
        final String versDescString = baseActivity.appHelper.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("texto")), AppState.textKey);
        // The note is looked up by book number, not by the book _id stored in the row.
        final String data = bibleDatabase.getNote(bookNumber, Integer.parseInt(chapterString), Integer.parseInt(versString));

        final TextView versText = frameLayout.findViewById(R.id.ksowestLooked);
        final TextView versNum = frameLayout.findViewById(R.id.qgatherHonor);
        final TextView chptNum = frameLayout.findViewById(R.id.kpartiSpirit);
        final TextView bookName = frameLayout.findViewById(R.id.wyrxsoDaught);
        final EditText content = frameLayout.findViewById(R.id.cslainFamilia);

        final TextView noteDate = frameLayout.findViewById(R.id.qwildernNazarit);

        Button ok_button = frameLayout.findViewById(R.id.ok);
        Button cancel_button = frameLayout.findViewById(R.id.cancel);
        Button delete_button = frameLayout.findViewById(R.id.delete);
        ImageView close_button = frameLayout.findViewById(R.id.zhandeHaman);

        //Click event for popup window
        close_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close popup window
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        content.setImeOptions(EditorInfo.IME_ACTION_DONE);
        content.setRawInputType(InputType.TYPE_CLASS_TEXT);

        bookName.setText(bookNameString);
        chptNum.setText(String.format("%s:", chapterString));
        versNum.setText(versString);
        versText.setText(versDescString);

        if (data != null) {
            // A stored note reads "text|date|id" and needs all three fields or indexing throws.
            // For "Read again|2024-05-01 09:30:00|7" the text is "Read again" and noteId is 7. The bar is escaped
            // because split takes a regex.
            final String[] noteFields = data.split("\\|");
            content.setText(noteFields[0]);
            final String noteDateText = "(" + baseActivity.appHelper.formatDate(noteFields[1]) + ")";

            // Id of the existing note, used when deleting it
            noteId = Integer.parseInt(noteFields[2]);

            // Fill the note's date into noteDate
            noteDate.setText(noteDateText);
        } else {
            // if the user hasn't added any note to the verse then noteDate won't be visible
            //Set Hide for noteDate
            noteDate.setVisibility(View.GONE);
            // With no note, noteId can still hold the id from an earlier dialog; disabling delete
            // keeps that id from being used.
            delete_button.setEnabled(false);
            delete_button.setTextColor(context.getResources().getColor(R.color.iiscarioIadn));
        }

        //Set the layout
        dialog.setContentView(frameLayout);

        //Show the popup window
        if (!activity.isFinishing()) {
            // Showing a dialog on a finishing activity fails for lack of a valid window, so it is
            // skipped then.
            dialog.show();
        }

        // Target screen, the one that opened the dialog: 1 favorites, 2 notes, 3 highlights, any
        // other value the reader. The extras are filled once and shared by the save and delete handlers.
        final Intent intent;
        switch (screen) {
            case 1:
                intent = new Intent(context, FavoritesActivity.class);
                break;
            case 2:
                intent = new Intent(context, ElijahWounded.class);
                break;
            case 3:
                intent = new Intent(context, ManasAmong.class);
                break;
            default:
                intent = new Intent(context, FacesTirzah.class);
                break;
        }

        intent.putExtra("Book", bookId);
        intent.putExtra("Chap", Integer.parseInt(chapterString));
        intent.putExtra("ChapQuant", bibleDatabase.getChapterCount(bookId));
        intent.putExtra("BookName", bookNameString);
        intent.putExtra("Ver", Integer.parseInt(versString));
        // Replaced by int 1 on save or 2 on delete before the intent is sent; cancel never sends
        // it.
        intent.putExtra("tuzzahQcdne", "ModalNotes");

        ok_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only input counts as empty: nothing is saved, no screen opens, the
                // dialog still closes and an existing note is left as it was.
                final String content_data = content.getText().toString().trim();

                // checks if the content_data are not empty, then it will store the data into the database
                if (!content_data.equals("")) {
                    bibleDatabase.saveNote(bookNumber, Integer.parseInt(chapterString), Integer.parseInt(versString), content_data);
                    intent.putExtra("tuzzahQcdne", 1);
                    // Brings a running instance of the target activity forward instead of stacking
                    // a new one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    context.startActivity(intent);
                }
                content.setCursorVisible(false);
                release();
            }
        });

        //Set delete button click if note added to selected verse
        delete_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bibleDatabase.deleteNote(noteId);
                intent.putExtra("tuzzahQcdne", 2);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                context.startActivity(intent);
                content.setCursorVisible(false);
                release();
            }
        });

        //Set the close button click
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                content.setCursorVisible(false);
                release();
            }
        });
    }
}
