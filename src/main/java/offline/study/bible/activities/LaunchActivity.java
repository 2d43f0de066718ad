package offline.study.bible.activities;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import bible.storage.AppHelper;
import bible.storage.BibleDatabaseHelper;

import offline.study.bible.BabylonDesolat;
import offline.study.bible.R;
import offline.study.bible.AppState;

/**
 * The launcher. It starts the database setup, waits for it, then opens the intro on the first
 * run and while a permission page is due, the home screen otherwise, and finishes.
 */
public class LaunchActivity extends AppCompatActivity {

    // Once per process: a second setup while the first one still copies would copy again.
    private static boolean setupStarted;

    private final Handler handler = new Handler(Looper.getMainLooper());

    // The setup may finish on a background task, so readiness is checked every 100 ms.
    private final Runnable waitForDatabase = new Runnable() {
        @Override
        public void run() {
            if (AppState.databaseReady) {
                openFirstScreen();
            } else {
                handler.postDelayed(this, 100);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!setupStarted) {
            setupStarted = true;
            BibleDatabaseHelper.getInstance(getApplicationContext()).startDatabaseSetup();
        }
        handler.post(waitForDatabase);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(waitForDatabase);
        super.onDestroy();
    }

    private void openFirstScreen() {
        SharedPreferences prefs = AppHelper.INSTANCE.getPreferences(this);
        // A notification's tap carries the screen home is to open next (AppHelper.openApp).
        String route = getIntent().getStringExtra("ExtraData");
        if (route != null) {
            prefs.edit().putString("ExtraData", route).apply();
        }
        // The toolbar's service does not outlive a restart of the device: start it again.
        if (AppHelper.INSTANCE.isToolbarEnabled(this)) {
            AppHelper.INSTANCE.startToolbar(this);
        }
        Intent intent = new Intent(this, IntroActivity.class);
        // The intro shows a permission page only for what is not granted or done yet.
        intent.putExtra("Perm_Location", isGranted(Manifest.permission.ACCESS_COARSE_LOCATION));
        intent.putExtra("Perm_State", isGranted(Manifest.permission.READ_PHONE_STATE));
        // Before API 23 drawing over other apps is granted at install.
        intent.putExtra("Perm_Overlay", Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this));
        intent.putExtra("Perm_Chinese", prefs.getInt("chinesePermission", 0) == 1);
        intent.putExtra("Perm_Xiaomi", prefs.getInt("xiaomiPermission", 0) == 1);
        intent.putExtra("Is_Chinese", hasAutoStartScreen());
        intent.putExtra("Is_Xiaomi", resolves(miuiPermissionEditor()));
        // The intro ends by opening home with the source "IntroActivity", and home counts such a
        // launch in "numRun"; so no counted run yet means the intro was never finished. Later
        // starts open it again while a permission page is due, unless the user chose "never".
        if (prefs.getInt("numRun", 0) != 0 && (prefs.getBoolean("neverPermissions", false) || !pageDue(intent, prefs))) {
            intent = new Intent(this, BabylonDesolat.class);
            intent.putExtra("tuzzahQcdne", "Splash");
        }
        startActivity(intent);
        finish();
    }

    // The intro's own conditions for its permission pages, on the extras it is given.
    private boolean pageDue(Intent intro, SharedPreferences prefs) {
        boolean find = prefs.getInt("find", Integer.parseInt(getString(R.string.uzionElieze))) == 1;
        boolean state = prefs.getInt("state", Integer.parseInt(getString(R.string.xoccupiJehosha))) == 1;
        return find && !intro.getBooleanExtra("Perm_Location", false)
                || state && !(intro.getBooleanExtra("Perm_State", false) && intro.getBooleanExtra("Perm_Overlay", false))
                || intro.getBooleanExtra("Is_Chinese", false) && !intro.getBooleanExtra("Perm_Chinese", false)
                || intro.getBooleanExtra("Is_Xiaomi", false) && !intro.getBooleanExtra("Perm_Xiaomi", false);
    }

    private boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    // The same intents the intro's autostart page starts.
    private boolean hasAutoStartScreen() {
        for (Intent intent : AppHelper.INSTANCE.autoStartIntents) {
            if (resolves(intent)) {
                return true;
            }
        }
        return false;
    }

    // The same intent the intro's background-start page starts.
    private Intent miuiPermissionEditor() {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
        intent.putExtra("extra_pkgname", getPackageName());
        return intent;
    }

    private boolean resolves(Intent intent) {
        return getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null;
    }
}
