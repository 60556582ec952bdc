/*
 * Shows localized help pages in a WebView. onCreate sets up the window with an indeterminate
 * progress spinner and the activity title, and onResume attaches the link handler, loads the help
 * index from assets and then hides the spinner.
 */
package com.quameto.android.freecell;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class Help extends Activity {
	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		// Window features must be requested before setContentView below adds content, otherwise
		// Android throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setProgressBarIndeterminateVisibility(true);

		setContentView(R.layout.help);

		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getTitle());
	}

	@Override
	public void onResume() {
		super.onResume();

		WebView view = (WebView) findViewById(R.id.view);

		view.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean bReturn = false;
				// Links containing "quameto" open outside the WebView through ACTION_VIEW.
				// Returning true stops the WebView from loading them; all other links load in
				// place.
				if (url.contains("quameto")) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(i);
					bReturn = true;
				}
				return bReturn;
			}

		});
		
		view.loadUrl("file:///android_asset/"
				+ getString(R.string.ISOLocaleName) + "/index.htm");

		WebSettings settings = view.getSettings();
		
		settings.setLightTouchEnabled(true);
		
		if (!view.hasFocus())
			view.requestFocus();

		// loadUrl only starts loading, so the spinner is hidden as soon as loading begins.
		setProgressBarIndeterminateVisibility(false);
	}
}
