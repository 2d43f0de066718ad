/*
 * Displays one scripture verse as a card over a background image and can share that card to
 * another app as an image with accompanying text. The verse comes from the launching intent's
 * extras, from a saved instance state, or from a random row returned by
 * bibleDatabase.getBlessing(). A runnable posted after layout measures the ad container. From that
 * height it chooses the verse text size and the native-ad layouts. The ad slot is filled by a
 * chain of AdMob banner, Facebook native and AdMob native loaders that share the adAttempt counter
 * and end at a WebView banner. Share buttons and permission callbacks all go through shareContent.
 * The lifecycle overrides pause, resume and release the ads and cancel the pending runnable.
 */
package offline.study.bible.imaginoracle;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.ArrayList;
import java.util.List;

import offline.study.bible.BabylonDesolat;
import offline.study.bible.BaseActivity;
import offline.study.bible.R;
import offline.study.bible.AppState;
import offline.study.bible.everwckji.KaqtiProphes;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements EasyPermissions.PermissionCallbacks so that onRequestPermissionsResult can forward
 * results to EasyPermissions, which then calls onPermissionsGranted or onPermissionsDenied on this
 * same object.
 */
public class WithouFathers extends BaseActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * Holds the same object as this. It is set first thing in onCreate and used as the launching
     * context for appHelper.openReader from the click listeners.
     */
    private AppCompatActivity activity;
    private KaqtiProphes verseView;
    private TextView referenceView;
    /**
     * reference is built as "bookName chapter:verse", for example "John 3:16". cacheKey joins the
     * package name with the book, chapter and verse numbers. Both are rebuilt whenever the verse
     * changes.
     */
    private String verseText, bookName, launchSource, cacheKey, reference;
    /**
     * textLimit starts at 15 in onCreate, but the sizing runnable replaces it before it is first
     * used. fontSize is read once from preferences in onCreate and turned into a font scale in
     * onResume.
     */
    private int verseNumber, chapterNumber, bookId, chapterCount, backgroundId, textLimit, fontSize;
    /**
     * randomMode decides whether the change-quote button fetches a new verse. useOldLayout is set
     * only below API 21 and picks the icon drawable. webError is set while a WebView page loads
     * and checked when the page finishes.
     */
    private boolean randomMode, useOldLayout, webError;

    private LinearLayout bannerContainer;
    private RelativeLayout rootLayout;
    /**
     * Holds the most recently posted runnable on bannerContainer, so that onPause and onDestroy
     * can remove it. Each new post overwrites it, so only the latest can be cancelled.
     */
    private Runnable pendingRunnable;
    /**
     * These are read when a native ad finishes loading, not when the load is requested. An ad that
     * loads after the sizing runnable has run therefore gets the height-based layouts, and one
     * that loads earlier gets the defaults set in onCreate.
     */
    private int cardLayoutId, adLayoutId;

    /**
     * These ad objects are kept in fields so that onDestroy can destroy them and onNativeAdLoaded
     * can release an earlier AdMob native ad before storing a new one.
     */
    private NativeAd fbNativeAd;
    private NativeAdLayout fbAdLayout;
    private com.google.android.gms.ads.nativead.NativeAd admobNativeAd;
    private NativeAdView nativeAdView;
    private AdView admobBanner;

    private WebView webView;
    /**
     * Both views are found inside the inflated Facebook native layout, passed to
     * registerViewForInteraction, and destroyed in onDestroy.
     */
    private MediaView iconView, mediaView;
    private NativeAdListener fbAdListener;
    private LinearLayout nativeAdContainer;
    /**
     * Row layout as read by this class: index 0 is the verse number, 1 the book id, 2 the chapter
     * number, 3 the book name and 4 the verse text. The numeric entries are parsed with
     * Integer.parseInt.
     */
    private ArrayList<String> verseList;
    /**
     * This counter is shared by all three ad loaders. Each loader runs only while adAttempt is at
     * most maxAdAttempts, so with the limit of 6 the seventh attempt always goes to showWebBanner.
     */
    private int adAttempt = 1;
    private final int maxAdAttempts = 6;

    /**
     * Prepares and launches a share intent for the given view.
     *
     * @param view         The view to capture as image
     * @param saveToDevice Passed on to the image writer
     * @param platform     One of "fb", "ig", "wp", or "all"
     */
    private void shareContent(View view, boolean saveToDevice, String platform) {
        // The "Other" label and the verse fields are passed to appHelper. The resulting text goes
        // into EXTRA_TEXT whether or not an image is attached later.
        String shareText = appHelper.buildShareText(context, "Other", bookName,
                String.valueOf(chapterNumber), String.valueOf(verseNumber), verseText);

        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        // The type is set before the package query below, so only apps that accept image/jpeg
        // count as matches.
        intent.setType("image/jpeg");

        // Target the requested app where available
        switch (platform) {
            // A package is set only when appHelper reports Facebook as enabled. Otherwise the
            // intent stays untargeted and the chooser lists every matching app.
            case "fb":
                if (appHelper.isFacebookEnabled(context)) {
                    if (analytics != null) analytics.logEvent(context, "After", "Share image", "Facebook");
                    // The packages are checked in order and the first installed one wins. If none
                    // is installed, no package is set, which has the same effect as sharing with
                    // "all".
                    if (appHelper.isAppInstalled(context, "com.facebook.katana")) {
                        intent.setPackage("com.facebook.katana");
                    } else if (appHelper.isAppInstalled(context, "com.facebook.orca")) {
                        intent.setPackage("com.facebook.orca");
                    } else if (appHelper.isAppInstalled(context, "com.facebook.android")) {
                        intent.setPackage("com.facebook.android");
                    } else if (appHelper.isAppInstalled(context, "com.facebook.lite")) {
                        intent.setPackage("com.facebook.lite");
                    }
                }
                break;

            // This case and the "wp" case each set a single package without checking that it is
            // installed. If the app is absent, queryIntentActivities below finds no match and the
            // share falls back to plain text.
            case "ig":
                try {
                    if (appHelper.isInstagramEnabled(context)) {
                        if (analytics != null) analytics.logEvent(context, "After", "Share image", "Instagram");
                        intent.setPackage("com.instagram.android");
                    }
                } catch (android.content.ActivityNotFoundException ignored) {
                }
                break;

            case "wp":
                try {
                    if (appHelper.isWhatsappEnabled(context)) {
                        if (analytics != null) analytics.logEvent(context, "After", "Share image", "Whatsapp");
                        intent.setPackage("com.whatsapp");
                    }
                } catch (android.content.ActivityNotFoundException ignored) {
                }
                break;
        }

        String chooserTitle = context.getResources().getString(R.string.sscribesTribe);

        // If any apps can handle the intent, share an image; otherwise fall back to text only
        List<ResolveInfo> matchedApps = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (matchedApps.size() > 0) {
            // Rendering happens only after at least one receiver exists. Button clicks pass
            // saveToDevice as true, and the permission callbacks pass false.
            Uri imageUri = buildShareImageUri(view, saveToDevice);
            // If no Uri comes back, the intent keeps the image/jpeg type but has no EXTRA_STREAM,
            // so only the subject and text are sent.
            if (imageUri != null) {
                intent.setType("image/jpeg");
                intent.putExtra(Intent.EXTRA_STREAM, imageUri);
            }
        } else {
            // The switch to text/plain happens after the query. The package set above is kept, so
            // a targeted share still names that app.
            intent.setType("text/plain");
        }

        // Wrapping the intent in a chooser lets the user pick among several matches. Any
        // ActivityNotFoundException is swallowed, so a failed share does nothing visible.
        try {
            startActivity(Intent.createChooser(intent, chooserTitle));
        } catch (android.content.ActivityNotFoundException ignored) {
        }
    }

    /**
     * Renders the view to a bitmap and returns a Uri for it.
     */
    private Uri buildShareImageUri(View view, boolean saveToDevice) {
        // Captures the view as it is drawn at this moment, so it includes whatever background and
        // verse text the card currently shows.
        Bitmap bitmap = appHelper.getBitmapFromView(view);
        // Passes the current reference, verse text and cacheKey through to appHelper.getImageUri
        // along with saveToDevice. The empty string and the trailing true are fixed arguments.
        return appHelper.getImageUri(context, bitmap, saveToDevice, reference, verseText, cacheKey, "", true);
    }

    /**
     * Attempts to load a banner ad. Falls through to native ad on failure.
     */
    private void showBannerAd() {
        // Once earlier failures have pushed adAttempt past maxAdAttempts, this skips the SDKs and
        // goes straight to the web banner.
        if (adAttempt <= maxAdAttempts) {
            if (AppState.admobEnabled && bannerContainer != null) {
                // The sizing work runs in a posted runnable so that bannerContainer has been laid
                // out and getHeight and getWidth return measured sizes rather than 0.
                pendingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        int orientation = getResources().getConfiguration().orientation;

                        // All three sizes are converted to dp before subtracting the fixed margins
                        // below, so those margins are in dp.
                        int rawHeight = appHelper.pxToDp(context, bannerContainer.getHeight());
                        int rawWidth = appHelper.pxToDp(context, bannerContainer.getWidth());
                        int barHeight = appHelper.pxToDp(context, appHelper.getSystemBarHeight(context));

                        // Portrait vs landscape padding
                        int adHeight = rawHeight - barHeight;
                        int adWidth = rawWidth;
                        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            adHeight = rawHeight - 70;
                            adWidth = rawWidth - barHeight - 30;
                        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                            adHeight = rawHeight - barHeight - 10;
                            adWidth = rawWidth - 70;
                        }

                        AdSize adSize;
                        // If either side is zero or negative, which happens for example when the
                        // container has not been measured, the fixed pair −1, −2 is used instead
                        // of a computed size.
                        if (adWidth > 0 && adHeight > 0) {
                            adSize = new AdSize(adWidth, adHeight);
                        } else {
                            adSize = new AdSize(-1, -2);
                        }

                        // Configure and show the ad banner
                        admobBanner = new AdView(context);
                        admobBanner.setAdSize(adSize);
                        admobBanner.setAdUnitId(context.getString(R.string.svpoHqcp));
                        bannerContainer.setGravity(Gravity.CENTER);
                        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
                        bannerContainer.addView(admobBanner);
                        admobBanner.loadAd(adRequestBuilder.build());
                        // The listener is attached after loadAd is called. Callbacks still arrive
                        // because the load is asynchronous.
                        admobBanner.setAdListener(new AdListener() {
                            @Override
                            public void onAdClicked() {
                                analytics.logEvent(context, "Admob", "Banner", "Click");
                            }

                            @Override
                            public void onAdClosed() {
                                analytics.logEvent(context, "Admob", "Banner", "Closed");
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                // On failure the banner is removed, the attempt count goes up, and
                                // the chain moves on to the Facebook native ad. That loader can in
                                // turn fall back to AdMob native and then back here.
                                bannerContainer.removeView(admobBanner);
                                analytics.logEvent(context, "Admob", "Banner", "Error: " + loadAdError);
                                advanceAdAttempt();
                                showFacebookNativeAd();
                            }

                            @Override
                            public void onAdLoaded() {
                            }

                            @Override
                            public void onAdOpened() {
                            }
                        });
                    }
                };
                // The posted runnable is saved in pendingRunnable, so onPause can cancel it before
                // it runs.
                bannerContainer.post(pendingRunnable);
            } else {
                // When AdMob is disabled or there is no container, this goes to Facebook without
                // advancing the counter. The Facebook branch advances it when that network is also
                // off.
                showFacebookNativeAd();
            }
        } else {
            showWebBanner();
        }
    }

    /**
     * Attempts to load a Facebook native ad. Falls through to AdMob native ad on failure.
     */
    private void showFacebookNativeAd() {
        if (adAttempt <= maxAdAttempts) {
            // Facebook ads must be enabled both through appHelper and through
            // AppState.facebookAdsEnabled, and bannerContainer must exist.
            if (appHelper.isFacebookEnabled(context) && AppState.facebookAdsEnabled && bannerContainer != null) {
                fbNativeAd = new NativeAd(context, getString(R.string.dholydWomen));

                fbAdListener = new NativeAdListener() {
                    @Override
                    public void onMediaDownloaded(Ad ad) {
                    }

                    /**
                     * Runs when an ad is clicked
                     *
                     * @param ad Ad that is clicked
                     */
                    public void onAdClicked(Ad ad) {
                        analytics.logEvent(context, "Facebook", "Native", "Click");
                    }

                    /**
                     * Runs when an impression is logged.
                     *
                     */
                    public void onLoggingImpression(Ad ad) {
                    }

                    /**
                     * Runs on loading failure
                     *
                     * @param adError    Last error
                     */
                    public void onError(Ad ad, AdError adError) {
                        analytics.logEvent(context, "Facebook", "Native", "Error: " + adError.getErrorMessage());
                        bannerContainer.removeView(nativeAdContainer);

                        advanceAdAttempt();
                        showAdmobNativeAd();
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        // In this branch the chain moves to AdMob native without calling
                        // advanceAdAttempt, unlike onError.
                        if (fbNativeAd == null) {
                            analytics.logEvent(context, "Facebook", "Native", "Error: null onAdLoaded");
                            bannerContainer.removeView(nativeAdContainer);
                            showAdmobNativeAd();
                        } else {
                            // Unregisters any views bound by a previous load before binding the
                            // new ad's views.
                            fbNativeAd.unregisterView();

                            // The Facebook layout is looked up in the activity layout by id and is
                            // not the bannerContainer. If it is absent, the ad is loaded but never
                            // shown.
                            fbAdLayout = findViewById(R.id.yvesselsNabot);
                            if (fbAdLayout != null) {
                                fbAdLayout.setVisibility(View.VISIBLE);

                                LayoutInflater inflater = LayoutInflater.from(WithouFathers.this);
                                // Inflating with attachToRoot set to false gives a view that uses
                                // fbAdLayout's layout parameters. The addView call below then
                                // attaches it.
                                nativeAdContainer = (LinearLayout) inflater.inflate(adLayoutId, fbAdLayout, false);
                            }

                            if (nativeAdContainer != null && fbAdLayout != null) {
                                fbAdLayout.addView(nativeAdContainer);

                                iconView = nativeAdContainer.findViewById(R.id.cconvocConcei);
                                TextView adUiTitle = nativeAdContainer.findViewById(R.id.nnothiWere);
                                TextView adUiBody = nativeAdContainer.findViewById(R.id.pgatesIdols);
                                mediaView = nativeAdContainer.findViewById(R.id.native_ad_media);
                                Button nativeAdCallToAction = nativeAdContainer.findViewById(R.id.gxpmbiShame);
                                adUiTitle.setText(fbNativeAd.getAdvertiserName());
                                adUiBody.setText(fbNativeAd.getAdBodyText());
                                nativeAdCallToAction.setText(fbNativeAd.getAdCallToAction());

                                LinearLayout adChoicesContainer = findViewById(R.id.hwentestDrought);

                                // Add the Facebook Ad Choices icon
                                AdOptionsView adOptionsView = new AdOptionsView(WithouFathers.this, fbNativeAd, fbAdLayout);
                                adOptionsView.setIconColor(ContextCompat.getColor(context, R.color.zishmaIeyts));
                                adOptionsView.setSingleIcon(true);
                                adOptionsView.setIconSizeDp(15);
                                adChoicesContainer.removeAllViews();
                                adChoicesContainer.addView(adOptionsView, 0);

                                // Only the icon, title, body and call-to-action button respond to
                                // clicks. The media view is passed separately to
                                // registerViewForInteraction.
                                List<View> clickableViews = new ArrayList<>();
                                clickableViews.add(iconView);
                                clickableViews.add(adUiTitle);
                                clickableViews.add(adUiBody);
                                clickableViews.add(nativeAdCallToAction);
                                fbNativeAd.registerViewForInteraction(nativeAdContainer, mediaView, iconView, clickableViews);
                            }
                        }
                    }
                };

                // The load is asynchronous. Its outcome arrives in fbAdListener, either onAdLoaded
                // or onError.
                fbNativeAd.loadAd(fbNativeAd.buildLoadAdConfig().withAdListener(fbAdListener).build());
            } else {
                // Facebook is off here, so the counter advances before handing over to AdMob
                // native.
                advanceAdAttempt();
                showAdmobNativeAd();
            }
        } else {
            showWebBanner();
        }
    }//end : showFacebookNativeAd


    /**
     * Attempts to load an AdMob native ad. Falls through to a banner ad on failure.
     */
    @SuppressLint("InflateParams")
    private void showAdmobNativeAd() {
        if (adAttempt <= maxAdAttempts) {
            if (AppState.admobEnabled && bannerContainer != null) {
                // A native ad mode of 1 loads an AdMob native ad. Any other value goes to the
                // banner loader without advancing the counter.
                if (appHelper.getNativeAdMode(context) == 1) {
                    // The ad unit id comes from a string resource. The loader is built, then
                    // configured with options and a listener, and only then asked to load.
                    AdLoader.Builder adLoaderBuilder = new AdLoader.Builder(context, getString(R.string.rcaiaphJazvb));
                    adLoaderBuilder.forNativeAd(new com.google.android.gms.ads.nativead.NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(com.google.android.gms.ads.nativead.NativeAd loadedAd) {
                            // Discard if the activity is destroyed or being rotated
                            if (isDestroyed() || isFinishing() || isChangingConfigurations()) {
                                loadedAd.destroy();
                                return;
                            }

                            // Release the previous native ad to avoid memory leaks
                            if (admobNativeAd != null) {
                                admobNativeAd.destroy();
                            }
                            admobNativeAd = loadedAd;

                            // Inflating with a null parent is why InflateParams is suppressed.
                            // cardLayoutId is read at this moment, so it reflects the sizing
                            // runnable if that has already run.
                            nativeAdView = (NativeAdView) getLayoutInflater().inflate(cardLayoutId, null);
                            // appHelper.populateNativeAd fills the ad view from the loaded ad. The
                            // true flag is passed unchanged.
                            appHelper.populateNativeAd(loadedAd, nativeAdView, true);

                            // Show the ad
                            bannerContainer.removeAllViews();
                            bannerContainer.addView(nativeAdView);
                        }
                    });

                    // Video in the native ad starts muted.
                    VideoOptions videoOptions = new VideoOptions.Builder()
                            .setStartMuted(true)
                            .build();

                    com.google.android.gms.ads.nativead.NativeAdOptions nativeAdOptions = new com.google.android.gms.ads.nativead.NativeAdOptions.Builder()
                            .setVideoOptions(videoOptions)
                            .build();
                    adLoaderBuilder.withNativeAdOptions(nativeAdOptions);
                    AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

                    AdLoader adLoader = adLoaderBuilder.withAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            analytics.logEvent(context, "Admob", "Native", "Closed");
                        }

                        @Override
                        public void onAdClicked() {
                            analytics.logEvent(context, "Admob", "Native", "Click");
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // Removes the view from any earlier successful load, logs the error,
                            // counts the attempt and falls back to the AdMob banner.
                            bannerContainer.removeView(nativeAdView);
                            analytics.logEvent(context, "Admob", "Native", "Error: " + loadAdError);

                            advanceAdAttempt();
                            showBannerAd();
                        }

                    }).build();
                    adLoader.loadAd(adRequestBuilder.build());
                } else {
                    showBannerAd();
                }
            } else {
                // AdMob is disabled here, so the counter advances and control returns to Facebook.
                // With both networks off, attempts 1 to 6 alternate between the two loaders and
                // the seventh call lands on showWebBanner.
                advanceAdAttempt();
                showFacebookNativeAd();
            }
        } else {
            showWebBanner();
        }
    }


    /**
     * Increments the ad retry counter. Once it exceeds maxAdAttempts, the next call to
     * showBannerAd() / showFacebookNativeAd() / showAdmobNativeAd() redirects to showWebBanner().
     */
    private void advanceAdAttempt() {
        adAttempt++; // Move to next round
    }

    /**
     * Loads the web banner; also the final fallback when the ad SDKs have failed.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void showWebBanner() {
        // The web banner is shown only when appHelper.adsEnabled allows it, even when reached as
        // the end of the fallback chain.
        if (appHelper.adsEnabled(context)) {
            webView = findViewById(R.id.ujoinedPrepa);
            if (webView != null) {
                webView.setVisibility(View.VISIBLE);
                // Hardware layering is set before any content loads.
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

                WebSettings webSettings = webView.getSettings();
                // setAcceptThirdPartyCookies exists only from API 21, which is why the version
                // check is needed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
                }
                // JavaScript, automatic windows, DOM storage and multiple windows are enabled so
                // the banner page can run scripts and open windows. Windows open through
                // onCreateWindow only when the chrome client below is installed.
                webSettings.setJavaScriptEnabled(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setPluginState(WebSettings.PluginState.ON);
                webSettings.setDomStorageEnabled(true);
                webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
                webSettings.setSupportMultipleWindows(true);

                // Without this client, WebView does not create pop-up windows even though
                // setSupportMultipleWindows is on.
                if (appHelper.allowsPopups(context)) {
                    webView.setWebChromeClient(new WebChromeClient() {
                        @Override
                        public boolean onCreateWindow(final WebView view, boolean dialog,
                                                      boolean userGesture, final Message resultMsg) {
                            // The pop-up WebView is never added to the layout. It exists only so
                            // that its WebViewClient can hand each link to appHelper.openUrl.
                            WebView popupWebView = new WebView(view.getContext());

                            // Allow the new WebView to handle its own page loads
                            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                            transport.setWebView(popupWebView);
                            resultMsg.sendToTarget();

                            popupWebView.setWebViewClient(new WebViewClient() {
                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    // Links inside a pop-up window are also handed to
                                    // appHelper.openUrl. Returning false still lets the pop-up
                                    // WebView load the URL.
                                    if (url != null && !url.isEmpty()) {
                                        appHelper.openUrl(context, url);
                                    }
                                    return false;
                                }

                                @Override
                                @SuppressLint("NewApi")
                                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                                    String url = request.getUrl().toString();
                                    return shouldOverrideUrlLoading(view, url);
                                }
                            });
                            // Returning true tells WebView that the new window was supplied
                            // through the transport.
                            return true;
                        }
                    });
                }

                // This client stays on the main banner WebView whether or not the pop-up client
                // was installed.
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // http, https and market links leave the WebView through appHelper.openUrl.
                        // Pages ending in ".banner.html" load in place, and so do links with any
                        // other scheme.
                        if (url != null && (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("market://"))) {
                            if (!url.endsWith(".banner.html")) {
                                appHelper.openUrl(context, url);
                                return true;
                            }
                        }
                        return false;
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        // Each new page resets the flag, so an error on an earlier page does not
                        // hide a later one.
                        webError = false;
                    }

                    @Override
                    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                        super.doUpdateVisitedHistory(view, url, isReload);
                    }

                    @Override
                    public void onLoadResource(WebView view, String url) {
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // The WebView is hidden only when an error was reported during this load.
                        // Using INVISIBLE keeps its space in the layout.
                        if (webError) {
                            webView.setVisibility(View.INVISIBLE);
                        }
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        // This error overload is the one used by the code. onPageFinished reads
                        // the flag it sets.
                        webError = true;
                    }
                });

                // The URL is the resource prefix, then "a/", then the package name, then
                // ".banner.html". For a package "x.y" it ends with "a/x.y.banner.html". The suffix
                // matches the check in shouldOverrideUrlLoading, so the page stays in the WebView.
                webView.loadUrl(getResources().getString(R.string.tslaugPossess) + "a/" + getPackageName() + ".banner.html");
            }
        }
    }//end : web banner

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation behaves the same as the back button, including the exit handling for a
        // Daily launch.
        onBackPressed();
        return true;
    }

    /**
     * Called if the user denies write permission; shares to the same target as when granted.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Denial is logged first. The share still goes ahead but is not saved to the device.
        analytics.logEvent(context, "Permission", "Write external", "Denied");

        // Request codes map to targets as 12 all, 13 fb, 14 wp and 15 ig, the same as in onPermissionsGranted. Other
        // codes do nothing.
        switch (requestCode) {
            case 13:
                shareContent(rootLayout, false, "fb");
                break;
            case 14:
                shareContent(rootLayout, false, "wp");
                break;
            case 15:
                shareContent(rootLayout, false, "ig");
                break;
            case 12:
                shareContent(rootLayout, false, "all");
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // appHelper.handleExit runs only for a Daily launch, and only after super.onBackPressed
        // has started the normal back handling.
        if (launchSource != null && launchSource.equals("Daily")) {
            appHelper.handleExit(context, "After");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature is requested right after super.onCreate and before setContentView,
        // because window features must be set before content is added.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        activity = WithouFathers.this;

        // The two layouts share view ids, so the lookups below work with either layout.
        // useOldLayout records which layout was chosen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setContentView(R.layout.perish_pgbok);
        } else {
            useOldLayout = true;
            setContentView(R.layout.heaven_ythqa);
        }

        final ActionBar actionBar = getSupportActionBar();

        // appHelper.setupWindow is applied to the activity window before any views are looked up.
        appHelper.setupWindow(context, getWindow());

        rootLayout = findViewById(R.id.zposseKneel);
        bannerContainer = findViewById(R.id.xbehindHour);
        verseView = findViewById(R.id.dappoiVillag);
        referenceView = findViewById(R.id.racceptHealin);
        // This label ends up showing the app's package name. It is cleared first along with the
        // verse fields.
        TextView textViewPackageName = findViewById(R.id.fwatchTestim);


        //initialize views
        verseView.setText("");
        referenceView.setText("");
        textViewPackageName.setText("");

        textViewPackageName.setText(context.getPackageName());

        // These are the defaults until the sizing runnable picks layouts from the measured
        // container height.
        cardLayoutId = R.layout.oppress_exalt;
        adLayoutId = R.layout.fathe_ophel;

        if (actionBar != null) {
            actionBar.hide();
        }

        if (analytics != null) analytics.logScreen(this, "After");

        final boolean isPurchased = prefs.getBoolean("isPurchased", false);
        final boolean noBanner = prefs.getBoolean("noBanner", false);
        // The default font size comes from a string resource parsed as an int. If the resource is
        // not an integer, the parse throws.
        fontSize = prefs.getInt("fontSize", Integer.parseInt(context.getString(R.string.hdaggerWorse)));

        // AppState.counter is reset to 0 each time this screen is created.
        AppState.counter = 0;

        // show ads only in the free version
        int adMediationMethod;
        // Ads load only when appHelper.adsEnabled allows them and neither the noBanner nor the
        // isPurchased preference is set.
        if (appHelper.adsEnabled(context) && !noBanner && !isPurchased) {
            adMediationMethod = appHelper.getBannerType(context);
            // Each banner type enters the chain at a different point. Values outside 0 to 4 load
            // no ad.
            switch (adMediationMethod) {
                case 0: // mediation: facebook native - admob native - admob banner - web banner
                    if (bannerContainer != null) {
                        bannerContainer.removeAllViews();
                    }
                    showFacebookNativeAd();
                    break;
                case 1:
                    showFacebookNativeAd();
                    break;
                case 2:
                    showAdmobNativeAd();
                    break;
                case 3:
                    showWebBanner();
                    break;
                case 4:
                    showBannerAd();
                    break;
            }
        }

        // A random row is fetched on every create, including when extras supply the verse. The
        // Random branch and the no-extras branch use it.
        verseList = bibleDatabase.getBlessing();

        // Set up views
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The launch source is read from the "tuzzahQcdne" extra. The same key is used when
            // saving instance state.
            launchSource = extras.getString("tuzzahQcdne");

            if (launchSource != null && launchSource.equals("Daily")) {
                AppState.openedFromDaily = true;
            }

            // In Random mode the verse comes from verseList, and a new background id is taken from
            // appHelper.nextBackgroundId. If verseList is empty, the verse fields keep their
            // defaults.
            if (launchSource != null && launchSource.equals("Random")) {
                randomMode = true;
                if (verseList.size() > 0) {
                    verseText = verseList.get(4);
                    bookName = verseList.get(3);
                    verseNumber = Integer.parseInt(verseList.get(0));
                    chapterNumber = Integer.parseInt(verseList.get(2));
                    bookId = Integer.parseInt(verseList.get(1));
                    chapterCount = bibleDatabase.getChapterCount(bookId);
                    backgroundId = appHelper.nextBackgroundId(context);
                }
            } else {
                // Outside Random mode, the change-quote button gets a different icon and label.
                // The icon depends on which layout is in use.
                ImageView changeQuoteIcon = findViewById(R.id.oindignaNostr);
                TextView changeQuoteLabel = findViewById(R.id.lchoseSorrows);
                changeQuoteIcon.setImageResource(useOldLayout ? R.drawable.ic_low_image : R.drawable.palace_grievin);
                changeQuoteLabel.setText(R.string.ulettersManass);

                // The extras use the same keys that onSaveInstanceState writes, such as "v_text"
                // and "ChapQuant".
                verseText = extras.getString("v_text");
                bookName = extras.getString("b_name");
                verseNumber = extras.getInt("v_number");
                chapterNumber = extras.getInt("c_number");
                bookId = extras.getInt("b_id");
                chapterCount = extras.getInt("ChapQuant");
                backgroundId = extras.getInt("imgBg");
            }
        } else if (savedInstanceState != null) {
            // Started without extras, so this screen is in random mode as before the rotation.
            randomMode = true;
            verseText = savedInstanceState.getString("v_text");
            bookName = savedInstanceState.getString("b_name");
            verseNumber = savedInstanceState.getInt("v_number");
            chapterNumber = savedInstanceState.getInt("c_number");
            bookId = savedInstanceState.getInt("b_id");
            chapterCount = savedInstanceState.getInt("ChapQuant");
            backgroundId = savedInstanceState.getInt("imgBg");
            // The launch source is restored too, so Back and the reader still know whether the
            // screen came from Daily.
            launchSource = savedInstanceState.getString("tuzzahQcdne");
        } else {
            randomMode = true;

            // The fetch is retried once if the list is empty. The get(4) call below expects at
            // least 5 entries.
            if (verseList.size() == 0) {
                verseList = bibleDatabase.getBlessing();
            }
            verseText = verseList.get(4);
            bookName = verseList.get(3);
            verseNumber = Integer.parseInt(verseList.get(0));
            chapterNumber = Integer.parseInt(verseList.get(2));
            bookId = Integer.parseInt(verseList.get(1));
            backgroundId = appHelper.nextBackgroundId(context);
            chapterCount = bibleDatabase.getChapterCount(bookId);
        }

        // The numbers are joined with no separator. For example, book 1, chapter 12, verse 3 gives
        // package + "_1123".
        cacheKey = getPackageName() + "_" + bookId + chapterNumber + verseNumber;

        // The background id is resolved to a drawable by appHelper.getBackground. The fade
        // animation runs on the whole layout.
        rootLayout.setBackground(appHelper.getBackground(context, backgroundId)); // set the background

        rootLayout.startAnimation(AnimationUtils.loadAnimation(context, R.anim.jdowi_procl));


        // The displayed text is the verse wrapped in double quotes, and this quoted text is what
        // the size calculation below measures.
        final String text = "\"" + verseText + "\"";
        reference = bookName + " " + chapterNumber + ":" + verseNumber;

        textLimit = 15;


        // get the banner container height in dp and adjust layouts and text size accordingly
        bannerContainer.post(pendingRunnable = new Runnable() {
            @Override
            public void run() {
                // Ad height in density pixels
                int heightDp = appHelper.pxToDp(context, bannerContainer.getHeight());

                // Each band includes its upper bound. For example, 100 dp falls in the first band
                // with textLimit 7, 180 dp gives 9, and 640 dp gives 38.
                if (heightDp <= 100) {
                    cardLayoutId = R.layout.himself_remem;
                    adLayoutId = R.layout.perida_other;
                    textLimit = 7;
                } else if (heightDp <= 150) {
                    cardLayoutId = R.layout.oppress_exalt;
                    adLayoutId = R.layout.fathe_ophel;
                    textLimit = 8;
                } else if (heightDp <= 200) {
                    cardLayoutId = R.layout.oppress_exalt;
                    adLayoutId = R.layout.fathe_ophel;
                    textLimit = 9;
                } else if (heightDp <= 250) {
                    cardLayoutId = R.layout.knowes_cherub;
                    adLayoutId = R.layout.taberna_chief;
                    textLimit = 10;
                } else if (heightDp <= 300) {
                    cardLayoutId = R.layout.excel_troubl;
                    adLayoutId = R.layout.ouyhi_presen;
                    textLimit = 11;
                } else if (heightDp <= 350) {
                    cardLayoutId = R.layout.christ_besiege;
                    adLayoutId = R.layout.penuel_purpos;
                    textLimit = 13;
                } else if (heightDp <= 400) {
                    cardLayoutId = R.layout.christ_besiege;
                    adLayoutId = R.layout.penuel_purpos;
                    textLimit = 16;
                } else if (heightDp <= 450) {
                    cardLayoutId = R.layout.christ_besiege;
                    adLayoutId = R.layout.penuel_purpos;
                    textLimit = 19;
                } else if (heightDp <= 500) {
                    cardLayoutId = R.layout.christ_besiege;
                    adLayoutId = R.layout.penuel_purpos;
                    textLimit = 23;
                } else if (heightDp <= 550) {
                    cardLayoutId = R.layout.christ_besiege;
                    adLayoutId = R.layout.penuel_purpos;
                    textLimit = 27;
                } else if (heightDp <= 600) {
                    cardLayoutId = R.layout.christ_besiege;
                    adLayoutId = R.layout.penuel_purpos;
                    textLimit = 32;
                } else if (heightDp <= 650) {
                    cardLayoutId = R.layout.christ_besiege;
                    adLayoutId = R.layout.penuel_purpos;
                    textLimit = 38;
                } else if (heightDp <= 700) {
                    cardLayoutId = R.layout.aside_after;
                    adLayoutId = R.layout.married_txbwo;
                    textLimit = 42;
                } else if (heightDp <= 750) {
                    cardLayoutId = R.layout.aside_after;
                    adLayoutId = R.layout.married_txbwo;
                    textLimit = 50;
                } else if (heightDp <= 800) {
                    cardLayoutId = R.layout.aside_after;
                    adLayoutId = R.layout.married_txbwo;
                    textLimit = 62;
                } else {
                    // Any height above 800 dp uses the largest limit, 70, with the same layouts as
                    // the 650–800 dp bands.
                    textLimit = 70;
                    cardLayoutId = R.layout.aside_after;
                    adLayoutId = R.layout.married_txbwo;
                }
                // The size is computed by appHelper.getTextSize from textLimit and the quoted
                // text, then applied in sp. The text, animation and reference are set only after
                // the height is known.
                verseView.setTextSize(TypedValue.COMPLEX_UNIT_SP, appHelper.getTextSize(textLimit, text));

                verseView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.jdowi_procl));
                verseView.setText(text);
                referenceView.setText(reference);
            }
        });

        // The verse text and the reference both open the reader at this verse. They pass the
        // launch source through so the reader knows where the user came from.
        verseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                appHelper.openReader(activity, bookName, chapterNumber, bookId, verseNumber, chapterCount, 1, launchSource);
            }
        });

        referenceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                appHelper.openReader(activity, bookName, chapterNumber, bookId, verseNumber, chapterCount, 1, launchSource);
            }
        });
    }

    @Override
    public void onDestroy() {
        // super.onDestroy runs first. The ad and WebView objects are then destroyed so they do not
        // outlive the activity.
        super.onDestroy();

        if (admobNativeAd != null) {
            admobNativeAd.destroy();
        }

        if (admobBanner != null) {
            admobBanner.destroy();
        }

        if (webView != null) {
            webView.destroy();
        }

        // remove the pending runnable and clear the banner ad container
        if (bannerContainer != null && pendingRunnable != null) {
            bannerContainer.removeCallbacks(pendingRunnable);
        }

        if (bannerContainer != null) {
            bannerContainer.removeAllViews();
        }

        // The Facebook ad is destroyed, its views are unregistered, and the reference is cleared
        // so no later callback can use it.
        if (fbNativeAd != null) {
            fbNativeAd.destroy();
            fbNativeAd.unregisterView();
            fbNativeAd = null;
        }

        if (fbAdLayout != null) {
            fbAdLayout.removeAllViews();
            fbAdLayout = null;
        }

        if (fbAdListener != null) {
            fbAdListener = null;
        }

        // The media views belong to the inflated Facebook layout and are destroyed last.
        if (iconView != null) iconView.destroy();
        if (mediaView != null) mediaView.destroy();
    }

    @Override
    public void onPause() {
        // The WebView is paused only under the same adsEnabled condition that showWebBanner used
        // to create it.
        if (appHelper.adsEnabled(context)) {
            if (webView != null) {
                webView.onPause();
            }
        }

        if (admobBanner != null) {
            admobBanner.pause();
        }

        // cancel the pending runnable
        if (bannerContainer != null && pendingRunnable != null) {
            bannerContainer.removeCallbacks(pendingRunnable);
        }

        // super.onPause runs after the ads are paused and the pending runnable is removed.
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding to EasyPermissions is what triggers onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, WithouFathers.this);
    }

    @Override
    public void onResume() {
        // The scale is built as text, so a stored size of 5 gives "1.5f", parsed as 1.5, and a
        // size of 15 gives 1.15. This runs before super.onResume.
        appHelper.applyFontScale(this, getResources().getConfiguration(), Float.parseFloat("1." + fontSize + "f"));

        if (admobBanner != null) {
            admobBanner.resume();
        }

        if (appHelper.adsEnabled(context)) {
            if (webView != null) {
                webView.onResume();
            }
        }

        // super.onResume runs after the font scale is applied and the banner and WebView are
        // resumed.
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys match the extras keys, so onCreate's saved-state branch reads back exactly
        // these values when the activity is recreated without extras.
        outState.putInt("ChapQuant", chapterCount);
        outState.putString("v_text", verseText);
        outState.putString("b_name", bookName);
        outState.putInt("v_number", verseNumber);
        outState.putInt("c_number", chapterNumber);
        outState.putInt("b_id", bookId);
        outState.putInt("imgBg", backgroundId);
        outState.putString("tuzzahQcdne", launchSource);
    }

    /**
     * Delegates to the superclass only.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Handles clicks on the share and quote buttons.
     *
     * @param view clicked view
     */
    public void phowlinVesse(View view) {
        // Each action matches either of two view ids. Every share passes rootLayout, so the
        // captured image is the whole card.
        int id = view.getId();
        if (id == R.id.gjehoahaPhara || id == R.id.gpitcheBethleh) { // Instagram
            shareContent(rootLayout, true, "ig");
        } else if (id == R.id.hdesireSought || id == R.id.mbethleRqpuc) { // whatsapp
            shareContent(rootLayout, true, "wp");
        } else if (id == R.id.htwelvBridegr || id == R.id.zjsewzWorketh) { // facebook
            shareContent(rootLayout, true, "fb");
        } else if (id == R.id.dreverChari || id == R.id.fdziSpoiler) { // other
            shareContent(rootLayout, true, "all");
        } else if (id == R.id.lchoseSorrows || id == R.id.oindignaNostr) { // change quote
            // set a new background
            rootLayout.setBackground(appHelper.getBackground(context, appHelper.nextBackgroundId(context)));

            // The animation replays on each change, whether or not the verse changes.
            rootLayout.startAnimation(AnimationUtils.loadAnimation(context, R.anim.jdowi_procl));

            // Only in random mode does the verse change. Otherwise the button changes just the
            // background.
            if (randomMode) {
                // A fresh row replaces verseList. If it is empty, the current verse and its
                // derived values stay as they are.
                verseList = bibleDatabase.getBlessing();
                if (verseList.size() > 0) {
                    verseText = verseList.get(4);
                    bookName = verseList.get(3);
                    verseNumber = Integer.parseInt(verseList.get(0));
                    chapterNumber = Integer.parseInt(verseList.get(2));
                    bookId = Integer.parseInt(verseList.get(1));
                    chapterCount = bibleDatabase.getChapterCount(bookId);
                    // cacheKey and reference are rebuilt here so that a later share names the
                    // verse now on screen.
                    cacheKey = getPackageName() + "_" + bookId + chapterNumber + verseNumber;
                    reference = bookName + " " + chapterNumber + ":" + verseNumber;
                    referenceView.setText(reference);
                    verseView.setText(verseText);
                }
            }
        } else if (id == R.id.bmerryWealthy || id == R.id.tcastinAbsti) { // open BabylonDesolat
            // Opens BabylonDesolat on top of this screen, which stays on the back stack.
            startActivity(new Intent(this, BabylonDesolat.class));
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Granted and denied both lead to a share, so the permission result changes only the
        // analytics event logged.
        analytics.logEvent(context, "Permission", "Write external", "Granted");

        // Same code-to-target mapping as in onPermissionsDenied; both callbacks share without saving to the device.
        switch (requestCode) {
            case 13:
                shareContent(rootLayout, false, "fb");
                break;
            case 14:
                shareContent(rootLayout, false, "wp");
                break;
            case 15:
                shareContent(rootLayout, false, "ig");
                break;
            case 12:
                shareContent(rootLayout, false, "all");
                break;
        }
    }
}
