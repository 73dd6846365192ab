/*
 * Shows the help and first-run pages bundled as HTML in the app's assets inside a WebView.
 * onCreate restores a saved WebView state if one exists. If not, it loads the page named by the
 * REQUESTED_PAGE_KEY extra, or else the main page for the device language. Links to file URLs stay
 * in the WebView, and any other URL opens in an external viewer. The back key walks the WebView
 * history before leaving, and the done button finishes.
 */
package com.zalnerio.xscanpet;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.shamanland.fab.FloatingActionButton;

import java.util.Locale;

public final class FirstTimeActivity extends Activity {

	private static final String BASE_URL = "file:///android_asset/html/";
	public static final String MAIN_PAGE_ES = "index.html";
	public static final String UPDATE_PAGE_ES = "whatsnew.html";
	public static final String MAIN_PAGE_FR = "index-fr.html";
	public static final String UPDATE_PAGE_FR = "whatsnew-fr.html";
	public static final String MAIN_PAGE = "index-uk.html";

	public static String getMainPage(){
		String mainpage=MAIN_PAGE;
		if (Locale.getDefault().getLanguage().equals("es")){
			mainpage=MAIN_PAGE_ES;
		}
		if (Locale.getDefault().getLanguage().equals("fr")){
			mainpage=MAIN_PAGE_FR;
		}
		return mainpage;
	}

	/**
	 * Follows the same language rule as getMainPage, but for the what's-new pages, with
	 * whatsnew-uk.html as the default.
	 */
	public static String getUpdatePage(){
		String mainpage=UPDATE_PAGE;
		if (Locale.getDefault().getLanguage().equals("es")){
			mainpage=UPDATE_PAGE_ES;
		}
		if (Locale.getDefault().getLanguage().equals("fr")){
			mainpage=UPDATE_PAGE_FR;
		}
		return mainpage;
	}

	public static final String UPDATE_PAGE = "whatsnew-uk.html";
	public static final String REQUESTED_PAGE_KEY = "requested_page_key";
	private static final String WEBVIEW_STATE_PRESENT = "webview_state_present";
	private static final Uri BUGGY_URI =
			Uri.parse("https://support.example/");

	private static boolean initialized;

	/**
	 * Web page element used for displaying Help and Support pages
	 */
	private WebView webView;
	private FloatingActionButton backButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.amiwiki_act_firsttime);
		setTitle("  " +getString(R.string.app_name) + "  " +getString(R.string.version));
		getActionBar().setHomeButtonEnabled(false);
		getActionBar().setDisplayHomeAsUpEnabled(false);

		webView = (WebView) findViewById(R.id.firsttime_contents);
		webView.setWebViewClient(new HelpClient());

		final Intent intent = getIntent();
		// The flag is only set by onSaveInstanceState after a page was loaded, so restoreState
		// never runs on an empty bundle.
		if (savedInstanceState != null &&	savedInstanceState.getBoolean("webview_state_present", false)) {
			webView.restoreState(savedInstanceState);
		} else if (intent != null) {
			String page = intent.getStringExtra (REQUESTED_PAGE_KEY);
			// The extra is a file name relative to BASE_URL. A null or empty value falls back to
			// the main page.
			if (page != null && page.length() > 0) {
					webView.loadUrl(BASE_URL + page);
			} else {
				webView.loadUrl(BASE_URL + getMainPage());
			}
		} else {
			webView.loadUrl(BASE_URL + getMainPage());
		}

		backButton = (FloatingActionButton) findViewById(R.id.back_button);
		backButton.setOnClickListener(backListener);
		backButton.setVisibility(View.GONE);



		FloatingActionButton doneButton = (FloatingActionButton) findViewById(R.id.done_button);
		doneButton.setOnClickListener(doneListener);

		if (!initialized) {
			initialized = true;
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// State is saved only when a URL is loaded. Any exception is printed and swallowed.
		try{
			String url = webView.getUrl();
			if (url != null && url.length() > 0) {
				webView.saveState(outState);
				outState.putBoolean("webview_state_present", true);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Back goes to the previous page while the WebView has history. Otherwise the default
		// handling applies.
		if(keyCode==KeyEvent.KEYCODE_BACK && webView.canGoBack() == true){
			webView.goBack();
			return true;
		}else
			return super.onKeyDown(keyCode, event);
	}

	private final class HelpClient extends WebViewClient {

		/**
		 * Returning true after starting ACTION_VIEW stops the WebView from loading a non-file URL
		 * itself.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Local pages stay in the WebView; anything else opens externally.
			if(url.startsWith("file")){
				return false;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Do nothing
		}

	}

	private final View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			webView.goBack();
		}
	};

	private final View.OnClickListener doneListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			finish();
		}
	};

	private final DialogInterface.OnClickListener groupsListener =	new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int i) {
			Intent intent = new Intent(Intent.ACTION_VIEW, BUGGY_URI);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			startActivity(intent);
		}
	};


}
