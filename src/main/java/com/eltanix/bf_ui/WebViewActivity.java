/*
 * Shows a page in a full-screen web view with JavaScript enabled, configured by intent extras.
 * onCreate picks the source by the URL prefix. Asset and data files are read into memory and
 * loaded as HTML, and anything else is loaded as a URL. The inner Client keeps link navigation
 * inside the view and runs the optional script after each page finishes. Without a URL extra, no
 * content view or orientation is set.
 */
package com.eltanix.bf_ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import com.eltanix.bf_core.debug.BFSDebug;
import com.eltanix.bf_core.filesystem.BFSAssetFile;
import com.eltanix.bf_core.filesystem.BFSDataFile;

public class WebViewActivity extends Activity
{
	public static final String EXTRA_PAGE_URL = "url_extra";
	public static final String EXTRA_ORIENTATION = "orientation_extra";
	public static final String EXTRA_ON_LOAD_JAVASCRIPT = "javascript_extra";

	private android.webkit.WebView m_webView = null;
	private String m_pageUrl = null;
	private String m_onLoadJavascript = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		m_webView = new android.webkit.WebView(this);
		m_webView.getSettings().setJavaScriptEnabled(true);

		m_webView.setWebViewClient(new Client());

		Intent intent = getIntent();
		m_pageUrl = intent.getStringExtra(EXTRA_PAGE_URL);
		m_onLoadJavascript  = intent.getStringExtra(EXTRA_ON_LOAD_JAVASCRIPT);
		if (m_pageUrl != null)
		{
			// Only the leading "assets" prefix, with its slash if any, is stripped; folders named
			// assets further down the path stay.
			if (m_pageUrl.startsWith("assets"))
			{
				try
				{
					// Example: "assets/help.html" reads "help.html". "assetshelp.html" also passes
					// startsWith and likewise reads "help.html".
					byte[] data = BFSAssetFile.readContentsOfFile(m_pageUrl.replaceFirst("^assets/?", ""));
					String theHtml = new String(data);
					m_webView.loadData(theHtml, "text/html", "utf-8");
				}
				catch(Exception e)
				{
					// A failed read is only logged, and the view stays blank but is still shown.
					BFSDebug.e(e.getMessage());
				}
			}
			else if(m_pageUrl.startsWith("data/"))
			{
				try
				{
					// The slash is required: "data/page.html" reads "page.html", while
					// "datapage.html" falls through to loadUrl.
					byte[] data = BFSDataFile.readContentsOfFile(m_pageUrl.replaceFirst("^data/", ""));
					String theHtml = new String(data);
					m_webView.loadData(theHtml, "text/html", "utf-8");
				}
				catch(Exception e)
				{
					BFSDebug.e(e.getMessage());
				}
			}
			else
			{
				// Any other string, such as an https address, is handed to the web view unchanged.
				m_webView.loadUrl(m_pageUrl);
			}

			// 0 = portrait, 1 = landscape, anything else follows the sensor
			int orientation = intent.getIntExtra(EXTRA_ORIENTATION, 2);
			// A missing extra defaults to 2 and so follows the sensor.
			if (orientation == 0)
			{
				super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			else if (orientation == 1)
			{
				super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			else
			{
				super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
			}

			setContentView(m_webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	private class Client extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url)
		{
			// Returning false makes the view load the clicked link itself instead of passing it to
			// another app.
			return false;
		}

		@Override
		public void onPageFinished(android.webkit.WebView webview, String url)
		{
			// The script runs once the page has finished loading, wrapped in an immediately
			// invoked function.
			if (m_onLoadJavascript != null && !url.equals(m_onLoadJavascript))
			{
				// Runs after every finished load, including later navigations. For example, a
				// script "a();" becomes "javascript:(function() { a(); })();".
				webview.loadUrl(String.format("javascript:(function() { %s })();", m_onLoadJavascript));
			}
		}
	}
}
