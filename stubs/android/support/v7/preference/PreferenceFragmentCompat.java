// Stand-in for the shrunk support library's preference fragment, whose shrunk copy (and the
// lifecycle library it needs) is not available here; it hands on to the framework's
// PreferenceFragment and calls a() when created, where a subclass adds its preferences.
package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public abstract class PreferenceFragmentCompat extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a();
    }

    public abstract void a();
}
