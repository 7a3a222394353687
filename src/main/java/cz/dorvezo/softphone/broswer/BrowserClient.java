/*
 * WebViewClient variants picked by API level through create(). Api16 routes link clicks: web URLs
 * stay in the view and other schemes open in external apps. It shows a local error page when
 * offline, hands SSL errors to a pluggable handler and shows a progress dialog while the page
 * loads. Api19 adds injecting the browser.js asset after each page finishes, and Api23 adds
 * handling of the newer error callback for the main frame only. A static visibility flag, shared
 * by every instance, decides whether the progress dialog may appear.
 */
package cz.dorvezo.softphone.broswer;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.support.annotation.NonNull;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.util.Conversions;
import cz.dorvezo.util.Util;

import java.io.IOException;

public class BrowserClient extends WebViewClient
{
	/**
	 * Loaded in place of any navigation while the device has no network.
	 */
	public static final String URL_ERROR_LOCAL = "file:///android_asset/defaults/errorPage.html";
	public static final String URL_ERROR_LOCAL_SSL = "file:///android_asset/defaults/sslErrorPage.html";
	/**
	 * Replaces a page that failed to load.
	 */
	public static final String URL_ERROR_LOADING = "about:blank";
	private static final Log LOG = new Log(BrowserClient.class);
	/**
	 * Static, so one value is shared by every client; it only gates showing the progress dialog.
	 */
	private static boolean mIsBrowserVisibile;

	public static void setBrowserVisibile(boolean isVisibile)
	{
		mIsBrowserVisibile = isVisibile;
	}

	@NonNull
	public static Api16 create(@NonNull Context context)
	{
		// Example: SDK 21 gets Api19, so JavaScript injection applies but not the newer error
		// callback. The return type is Api16 so callers can reach the setters.
		if (android.os.Build.VERSION.SDK_INT >= 23)
		{
			return new Api23(context);
		}
		else if (android.os.Build.VERSION.SDK_INT >= 19)
		{
			return new Api19(context);
		}
		else
		{
			return new Api16(context);
		}
	}

	/**
	 * Returns true when it has taken over the handler and will itself call proceed or cancel;
	 * false leaves the default handling, which cancels the load.
	 */
	interface SSLErrorHandler
	{
		boolean onSslErrorReceived(@NonNull SslErrorHandler handler, @NonNull SslError error);
	}

	/**
	 * Private, so only the nested classes can extend or create a BrowserClient.
	 */
	private BrowserClient()
	{
	}

	public static class Api16 extends BrowserClient
	{
		@NonNull protected final Context mContext;
		/**
		 * Null while no progress dialog is showing, so at most one is open at a time.
		 */
		protected ProgressDialog mLoading;
		private SSLErrorHandler mSslErrorHandler;
		private OnPageChangeListener mOnPageChangeListener;

		public void setSslErrorHandler(SSLErrorHandler sslErrorHandler)
		{
			mSslErrorHandler = sslErrorHandler;
		}

		public void setOnPageChangeListener(OnPageChangeListener onPageChangeListener)
		{
			mOnPageChangeListener = onPageChangeListener;
		}

		public Api16(@NonNull final Context context)
		{
			mContext = context;
		}

		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			if (Instance.Network.get() == Network.None)
			{
				view.stopLoading();
				view.loadUrl(URL_ERROR_LOCAL);
			}
			else
			{
				// Example: "newtab:geo:0,0" becomes "geo:0,0", since substring(7) drops the
				// six-letter prefix and the separator after it. URLs with other schemes go
				// straight to an external app.
				if (url.startsWith("http") || url.startsWith("https"))
				{
					view.loadUrl(url);
				}
				else if (url.startsWith("newtab"))
				{
					// strip the newtab prefix before opening the URL
					openUrl(url.substring(7));
				}
				else
				{
					openUrl(url);
				}
			}
			// Always true, so the WebView never loads a URL on its own; every load happens through
			// the explicit loadUrl calls above.
			return true;
		}

		private void openUrl(@NonNull String url)
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			if (isCallableIntent(intent))
			{
				mContext.startActivity(intent);
			}
			else
			{
				Toast.makeText(mContext, mContext.getString(R.string.error_loading_app), Toast.LENGTH_SHORT).show();
			}
		}

		private boolean isCallableIntent(@NonNull Intent intent)
		{
			// Callable when at least one activity resolves with MATCH_DEFAULT_ONLY; otherwise
			// openUrl shows a toast instead of starting it.
			return AndroidUtil.getApplicationContext().getPackageManager().queryIntentActivities(intent,
					PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
		{
			// With no handler set, or a handler that declines, the base class handles the error
			// and cancels the load.
			if (mSslErrorHandler == null || !mSslErrorHandler.onSslErrorReceived(handler, error))
			{
				super.onReceivedSslError(view, handler, error);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			super.onReceivedError(view, errorCode, description, failingUrl);
			view.stopLoading();
			view.loadUrl(URL_ERROR_LOADING);
			Toast.makeText(mContext, mContext.getString(R.string.error_loading_page), Toast.LENGTH_SHORT).show();
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			if (mOnPageChangeListener != null)
			{
				mOnPageChangeListener.onPageStarted();
			}
			// The last two arguments make the dialog indeterminate and cancelable by the user.
			if (mLoading == null && mIsBrowserVisibile)
			{
				mLoading = ProgressDialog.show(mContext,
						null,
						Util.getFontSpannableString(mContext.getString(R.string.loading)),
						true,
						true);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			if (mOnPageChangeListener != null)
			{
				mOnPageChangeListener.onPageFinished();
			}
			try
			{
				// A dialog that the user cancelled is dropped too, so the next page shows one.
				if (mLoading != null)
				{
					mLoading.dismiss();
					mLoading = null;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	@TargetApi(19)
	public static class Api19 extends Api16
	{
		/**
		 * Null when the asset could not be read; nothing is injected then.
		 */
		private final String mJavascript;

		public Api19(@NonNull Context context)
		{
			super(context);

			String javascript = null;
			try
			{
				javascript = Conversions.toString(context.getAssets().open("browser.js"));
			}
			catch (IOException e)
			{
				LOG.fail("Failed to read browser JavaScript: %s", e);
			}
			mJavascript = javascript;
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			if (mJavascript != null)
			{
				// Runs after the base handling on every finished page, error pages included.
				view.evaluateJavascript(mJavascript, null);
			}
		}
	}

	@TargetApi(23)
	public static class Api23 extends Api19
	{
		public Api23(@NonNull Context context)
		{
			super(context);
		}

		/**
		 * An error of the page itself replaces it with URL_ERROR_LOADING and shows a toast; a failed
		 * image, script or other part leaves the page. The older callback, which the default
		 * handling would call for the page too, is not called, so this happens once.
		 */
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError rerr)
		{
			if (!request.isForMainFrame())
				return;
			view.loadUrl(URL_ERROR_LOADING);
			Toast.makeText(mContext, mContext.getString(R.string.error_loading_page), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Api16 calls these at the start and end of each page load, before it shows or dismisses its
	 * own progress dialog.
	 */
	public interface OnPageChangeListener
	{
		void onPageStarted();

		void onPageFinished();
	}
}
