/*
 * Static helpers the screens call for their action bar and options menu: read the theme id from
 * resources, set an icon only when one exists, inflate the common menu and answer its About item
 * by showing dialog 0.
 */
package com.lorvilix.karim.gratuit;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * The action bar and menu calls that every screen shares.
 */
public class ActionBarHelper {

	// The app's theme number, from res/values.
	public static int getThemeId(Context context) {
		return context.getResources().getInteger(R.integer.theme_id);
	}

	/**
	 * A null icon leaves the action bar's current icon as it is.
	 */
	public static void setIcon(ActionBar actionBar, Drawable icon) {
		if (icon != null) {
			actionBar.setIcon(icon);
		}
	}

	// Adds the items shared by every screen.
	public static void addMenuItems(MenuInflater inflater, Menu menu) {
		inflater.inflate(R.menu.common_menu, menu);
	}

	// Handles a shared item; false for any other item.
	@SuppressWarnings("deprecation")
	public static boolean handleMenuItem(Activity activity, MenuItem item) {
		if (item.getItemId() == R.id.about) {
			// Dialog id 0 is the one ScreensTest reads back as the About dialog.
			activity.showDialog(0);
			return true;
		}
		return false;
	}
}
