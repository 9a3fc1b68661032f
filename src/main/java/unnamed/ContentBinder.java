/*
 * Static wrappers that set an activity's layout and run ViewBinder injection on it.
 */
package unnamed;

import android.app.Activity;

public class ContentBinder {

	public static void setContentView(Activity activity, int layoutId) {
		activity.setContentView(layoutId);
	}

	public static void inject(Activity activity) {
		ViewBinder.inject(activity);
	}
}
