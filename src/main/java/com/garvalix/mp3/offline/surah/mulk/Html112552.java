/*
 * Hosts a WebView screen that shows bundled HTML pages and decides where each followed link goes.
 * onCreate configures the WebView, attaches LinkWebViewClient and PermissionWebChromeClient, and
 * then picks the first page: a NAVIGATION_PAGE intent extra appended to the asset path, else saved
 * state, else the configured content URL. LinkWebViewClient sends internal links and phone, SMS,
 * mail, map, store and video schemes to other activities, and keeps the last target in lastUrl so
 * an about:blank load can be replayed. Its page callbacks set the shared loading flag that drives
 * the refresh spinner in the menu. Location prompts from the page are parked in pendingGeoCallback
 * and pendingGeoOrigin until a dialog button or onRequestPermissionsResult answers them.
 */
package com.garvalix.mp3.offline.surah.mulk;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html112552 extends AndromoActivity
{

	/**
	 * Requested together, and onRequestPermissionsResult allows location only when every entry
	 * comes back granted.
	 */
	private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	/**
	 * Request code that onRequestPermissionsResult matches to tell this activity's location
	 * request apart from results it passes to the superclass.
	 */
	private static final int PERMISSION_REQUEST_LOCATION = 1;

	private WebView webView;
	/**
	 * Minus one means unset, and onCreate fills it from the theme only in that case.
	 */
	int windowColor = -1;
	private int lastCode = -1;
	/**
	 * When true, links with schemes not listed earlier in handleUrl go to an outside browser
	 * instead of the WebView. The sms and smsto links then skip their intent branch and take that
	 * path too, as do the asset webkit URL and about:blank checks that come after it.
	 */
	private boolean handleUnknownSchemes = false;
	/**
	 * True between onPageStarted and onPageFinished, and onCreateOptionsMenu reads it so that a
	 * menu built mid-load still shows the spinner.
	 */
	private boolean loading = false;
	/**
	 * Read in onCreate and in the chrome client, and when false every location request from the
	 * page is denied at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Applied to the zoom, overview and wide-viewport settings in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Holds the location answer while the rationale dialog or permission request is open, and is
	 * cleared after onRequestPermissionsResult uses it.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	/**
	 * Calls a public no-argument WebView method by name through reflection. A missing method, an
	 * access failure or an exception thrown by the method is silently skipped, and nothing happens
	 * before onCreate sets webView.
	 */
	private void invokeWebViewMethod(String methodName)
	{
		if (this.webView != null)
		{
			try
			{
				Method method = WebView.class.getMethod(methodName);
				method.invoke(this.webView);
			}
			catch (NoSuchMethodException e)
			{
				// ignore
			}
			catch (IllegalAccessException e)
			{
				// ignore
			}
			catch (InvocationTargetException e)
			{
				// ignore
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "HTML Archive";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Html112552_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override protected boolean isParentReachable()
	{
		
		return parentChecker.isParentReachable(this, "material");
	}

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	MenuItem refreshMenuItem;

	/**
	 * Swaps the refresh item for a progress view. It does nothing until onCreateOptionsMenu has
	 * stored the item, which is why that method replays it when loading is already true.
	 */
	protected final void showRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.refresh_progress);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshMenuItem = menu.findItem(R.id.refresh);
		// A page may have started before the menu existed, when the call from onPageStarted found
		// no item to animate.
		if (this.loading)
		{
			showRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case R.id.refresh:
				if (webView != null)
				{
					webView.reload();
				}
				// The selection is consumed whether or not a WebView is present.
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Returning true from its overrides keeps the WebView from loading a URL, and returning false
	 * lets the WebView load the URL in place.
	 */
	private final class LinkWebViewClient extends WebViewClient
	{
		String lastUrl = "";

		@Override public boolean shouldOverrideUrlLoading(WebView webView, String url)
		{
			// A null or empty URL is swallowed and never loaded.
			if (url == null || url.equals(""))
			{
				lastUrl = url;
				return true;
			}
			else
			{
				Uri uri = Uri.parse(url);
				return handleUrl(webView, uri);
			}
		}

		/**
		 * Entry point on API level N and later, which hands the request's URI to the same
		 * handleUrl as the string variant.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			Uri uri = request.getUrl();
			return handleUrl(view, uri);
		}

		/**
		 * Checks run in a fixed order and the first match wins: internal links, tel, sms and smsto
		 * (only when unknown schemes aren't handled), mailto, geo, market, vnd.youtube, the
		 * catch-all for unknown schemes, the asset webkit URL, then about:blank. Anything else is
		 * stored in lastUrl and loaded by the WebView. For example, a mailto link becomes a VIEW
		 * intent and returns true, while an http link with handleUnknownSchemes false reaches the
		 * end and returns false.
		 */
		private boolean handleUrl(WebView webView, Uri uri)
		{
			String scheme = uri.getScheme();
			String url = uri.toString();
			String mappedUrl = null;
			if (UriUtils.isInternalLink(uri))
			{
				// A failed internal open only shows a toast, and the WebView still doesn't
				// navigate.
				if (!LinkUtils.openInternalLink(Html112552.this, uri))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}
			else if ("tel".equals(scheme))
			{
				// Phone numbers are normalized before mapping and open the dialer rather than
				// placing a call.
				startActionIntent(Intent.ACTION_DIAL, UriMapper.map(UriUtils.normalizeTelUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			else if (!handleUnknownSchemes && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				startUriIntent(UriMapper.map(uri, 5432), scheme);
				return true;
			}
			else if ("mailto".equals(scheme))
			{
				startActionIntent(Intent.ACTION_VIEW, UriMapper.map(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme))
			{
				startActionIntent(Intent.ACTION_VIEW, UriMapper.map(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme))
			{
				startActionIntent(Intent.ACTION_VIEW, UriMapper.map(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme))
			{
				startActionIntent(Intent.ACTION_VIEW, UriMapper.map(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			else if (handleUnknownSchemes)
			{
				Uri mappedUri = null;
				try
				{
					// Web addresses stay in the WebView even in this mode.
					if (UriUtils.isWebUri(uri))
					{
						lastUrl = url;
						return false;
					}
					mappedUri = UriMapper.toBrowserUri(uri);
					mappedUrl = mappedUri.toString();
					// The inner handler catches ActivityNotFoundException from openInBrowser, so a
					// missing browser only shows a toast and lastUrl still becomes the mapped URL.
					try
					{
						LinkUtils.openInBrowser(webView.getContext(), mappedUrl);
					}
					catch(ActivityNotFoundException ex)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = mappedUrl;
					return true;
				}
				catch(Exception e)
				{
					// A web URI that fails here still ends at the return true below, so the
					// WebView doesn't load it either.
					if (UriUtils.isWebUri(uri))
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
					}
					else if (mappedUri != null)
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(mappedUri)), Toast.LENGTH_SHORT).show();
						lastUrl = mappedUrl;
						return true;
					}
					else
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
					}
				}
				lastUrl = url;
				return true;
			}
			else if ("file:///android_asset/webkit/".equals(url))
			{
				// Left for the WebView to load itself.
				return false;
			}
			else if ("about:blank".equalsIgnoreCase(url))
			{
				// A blank page replays the previous navigation. A last URL with an app scheme goes
				// through handleUrl again, and anything else is reloaded into the WebView. For
				// instance, if lastUrl holds a mailto URI, the mail intent fires again and the
				// blank page is never shown.
				uri = Uri.parse(lastUrl);
				if (uri != null)
				{
					scheme = uri.getScheme();
				}
				else
				{
					scheme = null;
				}

				if ("andromo".equals(scheme) ||
						"tel".equals(scheme) ||
						"mailto".equals(scheme) ||
						"geo".equals(scheme) ||
						"market".equals(scheme) ||
						"vnd.youtube".equals(scheme) ||
						"sms".equals(scheme) ||
						"smsto".equals(scheme))
				{
					this.handleUrl(webView, uri);
				}
				else
				{
					webView.loadUrl(lastUrl);
				}

				return true;
			}
			lastUrl = url;
			return false;
		}

		@Override public void onPageStarted(WebView webView, String url, Bitmap favicon)
		{
			// Sets the flag shared with the options menu and starts the spinner.
			loading = true;
			showRefreshAnimation();
		}

		@Override public void onPageFinished(WebView webView, String url)
		{
			// Clears the flag and spinner, then syncs cookies from memory to storage.
			loading = false;
			if (refreshMenuItem != null)
			{
				refreshMenuItem.setActionView(null);
			}
			CookieSyncManager.getInstance().sync();
		}

		@Override public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		@Override public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl)
		{
		}

		@Override
		public void onLoadResource(WebView webView, String url)
		{
		}

		/**
		 * Records the URI in lastUrl before trying, so an about:blank replay reuses it even when
		 * starting the activity fails. Any exception shows the message (unless it is 0) and
		 * returns false.
		 */
		private boolean startActionIntent(String action, Uri uri, int message)
		{
			lastUrl = uri.toString();
			try
			{
				final Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch (Exception ex)
			{
				if (message != 0)
				{
					Toast t = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
					t.show();
				}
				return false;
			}
		}

		/**
		 * Works like startActionIntent but builds the intent with LinkUtils.createSmsIntent and
		 * always shows the generic no-app toast on failure.
		 */
		private boolean startUriIntent(Uri u, String scheme)
		{
			lastUrl = u.toString();
			try
			{
				Intent intent = LinkUtils.createSmsIntent(u, scheme);
				startActivity(intent);
				return true;
			}
			catch (Exception e)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
	}

	/**
	 * Answers the page's location prompts and its database quota requests.
	 */
	private final class PermissionWebChromeClient extends WebChromeClient
	{
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			if (geolocationEnabled)
			{
				// Location is allowed at once only when both fine and coarse permissions are
				// already granted, and otherwise the callback is parked until the user answers.
				if (ContextCompat.checkSelfPermission(Html112552.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(Html112552.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				{
					// The last argument false means the answer isn't retained for later requests
					// from this origin.
					callback.invoke(origin, true, false);
				}
				else
				{
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					// A rationale dialog comes first if either permission warrants one. OK goes on
					// to the request, while Cancel or dismissing the dialog denies the parked
					// origin.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html112552.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Html112552.this, Manifest.permission.ACCESS_COARSE_LOCATION))
					{
						final String locationPermission = getString(R.string.location_permission_request);

						final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch(which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html112552.this, locationPermissions, PERMISSION_REQUEST_LOCATION);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};

						final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};

						new android.support.v7.app.AlertDialog.Builder(Html112552.this)
								.setMessage(locationPermission)
								.setPositiveButton(android.R.string.ok, clickListener)
								.setNegativeButton(android.R.string.cancel, clickListener)
								.setOnCancelListener(cancelListener)
								.create()
								.show();
					}
					else
					{
						ActivityCompat.requestPermissions(Html112552.this, locationPermissions, PERMISSION_REQUEST_LOCATION);
					}
				}
			}
			else
			{
				callback.invoke(origin, false, false);
			}
		}

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
				long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants double the page's estimate, so an estimate of 5,000,000 bytes becomes a quota
			// of 10,000,000.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
	}

	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Resolves the parked location callback, and a result for another code or with nothing
		// parked goes to the superclass.
		if (requestCode == PERMISSION_REQUEST_LOCATION && pendingGeoCallback != null && pendingGeoOrigin != null)
		{
			boolean granted = true;
			// An empty result array counts as denied, and otherwise one denied entry denies
			// everything, so {GRANTED, DENIED} gives false.
			if (grantResults.length > 0)
			{
				for (int result : grantResults)
				{
					if (result != PackageManager.PERMISSION_GRANTED)
					{
						granted = false;
						break;
					}
				}
			}
			else
			{
				granted = false;
			}

			pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
			// Cleared so a later result with the same code can't reach a stale callback.
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (this.windowColor == -1)
		{
			this.windowColor = ThemeUtils.getWindowColor(this);
		}

		this.setToolbarTitle(R.string.Html112552_activity_title);

		// The CookieSyncManager instance must exist before getInstance is used in onPageFinished,
		// onPause and onResume.
		CookieSyncManager.createInstance(this);

		this.webView = (WebView) this.findViewById(R.id.webView1);

		this.webView.setWebChromeClient(new PermissionWebChromeClient());

		// This only switches the WebView setting on, and the chrome client still gates each
		// request on the flag and on runtime permissions.
		if (this.geolocationEnabled)
		{
			this.webView.getSettings().setGeolocationEnabled(true);
		}
		this.webView.setWebViewClient(new LinkWebViewClient());

		this.webView.getSettings().setJavaScriptEnabled(true);

		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		this.webView.getSettings().setLightTouchEnabled(true);
		this.webView.getSettings().setDatabaseEnabled(true);
		this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		this.webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// Allow mixed content and third-party cookies
			this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
		// Pinch zoom works without showing on-screen zoom buttons.
		this.webView.getSettings().setDisplayZoomControls(false);
		this.webView.getSettings().setSupportZoom(this.zoomEnabled);
		this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
		this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);


		// Downloads go to an app that views the given MIME type, with a fallback to opening the
		// URL in a browser when none is found.
		this.webView.setDownloadListener(new DownloadListener()
		{

			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType,
					long contentLength)
			{

				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimeType);
				try
				{
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					LinkUtils.openInBrowser(webView.getContext(), url);
				}

			}
		});	
		
		String newPage = "";
		Intent i = this.getIntent();
		if (i != null)
		{
			newPage = i.getStringExtra("com.garvalix.mp3.offline.surah.mulk.NAVIGATION_PAGE");
		}
		
		if (newPage != null && !newPage.equals(""))
		{
			String url = "file:///android_asset/Html112552" + newPage;
			this.webView.loadUrl(url);
		}
		else if (savedInstanceState != null)
		{
			this.webView.restoreState(savedInstanceState);
		}
		else
		{
			// A first launch with no extra uses the URL stored in resources.
			this.webView.loadUrl(getString(R.string.Html112552_webview_content));
		}

		// Load ads
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentAdLayout, AdConfig.AdType.BANNER);
	}

	@Override protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}

	@Override public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Pairs with restoreState in onCreate so the page history survives recreation of the
		// activity.
		this.webView.saveState(outState);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Pauses the WebView along with the activity and stops cookie sync until onResume restarts
		// it.
		this.invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		this.invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back walks the page history first, and the activity handles the key only when there is
		// no history left.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack())
		{
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Load ads
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Repeats the banner load done at the end of onCreate.
		AdHelper.loadAd(this, contentAdLayout, AdConfig.AdType.BANNER);
	}
}
