package com.mivorio.dev524178.app497720;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * An activity that displays an about screen for the app.
 */
public class MivorioAboutActivity extends AppCompatActivity {

    /**
     * Found in onCreate; it stays null when the layout has no toolbar, and that case is logged.
     */
    protected Toolbar toolbar;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lollipop and later
            Window window = this.getWindow();
            // The window must draw the system bar backgrounds for setStatusBarColor to have any
            // effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ThemeAttrs.resolveColor(this, R.attr.colorPrimaryDark));
        }

        setContentView(R.layout.about_layout);

        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        } else {
            Log.e("MivorioAboutActivity", "Could not find toolbar in layout.");
        }

        // Without the toolbar this may return the theme's own action bar or null, so it is checked
        // again.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.invalidateOptionsMenu();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        TextView textView = findViewById(R.id.app_version);
        if (textView != null) {
            // The text is parsed with Html.fromHtml, so markup in the string resource is rendered
            // rather than shown as tags.
            textView.setText(Html.fromHtml(getString(R.string.about_dialog_app_version,
                    AppVersions.getVersionName(this))));
        }

        textView = findViewById(R.id.app_developer);
        if (textView != null) {
            // The developer name is wrapped in a bold tag, which fromHtml turns into bold text.
            textView.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by,
                    "<b>Example Developer</b>")));
            textView.setVisibility(View.VISIBLE);
        }

        textView = findViewById(R.id.build_version);
        if (textView != null) {
            // Unlike the texts above, this one is set as plain text with no HTML parsing.
            textView.setText(getString(R.string.about_dialog_build_version,
                    "5.3.13/2.0"));
        }

        textView = findViewById(R.id.copyright);
        if (textView != null) {
            textView.setText(getString(R.string.about_dialog_copyright,
                    "2020"));
        }

        View view = findViewById(R.id.analytics_notice);
        if (view != null) {
            // The notice is shown only when AnalyticsConsent.isEnabled() returns true; otherwise
            // it takes no layout space.
            view.setVisibility(AnalyticsConsent.isEnabled()
                    ? View.VISIBLE : View.GONE);
        }

        view = findViewById(R.id.about_separator);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }

        // This section and the next two are always hidden on this screen.
        view = findViewById(R.id.about_mivorio);
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        view = findViewById(R.id.mivorio_logo);
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        view = findViewById(R.id.mivorio_banner);
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        TextView customText = findViewById(R.id.custom_text);
        if (customText != null) {
            customText.setVisibility(View.GONE);
        }
    }

    /**
     * This and the next two lifecycle overrides only call the superclass.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button finishes the activity, yet the item is still passed to the superclass,
        // whose result is returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
