/*
 * Abstract base for activities that show a list and react to item clicks.
 */
package com.E.L.I.lab.dev3939.andapps070;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener
{
}
