/*
 * Turns a resource name into a loaded drawable at run time, reporting a missing name as null
 * rather than throwing.
 */
package com.lorvilix.karim.gratuit;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Finds the app's images by name.
 */
public class GalleryHelper {

	// The drawable resource of that name in the app's package, or null where there is none.
	@SuppressWarnings("deprecation")
	public Drawable getIcon(Context context, String name) {
		int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
		// getIdentifier gives 0 when the name matches nothing, since no valid resource id is 0.
		if (id == 0) {
			return null;
		}
		return context.getResources().getDrawable(id);
	}
}
