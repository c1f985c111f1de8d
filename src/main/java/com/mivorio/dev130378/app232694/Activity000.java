/*
 * Lists the station titles from one string array in a plain list; a tap starts the activity whose
 * class name sits at the same position in a second array.
 */
package com.mivorio.dev130378.app232694;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The home screen: the stations by title; a tap opens the station. */
public class Activity000 extends Activity
{
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final String[] classes = getResources().getStringArray(R.array.launcher_station_classes);
        final ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.launcher_station_titles)));
        // Both arrays must match in length and order; a title past the end of the class array
        // makes the tap throw ArrayIndexOutOfBoundsException.
        list.setOnItemClickListener((parent, view, position, id) -> startActivity(new Intent().setClassName(this, classes[position])));
        setContentView(list);
    }
}
