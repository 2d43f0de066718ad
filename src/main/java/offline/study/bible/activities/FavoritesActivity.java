/*
 * Shows the user's favorite verses in a list that a CursorLoader fills from the favorites content
 * URI. The list has a header row, a loading overlay, and per-row actions for color marks,
 * favorites, notes, copying and sharing. onCreate builds the views and a VerseCursorAdapter
 * subclass whose getView decrypts and decorates each row, then starts loader 112; onLoadFinished
 * hands the resulting cursor to the adapter. Row actions come either from the context menu
 * (onCreateContextMenu builds it, onContextItemSelected runs it) or from a bottom sheet:
 * saveVerseAndShowSheet writes the chosen verse to SharedPreferences and shows the sheet, and
 * nzmxgsPass reads those same keys back when a sheet button is tapped. Most actions that change
 * stored data restart loader 112 so the list is requeried.
 */
package offline.study.bible.activities;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import adapters.VerseCursorAdapter;
import app.verse.notes.VerseNoteDialog;

import offline.study.bible.AppState;
import offline.study.bible.BaseActivity;
import offline.study.bible.BabylonDesolat;
import offline.study.bible.R;
import offline.study.bible.everwckji.ContentUriHolder;
import offline.study.bible.everwckji.WorkerStatut;
import offline.study.bible.imaginoracle.ElijahWounded;
import offline.study.bible.imaginoracle.ManasAmong;

/**
 * Acts as its own loader callback, and every initLoader and restartLoader call in the class uses
 * id 112, so they all address the same loader.
 */
public class FavoritesActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Set by saveVerseAndShowSheet; nzmxgsPass, onPause and onDestroy dismiss it and set it back
     * to null.
     */
    private BottomSheetDialog bottomSheet;
    /**
     * Created in onCreate with no cursor; onLoadFinished and onLoaderReset swap its cursor in and
     * out.
     */
    private VerseCursorAdapter adapter;
    /**
     * Reassigned from adapter.getCursor() in both getView and onContextItemSelected, so it holds
     * whichever cursor the adapter last had; onDestroy closes it.
     */
    private Cursor cursor;

    private ViewGroup rootView;

    private ListView listView;
    /**
     * Holder of the most recently bound row, overwritten on each getView call and cleared in
     * onDestroy.
     */
    private VerseCursorAdapter.VerseViewHolder currentHolder;

    private TextView titleView;

    private RelativeLayout loadingLayout;

    /**
     * Same object as this, set in onCreate; inner classes use it to reach the LoaderManager, and
     * saveVerseAndShowSheet checks isFinishing on it before showing the sheet.
     */
    private AppCompatActivity host;

    /**
     * Read once in onCreate from prefs and turned into a font scale in onResume.
     */
    private int fontSize;
    /**
     * Background of an unmarked row. getView paints unmarked rows with it, and onCreateContextMenu
     * compares a row's current background against it to choose the mark item's title.
     */
    private int defaultColor;
    /**
     * List position to scroll to after layout, taken from the Ver extra; 0 means no scroll. It is
     * a ListView position, so position 0 is the header row.
     */
    private int initialVerse;
    /**
     * Set when the note dialog is opened from here, so onDestroy releases VerseNoteDialog only in
     * that case.
     */
    private boolean notesChanged;

    /**
     * Cursor columns bound by the adapter, paired by index with toViewIds: the first column fills
     * the first view id, and so on. Both arrays must keep the same length and order.
     */
    String[] fromColumns = {"texto", "numero", "capitulo"};
    int[] toViewIds = {R.id.ksowestLooked, R.id.qgatherHonor, R.id.kpartiSpirit};


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The id and args are ignored. The loader queries favoritesUri with no projection,
        // selection or sort order, so every column comes back, including mark and libro, which
        // getView and the context menu read by name.
        Uri contentUri = ContentUriHolder.getInstance().favoritesUri;
        return new CursorLoader(context, contentUri, null, null, null, null);
    }

    // Invoked from the bottom sheet layouts' onClick attribute
    public void nzmxgsPass(View v) {

        // The sheet is closed first, so a tap on any of its buttons closes it no matter which
        // branch runs below.
        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }

        // These are the keys saveVerseAndShowSheet writes. Defaults apply only when a key was
        // never written; for example, a missing ver_prior_color falls back to defaultColor, so the
        // animation starts from the unmarked color.
        String verseId = prefs.getString("ver_id_color", "1");
        String verseNum = prefs.getString("qgatherHonorber", "1");
        String verseText = prefs.getString("ver_text", "");
        String bookName = prefs.getString("ver_nombre_libro", "");
        int rowPos = prefs.getInt("ver_position_color", 0);
        int priorColor = prefs.getInt("ver_prior_color", defaultColor);
        int chapterNum = prefs.getInt("ver_capitulo", 0);
        int bookId = prefs.getInt("ver_id_libro", 0);

        String colorName;
        // rowPos is the list position saved when the sheet opened. It counts the header row, and it
        // is used to find the row view to animate.
        View rowView = appHelper.getViewByPosition(rowPos, listView);

        // Only the plain-text share branch below uses this text; it is built from the saved book,
        // chapter, verse number and verse text.
        String extraText = appHelper.buildShareText(context, "Other", bookName, String.valueOf(chapterNum), verseNum, verseText);

        if (v.getId() == R.id.gray) {
            // colorName is assigned inside the call so that getColorIndex and resolveColor get the
            // same name. If setMark returns true, the row animates from its prior color to the new
            // one; otherwise it animates back to the prior color.
            if (bibleDatabase.setMark(verseId, appHelper.getColorIndex(colorName = "zadversaHattush"))){
                appHelper.animateBackground(context, rowView, priorColor, appHelper.resolveColor(context, colorName), 300, 0);
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.swjuMightes)), "SHORT", 3);
            } else {
                appHelper.animateBackground(context, rowView, appHelper.resolveColor(context, colorName), priorColor, 300, 0);
            }
        } else if (v.getId() == R.id.blue) {
            if (bibleDatabase.setMark(verseId, appHelper.getColorIndex(colorName = "iwellplTongu"))){
                appHelper.animateBackground(context, rowView, priorColor, appHelper.resolveColor(context, colorName), 300, 0);
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.swjuMightes)), "SHORT", 3);
            } else {
                appHelper.animateBackground(context, rowView, appHelper.resolveColor(context, colorName), priorColor, 300, 0);
            }
        } else if (v.getId() == R.id.pink) {
            if (bibleDatabase.setMark(verseId, appHelper.getColorIndex(colorName = "happearProsp"))){
                appHelper.animateBackground(context, rowView, priorColor, appHelper.resolveColor(context, colorName), 300, 0);
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.swjuMightes)), "SHORT", 3);
            } else {
                appHelper.animateBackground(context, rowView, appHelper.resolveColor(context, colorName), priorColor, 300, 0);
            }
        } else if (v.getId() == R.id.skyblue) {
            if (bibleDatabase.setMark(verseId, appHelper.getColorIndex(colorName = "nkydfoHath"))){
                appHelper.animateBackground(context, rowView, priorColor, appHelper.resolveColor(context, colorName), 300, 0);
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.swjuMightes)), "SHORT", 3);
            } else {
                appHelper.animateBackground(context, rowView, appHelper.resolveColor(context, colorName), priorColor, 300, 0);
            }
        } else if (v.getId() == R.id.marineblue) {
            if (bibleDatabase.setMark(verseId, appHelper.getColorIndex(colorName = "paltereKnfri"))){
                appHelper.animateBackground(context, rowView, priorColor, appHelper.resolveColor(context, colorName), 300, 0);
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.swjuMightes)), "SHORT", 3);
            } else {
                appHelper.animateBackground(context, rowView, appHelper.resolveColor(context, colorName), priorColor, 300, 0);
            }
        } else if (v.getId() == R.id.yellow) {
            if (bibleDatabase.setMark(verseId, appHelper.getColorIndex(colorName = "bweucOatuy"))){
                appHelper.animateBackground(context, rowView, priorColor, appHelper.resolveColor(context, colorName), 300, 0);
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.swjuMightes)), "SHORT", 3);
            } else {
                appHelper.animateBackground(context, rowView, appHelper.resolveColor(context, colorName), priorColor, 300, 0);
            }
        } else if (v.getId() == R.id.orange) {
            if (bibleDatabase.setMark(verseId, appHelper.getColorIndex(colorName = "hbecomDarke"))){
                appHelper.animateBackground(context, rowView, priorColor, appHelper.resolveColor(context, colorName), 300, 0);
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.swjuMightes)), "SHORT", 3);
            } else {
                appHelper.animateBackground(context, rowView, appHelper.resolveColor(context, colorName), priorColor, 300, 0);
            }
        } else if (v.getId() == R.id.violet) {
            if (bibleDatabase.setMark(verseId, appHelper.getColorIndex(colorName = "wwithereProspe"))){
                appHelper.animateBackground(context, rowView, priorColor, appHelper.resolveColor(context, colorName), 300, 0);
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.swjuMightes)), "SHORT", 3);
            } else {
                appHelper.animateBackground(context, rowView, appHelper.resolveColor(context, colorName), priorColor, 300, 0);
            }
        } else if (v.getId() == R.id.green) {
            if (bibleDatabase.setMark(verseId, appHelper.getColorIndex(colorName = "lmarriaBeside"))){
                appHelper.animateBackground(context, rowView, priorColor, appHelper.resolveColor(context, colorName), 300, 0);
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.swjuMightes)), "SHORT", 3);
            } else {
                appHelper.animateBackground(context, rowView, appHelper.resolveColor(context, colorName), priorColor, 300, 0);
            }
        } else if (v.getId() == R.id.brown) {
            if (bibleDatabase.setMark(verseId, appHelper.getColorIndex(colorName = "yngrecSacrif"))){
                appHelper.animateBackground(context, rowView, priorColor, appHelper.resolveColor(context, colorName), 300, 0);
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.swjuMightes)), "SHORT", 3);
            } else {
                appHelper.animateBackground(context, rowView, appHelper.resolveColor(context, colorName), priorColor, 300, 0);
            }
        } else if (v.getId() == R.id.uotaxhJzaep) {
            if (analytics != null) analytics.logEvent(context, "Chapter", "Bottom menu", "Favorites");
            if (bibleDatabase.toggleBis(verseId)) {
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.vsomewhBegun)), "SHORT", 1);
            } else {
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.bwyrcNimrod)), "SHORT", 1);
            }
        } else if (v.getId() == R.id.mindustrTuwi) {
            if (analytics != null) analytics.logEvent(context, "Chapter", "Bottom menu", "Notes");
            // verseId must be a decimal integer string, or parseInt throws. notesChanged is set as
            // soon as the dialog opens, whether or not a note is saved.
            VerseNoteDialog.INSTANCE.showNoteDialog(context, Integer.parseInt(verseId), 1);
            notesChanged = true;
        } else if (v.getId() == R.id.wtemptiPerpetu) {
            if (analytics != null) analytics.logEvent(context, "Chapter", "Menu", "Copy");
            ClipboardManager clipboard;
            // Copies the saved verse text by itself, unlike the context-menu copy, which copies
            // the built share text.
            clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), verseText);
                clipboard.setPrimaryClip(clip);
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.edespisDepar)), "SHORT", 0);
            }
        } else if (v.getId() == R.id.fdziSpoiler) {
            if (analytics != null) analytics.logEvent(context, "Chapter", "Menu", "Share");
            // Sends plain text through the system chooser, with the subject and the chooser title
            // taken from string resources.
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.zadvocaTkmcj));
            sendIntent.putExtra(Intent.EXTRA_TEXT, extraText);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.sscribesTribe)));
        } else if (v.getId() == R.id.hupwarWunzy) {
            if (analytics != null) analytics.logEvent(context, "Chapter", "Menu", "Share as img");
            // The chapter count for the saved book is looked up here and passed with the verse
            // details and the next background id to build the image.
            int chapterCount = bibleDatabase.getChapterCount(bookId);
            appHelper.shareAsImage(context, "Verse", chapterCount, verseText, bookName, verseNum, chapterNum, bookId, appHelper.nextBackgroundId(context));
        }

        // After any branch the tapped view is marked selected and loader 112 is restarted, so
        // color or favorite changes made above show up in the list.
        v.setSelected(true);

        LoaderManager.getInstance(host).restartLoader(112, null, this);
    }


    @Override
    public void onBackPressed() {
        // Only defers to the base class; the up button in onOptionsItemSelected also ends up here.
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        // info.position counts the header view added in onCreate, so the cursor row is one less;
        // for example, position 3 moves the cursor to row 2.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;
        cursor = adapter.getCursor();
        cursor.moveToPosition(position - 1);
        if (cursor.getCount() != 0 && cursor != null) {
            // Rows are LinearLayouts tagged with a VerseViewHolder by the adapter. Labels are read
            // from the bound views rather than the cursor, so they hold the text getView set, such
            // as the book name and the chapter with its trailing colon.
            LinearLayout row = (LinearLayout) info.targetView;
            VerseCursorAdapter.VerseViewHolder holder = (VerseCursorAdapter.VerseViewHolder) row.getTag();
            TextView numberLabel = holder.number;
            TextView verseLabel = holder.text;
            TextView commentLabel = holder.comment;
            TextView noteLabel = holder.note;
            TextView chapterLabel = holder.chapter;
            TextView bookName = holder.book;
            String verseId = String.valueOf(info.id); //id in database table
            String verseNum = String.valueOf(numberLabel.getText());
            // getView appends a colon to the chapter label, so it is stripped here; a label of 12:
            // gives 12, which later branches parse as an int.
            String vChapterNum = String.valueOf(chapterLabel.getText()).replace(":", "");
            String verseText = String.valueOf(verseLabel.getText());
            String bookNameStr = String.valueOf(bookName.getText());
            String comms = String.valueOf(commentLabel.getText());
            String notes = String.valueOf(noteLabel.getText());
            // Three share texts are built up front, in the formats tagged FB, Other and WA; each
            // branch below uses the one it needs.
            String fbShareText = appHelper.buildShareText(context, "FB", bookNameStr, vChapterNum, verseNum, verseText);
            String extraText = appHelper.buildShareText(context, "Other", bookNameStr, vChapterNum, verseNum, verseText);
            String whatsAppText = appHelper.buildShareText(context, "WA", bookNameStr, vChapterNum, verseNum, verseText);
            int itemId = item.getItemId();
            // Toggles the favorite flag, reports which way it went, and requeries so the list
            // picks up the change.
            if (itemId == R.id.fav) {
                String message;
                if (bibleDatabase.toggleBis(verseId)) {
                    message = String.valueOf(getResources().getText(R.string.vsomewhBegun));
                } else {
                    message = String.valueOf(getResources().getText(R.string.bwyrcNimrod));
                }

                appHelper.showMessage(context, rootView, message, "SHORT", 1);
                LoaderManager.getInstance(host).restartLoader(112, null, this);
                return true;
            } else if (itemId == R.id.share) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.zadvocaTkmcj));
                sendIntent.putExtra(Intent.EXTRA_TEXT, extraText);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.sscribesTribe)));
                return true;
            } else if (itemId == R.id.whats) {
                // The send intent is pinned to one package and is tried only when the helper
                // reports that package as installed. The catch covers the case where it still
                // cannot be resolved, and the item counts as handled either way.
                if (appHelper.isWhatsAppInstalled(context)) {
                    try {
                        if (analytics != null) analytics.logEvent(context, "Chapter", "Menu", "Whatsapp");
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setPackage("com.whatsapp");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, whatsAppText);
                        sendIntent.setType("text/plain");
                        startActivity(sendIntent);
                    } catch (ActivityNotFoundException ignored) {
                        // WhatsApp is not installed
                    }
                }
                return true;
            } else if (itemId == R.id.face) {
                if (analytics != null) analytics.logEvent(context, "Chapter", "Menu", "Facebook");
                // Builds a link share through the Facebook SDK dialog. The quote is the FB-format
                // text and the URL is the app's store page, with a referrer built from this
                // package name.
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setQuote(fbShareText)
                        .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName()))
                        .build();
                new ShareDialog(this).show(content);
                return true;
            } else if (itemId == R.id.note) {
                // Same note flow as the sheet's notes button; the flag lets onDestroy release the
                // dialog.
                VerseNoteDialog.INSTANCE.showNoteDialog(context, Integer.parseInt(verseId), 1);
                notesChanged = true;
                return true;
            } else if (itemId == R.id.copy) {
                ClipboardManager clipboard;
                clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    // Copies the Other-format share text rather than the bare verse.
                    ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), extraText);
                    clipboard.setPrimaryClip(clip);
                    appHelper.showMessage(context, rootView, getResources().getText(R.string.edespisDepar).toString(), "SHORT", 0);
                }

                return true;
            } else if (itemId == R.id.copycom) {
                // An empty commentary copies nothing, but the item still counts as handled.
                if (!comms.equals("")) {
                    ClipboardManager clipboard;
                    clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), comms);
                        clipboard.setPrimaryClip(clip);
                        appHelper.showMessage(context, rootView, getResources().getText(R.string.edespisDepar).toString(), "SHORT", 0);
                    }
                }

                return true;
            } else if (itemId == 7777) {
                ClipboardManager clipboard;
                clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), notes);
                    clipboard.setPrimaryClip(clip);
                    appHelper.showMessage(context, rootView, getResources().getText(R.string.edespisDepar).toString(), "SHORT", 0);
                }

                return true;
            } else if (itemId == R.id.mark) {
                // The cast holds because getView calls setBackgroundColor on every bound row,
                // which gives it a ColorDrawable. Its color is where the animation starts.
                ColorDrawable cd = (ColorDrawable) row.getBackground();
                int color = cd.getColor();
                String mark = cursor.getString(cursor.getColumnIndexOrThrow("mark"));
                // The libro column holds the book id as a string, so it must parse as an int.
                int bookId = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("libro")));
                // A mark of 0 means unmarked: the verse and row are saved and the color sheet
                // opens. Any other value clears the mark to 0 and fades the row back to
                // defaultColor. The restart below runs in both cases; in the first it runs before
                // any sheet button is tapped.
                if (mark.equals("0")) {//if not have mark
                    saveVerseAndShowSheet(verseId, position, color, verseNum, verseText, bookNameStr, Integer.parseInt(vChapterNum), bookId);
                } else { //check off mark
                    bibleDatabase.setMark(verseId, 0);
                    appHelper.animateBackground(context, row, color, defaultColor, 300, 0);
                    appHelper.showMessage(context, rootView, getResources().getText(R.string.enatioSorrow).toString(), "SHORT", 3);
                }
                LoaderManager.getInstance(host).restartLoader(112, null, this);
                return true;
            } else if (itemId == R.id.share_as_img) {
                if (analytics != null)
                    analytics.logEvent(context, "Chapter", "Menu", "Share with img");
                int bookId = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("libro")));
                // The book id from the cursor gives the chapter count that the share image needs.
                int chapterCount = bibleDatabase.getChapterCount(bookId);
                appHelper.shareAsImage(context, "Verse", chapterCount, verseText, bookNameStr, verseNum, Integer.parseInt(vChapterNum), bookId, appHelper.nextBackgroundId(context));
                return true;
            }
        }
        // Reached for item ids not handled above, and when the cursor has no rows.
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.coming_corrup);

        // Resets the shared tab state and keeps a reference to this activity for the inner classes
        // below.
        AppState.selectedTab = 0;
        host = this;

        appHelper.setupWindow(context, getWindow());

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            actionBar.setDisplayShowTitleEnabled(false);
            // A custom title view replaces the default title; titleView is assigned only inside
            // this block.
            @SuppressLint("InflateParams") View customView = LayoutInflater.from(this).inflate(R.layout.forbid_jcpkr, null);
            titleView = customView.findViewById(R.id.gfriendsFirstb);

            actionBar.setCustomView(customView);
            actionBar.setDisplayShowCustomEnabled(true);
        }

        if (analytics != null) analytics.logScreen(this, "Favorites");

        titleView.setText(getResources().getString(R.string.zneighboDoings));

        // The default font size is an integer parsed from a string resource, so that resource must
        // hold a decimal integer.
        fontSize = prefs.getInt("fontSize", Integer.parseInt(context.getString(R.string.hdaggerWorse)));

        // Key that getView uses to decrypt verse text; it is read before the adapter is set, so
        // the first rows bound can use it.
        AppState.textKey = prefs.getString("gmevobNazaret", "DEFAULT");

        // initLoader reuses loader 112 if it already exists, and forceLoad starts a query right
        // away. onLoadFinished uses adapter and loadingLayout, which are set further down in this
        // method.
        LoaderManager.getInstance(this).initLoader(112, null, this).forceLoad();

        // Same color resource as the loading overlay background; rows compare against this value
        // when they are marked or unmarked.
        defaultColor = getResources().getColor(R.color.puswardEffecte);

        rootView = findViewById(android.R.id.content);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Missing Ver extra yields 0, which skips the scroll at the end of this method.
            initialVerse = bundle.getInt("Ver");
        }

        listView = findViewById(R.id.uinfirBefor);
        // Single choice mode lets one row at a time stay checked; clicks also call setSelected on
        // the tapped view.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // progress bar
        loadingLayout = new RelativeLayout(this);
        // The overlay covers the content root with the unmarked-row color until onLoadFinished
        // hides it.
        loadingLayout.setBackgroundColor(getResources().getColor(R.color.puswardEffecte));

        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressBar.setIndeterminate(true);
        // The same spinner is also the list's empty view, so it shows whenever the list has no
        // items.
        listView.setEmptyView(progressBar);

        // The spinner sits in a 100 by 100 pixel box centered in the overlay; addView with these
        // params replaces the MATCH_PARENT params set on it above.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        loadingLayout.addView(progressBar, params);
        // Adding to android.R.id.content stacks the overlay on top of the inflated layout.
        rootView.addView(loadingLayout);

        TextView header = new TextView(this);
        header.setText(getResources().getString(R.string.zneighboDoings));
        header.setTextSize(34);
        header.setTextColor(getResources().getColor(R.color.zishmaIeyts));
        // 15 dp of padding on the start, top and bottom, and none at the end.
        header.setPadding(appHelper.dpToPx(context, 15),
                appHelper.dpToPx(context, 15),
                0,
                appHelper.dpToPx(context, 15));
        header.setGravity(Gravity.START);

        // A freshly created TextView has no layout params, so the else branch normally runs and
        // supplies AbsListView params of full width and wrapped height.
        AbsListView.LayoutParams headerParams = (AbsListView.LayoutParams) header.getLayoutParams();
        if (headerParams != null) {
            headerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            headerParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            headerParams = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        header.setLayoutParams(headerParams);

        // Added as a non-selectable header before setAdapter. It shifts every adapter position by
        // one, which onContextItemSelected corrects by subtracting one.
        listView.addHeaderView(header, null, false);

        // Starts with no cursor, which onLoadFinished swaps in. getView is overridden so each row
        // is decorated after the base class binds fromColumns into toViewIds.
        adapter = new VerseCursorAdapter(this,
                R.layout.exceed_vanity,
                null,
                fromColumns,
                toViewIds,
                0, 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                cursor = getCursor();
                View view = super.getView(position, convertView, parent);

                // The holder tag set by the adapter gives direct access to the row's labels and
                // buttons, with no view lookups.
                currentHolder = (VerseCursorAdapter.VerseViewHolder) view.getTag();
                TextView verse = currentHolder.text;
                TextView num = currentHolder.number;
                TextView chapterLabel = currentHolder.chapter;
                TextView book = currentHolder.book;
                TextView comm = currentHolder.comment;
                TextView note = currentHolder.note;
                ImageView more = currentHolder.menuButton;
                ImageView shareFacebook  = currentHolder.facebookButton;
                String vChapterNum = chapterLabel.getText().toString();
                String vNum = num.getText().toString();
                // The bound verse text is stored encrypted; it is decrypted with AppState.textKey
                // and then rendered as HTML.
                String vText = appHelper.decrypt(verse.getText().toString(), AppState.textKey);
                // mark is a string: 0 for unmarked, otherwise a color index.
                String mark = cursor.getString(cursor.getColumnIndexOrThrow("mark"));
                // Chapter and verse labels must hold plain integers here; the colon is appended
                // only after this parse, when chapterLabel is set below.
                int capNum = Integer.parseInt(vChapterNum);
                int verNum = Integer.parseInt(vNum);
                int bookId = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("libro")));
                // bookNumber is the book's number, used for the commentary and note lookups; the click
                // and share paths use the book's id.
                int bookNumber = bibleDatabase.getBookNumberById(bookId);
                String bookName = bibleDatabase.getBookNameById(bookId);
                verse.setText(Html.fromHtml(vText));
                book.setText(bookName);
                chapterLabel.setText(String.format("%s:", vChapterNum));
                Resources res = context.getResources();

                // A nonzero mark is a color index that getColorKey turns into a color name and
                // resolveColor turns into a color; for example, mark 3 becomes index 3, and the
                // row takes the color stored under that key.
                if (!mark.equals("0")) {
                    int colorIndex = Integer.parseInt(mark);
                    view.setBackgroundColor(appHelper.resolveColor(context, appHelper.getColorKey(colorIndex)));

                    // With modType 2, marked rows also get alternate colors for their icons and
                    // labels.
                    if(prefs.getInt("modType", 1) == 2){
                        shareFacebook.setColorFilter(context.getResources().getColor(R.color.dfleddesDtyk));
                        more.setColorFilter(context.getResources().getColor(R.color.lircCleanse));
                        chapterLabel.setTextColor(context.getResources().getColor(R.color.lircCleanse));
                        num.setTextColor(context.getResources().getColor(R.color.lircCleanse));
                        book.setTextColor(context.getResources().getColor(R.color.lircCleanse));
                    }

                } else {
                    // Unmarked rows get every color set explicitly, since a recycled row may have
                    // been painted as marked before.
                    view.setBackgroundColor(defaultColor);
                    shareFacebook.setColorFilter(res.getColor(R.color.manguisKohat));
                    more.setColorFilter(res.getColor(R.color.zishmaIeyts));
                    chapterLabel.setTextColor(res.getColor(R.color.dfleddesDtyk));
                    num.setTextColor(context.getResources().getColor(R.color.dfleddesDtyk));
                    book.setTextColor(context.getResources().getColor(R.color.dfleddesDtyk));
                }

                // Commentary is fetched only when this string resource equals 1. Otherwise, or
                // when no commentary exists, the label is hidden and cleared so a recycled row
                // shows nothing stale.
                if (getResources().getString(R.string.pjesurunWalke).equals("1")) {
                    String commentary = bibleDatabase.getCommentary(bookNumber, capNum, verNum);

                    if (commentary != null) {
                        comm.setVisibility(View.VISIBLE);
                        comm.setText(Html.fromHtml(commentary));
                    } else {
                        comm.setVisibility(View.GONE);
                        comm.setText("");
                    }
                } else {
                    comm.setVisibility(View.GONE);
                    comm.setText("");
                }

                if (getResources().getString(R.string.zqjysiOurselv).equals("1")) {
                    String noteStr = bibleDatabase.getNote(bookNumber, capNum, verNum);
                    if (noteStr != null) {
                        note.setVisibility(View.VISIBLE);
                        // Only the text before the first bar is shown: a stored note of A|B
                        // displays A, and a note with no bar is shown whole.
                        String[] noteParts = noteStr.split("\\|");
                        note.setText(noteParts[0]);
                    } else {
                        note.setVisibility(View.GONE);
                        note.setText("");
                    }
                } else note.setVisibility(View.GONE);

                // Tapping a row opens the reader at that row's book, chapter and verse, passing
                // the book id, the book's chapter count and the Fav source tag.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        appHelper.openReader(context, bookName, capNum, bookId,
                                verNum, bibleDatabase.getChapterCount(bookId), 0, "Fav");

                    }
                });

                // The more button opens a context menu for the button view itself.
                more.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FavoritesActivity.this.openContextMenu(v);
                    }
                });

                shareFacebook.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Builds the FB-format text from this row's own values, captured when the
                        // row was bound.
                        String text = appHelper.buildShareText(context, "FB", bookName, vChapterNum, vNum, vText);
                        analytics.logEvent(context, "Verse", "Menu", "Facebook");
                        ShareLinkContent content = new ShareLinkContent.Builder()
                                .setQuote(text)
                                .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName()))
                                .build();
                        new ShareDialog(FavoritesActivity.this).show(content);
                    }
                });

                return view;
            }
        };

        // Long-pressing a row opens the menu that onCreateContextMenu builds and
        // onContextItemSelected handles.
        registerForContextMenu(listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // An item click marks the view selected and requeries the list through loader 112.
                view.setSelected(true);
                LoaderManager.getInstance(host).restartLoader(112, null, FavoritesActivity.this);
            }
        });

        listView.setAdapter(adapter);

        // The selection is posted so it runs after the list is laid out; the saved position
        // includes the header row.
        if (this.initialVerse != 0) {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.setSelection(initialVerse);
                }
            });
        }

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        // The inflated menu must contain fav, mark, whats, note, copycom and listen, since each is
        // looked up and changed below.
        inflater.inflate(R.menu.faith_sisters, menu);
        MenuItem favItem = menu.findItem(R.id.fav);
        MenuItem markItem = menu.findItem(R.id.mark);
        MenuItem whatsItem = menu.findItem(R.id.whats);
        MenuItem noteItem = menu.findItem(R.id.note);
        MenuItem copycom = menu.findItem(R.id.copycom);
        MenuItem listen = menu.findItem(R.id.listen);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The long-pressed row's holder supplies the comment and note text that decide which items
        // stay visible.
        LinearLayout row = (LinearLayout) info.targetView;
        VerseCursorAdapter.VerseViewHolder holder = (VerseCursorAdapter.VerseViewHolder) row.getTag();
        TextView commentLabel = holder.comment;
        TextView noteLabel = holder.note;
        String verseId = String.valueOf(info.id);
        String comms = String.valueOf(commentLabel.getText());
        String notes = String.valueOf(noteLabel.getText());
        // hide listen
        listen.setVisible(false);
        // commentaries
        if (getResources().getString(R.string.pjesurunWalke).equals("0"))
            copycom.setVisible(false);
        // It is also hidden when the comment label is empty or holds the same text as the
        // copied-message resource.
        if (comms.equals("") || comms.contentEquals(context.getResources().getText(R.string.edespisDepar)))
            copycom.setVisible(false);
        // notes

        if (getResources().getString(R.string.zqjysiOurselv).equals("0"))
            noteItem.setVisible(false);
        else {
            // When the row shows a note that is not the placeholder string, the note item is
            // retitled and an extra copy item with id 7777 and order 9 is added, which
            // onContextItemSelected handles.
            if (!notes.equals("") && !notes.contentEquals(context.getResources().getText(R.string.vzgrxiStatute))) {
                noteItem.setTitle(getResources().getText(R.string.uoqdfcNkef));
                menu.add(0, 7777, 9, context.getResources().getText(R.string.hmurmurOursel));
            }
        }
        // The messaging share item shows only when the helper finds its app installed.
        boolean isAvailable = appHelper.isWhatsAppInstalled(context);
        whatsItem.setVisible(isAvailable);
        // The favorite item's title changes when the verse is already flagged.
        if (bibleDatabase.isBisMarked(verseId))
            favItem.setTitle(getResources().getText(R.string.searsHcsae));
        ColorDrawable cd = (ColorDrawable) row.getBackground();
        int color = cd.getColor();
        // The mark title depends only on whether the row's background equals defaultColor, which
        // is how getView paints unmarked rows.
        if (color == defaultColor) {
            markItem.setTitle(getResources().getText(R.string.owaitingEnter));
        } else {
            markItem.setTitle(getResources().getText(R.string.abearestJointh));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Group dividers separate the menu groups defined in the menu resource.
        MenuCompat.setGroupDividerEnabled(menu, true);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.taken_entered, menu);
        MenuItem favMenu = menu.findItem(R.id.menu_fav);
        MenuItem storeMenu = menu.findItem(R.id.menu_store);
        MenuItem videoMenu = menu.findItem(R.id.menu_video);

        // Store and video items appear only when their features are enabled.
        if (!appHelper.isFeatureEnabled(context, "str")) {
            storeMenu.setVisible(false);
        }

        if (!appHelper.isFeatureEnabled(context, "vid")) {
            videoMenu.setVisible(false);
        }

        // The favorites item is always hidden on this screen.
        favMenu.setVisible(false);
        return true;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // The cursor is detached from the adapter first, then the tracked cursor is closed, and
        // finally the adapter is removed from the list.
        if (adapter != null) {
            adapter.swapCursor(null);
        }

        if (cursor != null) {
            cursor.close();
        }

        if (listView != null) {
            listView.setAdapter(null);
        }

        if (currentHolder != null){
            currentHolder = null;
        }

        // The note dialog singleton is released only when this screen opened it.
        if (notesChanged){
            VerseNoteDialog.INSTANCE.release();
        }

        // Any open sheet is dismissed so it does not outlive the activity.
        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Branches that set intent share one startActivity call at the end; the others return on
        // their own or fall through to super.
        Intent intent = null;
        if (id == R.id.menu_notes) {
            if (analytics != null) analytics.logEvent(context, "Fav menu", "Click", "Notes");
            intent = new Intent(this, ElijahWounded.class);
        } else if (id == R.id.menu_high) {
            if (analytics != null) analytics.logEvent(context, "Fav menu", "Click", "Marked");
            intent = new Intent(this, ManasAmong.class);
        } else if (id == R.id.menu_feedback) {
            if (analytics != null) analytics.logEvent(context, "Fav menu", "Click", "Feedback");
            // Feedback goes out as an email intent through a chooser, with the subject ending in
            // this package name.
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.ednmkoJebusit)});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.ncontinRiova) + ": " + getPackageName());
            emailIntent.setType("message/rfc822");
            Intent chooser = Intent.createChooser(emailIntent, getResources().getString(R.string.zmournetHold));
            startActivity(chooser);
            return true;
        } else if (id == R.id.menu_settings) {
            if (analytics != null) analytics.logEvent(context, "Fav menu", "Click", "Settings");
            intent = new Intent(this, WorkerStatut.class);
        } else if (id == R.id.menu_store) {
            if (analytics != null) analytics.logEvent(context, "Fav menu", "Click", "Store");
            // Store and video both go through openStore, told apart by the feature key.
            appHelper.openStore(context, "str");
            return true;
        } else if (id == R.id.menu_video) {
            if (analytics != null) analytics.logEvent(context, "Fav menu", "Click", "Video");
            appHelper.openStore(context, "vid");
            return true;
        } else if (id == R.id.menu_ads) {
            if (analytics != null) analytics.logEvent(context, "Fav menu", "Click", "Remove ads");
            // Remove-ads opens the subscription screen only when both string resources are
            // non-empty; otherwise the tap is consumed and nothing happens.
            if (context.getResources().getString(R.string.obrokeAuthor).equals("") || context.getResources().getString(R.string.hthirstyZoaid).equals(""))
                return true;
            intent = new Intent(this, SubscriptionActivity.class);
        } else if (id == R.id.menu_home) {
            if (analytics != null) analytics.logEvent(context, "Fav menu", "Click", "Home");
            intent = new Intent(this, BabylonDesolat.class);
        } else if (id == android.R.id.home) {
            // Up acts like back; intent stays null, so super is called as well.
            onBackPressed();
        }
        if (intent != null) {
            startActivity(intent);
            return true;
        } else return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The sheet closes when the activity pauses, but the verse keys saved in prefs stay until
        // the next saveVerseAndShowSheet.
        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The stored size becomes the digits after the point in a 1.x scale: fontSize 5 gives 1.5f
        // and 12 gives 1.12f, and parseFloat accepts the trailing f. A negative size would not
        // parse.
        String scaleText = "1." + fontSize + "f";
        appHelper.applyFontScale(this, getResources().getConfiguration(), Float.parseFloat(scaleText));

        SharedPreferences.Editor editor = prefs.edit();
        // ExtraData is reset to an empty string on each resume.
        editor.putString("ExtraData", "");
        editor.apply();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Persists the verse under the keys nzmxgsPass reads, then shows the color sheet. rowPos is the
     * list position including the header, and priorColor is the row's current background, used to
     * animate from.
     */
    public void saveVerseAndShowSheet(final String verseId, final int rowPos, int priorColor, final String verseNumber, final String verseText, final String bookName, final int chapter, final int bookId) {

        // Runs on the UI thread, so callers need not be on it. apply updates the in-memory prefs
        // at once, so nzmxgsPass sees this verse as soon as a sheet button is tapped, even before
        // the disk write ends.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("ver_id_color", verseId);
                editor.putInt("ver_position_color", rowPos);
                editor.putInt("ver_prior_color", priorColor);
                editor.putInt("ver_capitulo", chapter);
                editor.putInt("ver_id_libro", bookId);
                editor.putString("qgatherHonorber", verseNumber);
                editor.putString("ver_text", verseText);
                editor.putString("ver_nombre_libro", bookName);
                editor.apply();

                // API 21 and up use one sheet layout and older versions use another; both must
                // route their buttons to nzmxgsPass.
                int layoutId = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? R.layout.servan_childre : R.layout.shalt_jealo;
                @SuppressLint("InflateParams") View view = getLayoutInflater().inflate(layoutId, null);
                bottomSheet = new BottomSheetDialog(FavoritesActivity.this);
                bottomSheet.setContentView(view);

                // The sheet is shown only while the activity is not finishing; the dialog is kept
                // in bottomSheet either way.
                if (host != null && !host.isFinishing()) {
                    bottomSheet.show();
                }
            }
        });
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The overlay is hidden on every load, including a null or empty result.
        loadingLayout.setVisibility(View.INVISIBLE);
        // A null or closed cursor is not handed to the adapter, so the list keeps its previous
        // rows.
        if (data != null && !data.isClosed()) {
            adapter.swapCursor(data);
            // An empty result leaves the list empty and shows a long message.
            if (data.getCount() == 0) {
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.lforthwiDrunken)), "LONG", 0);
            }
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        if (adapter != null) {
            // The old cursor is detached and closed here, so the adapter never keeps a cursor the
            // loader has reset.
            Cursor oldCursor = adapter.swapCursor(null);
            if (oldCursor != null) {
                oldCursor.close();
            }
        }
    }

}
