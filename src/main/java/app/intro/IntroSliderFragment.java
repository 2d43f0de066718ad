/*
 * Shows one page of an onboarding slider, chosen by a position argument that indexes four parallel
 * resource arrays for title, description, icon and background. Tapping the icon or the action
 * label runs the setup step tied to that slide's title. That step is a runtime permission request
 * through EasyPermissions, an overlay permission request, or a settings screen opened by intent,
 * with flags written to preferences. The application object carries a pending option between
 * fragments: each fragment copies it in onCreate, runs it when it becomes visible, stores its own
 * permission slide's option in its place, and clears it in onDestroy. Permission and activity
 * results come back to the callbacks, which log to analytics and show a toast on denial.
 */
package app.intro;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import pub.devrel.easypermissions.EasyPermissions;
import bible.storage.Analytics;
import bible.storage.AppHelper;

import java.lang.ref.WeakReference;
import java.util.List;

import offline.study.bible.BibleApplication;
import offline.study.bible.R;

/**
 * Implements the EasyPermissions callbacks so that results for request codes 35 and 25 arrive in
 * onPermissionsGranted and onPermissionsDenied.
 */
public class IntroSliderFragment extends Fragment implements EasyPermissions.PermissionCallbacks {

    private final Analytics analytics = Analytics.INSTANCE;
    /**
     * Seven slides. The title id is also the key that decides each slide's behavior, so all four
     * arrays must keep the same length and order, and position must fall in 0 to 6 or indexing
     * throws.
     */
    private static final int[] titleIds = {R.string.ttidingsMeddled, R.string.jratherUpon, R.string.hhandmSamari, R.string.mregardRulers, R.string.lensigChald,
            R.string.nbcayrSister, R.string.irejoicReceiv};
    private static final int[] descriptionIds = {R.string.xvkyeHdpcb, R.string.dqzubaWixob, R.string.drespeChurc, R.string.ropqfJourney, R.string.dmuoSkin,
            R.string.dmuoSkin, R.string.fstronMothe};
    private static final int[] iconIds = {R.drawable.speakin_jneth, R.drawable.statu_prepare, R.drawable.iniqui_altar, R.drawable.saying_troub, R.drawable.stumbli_reward, R.drawable.israel_therei,
            R.drawable.darius_nourish};
    /**
     * Every slide uses the same background drawable.
     */
    private static final int[] backgroundIds = {R.drawable.cometh_spiritu, R.drawable.cometh_spiritu, R.drawable.cometh_spiritu , R.drawable.cometh_spiritu,
            R.drawable.cometh_spiritu, R.drawable.cometh_spiritu, R.drawable.cometh_spiritu};
    /**
     * Index of this slide in the arrays, read from the arguments in onCreate; it stays 0 if no
     * arguments were set.
     */
    private int position;
    private final AppHelper appHelper = AppHelper.INSTANCE;

    /**
     * Read from preferences in onCreate; onResume turns it into a scale factor.
     */
    private int fontSize;
    private Context context;
    private SharedPreferences prefs;
    /**
     * String resource id of a slide option, copied from the application in onCreate; 0 matches no
     * branch in handleOptionClick.
     */
    private int pendingOption = 0;
    private final SlideHandler slideHandler = new SlideHandler(this);
    /**
     * Removed from slideHandler in onPause, onDestroy and showOption whenever it is non-null.
     */
    private Runnable pendingRunnable;

    /**
     * The values go into the arguments bundle rather than fields, so the framework restores them
     * when it recreates the fragment and onCreate can read position again.
     */
    public static IntroSliderFragment newInstance(int position, int quantity) {
        //Essential to keep track of slide position
        IntroSliderFragment introSliderFragment = new IntroSliderFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("slider-position", position);
        bundle.putInt("slider-quantity", quantity);
        introSliderFragment.setArguments(bundle);
        return introSliderFragment;
    }

    /**
     * Keeps the fragment only through a weak reference, so the handler itself does not hold a
     * destroyed fragment in memory.
     */
    private static class SlideHandler extends Handler {
        private final WeakReference<IntroSliderFragment> fragmentRef;

        public SlideHandler(IntroSliderFragment introSliderFragment) {
            fragmentRef = new WeakReference<>(introSliderFragment);
        }
    }

    @Override
    public void onCreate(android.os.Bundle bundle) {
        super.onCreate(bundle);
        // getContext returns null when the fragment is not attached; prefs then stays null, which
        // the later prefs null checks cover, and fontSize stays 0.
        context = getContext();

        if (context != null) {
            prefs = appHelper.getPreferences(context);
            // Falls back to the integer parsed from a string resource when no fontSize has been
            // saved.
            fontSize = prefs.getInt("fontSize", Integer.parseInt(context.getString(R.string.hdaggerWorse)));
        }
        // requireActivity throws IllegalStateException if the fragment is not attached to an
        // activity.
        pendingOption = ((BibleApplication) requireActivity().getApplication()).getPendingOption();

        if (getArguments() != null) {
            position = getArguments().getInt("slider-position");
            getArguments().getInt("slider-quantity");
            //Number of slides
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, android.os.Bundle savedInstanceState) {
        return inflater.inflate(R.layout.knowing_preci, container, false);
    }

    @Override
    public void onDestroy() {
        // Cancels any queued runnable, then resets both the field and the shared pending option to
        // 0, so the next fragment's onCreate reads a value that matches no option.
        super.onDestroy();

        if (pendingRunnable != null) {
            slideHandler.removeCallbacks(pendingRunnable);
        }

        //Reset options
        pendingOption = 0;
        ((BibleApplication) requireActivity().getApplication()).setPendingOption(0);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);

        // Slide 0 never runs or stores an option. handleOptionClick gets the value copied in
        // onCreate, not the one stored below for this slide.
        if (isVisibleToUser && position > 0) {

            // Run the option left pending by the application
            handleOptionClick(pendingOption);

            // Each permission slide maps to its own title id; other slides, such as the welcome
            // and last ones, return and leave the pending option unchanged.
            int optionId;
            // Each branch maps a title to the same id. For example, a slide titled jratherUpon
            // stores jratherUpon, while the last slide, titled irejoicReceiv, matches none and
            // returns.
            if (titleIds[position] == R.string.jratherUpon) {
                optionId = R.string.jratherUpon;
            } else if (titleIds[position] == R.string.hhandmSamari) {
                optionId = R.string.hhandmSamari;
            } else if (titleIds[position] == R.string.mregardRulers) {
                optionId = R.string.mregardRulers;
            } else if (titleIds[position] == R.string.lensigChald) {
                optionId = R.string.lensigChald;
            } else if (titleIds[position] == R.string.nbcayrSister) {
                optionId = R.string.nbcayrSister;
            } else {
                return;
            }

            ((BibleApplication) requireActivity().getApplication()).setPendingOption(optionId);
        }
    }

    @Override
    public void onPause() {
        // Stops a queued runnable from firing while the fragment is paused.
        super.onPause();

        if (pendingRunnable != null) {
            slideHandler.removeCallbacks(pendingRunnable);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (context != null) {
            // Builds the scale from the digits of fontSize. For example, 2 gives "1.2f", which
            // Float.parseFloat accepts with its f suffix, giving 1.2; 15 gives 1.15. The call is
            // skipped when context was null in onCreate.
            appHelper.applyFontScale(context, getResources().getConfiguration(), Float.parseFloat("1." + fontSize + "f"));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(final android.view.View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        //Fragment layout
        view.setBackground(ContextCompat.getDrawable(context, backgroundIds[position]));
        // Title, description and icon are filled from the same position index, so each slide shows
        // the matching entries of the three arrays.
        final TextView title = view.findViewById(R.id.jtrembleAssyria);
        final TextView description = view.findViewById(R.id.description);
        final ImageView icon = view.findViewById(R.id.qalmighRyxtv);

        //Setting data
        title.setText(titleIds[position]);
        description.setText(descriptionIds[position]);
        icon.setImageResource(iconIds[position]);

        //Is this the last slide?
        final TextView actionView = view.findViewById(R.id.pattemptRobes);
        // The action label may be absent from the layout, so both blocks check for null. The
        // welcome slide hides it, and the last slide relabels it with the text that the click
        // handler treats as the decline choice.
        if (actionView != null) {

            //No need for a never option if it's Welcome, it's just information
            if (titleIds[position] == R.string.ttidingsMeddled) {
                actionView.setVisibility(View.GONE);
            } else if (titleIds[position] == R.string.irejoicReceiv) {
                actionView.setText(getString(R.string.hsorroDetain));
            }
        }

        //Add touch for ok or never button
        if (actionView != null) {
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The label's current text decides the action. On the last slide it matches
                    // the decline string and asks for confirmation; on any other slide it runs the
                    // slide's option.
                    if (actionView.getText().toString().contentEquals(context.getText(R.string.hsorroDetain))) {

                        //Show alert dialog, are you sure you want to discard all permissions?
                        new AlertDialog.Builder(context, R.style.zmembersFormer)
                                .setTitle(context.getString(R.string.qperfoGeshur))
                                .setMessage(context.getString(R.string.aconfusiMember)).setCancelable(false)
                                .setPositiveButton(context.getString(R.string.ftrespasAchaia), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Confirming stores neverPermissions as true. The negative
                                        // button has no listener, so it only closes the dialog.
                                        if (prefs != null) {
                                            prefs.edit().putBoolean("neverPermissions", true).apply();
                                        }
                                        analytics.logEvent(context, "Intro", "Click", "Never permissions");
                                    }
                                })
                                .setNegativeButton(context.getString(R.string.erevelaDivisi), null).show();
                    } else {
                        showOption(position);
                    }
                }
            });
        }

        //Add touch for ok button
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the icon does the same as tapping the action label on a permission
                // slide.
                showOption(position);
            }
        });
    }

    /**
     * Takes a string resource id rather than a slide position. The branches do the same work as
     * showOption, except that the overlay request's result is not logged here.
     */
    private void handleOptionClick(final int optionId) {

        if (optionId == R.string.hhandmSamari) { //Call state permission
            requestPermission(35, Manifest.permission.READ_PHONE_STATE);
        } else if (optionId == R.string.jratherUpon) { //Location permission
            requestPermission(25, Manifest.permission.ACCESS_COARSE_LOCATION);
        } else if (optionId == R.string.mregardRulers) { //Draw over other apps permission

            appHelper.requestOverlayPermission(context, this);
        } else if (optionId == R.string.lensigChald) { //Auto Start & Show on Lock screen

            //Loop through intents and execute the first one that matches
            for (final android.content.Intent intent : appHelper.autoStartIntents) {
                // resolveActivity with MATCH_DEFAULT_ONLY tells whether an activity can handle the
                // intent. Only the first one that resolves is started and marked in preferences.
                // If none resolves, nothing is started or stored.
                if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    startActivity(intent);

                    //Change auto start check
                    if (prefs != null) {
                        prefs.edit().putInt("chinesePermission", 1).apply();
                    }

                    //Set preference as checked
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_perm_autostart", true).apply();
                    break;
                }
            }
        } else if (optionId == R.string.nbcayrSister) { //Start in background permission

            // Builds an explicit intent from the action and class names shown, and passes this
            // app's package name as the extra.
            final android.content.Intent miuiIntent = new android.content.Intent("miui.intent.action.APP_PERM_EDITOR");
            miuiIntent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
            miuiIntent.putExtra("extra_pkgname", context.getPackageName());
            startActivity(miuiIntent);

            //Change start in background check
            if (prefs != null) {
                prefs.edit().putInt("xiaomiPermission", 1).apply();
            }

            //Set preference as checked
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_perm_startinbg", true).apply();
        }
    }

    private void requestPermission(int requestCode, String permission) {
        // Requests only when not yet granted; codes 35 (phone state) and 25 (location) must match
        // the cases in onPermissionsGranted and onPermissionsDenied.
        if (!EasyPermissions.hasPermissions(context, permission)) {

            //Request permission since it has not been granted
            EasyPermissions.requestPermissions(appHelper.buildPermissionRequest(context, IntroSliderFragment.this, requestCode, permission));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which calls back onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, IntroSliderFragment.this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {

        // Request codes other than 35 and 25 log nothing.
        switch (requestCode) {
            case 35: //READ_PHONE_STATE
                analytics.logEvent(context, "Permission", "State", "Granted");
                break;
            case 25: //ACCESS_COARSE_LOCATION
                analytics.logEvent(context, "Permission", "Location", "Granted");
                break;
        }
    }

    /**
     * The settings toast at the end is shown for every denied request code, including ones the
     * switch does not log.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {

        switch (requestCode) {
            case 35: //READ_PHONE_STATE
                analytics.logEvent(context, "Permission", "State", "Denied");
                break;
            case 25: //ACCESS_COARSE_LOCATION
                analytics.logEvent(context, "Permission", "Location", "Denied");
                break;
        }

        //Settings permissions
        Toast.makeText(context, String.valueOf(getResources().getText(R.string.xchamberAlike)), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {

        // The overlay check runs for every returning result, whatever its request code. On API 23
        // and up, a toast appears while drawing over other apps is still not allowed; below API 23
        // nothing happens.
        super.onActivityResult(requestCode, resultCode, data);

        //Check if the overlay permission is granted or not
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context.getApplicationContext())) {

            Toast.makeText(context, String.valueOf(getResources().getText(R.string.xchamberAlike)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The position parameter shadows the field. It is mapped to a title id, so the welcome and
     * last slides match no branch and only the pending runnable is cleared.
     */
    public void showOption(int position) {

        //Check if there's a pending runnable, remove it
        if (pendingRunnable != null) {
            slideHandler.removeCallbacks(pendingRunnable);
        }

        if (titleIds[position] == R.string.hhandmSamari) { //Call state permission
            requestPermission(35, Manifest.permission.READ_PHONE_STATE);
        } else if (titleIds[position] == R.string.jratherUpon) { //Location permission
            requestPermission(25, Manifest.permission.ACCESS_COARSE_LOCATION);
        } else if (titleIds[position] == R.string.mregardRulers) { //Draw over other apps permission

            // Logs Granted only when requestOverlayPermission returns true; a false result logs
            // nothing.
            if (appHelper.requestOverlayPermission(context, this)) {
                analytics.logEvent(context, "Permission", "Overlay", "Granted");
            }
        } else if (titleIds[position] == R.string.lensigChald) { //Auto Start & Show on Lock screen

            //Loop through intents and execute the first one that matches
            for (final android.content.Intent intent : appHelper.autoStartIntents) {
                // Same lookup as in handleOptionClick: the first resolvable autostart intent is
                // started and recorded in both preference stores.
                if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    startActivity(intent);

                    //Change auto start check
                    if (prefs != null) {
                        prefs.edit().putInt("chinesePermission", 1).apply();
                    }

                    //Set preference as checked
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_perm_autostart", true).apply();
                    break;
                }
            }
        } else if (titleIds[position] == R.string.nbcayrSister) { //Start in background permission

            // Same explicit intent and preference updates as the matching branch in
            // handleOptionClick.
            final android.content.Intent miuiIntent = new android.content.Intent("miui.intent.action.APP_PERM_EDITOR");
            miuiIntent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
            miuiIntent.putExtra("extra_pkgname", context.getPackageName());
            startActivity(miuiIntent);

            //Change start in background check
            if (prefs != null) {
                prefs.edit().putInt("xiaomiPermission", 1).apply();
            }

            //Set preference as checked
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_perm_startinbg", true).apply();
        }
    }
}
