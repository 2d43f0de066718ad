/*
 * Shows one chapter as a scrolling list of verses and lets the reader mark, favourite, annotate,
 * copy, share, search and listen to them. Verses come from a CursorLoader with id 112 and are
 * bound through a VerseAdapter built by createAdapter. Every change to verse data (a mark, a
 * favourite, an option toggle, the end of a search) restarts that loader, and onLoadFinished swaps
 * the fresh cursor into whichever adapter is current, so rows are repainted from the database
 * rather than edited in place. Speech uses one static TextToSpeech: initSpeech creates it, and its
 * onInit callback starts chapter or verse playback, with speakIndex and cursorCount tracking
 * progress through the chapter. Ads come from a chain of native, banner and web sources that hand
 * over to each other on failure, counted by adStep, and chapter navigation opens a new instance of
 * this activity with the target book and chapter in its extras.
 */
package offline.study.bible.imaginoracle;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;

import adapters.VerseAdapter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuCompat;

import app.verse.notes.ChapterDialogs;
import app.verse.notes.ReaderState;
import app.verse.notes.VerseNoteDialog;

import bible.storage.LinkMovement;
import bible.storage.SwipeTouchListener;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.facebook.share.model.ShareLinkContent;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import offline.study.bible.BabylonDesolat;
import offline.study.bible.BaseActivity;
import offline.study.bible.R;
import offline.study.bible.AppState;
import offline.study.bible.activities.FavoritesActivity;
import offline.study.bible.activities.SubscriptionActivity;
import offline.study.bible.everwckji.ContentUriHolder;
import offline.study.bible.everwckji.WorkerStatut;

public class FacesTirzah extends BaseActivity implements SearchView.OnQueryTextListener, androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Static, so the engine outlives a single instance and the next instance of this screen finds
     * it; initSpeech shuts down any engine still held before it creates a new one. Every use
     * checks both the reference and get() for null, because the collector may clear a soft
     * reference at any time and releaseSpeech sets the field itself to null.
     */
    private static SoftReference<TextToSpeech> tts;
    private ListView listView;
    private VerseAdapter adapter;
    private androidx.appcompat.app.AppCompatActivity activity;
    private UtteranceProgressListener utteranceListener;
    /**
     * Set to true in onInit once the engine reports success and the settings are applied, and set
     * to false by an init error or an utterance error. While it is false, the listen actions call
     * initSpeech instead of speaking straight away.
     */
    private boolean ttsReady;
    /**
     * Set by an orientation change detected in onCreate, by onConfigurationChanged, onRestart and
     * onNewIntent; onResume shows an interstitial only while it is false. Nothing in this class
     * sets it back to false, so after any of those events the interstitial check stays off for the
     * rest of this instance.
     */
    private boolean configChanged;
    private String audioLanguage;
    private String audioVoice;
    private ProgressDialog progressDialog;
    /**
     * Rate and pitch read in initSpeech. A stored 0 means the preference was never set and becomes
     * 1.1 for rate or 0.8 for pitch; any other stored integer n becomes n / 10.
     */
    private double speechRate;
    private double speechPitch;
    private ImageView commentsIcon;
    private ImageView notesIcon;
    private ImageView numbersIcon;
    private ImageView soundIcon;
    /**
     * The book name, chapter number, book id, verse number, daily flag and chapter count below are
     * filled from the intent extras in onCreate. verseNumber stays 0 when no verse was requested,
     * and dailyFlag is 1 when the screen was opened for a daily verse, which changes row colours
     * and makes navigation finish this screen.
     */
    private String bookName;
    private int chapterNumber;
    private int bookId;
    private int verseNumber;
    private int dailyFlag;
    private int chapterCount;
    /**
     * Last cursor taken from the adapter by getView, the item-click listener or the context menu
     * handler. onDestroy closes it after the adapter has been given a null cursor.
     */
    private Cursor cursor;
    /**
     * Display options persisted under the keys showComments, showNotes and showNumbers.
     * toggleOption flips them and then builds a new adapter, because createAdapter captures them
     * as fixed arguments.
     */
    private boolean showComments;
    private boolean showNotes;
    private boolean showNumbers;
    private boolean purchased;
    /**
     * Number of books, read from preferences with 0 as default. navigateChapter moves forward to
     * the next book only while its id is at most this value, and onCreate greys the next arrow on
     * the last chapter of book bookTotal.
     */
    private int bookTotal;
    /**
     * Looked up from bookId in onCreate. Subheading and commentary queries take this value as
     * their book key, not bookId.
     */
    private int bookNumber;
    /**
     * Value of the tuzzahQcdne string extra. "Remember" makes back presses also open PraiseAncie,
     * and "After", "Daily" and "Remember" suppress the interstitial in onResume.
     */
    private String openSource;
    private Dialog exitDialog;
    /**
     * True while the search action view is expanded or a non-empty query is active. speakChapter
     * and speakVerse refuse to speak while it is set, since the adapter then holds filtered rows
     * rather than the chapter.
     */
    private boolean searching;
    /**
     * Row count of the cursor last given to speakChapter; onDone compares speakIndex against it to
     * tell when the chapter has been spoken to the end.
     */
    private int cursorCount;
    /**
     * Set by onReceivedError and cleared at each page start, so it reflects only the most recent
     * load; onPageFinished hides the web banner while it is set.
     */
    private boolean pageError;
    private WebView webView;
    private com.google.android.material.bottomsheet.BottomSheetDialog bottomSheet;
    /**
     * Options menu kept from onCreateOptionsMenu so toggleOption can retitle its items. It is null
     * until the menu has been created, which toggleOption checks.
     */
    private Menu menu;
    private LinearLayout scrollHintLayout;
    private LinearLayout adContainer;
    private RelativeLayout loadingLayout;
    private TextView emptyText;
    private com.google.android.gms.ads.nativead.NativeAd admobNativeAd;
    private NativeAdLayout nativeAdLayout;
    private NativeBannerAd nativeBannerAd;
    private LinearLayout facebookAdView;
    private NativeAdView nativeAdView;
    private AdView bannerAdView;
    /**
     * Holder of the row most recently bound in getView. onDestroy drops it.
     */
    private VerseAdapter.ViewHolder viewHolder;
    // Ad sources are tried in turn; once more than maxAdStep have failed the web banner is used.
    private int adStep = 1;
    /**
     * With adStep starting at 1 and each failed or skipped source adding one, six counted steps
     * bring it to 7, and the next loader call switches to the web banner.
     */
    private final int maxAdStep = 6;
    private int accentColor;
    private int backgroundColor;
    private TextView titleText;
    private ViewGroup rootView;
    private int textColor;
    private int commentColor;
    private int nightMode;
    private int fontSize;
    private int highlightColor;
    /**
     * Cursor columns bound, in this order, to the two view ids below: the verse number to the
     * first and the verse text to the second. getView reads both views back after binding.
     */
    private final String[] columnNames = new String[]{"numero", "texto"};
    private final int[] columnViewIds = new int[]{R.id.nikyupStaye, R.id.ksowestLooked};
    private Runnable pendingToast;
    /**
     * Used only for the delayed message posted in onNewIntent, which onPause and onDestroy remove
     * again.
     */
    private final ActivityHandler handler = new ActivityHandler(this);
    /**
     * Cursor position chapter playback resumes from. onDone raises it by one for each finished
     * verse of the chapter and sets it back to 0 at the end of the chapter, after a single verse,
     * or on an error; speakChapter skips the spoken title unless it is 0.
     */
    private int speakIndex;
    /**
     * These three flags record that the font, note or chapter dialog was opened from here, so
     * onPause, onStop and onDestroy only dismiss or release the shared dialog objects this screen
     * actually used.
     */
    private boolean textSizeOpened;
    private boolean notesOpened;
    private boolean chaptersOpened;
    /**
     * Attached to the list in onCreate; both callbacks are empty, so scrolling triggers nothing in
     * this class.
     */
    public AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {}
    };

    /**
     * Wraps an utterance id in the parameter map taken by the HashMap overloads of speak and
     * playSilence. The id comes back in the UtteranceProgressListener callbacks, which is how
     * onDone tells chapter verses, single verses, headers and pauses apart.
     */
    private HashMap<String, String> buildUtteranceParams(String utteranceId) {
        HashMap<String, String> params = new HashMap<>();
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
        return params;
    }

    /**
     * Counts one failed or skipped ad source. Each loader compares the count with maxAdStep before
     * doing anything else and hands over to loadWebBannerAd once it is exceeded, which ends the
     * chain.
     */
    private void incrementAdStep() {
        adStep++;
    }

    /**
     * Audience Network native banner, one of the sources in the ad chain. When that network is
     * disabled or there is no container, it counts a step and hands over to loadAdmobNativeAd; a
     * load error does the same. For example, starting at adStep 1 with every source failing in
     * turn, this native ad, the AdMob native ad and the AdMob banner each fail twice, the count
     * reaches 7, and the next call here goes straight to the web banner.
     */
    private void loadFacebookNativeAd() {
        // Checked first so a run of failures ends in the web banner instead of cycling between the
        // networks for ever.
        if (adStep > maxAdStep) {
            loadWebBannerAd();
            return;
        }
        // Both the helper's setting and the global flag must allow this network, and a container
        // must exist for anything to be shown.
        if (!appHelper.isFacebookEnabled(this) || !AppState.facebookAdsEnabled || adContainer == null) {
            incrementAdStep();
            loadAdmobNativeAd();
            return;
        }
        nativeBannerAd = new NativeBannerAd(context, getString(R.string.dholydWomen));
        NativeAdListener listener = new NativeAdListener() {
            // Removes the view an earlier successful load may have added, logs the SDK message and
            // falls through to the next source with one more step counted.
            @Override
            public void onError(Ad ad, AdError adError) {
                analytics.logEvent(context, "Facebook", "Native", "Error: " + adError.getErrorMessage());
                adContainer.removeView(facebookAdView);
                incrementAdStep();
                loadAdmobNativeAd();
            }

            // Inflates the ad row into the NativeAdLayout of the activity layout, fills advertiser
            // name, body text and call to action, and puts the SDK's options icon into the choices
            // container. unregisterView runs first so the ad is detached from any view it was
            // registered with before.
            @Override
            public void onAdLoaded(Ad ad) {
                if (nativeBannerAd != null) {
                    nativeBannerAd.unregisterView();
                    nativeAdLayout = findViewById(R.id.yvesselsNabot);
                    if (nativeAdLayout != null) {
                        nativeAdLayout.setVisibility(View.VISIBLE);
                        LayoutInflater inflater = LayoutInflater.from(FacesTirzah.this);
                        facebookAdView = (LinearLayout) inflater.inflate(
                                R.layout.hundred_brought, nativeAdLayout, false);
                    }
                    // The ad is only filled in when the layout exists in the activity view and the
                    // row could be inflated; otherwise the loaded ad is left unshown.
                    if (facebookAdView != null && nativeAdLayout != null) {
                        nativeAdLayout.addView(facebookAdView);
                        MediaView mediaView = facebookAdView.findViewById(R.id.cconvocConcei);
                        TextView adTitle = facebookAdView.findViewById(R.id.nnothiWere);
                        TextView adDesc = facebookAdView.findViewById(R.id.pgatesIdols);
                        Button adCta = facebookAdView.findViewById(R.id.gxpmbiShame);
                        adTitle.setText(nativeBannerAd.getAdvertiserName());
                        adDesc.setText(nativeBannerAd.getAdBodyText());
                        adCta.setText(nativeBannerAd.getAdCallToAction());
                        LinearLayout choices = findViewById(R.id.hwentestDrought);
                        AdOptionsView adOptions =
                                new AdOptionsView(FacesTirzah.this, nativeBannerAd, nativeAdLayout);
                        adOptions.setIconColor(androidx.core.content.ContextCompat.getColor(context, R.color.zishmaIeyts));
                        adOptions.setSingleIcon(true);
                        adOptions.setIconSizeDp(14);
                        // Clearing the container first keeps a single options icon even when an ad
                        // loads more than once into the same layout.
                        choices.removeAllViews();
                        choices.addView(adOptions, 0);
                        // Only these four views react to taps; registerViewForInteraction hands
                        // them to the SDK, which handles the click and reports it through
                        // onAdClicked.
                        List<View> clickableViews = new ArrayList<>();
                        clickableViews.add(mediaView);
                        clickableViews.add(adTitle);
                        clickableViews.add(adDesc);
                        clickableViews.add(adCta);
                        nativeBannerAd.registerViewForInteraction(facebookAdView, mediaView, clickableViews);
                    }
                } else {
                    // The callback fired but the ad object is gone, so the chain moves on to
                    // AdMob; this path does not count a step.
                    analytics.logEvent(context, "Facebook", "Native", "Error: null onAdLoaded");
                    adContainer.removeView(facebookAdView);
                    loadAdmobNativeAd();
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                analytics.logEvent(context, "Facebook", "Native", "Click");
            }

            @Override
            public void onLoggingImpression(Ad ad) {}

            @Override
            public void onMediaDownloaded(Ad ad) {}
        };
        // Loading is asynchronous; the listener above decides what happens next, and this method
        // returns at once.
        nativeBannerAd.loadAd(
                nativeBannerAd.buildLoadAdConfig().withAdListener(listener).build());
    }

    /**
     * Flips one display option, 1 for commentary, 2 for notes and 3 for verse numbers, recolours
     * its toolbar icon, retitles its menu item and saves the new value. It then builds a new
     * adapter with the current flags, copies over the filter provider set in onCreate, reloads the
     * chapter and animates the list. Any other value changes no flag but still rebuilds the list.
     */
    private void toggleOption(int option) {
        emptyText.setVisibility(View.GONE);
        MenuItem commentsItem = null;
        MenuItem notesItem = null;
        MenuItem numbersItem = null;
        // The menu exists only after onCreateOptionsMenu; when an icon is tapped before that, the
        // three items stay null and only the icon and preference change.
        if (menu != null) {
            commentsItem = menu.findItem(R.id.comen);
            notesItem = menu.findItem(R.id.note);
            numbersItem = menu.findItem(R.id.numbers);
        }
        switch (option) {
            case 1:
                if (showComments) {
                    showComments = false;
                    commentsIcon.setColorFilter(getResources().getColor(R.color.iiscarioIadn));
                    if (commentsItem != null)
                        commentsItem.setTitle(getResources().getString(R.string.nbeneathFoamn));
                } else {
                    showComments = true;
                    commentsIcon.setColorFilter(getResources().getColor(R.color.zishmaIeyts));
                    if (commentsItem != null)
                        commentsItem.setTitle(getResources().getString(R.string.xpasturSaidst));
                }
                prefs.edit().putBoolean("showComments", showComments).apply();
                break;
            case 2:
                // Notes can only be toggled when at least one note exists. With none, a message is
                // shown and break leaves the switch with showNotes unchanged, though the list
                // below is still rebuilt.
                Cursor notesCursor = bibleDatabase.getNotesWithVerses();
                int noteCount = notesCursor.getCount();
                // Only the count is needed, so the cursor is closed right away.
                notesCursor.close();
                if (noteCount == 0) {
                    appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.bforeorWvfzc)), "LONG", 2);
                    break;
                }
                if (showNotes) {
                    showNotes = false;
                    notesIcon.setColorFilter(getResources().getColor(R.color.iiscarioIadn));
                    if (notesItem != null)
                        notesItem.setTitle(getResources().getString(R.string.tkbxzrVisit));
                } else {
                    showNotes = true;
                    notesIcon.setColorFilter(getResources().getColor(R.color.zishmaIeyts));
                    if (notesItem != null)
                        notesItem.setTitle(getResources().getString(R.string.rwhatsoeConten));
                }
                prefs.edit().putBoolean("showNotes", showNotes).apply();
                break;
            case 3:
                if (showNumbers) {
                    showNumbers = false;
                    numbersIcon.setColorFilter(getResources().getColor(R.color.iiscarioIadn));
                    if (numbersItem != null)
                        numbersItem.setTitle(getResources().getString(R.string.cwiselyLawgiv));
                } else {
                    showNumbers = true;
                    numbersIcon.setColorFilter(getResources().getColor(R.color.zishmaIeyts));
                    if (numbersItem != null)
                        numbersItem.setTitle(getResources().getString(R.string.rshieldPorches));
                }
                prefs.edit().putBoolean("showNumbers", showNumbers).apply();
                break;
        }
        // A new adapter starts with no filter provider and no cursor; the provider is carried over
        // so search keeps working, and the loader restart supplies the rows.
        FilterQueryProvider filterProvider = adapter.getFilterQueryProvider();
        adapter = createAdapter(showComments, showNotes, showNumbers);
        adapter.setFilterQueryProvider(filterProvider);
        listView.setAdapter(adapter);
        // Loader id 112 is the one created in onCreate. Every reload in this class uses it, and onLoadFinished
        // swaps the result into whichever adapter is current.
        androidx.loader.app.LoaderManager.getInstance(activity).restartLoader(112, null, this);
        appHelper.animateList(listView, 650);
        adapter.notifyDataSetChanged();
    }

    /**
     * AdMob native ad, the second source in the chain. When AdMob is off or there is no container
     * it counts a step and returns to the Audience Network loader; when the helper's native mode
     * is not 1 it goes straight to the AdMob banner without counting. A failed native load counts
     * a step and tries the banner.
     */
    @SuppressLint("InflateParams")
    private void loadAdmobNativeAd() {
        if (adStep > maxAdStep) {
            loadWebBannerAd();
            return;
        }
        if (!AppState.admobEnabled || adContainer == null) {
            incrementAdStep();
            loadFacebookNativeAd();
            return;
        }
        if (appHelper.getNativeAdMode(context) != 1) {
            loadAdmobBannerAd();
            return;
        }
        com.google.android.gms.ads.AdLoader.Builder adLoaderBuilder = new com.google.android.gms.ads.AdLoader.Builder(context, getString(R.string.pelderReigne));
        adLoaderBuilder.forNativeAd(
                new com.google.android.gms.ads.nativead.NativeAd.OnNativeAdLoadedListener() {
                    // An ad that arrives after the activity is destroyed, finishing or being
                    // recreated is destroyed at once instead of being attached to a view tree that
                    // is going away.
                    @Override
                    public void onNativeAdLoaded(com.google.android.gms.ads.nativead.NativeAd nativeAd) {
                        if (isDestroyed()
                                || isFinishing()
                                || isChangingConfigurations()) {
                            nativeAd.destroy();
                        } else {
                            // Only one native ad is kept. The previous one gets the same destroy() call
                            // onDestroy uses before it is replaced.
                            if (admobNativeAd != null) {
                                admobNativeAd.destroy();
                            }
                            admobNativeAd = nativeAd;
                            // Inflated without a parent; the container adopts it below after its
                            // old content is removed.
                            nativeAdView = (NativeAdView)
                                    getLayoutInflater()
                                            .inflate(R.layout.confess_scriptu, null);
                            appHelper.populateNativeAd(nativeAd, nativeAdView, false);
                            adContainer.removeAllViews();
                            adContainer.addView(nativeAdView);
                        }
                    }
                });
        // Native video starts muted.
        adLoaderBuilder.withNativeAdOptions(new com.google.android.gms.ads.nativead.NativeAdOptions.Builder().setVideoOptions(new VideoOptions.Builder().setStartMuted(true).build()).build());
        adLoaderBuilder.withAdListener(
                new com.google.android.gms.ads.AdListener() {
                    @Override
                    public void onAdClicked() {
                        analytics.logEvent(
                                context,
                                "Admob",
                                "Native",
                                "Click");
                    }

                    @Override
                    public void onAdClosed() {
                        analytics.logEvent(
                                context,
                                "Admob",
                                "Native",
                                "Closed");
                    }

                    // Removes the native view, which is null when no ad has loaded yet, logs the
                    // error and moves on to the banner with one more step counted.
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        adContainer.removeView(nativeAdView);
                        analytics.logEvent(
                                context,
                                "Admob",
                                "Native",
                                "Error: " + adError);
                        incrementAdStep();
                        loadAdmobBannerAd();
                    }
                }).build().loadAd(new AdRequest.Builder().build());
    }

    /**
     * AdMob banner, the third source. The AdView is added to the container before loading so it
     * has a place to draw. If AdMob is off or there is no container, it returns to the Audience
     * Network loader without counting a step; a failed load removes the view, counts a step and
     * does the same.
     */
    private void loadAdmobBannerAd() {
        if (adStep > maxAdStep) {
            loadWebBannerAd();
            return;
        }
        if (!AppState.admobEnabled || adContainer == null) {
            loadFacebookNativeAd();
            return;
        }
        bannerAdView = new AdView(context);
        // The ad size is chosen by the helper from the context and activity.
        bannerAdView.setAdSize(appHelper.getAdSize(context, activity));
        bannerAdView.setAdUnitId(getString(R.string.svpoHqcp));
        adContainer.setGravity(Gravity.CENTER);
        adContainer.addView(bannerAdView);
        bannerAdView.loadAd(new AdRequest.Builder().build());
        bannerAdView.setAdListener(
                new com.google.android.gms.ads.AdListener() {
                    @Override
                    public void onAdLoaded() {}

                    @Override
                    public void onAdOpened() {}

                    // Failure removes only this banner view and passes control back to the start
                    // of the chain.
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        adContainer.removeView(bannerAdView);
                        analytics.logEvent(
                                context,
                                "Admob",
                                "Banner",
                                "Error: " + adError);
                        incrementAdStep();
                        loadFacebookNativeAd();
                    }

                    @Override
                    public void onAdClicked() {
                        analytics.logEvent(
                                context,
                                "Admob",
                                "Banner",
                                "Click");
                    }

                    @Override
                    public void onAdClosed() {
                        analytics.logEvent(
                                context,
                                "Admob",
                                "Banner",
                                "Closed");
                    }
                });
    }

    /**
     * Last resort once adStep passes maxAdStep, and also chosen directly by banner type 3 in
     * onCreate. It runs only online and only when the layout contains the WebView; it loads an
     * HTML banner whose address is a string resource followed by "a/", the package name and
     * ".banner.html".
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void loadWebBannerAd() {
        if (appHelper.isOnline(context)) {
            webView = findViewById(R.id.ujoinedPrepa);
            if (webView != null) {
                webView.setVisibility(View.VISIBLE);
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                WebSettings webSettings = webView.getSettings();
                // Third-party cookies are set per WebView through CookieManager, an API that
                // exists from Lollipop on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
                }
                webSettings.setJavaScriptEnabled(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setPluginState(WebSettings.PluginState.ON);
                webSettings.setDomStorageEnabled(true);
                webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
                webSettings.setSupportMultipleWindows(true);
                // Pop-up windows are supported only when the helper allows them. Each request gets
                // a fresh WebView, handed back through the WebViewTransport carried in resultMsg,
                // and the first address that view navigates to is passed to openUrl.
                if (appHelper.allowsPopups(context)) {
                    webView.setWebChromeClient(
                            new WebChromeClient() {
                                @Override
                                public boolean onCreateWindow(
                                        WebView view,
                                        boolean isDialog,
                                        boolean isUserGesture,
                                        Message resultMsg) {
                                    WebView newWebView = new WebView(view.getContext());
                                    WebView.WebViewTransport transport =
                                            (WebView.WebViewTransport) resultMsg.obj;
                                    // The transport must hold the new view before sendToTarget, so
                                    // the page's window request has a view to load into; returning
                                    // true below confirms that a window was created.
                                    transport.setWebView(newWebView);
                                    resultMsg.sendToTarget();
                                    newWebView.setWebViewClient(
                                            new WebViewClient() {
                                                @Override
                                                @SuppressLint("NewApi")
                                                public boolean shouldOverrideUrlLoading(
                                                        WebView view, WebResourceRequest request) {
                                                    // The request overload forwards to the string
                                                    // overload so both API levels follow the same rule.
                                                    return shouldOverrideUrlLoading(
                                                            view, request.getUrl().toString());
                                                }

                                                @Override
                                                public boolean shouldOverrideUrlLoading(
                                                        WebView view, String url) {
                                                    if (url != null && !url.isEmpty()) {
                                                        appHelper.openUrl(context, url);
                                                    }
                                                    // Returning false lets the pop-up view load the
                                                    // address itself as well, after it has been passed
                                                    // to openUrl; null or empty addresses are only
                                                    // loaded.
                                                    return false;
                                                }
                                            });
                                    return true;
                                }
                            });
                }
                webView.setWebViewClient(
                        new WebViewClient() {
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                // Links with http, https or market schemes leave the banner and
                                // open through openUrl, unless the address ends with .banner.html,
                                // which keeps banner pages inside the WebView. Any other scheme,
                                // or null, is loaded in place.
                                if (url != null
                                        && (url.startsWith("http://")
                                                || url.startsWith("https://")
                                                || url.startsWith("market://"))
                                        && !url.endsWith(".banner.html")) {
                                    appHelper.openUrl(context, url);
                                    return true;
                                }
                                return false;
                            }

                            @Override
                            public void doUpdateVisitedHistory(
                                    WebView view, String url, boolean isReload) {
                                super.doUpdateVisitedHistory(view, url, isReload);
                            }

                            @Override
                            public void onLoadResource(WebView view, String url) {}

                            // A new load starts without an error, so an error from a previous page
                            // does not hide this one.
                            @Override
                            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                pageError = false;
                            }

                            // The banner is made invisible rather than gone, so the space it takes
                            // in the layout does not change.
                            @Override
                            public void onPageFinished(WebView view, String url) {
                                if (pageError) {
                                    webView.setVisibility(View.INVISIBLE);
                                }
                            }

                            @Override
                            public void onReceivedError(
                                    WebView view, int errorCode, String description, String failingUrl) {
                                pageError = true;
                            }
                        });
                // The address is built from a resource prefix, the path "a/", the package name and
                // the suffix that the link rule above keeps inside the view.
                webView.loadUrl(getResources().getString(R.string.tslaugPossess) + "a/" + getPackageName() + ".banner.html");
            }
        }
    }

    /**
     * Queues the chapter title, then, from cursor position speakIndex on, each verse's subheading
     * and text with pauses between them, all with QUEUE_ADD so they play in order. The title and
     * its 1000 ms pause are queued only when speakIndex is 0, so resuming part-way through skips
     * them. Verse utterances carry the id Chapter, which onDone counts to advance speakIndex.
     */
    private void speakChapter(Cursor data) {
        if (analytics != null) {
            analytics.logEvent(
                    context,
                    "Chapter",
                    "TTS",
                    bookName + " " + chapterNumber);
        }
        // Refuses while the engine is not ready or a search is active, and shows the first string
        // of the message array instead.
        if (!ttsReady || searching) {
            Toast.makeText(
                            activity,
                            getResources().getStringArray(R.array.pxvqofLendeth)[0],
                            Toast.LENGTH_LONG)
                    .show();
            return;
        }
        try {
            // The soft reference may have been cleared or released since ttsReady was set; then
            // nothing is spoken and no message is shown.
            if (tts == null || tts.get() == null) return;
            HashMap<String, String> verseParams = buildUtteranceParams("Chapter");
            HashMap<String, String> headerParams = buildUtteranceParams("Header");
            HashMap<String, String> silenceParams = buildUtteranceParams("Silence");
            if (appHelper.shouldShowTtsHint(context)) {
                appHelper.showMessage(
                        context,
                        rootView,
                        String.valueOf(getResources().getText(R.string.gcovenanNations)),
                        "SHORT",
                        4);
            }
            // The sound icon changes colour while speech runs; onDone and stop actions set it
            // back.
            soundIcon.setColorFilter(getResources().getColor(R.color.dfleddesDtyk));
            if (speakIndex == 0) {
                tts.get()
                        .speak(bookName + " " + chapterNumber, TextToSpeech.QUEUE_ADD, headerParams);
                tts.get()
                        .playSilence(
                                1000, TextToSpeech.QUEUE_ADD, silenceParams);
            }
            if (data != null && !data.isClosed()) {
                // onDone compares speakIndex with this count to recognise the end of the chapter.
                cursorCount = data.getCount();
                // moveToPosition fails when speakIndex is at or past the last row, for example 40
                // on a 40-row cursor, and then no verse is queued.
                if (data.moveToPosition(speakIndex)) {
                    do {
                        // The number column is read as text and parsed for the subheading lookup,
                        // so it must hold digits.
                        int verseNum = Integer.parseInt(data.getString(data.getColumnIndexOrThrow("numero")));
                        String heading = bibleDatabase.getSubheading(bookNumber, chapterNumber, verseNum);
                        // Null or empty subheadings and verses are skipped, so no empty utterance
                        // or extra pause is queued. Subheadings are queued with null parameters
                        // and therefore carry no utterance id.
                        if (heading != null && !heading.equals("")) {
                            tts.get().speak(heading, TextToSpeech.QUEUE_ADD, null);
                            tts.get().playSilence(900, TextToSpeech.QUEUE_ADD, silenceParams);
                        }
                        String verseText = data.getString(data.getColumnIndexOrThrow("texto"));
                        if (verseText != null && !verseText.equals("")) {
                            tts.get().speak(verseText, TextToSpeech.QUEUE_ADD, verseParams);
                            tts.get().playSilence(800, TextToSpeech.QUEUE_ADD, silenceParams);
                        }
                    } while (data.moveToNext());
                }
                tts.get().speak(null, TextToSpeech.QUEUE_FLUSH, verseParams);
            }
        } catch (Resources.NotFoundException ignored) {
        }
    }

    /**
     * Stops current and queued speech but keeps the engine, so ttsReady stays true and a later
     * listen action reuses it without initSpeech.
     */
    private void stopSpeech() {
        if (tts != null && tts.get() != null) {
            tts.get().stop();
        }
    }

    /**
     * Shows a spinner, reads language, voice, speed and pitch from the default preferences and
     * creates a new engine for the package com.google.android.tts. type selects what onInit does
     * once the engine is ready: 1 speaks the adapter's chapter, 2 speaks the given verse, anything
     * else only closes the spinner. verseNumber picks the dialog title, null or empty selecting
     * the chapter title.
     */
    private void initSpeech(int type, String verseText, String verseNumber) {
        progressDialog = new ProgressDialog(context);
        if (verseNumber == null || verseNumber.equals("")) {
            progressDialog.setTitle(getResources().getString(R.string.vwalkestIgnoran));
        } else {
            progressDialog.setTitle(getResources().getString(R.string.tbolsterSaints));
        }
        progressDialog.setMessage(getResources().getString(R.string.vycwnuXuse));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        // The dialog is shown only while the activity is not finishing; it is dismissed later by
        // the first speech callback or by an init error.
        if (activity != null && !activity.isFinishing()) {
            progressDialog.show();
        }
        SharedPreferences ttsPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The language defaults to a string resource; the voice stays null when none was chosen,
        // which skips voice selection below.
        audioLanguage = ttsPrefs.getString("pref_audio_lang", getString(R.string.fsheshaFleshy));
        audioVoice = ttsPrefs.getString("pref_audio_voices", null);
        speechRate = ttsPrefs.getInt("pref_audio_speed", 0);
        speechPitch = ttsPrefs.getInt("pref_audio_voice", 0);
        // For example, a stored speed of 15 gives 1.5 and a stored pitch of 12 gives 1.2, while 0
        // for either means never set and gives 1.1 or 0.8.
        speechRate = speechRate == 0 ? 1.1 : (float) speechRate / 10;
        speechPitch = speechPitch == 0 ? 0.8 : (float) speechPitch / 10;
        // The engine is named by package rather than left to the system default. onInit may run
        // after this method returns, so everything that needs the engine is started from the
        // callback. An engine left by another screen is shut down before it is replaced.
        releaseSpeech();
        tts =
                new SoftReference<>(
                        new TextToSpeech(
                                getApplicationContext(),
                                new TextToSpeech.OnInitListener() {
                                    // Runs when the engine has bound, possibly after initSpeech
                                    // has returned. On success it applies language, pitch, rate
                                    // and any stored voice, marks the engine ready and starts what
                                    // type asked for; on error it clears ttsReady, closes the
                                    // spinner and shows the failure message.
                                    @Override
                                    public void onInit(int status) {
                                        if (status == TextToSpeech.SUCCESS) {
                                            try {
                                                if (tts != null && tts.get() != null) {
                                                    tts.get()
                                                            .setLanguage(new Locale(audioLanguage));
                                                    tts.get()
                                                            .setPitch((float) speechPitch);
                                                    tts.get().setSpeechRate((float) speechRate);
                                                }
                                                // Stored voice: name;locale;quality;latency;network;[features]
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                                                        && audioVoice != null
                                                        && audioVoice.contains(";")
                                                        && audioVoice.length() > 1) {
                                                    // For example, a second field of en_US splits into
                                                    // language en and country US, and a sixth field
                                                    // [a,b] loses its brackets through substring and
                                                    // splits into the feature names a and b.
                                                    String[] voiceParts = audioVoice.split(";");
                                                    if (voiceParts.length > 1) {
                                                        String[] localeParts = voiceParts[1].split("_");
                                                        String voiceFeatures = voiceParts[5];
                                                        String[] featureArray =
                                                                voiceFeatures
                                                                        .substring(
                                                                                1,
                                                                                voiceFeatures.length()
                                                                                        - 1)
                                                                        .split(",");
                                                        Set<String> features =
                                                                new HashSet<>(
                                                                        Arrays.asList(featureArray));
                                                        // female is tested before male because "female" also
                                                        // contains "male"; a name containing neither adds no
                                                        // gender feature.
                                                        if (voiceParts[0].contains("female")) {
                                                            features.add("female");
                                                        } else if (voiceParts[0].contains("male")) {
                                                            features.add("male");
                                                        }
                                                        // The third and fourth fields are parsed as quality
                                                        // and latency integers and the fifth as the
                                                        // network-required flag, in the order of the Voice
                                                        // constructor.
                                                        Voice voice =
                                                                new Voice(
                                                                        voiceParts[0],
                                                                        new Locale(
                                                                                localeParts[0],
                                                                                localeParts[1]),
                                                                        Integer.parseInt(voiceParts[2]),
                                                                        Integer.parseInt(voiceParts[3]),
                                                                        Boolean.parseBoolean(voiceParts[4]),
                                                                        features);
                                                        if (tts != null && tts.get() != null) {
                                                            tts.get().setVoice(voice);
                                                        }
                                                    }
                                                }
                                                // ttsReady is set before dispatching, because
                                                // speakChapter and speakVerse check it and would
                                                // otherwise refuse.
                                                ttsReady = true;
                                                if (type == 1) {
                                                    // Uses the adapter's current cursor, so playback
                                                    // covers whatever rows the list holds at that
                                                    // moment.
                                                    speakChapter(adapter.getCursor());
                                                } else if (type == 2) {
                                                    speakVerse(verseText, verseNumber);
                                                } else {
                                                    progressDialog.dismiss();
                                                }
                                            } catch (NullPointerException ignored) {
                                            }
                                        } else if (status == TextToSpeech.ERROR) {
                                            ttsReady = false;
                                            progressDialog.dismiss();
                                            Toast.makeText(
                                                            activity,
                                                            getResources().getStringArray(R.array.pxvqofLendeth)[0],
                                                            Toast.LENGTH_LONG)
                                                    .show();
                                        }
                                    }
                                },
                                "com.google.android.tts"));
        // The progress listener is attached right after construction, before onInit has
        // necessarily run, so callbacks for the first utterances already reach it.
        if (tts.get() != null) {
            utteranceListener =
                    new UtteranceProgressListener() {
                        // Called on the engine's thread for each finished utterance. Chapter
                        // verses raise speakIndex by one; other completions return early while the
                        // chapter is still running. A finished Verse utterance, or any completion
                        // once speakIndex equals cursorCount, restores the icon on the main thread
                        // and resets speakIndex to 0.
                        @Override
                        public void onDone(String utteranceId) {
                            // The spinner goes once any utterance finishes, in case no earlier
                            // callback closed it.
                            progressDialog.dismiss();
                            // Only verse utterances count rows; headers and silences report too.
                            if (speakIndex != cursorCount && !utteranceId.equals("Verse")) {
                                if (utteranceId.equals("Chapter")) {
                                    speakIndex++;
                                }
                                return;
                            }
                            // For example, with three verses the third Chapter completion raises
                            // speakIndex to 3 and returns; the following completion, the pause
                            // after that verse, finds speakIndex equal to cursorCount and reaches
                            // this point, which restores the icon and resets the index.
                            listView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                soundIcon.setColorFilter(
                                                        getResources().getColor(R.color.zishmaIeyts));
                                            } catch (Exception ignored) {
                                            }
                                        }
                                    });
                            speakIndex = 0;
                        }

                        // An utterance error resets playback to the start and clears ttsReady, so
                        // the next listen action goes through initSpeech again.
                        @Override
                        public void onError(String utteranceId) {
                            speakIndex = 0;
                            ttsReady = false;
                            progressDialog.dismiss();
                            // The engine reports on its own thread; a toast needs the main one.
                            listView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(
                                                            activity,
                                                            getResources().getStringArray(R.array.pxvqofLendeth)[0],
                                                            Toast.LENGTH_LONG)
                                                    .show();
                                        }
                                    });
                        }

                        // The spinner is closed as soon as speech starts, whichever of these
                        // callbacks arrives first.
                        @Override
                        public void onStart(String utteranceId) {
                            progressDialog.dismiss();
                        }

                        @Override
                        public void onRangeStart(String utteranceId, int start, int end, int frame) {
                            progressDialog.dismiss();
                        }
                    };
            tts.get().setOnUtteranceProgressListener(utteranceListener);
        }
    }

    /**
     * Stops and shuts down the shared engine and drops the static reference, so the next listen
     * action finds no engine. The listener reference is dropped and the sound icon returned to its
     * idle colour. initSpeech calls this before creating a new engine, and back presses,
     * night-mode changes and onDestroy call it too.
     */
    private void releaseSpeech() {
        if (tts != null && tts.get() != null) {
            tts.get().stop();
            tts.get().shutdown();
            tts = null;
        }
        if (utteranceListener != null) {
            utteranceListener = null;
        }
        if (soundIcon != null) {
            soundIcon.setColorFilter(getResources().getColor(R.color.zishmaIeyts));
        }
    }

    /**
     * Builds a VerseAdapter whose getView binds each verse row from the current cursor. The three
     * flags are fixed for the adapter's lifetime, which is why toggleOption creates a new adapter;
     * each feature also needs its resource switch to read "1". Every bound row runs its own
     * subheading, commentary and note queries, and wires its note, menu and share views.
     */
    public VerseAdapter createAdapter(boolean withComments, boolean withNotes, boolean withNumbers) {
        return new VerseAdapter(
                context,
                R.layout.spoile_stock,
                null,
                columnNames,
                columnViewIds,
                2) {
            @Override
            public View getView(final int position, View v, ViewGroup parent) {
                // The field is refreshed before super.getView moves the adapter's cursor to
                // position, so the mark and bis columns read below belong to the row being bound.
                cursor = getCursor();
                v = super.getView(position, v, parent);
                viewHolder = (ViewHolder) v.getTag();
                final TextView verseTextView = viewHolder.text;
                final TextView numberTextView = viewHolder.number;
                final TextView commentTextView = viewHolder.comment;
                final TextView noteTextView = viewHolder.note;
                final TextView headingTextView = viewHolder.heading;
                final ImageView shareIcon = viewHolder.shareIcon;
                final ImageView menuIcon = viewHolder.menuIcon;
                // Captured before the text view is replaced with its HTML rendering; the share
                // action below sends this raw string.
                final String verseText = String.valueOf(verseTextView.getText());
                verseTextView.setText(Html.fromHtml(verseText));
                menuIcon.setColorFilter(context.getResources().getColor(R.color.zishmaIeyts));
                shareIcon.setColorFilter(context.getResources().getColor(R.color.manguisKohat));
                String markValue = cursor.getString(cursor.getColumnIndexOrThrow("mark"));
                String italicValue = cursor.getString(cursor.getColumnIndexOrThrow("bis"));
                // The number view holds the bound numero column and is parsed for the lookups
                // below, so it must hold digits.
                final int number = Integer.parseInt(numberTextView.getText().toString());
                // The row id from the adapter serves as the verse id for the note dialog.
                final int verseId = (int) adapter.getItemId(position);
                // Subheadings appear only when this resource switch reads "1"; otherwise the view
                // is always hidden.
                final boolean showHeadings =
                        context.getResources().getString(R.string.ksoundSpoiled).equals("1");
                if (showHeadings) {
                    String heading = bibleDatabase.getSubheading(bookNumber, chapterNumber, number);
                    if (heading != null) {
                        headingTextView.setVisibility(View.VISIBLE);
                        headingTextView.setText(heading);
                    } else {
                        headingTextView.setVisibility(View.GONE);
                    }
                } else {
                    headingTextView.setVisibility(View.GONE);
                }
                // Commentary needs the resource switch and the adapter flag, and then shows only
                // when a comment exists and showComments is currently set. The text is cleared
                // when hidden, because the context menu reads this view to decide whether
                // commentary can be copied.
                if (context.getResources().getString(R.string.pjesurunWalke).equals("1") && withComments) {
                    commentTextView.setMovementMethod(LinkMovement.getInstance());
                    String comment = bibleDatabase.getCommentary(bookNumber, chapterNumber, number);
                    if (comment != null && showComments) {
                        commentTextView.setVisibility(View.VISIBLE);
                        commentTextView.setText(Html.fromHtml(comment));
                    } else {
                        commentTextView.setVisibility(View.GONE);
                        commentTextView.setText("");
                    }
                } else {
                    commentTextView.setVisibility(View.GONE);
                }
                // Only the part before the first | of a stored note is displayed; for example, a
                // note stored as text|extra shows just text. Hidden notes are cleared so the
                // context menu sees no note.
                if (context.getResources().getString(R.string.zqjysiOurselv).equals("1") && withNotes) {
                    String note = bibleDatabase.getNote(bookNumber, chapterNumber, number);
                    if (note != null && showNotes) {
                        noteTextView.setVisibility(View.VISIBLE);
                        noteTextView.setText(note.split("\\|")[0]);
                    } else {
                        noteTextView.setVisibility(View.GONE);
                        noteTextView.setText("");
                    }
                } else {
                    noteTextView.setVisibility(View.GONE);
                }
                // A daily verse that carries no colour mark is painted inverted: accent
                // background, background-coloured text and highlight-coloured number, icon and
                // heading.
                if (dailyFlag == 1 && number == verseNumber && markValue.equals("0")) {
                    v.setBackgroundColor(accentColor);
                    verseTextView.setTextColor(backgroundColor);
                    numberTextView.setTextColor(highlightColor);
                    menuIcon.setColorFilter(highlightColor);
                    headingTextView.setTextColor(highlightColor);
                    shareIcon.setColorFilter(context.getResources().getColor(R.color.bwatchedBichri));
                } else {
                    v.setBackgroundColor(backgroundColor);
                    verseTextView.setTextColor(textColor);
                    numberTextView.setTextColor(accentColor);
                    menuIcon.setColorFilter(accentColor);
                    headingTextView.setTextColor(commentColor);
                    shareIcon.setColorFilter(context.getResources().getColor(R.color.manguisKohat));
                    // Any mark other than "0" is an index the helper maps to a colour key, and the
                    // row background becomes that colour. In night mode the heading, number and
                    // icons switch to the highlight colour to stay readable on it.
                    int markId = Integer.parseInt(markValue);
                    if (!markValue.equals("0")) {
                        v.setBackgroundColor(appHelper.resolveColor(context, appHelper.getColorKey(markId)));
                        if (nightMode == AppCompatDelegate.MODE_NIGHT_YES) {
                            headingTextView.setTextColor(context.getResources().getColor(R.color.lircCleanse));
                            shareIcon.setColorFilter(context.getResources().getColor(R.color.dfleddesDtyk));
                            menuIcon.setColorFilter(context.getResources().getColor(R.color.lircCleanse));
                            numberTextView.setTextColor(context.getResources().getColor(R.color.lircCleanse));
                        }
                    } else {
                        // An unmarked row for the requested verse outside daily mode gets its own
                        // highlight; every other unmarked row gets the plain background, which
                        // onCreateContextMenu compares against.
                        v.setBackgroundColor(
                                number == verseNumber
                                        ? getResources().getColor(R.color.jgoodTouched)
                                        : backgroundColor);
                    }
                }
                // The bis column set to "1" renders the verse in italics; every other value resets
                // the typeface, which matters because row views are recycled.
                if (italicValue.equals("1")) {
                    verseTextView.setTypeface(null, Typeface.ITALIC);
                } else {
                    verseTextView.setTypeface(null, Typeface.NORMAL);
                }
                // Numbers are hidden only when both flags are off. The view shrinks to a 10 dp
                // width and turns invisible rather than gone, so it still reserves a little space
                // in the row.
                if (!showNumbers && !withNumbers) {
                    numberTextView.setWidth(appHelper.dpToPx(context, 10.0F));
                    numberTextView.setVisibility(View.INVISIBLE);
                }
                // Tapping the note opens the note dialog for this verse id and records that this
                // screen opened it.
                noteTextView.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                VerseNoteDialog.INSTANCE.showNoteDialog(context, verseId, 0);
                                notesOpened = true;
                            }
                        });
                menuIcon.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openContextMenu(v);
                            }
                        });
                shareIcon.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The share text uses the helper's FB form, built from book,
                                // chapter, verse number and the raw verse text.
                                String message =
                                        appHelper.buildShareText(
                                                context,
                                                "FB",
                                                bookName,
                                                String.valueOf(chapterNumber),
                                                String.valueOf(number),
                                                verseText);
                                analytics.logEvent(
                                        context,
                                        "Verse",
                                        "Menu",
                                        "Facebook");
                                // The shared link is the store page for this package, with the
                                // package name repeated as the referrer term and the referrer
                                // parameters percent-encoded.
                                ShareLinkContent shareLinkContent =
                                        new ShareLinkContent.Builder()
                                                .setQuote(message)
                                                .setContentUrl(
                                                        Uri.parse(
                                                                "https://play.google.com/store/apps/details?id="
                                                                        + getPackageName()
                                                                        + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D"
                                                                        + getPackageName()))
                                                .build();
                                new com.facebook.share.widget.ShareDialog(FacesTirzah.this).show(shareLinkContent);
                            }
                        });
                return v;
            }
        };
    }

    /**
     * Hides the loading overlay on every delivery, then moves the cursor to its first row and
     * swaps it into the adapter current at that moment. swapCursor does not close the cursor it
     * replaces; cursors delivered by the loader stay under its control.
     */
    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor data) {
        loadingLayout.setVisibility(View.INVISIBLE);
        if (data != null && !data.isClosed()) {
            data.moveToFirst();
            adapter.swapCursor(data);
        }
    }

    /**
     * Opens the neighbouring chapter as a new activity, either within the book by changing only
     * Chap or across books, landing on the previous book's last chapter or the next book's first.
     * The destination chapter is saved under "last" plus the destination book name before the
     * intent is sent. Speech stops first, and the current screen finishes only in daily mode;
     * otherwise it stays underneath.
     */
    public void navigateChapter(String direction) {
        // An open colour sheet is closed first so it does not stay over the screen being left.
        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
        switch (direction) {
            case "prev":
                stopSpeech();
                if (chapterNumber != 1) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("last" + bookName, String.valueOf(chapterNumber - 1));
                    editor.apply();
                    Intent intent = new Intent(this, FacesTirzah.class);
                    intent.putExtra("Book", bookId);
                    intent.putExtra("Chap", chapterNumber - 1);
                    intent.putExtra("ChapQuant", chapterCount);
                    intent.putExtra("BookName", bookName);
                    intent.putExtra("tuzzahQcdne", "Verse");
                    if (dailyFlag != 0) {
                        finish();
                    }
                    startActivity(intent);
                } else {
                    // At chapter 1 the target is the previous book's last chapter; for example,
                    // from book 5 chapter 1 with book 4 having 12 chapters, Chap and ChapQuant are
                    // both 12. From book 1 the id would be 0, so the method returns before any
                    // navigation or transition.
                    int prevBookId = bookId - 1;
                    if (prevBookId == 0) return;
                    String prevBookName = bibleDatabase.getBookNameById(prevBookId);
                    int prevChapterCount = bibleDatabase.getChapterCount(prevBookId);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("last" + prevBookName, String.valueOf(prevChapterCount));
                    editor.apply();
                    Intent intent = new Intent(this, FacesTirzah.class);
                    intent.putExtra("Book", prevBookId);
                    intent.putExtra("Chap", prevChapterCount);
                    intent.putExtra("ChapQuant", prevChapterCount);
                    intent.putExtra("BookName", prevBookName);
                    intent.putExtra("tuzzahQcdne", "Verse");
                    if (dailyFlag != 0) {
                        finish();
                    }
                    startActivity(intent);
                }
                // Reached only after a previous chapter was opened, since the book-1 case returned
                // above.
                overridePendingTransition(R.anim.these_prayed, R.anim.forsake_himsel);
                break;
            case "next":
                stopSpeech();
                if (chapterNumber != chapterCount) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("last" + bookName, String.valueOf(chapterNumber + 1));
                    editor.apply();
                    Intent intent = new Intent(this, FacesTirzah.class);
                    intent.putExtra("Book", bookId);
                    intent.putExtra("Chap", chapterNumber + 1);
                    intent.putExtra("ChapQuant", chapterCount);
                    intent.putExtra("BookName", bookName);
                    intent.putExtra("tuzzahQcdne", "Verse");
                    if (dailyFlag != 0) {
                        finish();
                    }
                    startActivity(intent);
                    overridePendingTransition(R.anim.except_consume, R.anim.pidem_thous);
                } else {
                    int nextBookId = bookId + 1;
                    // Past the last chapter of book bookTotal nothing is opened and no transition
                    // runs.
                    if (nextBookId <= bookTotal) {
                        String nextBookName = bibleDatabase.getBookNameById(nextBookId);
                        int nextChapterCount = bibleDatabase.getChapterCount(nextBookId);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("last" + nextBookName, String.valueOf(1));
                        editor.apply();
                        Intent intent = new Intent(this, FacesTirzah.class);
                        intent.putExtra("Book", nextBookId);
                        intent.putExtra("Chap", 1);
                        intent.putExtra("ChapQuant", nextChapterCount);
                        intent.putExtra("BookName", nextBookName);
                        intent.putExtra("tuzzahQcdne", "Verse");
                        if (dailyFlag != 0) {
                            finish();
                        }
                        startActivity(intent);
                        overridePendingTransition(R.anim.except_consume, R.anim.pidem_thous);
                    }
                }
                break;
        }
    }

    /**
     * The toolbar up arrow behaves exactly like a back press, including speech release and the
     * back-press counting for the exit dialog.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Returning false leaves a submitted query to the SearchView's own handling; filtering happens
     * as the text changes.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * An empty query ends the search: the filter gets the empty string, which keeps the current
     * cursor, searching is cleared and the loader reload brings back the full chapter. Any other
     * text is passed to the adapter's filter, which runs the provider set in onCreate.
     */
    @Override
    public synchronized boolean onQueryTextChange(String query) {
        if (query != null && !query.equals("")) emptyText.setVisibility(View.VISIBLE);
        searching = true;
        if (query != null && query.equals("")) {
            adapter.getFilter().filter("");
            searching = false;
            androidx.loader.app.LoaderManager.getInstance(activity).restartLoader(112, null, this);
        } else {
            adapter.getFilter().filter(query);
        }
        return true;
    }

    /**
     * Every load queries the URI held by ContentUriHolder. By CursorLoader's parameter order the
     * chapter number sits in the selection slot and the book id in the sort-order slot, with no
     * projection or selection arguments; the provider behind the URI reads them from there.
     */
    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new androidx.loader.content.CursorLoader(
                context, ContentUriHolder.getInstance().contentUri, null, String.valueOf(chapterNumber), null, String.valueOf(bookId));
    }

    /**
     * This reads the verse that showColorSheet saved to preferences. The defaults ("1", position
     * 0, backgroundColor) apply only if nothing was saved. Every action has two ids, icon and label,
     * which behave the same.
     */
    public void nzmxgsPass(View v) {
        // Any action closes the colour sheet first and drops the reference, so later checks see no
        // open sheet.
        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
        String verseId = prefs.getString("ver_id_color", "1");
        String verseNumber = prefs.getString("qgatherHonorber", "1");
        String verseText = prefs.getString("ver_text", "");
        int position = prefs.getInt("ver_position_color", 0);
        int priorColor = prefs.getInt("ver_prior_color", backgroundColor);
        // The row is looked up by the list position saved with the sheet; the colour animations
        // below run on this view.
        View selectedView = appHelper.getViewByPosition(position, listView);
        // Built once up front from the saved verse; only the share action uses it.
        String message =
                appHelper.buildShareText(context, "Other", bookName, String.valueOf(chapterNumber), verseNumber, verseText);
        if (v.getId() == R.id.gray) {
            String colorKey = "zadversaHattush";
            // The boolean from setMark picks the direction: false animates the row from the chosen
            // colour back to the prior one, true animates from the prior colour to the chosen one
            // and shows a confirmation. Each of the ten colour buttons repeats this with only the
            // colour key changing.
            if (!bibleDatabase.setMark(verseId, appHelper.getColorIndex(colorKey))) {
                appHelper.animateBackground(context, selectedView, appHelper.resolveColor(context, colorKey), priorColor, 300, dailyFlag);
            } else {
                appHelper.animateBackground(context, selectedView, priorColor, appHelper.resolveColor(context, colorKey), 300, dailyFlag);
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.swjuMightes)), "SHORT", 3);
            }
        } else if (v.getId() == R.id.blue) {
            String colorKey = "iwellplTongu";
            if (!bibleDatabase.setMark(verseId, appHelper.getColorIndex(colorKey))) {
                appHelper.animateBackground(context, selectedView, appHelper.resolveColor(context, colorKey), priorColor, 300, dailyFlag);
            } else {
                appHelper.animateBackground(context, selectedView, priorColor, appHelper.resolveColor(context, colorKey), 300, dailyFlag);
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.swjuMightes)), "SHORT", 3);
            }
        } else if (v.getId() == R.id.pink) {
            String colorKey = "happearProsp";
            if (!bibleDatabase.setMark(verseId, appHelper.getColorIndex(colorKey))) {
                appHelper.animateBackground(context, selectedView, appHelper.resolveColor(context, colorKey), priorColor, 300, dailyFlag);
            } else {
                appHelper.animateBackground(context, selectedView, priorColor, appHelper.resolveColor(context, colorKey), 300, dailyFlag);
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.swjuMightes)), "SHORT", 3);
            }
        } else if (v.getId() == R.id.skyblue) {
            String colorKey = "nkydfoHath";
            if (!bibleDatabase.setMark(verseId, appHelper.getColorIndex(colorKey))) {
                appHelper.animateBackground(context, selectedView, appHelper.resolveColor(context, colorKey), priorColor, 300, dailyFlag);
            } else {
                appHelper.animateBackground(context, selectedView, priorColor, appHelper.resolveColor(context, colorKey), 300, dailyFlag);
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.swjuMightes)), "SHORT", 3);
            }
        } else if (v.getId() == R.id.marineblue) {
            String colorKey = "paltereKnfri";
            if (!bibleDatabase.setMark(verseId, appHelper.getColorIndex(colorKey))) {
                appHelper.animateBackground(context, selectedView, appHelper.resolveColor(context, colorKey), priorColor, 300, dailyFlag);
            } else {
                appHelper.animateBackground(context, selectedView, priorColor, appHelper.resolveColor(context, colorKey), 300, dailyFlag);
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.swjuMightes)), "SHORT", 3);
            }
        } else if (v.getId() == R.id.yellow) {
            String colorKey = "bweucOatuy";
            if (!bibleDatabase.setMark(verseId, appHelper.getColorIndex(colorKey))) {
                appHelper.animateBackground(context, selectedView, appHelper.resolveColor(context, colorKey), priorColor, 300, dailyFlag);
            } else {
                appHelper.animateBackground(context, selectedView, priorColor, appHelper.resolveColor(context, colorKey), 300, dailyFlag);
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.swjuMightes)), "SHORT", 3);
            }
        } else if (v.getId() == R.id.orange) {
            String colorKey = "hbecomDarke";
            if (!bibleDatabase.setMark(verseId, appHelper.getColorIndex(colorKey))) {
                appHelper.animateBackground(context, selectedView, appHelper.resolveColor(context, colorKey), priorColor, 300, dailyFlag);
            } else {
                appHelper.animateBackground(context, selectedView, priorColor, appHelper.resolveColor(context, colorKey), 300, dailyFlag);
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.swjuMightes)), "SHORT", 3);
            }
        } else if (v.getId() == R.id.violet) {
            String colorKey = "wwithereProspe";
            if (!bibleDatabase.setMark(verseId, appHelper.getColorIndex(colorKey))) {
                appHelper.animateBackground(context, selectedView, appHelper.resolveColor(context, colorKey), priorColor, 300, dailyFlag);
            } else {
                appHelper.animateBackground(context, selectedView, priorColor, appHelper.resolveColor(context, colorKey), 300, dailyFlag);
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.swjuMightes)), "SHORT", 3);
            }
        } else if (v.getId() == R.id.green) {
            String colorKey = "lmarriaBeside";
            if (!bibleDatabase.setMark(verseId, appHelper.getColorIndex(colorKey))) {
                appHelper.animateBackground(context, selectedView, appHelper.resolveColor(context, colorKey), priorColor, 300, dailyFlag);
            } else {
                appHelper.animateBackground(context, selectedView, priorColor, appHelper.resolveColor(context, colorKey), 300, dailyFlag);
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.swjuMightes)), "SHORT", 3);
            }
        } else if (v.getId() == R.id.brown) {
            String colorKey = "yngrecSacrif";
            if (!bibleDatabase.setMark(verseId, appHelper.getColorIndex(colorKey))) {
                appHelper.animateBackground(context, selectedView, appHelper.resolveColor(context, colorKey), priorColor, 300, dailyFlag);
            } else {
                appHelper.animateBackground(context, selectedView, priorColor, appHelper.resolveColor(context, colorKey), 300, dailyFlag);
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.swjuMightes)), "SHORT", 3);
            }
        } else if (v.getId() == R.id.uotaxhJzaep || v.getId() == R.id.txt_favorites) {
            if (analytics != null) {
                analytics.logEvent(
                        context,
                        "Chapter",
                        "Bottom menu",
                        "Favorites");
            }
            // toggleBis reports the new favourite state, and its result picks which of two
            // messages is shown, the same way as the context menu's favourite item.
            if (bibleDatabase.toggleBis(verseId)) {
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.vsomewhBegun)), "SHORT", 1);
            } else {
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.bwyrcNimrod)), "SHORT", 1);
            }
        } else if (v.getId() == R.id.mindustrTuwi || v.getId() == R.id.txt_note) {
            if (analytics != null) {
                analytics.logEvent(
                        context,
                        "Chapter",
                        "Bottom menu",
                        "Notes");
            }
            // The saved verse id is parsed to an int for the note dialog, so it must hold digits;
            // the default is "1".
            VerseNoteDialog.INSTANCE.showNoteDialog(context, Integer.parseInt(verseId), 0);
            notesOpened = true;
        } else if (v.getId() == R.id.wtemptiPerpetu || v.getId() == R.id.txt_copy) {
            if (analytics != null) {
                analytics.logEvent(
                        context,
                        "Chapter",
                        "Menu",
                        "Copy");
            }
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData clip =
                        ClipData.newPlainText(getResources().getText(R.string.app_name), verseText);
                clipboard.setPrimaryClip(clip);
                appHelper.showMessage(
                        context,
                        rootView,
                        String.valueOf(getResources().getText(R.string.edespisDepar)),
                        "SHORT",
                        0);
            }
        } else if (v.getId() == R.id.fdziSpoiler || v.getId() == R.id.dreverChari) {
            if (analytics != null) {
                analytics.logEvent(
                        context,
                        "Chapter",
                        "Menu",
                        "Share");
            }
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.zadvocaTkmcj));
            intent.putExtra(Intent.EXTRA_TEXT, message);
            intent.setType("text/plain");
            startActivity(
                    Intent.createChooser(
                            intent, getResources().getString(R.string.sscribesTribe)));
        } else if (v.getId() == R.id.hupwarWunzy || v.getId() == R.id.txt_img) {
            if (analytics != null) {
                analytics.logEvent(
                        context,
                        "Chapter",
                        "Menu",
                        "Share as img");
            }
            // The image share gets the next background id from the helper, so repeated shares
            // cycle through backgrounds.
            appHelper.shareAsImage(
                    context,
                    "Verse",
                    chapterCount,
                    verseText,
                    bookName,
                    verseNumber,
                    chapterNumber,
                    bookId,
                    appHelper.nextBackgroundId(context));
        } else if (v.getId() == R.id.zhandeHaman) {
            // The close control only dismisses the sheet; the sheet was already closed at the top
            // of this method.
            if (bottomSheet != null) {
                bottomSheet.dismiss();
                bottomSheet.cancel();
                bottomSheet = null;
            }
        }
        // Restarting the loader repaints the rows from the database, so the mark or favourite just
        // stored appears in the list.
        v.setSelected(true);
        androidx.loader.app.LoaderManager.getInstance(activity).restartLoader(112, null, this);
    }

    /**
     * Releases speech and counts the press in the shared AppState counter. From the tenth press on
     * it shows an exit dialog instead of going back; for example, presses one to nine just go back
     * and the tenth opens the dialog. A screen opened with source Remember also starts PraiseAncie
     * on every press, before the back handling runs.
     */
    @Override
    public void onBackPressed() {
        releaseSpeech();
        AppState.backPressCount++;
        if (openSource != null && openSource.equals("Remember")) {
            Intent intent = new Intent(this, PraiseAncie.class);
            intent.putExtra("Book", bookId);
            intent.putExtra("BookName", bookName);
            intent.putExtra("tuzzahQcdne", "Remember");
            startActivity(intent);
        }
        if (AppState.backPressCount >= 10) {
            exitDialog = new Dialog(this, R.style.zmembersFormer);
            exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            exitDialog.setCancelable(true);
            final LinearLayout dialogView =
                    (LinearLayout) LayoutInflater.from(this).inflate(R.layout.thanksg_behold, null);
            Button yesButton = dialogView.findViewById(R.id.yes);
            Button moreButton = dialogView.findViewById(R.id.more);
            Button noButton = dialogView.findViewById(R.id.no);
            exitDialog.setContentView(dialogView);
            // The dialog is shown only while the activity is not finishing; its button listeners
            // are set either way.
            if (activity != null && !activity.isFinishing()) {
                exitDialog.show();
            }
            yesButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            exitDialog.dismiss();
                            exitDialog.cancel();
                            // Resetting the counter means another ten presses are needed before
                            // the dialog appears again.
                            AppState.backPressCount = 0;
                            AppState.isForeground = false;
                            appHelper.setRunning(getApplicationContext(), false);
                            // finishAffinity closes this activity and every activity below it in
                            // the task with the same affinity.
                            finishAffinity();
                        }
                    });
            moreButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            exitDialog.dismiss();
                            exitDialog.cancel();
                            AppState.backPressCount = 0;
                            analytics.logEvent(
                                    context,
                                    "Exit menu",
                                    "Button",
                                    "More");
                            // The More button opens the address from a string resource before
                            // closing the app.
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(getString(R.string.isprinklYjfem)));
                            startActivity(intent);
                            appHelper.setRunning(getApplicationContext(), false);
                            finishAffinity();
                        }
                    });
            noButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppState.backPressCount = 0;
                            exitDialog.dismiss();
                            // Calls the base implementation directly, so this override is not
                            // re-entered and the press is not counted again.
                            FacesTirzah.super.onBackPressed();
                        }
                    });
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Called instead of recreation for configuration changes the activity is declared to handle;
     * recording it keeps onResume from showing an interstitial afterwards.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        configChanged = true;
    }

    /**
     * Handles the long-press verse menu. The row's holder supplies number, text, commentary and
     * note as currently displayed, and the adapter cursor is moved to the pressed position so its
     * mark column matches that row. Three share texts are built up front in the helper's FB, Other
     * and WA forms, and each handled item uses the one it needs and returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int pos = info.position;
        cursor = adapter.getCursor();
        cursor.moveToPosition(pos);
        if (cursor.getCount() != 0 && cursor != null) {
            LinearLayout row = (LinearLayout) info.targetView;
            VerseAdapter.ViewHolder verseHolder = (VerseAdapter.ViewHolder) row.getTag();
            // The row id the adapter reported for this item is the verse id used by the database
            // calls below.
            String verseId = String.valueOf(info.id);
            String verseNumber = String.valueOf(verseHolder.number.getText());
            String verseText = String.valueOf(verseHolder.text.getText());
            String commentText = String.valueOf(verseHolder.comment.getText());
            String noteText = String.valueOf(verseHolder.note.getText());
            String verseLinkText =
                    appHelper.buildShareText(context, "FB", bookName, String.valueOf(chapterNumber), verseNumber, verseText);
            String versePlainText =
                    appHelper.buildShareText(context, "Other", bookName, String.valueOf(chapterNumber), verseNumber, verseText);
            String waText = appHelper.buildShareText(context, "WA", bookName, String.valueOf(chapterNumber), verseNumber, verseText);
            int itemId = item.getItemId();
            if (itemId == R.id.fav) {
                if (analytics != null) {
                    analytics.logEvent(
                            context,
                            "Chapter",
                            "Menu",
                            "Favorites");
                }
                if (bibleDatabase.toggleBis(verseId)) {
                    appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.vsomewhBegun)), "SHORT", 1);
                } else {
                    appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.bwyrcNimrod)), "SHORT", 1);
                }
                // The reload repaints the list so the favourite's italic styling from the bis
                // column appears.
                androidx.loader.app.LoaderManager.getInstance(activity).restartLoader(112, null, this);
                return true;
            }
            if (itemId == R.id.mark) {
                if (analytics != null) {
                    analytics.logEvent(
                            context,
                            "Chapter",
                            "Menu",
                            "Mark");
                }
                // The background is a ColorDrawable because getView paints rows with
                // setBackgroundColor; its colour is where the animation starts.
                int rowColor = ((ColorDrawable) row.getBackground()).getColor();
                String markValue = cursor.getString(cursor.getColumnIndexOrThrow("mark"));
                // An unmarked verse opens the colour sheet; a marked one has its mark set to 0 and
                // fades back to the plain background, passing 0 where the item-click path passes
                // dailyFlag.
                if (markValue.equals("0")) {
                    showColorSheet(
                            verseId,
                            pos,
                            rowColor,
                            verseNumber,
                            verseText);
                } else {
                    bibleDatabase.setMark(verseId, 0);
                    appHelper.animateBackground(
                            context,
                            row,
                            rowColor,
                            backgroundColor,
                            300,
                            0);
                    appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.enatioSorrow)), "SHORT", 3);
                }
                androidx.loader.app.LoaderManager.getInstance(activity).restartLoader(112, null, this);
                return true;
            }
            if (itemId == R.id.listen) {
                if (analytics != null) {
                    analytics.logEvent(
                            context,
                            "Chapter",
                            "Menu",
                            "Listen");
                }
                // While the engine is speaking, this item stops it; otherwise it speaks the verse,
                // creating the engine first when it is not ready.
                if (tts != null && tts.get() != null && tts.get().isSpeaking()) {
                    tts.get().stop();
                    soundIcon.setColorFilter(getResources().getColor(R.color.zishmaIeyts));
                } else {
                    if (ttsReady) {
                        speakVerse(verseText, verseNumber);
                    } else {
                        // Type 2 makes onInit speak this verse once the engine has started.
                        initSpeech(2, verseText, verseNumber);
                    }
                }
                return true;
            }
            if (itemId == R.id.note) {
                if (analytics != null) {
                    analytics.logEvent(
                            context,
                            "Chapter",
                            "Menu",
                            "Notes");
                }
                VerseNoteDialog.INSTANCE.showNoteDialog(context, Integer.parseInt(verseId), 0);
                notesOpened = true;
                return true;
            }
            // 7777 is the copy-note item that onCreateContextMenu adds only when the row shows a
            // real note.
            if (itemId == 7777) {
                ClipboardManager clipboard =
                        (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    ClipData clip =
                            ClipData.newPlainText(getResources().getText(R.string.app_name), noteText);
                    clipboard.setPrimaryClip(clip);
                    appHelper.showMessage(
                            context,
                            rootView,
                            String.valueOf(getResources().getText(R.string.edespisDepar)),
                            "SHORT",
                            0);
                }
                return true;
            }
            if (itemId == R.id.whats) {
                // The item does nothing unless the helper finds the messaging app; setPackage
                // sends the text straight to it without a chooser.
                if (appHelper.isWhatsAppInstalled(context)) {
                    try {
                        if (analytics != null) {
                            analytics.logEvent(
                                    context,
                                    "Chapter",
                                    "Menu",
                                    "Whatsapp");
                        }
                        Intent whatsAppIntent = new Intent();
                        whatsAppIntent.setAction(Intent.ACTION_SEND);
                        whatsAppIntent.setPackage("com.whatsapp");
                        whatsAppIntent.putExtra(Intent.EXTRA_TEXT, waText);
                        whatsAppIntent.setType("text/plain");
                        startActivity(whatsAppIntent);
                    } catch (ActivityNotFoundException ignored) {
                    }
                }
                return true;
            }
            if (itemId == R.id.share) {
                if (analytics != null) {
                    analytics.logEvent(
                            context,
                            "Chapter",
                            "Menu",
                            "Share");
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.zadvocaTkmcj));
                sendIntent.putExtra(Intent.EXTRA_TEXT, versePlainText);
                sendIntent.setType("text/plain");
                startActivity(
                        Intent.createChooser(
                                sendIntent,
                                getResources().getString(R.string.sscribesTribe)));
                return true;
            }
            if (itemId == R.id.face) {
                if (analytics != null) {
                    analytics.logEvent(
                            context,
                            "Chapter",
                            "Menu",
                            "Facebook");
                }
                ShareLinkContent shareLinkContent =
                        new ShareLinkContent.Builder()
                                .setQuote(verseLinkText)
                                .setContentUrl(
                                        Uri.parse(
                                                "https://play.google.com/store/apps/details?id="
                                                        + getPackageName()
                                                        + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D"
                                                        + getPackageName()))
                                .build();
                new com.facebook.share.widget.ShareDialog(this).show(shareLinkContent);
                return true;
            }
            if (itemId == R.id.copy) {
                if (analytics != null) {
                    analytics.logEvent(
                            context,
                            "Chapter",
                            "Menu",
                            "Copy");
                }
                ClipboardManager clipboard =
                        (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    ClipData clip =
                            ClipData.newPlainText(getResources().getText(R.string.app_name), versePlainText);
                    clipboard.setPrimaryClip(clip);
                    appHelper.showMessage(
                            context,
                            rootView,
                            String.valueOf(getResources().getText(R.string.edespisDepar)),
                            "SHORT",
                            0);
                }
                return true;
            }
            if (itemId == R.id.copycom) {
                if (analytics != null) {
                    analytics.logEvent(
                            context,
                            "Chapter",
                            "Menu",
                            "Copy commentary");
                }
                // Nothing is copied when the row shows no commentary.
                if (commentText.equals("")) return true;
                ClipboardManager clipboard =
                        (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    ClipData clip =
                            ClipData.newPlainText(getResources().getText(R.string.app_name), commentText);
                    clipboard.setPrimaryClip(clip);
                    appHelper.showMessage(
                            context,
                            rootView,
                            String.valueOf(getResources().getText(R.string.edespisDepar)),
                            "SHORT",
                            0);
                }
                return true;
            }
            if (itemId == R.id.share_as_img) {
                if (analytics != null) {
                    analytics.logEvent(
                            context,
                            "Chapter",
                            "Menu",
                            "Share with img");
                }
                appHelper.shareAsImage(
                        context,
                        "Verse",
                        chapterCount,
                        verseText,
                        bookName,
                        verseNumber,
                        chapterNumber,
                        bookId,
                        appHelper.nextBackgroundId(context));
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the reader in a fixed order: layout and window, ads, display settings from
     * preferences, colours, intent extras, then the list with a loading overlay and loader 112,
     * and finally the toolbar icons and their listeners. The adapter is created after initLoader,
     * which works because loader results are delivered later, after onCreate has set adapter.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gideo_barzil);
        int currentOrientation = getResources().getConfiguration().orientation;
        // AppState.orientation keeps the last orientation across instances, with 0 meaning none
        // recorded yet. A different value means the screen was rebuilt by rotation, which counts
        // as a configuration change for the interstitial check.
        if (AppState.orientation != 0) {
            if (AppState.orientation != currentOrientation) {
                configChanged = true;
                AppState.orientation = currentOrientation;
            }
        } else {
            AppState.orientation = currentOrientation;
        }
        activity = this;
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        appHelper.setupWindow(context, getWindow());
        // Ad SDKs are started only when AdMob is enabled and the device is online.
        if (AppState.admobEnabled && appHelper.isOnline(context)) {
            appHelper.initAds(context.getApplicationContext());
            appHelper.prepareAds(context.getApplicationContext());
        }
        rootView = findViewById(android.R.id.content);
        scrollHintLayout = findViewById(R.id.pmuyhwTruste);
        adContainer = findViewById(R.id.emattatEokfr);
        emptyText = findViewById(android.R.id.empty);
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            View header = LayoutInflater.from(this).inflate(R.layout.forbid_jcpkr, null);
            titleText = header.findViewById(R.id.gfriendsFirstb);
            actionBar.setCustomView(header);
            actionBar.setDisplayShowCustomEnabled(true);
        }
        // The font size defaults to an integer string resource; onResume turns it into a font
        // scale.
        fontSize = prefs.getInt(
                "fontSize", Integer.parseInt(context.getString(R.string.hdaggerWorse)));
        bookTotal = prefs.getInt("bookTotal", 0);
        showComments = prefs.getBoolean("showComments", true);
        showNotes = prefs.getBoolean("showNotes", true);
        showNumbers = prefs.getBoolean("showNumbers", true);
        boolean hideBanner = prefs.getBoolean("noBanner", false);
        nightMode = prefs.getInt("modType", AppCompatDelegate.MODE_NIGHT_NO);
        purchased = prefs.getBoolean("isPurchased", false);
        AppState.openCount++;
        AppState.textKey = prefs.getString("gmevobNazaret", "DEFAULT");
        if (analytics != null) {
            analytics.logScreen(this, "Verses");
        }
        LinearLayout pageContentLayout = findViewById(R.id.contenido);
        // The helper's banner type picks the first ad source: 0 hides the container and removes
        // the content padding, 1 starts with the Audience Network native ad, 2 with the AdMob
        // native ad, 3 with the web banner and 4 with the AdMob banner. Nothing loads offline,
        // when noBanner is set or after a purchase.
        if (appHelper.isOnline(context) && !hideBanner && !purchased) {
            switch (appHelper.getBannerType(this)) {
                case 0:
                    if (adContainer != null) {
                        adContainer.removeAllViews();
                        adContainer.setVisibility(View.GONE);
                        pageContentLayout.setPadding(0, 0, 0, 0);
                    }
                    break;
                case 1:
                    loadFacebookNativeAd();
                    break;
                case 2:
                    loadAdmobNativeAd();
                    break;
                case 3:
                    loadWebBannerAd();
                    break;
                case 4:
                    loadAdmobBannerAd();
                    break;
            }
        }
        // With ads turned off or bought, the container is hidden and its padding removed whether
        // or not online.
        if (hideBanner || purchased) {
            if (adContainer != null) {
                adContainer.setVisibility(View.GONE);
                pageContentLayout.setPadding(0, 0, 0, 0);
            }
        }
        backgroundColor = getResources().getColor(R.color.puswardEffecte);
        textColor = getResources().getColor(R.color.dfleddesDtyk);
        accentColor = getResources().getColor(R.color.zishmaIeyts);
        highlightColor = getResources().getColor(R.color.lircCleanse);
        commentColor = getResources().getColor(R.color.uoursePutiel);
        Bundle bundle = getIntent().getExtras();
        // The stored night mode is applied before the list is built, so rows use the matching
        // colours.
        AppCompatDelegate.setDefaultNightMode(nightMode);
        if (bundle != null) {
            bookId = bundle.getInt("Book");
            chapterNumber = bundle.getInt("Chap");
            verseNumber = bundle.getInt("Ver");
            chapterCount = bundle.getInt("ChapQuant");
            bookName = bundle.getString("BookName");
            dailyFlag = bundle.getInt("Daily");
            openSource = bundle.getString("tuzzahQcdne");
            if (openSource != null) {
                // Daily and Remember openings are recorded in AppState.
                if (openSource.equals("Daily") || openSource.equals("Remember")) {
                    AppState.openedFromReminder = true;
                }
            }
            // A daily opening saves this chapter and book as the last read position and cancels
            // notification 3010.
            if (dailyFlag == 1) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("last" + bookName, String.valueOf(chapterNumber));
                editor.putInt("lastBook", bookId);
                editor.apply();
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.cancel(3010);
                }
            }
        }
        listView = findViewById(android.R.id.list);
        // Text filtering lets the list pass typed text to the adapter's filter.
        listView.setTextFilterEnabled(true);
        listView.setOnScrollListener(scrollListener);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setSelector(R.color.ssandSmitten);
        // The overlay covers the content root until onLoadFinished hides it on the first delivered cursor. The
        // same spinner doubles as the list's empty view.
        loadingLayout = new RelativeLayout(context);
        loadingLayout.setBackgroundColor(getResources().getColor(R.color.puswardEffecte));
        ProgressBar progressBar =
                new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        progressBar.setLayoutParams(
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        progressBar.setIndeterminate(true);
        listView.setEmptyView(progressBar);
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(100, 100);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingLayout.addView(progressBar, params);
        rootView.addView(loadingLayout);
        // initLoader reuses loader 112 if the LoaderManager still holds one, and forceLoad starts
        // a load either way.
        androidx.loader.app.LoaderManager.getInstance(activity).initLoader(112, null, this).forceLoad();
        titleText.setText(MessageFormat.format("{0} {1}", bookName, chapterNumber));
        bookNumber = bibleDatabase.getBookNumberById(bookId);
        adapter = createAdapter(showComments, showNotes, showNumbers);
        listView.setAdapter(adapter);
        // Selection is posted so it runs after the list has been laid out; verse n sits at index n
        // - 1, for example verse 5 at index 4.
        if (verseNumber != 0) {
            listView.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listView.setSelection(verseNumber - 1);
                            } catch (Exception ignored) {
                            }
                        }
                    });
        }
        ImageView homeIcon = findViewById(R.id.home);
        homeIcon.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(FacesTirzah.this, BabylonDesolat.class);
                        startActivity(intent);
                    }
                });
        ImageView prevIcon = findViewById(R.id.prev);
        ImageView nextIcon = findViewById(R.id.next);
        // The previous arrow is greyed on book 1 chapter 1 and the next arrow on the last chapter
        // of book bookTotal, matching where navigateChapter stops.
        prevIcon.setColorFilter(
                bookId == 1 && chapterNumber == 1
                        ? getResources().getColor(R.color.nwickedlWjvuf)
                        : getResources().getColor(R.color.zishmaIeyts));
        nextIcon.setColorFilter(
                bookId == bookTotal && chapterNumber == chapterCount
                        ? getResources().getColor(R.color.nwickedlWjvuf)
                        : getResources().getColor(R.color.zishmaIeyts));
        prevIcon.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        navigateChapter("prev");
                    }
                });
        nextIcon.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        navigateChapter("next");
                    }
                });
        soundIcon = findViewById(R.id.sound);
        soundIcon.setColorFilter(getResources().getColor(R.color.zishmaIeyts));
        soundIcon.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The sound icon toggles: it stops speech that is running, otherwise
                        // speaks the chapter, creating the engine first when it is not ready.
                        if (tts != null && tts.get() != null && tts.get().isSpeaking()) {
                            tts.get().stop();
                            soundIcon.setColorFilter(getResources().getColor(R.color.zishmaIeyts));
                        } else {
                            if (ttsReady) {
                                speakChapter(adapter.getCursor());
                            } else {
                                initSpeech(1, "", "");
                            }
                        }
                    }
                });
        commentsIcon = findViewById(R.id.comments);
        // A commentary switch of "0" hides the icon and leaves it without a listener.
        if (getResources().getString(R.string.pjesurunWalke).equals("0")) {
            commentsIcon.setVisibility(View.GONE);
        } else {
            if (showComments) {
                commentsIcon.setColorFilter(getResources().getColor(R.color.zishmaIeyts));
            } else {
                commentsIcon.setColorFilter(getResources().getColor(R.color.iiscarioIadn));
            }
            commentsIcon.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            toggleOption(1);
                        }
                    });
        }
        notesIcon = findViewById(R.id.notes);
        if (getResources().getString(R.string.zqjysiOurselv).equals("0")) {
            notesIcon.setVisibility(View.GONE);
        } else {
            if (showNotes) {
                notesIcon.setColorFilter(getResources().getColor(R.color.zishmaIeyts));
            } else {
                notesIcon.setColorFilter(getResources().getColor(R.color.iiscarioIadn));
            }
            notesIcon.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            toggleOption(2);
                        }
                    });
        }
        // The numbers icon has no resource switch and is always shown.
        numbersIcon = findViewById(R.id.numbers);
        if (showNumbers) {
            numbersIcon.setColorFilter(getResources().getColor(R.color.zishmaIeyts));
        } else {
            numbersIcon.setColorFilter(getResources().getColor(R.color.iiscarioIadn));
        }
        numbersIcon.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleOption(3);
                    }
                });
        ImageView textSizeIcon = findViewById(R.id.text);
        textSizeIcon.setColorFilter(getResources().getColor(R.color.zishmaIeyts));
        textSizeIcon.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        analytics.logEvent(
                                context,
                                "Chapter",
                                "Click",
                                "Font");
                        ReaderState.INSTANCE.show(
                                context,
                                verseNumber,
                                bookId,
                                chapterNumber,
                                chapterCount,
                                bookName,
                                dailyFlag);
                        textSizeOpened = true;
                    }
                });
        registerForContextMenu(listView);
        // A tap on a verse works like the Mark item of the context menu: an unmarked verse opens
        // the colour sheet, a marked one is cleared with an animation, and the chapter reloads.
        listView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        // getItem returns the adapter cursor moved to the tapped position, so the
                        // mark column read below belongs to that row.
                        cursor = (Cursor) adapter.getItem(position);
                        if (cursor != null) {
                            VerseAdapter.ViewHolder verseHolder = (VerseAdapter.ViewHolder) v.getTag();
                            String verseText = String.valueOf(verseHolder.text.getText());
                            String verseNumber = String.valueOf(verseHolder.number.getText());
                            String verseId = String.valueOf(id);
                            String markValue =
                                    cursor.getString(cursor.getColumnIndexOrThrow("mark"));
                            int rowColor = ((ColorDrawable) v.getBackground()).getColor();
                            if (markValue.equals("0")) {
                                showColorSheet(
                                        verseId,
                                        position,
                                        rowColor,
                                        verseNumber,
                                        verseText);
                            } else {
                                bibleDatabase.setMark(verseId, 0);
                                appHelper.animateBackground(
                                        context,
                                        v,
                                        rowColor,
                                        backgroundColor,
                                        300,
                                        dailyFlag);
                                appHelper.showMessage(
                                        context,
                                        rootView,
                                        String.valueOf(getResources().getText(R.string.enatioSorrow)),
                                        "SHORT",
                                        3);
                            }
                            v.setSelected(true);
                            androidx.loader.app.LoaderManager.getInstance(activity).restartLoader(112, null, FacesTirzah.this);
                        }
                    }
                });
        // An empty constraint keeps the current cursor. A single character shows the whole
        // chapter, and only two or more characters run a search. For example, "a" lists every
        // verse, while "ab" calls searchVerses.
        adapter.setFilterQueryProvider(
                new FilterQueryProvider() {
                    public Cursor runQuery(CharSequence constraint) {
                        if (constraint == null || constraint.length() == 0) {
                            return adapter.getCursor();
                        } else if (constraint.length() > 1) {
                            return bibleDatabase.searchVerses(
                                    bookId, chapterNumber, constraint.toString());
                        }
                        return bibleDatabase.getVersesForChapter(bookId, chapterNumber);
                    }
                });
        // Tapping the title opens the chapter dialog for this book and records that it was opened
        // here.
        titleText.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChapterDialogs.mwindsBaptis.show(
                                context, bookId, chapterCount, bookName);
                        chaptersOpened = true;
                    }
                });
        // Horizontal swipes change chapter, right going back and left going forward; vertical
        // swipes hide or show the scroll hint.
        listView.setOnTouchListener(
                new SwipeTouchListener(context) {
                    @Override
                    public void onSwipeUp() {
                        scrollHintLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onSwipeDown() {
                        scrollHintLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSwipeRight() {
                        navigateChapter("prev");
                    }

                    @Override
                    public void onSwipeLeft() {
                        navigateChapter("next");
                    }
                });
    }

    /**
     * Inflates the verse menu and adjusts it to the pressed row: copying commentary is hidden when
     * disabled or empty, note items depend on whether a real note is shown, the messaging-app item
     * appears only when that app is installed, and the favourite and mark titles follow the
     * verse's state.
     */
    @Override
    public void onCreateContextMenu(
            ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.faith_sisters, menu);
        MenuItem fav = menu.findItem(R.id.fav);
        MenuItem mark = menu.findItem(R.id.mark);
        MenuItem whats = menu.findItem(R.id.whats);
        MenuItem note = menu.findItem(R.id.note);
        MenuItem copycom = menu.findItem(R.id.copycom);
        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) menuInfo;
        LinearLayout row = (LinearLayout) info.targetView;
        VerseAdapter.ViewHolder verseHolder = (VerseAdapter.ViewHolder) row.getTag();
        String commentText = String.valueOf(verseHolder.comment.getText());
        String verseId = String.valueOf(info.id);
        String noteText = String.valueOf(verseHolder.note.getText());
        if (getResources().getString(R.string.pjesurunWalke).equals("0")) {
            copycom.setVisible(false);
        }
        // A commentary view holding the copied message text counts as empty as well.
        if (commentText.equals("")
                || commentText.contentEquals(context.getResources().getText(R.string.edespisDepar))) {
            copycom.setVisible(false);
        }
        if (getResources().getString(R.string.zqjysiOurselv).equals("0")) {
            note.setVisible(false);
        } else {
            // A displayed note that is neither empty nor the placeholder string retitles the note
            // item and adds the copy-note item 7777 at order 9.
            if (!noteText.equals("")
                    && !noteText.contentEquals(context.getResources().getText(R.string.vzgrxiStatute))) {
                note.setTitle(getResources().getText(R.string.uoqdfcNkef));
                menu.add(
                        Menu.NONE,
                        7777,
                        9,
                        context.getResources().getText(R.string.hmurmurOursel));
            }
        }
        whats.setVisible(appHelper.isWhatsAppInstalled(context));
        // A verse already flagged through bis gets the other favourite title.
        if (bibleDatabase.isBisMarked(verseId)) {
            fav.setTitle(getResources().getText(R.string.searsHcsae));
        }
        // Unmarked rows are normally painted with backgroundColor, so that colour decides between
        // the two mark titles.
        int rowColor = ((ColorDrawable) row.getBackground()).getColor();
        if (rowColor == backgroundColor) {
            mark.setTitle(getResources().getText(R.string.owaitingEnter));
        } else {
            mark.setTitle(getResources().getText(R.string.abearestJointh));
        }
    }

    /**
     * Inflates both menu resources, connects the search view to this activity and titles the three
     * option items and the night item from the current state. Expanding search sets searching and
     * greys the sound icon, since speech is refused during search; collapsing clears it again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuCompat.setGroupDividerEnabled(menu, true);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.writte_quarter, menu);
        inflater.inflate(R.menu.thessal_iqtmx, menu);
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.uzionElieze);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        // The hint names the book and chapter, because search is limited to this chapter.
        searchView.setQueryHint(getResources().getString(R.string.ushowPbdgy) + " " + bookName + " " + chapterNumber + "...");
        // The searchable info, submit button and query listener are set only when the search
        // service is available.
        if (searchManager != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setSubmitButtonEnabled(true);
            searchView.setOnQueryTextListener(this);
        }
        MenuItem commentsItem = menu.findItem(R.id.comen);
        MenuItem notesItem = menu.findItem(R.id.note);
        MenuItem numbersItem = menu.findItem(R.id.numbers);
        MenuItem modeItem = menu.findItem(R.id.menu_night);
        if (showComments) {
            commentsItem.setTitle(getResources().getString(R.string.xpasturSaidst));
        }
        if (showNotes) {
            notesItem.setTitle(getResources().getString(R.string.rwhatsoeConten));
        }
        if (showNumbers) {
            numbersItem.setTitle(getResources().getString(R.string.rshieldPorches));
        }
        if (nightMode == AppCompatDelegate.MODE_NIGHT_YES) {
            modeItem.setTitle(getResources().getString(R.string.vdrawnSalvat));
        }
        searchMenuItem.setOnActionExpandListener(
                new MenuItem.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        searching = false;
                        emptyText.setVisibility(View.INVISIBLE);
                        soundIcon.setColorFilter(getResources().getColor(R.color.zishmaIeyts));
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        analytics.logEvent(
                                context,
                                "Chapter",
                                "Click",
                                "Search");
                        searching = true;
                        soundIcon.setColorFilter(getResources().getColor(R.color.iiscarioIadn));
                        return true;
                    }
                });
        // The menu is kept so toggleOption can retitle its items.
        FacesTirzah.this.menu = menu;
        return true;
    }

    /**
     * Releases speech, each ad object and the web view, then detaches the list adapter and its
     * cursor, cancels the pending message and closes dialogs. The shared note, chapter and font
     * dialogs are only released when this screen opened them, per the three opened flags.
     */
    @Override
    public void onDestroy() {
        releaseSpeech();
        if (nativeBannerAd != null) {
            nativeBannerAd.destroy();
        }
        if (admobNativeAd != null) {
            admobNativeAd.destroy();
        }
        if (bannerAdView != null) {
            bannerAdView.destroy();
        }
        if (webView != null) {
            webView.destroy();
        }
        if (adContainer != null) {
            adContainer.removeAllViews();
        }
        if (viewHolder != null) {
            viewHolder = null;
        }
        if (listView != null) {
            listView.setAdapter(null);
        }
        if (handler != null && pendingToast != null) {
            handler.removeCallbacks(pendingToast);
        }
        if (adapter != null) {
            // Swapping in null detaches the adapter from its cursor before the last cursor seen by
            // this screen is closed below.
            adapter.swapCursor(null);
        }
        if (cursor != null) {
            cursor.close();
        }
        if (exitDialog != null) {
            exitDialog.dismiss();
            exitDialog.cancel();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog.cancel();
        }
        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
        if (notesOpened) {
            VerseNoteDialog.INSTANCE.release();
        }
        if (chaptersOpened) {
            ChapterDialogs.mwindsBaptis.dismiss();
        }
        if (textSizeOpened) {
            ReaderState.INSTANCE.dismiss();
        }
        AppState.isForeground = false;
        super.onDestroy();
    }

    /**
     * Handles an intent delivered to this running instance. It counts as a configuration change
     * for the interstitial check. A nonzero int under tuzzahQcdne reloads the chapter and, 300 ms
     * later, shows one of two messages: 1 selects the first, any other nonzero value the second.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        configChanged = true;
        final Bundle bundle = intent.getExtras();
        if (bundle == null) return;
        // getInt yields 0 when the key is missing or does not hold an int, so only an int extra
        // triggers the reload and the message.
        final int opt = bundle.getInt("tuzzahQcdne");
        if (opt != 0) {
            androidx.loader.app.LoaderManager.getInstance(activity).restartLoader(112, null, this);
            final int messageRes = opt == 1 ? R.string.adeepnesMigdo : R.string.oslideRtopi;
            pendingToast =
                    new Runnable() {
                        @Override
                        public void run() {
                            appHelper.showMessage(
                                    context,
                                    rootView,
                                    String.valueOf(getResources().getText(messageRes)),
                                    "LONG",
                                    2);
                        }
                    };
            // The runnable is kept in pendingToast so onPause and onDestroy can remove it if the
            // screen goes away within the 300 ms.
            handler.postDelayed(pendingToast, 300);
        }
    }

    /**
     * Dispatches the toolbar menu. Every handled item logs an analytics event when analytics is
     * set and returns true; anything else goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        int itemId = item.getItemId();
        if (itemId == R.id.init) {
            if (analytics != null) {
                analytics.logEvent(
                        context,
                        "Chapter",
                        "Top Menu",
                        "Home");
            }
            intent = new Intent(this, BabylonDesolat.class);
            startActivity(intent);
            return true;
        }
        if (itemId == R.id.favorites) {
            if (analytics != null) {
                analytics.logEvent(
                        context,
                        "Chapter",
                        "Top Menu",
                        "Favorites");
            }
            intent = new Intent(this, FavoritesActivity.class);
            startActivity(intent);
            return true;
        }
        if (itemId == R.id.notes) {
            if (analytics != null) {
                analytics.logEvent(
                        context,
                        "Chapter",
                        "Top Menu",
                        "Notes");
            }
            intent = new Intent(this, ElijahWounded.class);
            startActivity(intent);
            return true;
        }
        if (itemId == R.id.highlighted) {
            if (analytics != null) {
                analytics.logEvent(
                        context,
                        "Chapter",
                        "Top Menu",
                        "Highlighted");
            }
            intent = new Intent(this, ManasAmong.class);
            startActivity(intent);
            return true;
        }
        if (itemId == R.id.chapters) {
            if (analytics != null) {
                analytics.logEvent(
                        context,
                        "Chapter",
                        "Top Menu",
                        "Chap modal");
            }
            ChapterDialogs.mwindsBaptis.show(
                    context, bookId, chapterCount, bookName);
            chaptersOpened = true;
            return true;
        }
        if (itemId == R.id.listen) {
            if (analytics != null) {
                analytics.logEvent(
                        context,
                        "Chapter",
                        "Top Menu",
                        "Listen");
            }
            // The listen item toggles like the sound icon: stop if speaking, speak the chapter if
            // ready, otherwise initSpeech with type 1.
            if (tts != null && tts.get() != null && tts.get().isSpeaking()) {
                tts.get().stop();
                soundIcon.setColorFilter(getResources().getColor(R.color.zishmaIeyts));
                return true;
            }
            if (ttsReady) {
                speakChapter(adapter.getCursor());
                return true;
            }
            initSpeech(1, "", "");
            return true;
        }
        if (itemId == R.id.comen) {
            if (analytics != null) {
                analytics.logEvent(
                        context,
                        "Chapter",
                        "Top Menu",
                        "Show comments");
            }
            toggleOption(1);
            return true;
        }
        if (itemId == R.id.note) {
            if (analytics != null) {
                analytics.logEvent(
                        context,
                        "Chapter",
                        "Top Menu",
                        "Show notes");
            }
            toggleOption(2);
            return true;
        }
        if (itemId == R.id.numbers) {
            if (analytics != null) {
                analytics.logEvent(
                        context,
                        "Chapter",
                        "Top Menu",
                        "Show numbers");
            }
            toggleOption(3);
            return true;
        }
        if (itemId == R.id.menu_daily) {
            if (analytics != null) {
                analytics.logEvent(
                        context,
                        "Chapter",
                        "Top Menu",
                        "Daily");
            }
            // The stored daily verse list is read by index: 0 chapter count, 1 text, 2 book id, 3
            // book name, 4 verse number, 5 chapter number and 7 background id; index 6 is not read
            // here. These locals shadow the fields of the same names.
            ArrayList<String> dailyVerse = appHelper.getStoredList(context, "dailyVerse");
            if (dailyVerse.size() > 0) {
                int chapterCount = Integer.parseInt(dailyVerse.get(0));
                String verseText = dailyVerse.get(1);
                int bookId = Integer.parseInt(dailyVerse.get(2));
                String bookName = dailyVerse.get(3);
                String verseNumber = dailyVerse.get(4);
                int chapterNumber = Integer.parseInt(dailyVerse.get(5));
                int backgroundId = Integer.parseInt(dailyVerse.get(7));
                appHelper.shareAsImage(
                        context,
                        "Verse",
                        chapterCount,
                        verseText,
                        bookName,
                        verseNumber,
                        chapterNumber,
                        bookId,
                        backgroundId);
            }
            return true;
        }
        if (itemId == R.id.menu_random) {
            if (analytics != null) {
                analytics.logEvent(
                        context,
                        "Chapter",
                        "Top Menu",
                        "Random");
            }
            intent = new Intent(this, WithouFathers.class);
            intent.putExtra("tuzzahQcdne", "Random");
            startActivity(intent);
            return true;
        }
        if (itemId == R.id.text_size) {
            if (analytics != null) {
                analytics.logEvent(
                        context,
                        "Chapter",
                        "Top Menu",
                        "Text size");
            }
            ReaderState.INSTANCE.show(
                    context, verseNumber, bookId, chapterNumber, chapterCount, bookName, dailyFlag);
            textSizeOpened = true;
            return true;
        }
        if (itemId == R.id.menu_ads) {
            if (analytics != null) {
                analytics.logEvent(
                        context,
                        "Chapter",
                        "Top Menu",
                        "Remove ads");
            }
            intent = new Intent(this, SubscriptionActivity.class);
            startActivity(intent);
            return true;
        }
        if (itemId == R.id.menu_settings) {
            if (analytics != null) {
                analytics.logEvent(
                        context,
                        "Chapter",
                        "Top Menu",
                        "Settings");
            }
            intent = new Intent(this, WorkerStatut.class);
            startActivity(intent);
            return true;
        }
        if (itemId == R.id.menu_night) {
            if (analytics != null) {
                analytics.logEvent(
                        context,
                        "Chapter",
                        "Top Menu",
                        "Night");
            }
            // Any mode other than NO, including follow-system, switches to NO; only NO switches to
            // YES. The choice is saved under modType, which onCreate reads, and the activity is
            // recreated after speech is released so the engine does not outlive the old instance.
            if (nightMode == AppCompatDelegate.MODE_NIGHT_YES || nightMode != AppCompatDelegate.MODE_NIGHT_NO) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                nightMode = AppCompatDelegate.MODE_NIGHT_NO;
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                nightMode = AppCompatDelegate.MODE_NIGHT_YES;
            }
            prefs.edit().putInt("modType", nightMode).apply();
            if (activity != null && !activity.isFinishing()) {
                releaseSpeech();
                activity.recreate();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears the foreground flag, drops the listener reference, resets the sound icon, pauses the
     * web view and banner, closes the chapter dialog, removes the pending message and dismisses
     * the colour sheet, so no window or delayed message outlives the pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        AppState.isForeground = false;
        if (utteranceListener != null) {
            utteranceListener = null;
        }
        if (soundIcon != null) {
            soundIcon.setColorFilter(getResources().getColor(R.color.zishmaIeyts));
        }
        if (appHelper.isOnline(this) && webView != null) {
            webView.onPause();
        }
        if (chaptersOpened) {
            ChapterDialogs.mwindsBaptis.dismiss();
        }
        if (bannerAdView != null) {
            bannerAdView.pause();
        }
        if (handler != null && pendingToast != null) {
            handler.removeCallbacks(pendingToast);
        }
        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
    }

    /**
     * A restart after the screen was stopped counts as a configuration change, so returning to it
     * does not show an interstitial.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        configChanged = true;
    }

    /**
     * Sets the foreground flag, applies the stored font scale, resumes the banner and web view and
     * closes any colour sheet left open.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppState.isForeground = true;
        // The stored font size becomes the fractional part of the scale, e.g. 2 -> 1.2.
        appHelper.applyFontScale(this, getResources().getConfiguration(), Float.parseFloat("1." + fontSize + "f"));
        if (bannerAdView != null) {
            bannerAdView.resume();
        }
        if (appHelper.isOnline(this) && webView != null) {
            webView.onResume();
        }
        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
        // An interstitial is offered only when the screen was opened with a source, no
        // configuration change or restart has been recorded, the source is not After, Daily or
        // Remember, and nothing was purchased. For example, a first resume after opening with
        // source Verse qualifies, but the resume after rotating does not.
        if (openSource != null
                && !configChanged
                && !openSource.equals("After")
                && !openSource.equals("Daily")
                && !openSource.equals("Remember")
                && !purchased) {
            appHelper.maybeShowInterstitial(context, activity);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Stops speech but keeps the engine, clears the foreground flag and the listener reference,
     * resets the sound icon and destroys the AdMob native ad.
     */
    @Override
    protected void onStop() {
        stopSpeech();
        AppState.isForeground = false;
        if (utteranceListener != null) {
            utteranceListener = null;
        }
        if (soundIcon != null) {
            soundIcon.setColorFilter(getResources().getColor(R.color.zishmaIeyts));
        }
        if (admobNativeAd != null) {
            admobNativeAd.destroy();
        }
        super.onStop();
        // The font dialog is dismissed after super.onStop, and only when this screen opened it.
        if (textSizeOpened) {
            ReaderState.INSTANCE.dismiss();
        }
    }

    /**
     * When the loader's data is reset, the adapter drops its cursor and the cursor it held is
     * closed here, since swapCursor returns the old cursor without closing it.
     */
    @Override
    public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {
        if (adapter != null) {
            Cursor cursor = adapter.swapCursor(null);
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Speaks one verse: book, chapter and number, a 1000 ms pause, the subheading with a 900 ms
     * pause when there is one, then the text tagged Verse. onDone treats the finished Verse
     * utterance as the end and resets speakIndex. When the engine is not ready, a search is active
     * or the engine is gone, it shows the same failure message as speakChapter.
     */
    public void speakVerse(String verseText, String verse) {
        if (ttsReady && !searching && tts != null && tts.get() != null) {
            try {
                HashMap<String, String> verseParams = buildUtteranceParams("Verse");
                HashMap<String, String> headerParams = buildUtteranceParams("Header");
                HashMap<String, String> silenceParams = buildUtteranceParams("Silence");
                if (appHelper.shouldShowTtsHint(context)) {
                    appHelper.showMessage(
                            context,
                            rootView,
                            String.valueOf(getResources().getText(R.string.gcovenanNations)),
                            "SHORT",
                            4);
                }
                soundIcon.setColorFilter(getResources().getColor(R.color.dfleddesDtyk));
                tts.get()
                        .speak(
                                bookName + " " + chapterNumber + " " + verse,
                                TextToSpeech.QUEUE_ADD,
                                headerParams);
                tts.get()
                        .playSilence(
                                1000, TextToSpeech.QUEUE_ADD, silenceParams);
                // The verse number arrives as text and is parsed for the subheading lookup, so it
                // must hold digits.
                String heading = bibleDatabase.getSubheading(bookNumber, chapterNumber, Integer.parseInt(verse));
                if (heading != null && !heading.equals("")) {
                    tts.get().speak(heading, TextToSpeech.QUEUE_ADD, null);
                    tts.get().playSilence(900, TextToSpeech.QUEUE_ADD, silenceParams);
                }
                tts.get().speak(verseText, TextToSpeech.QUEUE_ADD, verseParams);
                tts.get().speak(null, TextToSpeech.QUEUE_FLUSH, verseParams);
            } catch (Resources.NotFoundException ignored) {
            }
            return;
        }
        Toast.makeText(
                        activity,
                        getResources().getStringArray(R.array.pxvqofLendeth)[0],
                        Toast.LENGTH_LONG)
                .show();
    }

    /**
     * Saves the verse to preferences and opens the colour bottom sheet, whose controls call
     * nzmxgsPass; the saved keys are how that method knows which verse, row and prior colour to
     * use. The work goes through runOnUiThread so the views are built on the main thread.
     */
    public void showColorSheet(
            String verseId, int position, int priorColor, String verseNumber, String verseText) {
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("ver_id_color", verseId);
                        editor.putInt("ver_position_color", position);
                        editor.putInt("ver_prior_color", priorColor);
                        editor.putString("qgatherHonorber", verseNumber);
                        editor.putString("ver_text", verseText);
                        editor.apply();
                        // Separate sheet layouts are used for devices below and from Lollipop.
                        int id =
                                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                        ? R.layout.servan_childre
                                        : R.layout.shalt_jealo;
                        @SuppressLint("InflateParams") View view = getLayoutInflater().inflate(id, null);
                        bottomSheet = new com.google.android.material.bottomsheet.BottomSheetDialog(FacesTirzah.this);
                        bottomSheet.setContentView(view);
                        // The sheet is shown only while the activity is not finishing, but the
                        // reference is kept either way so the close paths can dismiss it.
                        if (activity != null && !activity.isFinishing()) {
                            bottomSheet.show();
                        }
                    }
                });
    }

    /**
     * Handler bound to the looper of the thread that creates it, here the main thread during field
     * initialisation. It only runs posted Runnables and handles no messages; its reference to the
     * activity is weak, so the handler itself does not keep the activity reachable.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<FacesTirzah> owner;

        public ActivityHandler(FacesTirzah activity) {
            owner = new WeakReference<>(activity);
        }
    }
}
