/*
 * Stand-in (stubs/): the embedded Zirco web browser, which is not part of this project.
 * A plain activity with a WebView that loads the URL the intent carries.
 */
package org.zirco.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		if (getIntent().getData() != null) {
			webView.loadUrl(getIntent().getDataString());
		}
	}
}
