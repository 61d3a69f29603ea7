/*
 * Builds an AlertDialog titled with the app name, with the package's version name as its message
 * and an OK button that only closes it.
 */
package com.lorvilix.karim.gratuit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;

/**
 * Builds the About dialog: the app's name and version.
 */
public class DialogFactory {

	public static Dialog createDialog(Activity activity) {
		// Stays empty when the package lookup fails, so the dialog still opens, with a blank
		// message.
		String version = "";
		try {
			version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return new AlertDialog.Builder(activity)
				.setTitle(R.string.app_name)
				.setMessage(version)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
