/*
 * Gives every screen a common lifecycle. onCreate colours the status bar unless the screen does so
 * itself, then sets the layout and the toolbar and turns on Up. onPostCreate passes the theme's
 * toolbar colours to the screen. onStart schedules onDelayedAdLoad one second later, and onStop
 * cancels it. Subclasses answer the abstract questions, and Up and the track context menu rely on
 * the first parent class name, whose presence is checked once per flavor.
 */
package com.mivorio.dev524178.app497720;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The base of the app's screens: it sets the content view and the toolbar, offers Up to the
 * screen's parent, hands the toolbar's colours to the screen and tells it when an ad may load.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** How long after the screen shows that it may load its ad. */
    private static final long AD_DELAY_MILLIS = 1000;

    /**
     * Finds out whether a screen's parent is one of this app's screens. Results are kept per
     * screen set (the flavor) and parent.
     */
    public static class ParentChecker {
        /**
         * Holds results, both true and false, keyed as flavor, a colon and the parent class name,
         * so each pair is looked up only once.
         */
        private final Map<String, Boolean> reachable = new HashMap<>();

        /**
         * Synchronized because one checker can be held in a static field by several screens, and
         * the map is a plain HashMap.
         */
        public synchronized boolean isReachable(MivorioActivity activity, String flavor) {
            String parent = activity.getParentClassName();
            // A screen with no parent is never reachable, and nothing is stored for it.
            if (parent == null) {
                return false;
            }
            Boolean known = reachable.get(flavor + ":" + parent);
            if (known == null) {
                try {
                    // Throws NameNotFoundException when the package manager knows no activity of
                    // that class in this app.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, parent), 0);
                    known = true;
                } catch (PackageManager.NameNotFoundException e) {
                    known = false;
                }
                reachable.put(flavor + ":" + parent, known);
            }
            return known;
        }
    }

    /**
     * Made without a looper argument, so it is bound to the thread that builds the activity and
     * runs the ad callback there.
     */
    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** True when the screen colours its status bar itself. */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** The toolbar's colour and the colour of text on it, once known; -1 for none. */
    protected void onToolbarSwatchReady(int swatchRgb, int bodyTextColor) {
    }

    /** Called a moment after the screen shows, when an ad may load. */
    public void onDelayedAdLoad() {
    }

    /** The first of the parent screens, or null. */
    String getParentClassName() {
        String[] parents = getParentClassNamesArray();
        // A null array and an empty one both give null, which means there is no Up target.
        return parents != null && parents.length > 0 ? parents[0] : null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStatusBarColor exists only from API 21, and the window draws the bar's colour only
        // once the system-bar flag is added.
        if (!getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(ThemeAttrs.resolveColor(this, R.attr.colorPrimaryDark));
        }
        setContentView();
        Toolbar toolbar = findViewById(R.id.toolbar);
        // A layout without R.id.toolbar skips the toolbar and Up setup.
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // A detail screen shows Up even when its parent is unreachable; pressing it then
                // only finishes the screen.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable() || isDetailActivity());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        // A theme id of 0 counts as no toolbar theme, and the text colour passed is then -1.
        onToolbarSwatchReady(ThemeAttrs.resolveColor(this, R.attr.colorPrimary),
                themeId != 0 ? ThemeAttrs.getTextColor(ThemeAttrs.getThemedContext(this, themeId)) : -1);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Posted on start and removed in onStop, so a screen left within a second never loads an
        // ad, and each return to it schedules the load again.
        handler.postDelayed(delayedAdLoad, AD_DELAY_MILLIS);
    }

    @Override
    protected void onStop() {
        handler.removeCallbacks(delayedAdLoad);
        super.onStop();
    }

    /** The screens add their own items and then let this finish the menu. */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean handled) {
        return super.onCreateOptionsMenu(menu) || handled;
    }

    /**
     * Adds the cache and playback entries of a track's context menu, under the action groups
     * that the screens handle: download and play, download, cancel download and remove from
     * cache for a remote track that is not a live stream; play; and, for the current track,
     * pause, stop and back to the beginning.
     */
    protected static void addTrackActions(ContextMenu menu, Playlist playlist, int index) {
        AudioItem item = playlist.getItem(index);
        if (item != null && item.isRemote() && !item.trackType.isLiveStream()) {
            // Group ids 11 to 19 tell the screens which action was picked, and the item id carries
            // the track index; group 15 is not used here.
            menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, index, 0, R.string.audio_context_menu_download);
            menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, index, 0, R.string.audio_context_menu_remove_from_cache);
        }
        menu.add(14, index, 0, R.string.audio_context_menu_play);
        // Transport entries appear only for the playlist's current track.
        if (playlist.isCurrentIndex(index)) {
            menu.add(16, index, 0, R.string.audio_context_menu_pause);
            menu.add(17, index, 0, R.string.audio_context_menu_stop);
            menu.add(18, index, 0, R.string.audio_context_menu_seek_to_beginning);
        }
    }

    /** Up returns to the parent screen when it can be reached, and otherwise closes this one. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isParentReachable()) {
                // CLEAR_TOP with SINGLE_TOP brings a running parent forward and drops the screens
                // above it, instead of starting another copy.
                startActivity(new Intent().setClassName(this, getParentClassName())
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
            // Runs in both cases, so without a reachable parent Up simply closes this screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
