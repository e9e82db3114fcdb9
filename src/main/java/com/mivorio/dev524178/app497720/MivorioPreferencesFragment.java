/*
 * A preference fragment whose final, empty onCreatePreferences loads no preferences, and
 * subclasses cannot override it.
 */
package com.mivorio.dev524178.app497720;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Custom Preference Fragment
 */

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
