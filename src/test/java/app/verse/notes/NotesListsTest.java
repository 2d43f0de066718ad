/*
 * Robolectric tests for the note dialog and the three list screens, run against the database
 * `TestDevice.freshInstall()` builds. Each test seeds notes or marks through
 * `BibleDatabaseHelper`, builds a screen and calls `settle` so the background loader can deliver
 * its rows. It then acts through the helpers (`noteDialog`, `save`, `row`, `contextItem`) and
 * checks views, started intents and stored data. The dialog answers by starting an activity, so
 * the tests hand that intent back with `newIntent` and then poll for the brief confirmation with
 * `message`. `settle` must come before `row` or `contextItem`, since rows exist only after the
 * load and the layout.
 */
package app.verse.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormat;
import java.time.Duration;
import java.util.Date;

import bible.storage.AppHelper;
import bible.storage.BibleDatabaseHelper;
import offline.study.bible.BabylonDesolat;
import offline.study.bible.R;
import offline.study.bible.TestDevice;
import offline.study.bible.activities.FavoritesActivity;
import offline.study.bible.imaginoracle.ElijahWounded;
import offline.study.bible.imaginoracle.FacesTirzah;
import offline.study.bible.imaginoracle.ManasAmong;
import offline.study.bible.imaginoracle.WithouFathers;

/**
 * The note dialog and the three verse lists (notes, favourites, marked) on a new install's database.
 * Verse _id 3 is Genesis 1:3 (book _id 1, book_number 10).
 */
@RunWith(RobolectricTestRunner.class)
public class NotesListsTest {
    /**
     * The text of verse _id 3; both the dialog and the list rows are compared against it.
     */
    private static final String GEN_1_3 = "And God said, Let there be light: and there was light.";
    private BibleDatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        // Every test starts from a new install, so notes, favourites and marks from one test never
        // reach another.
        db = TestDevice.freshInstall();
    }

    // ---- jobs ----

    @Test
    public void savingANoteShowsItInTheNotesListWithItsVerse() throws Exception {
        // `setup()` takes the screen through create, start and resume; the list still loads on a
        // background thread, which `settle` waits for.
        ActivityController<ElijahWounded> notes = Robolectric.buildActivity(ElijahWounded.class).setup();
        settle(notes.get());

        // Code 2 makes Save return to `ElijahWounded`, as the intent checked below shows; another
        // test passes code 0 and gets `FacesTirzah` instead.
        Dialog dialog = noteDialog(notes.get(), 3, 2);
        assertEquals("Genesis", text(dialog, R.id.wyrxsoDaught));
        assertEquals("1:", text(dialog, R.id.kpartiSpirit));
        assertEquals("3", text(dialog, R.id.qgatherHonor));
        assertEquals(GEN_1_3, text(dialog, R.id.ksowestLooked));
        // A verse with no note yet has its date view hidden and Delete disabled; the editing test
        // below shows both turned on once a note exists.
        assertEquals(View.GONE, dialog.findViewById(R.id.qwildernNazarit).getVisibility());
        assertFalse(dialog.findViewById(R.id.delete).isEnabled());

        // The spaces around the text are dropped on save: the row later shows `"Light first"` with
        // no padding inside the quotes.
        Intent back = save(dialog, "  Light first  ");
        assertEquals(ElijahWounded.class.getName(), back.getComponent().getClassName());
        // After a save the intent carries 1 under this key; the delete test expects 2.
        assertEquals(1, back.getIntExtra("tuzzahQcdne", 0));
        assertEquals(3, back.getIntExtra("Ver", 0));
        assertFalse(dialog.isShowing());

        // Delivering the intent to the running screen stands in for the dialog's return, and the
        // list reloads, which is why `settle` follows.
        notes.newIntent(back);
        settle(notes.get());
        assertTrue(message(notes.get(), "Note saved"));
        // Position 1 is the first verse, because position 0 is the header.
        View row = row(notes.get(), 1);
        assertEquals("Genesis", TestDevice.text(row, R.id.wyrxsoDaught));
        assertEquals("1:", TestDevice.text(row, R.id.kpartiSpirit));
        assertEquals("3", TestDevice.text(row, R.id.qgatherHonor));
        assertEquals(GEN_1_3, TestDevice.text(row, R.id.ksowestLooked));
        assertEquals("\"Light first\"", TestDevice.text(row, R.id.cslainFamilia));
        assertEquals(today(), TestDevice.text(row, R.id.qwildernNazarit));
    }

    @Test
    public void editingANoteKeepsOneNoteInItsPlace() throws Exception {
        // The arguments are book_number 10, chapter 1 and the verse, so the second call is Genesis
        // 1:3; the note for verse 5 is made first.
        db.saveNote(10, 1, 5, "Older");
        db.saveNote(10, 1, 3, "First");
        ActivityController<ElijahWounded> notes = Robolectric.buildActivity(ElijahWounded.class).setup();
        settle(notes.get());

        Dialog dialog = noteDialog(notes.get(), 3, 2);
        assertEquals("First", text(dialog, R.id.cslainFamilia));
        assertEquals(today(), text(dialog, R.id.qwildernNazarit));
        assertTrue(dialog.findViewById(R.id.delete).isEnabled());
        notes.newIntent(save(dialog, "Second"));
        settle(notes.get());

        // Rows come in the order the notes were made, whatever their verses.
        assertEquals(2, list(notes.get()).getAdapter().getCount() - 1);
        assertEquals("\"Older\"", TestDevice.text(row(notes.get(), 1), R.id.cslainFamilia));
        assertEquals("\"Second\"", TestDevice.text(row(notes.get(), 2), R.id.cslainFamilia));
        assertEquals("3", TestDevice.text(row(notes.get(), 2), R.id.qgatherHonor));
        // `getNote` returns fields split by `|`, and the note text is the first one.
        assertEquals("Second", db.getNote(10, 1, 3).split("\\|")[0]);
    }

    @Test
    public void deletingANoteRemovesIt() throws Exception {
        db.saveNote(10, 1, 3, "Gone soon");
        ActivityController<ElijahWounded> notes = Robolectric.buildActivity(ElijahWounded.class).setup();
        settle(notes.get());

        Dialog dialog = noteDialog(notes.get(), 3, 2);
        // Delete starts the return screen straight away, so the test reads it from the screen's
        // started activities without calling `save`.
        dialog.findViewById(R.id.delete).performClick();
        Intent back = shadowOf(notes.get()).getNextStartedActivity();
        assertEquals(2, back.getIntExtra("tuzzahQcdne", 0));
        assertNull(db.getNote(10, 1, 3));
        assertFalse(dialog.isShowing());

        notes.newIntent(back);
        settle(notes.get());
        assertTrue(message(notes.get(), "Note deleted"));
        // Only the header is left once the single note is gone.
        assertEquals(0, list(notes.get()).getAdapter().getCount() - 1);
    }

    @Test
    public void aSpacesOnlyNoteIsNotSavedAndCancelAndCloseSaveNothing() throws Exception {
        db.saveNote(10, 1, 3, "Kept");
        ElijahWounded notes = Robolectric.buildActivity(ElijahWounded.class).setup().get();
        settle(notes);

        Dialog dialog = noteDialog(notes, 3, 2);
        // A spaces-only note starts no screen, yet the dialog still closes.
        assertNull(save(dialog, "   "));
        assertFalse(dialog.isShowing());

        // Both buttons must close the dialog without starting a screen, so the typed "Changed"
        // never replaces "Kept".
        for (int button : new int[]{R.id.cancel, R.id.zhandeHaman}) {
            dialog = noteDialog(notes, 3, 2);
            ((EditText) dialog.findViewById(R.id.cslainFamilia)).setText("Changed");
            dialog.findViewById(button).performClick();
            TestDevice.idle();
            assertFalse(dialog.isShowing());
            assertNull(shadowOf(notes).getNextStartedActivity());
        }
        assertEquals("Kept", db.getNote(10, 1, 3).split("\\|")[0]);
    }

    @Test
    public void aVerseMadeFavouriteAppearsInTheFavouritesListAndLeavesWhenToggledOff() throws Exception {
        db.saveNote(10, 1, 3, "Light");
        ElijahWounded notes = Robolectric.buildActivity(ElijahWounded.class).setup().get();
        settle(notes);
        // Long-pressing row 1 and picking `fav` makes the note's verse a favourite.
        contextItem(notes, 1, R.id.fav);
        assertTrue(message(notes, "Added to favorites"));

        assertTrue(shadowOf(notes).clickMenuItem(R.id.menu_fav));
        // The menu click started `FavoritesActivity`; that started screen is the one checked from
        // here on.
        FavoritesActivity favourites = TestDevice.follow(notes, FavoritesActivity.class);
        settle(favourites);
        View row = row(favourites, 1);
        assertEquals("Genesis", TestDevice.text(row, R.id.wyrxsoDaught));
        assertEquals(GEN_1_3, TestDevice.text(row, R.id.ksowestLooked));
        assertEquals("Light", TestDevice.text(row, R.id.verse_note));

        // Picking `fav` on a favourite toggles it off, and the empty list then shows its empty
        // message.
        contextItem(favourites, 1, R.id.fav);
        settle(favourites);
        assertTrue(message(favourites, "You have no favorite verses yet"));
        assertEquals(0, list(favourites).getAdapter().getCount() - 1);
    }

    @Test
    public void aMarkedVerseShowsInItsColourAndLeavesWhenUnmarked() throws Exception {
        // This makes verse 3 appear as row 1 of `FavoritesActivity`, which gives the test a row to
        // long-press.
        db.toggleBis("3");
        FavoritesActivity favourites = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        settle(favourites);
        contextItem(favourites, 1, R.id.mark);
        TestDevice.idle();
        // Choosing blue in the colour dialog gives the row on `ManasAmong` the background colour
        // `R.color.iwellplTongu`.
        ShadowDialog.getLatestDialog().findViewById(R.id.blue).performClick();
        settle(favourites);
        assertTrue(message(favourites, "Verse highlighted"));

        assertTrue(shadowOf(favourites).clickMenuItem(R.id.menu_high));
        ManasAmong marked = TestDevice.follow(favourites, ManasAmong.class);
        settle(marked);
        int blue = marked.getResources().getColor(R.color.iwellplTongu);
        View row = row(marked, 1);
        assertEquals(blue, ((ColorDrawable) row.getBackground()).getColor());
        assertEquals(GEN_1_3, TestDevice.text(row, R.id.ksowestLooked));

        // Picking `mark` on a row that is already marked removes the mark, so the list empties.
        contextItem(marked, 1, R.id.mark);
        settle(marked);
        assertTrue(message(marked, "You have no highlighted verses yet"));
        assertEquals(0, list(marked).getAdapter().getCount() - 1);
    }

    @Test
    public void tappingARowOpensTheReaderAtThatVerse() throws Exception {
        db.saveNote(10, 1, 3, "Light");
        ElijahWounded notes = Robolectric.buildActivity(ElijahWounded.class).setup().get();
        settle(notes);
        row(notes, 1).performClick();
        Intent reader = shadowOf(notes).getNextStartedActivity();
        assertEquals(FacesTirzah.class.getName(), reader.getComponent().getClassName());
        // The reader receives the book _id (1), not its book_number (10).
        assertEquals(1, reader.getIntExtra("Book", 0));
        assertEquals(1, reader.getIntExtra("Chap", 0));
        assertEquals(3, reader.getIntExtra("Ver", 0));
        assertEquals("Genesis", reader.getStringExtra("BookName"));
    }

    @Test
    public void eachListHasItsHeaderEmptyMessageFontScaleAndMenu() throws Exception {
        // These arrays run in parallel: index `s` gives each screen its own menu item, header and
        // empty text.
        Class<?>[] screens = {ElijahWounded.class, FavoritesActivity.class, ManasAmong.class};
        int[] own = {R.id.menu_notes, R.id.menu_fav, R.id.menu_high};
        String[] headers = {"My notes", "Favorite verses", "Highlighted verses"};
        String[] empty = {"You have no notes yet", "You have no favorite verses yet", "You have no highlighted verses yet"};
        // The preference is committed before any screen is built, because the font scale is read
        // at creation; value 3 gives the `fontScale` 1.3 asserted below.
        AppHelper.INSTANCE.getPreferences(RuntimeEnvironment.getApplication()).edit().putInt("fontSize", 3).commit();
        for (int s = 0; s < screens.length; s++) {
            Activity screen = Robolectric.buildActivity(screens[s].asSubclass(Activity.class)).setup().get();
            assertEquals(1.3f, screen.getResources().getConfiguration().fontScale, 0.001f);
            // Asking the adapter for position 0 returns the header view.
            assertEquals(headers[s], ((TextView) list(screen).getAdapter().getView(0, null, list(screen))).getText().toString());
            assertTrue(message(screen, empty[s]));
            Menu menu = new RoboMenu(screen);
            assertTrue(screen.onCreateOptionsMenu(menu));
            // A screen hides its own menu item; `(s + 1) % 3` wraps round, so the last screen
            // checks the first one's item.
            assertFalse(menu.findItem(own[s]).isVisible());
            assertTrue(menu.findItem(own[(s + 1) % 3]).isVisible());
            for (int o = 0; o < screens.length; o++) {
                if (o != s) {
                    // Every other screen's item must start that screen.
                    assertTrue(shadowOf(screen).clickMenuItem(own[o]));
                    assertEquals(screens[o].getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
                }
            }
            assertTrue(shadowOf(screen).clickMenuItem(R.id.menu_home));
            assertEquals(BabylonDesolat.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
    }

    // ---- rules and branches ----

    @Test
    public void aNoteRowsCopyShareAndColourActionsActOnItsVerse() throws Exception {
        db.saveNote(10, 1, 3, "Light");
        ElijahWounded notes = Robolectric.buildActivity(ElijahWounded.class).setup().get();
        settle(notes);
        ClipboardManager clipboard = notes.getSystemService(ClipboardManager.class);
        contextItem(notes, 1, 7777);
        assertEquals("\"Light\"", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        contextItem(notes, 1, R.id.copy);
        // `startsWith` is used because the copied text may go on after the reference and verse.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("Genesis 1:3\n" + GEN_1_3));

        contextItem(notes, 1, R.id.share);
        // Share starts a chooser, and the actual send intent travels inside it as `EXTRA_INTENT`.
        Intent send = shadowOf(notes).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Genesis 1:3\n" + GEN_1_3));
        contextItem(notes, 1, R.id.share_as_img);
        Intent card = shadowOf(notes).getNextStartedActivity();
        assertEquals(WithouFathers.class.getName(), card.getComponent().getClassName());
        assertEquals(GEN_1_3, card.getStringExtra("v_text"));
        assertEquals(3, card.getIntExtra("v_number", 0));
        // The image card gets the chapter and verse numbers, 1 and 3.
        assertEquals(1, card.getIntExtra("c_number", 0));

        contextItem(notes, 1, R.id.mark);
        TestDevice.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.green).performClick();
        settle(notes);
        // Green turns the note row's background to `R.color.lmarriaBeside`.
        assertEquals(notes.getResources().getColor(R.color.lmarriaBeside), ((ColorDrawable) row(notes, 1).getBackground()).getColor());
    }

    /** A row the list reuses for a verse without a note keeps no note of the verse before. */
    @Test
    public void aReusedMarkedRowDropsTheEarlierVersesNote() throws Exception {
        // Both verses get mark 4, so both appear on the marked list, but only verse 3 has a note.
        db.setMark("3", 4);
        db.setMark("4", 4);
        db.saveNote(10, 1, 3, "Light");
        ManasAmong marked = Robolectric.buildActivity(ManasAmong.class).setup().get();
        settle(marked);
        // A null `convertView` makes the adapter build a fresh row for position 1.
        View row = list(marked).getAdapter().getView(1, null, list(marked));
        assertEquals("Light", TestDevice.text(row, R.id.verse_note));
        // Handing the same row back as `convertView` for position 2 reuses it for verse 4, which
        // has no note, so its note view must be emptied.
        list(marked).getAdapter().getView(2, row, list(marked));
        assertEquals("", TestDevice.text(row, R.id.verse_note));
    }

    @Test
    public void theNoteDialogReturnsToTheScreenThatOpenedIt() throws Exception {
        db.toggleBis("3");
        db.setMark("3", 4);
        ElijahWounded notes = Robolectric.buildActivity(ElijahWounded.class).setup().get();
        // Code 0 sends Save to `FacesTirzah`, carrying the book _id and name; no `settle` is
        // needed, because the dialog does not depend on the list.
        Intent reader = save(noteDialog(notes, 3, 0), "From the reader");
        assertEquals(FacesTirzah.class.getName(), reader.getComponent().getClassName());
        assertEquals(1, reader.getIntExtra("Book", 0));
        assertEquals("Genesis", reader.getStringExtra("BookName"));
        Class<?>[] screens = {FavoritesActivity.class, ManasAmong.class};
        for (Class<?> type : screens) {
            Activity screen = Robolectric.buildActivity(type.asSubclass(Activity.class)).setup().get();
            settle(screen);
            contextItem(screen, 1, R.id.note);
            Intent back = save(ShadowDialog.getLatestDialog(), "From " + type.getSimpleName());
            assertEquals(type.getName(), back.getComponent().getClassName());
            // Opened from a list, the dialog returns to that same screen with
            // `FLAG_ACTIVITY_REORDER_TO_FRONT`, so an existing instance is brought forward.
            assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        }
        // The saves all target verse 3, and only the last text remains.
        assertEquals("From ManasAmong", db.getNote(10, 1, 3).split("\\|")[0]);
    }

    // ---- helpers ----

    /** Lets the screen's list loader (a background thread) deliver, and the screen lay out. */
    private static void settle(Activity screen) throws InterruptedException {
        // The cast means `settle` only works with screens that extend `AppCompatActivity`.
        LoaderManager loaders = LoaderManager.getInstance((AppCompatActivity) screen);
        // There are at least 10 rounds, and up to 1000 while a loader runs. Each sleep gives the
        // loader thread time, and `idleFor` runs what it posted to the main looper.
        for (int i = 0; i < 1000 && (i < 10 || loaders.hasRunningLoaders()); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // A last idle lets the delivered rows lay out, so `getChildAt` finds them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static Dialog noteDialog(Activity screen, int verseId, int code) {
        VerseNoteDialog.INSTANCE.showNoteDialog(screen, verseId, code);
        TestDevice.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The newest dialog must be the one just shown.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Types the note and presses Save; returns the screen the dialog started, or null. */
    private static Intent save(Dialog dialog, String note) {
        ((EditText) dialog.findViewById(R.id.cslainFamilia)).setText(note);
        dialog.findViewById(R.id.ok).performClick();
        TestDevice.idle();
        // Reading from the application shadow picks up a start made through any context; it
        // returns null when nothing was started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static ListView list(Activity screen) {
        return screen.findViewById(R.id.uinfirBefor);
    }

    /** The row at a list position (the header is position 0). */
    private static View row(Activity screen, int position) {
        ListView list = list(screen);
        // `getChildAt` counts only visible children; with the first visible position 0, position 1
        // is child 1.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("no row " + position, row);
        return row;
    }

    /** Long-presses the row and picks the item from the context menu the screen shows. */
    private static void contextItem(Activity screen, int position, int itemId) {
        TestDevice.contextItem(list(screen), row(screen, position), itemId);
    }

    private static String text(Dialog dialog, int id) {
        // The search starts from the decor view, so it covers the dialog's whole view tree.
        return TestDevice.text(dialog.getWindow().getDecorView(), id);
    }

    private static String today() {
        // This is the same medium date format the note row shows, wrapped in parentheses.
        return "(" + DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date()) + ")";
    }

    /**
     * Whether the screen shows the message within a few seconds, read until it goes as a person
     * would: one message at a time is shown, and a later one waits for it.
     */
    private static boolean message(Activity screen, String text) throws InterruptedException {
        View root = screen.getWindow().getDecorView();
        boolean shown = false;
        // The loop ends once the text has been seen and is gone again, or after 120 rounds of 50
        // ms of looper time. Waiting for it to go means the next `message` call cannot see a
        // message that is still queued behind this one.
        for (int i = 0; i < 120 && !(shown && !shows(root, text)); i++) {
            shown |= shows(root, text);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return shown;
    }

    private static boolean shows(View view, String text) {
        // `contentEquals` needs the whole text to match; a longer text that merely contains it
        // does not count.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        // Children are searched depth first, and the search stops at the first view that matches.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
