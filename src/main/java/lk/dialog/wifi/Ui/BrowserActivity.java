/*
 * Hosts a JavaScript-enabled WebView that loads the URL carried in an intent extra, both when the
 * activity is created and when a later intent reaches the running instance. A progress bar is
 * shown while a page loads and hidden when it finishes. While the activity lives it is registered
 * with the ConnectionMgr singleton as the browser callback, and onDestroy unregisters it. A
 * notification whose show flag is false finishes it on the UI thread.
 */
package lk.dialog.wifi.Ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import lk.dialog.wifi.R;
import lk.dialog.wifi.Util.Log;
import lk.dialog.wifi.Wlan.ConnectionMgr;

/**
 * Shows a hotspot's captcha page (event 26, extra "CaptchaUrl") in the app's WebView, which shares
 * the default CookieManager with the captcha authenticators. As ConnectionMgr's BrowserCallback it
 * closes on events 27/28 whose show flag is false and stays on the result page otherwise.
 */
public class BrowserActivity extends OmActivity implements ConnectionMgr.BrowserCallback
{
	private static final String TAG = "OM.BrowserActivity";
	private static final String CAPTCHA_URL = "CaptchaUrl";

	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_activity);

		final View progress = findViewById(R.id.progress_bar);
		mWebView = (WebView) findViewById(R.id.help_webview);
		// Set before loadCaptcha runs, so even the first page loads with JavaScript on.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				progress.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				progress.setVisibility(View.GONE);
			}
		});

		// Registering before the first load means an event sent while the page is still loading
		// already reaches onNotify.
		ConnectionMgr.getInstance(this).registerBrowserCallback(this);
		loadCaptcha(getIntent());
	}

	/**
	 * The GC flow sends event 26 a second time; singleTop brings the URL here instead of a second
	 * screen.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		loadCaptcha(intent);
	}

	private void loadCaptcha(Intent intent)
	{
		String url = intent.getStringExtra(CAPTCHA_URL);
		Log.i(TAG, "captcha url=" + url);
		// An intent without the extra loads nothing and leaves the current page showing.
		if (url != null)
			mWebView.loadUrl(url);
	}

	@Override
	protected void onDestroy()
	{
		ConnectionMgr.getInstance(this).unregisterBrowserCallback();
		super.onDestroy();
	}

	@Override
	public void onNotify(final int event, final boolean show)
	{
		Log.i(TAG, "onNotify event=" + event + " show=" + show);
		// finish() is posted with runOnUiThread, so the call works from whichever thread
		// ConnectionMgr notifies on.
		runOnUiThread(new Runnable() {
			public void run()
			{
				if (!show)
					finish();
			}
		});
	}
}
