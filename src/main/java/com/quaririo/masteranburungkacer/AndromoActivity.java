/*
 * Gives every screen the same start-up and menu handling. onCreate calls the subclass's
 * setContentView, then either installs R.id.toolbar as the support action bar or hides it, and
 * turns on the up arrow for detail screens or for screens with a reachable parent. The options
 * menu gets the shared About and Settings items unless a subclass asks to hide them. Selecting up
 * looks through getParentClassNamesArray for the first class the manifest declares and starts it
 * with CLEAR_TOP before this screen finishes. Subclasses steer all of this by overriding the small
 * boolean and array hooks, and they get a colour call through onToolbarSwatchReady once creation
 * is done.
 */
package com.quaririo.masteranburungkacer;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's screens: sets the layout, makes R.id.toolbar the action bar and adds About and
 * Settings to the options menu.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Sets the screen's layout; onCreate calls it before the subclass's onCreate body runs.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before the toolbar lookup, because findViewById finds nothing until the
        // layout is set. A layout without R.id.toolbar skips all toolbar setup.
        setContentView();

        final Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                setSupportActionBar(toolbar);
                final ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    // The up arrow also shows for a detail screen that has no parent; pressing it
                    // then only finishes this screen.
                    actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
                }
            }
            else {
                toolbar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs after the subclass's onCreate. No toolbar image gives a swatch here, so -1 lets the
     * toolbar theme decide both colours.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Passing false keeps the shared About and Settings items; a subclass can call the
        // three-argument form itself to build its own menu first.
        return onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    /**
     * Adds About and Settings after the subclass's own items, unless hideAppItems.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideAppItems) {
        if (!hideAppItems) {
            inflater.inflate(R.menu.andromo_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.about:
                startActivity(new Intent(this, AndromoAboutActivity.class));
                return true;

            case R.id.settings:
                startActivity(new Intent(this, AndromoPreferencesActivity.class));
                return true;

            case android.R.id.home:
                // findParent is consulted only when the subclass reports a reachable parent.
                // Otherwise, or when no listed class is declared, up just finishes this screen.
                final String parent = isParentReachable() ? findParent(this) : null;
                if (parent != null) {
                    // CLEAR_TOP closes the screens above an existing instance of the parent in
                    // this task instead of stacking a second copy.
                    startActivity(new Intent().setClassName(this, parent)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
                // Finishing runs in every case, so this screen never stays in the back stack after
                // up, whether or not a parent was started.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the screens this one goes up to, in order of preference.
     */
    public String[] getParentClassNamesArray() {
        // An empty array makes findParent return null, so up only finishes the screen.
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onDelayedAdLoad() {
    }

    /**
     * primaryColor is the toolbar's colour and foregroundColor that of its items; -1 is no colour.
     */
    protected void onToolbarSwatchReady(int primaryColor, int foregroundColor) {
    }

    /**
     * The first parent class that the manifest declares, or null.
     */
    private static String findParent(AndromoActivity activity) {
        // Example: for names {A, B} where only B is declared in the manifest, A throws
        // NameNotFoundException and B is returned. An empty array returns null at once.
        for (String name : activity.getParentClassNamesArray()) {
            try {
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                return name;
            }
            catch (PackageManager.NameNotFoundException e) {
                // not in this app, try the next one
            }
        }
        return null;
    }

    /**
     * Tells whether a screen has a parent it can go up to; the answer is kept per navigation style.
     */
    public static class ParentChecker {
        /**
         * The key is the navigation style, not the activity, so the first activity asked about a
         * style fixes the answer for every later call with that style on this checker.
         */
        private final Map<String, Boolean> reachable = new HashMap<String, Boolean>();

        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            Boolean answer = reachable.get(navigationStyle);
            if (answer == null) {
                // A false answer is cached as well, so a missing parent is never searched for
                // again through the package manager.
                answer = findParent(activity) != null;
                reachable.put(navigationStyle, answer);
            }
            return answer;
        }
    }
}
