/*
 * Builds the launcher list from the activities the package manifest declares, drops itself and
 * shows each as its simple class name; a tap joins the package name back on and starts that class.
 */
package com.lorvilix.karim.gratuit;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: lists the screens the manifest declares and opens the one tapped.
 */
public class MainActivity extends ListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		List<String> screens = new ArrayList<String>();
		try {
			for (ActivityInfo info : getPackageManager().getPackageInfo(getPackageName(),
					PackageManager.GET_ACTIVITIES).activities) {
				// Comparing full names is what keeps the launcher out of its own list.
				if (!info.name.equals(getClass().getName())) {
					// Keeps the text after the last dot, so a.b.Screen becomes Screen.
					screens.add(info.name.substring(info.name.lastIndexOf('.') + 1));
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, screens));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		String screen = (String) list.getItemAtPosition(position);
		// Rejoining with the package name only finds screens that sit directly in this package.
		startActivity(new Intent().setClassName(this, getPackageName() + "." + screen));
	}
}
