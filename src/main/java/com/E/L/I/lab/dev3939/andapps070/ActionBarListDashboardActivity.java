/*
 * Abstract dashboard activity base that also handles list item clicks.
 */
package com.E.L.I.lab.dev3939.andapps070;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener
{
}
