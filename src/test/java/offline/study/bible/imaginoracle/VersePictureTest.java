/*
 * Robolectric tests that drive the verse picture activity WithouFathers against the database of a
 * new install. Before each test, setUp reads the bless rows straight from the database file and
 * decrypts them into a map from reference to verse text. The assertions check the card's views
 * against that map, independently of the activity's own lookup. Each test opens the activity with
 * one of three intents (random mode, a given verse, or no extras), clicks its views, and then
 * reads the intents it started from its Robolectric shadow. TestDevice.idle follows each setup and
 * recreate so that queued work has finished before any view is read.
 */
package offline.study.bible.imaginoracle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import bible.storage.AppHelper;
import offline.study.bible.BabylonDesolat;
import offline.study.bible.R;
import offline.study.bible.AppState;
import offline.study.bible.TestDevice;

/** The verse picture screen (WithouFathers) on a new install's database. */
@RunWith(RobolectricTestRunner.class)
public class VersePictureTest {
    /**
     * The card shows this text wrapped in one pair of double quotes, which is why the checks below
     * compare against "\"" + GEN_1_1 + "\"".
     */
    private static final String GEN_1_1 = "In the beginning God created the heaven and the earth.";

    /** The bless rows of the bundled data, reference to verse text, read apart from getBlessing. */
    private final Map<String, String> bless = new HashMap<>();

    /**
     * Runs before every test, so each test starts from a new install and a freshly filled map.
     */
    @Before
    public void setUp() throws Exception {
        // Comes first so that the file read below sees the database as a new install leaves it.
        TestDevice.freshInstall();
        AppHelper h = AppHelper.INSTANCE;
        // The query joins each bless row to its book name by book_number and to its verse by the
        // book's _id, chapter and number. A bless row with no matching verse drops out of the join
        // and so never reaches the map.
        try (SQLiteDatabase file = SQLiteDatabase.openDatabase("data/data/offline.study.bible/databases/bible.db",
                null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = file.rawQuery("SELECT l.nombre, v.capitulo, v.numero, v.texto FROM bless b"
                     + " JOIN libros l ON l.book_number = b.book"
                     + " JOIN versiculos v ON v.libro = l._id AND v.capitulo = b.chapter AND v.numero = b.verse", null)) {
            // Each key is the decrypted book name, a space, the chapter, a colon and the verse
            // number, for example "Genesis 1:1". This is the same form the card's reference view
            // shows, so the two compare directly. A repeated reference overwrites the earlier
            // entry.
            while (c.moveToNext()) {
                bless.put(h.decrypt(c.getString(0), AppState.textKey) + " " + c.getInt(1) + ":" + c.getInt(2),
                        h.decrypt(c.getString(3), AppState.textKey));
            }
        }
        // Seven distinct references are required here.
        // randomModeGoesThroughEveryBlessVerseAndOpensTheOneShown clicks through exactly seven
        // verses and expects to have seen the whole key set.
        assertEquals(7, bless.size());
    }

    /**
     * setup() takes the activity through its launch lifecycle. The idle call then runs pending
     * work, so the views are filled before the controller is returned.
     */
    private static ActivityController<WithouFathers> open(Intent intent) {
        ActivityController<WithouFathers> controller = Robolectric.buildActivity(WithouFathers.class, intent).setup();
        TestDevice.idle();
        return controller;
    }

    /**
     * Random mode sends only the source extra, with no verse extras, so the activity must choose
     * the verse itself.
     */
    private static Intent random() {
        return new Intent(RuntimeEnvironment.getApplication(), WithouFathers.class).putExtra("tuzzahQcdne", "Random");
    }

    /** Genesis 1:1 as the reader's "share as image" opens it (Genesis has two chapters in the data), on a new background. */
    private static Intent given(String source) {
        // Book id 1, chapter 1 and verse 1 are the values tappingTheVerseOpensTheReaderAtIt
        // expects to find in the reader intent.
        return new Intent(RuntimeEnvironment.getApplication(), WithouFathers.class).putExtra("tuzzahQcdne", source)
                .putExtra("v_text", GEN_1_1).putExtra("b_name", "Genesis").putExtra("v_number", 1)
                .putExtra("c_number", 1).putExtra("b_id", 1).putExtra("ChapQuant", 2)
                .putExtra("imgBg", AppHelper.INSTANCE.nextBackgroundId(RuntimeEnvironment.getApplication()));
    }

    private static String verse(WithouFathers card) {
        return ((TextView) card.findViewById(R.id.dappoiVillag)).getText().toString();
    }

    private static String reference(WithouFathers card) {
        return ((TextView) card.findViewById(R.id.racceptHealin)).getText().toString();
    }

    /** Asserts the card shows one of the bless verses with its reference, and returns the reference. */
    private String assertBlessShown(WithouFathers card) {
        String ref = reference(card);
        // The reference is passed as the failure message, so an unknown reference is printed when
        // the check fails.
        assertTrue(ref, bless.containsKey(ref));
        // The regex removes at most one quote at the start and one at the end, so the shown text
        // can be compared with the raw database text while inner quotes are kept.
        assertEquals(bless.get(ref), verse(card).replaceAll("^\"|\"$", ""));
        return ref;
    }

    /** Installs an app with an activity that takes shared images. */
    private static void installImageTarget(String pkg) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        ComponentName share = new ComponentName(pkg, pkg + ".Share");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        pm.addActivityIfNotPresent(share);
        pm.addIntentFilterForActivity(share, filter);
    }

    /** Taps a share label and returns the intent inside the chooser it started. */
    private static Intent share(WithouFathers card, int id) {
        card.findViewById(id).performClick();
        // Each call takes the next started intent from the shadow's queue. Two clicks therefore
        // need two calls, and a call returns null when nothing was started.
        Intent chooser = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The real send intent travels inside the chooser as its EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    // ---- one test a job ----

    @Test
    public void randomOpenShowsABundledVerseQuotedWithItsReference() {
        WithouFathers card = open(random()).get();
        String ref = assertBlessShown(card);
        assertEquals("\"" + bless.get(ref) + "\"", verse(card));
        // A background must be set on the card as soon as it opens.
        assertNotNull(card.findViewById(R.id.zposseKneel).getBackground());
    }

    @Test
    public void changeQuoteInRandomModeShowsAnotherVerse() {
        WithouFathers card = open(random()).get();
        String first = assertBlessShown(card);
        card.findViewById(R.id.lchoseSorrows).performClick();
        // A second call to assertBlessShown checks that the new verse is also a bless row and that
        // its reference differs from the first.
        assertNotEquals(first, assertBlessShown(card));
    }

    @Test
    public void givenVerseIsShownAndRestoredAfterRecreate() {
        ActivityController<WithouFathers> controller = open(given("Other"));
        assertEquals("\"" + GEN_1_1 + "\"", verse(controller.get()));
        assertEquals("Genesis 1:1", reference(controller.get()));
        // Recreate passes the instance state to a new activity, which must show the same given
        // verse again.
        controller.recreate();
        TestDevice.idle();
        assertEquals("\"" + GEN_1_1 + "\"", verse(controller.get()));
        assertEquals("Genesis 1:1", reference(controller.get()));
    }

    @Test
    public void shareToAnyAppSendsTheCardImageAndTheReference() throws Exception {
        // Without an app that takes images, sharing falls back to text only, as
        // shareTargetsTheNamedAppAndFallsBackToText shows.
        installImageTarget("org.example.gallery");
        WithouFathers card = open(given("Other")).get();
        Intent send = share(card, R.id.dreverChari);
        assertEquals("image/jpeg", send.getType());
        // No package is set, so the chooser offers every matching app.
        assertNull(send.getPackage());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Genesis 1:1"));
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("offline.study.bible.fileprovider", image.getAuthority());
        // The image is read back through the content resolver. Its decoded width and height must
        // equal the card view's measured size.
        try (InputStream in = card.getContentResolver().openInputStream(image)) {
            Bitmap picture = BitmapFactory.decodeStream(in);
            assertEquals(card.findViewById(R.id.zposseKneel).getWidth(), picture.getWidth());
            assertEquals(card.findViewById(R.id.zposseKneel).getHeight(), picture.getHeight());
        }
        // The card holds the verse alone: none of the buttons or the ad slot are drawn into the image.
        View cardView = card.findViewById(R.id.zposseKneel);
        // Each lookup searches only within the card view's subtree. A null result means that
        // control lies outside the area drawn into the image.
        for (int id : new int[]{R.id.gjehoahaPhara, R.id.gpitcheBethleh, R.id.hdesireSought, R.id.mbethleRqpuc,
                R.id.htwelvBridegr, R.id.zjsewzWorketh, R.id.fdziSpoiler, R.id.dreverChari, R.id.oindignaNostr,
                R.id.lchoseSorrows, R.id.tcastinAbsti, R.id.bmerryWealthy, R.id.xbehindHour, R.id.yvesselsNabot}) {
            assertNull(cardView.findViewById(id));
        }
    }

    @Test
    public void tappingTheVerseOpensTheReaderAtIt() {
        WithouFathers card = open(given("Other")).get();
        card.findViewById(R.id.dappoiVillag).performClick();
        // getIntExtra defaults to 0, so a missing extra fails against the expected 1.
        Intent reader = shadowOf(card).getNextStartedActivity();
        assertEquals(FacesTirzah.class.getName(), reader.getComponent().getClassName());
        assertEquals(1, reader.getIntExtra("Book", 0));
        assertEquals(1, reader.getIntExtra("Chap", 0));
        assertEquals(1, reader.getIntExtra("Ver", 0));
    }

    // ---- rules, branches and error paths ----

    /**
     * getBlessing takes the least-sent rows in turn, so seven verses come before any repeats; the
     * reference opens the verse shown, with its own book's chapter count.
     */
    @Test
    public void randomModeGoesThroughEveryBlessVerseAndOpensTheOneShown() throws Exception {
        // An image target is installed so that the share inside the loop carries a stream rather
        // than falling back to text.
        installImageTarget("org.example.gallery");
        WithouFathers card = open(random()).get();
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < 7; i++) {
            // The first pass checks the verse shown on opening, and each later pass clicks change
            // quote first, so seven passes cover seven verses.
            if (i > 0) {
                card.findViewById(R.id.oindignaNostr).performClick();
            }
            seen.add(assertBlessShown(card));
            // Tapping the reference must open the reader. The reader's extras, rebuilt as "name
            // chapter:verse", must equal the reference shown.
            card.findViewById(R.id.racceptHealin).performClick();
            Intent reader = shadowOf(card).getNextStartedActivity();
            assertEquals(reference(card), reader.getStringExtra("BookName") + " "
                    + reader.getIntExtra("Chap", 0) + ":" + reader.getIntExtra("Ver", 0));
            // The default of -1 makes a missing ChapQuant fail even for a book with no chapters.
            // The count comes from the book actually shown, not from a fixed value.
            assertEquals(card.bibleDatabase.getChapterCount(reader.getIntExtra("Book", 0)), reader.getIntExtra("ChapQuant", -1));
            Uri image = share(card, R.id.dreverChari).getParcelableExtra(Intent.EXTRA_STREAM);
            // The file name joins the package, an underscore, and the book, chapter and verse with
            // no separators between them. For book 1, chapter 1, verse 1 this gives
            // "offline.study.bible_111.jpg".
            assertEquals(card.getPackageName() + "_" + reader.getIntExtra("Book", 0) + reader.getIntExtra("Chap", 0)
                    + reader.getIntExtra("Ver", 0) + ".jpg", image.getLastPathSegment());
        }
        // Set equality with the map's keys proves that the seven passes showed every bless verse
        // once, with no repeats.
        assertEquals(bless.keySet(), seen);
    }

    /** A given verse keeps its text on change quote; only the background changes. */
    @Test
    public void changeQuoteOnAGivenVerseChangesOnlyTheBackground() {
        WithouFathers card = open(given("Other")).get();
        Drawable before = card.findViewById(R.id.zposseKneel).getBackground();
        card.findViewById(R.id.oindignaNostr).performClick();
        // Constant states are compared rather than the drawables themselves, so a new drawable
        // built from the same image would still count as unchanged.
        assertNotEquals(before.getConstantState(), card.findViewById(R.id.zposseKneel).getBackground().getConstantState());
        assertEquals("\"" + GEN_1_1 + "\"", verse(card));
        assertEquals("Genesis 1:1", reference(card));
    }

    /** Opened without extras, a recreate restores the verse from the saved state instead of drawing a new one. */
    @Test
    public void plainOpenRestoresItsVerseFromSavedState() {
        // With no extras at all, the activity picks a bless verse itself, just as it does in
        // random mode.
        ActivityController<WithouFathers> controller = open(new Intent(RuntimeEnvironment.getApplication(), WithouFathers.class));
        String ref = assertBlessShown(controller.get());
        controller.recreate();
        TestDevice.idle();
        assertEquals(ref, assertBlessShown(controller.get()));
    }

    /** A named app gets the share where it is installed; with no app for images only the text goes. */
    @Test
    public void shareTargetsTheNamedAppAndFallsBackToText() throws Exception {
        WithouFathers card = open(given("Other")).get();
        // No image target is installed at this point, so this share sends plain text and no
        // stream.
        Intent text = share(card, R.id.fdziSpoiler);
        assertEquals("text/plain", text.getType());
        assertNull(text.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).contains("Genesis 1:1"));

        installImageTarget("com.whatsapp");
        installImageTarget("com.facebook.orca");
        // Both named packages are installed first, so each of the two labels below finds its app.
        Intent whatsapp = share(card, R.id.mbethleRqpuc);
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertNotNull(whatsapp.getParcelableExtra(Intent.EXTRA_STREAM));
        // Facebook goes to the first of its apps that is installed.
        Intent facebook = share(card, R.id.htwelvBridegr);
        assertEquals("com.facebook.orca", facebook.getPackage());
        assertEquals("image/jpeg", facebook.getType());
        // Instagram is named without an install check: not installed, only the text goes to it.
        Intent instagram = share(card, R.id.gjehoahaPhara);
        assertEquals("com.instagram.android", instagram.getPackage());
        assertEquals("text/plain", instagram.getType());
    }

    /** Home opens home; back from a daily-verse open returns home through handleExit, from elsewhere it does not. */
    @Test
    public void homeAndBackFromADailyOpen() {
        WithouFathers card = open(given("Other")).get();
        card.findViewById(R.id.bmerryWealthy).performClick();
        assertEquals(BabylonDesolat.class.getName(), shadowOf(card).getNextStartedActivity().getComponent().getClassName());
        // From a non-daily open, back starts no activity and only finishes the card.
        card.onBackPressed();
        assertNull(shadowOf(card).getNextStartedActivity());
        assertTrue(card.isFinishing());

        WithouFathers daily = open(given("Daily")).get();
        // Opening with the "Daily" source sets this static flag in AppState. The back handling
        // below depends on it.
        assertTrue(AppState.openedFromDaily);
        daily.onBackPressed();
        Intent home = shadowOf(daily).getNextStartedActivity();
        assertEquals(BabylonDesolat.class.getName(), home.getComponent().getClassName());
        // The home intent carries "After" as its source and clears the task above home, so the
        // activity returns to home instead of stacking a new one on top.
        assertEquals("After", home.getStringExtra("tuzzahQcdne"));
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
