/*
 * Ad hooks for the screens: loading an ad only hides the given layout, and the restart hook does
 * nothing.
 */
package com.mivorio.dev524178.app497720;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this app: it loads no ad and keeps the
 * screens' ad space hidden.
 */
public class AdHelper {

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        // A null layout is skipped.
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void onRestart() {
    }
}
