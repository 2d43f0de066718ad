/*
 * Shows a list of marked verses loaded through a CursorLoader from one content URI, and offers
 * per-row actions through a context menu and navigation through the options menu. The loader with
 * id 112 fills the adapter in onLoadFinished. Every action that changes stored data (favorite,
 * mark removal, row click) restarts that same loader so the list re-queries. The custom getView
 * binds each row from the adapter's current cursor and colours it by its "mark" value. The
 * context-menu callbacks then read back the text the row holds and the row's background colour, so
 * the two must stay in step. The fields cursor and verseHolder are overwritten by whichever row or
 * menu action ran last.
 */
package offline.study.bible.imaginoracle;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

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
 * The activity is its own loader callback, so initLoader and restartLoader all pass this instance,
 * or ManasAmong.this from inside anonymous listeners.
 */
public class ManasAmong extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Read once when the activity is constructed. The same URI is used both for the loader query
     * and for the change notification sent after a mark is removed.
     */
    private final Uri contentUri = ContentUriHolder.getInstance().highlightedUri;
    private ViewGroup        rootView;
    private ListView         listView;
    private TextView         titleView;
    /**
     * scrollToVerse comes from the "Ver" extra, and 0 means no scroll. fontSize is read from prefs
     * and turned into a font scale in onResume. defaultColor is the background of unmarked rows,
     * and the context menu compares row backgrounds against it.
     */
    private int              scrollToVerse, fontSize, defaultColor;
    /**
     * Set only when the note dialog is opened, so that onDestroy releases the shared dialog only
     * if it was used.
     */
    private boolean          notesChanged;
    /**
     * Points at the adapter's current cursor and is reassigned in getView and
     * onContextItemSelected. onDestroy closes whatever it last held.
     */
    private Cursor           cursor;
    private VerseCursorAdapter verseAdapter;
    private RelativeLayout   progressContainer;
    /**
     * Holder of the most recently bound row; onDestroy clears it.
     */
    private VerseCursorAdapter.VerseViewHolder verseHolder;
    private AppCompatActivity activity;

    /**
     * Paired by index with viewIds: "texto" fills ksowestLooked, "numero" fills qgatherHonor and
     * "capitulo" fills kpartiSpirit. Reordering one array without the other sends columns to the
     * wrong views, and getView parses two of those views as integers.
     */
    String[] columnNames = {"texto", "numero", "capitulo"};
    int[] viewIds = {R.id.ksowestLooked, R.id.qgatherHonor, R.id.kpartiSpirit};

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // No projection, selection or sort order, so every column and row at the URI is returned.
        // getView relies on the "mark", "bis" and "libro" columns being present.
        return new CursorLoader(context, contentUri, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Hidden on every finish, including a null or closed cursor, so the overlay never stays up
        // after a load completes.
        progressContainer.setVisibility(View.INVISIBLE);

        if (data != null && !data.isClosed()) {
            // The adapter switches to the new rows; getView then reads from this cursor.
            verseAdapter.swapCursor(data);

            // An empty result still clears the list but also shows a long message, so the user
            // sees why nothing is listed.
            if (data.getCount() == 0) {
                appHelper.showMessage(
                        context, rootView,
                        String.valueOf(getResources().getText(R.string.csendeRucf)),
                        "LONG", 0); }}
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the adapter before the loader releases its data and closes the cursor the
        // adapter was holding. Without this, the list could keep reading a cursor that is about to
        // go away.
        if (verseAdapter != null) {
            Cursor oldCursor = verseAdapter.swapCursor(null);
            if (oldCursor != null) {
                oldCursor.close(); }}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.neverth_dedan);
        // Kept so anonymous listeners can pass the activity to LoaderManager.getInstance, where
        // this would refer to the listener.
        activity = this;
        appHelper.setupWindow(context, getWindow());

        // titleView is only assigned inside this block, so setting the title further down requires
        // a support action bar to exist.
        ActionBar actionBar = getSupportActionBar(); if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            View customView = LayoutInflater.from(this).inflate(R.layout.forbid_jcpkr, null);
            titleView = customView.findViewById(R.id.gfriendsFirstb);
            actionBar.setCustomView(customView);
            actionBar.setDisplayShowCustomEnabled(true); }

        AppState.selectedTab = 0;
        if (analytics != null) { analytics.logScreen(this, "Highlighted"); }
        titleView.setText(getResources().getString(R.string.ccommunZgorb));
        // The default size comes from a string resource parsed as an int. A non-numeric resource
        // throws here, before the loader starts.
        fontSize       = prefs.getInt("fontSize", Integer.parseInt(context.getString(R.string.hdaggerWorse)));
        // Stored in a static field that getView passes to decrypt on every row bind.
        AppState.textKey = prefs.getString("gmevobNazaret", "DEFAULT");

        // Id 112 is the same id every restartLoader call uses. The load finishes on a background
        // thread and its result arrives later on the main thread. onLoadFinished touches
        // progressContainer and verseAdapter, which are assigned further down in this method, so
        // it depends on that later delivery.
        LoaderManager.getInstance(this).initLoader(112, null, this).forceLoad();

        defaultColor = getResources().getColor(R.color.puswardEffecte);
        rootView       = findViewById(android.R.id.content);

        Bundle extras = getIntent().getExtras();
        // Without the extra, or when "Ver" is absent, getInt yields 0 and the scroll step at the
        // end is skipped.
        if (extras != null) { scrollToVerse = extras.getInt("Ver"); }

        listView = findViewById(R.id.uinfirBefor);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // A full-screen overlay, in the same colour as unmarked rows, is added on top of the
        // content view. onLoadFinished hides it once data arrives.
        progressContainer = new RelativeLayout(this);
        progressContainer.setBackgroundColor(getResources().getColor(R.color.puswardEffecte));

        ProgressBar progressBar = new ProgressBar(
                this, null, android.R.attr.progressBarStyleLarge);
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        progressBar.setIndeterminate(true);
        // The same progress bar is also the list's empty view before it is placed in the overlay
        // container.
        listView.setEmptyView(progressBar);

        // 100 by 100 is in raw pixels, not dp, centred in the overlay.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(100, 100);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);

        progressContainer.addView(progressBar, lp);
        rootView.addView(progressContainer);

        TextView header = new TextView(this);
        header.setText(getResources().getString(R.string.ccommunZgorb));
        header.setTextSize(34);
        header.setTextColor(getResources().getColor(R.color.zishmaIeyts));
        header.setPadding(
                appHelper.dpToPx(context, 15.0f),
                appHelper.dpToPx(context, 15.0f),
                0, appHelper.dpToPx(context, 15.0f));
        header.setGravity(Gravity.START);
        // A freshly created TextView normally has no layout params, so the else branch is the
        // usual path. ListView requires AbsListView.LayoutParams for header views.
        AbsListView.LayoutParams params
                = (AbsListView.LayoutParams) header.getLayoutParams();
        if (params != null) { params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT; }
        else { params = new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT); }

        header.setLayoutParams(params);
        // Added as not selectable, the header shifts every adapter row down by one: list position
        // p shows cursor row p - 1. The context menu and the scroll target both depend on this
        // offset.
        listView.addHeaderView(header, null, false);

        // The adapter starts with no cursor; rows appear only once onLoadFinished swaps one in.
        verseAdapter = new VerseCursorAdapter(this,
                R.layout.exceed_vanity, null, columnNames, viewIds, 2, 1) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView moves the adapter cursor to this position, fills the mapped views
                // and stores the holder as the view's tag. The reads below from getCursor
                // therefore see this row.
                View view = super.getView(position, convertView, parent);
                verseHolder = (VerseCursorAdapter.VerseViewHolder) view.getTag();
                cursor = getCursor();

                TextView verseTextView     = verseHolder.text;
                TextView verseNumberText   = verseHolder.number;
                TextView chapterTextView   = verseHolder.chapter;
                TextView bookTextView      = verseHolder.book;
                TextView commentTextView   = verseHolder.comment;
                TextView noteTextView = verseHolder.note;
                ImageView menuButton      = verseHolder.menuButton;
                ImageView facebookButton = verseHolder.facebookButton;

                // Read before the chapter view is rewritten with a trailing colon below, so the
                // values here are still plain numbers such as "3" and not "3:".
                String chapterNum = chapterTextView.getText().toString();
                String verseNum = verseNumberText.getText().toString();
                String verseText = appHelper.decrypt(
                        verseTextView.getText().toString(), AppState.textKey);

                // "mark" is "0" for unmarked rows. Any other value is parsed and mapped through
                // getColorKey to a background colour. "bis" equal to "1" selects italic text
                // further down.
                String markValue = cursor.getString(cursor.getColumnIndexOrThrow("mark"));
                String bisFlag   = cursor.getString(cursor.getColumnIndexOrThrow("bis"));

                // Integer.parseInt throws NumberFormatException if a bound view or the "libro"
                // column holds non-numeric text, which would fail the whole row bind.
                int chapterNumber = Integer.parseInt(chapterNum);
                int verseNumber   = Integer.parseInt(verseNum);
                int bookId    = Integer.parseInt(cursor.getString(
                        cursor.getColumnIndexOrThrow("libro")));
                // The book's id is used for the name, the chapter count and openReader. Its book
                // number is used only for the comment and note lookups.
                int bookNumber = bibleDatabase.getBookNumberById(bookId);
                String bookName   = bibleDatabase.getBookNameById(bookId);

                verseTextView.setText(Html.fromHtml(verseText));
                bookTextView.setText(bookName);
                chapterTextView.setText(String.format("%s:", chapterNum));

                // Marked rows take their mark colour as background. Text and icon colours are
                // changed only when prefs "modType" is 2, and otherwise keep whatever the view
                // already had.
                if (!markValue.equals("0")) {
                    view.setBackgroundColor(appHelper.resolveColor(
                            context, appHelper.getColorKey(Integer.parseInt(markValue))));
                    if (prefs.getInt("modType", 1) == 2) {
                        facebookButton.setColorFilter(
                                context.getResources().getColor(R.color.dfleddesDtyk));
                        menuButton.setColorFilter(
                                context.getResources().getColor(R.color.lircCleanse));
                        chapterTextView.setTextColor(
                                context.getResources().getColor(R.color.lircCleanse));
                        verseNumberText.setTextColor(
                                context.getResources().getColor(R.color.lircCleanse));
                        bookTextView.setTextColor(
                                context.getResources().getColor(R.color.lircCleanse)); }

                } else {
                    // Unmarked rows are painted exactly defaultColor. onCreateContextMenu relies
                    // on this equality to pick the mark item's title.
                    view.setBackgroundColor(defaultColor);
                    facebookButton.setColorFilter(
                            context.getResources().getColor(R.color.manguisKohat));
                    menuButton.setColorFilter(
                            context.getResources().getColor(R.color.zishmaIeyts));
                    chapterTextView.setTextColor(
                            context.getResources().getColor(R.color.dfleddesDtyk));
                    verseNumberText.setTextColor(
                            context.getResources().getColor(R.color.dfleddesDtyk));
                    bookTextView.setTextColor(
                            context.getResources().getColor(R.color.dfleddesDtyk));}

                verseTextView.setTypeface(null,
                        bisFlag.equals("1") ? Typeface.ITALIC : Typeface.NORMAL);

                // A resource flag of "1" turns comments on. In every other case the view is hidden
                // and its text cleared, which matters because the context menu reads this text to
                // decide whether the copy-comment item is shown.
                if (getResources().getString(R.string.pjesurunWalke).equals("1")) {
                    String commentContent = bibleDatabase.getCommentary(
                            bookNumber, chapterNumber, verseNumber);
                    if (commentContent != null) {
                        commentTextView.setVisibility(View.VISIBLE);
                        commentTextView.setText(Html.fromHtml(commentContent));
                    } else {
                        commentTextView.setVisibility(View.GONE);
                        commentTextView.setText("");}
                } else {
                    commentTextView.setVisibility(View.GONE);
                    commentTextView.setText(""); }

                if (getResources().getString(R.string.zqjysiOurselv).equals("1")) {
                    String noteText = bibleDatabase.getNote(
                            bookNumber, chapterNumber, verseNumber);
                    if (noteText != null) {
                        noteTextView.setVisibility(View.VISIBLE);
                        // Only the text before the first '|' is shown: "abc|def" displays "abc",
                        // and a note with no '|' is shown whole.
                        noteTextView.setText(noteText.split("\\|")[0]);
                    } else {
                        noteTextView.setVisibility(View.GONE);
                        noteTextView.setText(""); }

                } else {
                    noteTextView.setVisibility(View.GONE); }

                // Listeners are set on every bind because views are recycled. Each listener
                // captures this row's book, chapter and verse, so reusing an old listener would
                // act on the wrong verse.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        appHelper.openReader(context, bookName, chapterNumber,
                                bookId, verseNumber,
                                bibleDatabase.getChapterCount(bookId), 0, "Mark");
                    }
                });
                // openContextMenu on the button passes the request up to the list registered for
                // context menus. The list then builds menu info for the row that contains the
                // button.
                menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openContextMenu(view); }
                });

                // Shares through the Facebook ShareDialog with the formatted verse as the quote
                // and a store link whose referrer parameters carry the package name.
                facebookButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String fbShareText = appHelper.buildShareText(context, "FB", bookName, chapterNum, verseNum, verseText);
                        if (analytics != null) { analytics.logEvent(context, "Verse", "Menu", "Facebook"); }
                        ShareDialog shareDialog = new ShareDialog(ManasAmong.this);
                        ShareLinkContent shareLinkContent = new ShareLinkContent.Builder().setQuote(fbShareText)
                                .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()
                                        + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName())).build();
                        shareDialog.show(shareLinkContent);
                    }});
                return view;
            }};

        listView.setAdapter(verseAdapter);
        // Long-pressing a row opens onCreateContextMenu with that row's AdapterContextMenuInfo.
        registerForContextMenu(listView);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                view.setSelected(true);
                // Tapping a row marks it selected and re-queries through the same loader id,
                // refreshing every row from fresh data.
                LoaderManager.getInstance(activity).restartLoader(112, null, ManasAmong.this); }
        });

        if (scrollToVerse != 0) {
            // Posted so the selection is applied after the list has been laid out. The value is a
            // list position including the header, so "Ver" = 5 selects cursor row 4.
            listView.post(new Runnable() {
                @Override
                public void run() { listView.setSelection(scrollToVerse); }});
        }
    }

    /**
     * Fits the inflated row menu to the long-pressed row, using the text and colour that getView
     * left in its views.
     */
    @Override
    public void onCreateContextMenu(
            ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, view, menuInfo);

        getMenuInflater().inflate(R.menu.faith_sisters, menu);

        MenuItem favMenuItem  = menu.findItem(R.id.fav);
        MenuItem markMenuItem = menu.findItem(R.id.mark);
        MenuItem whatsMenuItem = menu.findItem(R.id.whats);
        MenuItem noteMenuItem  = menu.findItem(R.id.note);
        MenuItem copyCommentMenuItem  = menu.findItem(R.id.copycom);
        MenuItem listenMenuItem = menu.findItem(R.id.listen);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The row's root view must be a LinearLayout whose tag is the VerseViewHolder set by the
        // adapter; otherwise the casts throw.
        LinearLayout listItemView = (LinearLayout) info.targetView;
        VerseCursorAdapter.VerseViewHolder holder = (VerseCursorAdapter.VerseViewHolder) listItemView.getTag();

        TextView comment   = holder.comment;
        TextView note = holder.note;

        // info.id is the adapter's row id for this item. It is the key used for the favorite, mark
        // and note operations.
        String id       = String.valueOf(info.id);
        String commentText     = String.valueOf(comment.getText());
        String noteText = String.valueOf(note.getText());

        listenMenuItem.setVisible(false);

        // The copy-comment item is hidden when comments are disabled, when the comment view is
        // empty, or when it shows the edespisDepar text.
        if (getResources().getString(R.string.pjesurunWalke).equals("0")) {
            copyCommentMenuItem.setVisible(false); }
        if (commentText.equals("") || commentText.contentEquals(
                context.getResources().getText(R.string.edespisDepar))) {
            copyCommentMenuItem.setVisible(false); }
        // When notes are enabled and the row has note text, the note item is retitled and an extra
        // item with id 7777 is added. onContextItemSelected handles 7777 by copying the note.
        if (getResources().getString(R.string.zqjysiOurselv).equals("0")) {
            noteMenuItem.setVisible(false);
        } else {
            if (!noteText.equals("") && !noteText.contentEquals(context.getResources().getText(R.string.vzgrxiStatute))) {
                noteMenuItem.setTitle(getResources().getText(R.string.uoqdfcNkef));
                menu.add(0, 7777, 9, context.getResources().getText(R.string.hmurmurOursel)); }}

        // The share-to-WhatsApp item appears only when isWhatsAppInstalled reports the app.
        whatsMenuItem.setVisible(appHelper.isWhatsAppInstalled(context));

        if (bibleDatabase.isBisMarked(id)) {
            favMenuItem.setTitle(getResources().getText(R.string.searsHcsae)); }
        // The cast holds because getView always calls setBackgroundColor, which leaves a
        // ColorDrawable. A background equal to defaultColor means the row is unmarked, and that
        // decides which of the two titles the mark item gets.
        if (((ColorDrawable) listItemView.getBackground()).getColor() == defaultColor) {
            markMenuItem.setTitle(getResources().getText(R.string.owaitingEnter)); }
        else {
            markMenuItem.setTitle(getResources().getText(R.string.abearestJointh)); }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Store and video items stay visible only when isFeatureEnabled allows them. menu_high is
        // always hidden on this screen.
        MenuCompat.setGroupDividerEnabled(menu, true);
        getMenuInflater().inflate(R.menu.taken_entered, menu);
        MenuItem highItem  = menu.findItem(R.id.menu_high);
        MenuItem storeItem = menu.findItem(R.id.menu_store);
        MenuItem videoItem = menu.findItem(R.id.menu_video);
        if (!appHelper.isFeatureEnabled(context, "str")) {
            storeItem.setVisible(false); }
        if (!appHelper.isFeatureEnabled(context, "vid")) {
            videoItem.setVisible(false); }

        highItem.setVisible(false);

        return true;}

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        Intent intent;
        int id = menuItem.getItemId();
        if (id == R.id.menu_fav) {
            if (analytics != null) { analytics.logEvent(context, "High menu", "Click", "Favorites"); }
            intent = new Intent(this, FavoritesActivity.class);
        } else {
            if (id == R.id.menu_notes) {
                if (analytics != null) { analytics.logEvent(context, "High menu", "Click", "Notes"); }
                intent = new Intent(this, ElijahWounded.class);
            } else {
                if (id == R.id.menu_feedback) {
                    if (analytics != null) { analytics.logEvent(context, "High menu", "Click", "Feedback"); }
                    // Builds an email chooser: the recipient and the chooser title come from
                    // resources, and the subject is a resource string plus the package name. The
                    // type "message/rfc822" limits the choices to apps that handle that type.
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.ednmkoJebusit)});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                            getResources().getString(R.string.ncontinRiova) + ": " + getPackageName());
                    emailIntent.setType("message/rfc822");
                    intent = Intent.createChooser(emailIntent,
                            getResources().getString(R.string.zmournetHold)); } else {
                    if (id == R.id.menu_settings) {
                        if (analytics != null) { analytics.logEvent(context, "High menu", "Click", "Settings"); }
                        intent = new Intent(this, WorkerStatut.class);
                    } else {
                        if (id == R.id.menu_store) {
                            if (analytics != null) { analytics.logEvent(context, "High menu", "Click", "Store"); }
                            appHelper.openStore(context, "str");
                            return true;
                        } else {
                            if (id == R.id.menu_video) {
                                if (analytics != null) { analytics.logEvent(context, "High menu", "Click", "Video"); }
                                appHelper.openStore(context, "vid");
                                return true;
                            } else {
                                if (id == R.id.menu_ads) {
                                    if (analytics != null) { analytics.logEvent(context, "High menu", "Click", "Remove ads"); }
                                    // When either of these two string resources is empty, the item
                                    // does nothing beyond logging.
                                    if (context.getResources().getString(R.string.obrokeAuthor).equals("") ||
                                            context.getResources().getString(R.string.hthirstyZoaid).equals(""))
                                        return true;
                                    intent = new Intent(this, SubscriptionActivity.class);
                                } else {
                                    if (id == R.id.menu_home) {
                                        if (analytics != null) { analytics.logEvent(context, "High menu", "Click", "Home"); }
                                        intent = new Intent(this, BabylonDesolat.class);
                                    } else {
                                        if (id == android.R.id.home) {
                                            onBackPressed();
                                        }
                                        return super.onOptionsItemSelected(menuItem); }}
                            }}
                    }}
            }}

        startActivity(intent);
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final AdapterView.AdapterContextMenuInfo menuInfo =
                (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final int position = menuInfo.position;

        cursor = verseAdapter.getCursor();
        // The list has a header view, so cursor rows are shifted by one
        cursor.moveToPosition(position - 1);

        // An empty cursor hands the item to the default handling before any row data is read.
        if (cursor.getCount() == 0 || cursor == null) {
            return super.onContextItemSelected(item); }

        LinearLayout listItemView = (LinearLayout) menuInfo.targetView;
        VerseCursorAdapter.VerseViewHolder holder = (VerseCursorAdapter.VerseViewHolder) listItemView.getTag();

        // The verse number comes from the holder's number view and the verse text from its text
        // view, matching how getView filled them.
        TextView verseNumberText     = holder.number;
        TextView verseTextView = holder.text;
        TextView commentTextView   = holder.comment;
        TextView noteTextView = holder.note;
        TextView chapterTextView   = holder.chapter;
        TextView bookNameTextView  = holder.book;

        String id          = String.valueOf(menuInfo.id);
        String verse       = String.valueOf(verseNumberText.getText());
        // Strips the colon getView appended, so "3:" becomes "3". That form is later parsed with
        // Integer.parseInt for the image share.
        String chapter     = String.valueOf(chapterTextView.getText()).replace(":", "");
        String texto       = String.valueOf(verseTextView.getText());
        String bookName    = String.valueOf(bookNameTextView.getText());
        String comment     = String.valueOf(commentTextView.getText());
        String note   = String.valueOf(noteTextView.getText());
        // All three share formats are built up front for whichever branch runs: "FB" for Facebook,
        // "WA" for WhatsApp, and "Other" for the plain share and the copy action.
        String fbShareText = appHelper.buildShareText(context, "FB", bookName, chapter, verse, texto);
        String shareText   = appHelper.buildShareText(context, "Other", bookName, chapter, verse, texto);
        String whatsAppText = appHelper.buildShareText(context, "WA", bookName, chapter, verse, texto);
        int bookId      = 0;

        int itemId = item.getItemId();
        if (itemId == R.id.fav) {
            // toggleBis's boolean result picks which of the two messages is shown. The reload
            // afterwards lets the list reflect the new state.
            if (bibleDatabase.toggleBis(id)) {
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.vsomewhBegun)),
                        "SHORT", 1);
            } else {
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.bwyrcNimrod)),
                        "SHORT", 1); }

            LoaderManager.getInstance(activity).restartLoader(112, null, ManasAmong.this);
            return true;
        }

        if (itemId == R.id.share) {
            // Plain-text send through a system chooser, carrying the "Other" share text.
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND)
                    .putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.zadvocaTkmcj))
                    .putExtra(Intent.EXTRA_TEXT, shareText)
                    .setType("text/plain");
            startActivity(Intent.createChooser(intent,
                    getResources().getString(R.string.sscribesTribe)));
            return true;
        }

        if (itemId == R.id.share_as_img) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Menu", "Share with img");
            }
            // Reads "libro" from the cursor row moved to position - 1, the row under the
            // long-press. It supplies both the chapter count and the book number for the image.
            bookId = Integer.parseInt(
                    cursor.getString(cursor.getColumnIndexOrThrow("libro")));

            appHelper.shareAsImage(context, "Verse", bibleDatabase.getChapterCount(bookId), texto,
                    bookName, verse, Integer.parseInt(chapter), bookId,
                    appHelper.nextBackgroundId(context));

            return true;
        }

        if (itemId == R.id.whats) {
            // Nothing happens if the app is not installed. A missing activity is caught and
            // ignored, and the item always counts as handled.
            if (appHelper.isWhatsAppInstalled(context)) {
                try {
                    if (analytics != null) {
                        analytics.logEvent(context, "Chapter", "Menu", "Whatsapp");
                    }
                    Intent whatsappIntent = new Intent();
                    whatsappIntent.setAction(Intent.ACTION_SEND);
                    whatsappIntent.setPackage("com.whatsapp");
                    whatsappIntent.putExtra(Intent.EXTRA_TEXT, whatsAppText);
                    whatsappIntent.setType("text/plain");
                    startActivity(whatsappIntent);
                } catch (ActivityNotFoundException ignored) {
                }
            }
            return true;
        }

        if (itemId == R.id.face) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Menu", "Facebook");
            }
            ShareLinkContent shareLinkContent = new ShareLinkContent.Builder()
                    .setQuote(fbShareText)
                    .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName()))
                    .build();
            new ShareDialog(this).show(shareLinkContent);
            return true;
        }

        if (itemId == R.id.note) {
            // Opens the shared note dialog for this row id in mode 3. notesChanged makes onDestroy
            // release the dialog later.
            VerseNoteDialog.INSTANCE.showNoteDialog(context, Integer.parseInt(id), 3);
            notesChanged = true;
            return true;
        }

        if (itemId == R.id.copy) {
            // Copies the "Other" share text, not the bare verse text. getSystemService can return
            // null, in which case nothing is copied and no message is shown.
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboard != null) {
                clipboard.setPrimaryClip(ClipData.newPlainText(
                        getResources().getText(R.string.app_name), shareText));
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.edespisDepar)),
                        "SHORT", 0); }
            return true;
        }

        if (itemId == R.id.copycom) {
            // An empty comment copies nothing, but the item still counts as handled.
            if (!comment.equals("")) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    clipboard.setPrimaryClip(ClipData.newPlainText(
                            getResources().getText(R.string.app_name), comment));
                    appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.edespisDepar)),
                            "SHORT", 0); }} return true;
        }

        // Item added at runtime in onCreateContextMenu for copying the note
        if (itemId == 7777) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboard != null) {
                clipboard.setPrimaryClip(ClipData.newPlainText(
                        getResources().getText(R.string.app_name), note));
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.edespisDepar)),
                        "SHORT", 0); }
            return true;
        }

        if (itemId == R.id.mark) {
            // Setting mark 0 unmarks the row. notifyChange tells observers of the URI that the
            // data changed, and the loader restart re-queries, so the row disappears from this
            // list if the query returns only marked rows.
            bibleDatabase.setMark(id, 0);
            appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(
                    R.string.enatioSorrow)), "SHORT", 0);
            context.getContentResolver().notifyChange(contentUri, null);
            LoaderManager.getInstance(activity).restartLoader(112, null, ManasAmong.this);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Releases the list's references: the adapter's cursor is detached, the last cursor seen
        // is closed, and the adapter is removed from the list.
        super.onDestroy();

        if (verseAdapter != null) { verseAdapter.swapCursor(null); }
        if (cursor != null) { cursor.close(); }
        if (listView != null) { listView.setAdapter(null); }
        if (verseHolder != null) { verseHolder = null; }
        // The shared note dialog is released only if this screen opened it.
        if (notesChanged) { VerseNoteDialog.INSTANCE.release(); }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Font scale is built as "1.<fontSize>"
        String fontScaleStr = 1 + "." + fontSize + "f";
        // Float.parseFloat accepts the trailing "f" suffix. For example, fontSize 5 gives "1.5f",
        // which becomes 1.5f as the scale passed to applyFontScale.
        float fontScale = Float.parseFloat(fontScaleStr);

        appHelper.applyFontScale(this, getResources().getConfiguration(), fontScale);
        // "ExtraData" is reset to an empty string every time this screen resumes.
        prefs.edit().putString("ExtraData", "").apply();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
