/*
 * Exercises the chapter reader FacesTirzah against a freshly installed database, with no mocks
 * between the reader and its provider, dialogs and menus. Tests write marks, favourites and notes
 * straight through the database helper, open the reader with the same extras the chapter grid
 * sends, and let loaders deliver with TestDevice.settle before reading rows. Rows are built fresh
 * from the adapter for display checks. Actions go through clicks, context menus, swipes and a
 * detached options menu. Each resulting started intent is popped from the shadow activity, and
 * stored values are read back from preferences or cursor columns.
 */
package offline.study.bible.imaginoracle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static offline.study.bible.TestDevice.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;

import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.verse.notes.VerseNoteDialog;
import bible.storage.AppHelper;
import bible.storage.BibleDatabaseHelper;
import offline.study.bible.BabylonDesolat;
import offline.study.bible.R;
import offline.study.bible.AppState;
import offline.study.bible.TestDevice;
import offline.study.bible.activities.FavoritesActivity;
import offline.study.bible.activities.SubscriptionActivity;
import offline.study.bible.everwckji.WorkerStatut;

/** The chapter reader (FacesTirzah) through the real provider, database, dialogs and menus. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    /**
     * The database's text for Genesis 1:1. It is compared in rows, on the clipboard, in the
     * Facebook quote and in the daily-verse extras.
     */
    private static final String GEN_1_1 = "In the beginning God created the heaven and the earth.";
    private Application app;
    private SharedPreferences prefs;
    private BibleDatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        // The opened helper is kept so tests can write marks, favourites and notes directly and
        // read back columns.
        db = TestDevice.freshInstall();
        app = RuntimeEnvironment.getApplication();
        prefs = AppHelper.INSTANCE.getPreferences(app);
    }

    /** The extras the chapter grid and the chapter picker send. */
    private Intent chapter(int book, int chap, int count, String name) {
        // ChapQuant is the book's chapter count the reader is told. The picker's item count and
        // the end-of-book moves depend on it.
        return new Intent(app, FacesTirzah.class).putExtra("Book", book).putExtra("Chap", chap)
                .putExtra("ChapQuant", count).putExtra("BookName", name).putExtra("tuzzahQcdne", "Chap");
    }

    private static FacesTirzah open(Intent intent) throws InterruptedException {
        FacesTirzah reader = Robolectric.buildActivity(FacesTirzah.class, intent).setup().get();
        // Lets the loaders' background queries deliver before a test reads the list.
        TestDevice.settle();
        return reader;
    }

    private FacesTirzah genesis(int chap) throws InterruptedException {
        // Genesis is opened with a chapter count of 2, so chapter 2 counts as the book's last
        // chapter.
        return open(chapter(1, chap, 2, "Genesis"));
    }

    private static ListView list(FacesTirzah reader) {
        return reader.findViewById(android.R.id.list);
    }

    private static View row(FacesTirzah reader, int position) {
        // Asks the adapter for a new view with no convert view, so it shows current data even for
        // positions that are not laid out on screen.
        return list(reader).getAdapter().getView(position, null, list(reader));
    }

    private static int background(View row) {
        // Fails with ClassCastException if the row's background is not a plain colour drawable.
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    private int color(int id) {
        return app.getResources().getColor(id);
    }

    private static Intent next(FacesTirzah reader) {
        return shadowOf(reader).getNextStartedActivity();
    }

    private String column(int position, String name) {
        // Reads Genesis 1 straight from the database, where position is the zero-based verse
        // index, for example 2 for verse 3. The cursor is closed before returning.
        Cursor c = db.getVersesForChapter(1, 1);
        c.moveToPosition(position);
        String value = c.getString(c.getColumnIndexOrThrow(name));
        c.close();
        return value;
    }

    /** Long-presses a shown verse row and picks the item from the context menu the reader builds for it. */
    private static void pick(FacesTirzah reader, int position, int itemId) {
        // getChildAt counts laid-out rows, so position equals the verse index only while the list
        // is scrolled to its top.
        TestDevice.contextItem(list(reader), list(reader).getChildAt(position), itemId);
    }

    private static SearchView search(FacesTirzah reader) {
        // Builds the options menu on a detached MenuBuilder and takes the search item's action
        // view, which is wired to the reader as if the toolbar had inflated it.
        MenuBuilder menu = new MenuBuilder(reader);
        reader.onCreateOptionsMenu(menu);
        return (SearchView) menu.findItem(R.id.uzionElieze).getActionView();
    }

    // ---- 1. Reading ----

    @Test
    public void aChapterListsItsVersesDecodedWithHeadingCommentaryMarksFavouritesAndNotes() throws Exception {
        // Verse 2 gets the bweucOatuy mark, verse 3 becomes a favourite and verse 3 gets a note.
        // The rows below check those three effects at positions 1 and 2.
        db.setMark("2", AppHelper.INSTANCE.getColorIndex("bweucOatuy"));
        db.toggleBis("3");
        db.saveNote(10, 1, 3, "Pray daily");
        FacesTirzah reader = genesis(1);
        // Genesis 1 has 31 verses. Row 0 is verse 1 with its number, decoded text, heading and
        // commentary.
        assertEquals(31, list(reader).getCount());
        View first = row(reader, 0);
        assertEquals("1", text(first, R.id.nikyupStaye));
        assertEquals(GEN_1_1, text(first, R.id.ksowestLooked));
        assertEquals("The Creation", text(first, R.id.verse_heading));
        assertTrue(text(first, R.id.verse_comment).startsWith("In the beginning: the Bible"));
        // Only verse 1 has a heading; the next row hides its heading view.
        assertEquals(View.GONE, row(reader, 1).findViewById(R.id.verse_heading).getVisibility());
        assertEquals("Genesis 1", text(reader.getSupportActionBar().getCustomView(), R.id.gfriendsFirstb));
        assertEquals(color(R.color.bweucOatuy), background(row(reader, 1)));
        // The favourite is shown as italic verse text, and the note is shown under the same row.
        assertEquals(Typeface.ITALIC, ((TextView) row(reader, 2).findViewById(R.id.ksowestLooked)).getTypeface().getStyle());
        assertEquals("Pray daily", text(row(reader, 2), R.id.verse_note));
        assertEquals(View.VISIBLE, row(reader, 2).findViewById(R.id.verse_note).getVisibility());
    }

    @Test
    public void aVerseIsScrolledToAndTintedAndADailyOpenRecordsTheLastRead() throws Exception {
        // Ver is one-based, so verse 5 is scrolled to position 4 and tinted with jgoodTouched.
        FacesTirzah reader = open(chapter(1, 1, 2, "Genesis").putExtra("Ver", 5));
        assertEquals(4, list(reader).getFirstVisiblePosition());
        assertEquals(color(R.color.jgoodTouched), background(row(reader, 4)));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Posts notification 3010 so the test can check that the daily open removes it.
        manager.notify(3010, new Notification());
        // A daily open of Genesis 2 is expected to record lastGenesis "2" and lastBook 1, and to
        // tint verse 3 at position 2 with the daily colour.
        reader = open(chapter(1, 2, 2, "Genesis").putExtra("Ver", 3).putExtra("Daily", 1).putExtra("tuzzahQcdne", "Daily"));
        assertEquals("2", prefs.getString("lastGenesis", null));
        assertEquals(1, prefs.getInt("lastBook", 0));
        assertNull(shadowOf(manager).getNotification(3010));
        assertEquals(color(R.color.zishmaIeyts), background(row(reader, 2)));
    }

    // ---- 2. Show / hide ----

    @Test
    public void theIconsHideCommentsNumbersAndNotesAndStoreIt() throws Exception {
        FacesTirzah reader = genesis(1);
        // No notes exist yet, so the notes icon stores nothing and only shows the bforeorWvfzc
        // snackbar.
        reader.findViewById(R.id.notes).performClick();
        TestDevice.settle();
        assertFalse(prefs.contains("showNotes"));
        assertEquals(app.getString(R.string.bforeorWvfzc), text(reader.getWindow().getDecorView(),
                com.google.android.material.R.id.snackbar_text));
        reader.findViewById(R.id.comments).performClick();
        reader.findViewById(R.id.numbers).performClick();
        TestDevice.settle();
        assertFalse(prefs.getBoolean("showComments", true));
        assertFalse(prefs.getBoolean("showNumbers", true));
        assertEquals(View.GONE, row(reader, 0).findViewById(R.id.verse_comment).getVisibility());
        // Hidden numbers become INVISIBLE rather than GONE, while hidden comments are GONE.
        assertEquals(View.INVISIBLE, row(reader, 0).findViewById(R.id.nikyupStaye).getVisibility());
        // Once a note exists, the same icon toggles and stores showNotes as false.
        db.saveNote(10, 1, 1, "Pray daily");
        reader.findViewById(R.id.notes).performClick();
        TestDevice.settle();
        assertFalse(prefs.getBoolean("showNotes", true));
        assertEquals(View.GONE, row(reader, 0).findViewById(R.id.verse_note).getVisibility());
        search(reader).setQuery("light", false); // the rebuilt list still searches
        TestDevice.settle();
        // Eight verses of Genesis 1 contain "light".
        assertEquals(8, list(reader).getCount());
    }

    // ---- 3. Previous / next ----

    @Test
    public void nextAndPreviousGoAcrossTheEndOfABook() throws Exception {
        // Genesis 2 is the last of its two chapters, so next moves on to Exodus.
        FacesTirzah genesis2 = genesis(2);
        genesis2.findViewById(R.id.next).performClick();
        Intent exodus = next(genesis2);
        assertEquals("Exodus", exodus.getStringExtra("BookName"));
        FacesTirzah exodus1 = open(exodus);
        exodus1.findViewById(R.id.prev).performClick();
        Intent back = next(exodus1);
        // Previous from Exodus 1 returns to Genesis' last chapter: book 1, chapter 2, with count
        // 2.
        assertEquals("1 2 2", back.getIntExtra("Book", 0) + " " + back.getIntExtra("Chap", 0) + " " + back.getIntExtra("ChapQuant", 0));
        assertEquals("2", prefs.getString("lastGenesis", null));
        genesis2.findViewById(R.id.prev).performClick();
        // Inside a book, previous simply goes to chapter 1 of the same book.
        assertEquals(1, next(genesis2).getIntExtra("Chap", 0));
    }

    private void assertTint(int colorId, View arrow) {
        // PorterDuffColorFilter compares by colour and mode, so equality checks the tint without
        // comparing object identity.
        assertEquals(new PorterDuffColorFilter(color(colorId), PorterDuff.Mode.SRC_ATOP), ((ImageView) arrow).getColorFilter());
    }

    @Test
    public void swipesTurnTheChapterAndStopAtTheEndsOfTheBible() throws Exception {
        FacesTirzah genesis1 = genesis(1);
        // A right-to-left fling from x 300 to x 20 is a next-chapter move.
        TestDevice.swipe(list(genesis1), 300, 20);
        assertEquals(2, next(genesis1).getIntExtra("Chap", 0));
        // At Genesis 1, neither the left-to-right swipe nor the previous arrow starts anything;
        // next() returns the latest start, so the null covers both.
        TestDevice.swipe(list(genesis1), 20, 300);
        genesis1.findViewById(R.id.prev).performClick();
        assertNull(next(genesis1));
        assertTint(R.color.nwickedlWjvuf, genesis1.findViewById(R.id.prev));
        assertTint(R.color.zishmaIeyts, genesis1.findViewById(R.id.next));
        // Revelation is book 66 with one chapter. Next does nothing and is tinted as disabled,
        // while swiping back goes to book 65.
        FacesTirzah revelation = open(chapter(66, 1, 1, "Revelation"));
        revelation.findViewById(R.id.next).performClick();
        assertNull(next(revelation));
        assertTint(R.color.nwickedlWjvuf, revelation.findViewById(R.id.next));
        TestDevice.swipe(list(revelation), 20, 300);
        assertEquals(65, next(revelation).getIntExtra("Book", 0));
    }

    // ---- 4. Search ----

    @Test
    public void aTwoLetterSearchKeepsOnlyTheMatchingVersesHighlighted() throws Exception {
        FacesTirzah reader = genesis(2);
        SearchView search = search(reader);
        search.setQuery("seventh", false);
        TestDevice.settle();
        // "seventh" matches two verses of Genesis 2. The first match is verse 2, where both
        // occurrences carry a highlight span.
        assertEquals(2, list(reader).getCount());
        assertEquals("2", text(row(reader, 0), R.id.nikyupStaye));
        Spanned shown = (Spanned) ((TextView) row(reader, 0).findViewById(R.id.ksowestLooked)).getText();
        assertEquals(2, shown.getSpans(0, shown.length(), BackgroundColorSpan.class).length);
        // A one-letter query leaves the list unfiltered: 7 rows, the same count as the empty query
        // at the end.
        search.setQuery("s", false);
        TestDevice.settle();
        assertEquals(7, list(reader).getCount());
        search.setQuery("zz", false);
        TestDevice.settle();
        assertEquals(0, list(reader).getCount());
        // "No results" lies under the list, so only an empty list lets it show.
        View empty = reader.findViewById(android.R.id.empty);
        ViewGroup box = (ViewGroup) empty.getParent();
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertTrue(box.indexOfChild(empty) < box.indexOfChild(list(reader)));
        search.setQuery("", false);
        TestDevice.settle();
        assertEquals(7, list(reader).getCount());
    }

    // ---- 5. Chapter picker; 6. Text size ----

    private static ListView dialogList() {
        // The picker and the size choice are appcompat dialogs, so the cast is to the appcompat
        // AlertDialog.
        return ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    @Test
    public void theTitleOpensTheChapterPicker() throws Exception {
        FacesTirzah reader = genesis(1);
        reader.getSupportActionBar().getCustomView().findViewById(R.id.gfriendsFirstb).performClick();
        // The picker has one item per chapter, two for Genesis here. Item 1 opens chapter 2.
        assertEquals(2, dialogList().getCount());
        dialogList().performItemClick(null, 1, 1);
        assertEquals(2, next(reader).getIntExtra("Chap", 0));
    }

    @Test
    public void aTextSizeChoiceIsStoredAndApplied() throws Exception {
        FacesTirzah reader = open(chapter(1, 1, 2, "Genesis").putExtra("Ver", 5));
        reader.findViewById(R.id.text).performClick();
        // Item 2 is expected to store fontSize 4. The reader then finishes and restarts itself
        // with the same Ver.
        dialogList().performItemClick(null, 2, 2);
        assertEquals(4, prefs.getInt("fontSize", 0));
        assertTrue(reader.isFinishing());
        Intent again = next(reader);
        assertEquals(5, again.getIntExtra("Ver", 0));
        // The reopened reader's configuration has a font scale of 1.4.
        assertEquals(1.4f, open(again).getResources().getConfiguration().fontScale, 0.001f);
    }

    // ---- 7. Listen ----

    private static ShadowTextToSpeech engineReady(int status) {
        // Calls the init listener of the latest engine by hand, as a real engine does once it is
        // bound, and returns that engine's shadow.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(status);
        return shadowOf(tts);
    }

    @Test
    public void listenSpeaksTheChapterOrAVerseAndIsRefusedWhileSearchingOrOnError() throws Exception {
        FacesTirzah reader = genesis(2);
        reader.findViewById(R.id.sound).performClick();
        ShadowTextToSpeech first = engineReady(TextToSpeech.SUCCESS);
        List<String> spoken = first.getSpokenTextList();
        // Nine spoken items, starting with the title; the heading "Man in the Garden" is at index
        // 4.
        assertEquals(9, spoken.size());
        assertEquals("Genesis 2", spoken.get(0));
        assertTrue(spoken.get(1).startsWith("Thus the heavens and the earth were finished"));
        assertEquals("Man in the Garden", spoken.get(4));
        // As a device reports them, silences too: the title and three verses are done, and listen
        // again goes on at the fourth verse.
        UtteranceProgressListener progress = first.getUtteranceProgressListener();
        for (String done : new String[]{"Header", "Silence", "Chapter", "Silence", "Chapter", "Silence", "Chapter", "Silence"}) {
            progress.onDone(done);
        }
        try {
            reader.findViewById(R.id.sound).performClick();
        } catch (NullPointerException hostEngine) {
            // Robolectric's engine throws on the reader's closing speak(null); a device's answers ERROR.
        }
        // The resumed speech is appended after the first nine items and begins with the heading
        // that precedes the fourth verse.
        assertEquals("Man in the Garden", first.getSpokenTextList().get(9));
        reader = genesis(2);
        // Row 3 is verse 4. Listening to one verse speaks its reference, its heading, then its
        // text.
        pick(reader, 3, R.id.listen);
        assertTrue(first.isShutdown()); // the next screen's engine replaces the last one
        spoken = engineReady(TextToSpeech.SUCCESS).getSpokenTextList();
        assertEquals("Genesis 2 4", spoken.get(0));
        assertEquals("Man in the Garden", spoken.get(1));
        assertTrue(spoken.get(2).startsWith("These are the generations of the heavens"));
        // The first entry of the pxvqofLendeth array is the toast every refused listen shows
        // below.
        String message = app.getResources().getStringArray(R.array.pxvqofLendeth)[0];
        reader = genesis(2);
        reader.findViewById(R.id.sound).performClick();
        // An engine that fails to initialize speaks nothing and shows the message.
        assertTrue(engineReady(TextToSpeech.ERROR).getSpokenTextList().isEmpty());
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        reader.findViewById(R.id.sound).performClick();
        ShadowTextToSpeech engine = engineReady(TextToSpeech.SUCCESS);
        // The error is reported from a thread other than main, as an engine may report it. The
        // handler records anything the listener throws there.
        Thread engineThread = new Thread(() -> engine.getUtteranceProgressListener().onError("Chapter"));
        Throwable[] failed = new Throwable[1];
        engineThread.setUncaughtExceptionHandler((t, e) -> failed[0] = e);
        engineThread.start();
        engineThread.join();
        assertNull(failed[0]);
        // The toast is expected only after the main looper idles.
        TestDevice.idle();
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        reader.findViewById(R.id.sound).performClick();
        // Searching before the engine is ready makes listen refuse, so nothing is spoken and the
        // message shows.
        search(reader).setQuery("seventh", false);
        assertTrue(engineReady(TextToSpeech.SUCCESS).getSpokenTextList().isEmpty());
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    // ---- 8. A verse ----

    @Test
    public void markingAVerseThroughTheColourSheetStoresItAndTappingAgainClearsIt() throws Exception {
        FacesTirzah reader = genesis(1);
        ListView list = list(reader);
        // Tapping an unmarked row opens the colour sheet. Blue closes the sheet and stores the
        // iwellplTongu index as the mark.
        list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.blue).performClick();
        assertFalse(sheet.isShowing());
        assertEquals(String.valueOf(AppHelper.INSTANCE.getColorIndex("iwellplTongu")), column(2, "mark"));
        TestDevice.settle();
        assertEquals(color(R.color.iwellplTongu), background(row(reader, 2)));
        // Tapping an already marked row clears its mark to "0".
        list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
        assertEquals("0", column(2, "mark"));
        pick(reader, 0, R.id.mark); // the context menu's mark: the same sheet, and unmarking
        ShadowDialog.getLatestDialog().findViewById(R.id.yellow).performClick();
        assertEquals(String.valueOf(AppHelper.INSTANCE.getColorIndex("bweucOatuy")), column(0, "mark"));
        TestDevice.settle();
        pick(reader, 0, R.id.mark);
        assertEquals("0", column(0, "mark"));
    }

    @Test
    public void theFacebookItemSharesTheVerseAsQuote() throws Exception {
        // No-op executor: the Facebook SDK's background work never runs; its initialization needs
        // the internet permission granted first.
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET);
        FacebookSdk.setExecutor(r -> { });
        FacebookSdk.sdkInitialize(app); // on a device the SDK's init provider does this as the app starts
        FacesTirzah reader = genesis(1);
        pick(reader, 0, R.id.face);
        Intent share = next(reader);
        assertEquals(FacebookActivity.class.getName(), share.getComponent().getClassName());
        // The quote is the verse in double quotes, followed by its reference "Genesis 1:1".
        assertEquals("\"" + GEN_1_1 + "\" Genesis 1:1", share.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS")
                .getBundle("params").getString("quote"));
    }

    private String clip() {
        return app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void aVersesMenuFavouritesCopiesSharesAndOpensNoteAndPicture() throws Exception {
        // The note on verse 1 is what makes the copy-note item, 7777, appear in that row's menu.
        db.saveNote(10, 1, 1, "Pray daily");
        FacesTirzah reader = genesis(1);
        pick(reader, 0, R.id.fav);
        assertEquals("1", column(0, "bis"));
        pick(reader, 0, R.id.copy);
        assertTrue(clip().startsWith("Genesis 1:1\n" + GEN_1_1));
        pick(reader, 0, R.id.copycom);
        assertTrue(clip().startsWith("In the beginning: the Bible"));
        pick(reader, 0, 7777);
        assertEquals("Pray daily", clip());
        pick(reader, 0, R.id.share);
        // Share starts a chooser; the plain-text send intent is inside it as EXTRA_INTENT.
        Intent sent = next(reader).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("Genesis 1:1\n" + GEN_1_1));
        pick(reader, 0, R.id.share_as_img);
        assertEquals(GEN_1_1, next(reader).getStringExtra("v_text"));
        pick(reader, 0, R.id.note);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.cslainFamilia));
        VerseNoteDialog.INSTANCE.release();
        // Verse 2 has no comment and no note, so its menu lacks those items. It also lacks the
        // whats item while that package is not installed.
        List<Integer> plain = TestDevice.contextMenu(list(reader), list(reader).getChildAt(1));
        assertFalse(plain.contains(R.id.whats) || plain.contains(R.id.copycom) || plain.contains(7777));
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // Installing the com.whatsapp package makes the whats item appear; its intent is aimed at
        // that package.
        shadowOf(app.getPackageManager()).installPackage(whatsapp);
        pick(reader, 1, R.id.whats);
        assertEquals("com.whatsapp", next(reader).getPackage());
    }

    // ---- 9. Menu and back ----

    @Test
    public void theMenuOpensTheScreensTheDailyVerseAndNightMode() throws Exception {
        FacesTirzah reader = genesis(1);
        // Items and screens are paired by index. Each click must start the matching screen, popped
        // with next().
        int[] items = {R.id.init, R.id.favorites, R.id.notes, R.id.highlighted, R.id.menu_random,
                R.id.menu_settings, R.id.menu_ads};
        Class<?>[] screens = {BabylonDesolat.class, FavoritesActivity.class, ElijahWounded.class, ManasAmong.class,
                WithouFathers.class, WorkerStatut.class, SubscriptionActivity.class};
        for (int i = 0; i < items.length; i++) {
            assertTrue(shadowOf(reader).clickMenuItem(items[i]));
            assertEquals(screens[i].getName(), next(reader).getComponent().getClassName());
        }
        // The stored daily verse is a JSON array. Its entries at indexes 1 and 3 are expected back
        // as the v_text and b_name extras.
        prefs.edit().putString("dailyVerse", new JSONArray(new String[]{"2", GEN_1_1, "1", "Genesis", "1", "1", "", "3"})
                .toString()).commit();
        shadowOf(reader).clickMenuItem(R.id.menu_daily);
        Intent daily = next(reader);
        assertEquals(GEN_1_1 + " Genesis", daily.getStringExtra("v_text") + " " + daily.getStringExtra("b_name"));
        assertTrue(shadowOf(reader).clickMenuItem(R.id.menu_night));
        // Night mode from the menu stores modType 2.
        assertEquals(2, prefs.getInt("modType", 0));
    }

    @Test
    public void backFinishesUntilTheTenthPressOffersTheExitDialog() throws Exception {
        // backPressCount is static and survives across tests, so it is set explicitly. At 0, one
        // press just finishes the reader.
        AppState.backPressCount = 0;
        FacesTirzah first = genesis(1);
        first.onBackPressed();
        assertTrue(first.isFinishing());
        // At 9 the next press is the tenth, which shows the exit dialog instead of finishing. Its
        // "no" button resets the count to 0 and finishes the reader.
        AppState.backPressCount = 9;
        FacesTirzah tenth = genesis(1);
        tenth.onBackPressed();
        assertFalse(tenth.isFinishing());
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        exit.findViewById(R.id.no).performClick();
        assertEquals(0, AppState.backPressCount);
        assertTrue(tenth.isFinishing());
    }
}
