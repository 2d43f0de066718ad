/*
 * Shows the list of books in a GridView fed by a CursorLoader with id 112, whose content Uri is
 * chosen by one of three tabs. Tapping a tab or swiping over the grid stores the tab under
 * "lastTab", calls selectTab to set contentUri and the scroll target, then restarts the loader;
 * onLoadFinished hands the new cursor to bookAdapter. contentUri, lastBook and the static
 * firstPartBookCount are shared by selectTab, navigateTab and onCreateLoader, so selectTab must
 * run before a loader is created or restarted. onCreate reads stored settings, counts launches to
 * decide on rating and promo dialogs and asks for notification permission, and onResume applies
 * the font scale and opens a screen named by a pending "ExtraData" value once.
 */
package offline.study.bible;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.MenuCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;

import adapters.BookAdapter;

import bible.storage.SwipeTouchListener;

import java.util.List;

import offline.study.bible.everwckji.ContentUriHolder;
import offline.study.bible.everwckji.WorkerStatut;
import offline.study.bible.activities.SubscriptionActivity;
import offline.study.bible.imaginoracle.ElijahWounded;
import offline.study.bible.imaginoracle.FacesTirzah;
import offline.study.bible.imaginoracle.ManasAmong;
import offline.study.bible.imaginoracle.PraiseAncie;
import offline.study.bible.activities.FavoritesActivity;
import offline.study.bible.imaginoracle.WithouFathers;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

/**
 * Acts as its own loader callback and EasyPermissions callback, so loader results and permission
 * results are delivered back to this instance.
 */
public class BabylonDesolat extends BaseActivity implements
        LoaderManager.LoaderCallbacks<Cursor>, EasyPermissions.PermissionCallbacks {

    /**
     * Boundary between the second and third tab's books, parsed from a string resource in
     * onCreate. selectTab compares lastBook against it and subtracts it for the third tab; a value
     * below 30 hides the tab bar.
     */
    public static int firstPartBookCount;

    /**
     * Set to this activity in onCreate and used as the LoaderManager owner, the CursorLoader
     * context and the isFinishing check before dialogs and recreate.
     */
    private AppCompatActivity hostActivity;
    private GridView bookGrid;
    private BookAdapter bookAdapter;

    private SharedPreferences.Editor prefsEditor;
    private Uri contentUri;
    private TextView titleView, selectedItemView, firstTab, secondTab, thirdTab;
    /**
     * themeMode goes straight to AppCompatDelegate.setDefaultNightMode, where 1 is MODE_NIGHT_NO
     * and 2 is MODE_NIGHT_YES; lastBook is the stored row id of the last tapped book.
     */
    private int themeMode, fontSize, lastBook;
    /**
     * launchSource falls back to "nulo" when the intent carries no "tuzzahQcdne" extra;
     * pendingExtra holds the stored "ExtraData" value read in onCreate and consumed in onResume.
     */
    private String launchSource = "nulo", pendingExtra;

    /**
     * Paired by index with toViewIds, so the cursor column "nombre" is bound into the cell view
     * with id tcandlesPtkmj.
     */
    private final String[] fromColumns = {"nombre"};
    private final int[] toViewIds = {R.id.tcandlesPtkmj};

    private BookAdapter.Listener itemListener;
    private Dialog exitDialog, promoDialog, toolDialog;

    /**
     * Builds a rationale request for one permission with the given request code, using string
     * resources for the message and buttons and the same style as the exit dialog; onCreate uses
     * it with code 20.
     */
    private PermissionRequest createPermissionRationale(final int requestCode, final String permission) {
        return new PermissionRequest.Builder(this, requestCode, permission)
                .setRationale(context.getString(R.string.jbetweTongue))
                .setPositiveButtonText(context.getString(R.string.ftrespasAchaia))
                .setNegativeButtonText(context.getString(R.string.erevelaDivisi))
                .setTheme(R.style.zmembersFormer)
                .build();
    }



    /**
     * A denial is ignored, so nothing is re-requested and no state changes.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // contentUri is still null only if the loader is created before any selectTab call; the
        // all-books Uri is then used.
        if (contentUri == null)
            contentUri = ContentUriHolder.getInstance().allBooksUri;

        // Null projection, selection, arguments and sort order ask the provider for all its
        // columns and rows in its own default order.
        return new CursorLoader(hostActivity, contentUri, null, null, null,
                null);
    }


    /**
     * Waits 500 ms so the grid can first receive data, then treats index as one past the target.
     * For index 5 it selects position 4 and smooth-scrolls position 3 to the top over 120 ms, so
     * one cell above stays visible; index 0 does nothing.
     */
    public void scrollGridTo(final GridView grid, final int index) {
        if (grid != null) {
            // The runnable is kept in scrollRunnable so onPause and onDestroy can remove it; a
            // later call overwrites the field, so the most recent post is the one that gets
            // removed.
            grid.postDelayed(scrollRunnable = new Runnable() {
                public void run() {
                    if (index > 0) {
                        grid.setSelection(index - 1);
                        grid.smoothScrollToPositionFromTop(index - 2, 0,
                                120);
                    }
                }
            }, 500);
        }
    }

    private Runnable scrollRunnable;

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {

        // A closed cursor is skipped. swapCursor is used here and the returned old cursor is left
        // open, because the loader that produced it manages its lifetime.
        if (cursor != null && !cursor.isClosed())
            bookAdapter.swapCursor(cursor);
    }

    
    /**
     * super is never called, so Back does not finish the screen by itself; a new dialog is built
     * on every press and the choice is left to its buttons.
     */
    @Override
    public void onBackPressed() {
        exitDialog = new Dialog(this, R.style.zmembersFormer);
        exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        exitDialog.setCancelable(true);
        LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(
                R.layout.thanksg_behold, null);
        Button yesButton = layout.findViewById(R.id.yes);
        Button moreButton = layout.findViewById(R.id.more);
        Button noButton = layout.findViewById(R.id.no);
        ImageView closeIcon = layout.findViewById(R.id.zhandeHaman);
        exitDialog.setContentView(layout);
        // The dialog is shown only while the activity is alive, so it is not attached to a window
        // that is going away; the listeners below are set after show, before any tap can reach
        // them.
        if (hostActivity != null && ! hostActivity.isFinishing())
            exitDialog.show();

        yesButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
                exitDialog.cancel();
                // The running flag is cleared before finishAffinity closes this task's activities.
                appHelper.setRunning(getApplicationContext(), false);
                finishAffinity();
            }
        });

        noButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
            }
        });

        moreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
                exitDialog.cancel();

                // Logs the choice, opens the address from a string resource in a viewer app, then
                // closes the app the same way as the yes button.
                analytics.logEvent(context, "Exit menu", "Button", "More");

                Intent browserIntent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string.isprinklYjfem)));
                startActivity(browserIntent);

                appHelper.setRunning(getApplicationContext(), false);
                finishAffinity();
            }
        });

        closeIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses without cancel, like the no button, and leaves the app running.
                if (exitDialog != null)
                    exitDialog.dismiss();
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or they return null.
        setContentView(R.layout.wickedn_delight);
        hostActivity = BabylonDesolat.this;
        
        appHelper.setupWindow(context, getWindow());

        firstTab = findViewById(R.id.aqhzuTossi);
        secondTab = findViewById(R.id.xqtbrLeanet);
        thirdTab = findViewById(R.id.gequhCompany);
        // Integer.parseInt throws NumberFormatException if the resource text is not a whole
        // number, which would stop onCreate.
        firstPartBookCount = Integer.parseInt(context.getString(R.string.spleasOxhib));

        LinearLayout tabBar = findViewById(R.id.buproaReproac);
        if (firstPartBookCount < 30) {
            tabBar.setVisibility(View.GONE);
        }


        // Two stores are read: prefs for screen state and the default preferences for values kept
        // with the settings defined in R.xml.pref.
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        AppState.textKey = prefs.getString("gmevobNazaret", "DEFAULT");

        // The default font size comes from a string resource, so it must also parse as an int.
        fontSize = prefs.getInt("fontSize", Integer.parseInt(context.getString(R.string.hdaggerWorse)));
        lastBook = prefs.getInt("lastBook", 0);
        String lastTab = prefs.getString("lastTab", "aqhzuTossi");
        int numRun = prefs.getInt("numRun", 0);
        int isAlarm = prefs.getInt("isAlarm", 0);
        themeMode = prefs.getInt("modType", 1);
        String verTime = defaultPrefs.getString("verTime", appHelper.getDefaultVerseTime());
        pendingExtra = prefs.getString("ExtraData", "");

        int rateMeNow = prefs.getInt("rateMeNow", 0);
        int rateMeTool = prefs.getInt("rateMeTool", 0);

        // The current grant states are written into the default preferences on every create, so
        // the stored flags follow changes made in system settings. Before Android M the overlay
        // flag is false and the short-circuit keeps canDrawOverlays from being called.
        boolean locationPermitted = EasyPermissions.hasPermissions(hostActivity.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
        boolean readStatePermitted = EasyPermissions.hasPermissions(hostActivity.getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
        boolean overlayDrawPermitted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(context);

        defaultPrefs.edit().putBoolean("pref_perm_location", locationPermitted).apply();
        defaultPrefs.edit().putBoolean("pref_perm_state", readStatePermitted).apply();
        defaultPrefs.edit().putBoolean("pref_perm_overlay", overlayDrawPermitted).apply();

        // With readAgain false, defaults from R.xml.pref are filled in only for keys not yet set.
        PreferenceManager.setDefaultValues(this, R.xml.pref, false);

        // One editor is shared by the tab and grid listeners; each put is followed by apply to
        // write it.
        prefsEditor = prefs.edit();

        AppCompatDelegate.setDefaultNightMode(themeMode);


        Bundle args = getIntent().getExtras();
        // A missing or empty extras bundle keeps "nulo"; a bundle without the key yields null,
        // which the next check also turns into "nulo".
        if (args != null && !args.isEmpty()) {
            launchSource = args.getString("tuzzahQcdne");
        }
        if (launchSource == null || launchSource.isEmpty()) {
            launchSource = "nulo";
        }

        if (analytics != null)
            analytics.logScreen(this, "Home");

        // Only launches whose source is "Splash" or "IntroActivity" count as runs, so opening this
        // screen from elsewhere in the app does not raise numRun.
        if (launchSource.equals("Splash") || launchSource.equals("IntroActivity")) {
            numRun++;
            prefs.edit().putInt("numRun", numRun).apply();
            if (appHelper.shouldSchedule(context)) {
                appHelper.schedule(context);
            }
            // While rateMeTool is 0, the tool dialog appears on every even run from 2 on: runs 2,
            // 4, 6 and so on.
            if (rateMeTool == 0 && numRun >= 2 && numRun % 2 == 0) {
                toolDialog = appHelper.showRateDialog(context, "tool");
            }
            // While rateMeNow is 0 and canRate allows it, the promo dialog appears on the listed
            // runs only. For example run 3 can show it, while run 4 shows the tool dialog and not
            // this one.
            if (rateMeNow == 0 && (numRun == 3 || numRun == 5 || numRun == 7
                    || numRun == 11 || numRun == 15 || numRun == 19 || numRun == 23 || numRun == 27 || numRun == 33
                    || numRun == 39 || numRun == 45) && appHelper.canRate(context)) {
                if (launchSource != null && analytics != null) {
                    promoDialog = appHelper.showPromoDialog(context, hostActivity);
                }
            }
        }
        // Replaces the default title with a custom view whose text view also opens the promo
        // dialog when tapped.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            LayoutInflater inflater = LayoutInflater.from(BabylonDesolat.this);
            View customView = inflater.inflate(R.layout.forbid_jcpkr,
                    null);
            titleView = customView.findViewById(R.id.gfriendsFirstb);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(customView);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setElevation((float) 0);
            titleView.setText(getResources().getString(R.string.spoureHirelin));
        }

        bookGrid = findViewById(R.id.wlivedRender);

        // Single choice mode lets the grid keep the tapped cell marked as selected.
        bookGrid.setTextFilterEnabled(true);
        bookGrid.setChoiceMode(GridView.CHOICE_MODE_SINGLE);

        // Runs before initLoader so contentUri already holds the saved tab's Uri when
        // onCreateLoader runs.
        selectTab(lastTab, bookGrid);

        // The same id 112 is used by the tab listeners' restartLoader calls, which replace this
        // loader with one built from the current contentUri.
        LoaderManager.getInstance(hostActivity).initLoader(112, null, this);
        bookAdapter = new BookAdapter(context, R.layout.plumme_sinned, null, fromColumns, toViewIds, 2) {};
        bookGrid.setAdapter(bookAdapter);

        // Each tab listener follows the same order: lock the grid for 1000, store the tab, call
        // selectTab to change contentUri, then restart the loader. Restarting before selectTab
        // would load the previous tab's Uri.
        firstTab.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                appHelper.lockView(bookGrid, 1000);
                prefsEditor.putString("lastTab", "aqhzuTossi").apply();
                selectTab("aqhzuTossi", bookGrid);
                LoaderManager.getInstance(hostActivity).restartLoader(112, null, BabylonDesolat.this);
            }
        });
        secondTab.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                appHelper.lockView(bookGrid, 1000);
                prefsEditor.putString("lastTab", "xqtbrLeanet").apply();
                selectTab("xqtbrLeanet", bookGrid);
                LoaderManager.getInstance(hostActivity).restartLoader(112, null, BabylonDesolat.this);
            }
        });
        thirdTab.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                appHelper.lockView(bookGrid, 1000);
                prefsEditor.putString("lastTab", "gequhCompany").apply();
                selectTab("gequhCompany", bookGrid);
                LoaderManager.getInstance(hostActivity).restartLoader(112, null, BabylonDesolat.this);
            }
        });

        bookGrid.setOnItemClickListener(new OnItemClickListener() {
            // The name comes from the tapped cell's text view, which shows the "nombre" column, so
            // it matches what the user saw.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedItemView = view.findViewById(R.id.tcandlesPtkmj);
                String bookName = selectedItemView.getText().toString();
                // The row id becomes lastBook. selectTab later scrolls to it and, for the second
                // part, subtracts firstPartBookCount from it.
                prefsEditor.putInt("lastBook", (int) id);
                prefsEditor.apply();
                view.setSelected(true);
                // Opens PraiseAncie with the row id as "Book", the shown name and "Main" as the
                // source extra.
                Intent chaptersIntent = new Intent(BabylonDesolat.this, PraiseAncie.class);
                chaptersIntent.putExtra("Book", (int) id);
                chaptersIntent.putExtra("BookName", bookName);
                chaptersIntent.putExtra("tuzzahQcdne", "Main");
                startActivity(chaptersIntent);
            }
        });

        // A tap on the title logs the event and shows the promo dialog without any run-count
        // check.
        titleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                analytics.logEvent(context, "Home title", "Click", "Play");
                promoDialog = appHelper.showPromoDialog(context, BabylonDesolat.this);
            }
        });

        // Swiping over the grid moves to the neighbouring tab
        bookGrid.setOnTouchListener(new SwipeTouchListener(this) {
            // Both swipe directions go through navigateTab, which clicks a tab so the swipe runs
            // the same code as a tap.
            @Override
            public void onSwipePrevious() {
                navigateTab("prev");
            }
            @Override
            public void onSwipeNext() {
                navigateTab("next");
            }
        });


        appHelper.applySettings(AppState.getSettings());

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
        // request; the result comes back through onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !EasyPermissions.hasPermissions(context, Manifest.permission.POST_NOTIFICATIONS)) {
            EasyPermissions.requestPermissions(createPermissionRationale(20, Manifest.permission.POST_NOTIFICATIONS));
        }

        return;
    }


    /**
     * The store and video items are hidden when their feature flags "str" and "vid" are off, and
     * the night item gets another title when themeMode is 2; returning true shows the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuCompat.setGroupDividerEnabled(menu, true);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.forever_pieces, menu);
        MenuItem nightItem = menu.findItem(R.id.menu_night);


        MenuItem storeItem = menu.findItem(R.id.menu_store);
        MenuItem videoItem = menu.findItem(R.id.menu_video);

        if (!appHelper.isFeatureEnabled(context, "str"))
            storeItem.setVisible(false);

        if (!appHelper.isFeatureEnabled(context, "vid"))
            videoItem.setVisible(false);

        if (this.themeMode == 2) {
            nightItem.setTitle(getResources().getString(R.string.vdrawnSalvat));
        }

        return true;
    }

    @Override
    public void onDestroy() {
        // Releases what this screen holds: the adapter and its cursor, the three dialogs so they
        // are not left attached to a destroyed window, and a pending scroll.
        super.onDestroy();

        appHelper.setActive(false, this);

        pendingExtra = null;

        if(bookGrid!= null) bookGrid.setAdapter(null);
        if(bookAdapter!= null) bookAdapter.swapCursor(null);
        if(itemListener!= null) itemListener = null;

        if(exitDialog != null) {
            exitDialog.dismiss();
            exitDialog.cancel();
        }
        if (promoDialog != null) {
            promoDialog.dismiss();
            promoDialog.cancel();
        }
        if (toolDialog != null) {
            toolDialog.dismiss();
            toolDialog.cancel();
        }
        if (scrollRunnable != null && bookGrid != null) bookGrid.removeCallbacks(scrollRunnable);
        // The pending "ExtraData" value in "BiblePreferences" is emptied here, so a request not
        // consumed by onResume is dropped once the screen is destroyed.
        getApplicationContext().getSharedPreferences("BiblePreferences", MODE_MULTI_PROCESS).edit().putString("ExtraData", "").apply();
    }


    /**
     * Most branches only build an intent and fall through to the single startActivity at the end;
     * branches that act directly, and unknown ids, return true early.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        int menu_item_id = item.getItemId();

        if (menu_item_id == R.id.menu_fav) {

            if (analytics != null) {
                analytics.logEvent(context, "Home menu", "Click", "Favorites");
            }

            intent = new Intent(this, FavoritesActivity.class);
        } else if (menu_item_id == R.id.menu_notes) {

            if (analytics != null) {
                analytics.logEvent(context, "Home menu", "Click", "Notes");
            }

            intent = new Intent(this, ElijahWounded.class);
        } else if (menu_item_id == R.id.menu_high) {

            if (analytics != null) {
                analytics.logEvent(context, "Home menu", "Click", "Marked");
            }

            intent = new Intent(this, ManasAmong.class);
        }else if (menu_item_id == R.id.menu_daily) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter menu", "Click", "Daily");
            }
            // The stored list is read by position: 0 chapter count, 1 text, 2 book id, 3 book
            // name, 4 verse number, 5 chapter number, 7 image id. A non-empty list needs at least
            // eight entries and numeric values at 0, 2, 5 and 7, or the parse or get throws.
            List<String> dailyVerse = appHelper.getStoredList(context, "dailyVerse");
            if (dailyVerse.size() > 0) {
                int chapterCount = Integer.parseInt(dailyVerse.get(0));
                String v_text = dailyVerse.get(1);
                int b_id = Integer.parseInt(dailyVerse.get(2));
                String b_name = dailyVerse.get(3);
                String v_number = dailyVerse.get(4);
                int c_number = Integer.parseInt(dailyVerse.get(5));
                int imgId = Integer.parseInt(dailyVerse.get(7));
                appHelper.shareAsImage(context, "Main", chapterCount, v_text, b_name, v_number, c_number, b_id, imgId);
                return true;
            } else {
                // With no stored daily verse the menu opens WithouFathers in "Random" mode.
                intent = new Intent(this, WithouFathers.class);
                intent.putExtra("tuzzahQcdne", "Random");
            }
        } else if (menu_item_id == R.id.menu_random) {

            if (analytics != null) {
                analytics.logEvent(context, "Chapter menu", "Click", "Random");
            }

            intent = new Intent(this, WithouFathers.class);
            intent.putExtra("tuzzahQcdne", "Random");
        } else if (menu_item_id == R.id.menu_night) {

            if (analytics != null) {
                analytics.logEvent(context, "Home menu", "Click", "Night");
            }

            // Any value other than 1 switches to 1, and 1 switches to 2. For example a stored 3
            // becomes 1, and the next tap makes it 2.
            if (themeMode == 2 || themeMode != 1) {
                themeMode = 1;
                AppCompatDelegate.setDefaultNightMode(themeMode);
            } else {
                themeMode = 2;
                AppCompatDelegate.setDefaultNightMode(themeMode);
            }
            // The mode is stored before recreate, so the new instance's onCreate reads it back
            // from "modType" and applies it again.
            prefs.edit().putInt("modType", themeMode).apply();
            if(hostActivity != null && !hostActivity.isFinishing()) this.hostActivity.recreate();
            return true;
        } else if (menu_item_id == R.id.menu_rateus) {

            if (analytics != null) {
                analytics.logEvent(context, "Home menu", "Click", "Rate Us");
            }

            appHelper.openRating(context);
            return true;
        } else if (menu_item_id == R.id.menu_more) {

            if (analytics != null) {
                analytics.logEvent(context, "Home menu", "Click", "More apps");
            }

            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getResources().getString(R.string.isprinklYjfem)));
        } else if (menu_item_id == R.id.menu_feedback) {

            if (analytics != null) {
                analytics.logEvent(context, "Home menu", "Click", "Feedback");
            }

            // The message/rfc822 type narrows the chooser to mail apps; the subject ends with the
            // package name to identify the app.
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL,
                    new String[]{getResources().getString(R.string.ednmkoJebusit)});
            intent.putExtra(Intent.EXTRA_SUBJECT,
                    getResources().getString(R.string.ncontinRiova) + ": " + getPackageName());
            intent.setType("message/rfc822");
            intent = Intent.createChooser(intent,
                    getResources().getString(R.string.zmournetHold));
        } else if (menu_item_id == R.id.menu_settings) {

            if (analytics != null) {
                analytics.logEvent(context, "Home menu", "Click", "Settings");
            }

            intent = new Intent(this, WorkerStatut.class);
        } else if (menu_item_id == R.id.menu_ads) {

            if (analytics != null) {
                analytics.logEvent(context, "Home menu", "Click", "Remove ads");
            }

            String xBase64 = getResources().getString(R.string.obrokeAuthor);
            String yBase64 = getResources().getString(R.string.hthirstyZoaid);

            // The subscription screen opens only when both string resources are non-empty;
            // otherwise the tap does nothing.
            if (xBase64.equals("") || yBase64.equals(""))
                return true;

            intent = new Intent(this, SubscriptionActivity.class);
        } else if (menu_item_id == R.id.menu_share) {

            if (analytics != null) {
                analytics.logEvent(context, "Home menu", "Click", "Share app");
            }

            // The shared text is a resource string followed by a store address built from this
            // app's package name.
            intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT,
                    getResources().getString(R.string.trefusRnuip));
            intent.putExtra(
                    Intent.EXTRA_TEXT,
                    getResources().getString(R.string.uuttermHasty)
                            + "\n https://play.google.com/store/apps/details?id="
                            + getApplicationContext().getPackageName());
            intent.setType("text/plain");
            intent = Intent.createChooser(intent,
                    getResources().getString(R.string.hchildsIncen));
        } else if (menu_item_id == R.id.menu_store) {

            if (analytics != null) {
                analytics.logEvent(context, "Home menu", "Click", "Store");
            }

            appHelper.openStore(context, "str");
            return true;
        } else if (menu_item_id == R.id.menu_video) {

            if (analytics != null) {
                analytics.logEvent(context, "Home menu", "Click", "Video");
            }

            appHelper.openStore(context, "vid");
            return true;
        } else {
            return true;
        }

        startActivity(intent);
        return true;
    }

    /**
     * Unlike onLoadFinished, this closes the cursor the adapter gave back, after detaching it so
     * the grid does not keep reading it.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        if(bookAdapter!= null){
            final Cursor oldCursor = bookAdapter.swapCursor(null);
            if (oldCursor != null) {
                oldCursor.close();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the delayed scroll so it does not run while the screen is paused.
        if (bookGrid != null && scrollRunnable != null) bookGrid.removeCallbacks(scrollRunnable);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Hands the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }


    @Override
    public void onResume() {
        super.onResume();
        // finish() does not return from this method, so the font scale and the "ExtraData" steps
        // below still run.
        if (appHelper.shouldFinish(this))
            finish();


        // The stored font size setting becomes a scale factor such as 1.2
        String scaleText = "1." + this.fontSize + "f";

        // The text is built from the int by string joining: fontSize 2 gives "1.2f" and 1.2,
        // fontSize 15 gives 1.15; parseFloat accepts the trailing f. A negative value gives text
        // such as "1.-2f", which throws.
        appHelper.applyFontScale(this, getResources().getConfiguration(), Float.parseFloat(scaleText));

        // Opens the screen requested through the stored "ExtraData" value
        if (pendingExtra != null && !pendingExtra.equals("")) {
            Intent intent = null;
            // An unknown value builds no intent, so pendingExtra stays set and is tried again on
            // the next resume.
            switch (pendingExtra) {
                case "Random":
                    intent = new Intent(context, WithouFathers.class);
                    break;
                case "Daily":
                    // The intent is created even with no stored verse, and is then started without
                    // the verse extras.
                    intent = new Intent(context, WithouFathers.class);
                    List<String> dailyVerse = appHelper.getStoredList(context, "dailyVerse");
                    if (dailyVerse.size() > 0) {
                        int chapterCount = Integer.parseInt(dailyVerse.get(0));
                        String v_text = dailyVerse.get(1);
                        int b_id = Integer.parseInt(dailyVerse.get(2));
                        String b_name = dailyVerse.get(3);
                        // Same list layout as the daily menu item, but the verse number is parsed
                        // to an int here.
                        int v_number = Integer.parseInt(dailyVerse.get(4));
                        int c_number = Integer.parseInt(dailyVerse.get(5));
                        int imgId = Integer.parseInt(dailyVerse.get(7));

                        intent.putExtra("ChapQuant", chapterCount);
                        intent.putExtra("v_text", v_text);
                        intent.putExtra("b_name", b_name);
                        intent.putExtra("v_number", v_number);
                        intent.putExtra("c_number", c_number);
                        intent.putExtra("b_id", b_id);
                        intent.putExtra("imgBg", imgId);
                        intent.putExtra("tuzzahQcdne", "Daily");
                    }
                    break;
                case "Favorites":
                    intent = new Intent(context, FavoritesActivity.class);
                    break;
                case "Notes":
                    intent = new Intent(context, ElijahWounded.class);
                    break;
                case "Settings":
                    intent = new Intent(context, WorkerStatut.class);
                    break;
                case "Remember":
                    intent = new Intent(context, FacesTirzah.class);
                    // Reads the same positions as the daily list, apart from 1 and 7, and passes
                    // "Daily" as 0 with "Remember" as the source.
                    List<String> rememberVerse = appHelper.getStoredList(context, "rememberVerse");
                    if (rememberVerse.size() > 0) {
                        int chapterCount = Integer.parseInt(rememberVerse.get(0));
                        int b_id = Integer.parseInt(rememberVerse.get(2));
                        String b_name = rememberVerse.get(3);
                        int c_number = Integer.parseInt(rememberVerse.get(5));
                        int v_number = Integer.parseInt(rememberVerse.get(4));
                        intent.putExtra("Book", b_id);
                        intent.putExtra("Chap", c_number);
                        intent.putExtra("Ver", v_number);
                        intent.putExtra("ChapQuant", chapterCount);
                        intent.putExtra("BookName", b_name);
                        intent.putExtra("Daily", 0);
                        intent.putExtra("tuzzahQcdne", "Remember");
                    }
                    break;
            }
            if (intent != null) {
                // pendingExtra is cleared in memory and in prefs before starting, so returning to
                // this screen does not open the same screen again.
                pendingExtra = null;
                prefs.edit().putString("ExtraData", "").apply();
                // FLAG_ACTIVITY_NEW_TASK is added because the intents are built with the context
                // field rather than this activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
        return;
    }


    @Override
    public void onStart() {
        super.onStart();
        // The same check as onResume runs at start, so the screen closes as soon as it becomes
        // visible when appHelper says it should.
        if (appHelper.shouldFinish(this))
            finish();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    // Highlights the chosen tab, switches the content Uri and scrolls to the last opened book
    public void selectTab(String tab, GridView grid) {
        // Each case marks one tab with the drawable and the accent color, clears the other two
        // with resource 0 and white text, and sets contentUri; it does not reload, callers restart
        // the loader.
        switch (tab) {
            case "xqtbrLeanet":
                this.secondTab.setBackgroundResource(R.drawable.putteth_garmen);
                this.thirdTab.setBackgroundResource(0);
                this.firstTab.setBackgroundResource(0);
                this.firstTab.setTextColor(Color.WHITE);
                this.thirdTab.setTextColor(Color.WHITE);
                this.secondTab.setTextColor(getResources().getColor(R.color.lircCleanse));
                this.contentUri = ContentUriHolder.getInstance().firstPartUri;
                // Example with firstPartBookCount 39: lastBook 45 here gives index 0 and no
                // scroll, while lastBook 12 scrolls to index 12. lastBook equal to 39 still
                // scrolls on this tab.
                if (this.lastBook > this.firstPartBookCount) {
                    scrollGridTo(grid, 0);
                    return;
                }
                scrollGridTo(grid, this.lastBook);
                return;
            case "gequhCompany":
                this.thirdTab.setBackgroundResource(R.drawable.putteth_garmen);
                this.firstTab.setBackgroundResource(0);
                this.secondTab.setBackgroundResource(0);
                this.firstTab.setTextColor(Color.WHITE);
                this.thirdTab.setTextColor(getResources().getColor(R.color.lircCleanse));
                this.secondTab.setTextColor(Color.WHITE);
                this.contentUri = ContentUriHolder.getInstance().secondPartUri;
                // The index is made relative to the third tab's list: with firstPartBookCount 39
                // and lastBook 45 the index is 6, so position 5 is selected; lastBook 12 gives
                // index 0 and no scroll.
                if (this.lastBook < this.firstPartBookCount) {
                    scrollGridTo(grid, 0);
                    return;
                }
                scrollGridTo(grid, this.lastBook - this.firstPartBookCount);
                return;
            case "aqhzuTossi":
                this.firstTab.setBackgroundResource(R.drawable.putteth_garmen);
                this.thirdTab.setBackgroundResource(0);
                this.secondTab.setBackgroundResource(0);
                this.firstTab.setTextColor(getResources().getColor(R.color.lircCleanse));
                this.thirdTab.setTextColor(Color.WHITE);
                this.secondTab.setTextColor(Color.WHITE);
                this.contentUri = ContentUriHolder.getInstance().allBooksUri;
                scrollGridTo(grid, this.lastBook);
                return;
            // An unknown saved tab name falls back to the all-books tab, matching the "aqhzuTossi"
            // case.
            default:
                this.firstTab.setBackgroundResource(R.drawable.putteth_garmen);
                this.thirdTab.setBackgroundResource(0);
                this.secondTab.setBackgroundResource(0);
                this.firstTab.setTextColor(getResources().getColor(R.color.lircCleanse));
                this.thirdTab.setTextColor(Color.WHITE);
                this.secondTab.setTextColor(Color.WHITE);
                this.contentUri = ContentUriHolder.getInstance().allBooksUri;
                scrollGridTo(grid, this.lastBook);
                return;
        }

    }

    /**
     * A grant needs no action here.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    public void navigateTab(String dir) {
        // Tabs are matched by reference, not equals(). This works only while contentUri holds one
        // of the very Uri objects that selectTab copied from ContentUriHolder; any other value makes
        // the swipe do nothing. "next" cycles all books, first part, second part, then back to
        // all; "prev" runs the same cycle backwards.
        switch (dir) {
            // performClick runs the tab's listener, so a swipe also stores the tab and restarts
            // the loader; a dir other than "next" or "prev" is ignored.
            case "next":
                if (contentUri == ContentUriHolder.getInstance().allBooksUri) {
                    secondTab.performClick();
                } else if (contentUri == ContentUriHolder.getInstance().firstPartUri) {
                    thirdTab.performClick();
                } else if (contentUri == ContentUriHolder.getInstance().secondPartUri) {
                    firstTab.performClick();
                }
                break;
            case "prev":
                if (contentUri == ContentUriHolder.getInstance().allBooksUri) {
                    thirdTab.performClick();
                } else if (contentUri == ContentUriHolder.getInstance().firstPartUri) {
                    firstTab.performClick();
                } else if (contentUri == ContentUriHolder.getInstance().secondPartUri) {
                    secondTab.performClick();
                }
                break;
        }

    }
}
