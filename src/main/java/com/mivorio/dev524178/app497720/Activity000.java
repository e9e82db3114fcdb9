/*
 * Builds a list of activity class names from a string array resource, shows each by its manifest
 * label, and starts the tapped one. The array is final so the click listener can index it by the
 * tapped row's position.
 */
package com.mivorio.dev524178.app497720;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the app's screens by their manifest titles and opens the one tapped.
 */
public class Activity000 extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String[] classes = getResources().getStringArray(R.array.activity_000_screens);
        String[] titles = new String[classes.length];
        PackageManager packageManager = getPackageManager();
        for (int i = 0; i < classes.length; i++) {
            try {
                // Reads the label from the manifest entry. A name the package manager cannot find
                // falls back to the raw class name, so every row still gets text.
                titles[i] = packageManager.getActivityInfo(new ComponentName(this, classes[i]), 0)
                        .loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                titles[i] = classes[i];
            }
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows match the class array because the adapter was built from titles in the same
                // order, e.g. tapping row 2 starts classes[2].
                startActivity(new Intent().setClassName(Activity000.this, classes[position]));
            }
        });
        setContentView(list);
    }
}
