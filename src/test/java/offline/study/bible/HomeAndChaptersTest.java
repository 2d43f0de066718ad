/*
 * Checks the home book grid and the chapters screen end to end over the real database. setUp makes
 * a fresh install and grants the notification permission. launch builds home with a source extra
 * and waits with TestDevice.settle; home() uses "Splash", the source that the run-count test shows
 * is counted. Helpers read a cell's name from its cursor, tap a cell through performItemClick,
 * follow a started intent into the chapters screen, and read dialog text and started intents.
 * Tests drive taps, swipes, menus, back presses and requests stored under ExtraData. They then
 * assert on started intents, preferences and dialogs.
 */
package offline.study.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import androidx.appcompat.app.AlertDialog;

import bible.storage.AppHelper;
import bible.storage.BibleDatabaseHelper;
import offline.study.bible.activities.FavoritesActivity;
import offline.study.bible.everwckji.WorkerStatut;
import offline.study.bible.imaginoracle.ElijahWounded;
import offline.study.bible.imaginoracle.FacesTirzah;
import offline.study.bible.imaginoracle.ManasAmong;
import offline.study.bible.imaginoracle.PraiseAncie;
import offline.study.bible.imaginoracle.WithouFathers;

/** The home screen (the book grid) and the chapters screen, through the real provider and database. */
@RunWith(RobolectricTestRunner.class)
public class HomeAndChaptersTest {
    private Application app;
    private SharedPreferences prefs;
    /**
     * Set by setUp. Tests use it to add notes before home opens.
     */
    private BibleDatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        db = TestDevice.freshInstall();
        app = RuntimeEnvironment.getApplication();
        prefs = AppHelper.INSTANCE.getPreferences(app);
        // Home asks for it on each start until it is granted; granted, nothing else gets started.
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
    }

    /**
     * setup runs create, start and resume. settle then lets the grid load and any start-up
     * requests run. "Splash" starts are counted as runs; "Main" starts are not.
     */
    private ActivityController<BabylonDesolat> launch(String source) throws InterruptedException {
        Intent intent = new Intent(app, BabylonDesolat.class).putExtra("tuzzahQcdne", source);
        ActivityController<BabylonDesolat> home = Robolectric.buildActivity(BabylonDesolat.class, intent).setup();
        TestDevice.settle();
        return home;
    }

    private BabylonDesolat home() throws InterruptedException {
        return launch("Splash").get();
    }

    private static GridView books(BabylonDesolat home) {
        return home.findViewById(R.id.wlivedRender);
    }

    private static String name(GridView grid, int position) {
        // Column 1 of the book row holds the decoded name, so position 0 reads "Genesis".
        return ((Cursor) grid.getItemAtPosition(position)).getString(1);
    }

    private static void tap(GridView grid, int position) {
        // Grid children are only the visible cells, so the position is offset by the first visible
        // one. A position off screen would give no cell.
        View cell = grid.getChildAt(position - grid.getFirstVisiblePosition());
        grid.performItemClick(cell, position, grid.getItemIdAtPosition(position));
    }

    private PraiseAncie chaptersOfGenesis(BabylonDesolat home) throws InterruptedException {
        // Position 0 is Genesis; follow builds the screen from the intent home started.
        tap(books(home), 0);
        PraiseAncie chapters = TestDevice.follow(home, PraiseAncie.class);
        TestDevice.settle();
        return chapters;
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static Intent next(android.app.Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String target(Intent intent) {
        return intent.getComponent().getClassName();
    }

    // ---- One test a job ----

    @Test
    public void gridShowsAll66BooksDecodedAndThePartsSplitAtTheThreshold() throws Exception {
        BabylonDesolat home = home();
        GridView grid = books(home);
        assertEquals(66, grid.getCount());
        assertEquals("Genesis", name(grid, 0));
        // The all-books tab shows 66. xqtbrLeanet shows the first 39, ending with Malachi at
        // position 38. gequhCompany shows the remaining 27, starting with Matthew.
        home.findViewById(R.id.xqtbrLeanet).performClick();
        TestDevice.settle();
        assertEquals(39, grid.getCount());
        assertEquals("Malachi", name(grid, 38));
        home.findViewById(R.id.gequhCompany).performClick();
        TestDevice.settle();
        assertEquals(27, grid.getCount());
        assertEquals("Matthew", name(grid, 0));
    }

    @Test
    public void swipeOverTheGridMovesToTheNextTab() throws Exception {
        BabylonDesolat home = home();
        // A leftward swipe from x 600 to 100 moves from all books to the first-part tab and stores
        // that tab as lastTab.
        TestDevice.swipe(books(home), 600, 100);
        TestDevice.settle();
        assertEquals(39, books(home).getCount());
        assertEquals("xqtbrLeanet", prefs.getString("lastTab", null));
    }

    @Test
    public void tappingABookOpensItsChapters() throws Exception {
        BabylonDesolat home = home();
        tap(books(home), 0);
        // peek leaves the intent queued so that follow can still take it.
        Intent intent = shadowOf(home).peekNextStartedActivity();
        assertEquals(1, intent.getIntExtra("Book", 0));
        assertEquals("Genesis", intent.getStringExtra("BookName"));
        assertEquals("Main", intent.getStringExtra("tuzzahQcdne"));
        PraiseAncie chapters = TestDevice.follow(home, PraiseAncie.class);
        TestDevice.settle();
        assertEquals(2, ((GridView) chapters.findViewById(R.id.tgibeaHnwrc)).getCount());
    }

    @Test
    public void tappingAChapterOpensTheReaderAndRemembersIt() throws Exception {
        PraiseAncie chapters = chaptersOfGenesis(home());
        // Position 1 is chapter 2. ChapQuant carries Genesis's two chapters, and the chapter is
        // stored as a string under "last" plus the book name.
        tap(chapters.findViewById(R.id.tgibeaHnwrc), 1);
        Intent intent = next(chapters);
        assertEquals(FacesTirzah.class.getName(), target(intent));
        assertEquals(1, intent.getIntExtra("Book", 0));
        assertEquals(2, intent.getIntExtra("Chap", 0));
        assertEquals(2, intent.getIntExtra("ChapQuant", 0));
        assertEquals("Genesis", intent.getStringExtra("BookName"));
        assertEquals("Chap", intent.getStringExtra("tuzzahQcdne"));
        assertEquals("2", prefs.getString("lastGenesis", null));
    }

    @Test
    public void exitYesFinishesWhileNoKeepsTheScreen() throws Exception {
        BabylonDesolat home = home();
        // Back opens the exit dialog instead of finishing. "No" only dismisses it; "yes" finishes
        // home.
        home.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.no).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        assertTrue(home.isFinishing());
    }

    @Test
    public void storedFavoritesRequestOpensTheFavouritesOnce() throws Exception {
        // commit writes synchronously, so the value is in place before home starts. Home consumes
        // the request by setting it to "", so neither a restart nor a new home opens the
        // favourites again.
        prefs.edit().putString("ExtraData", "Favorites").commit();
        ActivityController<BabylonDesolat> home = launch("Splash");
        assertEquals(FavoritesActivity.class.getName(), target(next(home.get())));
        assertEquals("", prefs.getString("ExtraData", null));
        home.pause().stop().restart().start().resume();
        assertNull(next(home.get()));
        assertNull(next(home()));
    }

    // ---- Rules, branches and error paths ----

    @Test
    public void theLastTabAndBookAreRememberedAndTheGridScrollsToTheBook() throws Exception {
        BabylonDesolat home = home();
        home.findViewById(R.id.gequhCompany).performClick();
        TestDevice.settle();
        // In the second-part tab, position 3 is John.
        tap(books(home), 3);
        assertEquals("John", next(home).getStringExtra("BookName"));
        BabylonDesolat again = home();
        GridView grid = books(again);
        assertEquals(27, grid.getCount());
        // A new home restores the second-part tab and selects the remembered book at position 3.
        assertEquals(3, grid.getSelectedItemPosition());
        // Swiping on cycles second part -> all books -> first part, and back.
        TestDevice.swipe(grid, 600, 100);
        TestDevice.settle();
        assertEquals(66, grid.getCount());
        // In all books, John sits at position 42, because book 43 counts from zero.
        assertEquals(42, grid.getSelectedItemPosition());
        TestDevice.swipe(grid, 100, 600);
        TestDevice.settle();
        assertEquals(27, grid.getCount());
    }

    @Test
    public void homeMenuOpensEachScreenAndLink() throws Exception {
        BabylonDesolat home = home();
        Menu menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        // The store item is shown and the video item hidden.
        assertTrue(menu.findItem(R.id.menu_store).isVisible());
        assertFalse(menu.findItem(R.id.menu_video).isVisible());
        int[] ids = {R.id.menu_fav, R.id.menu_notes, R.id.menu_high, R.id.menu_daily, R.id.menu_random,
                R.id.menu_settings, R.id.menu_rateus, R.id.menu_more, R.id.menu_feedback, R.id.menu_share};
        String[] opens = {FavoritesActivity.class.getName(), ElijahWounded.class.getName(), ManasAmong.class.getName(),
                WithouFathers.class.getName(), WithouFathers.class.getName(), WorkerStatut.class.getName(),
                "market://details?id=offline.study.bible", app.getString(R.string.isprinklYjfem),
                "message/rfc822", "text/plain"};
        for (int i = 0; i < ids.length; i++) {
            shadowOf(home).clickMenuItem(ids[i]);
            Intent intent = next(home);
            // A menu intent is identified by its target class, or else by its data URI. Failing
            // both it is a chooser, identified by the MIME type of the wrapped intent, as for
            // feedback and share.
            String got = intent.getComponent() != null ? target(intent) : intent.getData() != null
                    ? intent.getDataString() : intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType();
            assertEquals(opens[i], got);
        }
        // With no product id the ads item starts nothing. The night item sets modType to 2.
        shadowOf(home).clickMenuItem(R.id.menu_ads);
        assertNull(next(home));
        shadowOf(home).clickMenuItem(R.id.menu_night);
        assertEquals(2, prefs.getInt("modType", 0));
    }

    @Test
    public void storedDailyVerseGoesToTheVerseCardFromMenuAndFromTheNotification() throws Exception {
        // An eight-value stored verse. Its text and last value come back as v_text and imgBg.
        String daily = new JSONArray(new String[]{"50", "In the beginning", "1", "Genesis", "1", "1", "", "3"}).toString();
        prefs.edit().putString("dailyVerse", daily).putString("ExtraData", "Daily").commit();
        BabylonDesolat home = home();
        // A "Daily" request starts the verse card with the "Daily" source. The menu path reaches
        // the same card with the "Main" source and verse number 1.
        Intent fromNotification = next(home);
        assertEquals("Daily", fromNotification.getStringExtra("tuzzahQcdne"));
        assertEquals("In the beginning", fromNotification.getStringExtra("v_text"));
        assertEquals(3, fromNotification.getIntExtra("imgBg", 0));
        shadowOf(home).clickMenuItem(R.id.menu_daily);
        Intent fromMenu = next(home);
        assertEquals(WithouFathers.class.getName(), target(fromMenu));
        assertEquals("Main", fromMenu.getStringExtra("tuzzahQcdne"));
        assertEquals(1, fromMenu.getIntExtra("v_number", 0));
    }

    @Test
    public void storedReminderOpensTheReaderAtTheRememberedChapter() throws Exception {
        // With a stored reminder and a "Remember" request, home starts the reader at chapter 2 of
        // Genesis and passes on the "Remember" source.
        String remember = new JSONArray(new String[]{"2", "Genesis 2", "1", "Genesis", "0", "2"}).toString();
        prefs.edit().putString("rememberVerse", remember).putString("ExtraData", "Remember").commit();
        Intent intent = next(home());
        assertEquals(FacesTirzah.class.getName(), target(intent));
        assertEquals(2, intent.getIntExtra("Chap", 0));
        assertEquals("Genesis", intent.getStringExtra("BookName"));
        assertEquals("Remember", intent.getStringExtra("tuzzahQcdne"));
    }

    @Test
    public void runsAreCountedFromTheLauncherAndPromptOnTheListedRuns() throws Exception {
        // The first Splash run sets numRun to 1 and shows no dialog.
        home();
        assertEquals(1, prefs.getInt("numRun", 0));
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(app).denyPermissions("android.permission.POST_NOTIFICATIONS");
        // With the permission denied, the second run asks for it again and shows the rating
        // prompt.
        BabylonDesolat second = home();
        assertEquals("android.permission.POST_NOTIFICATIONS",
                shadowOf(second).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(2, prefs.getInt("numRun", 0));
        assertEquals(app.getString(R.string.ah_rate_message), message(ShadowDialog.getLatestDialog()));
        // A "Main" start leaves numRun at 2.
        launch("Main");
        assertEquals(2, prefs.getInt("numRun", 0));
        prefs.edit().putInt("rateMeTool", 1).commit();
        ShadowDialog.reset();
        // With rateMeTool set, the third run shows the promotion instead. The reset clears earlier
        // dialogs so only this run's dialog is read.
        BabylonDesolat third = home();
        assertEquals(3, prefs.getInt("numRun", 0));
        assertEquals(app.getString(R.string.ah_promo_message), message(ShadowDialog.getLatestDialog()));
        ShadowDialog.reset();
        // A fourth Splash run shows no dialog.
        launch("Splash");
        assertNull(ShadowDialog.getLatestDialog());
        // Tapping the title in the third screen's action bar brings the promotion back on demand.
        third.getSupportActionBar().getCustomView().findViewById(R.id.gfriendsFirstb).performClick();
        assertEquals(app.getString(R.string.ah_promo_message), message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void exitMoreOpensTheLinkAndLeavesAndTheCloseIconOnlyDismisses() throws Exception {
        BabylonDesolat home = home();
        home.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The close icon only dismisses the dialog. "More" opens the link and finishes home.
        dialog.findViewById(R.id.zhandeHaman).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.more).performClick();
        assertEquals(app.getString(R.string.isprinklYjfem), next(home).getDataString());
        assertTrue(home.isFinishing());
    }

    @Test
    public void chaptersHighlightTheLastReadChapterAndTheTitleShowsTheBooksNotes() throws Exception {
        // The stored "2" makes the chapters grid check position 1, chapter 2.
        prefs.edit().putString("lastGenesis", "2").commit();
        // Notes are keyed by book number: Genesis 10, Exodus 20.
        db.saveNote(10, 1, 1, "Light");
        db.saveNote(20, 1, 1, "Names");
        BabylonDesolat home = home();
        tap(books(home), 0);
        ActivityController<PraiseAncie> screen = Robolectric.buildActivity(PraiseAncie.class, next(home)).setup();
        TestDevice.settle();
        PraiseAncie chapters = screen.get();
        GridView grid = chapters.findViewById(R.id.tgibeaHnwrc);
        assertTrue(grid.isItemChecked(1));
        assertFalse(grid.isItemChecked(0));
        TextView title = chapters.getSupportActionBar().getCustomView().findViewById(R.id.gfriendsFirstb);
        assertEquals("Genesis", title.getText().toString());
        title.performClick();
        AlertDialog notes = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(notes.isShowing());
        assertEquals(1, notes.getListView().getCount());
        // Each note is listed as chapter:verse, two spaces, then the note text.
        assertEquals("1:1  Light", notes.getListView().getItemAtPosition(0));
        // Pausing and stopping the screen dismisses the notes dialog.
        screen.pause().stop();
        assertFalse(notes.isShowing());
    }

    @Test
    public void chaptersAskForARatingOnEvenRunsAndOfferTheShortcutOnOthers() throws Exception {
        // home() raises numRun to 4, so chapters shows the rating prompt and leaves the shortcut
        // flag at 0. The next home makes it 5: no dialog, and the flag becomes 1.
        prefs.edit().putInt("numRun", 3).commit();
        BabylonDesolat home = home();
        // Cleared after home opens, so only the chapters screen's dialog is inspected.
        ShadowDialog.reset();
        chaptersOfGenesis(home);
        assertEquals(app.getString(R.string.ah_rate_message), message(ShadowDialog.getLatestDialog()));
        assertEquals(0, prefs.getInt("ShorcutInstalled", 0));
        home = home();
        ShadowDialog.reset();
        chaptersOfGenesis(home);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(1, prefs.getInt("ShorcutInstalled", 0));
    }

    @Test
    public void chaptersMenuAddsHomeAndKeepsTheHomeMenusRules() throws Exception {
        PraiseAncie chapters = chaptersOfGenesis(home());
        Menu menu = new RoboMenu(chapters);
        chapters.onCreateOptionsMenu(menu);
        // The chapters menu adds a home item, which starts home. The shared items behave as on the
        // home screen.
        assertTrue(menu.findItem(R.id.menu_home).isVisible());
        assertFalse(menu.findItem(R.id.menu_video).isVisible());
        shadowOf(chapters).clickMenuItem(R.id.menu_home);
        assertEquals(BabylonDesolat.class.getName(), target(next(chapters)));
        shadowOf(chapters).clickMenuItem(R.id.menu_high);
        assertEquals(ManasAmong.class.getName(), target(next(chapters)));
        // No stored daily verse, and no remove-ads product: both do nothing here.
        shadowOf(chapters).clickMenuItem(R.id.menu_daily);
        shadowOf(chapters).clickMenuItem(R.id.menu_ads);
        assertNull(next(chapters));
        shadowOf(chapters).clickMenuItem(R.id.menu_night);
        assertEquals(2, prefs.getInt("modType", 0));
    }

    @Test
    public void backFromChaptersOpenedByTheReminderReopensHome() throws Exception {
        Intent remember = new Intent(app, PraiseAncie.class).putExtra("Book", 1)
                .putExtra("BookName", "Genesis").putExtra("tuzzahQcdne", "Remember");
        PraiseAncie fromReminder = Robolectric.buildActivity(PraiseAncie.class, remember).setup().get();
        // Opened from the reminder, back finishes the chapters screen and restarts home with the
        // "Remember" source.
        fromReminder.onBackPressed();
        assertTrue(fromReminder.isFinishing());
        Intent intent = next(fromReminder);
        assertEquals(BabylonDesolat.class.getName(), target(intent));
        assertEquals("Remember", intent.getStringExtra("tuzzahQcdne"));
        PraiseAncie fromHome = chaptersOfGenesis(home());
        // Opened from home, back starts nothing.
        fromHome.onBackPressed();
        assertNull(next(fromHome));
    }
}
