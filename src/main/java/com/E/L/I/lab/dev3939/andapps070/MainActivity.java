/*
 * Shows the titles of the screens named in a string array as a list, and starts the screen whose
 * class name sits at the tapped position; the titles are filled in the same order as classNames,
 * so one list position indexes both arrays.
 */
package com.E.L.I.lab.dev3939.andapps070;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the screens of R.array.activity_000_classes by their titles and opens the
 * one tapped.
 */
public class MainActivity extends ActionBarListDashboardActivity {
    private String[] classNames;

    @Override
    protected void setContentView() {
        classNames = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            // Takes the simple name after the last dot, so "a.b.FooActivity" looks up the string
            // FooActivity_activity_title; a name with no dot is used whole, because lastIndexOf
            // gives -1 and the substring starts at 0.
            String name = classNames[i].substring(classNames[i].lastIndexOf('.') + 1);
            titles[i] = getString(getResources().getIdentifier(name + "_activity_title", "string", getPackageName()));
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(new Intent().setClassName(this, classNames[position]));
    }
}
