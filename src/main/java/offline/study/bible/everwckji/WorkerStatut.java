package offline.study.bible.everwckji;

import android.os.Bundle;

import app.intro.PreferencesFragment;

import offline.study.bible.BaseActivity;

/**
 * The settings screen: it only hosts PreferencesFragment, which builds the options menu, handles
 * the up button (it calls onBackPressed) and receives its own permission and activity results.
 */
public class WorkerStatut extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // After a recreation the fragment manager has put the fragment back already.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new PreferencesFragment())
                    .commit();
        }
    }
}
