/*
 * Preference fragment with a final, empty onCreatePreferences that subclasses cannot override.
 */
package com.E.L.I.lab.dev3939.andapps070;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat
{
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
