/*
 * Walks through the app's screens from its launcher activity, following at most nine screens. Each
 * step builds the activity for the current intent, lets pending work run, collects the visible
 * texts, and draws the decor view into a PNG under target/screens. It then prints a summary and
 * moves on to the next intent that activity started, stopping when a screen starts nothing. NATIVE
 * graphics mode makes Bitmap and Canvas produce real pixels.
 */
package com.velrolor.ntls;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): starts the manifest's launcher activity in the host, follows each activity the app
 * starts, and for each screen prints its texts and writes it as target/screens/N-Name.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.velrolor.ntls");
		File dir = new File("target/screens");
		dir.mkdirs();
		Activity activity = null;
		// n runs from 1 to 9, so a chain of screens that keep starting others still ends.
		for (int n = 1; intent != null && n < 10; n++) {
			// The class comes from the intent's component, so the loop follows whichever activity
			// the previous screen launched.
			activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
					.setup().get();
			Host.waitFor(() -> true);
			View decor = activity.getWindow().getDecorView();
			StringBuilder texts = new StringBuilder();
			collectTexts(decor, texts);
			File png = new File(dir, n + "-" + activity.getClass().getSimpleName() + ".png");
			// The bitmap takes the decor view's size as measured during setup.
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			FileOutputStream out = new FileOutputStream(png);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("screen " + n + ": " + activity.getClass().getSimpleName() + " " + texts + " -> " + png);
			// Takes the earliest activity this screen started.
			intent = shadowOf(activity).getNextStartedActivity();
		}
		System.out.println("screen up: " + activity.getClass().getSimpleName());
	}

	private static void collectTexts(View view, StringBuilder texts) {
		// An invisible or gone view is skipped together with everything under it.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// Shows the hint when the text is empty, so an empty input field still shows what it
			// asks for.
			texts.append("[").append(text.getText().length() > 0 ? text.getText() : text.getHint()).append("]");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
