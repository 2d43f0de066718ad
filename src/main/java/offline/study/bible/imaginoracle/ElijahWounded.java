/*
 * Shows a list of verse rows. Each row has its book, chapter and number, an optional commentary
 * and note, a highlight colour when marked and italic text when flagged in the bis column. Rows
 * come from a CursorLoader with id 112 over ContentUriHolder's content URI. onLoadFinished swaps that
 * cursor into an anonymous VerseCursorAdapter, and its getView styles every row from the mark, bis
 * and libro columns. A long press or a row's menu button opens a context menu for favouriting,
 * marking, annotating, copying and sharing. Choosing mark on an unmarked verse saves the verse's
 * details to SharedPreferences and opens a colour sheet, and nzmxgsPass later reads those
 * same keys back. Every change to stored data restarts loader 112 so the rows redraw.
 */
package offline.study.bible.imaginoracle;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.MenuCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.lang.ref.WeakReference;

import adapters.VerseCursorAdapter;
import app.verse.notes.VerseNoteDialog;
import offline.study.bible.BabylonDesolat;
import offline.study.bible.BaseActivity;
import offline.study.bible.R;
import offline.study.bible.AppState;
import offline.study.bible.activities.FavoritesActivity;
import offline.study.bible.activities.SubscriptionActivity;
import offline.study.bible.everwckji.ContentUriHolder;
import offline.study.bible.everwckji.WorkerStatut;

/**
 * Acts as its own loader callback, so this one instance creates, receives and resets the verse
 * cursor for loader id 112, and every reload goes through restartLoader with that same id.
 */
public class ElijahWounded extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Handler subclass that keeps only a weak reference to the activity; here it posts the delayed
     * toast scheduled in onNewIntent.
     */
    private static class WeakHandler extends Handler {
        private final WeakReference<ElijahWounded> activityRef;

        public WeakHandler(ElijahWounded activity) {
            this.activityRef = new WeakReference<>(activity);
        }
    }

    // Handler for delayed Runnable tasks
    private final WeakHandler handler = new WeakHandler(this);
    /**
     * The single delayed task posted by onNewIntent, kept in a field so onPause and onDestroy can
     * remove it from the handler before it runs; a newer intent replaces it.
     */
    private Runnable pendingRunnable;

    /**
     * Holder of the row most recently built by getView; it is overwritten on every getView call
     * and set to null in onDestroy.
     */
    private VerseCursorAdapter.VerseViewHolder currentHolder;
    /**
     * Column names are matched by index to the view ids in toViewIds, so texto fills
     * ksowestLooked, numero fills qgatherHonor, and so on; both arrays must keep the same length
     * and order.
     */
    String[] fromColumns = new String[]{"texto", "numero", "capitulo", "notas", "date"};
    int[] toViewIds = new int[]{R.id.ksowestLooked, R.id.qgatherHonor, R.id.kpartiSpirit, R.id.cslainFamilia, R.id.qwildernNazarit};

    /**
     * Set to this in onCreate and used as the owner passed to LoaderManager.getInstance, and for
     * the isFinishing check before the colour sheet is shown.
     */
    private androidx.appcompat.app.AppCompatActivity host;

    /**
     * Becomes true once a note dialog has been opened from the colour sheet or the context menu;
     * onDestroy only calls VerseNoteDialog.INSTANCE.release when it is set.
     */
    private boolean notesChanged;

    /**
     * List position to scroll to, taken from the "Ver" extra; it stays 0 when there are no extras,
     * and 0 skips the scroll in onCreate.
     */
    private int initialVerse;
    /**
     * Read from prefs in onCreate and turned into a font scale in onResume, where its digits are
     * appended after "1.".
     */
    private int fontSize;
    private TextView titleView;

    private ListView listView;
    /**
     * Shared cursor reference, reassigned by getView and onContextItemSelected to whatever cursor
     * the adapter holds at that moment, and closed in onDestroy.
     */
    private Cursor cursor;
    private VerseCursorAdapter adapter;
    /**
     * Plain row background read from R.color.puswardEffecte. A row whose background equals it
     * counts as unmarked in onCreateContextMenu, and it is the fallback prior colour in
     * nzmxgsPass.
     */
    private int defaultColor;
    private RelativeLayout loadingLayout;
    private ViewGroup rootView;
    /**
     * Colour sheet created by showBottomSheet; at most one is held, and it is dismissed and nulled
     * on a button click, in onPause and in onDestroy.
     */
    private BottomSheetDialog bottomSheet;

    /*######################################### Menu Related Methods #########################################*/

    // Menu item click listener
    public void nzmxgsPass(View view) {
        // The sheet is closed before acting, so the verse to change is taken from the saved
        // preferences rather than from the sheet itself.
        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }

        // Retrieve preferences
        String id = prefs.getString("ver_id_color", "1");
        // These keys are written by showBottomSheet just before the sheet opens, so they describe
        // the verse whose mark item was chosen. The fallbacks ("1", 0, "", defaultColor) apply
        // only when no sheet was set up beforehand.
        String verseNum = prefs.getString("qgatherHonorber", "1");
        String plain = prefs.getString("ver_text", "");
        String book = prefs.getString("ver_nombre_libro", "");
        int pos = prefs.getInt("ver_position_color", 0);
        int colorFrom = prefs.getInt("ver_prior_color", defaultColor);
        int chapter = prefs.getInt("ver_capitulo", 0);
        int bookId = prefs.getInt("ver_id_libro", 0);

        // Share text
        View rowView = appHelper.getViewByPosition(pos, listView);
        // rowView, found just above from the saved list position, is the row the colour animation runs
        // on. The text is built in the "Other" style with the chapter turned back into a string,
        // and only the share button uses it.
        String shareText = appHelper.buildShareText(context, "Other", book, String.valueOf(chapter), verseNum, plain);

        // Animate and handle actions based on the view ID
        int buttonId = view.getId();
        // Every colour button follows one pattern. setMark stores that colour's code for the
        // verse; on true the row fades from its prior colour to the new one over 300 ms and a
        // toast confirms, and on false the fade runs back from the new colour to the prior one.
        // For example, gray on a plain row with a true result animates from defaultColor to
        // resolveColor of "zadversaHattush".
        if (buttonId == R.id.gray) {
            if (bibleDatabase.setMark(id, appHelper.getColorIndex("zadversaHattush"))) {
                appHelper.animateBackground(context, rowView, colorFrom, appHelper.resolveColor(context, "zadversaHattush"), 300, 0);
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.swjuMightes)), "SHORT", 3);
            } else {
                appHelper.animateBackground(context, rowView, appHelper.resolveColor(context, "zadversaHattush"), colorFrom, 300, 0);
            }
        } else if (buttonId == R.id.blue) {
            if (bibleDatabase.setMark(id, appHelper.getColorIndex("iwellplTongu"))) {
                appHelper.animateBackground(context, rowView, colorFrom, appHelper.resolveColor(context, "iwellplTongu"), 300, 0);
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.swjuMightes)), "SHORT", 3);
            } else {
                appHelper.animateBackground(context, rowView, appHelper.resolveColor(context, "iwellplTongu"), colorFrom, 300, 0);
            }
        } else if (buttonId == R.id.pink) {
            if (bibleDatabase.setMark(id, appHelper.getColorIndex("happearProsp"))) {
                appHelper.animateBackground(context, rowView, colorFrom, appHelper.resolveColor(context, "happearProsp"), 300, 0);
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.swjuMightes)), "SHORT", 3);
            } else {
                appHelper.animateBackground(context, rowView, appHelper.resolveColor(context, "happearProsp"), colorFrom, 300, 0);
            }
        } else if (buttonId == R.id.skyblue) {
            if (bibleDatabase.setMark(id, appHelper.getColorIndex("nkydfoHath"))) {
                appHelper.animateBackground(context, rowView, colorFrom, appHelper.resolveColor(context, "nkydfoHath"), 300, 0);
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.swjuMightes)), "SHORT", 3);
            } else {
                appHelper.animateBackground(context, rowView, appHelper.resolveColor(context, "nkydfoHath"), colorFrom, 300, 0);
            }
        } else if (buttonId == R.id.marineblue) {
            if (bibleDatabase.setMark(id, appHelper.getColorIndex("paltereKnfri"))) {
                appHelper.animateBackground(context, rowView, colorFrom, appHelper.resolveColor(context, "paltereKnfri"), 300, 0);
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.swjuMightes)), "SHORT", 3);
            } else {
                appHelper.animateBackground(context, rowView, appHelper.resolveColor(context, "paltereKnfri"), colorFrom, 300, 0);
            }
        } else if (buttonId == R.id.yellow) {
            if (bibleDatabase.setMark(id, appHelper.getColorIndex("bweucOatuy"))) {
                appHelper.animateBackground(context, rowView, colorFrom, appHelper.resolveColor(context, "bweucOatuy"), 300, 0);
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.swjuMightes)), "SHORT", 3);
            } else {
                appHelper.animateBackground(context, rowView, appHelper.resolveColor(context, "bweucOatuy"), colorFrom, 300, 0);
            }
        } else if (buttonId == R.id.orange) {
            if (bibleDatabase.setMark(id, appHelper.getColorIndex("hbecomDarke"))) {
                appHelper.animateBackground(context, rowView, colorFrom, appHelper.resolveColor(context, "hbecomDarke"), 300, 0);
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.swjuMightes)), "SHORT", 3);
            } else {
                appHelper.animateBackground(context, rowView, appHelper.resolveColor(context, "hbecomDarke"), colorFrom, 300, 0);
            }
        } else if (buttonId == R.id.violet) {
            if (bibleDatabase.setMark(id, appHelper.getColorIndex("wwithereProspe"))) {
                appHelper.animateBackground(context, rowView, colorFrom, appHelper.resolveColor(context, "wwithereProspe"), 300, 0);
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.swjuMightes)), "SHORT", 3);
            } else {
                appHelper.animateBackground(context, rowView, appHelper.resolveColor(context, "wwithereProspe"), colorFrom, 300, 0);
            }
        } else if (buttonId == R.id.green) {
            if (bibleDatabase.setMark(id, appHelper.getColorIndex("lmarriaBeside"))) {
                appHelper.animateBackground(context, rowView, colorFrom, appHelper.resolveColor(context, "lmarriaBeside"), 300, 0);
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.swjuMightes)), "SHORT", 3);
            } else {
                appHelper.animateBackground(context, rowView, appHelper.resolveColor(context, "lmarriaBeside"), colorFrom, 300, 0);
            }
        } else if (buttonId == R.id.brown) {
            if (bibleDatabase.setMark(id, appHelper.getColorIndex("yngrecSacrif"))) {
                appHelper.animateBackground(context, rowView, colorFrom, appHelper.resolveColor(context, "yngrecSacrif"), 300, 0);
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.swjuMightes)), "SHORT", 3);
            } else {
                appHelper.animateBackground(context, rowView, appHelper.resolveColor(context, "yngrecSacrif"), colorFrom, 300, 0);
            }
        } else if (buttonId == R.id.uotaxhJzaep) {
            // Favourite toggle: the boolean returned by toggleBis picks one of two toasts, and the
            // italic style of the row follows the bis column once the reload at the end of this
            // method redraws it.
            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Bottom menu", "Favorites");
            }
            if (bibleDatabase.toggleBis(id)) {
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.vsomewhBegun)), "SHORT", 1);
            } else {
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.bwyrcNimrod)), "SHORT", 1);
            }
        } else if (buttonId == R.id.mindustrTuwi) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Bottom menu", "Notes");
            }
            // The saved verse id is parsed to an int for the dialog, so it must be numeric;
            // setting notesChanged makes onDestroy release the dialog.
            VerseNoteDialog.INSTANCE.showNoteDialog(context, Integer.parseInt(id), 2);
            notesChanged = true;
        } else if (buttonId == R.id.wtemptiPerpetu) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Menu", "Copy");
            }
            // This copies only the plain verse text saved as ver_text, whereas the copy item of
            // the context menu copies the full "Other" share text with book and reference.
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                clipboard.setPrimaryClip(ClipData.newPlainText(getResources().getText(R.string.app_name), plain));
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.edespisDepar)), "SHORT", 0);
            }
        } else if (buttonId == R.id.fdziSpoiler) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Menu", "Share");
            }
            // Plain-text send intent wrapped in a chooser, so the user picks the target app;
            // subject and chooser title come from string resources.
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.zadvocaTkmcj));
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.sscribesTribe)));
        } else if (buttonId == R.id.hupwarWunzy) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Menu", "Share as img");
            }
            // bookId is the book id saved as ver_id_libro; getChapterCount turns it into the
            // chapter count shareAsImage expects, and a new background id is passed along.
            appHelper.shareAsImage(context, "Verse", bibleDatabase.getChapterCount(bookId), plain, book, verseNum, chapter, bookId, appHelper.nextBackgroundId(context));
        }
        // The tapped button is marked selected, then the loader restarts so every row redraws from
        // the stored mark and bis values.
        view.setSelected(true);
        LoaderManager.getInstance(host).restartLoader(112, null, this);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // info.position counts the header view added in onCreate, so list position 1 is cursor row
        // 0. Long-pressing the third verse gives position 3 and moves the cursor to row 2, which
        // the mark and share_as_img branches then read.
        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;
        cursor = adapter.getCursor();
        // Offset by one for the list header
        cursor.moveToPosition(position - 1);
        if (cursor.getCount() != 0) {
            if (cursor != null) {
                // Verse details are taken from the texts the row shows on screen, through the
                // holder stored in its tag, rather than from the cursor.
                LinearLayout rowView = (LinearLayout) info.targetView;
                VerseCursorAdapter.VerseViewHolder holder = (VerseCursorAdapter.VerseViewHolder) rowView.getTag();
                TextView number = holder.number;
                TextView verseTextView = holder.text;
                TextView commentTextView = holder.comment;
                TextView noteTextView = holder.note;
                TextView chapterTextView = holder.chapter;
                TextView title = holder.book;
                // info.id is the adapter's row id for this item, used as the verse id in every
                // database call below.
                final String id = String.valueOf(info.id);
                final String verseNum = String.valueOf(number.getText());
                // getView shows the chapter with a trailing colon, so it is stripped here, for
                // example "3:" becomes "3", before it is parsed with Integer.parseInt in the mark
                // and image branches.
                final String chapter = String.valueOf(chapterTextView.getText()).replace(":", "");

                final String plain = String.valueOf(verseTextView.getText());
                final String book = String.valueOf(title.getText());
                final String commentText = String.valueOf(commentTextView.getText());

                String noteText = String.valueOf(noteTextView.getText());

                // One share text per target style: "FB" for the share dialog, "Other" for the
                // chooser and for copying, and "WA" for the direct send.
                String shareTextFB = appHelper.buildShareText(context, "FB", book, chapter, verseNum, plain);
                String shareTextAll = appHelper.buildShareText(context, "Other", book, chapter, verseNum, plain);
                String shareTextWA = appHelper.buildShareText(context, "WA", book, chapter, verseNum, plain);

                int itemId = item.getItemId();
                // Favourite toggle as in the colour sheet: the toast depends on toggleBis's
                // result, and the restart redraws the row's italic style.
                if (itemId == R.id.fav) {
                    if (bibleDatabase.toggleBis(id)) {
                        appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.vsomewhBegun)), "SHORT", 1);
                    } else {
                        appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.bwyrcNimrod)), "SHORT", 1);
                    }
                    LoaderManager.getInstance(host).restartLoader(112, null, this);
                    return true;
                } else if (itemId == R.id.whats) {
                    // Runs only when isWhatsAppInstalled returns true. setPackage sends the text
                    // straight to that one package without a chooser, and
                    // ActivityNotFoundException is swallowed, so a failed launch just does
                    // nothing. The item counts as handled either way.
                    if (appHelper.isWhatsAppInstalled(context)) {
                        try {
                            if (analytics != null) {
                                analytics.logEvent(context, "Chapter", "Menu", "Whatsapp");
                            }

                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setPackage("com.whatsapp");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareTextWA);
                            sendIntent.setType("text/plain");
                            startActivity(sendIntent);
                        } catch (ActivityNotFoundException ignored) {
                        }
                    }
                    return true;
                } else if (itemId == R.id.face) {
                    if (analytics != null) {
                        analytics.logEvent(context, "Chapter", "Menu", "Facebook");
                    }
                    // The quote carries the FB-style verse text and the content URL is the store
                    // page for this app's own package name; the share library's ShareDialog then
                    // shows it.
                    ShareLinkContent content = new ShareLinkContent.Builder()
                            .setQuote(shareTextFB)
                            .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + this.getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + this.getPackageName()))
                            .build();
                    new ShareDialog(this).show(content);
                    return true;
                } else if (itemId == R.id.share) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.zadvocaTkmcj));
                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareTextAll);
                    sendIntent.setType("text/plain");
                    startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.sscribesTribe)));
                    return true;
                } else if (itemId == R.id.note) {
                    VerseNoteDialog.INSTANCE.showNoteDialog(context, Integer.parseInt(id), 2);
                    notesChanged = true;
                    return true;
                } else if (itemId == R.id.copy) {
                    // Copies the full "Other" share text, book and reference included, unlike the
                    // sheet's copy button, which copies the verse text alone.
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        clipboard.setPrimaryClip(ClipData.newPlainText(getResources().getText(R.string.app_name), shareTextAll));
                        appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.edespisDepar)), "SHORT", 0);
                    }
                    return true;
                } else if (itemId == R.id.copycom) {
                    // Copies the commentary only when the row shows one; with an empty commentary
                    // nothing is copied, but the item is still consumed.
                    if (!commentText.equals("")) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        if (clipboard != null) {
                            clipboard.setPrimaryClip(ClipData.newPlainText(getResources().getText(R.string.app_name), commentText));
                            appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.edespisDepar)), "SHORT", 0);
                        }
                    }
                    return true;
                } else if (itemId == 7777) {
                    // 7777 is the item onCreateContextMenu adds when a row shows a note; it copies
                    // the note exactly as displayed, including the quotes getView puts around it.
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        clipboard.setPrimaryClip(ClipData.newPlainText(getResources().getText(R.string.app_name), noteText));
                        appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.edespisDepar)), "SHORT", 0);
                    }
                    return true;
                } else if (itemId == R.id.mark) {
                    // The prior colour comes from the row's ColorDrawable background, which
                    // getView always sets. A mark value of "0" opens the colour sheet with this
                    // verse's details. Any other value clears the mark with setMark(id, 0) and
                    // fades the row back to defaultColor.
                    int colorFrom = ((ColorDrawable) rowView.getBackground()).getColor();
                    String mark = cursor.getString(cursor.getColumnIndexOrThrow("mark"));
                    int bookId = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("libro")));
                    if (mark.equals("0")) {
                        showBottomSheet(id, position, colorFrom, verseNum, plain, book, Integer.parseInt(chapter), bookId);
                    } else {
                        bibleDatabase.setMark(id, 0);
                        appHelper.animateBackground(context, rowView, colorFrom, defaultColor, 300, 0);
                        appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.enatioSorrow)), "SHORT", 3);
                    }
                    // This restart runs even when only the colour sheet was opened;
                    // nzmxgsPass restarts the loader again once a colour is chosen.
                    LoaderManager.getInstance(host).restartLoader(112, null, this);
                    return true;
                } else if (itemId == R.id.share_as_img) {
                    if (analytics != null) {
                        analytics.logEvent(context, "Chapter", "Menu", "Share with img");
                    }
                    // The libro column holds the book number, read from the cursor row positioned
                    // above, because the row's views carry only the book name.
                    int bookId = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("libro")));
                    appHelper.shareAsImage(context, "Verse", bibleDatabase.getChapterCount(bookId), plain, book, verseNum, Integer.parseInt(chapter), bookId, appHelper.nextBackgroundId(context));
                    return true;
                }
            }
        }
        // Unhandled items, and the case where the cursor has no rows, fall through to the default
        // handling.
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set content view
        setContentView(R.layout.iniqu_canno);

        // Initialize host
        this.host = this;

        // Setup the window
        appHelper.setupWindow(context, getWindow());

        // Initialize the action bar
        androidx.appcompat.app.ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDisplayShowHomeEnabled(true);
            supportActionBar.setDisplayShowTitleEnabled(false);

            // Inflate custom action bar view
            // The custom view is inflated without a parent because the action bar attaches it;
            // titleView is taken from this view.
            @SuppressLint("InflateParams") View homeView = LayoutInflater.from(this).inflate(R.layout.forbid_jcpkr, null);
            titleView = homeView.findViewById(R.id.gfriendsFirstb);

            supportActionBar.setCustomView(homeView);
            supportActionBar.setDisplayShowCustomEnabled(true);
        }

        // Set global variable
        AppState.selectedTab = 0;

        // Send analytics screen view
        if (analytics != null) {
            analytics.logScreen(this, "Notes");
        }

        // Initialize UI elements
        titleView.setText(getResources().getString(R.string.bseethiGrape));

        // Load preferences
        fontSize = prefs.getInt("fontSize", Integer.parseInt(context.getString(R.string.hdaggerWorse)));
        AppState.textKey = prefs.getString("gmevobNazaret", "DEFAULT");

        // Initialize loader
        LoaderManager.getInstance(this).initLoader(112, null, this).forceLoad();

        // Define default color
        defaultColor = getResources().getColor(R.color.puswardEffecte);

        // Get reference to the root layout
        rootView = findViewById(android.R.id.content);

        // Get extras if available
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The "Ver" extra is read only at creation; onNewIntent does not read it again.
            initialVerse = extras.getInt("Ver");
        }

        // Initialize the list
        listView = findViewById(R.id.uinfirBefor);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Create loading layout and add progress bar
        loadingLayout = new RelativeLayout(this);
        loadingLayout.setBackgroundColor(getResources().getColor(R.color.puswardEffecte));

        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressBar.setIndeterminate(true);

        // Set progress bar as the empty view for the ListView
        listView.setEmptyView(progressBar);

        // Add progress bar to the center of the loading layout
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingLayout.addView(progressBar, params);

        // Add loading layout to the root layout
        rootView.addView(loadingLayout);

        // Add header view to the ListView
        TextView headerTextView = new TextView(this);
        headerTextView.setText(getResources().getString(R.string.bseethiGrape));
        headerTextView.setTextSize(34);
        headerTextView.setTextColor(getResources().getColor(R.color.zishmaIeyts));
        headerTextView.setPadding(appHelper.dpToPx(context, 15), appHelper.dpToPx(context, 15), 0, appHelper.dpToPx(context, 15));
        headerTextView.setGravity(Gravity.START);

        // Set layout parameters
        AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) headerTextView.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            layoutParams = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }

        // Apply layout parameters to the headerTextView
        headerTextView.setLayoutParams(layoutParams);
        listView.addHeaderView(headerTextView, null, false);

        // Create and set adapter
        adapter = new VerseCursorAdapter(this, R.layout.stead_circu, null, fromColumns, toViewIds, 2, 2) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Get the cursor from the adapter
                cursor = getCursor();

                // Get the view from super class
                View view = super.getView(position, convertView, parent);
                currentHolder = (VerseCursorAdapter.VerseViewHolder) view.getTag();

                // Get views from the current holder
                TextView verseTextView = currentHolder.text;
                TextView number = currentHolder.number;
                TextView chapterTextView = currentHolder.chapter;
                TextView title = currentHolder.book;
                TextView commentTextView = currentHolder.comment;
                TextView noteTextView = currentHolder.note;
                ImageView dotView = currentHolder.menuButton;
                ImageView shareButton = currentHolder.facebookButton;

                // Get the text of the chapterTextView and number TextViews
                final String chapter = chapterTextView.getText().toString();
                final String verseNum = number.getText().toString();
                final String plain = appHelper.decrypt(verseTextView.getText().toString(), AppState.textKey);

                String mark = cursor.getString(cursor.getColumnIndexOrThrow("mark"));
                String bis = cursor.getString(cursor.getColumnIndexOrThrow("bis"));
                final int chapterNumber = Integer.parseInt(chapter);
                final int verseNumber = Integer.parseInt(verseNum);
                // libro holds the book number, which is mapped to bookNumber for the commentary and
                // note lookups and to the book name shown in the row.
                final int bookId = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("libro")));
                final int bookNumber = bibleDatabase.getBookNumberById(bookId);
                final String bookName = bibleDatabase.getBookNameById(bookId);

                // Set data to views
                verseTextView.setText(Html.fromHtml(plain));
                title.setText(bookName);
                // The chapter is displayed with a colon, like "3:", which onContextItemSelected
                // strips again before parsing.
                chapterTextView.setText(String.format("%s:", chapter));

                // Set background color and other properties based on conditions
                if (!mark.equals("0")) {
                    view.setBackgroundColor(appHelper.resolveColor(context, appHelper.getColorKey(Integer.parseInt(mark))));
                    if (prefs.getInt("modType", 1) == 2) {
                        shareButton.setColorFilter(context.getResources().getColor(R.color.dfleddesDtyk));
                        dotView.setColorFilter(context.getResources().getColor(R.color.lircCleanse));
                        chapterTextView.setTextColor(context.getResources().getColor(R.color.lircCleanse));
                        number.setTextColor(context.getResources().getColor(R.color.lircCleanse));
                        title.setTextColor(context.getResources().getColor(R.color.lircCleanse));
                    }
                } else {
                    view.setBackgroundColor(defaultColor);
                    shareButton.setColorFilter(context.getResources().getColor(R.color.manguisKohat));
                    dotView.setColorFilter(context.getResources().getColor(R.color.zishmaIeyts));
                    chapterTextView.setTextColor(context.getResources().getColor(R.color.dfleddesDtyk));
                    number.setTextColor(context.getResources().getColor(R.color.dfleddesDtyk));
                    title.setTextColor(context.getResources().getColor(R.color.dfleddesDtyk));
                }
                // The typeface is set on both paths because recycled rows would otherwise keep an
                // earlier row's italic style.
                verseTextView.setTypeface(null, bis.equals("1") ? Typeface.ITALIC : Typeface.NORMAL);

                // Set commentary text
                if (getResources().getString(R.string.pjesurunWalke).equals("1")) {
                    String commentary = bibleDatabase.getCommentary(bookNumber, chapterNumber, verseNumber);
                    if (commentary != null) {
                        commentTextView.setVisibility(View.VISIBLE);
                        commentTextView.setText(Html.fromHtml(commentary));
                    } else {
                        commentTextView.setVisibility(View.GONE);
                        commentTextView.setText("");
                    }
                } else {
                    commentTextView.setVisibility(View.GONE);
                    commentTextView.setText("");
                }

                // Set note text
                if (getResources().getString(R.string.zqjysiOurselv).equals("1")) {
                    // Only the part before the first "|" is shown, wrapped in quotes; for example
                    // "abc|def" is displayed as "abc" with its quote marks.
                    String note = bibleDatabase.getNote(bookNumber, chapterNumber, verseNumber);
                    if (note != null) {
                        noteTextView.setVisibility(View.VISIBLE);
                        String noteText = note.split("\\|")[0];
                        noteTextView.setText(String.format("\"%s\"", noteText));
                    } else {
                        noteTextView.setVisibility(View.GONE);
                    }
                } else {
                    noteTextView.setVisibility(View.GONE);
                }

                // Set click listeners
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A tap on a row opens the reader at this verse, passing the book
                        // name, chapter, book id, verse number and chapter count.
                        appHelper.openReader(context, bookName, chapterNumber, bookId, verseNumber, bibleDatabase.getChapterCount(bookId), 0, "Note");
                    }
                });
                // The row's dot button opens a context menu, the same one a long press on the row
                // brings up.
                dotView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        openContextMenu(v);
                    }
                });

                // Share button click listener
                shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The share button always uses the FB text style and opens the share
                        // dialog with the app's store link as content.
                        String shareText = appHelper.buildShareText(context, "FB", bookName, chapter, verseNum, plain);

                        // Log analytics event
                        analytics.logEvent(context, "Verse", "Menu", "Facebook");

                        ShareLinkContent content = new ShareLinkContent.Builder()
                                .setQuote(shareText)
                                .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName()))
                                .build();
                        new ShareDialog(ElijahWounded.this).show(content);
                    }
                });

                return view;
            }
        };
        listView.setAdapter(adapter);
        // Registering the list makes long presses on rows open the menu built in
        // onCreateContextMenu.
        registerForContextMenu(listView);

        // Set the item click listener for the ListView
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With single choice mode set above, a tap only marks the row selected; it does
                // not reload or open anything.
                view.setSelected(true);
            }
        });

        // Scroll to the initial verse if provided
        if (initialVerse != 0) {
            // Posted so the selection runs after the list is laid out. setSelection counts the
            // header, so a value of 1 lands on the first verse row.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.setSelection(initialVerse);
                }
            });
        }
    }

    // Method to create the context menu
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Inflate the menu from the XML resource
        // The menu is rebuilt for every row, so titles and visibility below always reflect the row
        // that was pressed.
        getMenuInflater().inflate(R.menu.faith_sisters, menu);

        // Retrieve menu items
        MenuItem favItem = menu.findItem(R.id.fav);
        MenuItem mark = menu.findItem(R.id.mark);
        MenuItem whats = menu.findItem(R.id.whats);
        MenuItem note = menu.findItem(R.id.note);
        MenuItem copyCom = menu.findItem(R.id.copycom);
        MenuItem listen = menu.findItem(R.id.listen);

        // Retrieve the view and holder from the menuInfo
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        LinearLayout rowView = (LinearLayout) info.targetView;
        VerseCursorAdapter.VerseViewHolder holder = (VerseCursorAdapter.VerseViewHolder) rowView.getTag();
        TextView commentTextView = holder.comment;
        TextView noteTextView = holder.note;
        final String id = String.valueOf(info.id);
        final String commentText = String.valueOf(commentTextView.getText()); // Commentary
        final String noteText = String.valueOf(noteTextView.getText()); // Note

        // Initially hide certain menu items
        listen.setVisible(false);

        // Conditions for controlling visibility of menu items
        if (getResources().getString(R.string.pjesurunWalke).equals("0")) {
            // copycom is hidden when commentary is switched off, or when the row's commentary text
            // is empty or equals the edespisDepar text.
            copyCom.setVisible(false);
        }

        if (commentText.equals("") || commentText.contentEquals(context.getResources().getText(R.string.edespisDepar))) {
            copyCom.setVisible(false);
        }

        // The note item is hidden when notes are switched off. When the row shows a note, the item
        // gets another title and item 7777 is added at order 9 to copy that note.
        if (getResources().getString(R.string.zqjysiOurselv).equals("0")) {
            note.setVisible(false);
        } else if (!noteText.equals("")) {
            note.setTitle(getResources().getText(R.string.uoqdfcNkef));
            menu.add(0, 7777, 9, context.getResources().getText(R.string.hmurmurOursel));
        }

        whats.setVisible(appHelper.isWhatsAppInstalled(context));

        // The favourite item's title switches when the verse is already flagged in the bis column.
        if (bibleDatabase.isBisMarked(id)) {
            favItem.setTitle(getResources().getText(R.string.searsHcsae));
        }

        // Set the title for mark menu item based on background color
        if (((ColorDrawable) rowView.getBackground()).getColor() == defaultColor) {
            mark.setTitle(getResources().getText(R.string.owaitingEnter));
        } else {
            mark.setTitle(getResources().getText(R.string.abearestJointh));
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuCompat.setGroupDividerEnabled(menu, true);

        // Group dividers are enabled before inflation. The store and video items show only when
        // isFeatureEnabled returns true for "str" and "vid", and the notes item is always hidden.
        getMenuInflater().inflate(R.menu.taken_entered, menu);
        // Get references to menu items
        MenuItem itemNotes = menu.findItem(R.id.menu_notes);
        MenuItem itemStore = menu.findItem(R.id.menu_store);
        MenuItem itemVideo = menu.findItem(R.id.menu_video);
        if (!appHelper.isFeatureEnabled(context, "str")) {
            itemStore.setVisible(false);
        }
        if (!appHelper.isFeatureEnabled(context, "vid")) {
            itemVideo.setVisible(false);
        }
        itemNotes.setVisible(false);

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the pending toast first so it cannot run against a destroyed activity.
        if (handler != null && pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
        }
        if (adapter != null) {
            // The adapter drops its cursor before the field cursor is closed and the list loses
            // its adapter, so nothing can draw from a closed cursor.
            adapter.swapCursor(null);
        }
        if (cursor != null) {
            cursor.close();
        }
        if (listView != null) {
            listView.setAdapter(null);
        }
        if (currentHolder != null) {
            currentHolder = null;
        }
        // The note dialog is released only if one was opened here; the sheet is closed as in
        // onPause.
        if (notesChanged) {
            VerseNoteDialog.INSTANCE.release();
        }
        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the new intent instead of the one that
        // started the activity.
        setIntent(intent);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // A nonzero status in the "tuzzahQcdne" extra reloads the list and schedules a long
            // toast 300 ms later. A status of 1 shows adeepnesMigdo, and any other nonzero value
            // shows oslideRtopi.
            int status = extras.getInt("tuzzahQcdne");
            if (status != 0) {
                LoaderManager.getInstance(host).restartLoader(112, null, this);
                final int messageId = status == 1 ? R.string.adeepnesMigdo : R.string.oslideRtopi;
                pendingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(messageId)), "LONG", 0);
                    }
                };
                handler.postDelayed(pendingRunnable, 300);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent myIntent = null;
        // Handle item selection
        int id = item.getItemId();

        // Most branches only choose myIntent and fall through to the single startActivity at the
        // end; store, video and an unset ads configuration return early instead.
        if (id == R.id.menu_fav) {
            if (analytics != null) {
                analytics.logEvent(context, "Note menu", "Click", "Favorites");
            }
            myIntent = new Intent(this, FavoritesActivity.class);
        } else if (id == R.id.menu_high) {
            if (analytics != null) {
                analytics.logEvent(context, "Note menu", "Click", "Marked");
            }
            myIntent = new Intent(this, ManasAmong.class);
        } else if (id == R.id.menu_feedback) {
            if (analytics != null) {
                analytics.logEvent(context, "Note menu", "Click", "Feedback");
            }
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.ednmkoJebusit)});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.ncontinRiova) + ": " + getPackageName());
            emailIntent.setType("message/rfc822");
            myIntent = Intent.createChooser(emailIntent, getResources().getString(R.string.zmournetHold));
        } else if (id == R.id.menu_settings) {
            if (analytics != null) {
                analytics.logEvent(context, "Note menu", "Click", "Settings");
            }
            myIntent = new Intent(this, WorkerStatut.class);
        } else if (id == R.id.menu_store) {
            if (analytics != null) {
                analytics.logEvent(context, "Note menu", "Click", "Store");
            }
            appHelper.openStore(context, "str");
            return true;
        } else if (id == R.id.menu_video) {
            if (analytics != null) {
                analytics.logEvent(context, "Note menu", "Click", "Video");
            }
            appHelper.openStore(context, "vid");
            return true;
        } else if (id == R.id.menu_ads) {
            if (analytics != null) {
                analytics.logEvent(context, "Note menu", "Click", "Remove ads");
            }
            // The remove-ads screen opens only when both string resources are non-empty; otherwise
            // the click is consumed and nothing happens.
            if (!context.getResources().getString(R.string.obrokeAuthor).equals("") && !context.getResources().getString(R.string.hthirstyZoaid).equals("")) {
                myIntent = new Intent(this, SubscriptionActivity.class);
            } else {
                return true;
            }
        } else if (id == R.id.menu_home) {
            if (analytics != null) {
                analytics.logEvent(context, "Note menu", "Click", "Home");
            }
            myIntent = new Intent(this, BabylonDesolat.class);
        } else if (id == android.R.id.home) {
            onBackPressed();
            return super.onOptionsItemSelected(item);
        } else {
            return super.onOptionsItemSelected(item);
        }

        startActivity(myIntent);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels the delayed toast, so a toast scheduled less than 300 ms before a pause is
        // dropped; the sheet is closed as well.
        if (handler != null && pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
        }
        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Font scale
        String fontScaleStr = "1." + fontSize + "f";
        appHelper.applyFontScale(this, this.getResources().getConfiguration(), Float.parseFloat(fontScaleStr));

        // Set ExtraData to empty
        SharedPreferences.Editor editor = prefs.edit();
        // ExtraData is reset to an empty string every time this screen resumes.
        editor.putString("ExtraData", "");
        editor.apply();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void showBottomSheet(final String id, final int position, final int colorFrom, final String verseNum, final String plain, final String book, final int chapterNumber, final int bookId) {
        // Runs on the UI thread because it builds and shows a dialog. It first saves the verse's
        // details under the exact keys nzmxgsPass reads back, so both methods must keep
        // those key names in step. The layout depends on the SDK level, and the sheet is shown
        // only while host is not finishing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Set bottomsheet preferences
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("ver_id_color", id);
                editor.putInt("ver_position_color", position);
                editor.putInt("ver_prior_color", colorFrom);
                editor.putInt("ver_capitulo", chapterNumber);
                editor.putInt("ver_id_libro", bookId);
                editor.putString("qgatherHonorber", verseNum);
                editor.putString("ver_text", plain);
                editor.putString("ver_nombre_libro", book);
                editor.apply();

                // Initiate the bottomsheet
                @SuppressLint("InflateParams") View view;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    view = getLayoutInflater().inflate(R.layout.servan_childre, null);
                } else {
                    view = getLayoutInflater().inflate(R.layout.shalt_jealo, null);
                }

                bottomSheet = new BottomSheetDialog(ElijahWounded.this);
                bottomSheet.setContentView(view);
                if (host != null && !host.isFinishing()) {
                    bottomSheet.show();
                }
            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Initialize URI & the cursor loader
        // The id and args are ignored; the loader queries every column and row at ContentUriHolder's
        // content URI, with no selection or sort order.
        return new CursorLoader(context, ContentUriHolder.getInstance().contentUri, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The overlay is hidden as soon as any result arrives, even a null or closed cursor.
        loadingLayout.setVisibility(View.INVISIBLE);

        // Check if the cursor is valid and not closed
        if (data != null && !data.isClosed()) {
            // swapCursor leaves the previous cursor open; the loader owns the cursors it delivers
            // and closes the old one itself.
            adapter.swapCursor(data); // Swap cursor with the new one

            // Check if the new dataset is empty
            if (data.getCount() == 0) {
                // An empty result still replaces the adapter's cursor, leaving no rows, and a long
                // toast tells the user.
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.bforeorWvfzc)), "LONG", 0);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (adapter != null) {
            // When the loader is reset, the adapter is detached from its cursor and that cursor is
            // closed here, so the list holds no reference to it.
            Cursor oldCursor = adapter.swapCursor(null);
            if (oldCursor != null) {
                oldCursor.close(); // Close the old cursor to release resources
            }
        }
    }
}
