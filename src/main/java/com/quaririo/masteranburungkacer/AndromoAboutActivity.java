package com.quaririo.masteranburungkacer;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

@SuppressWarnings("WeakerAccess")
public class AndromoAboutActivity extends AppCompatActivity {

    /**
     * Holds the toolbar found in onCreate, or null when the layout has none. In that case nothing
     * is installed from it, and the action bar block below runs only if getSupportActionBar still
     * returns one.
     */
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup activity
        setContentView(R.layout.about_layout);

        // Find toolbar
        toolbar = findViewById(R.id.toolbar);

        // Use toolbar as action bar
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        else {
            Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");
        }

        // Configure action bar
        final ActionBar actionBar = getSupportActionBar();

        // The title format takes the app name as its argument, so the bar reads as the about title
        // for this app.
        if (actionBar != null) {
            String title = this.getString(R.string.about_dialog_title,
                    this.getString(R.string.app_name));

            actionBar.setDisplayShowHomeEnabled(false);
            // The home icon stays hidden while the up arrow is shown. A press on it arrives as
            // android.R.id.home in onOptionsItemSelected.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(title);
        }

        // Set app version
        final TextView appVersion = findViewById(R.id.app_version);
        // Each view lookup is null-checked, so a layout lacking any of these views still loads and
        // that view is skipped. The version string goes through Html.fromHtml, so markup in the
        // format string renders.
        if (appVersion != null) {
            String text = getString(R.string.about_dialog_app_version,
                    VersionHelper.getVersionName(this));
            appVersion.setText(Html.fromHtml(text));
        }

        // Set app developer
        final TextView appDeveloper = findViewById(R.id.app_developer);
        if (appDeveloper != null) {
            // The developer name is passed wrapped in bold tags, which Html.fromHtml renders as
            // bold. The view is then set visible explicitly, whatever its layout setting.
            String text = getString(R.string.about_dialog_developed_by, "<b>sample_dev</b>");
            appDeveloper.setText(Html.fromHtml(text));
            appDeveloper.setVisibility(View.VISIBLE);
        }

        // Set build version
        final TextView buildVersion = findViewById(R.id.build_version);
        if (buildVersion != null) {
            // Unlike the version and developer lines, this is set as plain text without HTML
            // parsing.
            buildVersion.setText(
                    getString(R.string.about_dialog_build_version, "5.1.2/460"));
        }

        // Set copyright
        final TextView copyright = findViewById(R.id.copyright);
        if (copyright != null) {
            copyright.setText(getString(R.string.about_dialog_copyright, "2018"));
        }

        // Analytics notice
        final View analyticsNotice = findViewById(R.id.analytics_notice);
        if (analyticsNotice != null) {
            // Visibility is read from AnalyticsHelper.isOptedIn only here in onCreate. A later
            // change to the setting shows up only when the activity is created again.
            analyticsNotice.setVisibility(AnalyticsHelper.isOptedIn() ?
                    View.VISIBLE : View.GONE);
        }

        // About separator
        final View separator = findViewById(R.id.about_separator);
        if (separator != null) {
            separator.setVisibility(View.VISIBLE);
        }

        // About Andromo
        final View about_andromo = findViewById(R.id.about_andromo);
        if (about_andromo != null) {
            // This view, and the two after it plus the custom text, are hidden unconditionally.
            about_andromo.setVisibility(View.GONE);
        }

        // Andromo logo
        final View andromo_logo = findViewById(R.id.andromo_logo);
        if (andromo_logo != null) {
            andromo_logo.setVisibility(View.GONE);
        }

        // Andromo banner
        final View andromo_banner = findViewById(R.id.andromo_banner);
        if (andromo_banner != null) {
            andromo_banner.setVisibility(View.GONE);
        }

        // Setup custom text
        final TextView customText = findViewById(R.id.custom_text);
        if (customText != null) {
            customText.setVisibility(View.GONE);
        }
    }

    /**
     * onStart, onResume and onStop only forward to the superclass.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Check for button press
        if (item.getItemId() == android.R.id.home) {
            // Finish activity
            finish();
        }
    
        // After finish() the item still goes to super, and its result is returned, so this method
        // does not itself report the up press as handled.
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    
    
    @Override
    protected void onStop() {
    super.onStop();
    }
}
