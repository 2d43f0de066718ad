/*
 * Shows the chapters of one book as a grid of numbers and opens the reading screen for the chapter
 * tapped. onCreate reads the book and the calling screen from the intent extras, starts a cursor
 * loader, and builds the grid adapter. onLoadFinished then fills that adapter and records the row
 * count as the chapter count, which every tap forwards to the reader. The chapter returned by
 * appHelper.getLastChapter is highlighted as cells are bound and scrolled to after layout. The
 * options menu opens other screens, switches night mode, and shares, rates or emails about the
 * app.
 */
package offline.study.bible.imaginoracle;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.util.ArrayList;

import adapter.ChapterAdapter;
import notes.NoteStore;

import offline.study.bible.BabylonDesolat;
import offline.study.bible.BaseActivity;
import offline.study.bible.R;
import offline.study.bible.AppState;
import offline.study.bible.activities.FavoritesActivity;
import offline.study.bible.activities.SubscriptionActivity;
import offline.study.bible.everwckji.ContentUriHolder;
import offline.study.bible.everwckji.WorkerStatut;

/**
 * The activity is its own loader callback, so the cursor flows from onCreateLoader through
 * onLoadFinished into chapterAdapter, and onLoaderReset detaches it again.
 */
public class PraiseAncie extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private GridView gridView;     		
    private ChapterAdapter chapterAdapter;
    /**
     * Holds the holder of whichever cell getView bound most recently; it is overwritten on every
     * bind and cleared in onDestroy.
     */
    private ChapterAdapter.ViewHolder viewHolderCurrent;
    private TextView titleBook;
    private TextView selectedChapterView;

    private Integer bookId;    
    private String bookName;   
    
    /**
     * Stays null until onLoadFinished sets it, so a tap before loading completes forwards a null
     * "ChapQuant".
     */
    private Integer chapters;
    /**
     * Read with getInt, so it is 0 when the extra is missing; any other value makes a chapter tap
     * finish this screen.
     */
    private Integer dailyExtra;
    /**
     * Tag of the screen that opened this one: "Remember" changes the back behaviour, and "Main"
     * clears a pending prompt in onCreate.
     */
    private String previousClass;
    /**
     * Chapter number as text; it is compared with each cell's text to pick the highlight and
     * parsed as a grid position for the scroll.
     */
    private String lastChap;
    /**
     * 1 for day and 2 for night, loaded from "modType" with 1 as the default and flipped by the
     * night menu item.
     */
    private int mode;
    /**
     * Digits placed after "1." to form the font scale in onResume.
     */
    private int fontSize;
    /**
     * Set once the notes window is opened from the title, so onStop and onDestroy close it only
     * when it was opened.
     */
    private boolean notesShown;

    private Dialog ratingDialog;
    private AppCompatActivity activity;

     /**
      * Binds the cursor column "capitulo" to the text view of each grid cell.
      */
     String[] from = {"capitulo"};
     int[]  to = {R.id.lruletFbick};

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Projection and selection are null, and bookId travels in the sort-order argument, so the
        // provider behind this URI picks the book from that value. bookId is already set here
        // because initLoader runs only after the extras are read.
        Uri bibleUri =  ContentUriHolder.getInstance().contentUri;
        return new CursorLoader(this, bibleUri, null, null, null,  String.valueOf(bookId));
    }
    @Override
    public void onBackPressed() {
        // The superclass first handles back as usual; a "Remember" caller then gets BabylonDesolat
        // reopened with the same tag.
        super.onBackPressed();
        if(previousClass != null) {
            if(previousClass.equals("Remember")) {
                Intent intent = new Intent(this, BabylonDesolat.class);
                intent.putExtra("tuzzahQcdne", "Remember");
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.childr_prophet);

        activity = this;
        appHelper.setupWindow(context, getWindow());
        AppState.counter = 0;
        
        ActionBar actionBar = getSupportActionBar();
        if (analytics != null) analytics.logScreen(this, "Chapters");
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getInt yields 0 for a missing key, so bookId and dailyExtra are never null once
            // extras exist.
            bookId = extras.getInt("Book");
            bookName = extras.getString("BookName");
            dailyExtra = extras.getInt("Daily");
            previousClass = extras.getString("tuzzahQcdne");

            // forceLoad starts the query at once. The result is delivered to onLoadFinished, which
            // uses chapterAdapter, assigned further down in this method.
            LoaderManager.getInstance(this).initLoader(112, null, this).forceLoad();
            lastChap = appHelper.getLastChapter(context, bookName);
            mode = prefs.getInt("modType", 1);
            fontSize = prefs.getInt("fontSize", Integer.parseInt(context.getString(R.string.hdaggerWorse)));

            int shortcutVersion = prefs.getInt("ShorcutInstalled", 0);
            int numRun = prefs.getInt("numRun",0);
            int rateMeCall = prefs.getInt("rateMeCall",0);
            // A stored pending prompt is cleared only when the caller tag is "Main" and the flag
            // is currently set.
            if(previousClass != null)
                if((previousClass.equals("Main")) && appHelper.isPromptPending(context))
                    appHelper.setPromptPending(context, false);
            // From the second run on, even run counts show the rating dialog while rateMeCall is
            // 0. Every other case checks the shortcut instead. Example: numRun 4 with rateMeCall 0
            // shows the dialog, numRun 3 checks the shortcut, and numRun 1 does neither.
            if(numRun >= 2) {
                if((numRun % 2 == 0) && (rateMeCall == 0))
                    ratingDialog = appHelper.showRateDialog(context, "dial");		
                else
                    if((shortcutVersion != appHelper.getShortcutVersion(context)) && appHelper.canCreateShortcut(context))
                        appHelper.createShortcut(context);		
            }
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
                
                // A custom view replaces the bar title so the book name is shown and can be tapped
                // to open notes.
                View customView = LayoutInflater.from(this).inflate(R.layout.forbid_jcpkr, null);
                titleBook = customView.findViewById(R.id.gfriendsFirstb);
                actionBar.setCustomView(customView);
                actionBar.setDisplayShowCustomEnabled(true); 
                if (titleBook != null) titleBook.setText(bookName);
            }
            
            gridView = findViewById(R.id.tgibeaHnwrc);
            gridView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            // getView is overridden so each bound cell is restyled. The cell matching lastChap is
            // marked checked and highlighted, and every other cell is reset to the normal drawable
            // and colour, so a recycled view does not keep an old highlight.
            chapterAdapter = new ChapterAdapter(this, R.layout.wherefo_reddish, null, from, to, 2) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    viewHolderCurrent = (ChapterAdapter.ViewHolder) view.getTag();
                    if(viewHolderCurrent != null) {
                        TextView textChap = viewHolderCurrent.textView;
                        if(textChap.getText().toString().equals(lastChap)) {
                            gridView.setItemChecked(position, true);
                            textChap.setBackground(ContextCompat.getDrawable(PraiseAncie.this.context,R.drawable.perfect_subdue));
                            textChap.setTextColor(getResources().getColor(android.R.color.white));
                        } else {
                            textChap.setBackground(ContextCompat.getDrawable(PraiseAncie.this.context,R.drawable.called_becaus));
                            textChap.setTextColor(getResources().getColor(R.color.dfleddesDtyk));
                        }
                    }
                    return view;
                }
            };
            gridView.setAdapter(chapterAdapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The chapter number is parsed from the cell's text, not read from the cursor,
                    // so the text must be a plain integer: "12" gives 12.
                    selectedChapterView = view.findViewById(R.id.lruletFbick);
                    Integer selectedChapter = Integer.valueOf(selectedChapterView.getText().toString());
                    view.setSelected(true);
                    // The tapped cell gets its own drawable and white text before the reader
                    // opens.
                    selectedChapterView.setBackgroundResource(R.drawable.ephra_hallo);
                    selectedChapterView.setTextColor(getResources().getColor(android.R.color.white));

                    SharedPreferences.Editor editor = prefs.edit();
                    // The key joins "last" with the book name, so each book keeps its own
                    // last-tapped chapter.
                    editor.putString("last"+bookName, String.valueOf(selectedChapter));
                    editor.apply();

                    Intent next = new Intent(PraiseAncie.this, FacesTirzah.class);
                    next.putExtra("Book", bookId);
                    next.putExtra("Chap", selectedChapter);
                    next.putExtra("ChapQuant", chapters);
                    next.putExtra("BookName", bookName);
                    next.putExtra("tuzzahQcdne", "Chap");
                    // A non-zero daily flag finishes this screen first, so back from the reader
                    // does not return to this grid.
                    if (dailyExtra != 0)
                        finish();
                    startActivity(next);
                }
            });
        }
        // titleBook exists only when extras were present and the action bar was available, hence
        // the null check.
        if (titleBook != null)
            titleBook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NoteStore.mwindsBaptis.open(context, bookId);
                    notesShown = true;
                }
            });
        // The scroll is posted so it runs after the grid is laid out. lastChap is null whenever
        // extras were absent, which also keeps the null gridView from being used here.
        if(lastChap != null)
            gridView.post(new Runnable() {
                @Override
                public void run() {
                    gridView.setSelection(Integer.parseInt(lastChap));
                }
            });
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Home is always shown. Store and video stay visible only when their features are enabled,
        // and in night mode the night item gets the alternate title.
        MenuCompat.setGroupDividerEnabled(menu, true);
        getMenuInflater().inflate(R.menu.forever_pieces, menu);

        final MenuItem menuItemNight = menu.findItem(R.id.menu_night);
        final MenuItem menuItemHome = menu.findItem(R.id.menu_home);
        final MenuItem menuItemStore = menu.findItem(R.id.menu_store);
        final MenuItem menuItemVideo = menu.findItem(R.id.menu_video);
        
        menuItemHome.setVisible(true);
        if(!appHelper.isFeatureEnabled(context, "str")) menuItemStore.setVisible(false);
        if(!appHelper.isFeatureEnabled(context, "vid")) menuItemVideo.setVisible(false);
        if(mode == 2) menuItemNight.setTitle(getResources().getString(R.string.vdrawnSalvat));
        return true;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the cursor and the adapter so the grid and adapter drop their references when
        // the screen goes away.
        if(chapterAdapter != null) {
            chapterAdapter.swapCursor(null);
        }
        if(gridView != null) {
            gridView.setAdapter(null);
        }
        if(viewHolderCurrent != null)
            viewHolderCurrent = null;
        // The notes window may already have been closed in onStop, so this call can run after that
        // one.
        if(notesShown)
            NoteStore.mwindsBaptis.close();
        // The rating dialog, if shown, is dismissed so it does not outlive the activity window.
        if(ratingDialog != null) {
            ratingDialog.dismiss();
            ratingDialog.cancel();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent i;
        // Each branch either assigns the intent i, which is started at the end, or returns early
        // after handling the action in place.
        final int itemId = item.getItemId();

        if (itemId == R.id.menu_home) {
            if (analytics != null) analytics.logEvent(context, "Chapter menu", "Click", "Home");
            i = new Intent(this, BabylonDesolat.class);

        } else if (itemId == R.id.menu_fav) {
            if (analytics != null) analytics.logEvent(context, "Chapter menu", "Click", "Favorites");
            i = new Intent(this, FavoritesActivity.class);

        } else if (itemId == R.id.menu_notes) {
            if (analytics != null) analytics.logEvent(context, "Chapter menu", "Click", "Notes");
            i = new Intent(this, ElijahWounded.class);

        } else if (itemId == R.id.menu_high) {
            if (analytics != null) analytics.logEvent(context, "Chapter menu", "Click", "Marked");
            i = new Intent(this, ManasAmong.class);

        } else if (itemId == R.id.menu_daily) {
            if (analytics != null) analytics.logEvent(context, "Chapter menu", "Click", "Daily");
            // The stored list is read by fixed index: 0, 2 and 5 are parsed as integers, 7 as the
            // background id, and 6 is never read. An empty list does nothing, and a non-empty one
            // needs at least eight entries.
            final ArrayList<String> daily = appHelper.getStoredList(context, "dailyVerse");
            if(daily.size() > 0) {
                final int chapterCount = Integer.parseInt(daily.get(0));
                final String verseText = daily.get(1);
                final int verseBookId = Integer.parseInt(daily.get(2));
                final String verseBookName = daily.get(3);
                final String verseNumber = daily.get(4);
                int chapterNumber = Integer.parseInt(daily.get(5));
                int backgroundId = Integer.parseInt(daily.get(7));
                appHelper.shareAsImage(context, "Chap", chapterCount, verseText, verseBookName, verseNumber, chapterNumber, verseBookId, backgroundId);
            }
            return true;

        } else if (itemId == R.id.menu_random) {
            if (analytics != null) analytics.logEvent(context, "Chapter menu", "Click", "Random");
            i = new Intent(this, WithouFathers.class);
            i.putExtra("tuzzahQcdne", "Random");

        } else if (itemId == R.id.menu_night) {
            if (analytics != null) analytics.logEvent(context, "Chapter menu", "Click", "Night");
            // Mode 2 becomes 1 (day) and mode 1 becomes 2 (night); any other stored value falls
            // back to 1.
            if(mode == 2) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                mode = 1;
            } else {
                if(mode == 1) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    mode = 2;
                } else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    mode = 1;
                }
            }
            // The new mode is saved before recreate, so the rebuilt activity reads it back from
            // "modType".
            prefs.edit().putInt("modType", mode).apply();
            // Recreate is skipped when the activity is already finishing.
            if(activity != null)
                if(!activity.isFinishing())
                    activity.recreate();
            return true;

        } else if (itemId == R.id.menu_rateus) {
            if (analytics != null) analytics.logEvent(context, "Chapter menu", "Click", "Rate Us");
            appHelper.openRating(context);
            return true;

        } else if (itemId == R.id.menu_more) {
            if (analytics != null) analytics.logEvent(context, "Chapter menu", "Click", "More apps");
            i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(getResources().getString(R.string.isprinklYjfem)));

        } else if (itemId == R.id.menu_feedback) {
            if (analytics != null) analytics.logEvent(context, "Chapter menu", "Click", "Feedback");
            final Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.ednmkoJebusit)});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.ncontinRiova) + ": " + getPackageName());
            emailIntent.setType("message/rfc822");
            i = Intent.createChooser(emailIntent, getResources().getString(R.string.zmournetHold));

        } else if (itemId == R.id.menu_settings) {
            if (analytics != null) analytics.logEvent(context, "Chapter menu", "Click", "Settings") ;
            i = new Intent(this, WorkerStatut.class);

        } else if (itemId == R.id.menu_ads) {
            if (analytics != null) analytics.logEvent(context, "Chapter menu", "Click", "Remove ads");
            // Subscriptions open only when both configured strings are non-empty; otherwise the
            // click is consumed without action.
            if(!context.getResources().getString(R.string.obrokeAuthor).equals("")) {
                if(!context.getResources().getString(R.string.hthirstyZoaid).equals("")) {
                    i = new Intent(this, SubscriptionActivity.class);
                } else
                    return true;
            } else
                return true;

        } else if (itemId == R.id.menu_share) {
            if (analytics != null) analytics.logEvent(context, "Chapter menu", "Click", "Share app");
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.trefusRnuip));
            // The shared text is a resource string followed, on a new line, by the store link
            // built from this app's package name.
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.uuttermHasty)+"\n https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
            shareIntent.setType("text/plain");
            i = Intent.createChooser(shareIntent, getResources().getString(R.string.hchildsIncen));

        } else if (itemId == R.id.menu_store) {
            if (analytics != null) analytics.logEvent(context, "Chapter menu", "Click", "Store");
            appHelper.openStore(context, "str");
            return true;

        } else if (itemId == R.id.menu_video) {
            if (analytics != null) analytics.logEvent(context, "Chapter menu", "Click", "Video");
            appHelper.openStore(context, "vid");
            return true;

        } else if (itemId== android.R.id.home) {
            onBackPressed();
            return super.onOptionsItemSelected(item);

        } else {
            return super.onOptionsItemSelected(item);
        }

        // Shared tail for every branch that built an intent.
        startActivity(i);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRestart() {
        // Coming back to this screen finishes it and restarts it with the same intent, so onCreate
        // reloads the last chapter, mode and font size.
        super.onRestart();
        finish();
        startActivity(getIntent());
    }

    @Override
    public void onResume() {
        // The scale is built from text: fontSize 5 gives "1.5f", which parses to 1.5, and 12 gives
        // 1.12.
        super.onResume();
        // setup size of the text
        appHelper.applyFontScale(this, getResources().getConfiguration(), Float.parseFloat("1."+fontSize+"f"));
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The notes window is closed whenever the screen stops, not only when it is destroyed.
        if(notesShown)
            NoteStore.mwindsBaptis.close();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A null or closed cursor is ignored; otherwise each row is one chapter, so the row count
		// becomes the chapter count.
		if((cursor != null) && !cursor.isClosed() ) {			
			chapterAdapter.swapCursor(cursor);		
			chapters = cursor.getCount();
		}		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
        // Unlike onDestroy, this takes back the old cursor from the adapter and closes it.
        if(chapterAdapter != null) {
            Cursor c = chapterAdapter.swapCursor(null);
            if (c != null)
                c.close();
        }
	}
}
