/*
 * Home-screen tab that hosts a WebView loading the tab URL, with BrowserClient handling navigation
 * and errors and a WebChromeClient handling pop-up windows and file upload. The fragment is the
 * client's SSL error handler, showing a trust-or-abort dialog, and its page-change listener,
 * swapping the WebView and a progress view. The last base URL loaded is stored in
 * SharedPreferences, so onResume reloads only when the tab URL has changed. Downloads are enabled
 * only once storage write permission is granted and are handed to DownloadManager. A file upload
 * runs through the static mFileUriCallback: a chooser fills it, and onActivityResult completes and
 * clears it.
 */
package cz.dorvezo.softphone.broswer;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.app.HomeFragment;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.util.ViewUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BrowserFragment extends HomeFragment implements Listeners.OnNetworkChangeDetected,
		BrowserClient.SSLErrorHandler, BrowserClient.OnPageChangeListener
{
	/**
	 * SharedPreferences file and key under which loadBaseURL stores the last base URL.
	 */
	protected static final String PREFERENCES_NAME = "BrowserActivity";
	protected static final String LAST_BASE_URL = "LAST_BASE_URL";
	private static final Log LOG = new Log(BrowserFragment.class);
	/**
	 * Request code used by both chooser paths and checked in onActivityResult.
	 */
	public static final int INPUT_FILE_REQUEST_CODE = 1;
	/**
	 * Static, so it holds a single pending upload; ChromeClient21 wraps the array-based callback
	 * in it, and it is nulled once a value is delivered.
	 */
	public static ValueCallback<Uri> mFileUriCallback;
	public static final int REQUEST_SELECT_FILE = 100;
	/**
	 * When non-empty it overrides Utils.getTabUrl().
	 */
	private String mUrl;
	/**
	 * Time of the last ACTION_DOWN, used to tell a long press from a tap.
	 */
	private long mTimeTouched = 0;
	protected WebView mWebView;
	boolean mNoInternetConnection = false;
	private BrowserClient.Api16 mBrowserClient;
	private ChromeClient16 mChromeClient;
	private AlertDialog mDialog;
	private View mProgressView;
	/**
	 * File URI of the camera output, used in onActivityResult only when the result intent is null.
	 */
	private Uri mCameraPhotoPath;

	public void setUrl(String url)
	{
		mUrl = url;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View retval = inflater.inflate(R.layout.fragment_browser, container, false);
		mWebView = retval.findViewById(R.id.webView);
		mProgressView = retval.findViewById(R.id.progress_view);

		mBrowserClient = BrowserClient.create(getContext());
		// Both handlers are set before the client is attached, so the first page load already
		// reports to this fragment.
		mBrowserClient.setSslErrorHandler(this);
		mBrowserClient.setOnPageChangeListener(this);
		mWebView.setWebViewClient(mBrowserClient);
		mWebView.getSettings().setSupportMultipleWindows(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// Lollipop and later need ChromeClient21 for the onShowFileChooser callback.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			mChromeClient = new ChromeClient21();
		} else {
			mChromeClient = new ChromeClient16();
		}
		mWebView.setWebChromeClient(mChromeClient);
		loadBaseURL();
		// A press held at least the tap timeout while flagged offline reloads the base URL.
		// Returning false lets the WebView still handle every touch.
		mWebView.setOnTouchListener((v, event) -> {
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					mTimeTouched = System.currentTimeMillis();
					break;
				case MotionEvent.ACTION_UP:
					long diff = System.currentTimeMillis() - mTimeTouched;
					if (diff >= ViewConfiguration.getTapTimeout() && mNoInternetConnection)
					{
						loadBaseURL();
					}
					break;
			}
			return false;
		});
		// Until the permission is granted the WebView has no download listener, so download links
		// do nothing.
		Permission.fromStrings(Manifest.permission.WRITE_EXTERNAL_STORAGE)
				.request((forPermission, forStatus) -> {
					if (forStatus == Permission.Status.Granted)
					{
						mWebView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
							Uri uri = Uri.parse(url);
							try
							{
								DownloadManager.Request request = new DownloadManager.Request(uri);
								String filename = "";
								// Example: "attachment; filename=report.pdf" splits into
								// "attachment" and " filename=report.pdf"; after trimming, the
								// part after "=" gives "report.pdf".
								for (String chunk : contentDisposition.split(";"))
								{
									if (chunk.trim().startsWith("filename="))
									{
										filename = chunk.trim().split("=")[1];
										break;
									}
								}
								// Path parts are stripped; if nothing is left, the last URL path
								// segment is tried instead.
								filename = baseName(filename);
								if (TextUtils.isEmpty(filename))
								{
									filename = baseName(uri.getLastPathSegment());
								}
								request.allowScanningByMediaScanner();
								request.setNotificationVisibility(1);
								request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
								DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
								dm.enqueue(request);
								Toast.makeText(getContext(), getString(R.string.downloading_file, filename), Toast.LENGTH_LONG)
										.show();
							}
							catch (IllegalArgumentException e)
							{
								Toast.makeText(getContext(), getString(R.string.error_downloading_file), Toast.LENGTH_LONG)
										.show();
								LOG.error("Cannot download “%s”: %s", uri, e);
							}
						});
					}
				});
		return retval;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Returned data wins, and the camera path is used only when the result carries no intent.
		// A cancelled chooser delivers null, which still completes the page's pending request; the
		// callback is always cleared.
		if (requestCode == INPUT_FILE_REQUEST_CODE && mFileUriCallback != null)
		{
			Uri uri = null;
			if (resultCode == Activity.RESULT_OK)
			{
				if (intent != null)
				{
					String dataString = intent.getDataString();
					if (dataString != null)
					{
						uri = Uri.parse(dataString);
					}
				}
				else if (mCameraPhotoPath != null)
				{
					uri = mCameraPhotoPath;
				}
			}
			mFileUriCallback.onReceiveValue(uri);
			mFileUriCallback = null;
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	@Nullable
	private static String baseName(@Nullable String name)
	{
		if (name == null)
		{
			return null;
		}
		String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		return ".".equals(base) || "..".equals(base) ? "" : base;
	}

	protected static String getLastBaseUrl()
	{
		SharedPreferences sp = AndroidUtil.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// Null when no URL has been stored yet.
		return sp.getString(LAST_BASE_URL, null);
	}

	protected static void setLastBaseUrl(String url)
	{
		SharedPreferences sp = AndroidUtil.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		sp.edit().putString(LAST_BASE_URL, url).apply();
	}

	private String getTabUrl()
	{
		return TextUtils.isEmpty(mUrl) ? Utils.getTabUrl() : mUrl;
	}

	protected void loadBaseURL()
	{
		String baseURL = getTabUrl();
		// Stored even when empty, so onResume's comparison still matches; an empty URL loads
		// nothing.
		setLastBaseUrl(baseURL);
		if (!TextUtils.isEmpty(baseURL))
		{
			mWebView.loadUrl(baseURL);
		}
	}

	@Override
	public boolean onBackPressed()
	{
		// Back closes an open child window first, then steps back in history, and only then falls
		// through to the fragment's default.
		if (mChromeClient.isChildShown())
		{
			mChromeClient.closeChild();
			return true;
		}
		if (mWebView.canGoBack())
		{
			mWebView.goBack();
			return true;
		}

		return super.onBackPressed();
	}

	protected void onMenuHome()
	{
		loadBaseURL();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.browser_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.menu_browser_home)
		{
			onMenuHome();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected int getSoftInputMode()
	{
		return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
	}

	@Override
	public void onNetworkChangeDetected(@NonNull Network network)
	{
		// Reloads only when the offline error page is showing, so an ordinary page is not
		// disturbed by a network change.
		if (mWebView != null && BrowserClient.URL_ERROR_LOCAL.equals(mWebView.getUrl()))
		{
			loadBaseURL();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Example: if the tab URL setting changed while paused, it no longer equals the stored URL
		// and the new one loads.
		if (!TextUtils.equals(getTabUrl(), getLastBaseUrl()))
		{
			loadBaseURL();
		}
	}

	@Override
	public boolean onSslErrorReceived(@NonNull SslErrorHandler handler, @NonNull SslError error)
	{
		// When the fragment is not added or its tab is not selected, false is returned and the
		// client falls back to cancelling the load.
		if (isAdded() && isSelected())
		{
			// Replaces any dialog still open from an earlier error, whose page load is cancelled.
			if (mDialog != null && mDialog.isShowing())
			{
				mDialog.cancel();
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setNegativeButton(R.string.certificate_invalid_abort, (dialog, which) -> {
				dialog.dismiss();
				handler.cancel();
			});
			builder.setPositiveButton(R.string.certificate_invalid_trust, (dialog, which) -> {
				dialog.dismiss();
				handler.proceed();
			});
			// Back or a tap outside cancels too.
			builder.setOnCancelListener(dialog -> handler.cancel());
			builder.setTitle(R.string.certificate_invalid_title);
			builder.setMessage(AndroidUtil.getString(R.string.certificate_invalid, error.getUrl()));
			mDialog = builder.create();
			ViewUtil.setDialogShowListener(mDialog);
			mDialog.show();
			return true;
		}
		return false;
	}

	@Override
	public void onPageStarted()
	{
		updateViewVisibility(false);
	}

	@Override
	public void onPageFinished()
	{
		updateViewVisibility(true);
	}

	/**
	 * false shows the progress view and hides the WebView; true does the reverse.
	 */
	private void updateViewVisibility(boolean isResultPage)
	{
		mWebView.setVisibility(isResultPage ? View.VISIBLE : View.GONE);
		mProgressView.setVisibility(isResultPage ? View.GONE : View.VISIBLE);
	}

	/**
	 * Holds at most one child window; each onCreateWindow replaces newWebView and mChildView.
	 */
	private class ChromeClient16 extends WebChromeClient
	{
		WebView newWebView;
		Dialog mChildView;
		boolean childShown = false;

		/**
		 * Public as the host's framework declares it; the SDK hides it. Without an accept type, images
		 * are requested.
		 */
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)
		{
			mFileUriCallback = uploadMsg;

			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);

			String title = "File Browser";
			intent.setType( acceptType == null ? "image/*" : acceptType);
			// The chosen file comes back in onActivityResult under INPUT_FILE_REQUEST_CODE.
			startActivityForResult(Intent.createChooser(intent, title), INPUT_FILE_REQUEST_CODE);
		}

		@Override
		public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg)
		{
			WebView.HitTestResult result = view.getHitTestResult();
			String data = result.getExtra();
			Context context = view.getContext();
			// A tapped link opens in an external app and no window is created; other requests get
			// a new WebView in a Dialog.
			if (result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE)
			{
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
				context.startActivity(browserIntent);
				return false;
			}
			newWebView = new WebView(context);
			newWebView.getSettings().setJavaScriptEnabled(true);
			newWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			newWebView.getSettings().setSupportMultipleWindows(true);
			// The child's client has no SSL handler or page listener set, so its SSL errors get
			// the base class's cancelling default.
			BrowserClient.Api16 browserClient = BrowserClient.create(context);
			newWebView.setWebViewClient(browserClient);
			mChildView = new Dialog(context)
			{

				@Override
				public void onBackPressed()
				{
					// Back first steps through the child's history; only with none left does it
					// close the dialog and clear childShown.
					if (newWebView.canGoBack())
					{
						newWebView.goBack();
					}
					else
					{
						childShown = false;
						super.onBackPressed();
					}
				}
			};
			mChildView.setContentView(newWebView);
			mChildView.show();
			// WebView expects the new view in the message's transport and the message to be sent
			// before the child loads the page.
			WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
			transport.setWebView(newWebView);
			resultMsg.sendToTarget();
			childShown = true;
			return true;
		}

		/**
		 * Callers check isChildShown() first, since newWebView and mChildView exist only after
		 * onCreateWindow.
		 */
		public void closeChild()
		{
			childShown = false;
			newWebView.setVisibility(View.GONE);
			mChildView.dismiss();
		}

		public boolean isChildShown()
		{
			return childShown;
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private class ChromeClient21 extends ChromeClient16
	{
		@Override
		public boolean onShowFileChooser(
				WebView webView, ValueCallback<Uri[]> filePathCallback,
				WebChromeClient.FileChooserParams fileChooserParams)
		{
			// A request still pending from an earlier chooser is completed with null so that page
			// is not left waiting.
			if (mFileUriCallback != null)
			{
				mFileUriCallback.onReceiveValue(null);
				mFileUriCallback = null;
			}
			// Adapts the single-URI callback that onActivityResult uses to the array form this
			// callback expects.
			mFileUriCallback = uri -> {
				if (uri == null)
				{
					filePathCallback.onReceiveValue(null);
				}
				else
				{
					filePathCallback.onReceiveValue(new Uri[]{uri});
				}
			};
			// Intent for camera
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			Intent contentSelectionIntent = null;
			// A null result means no camera app, and the else branch offers content selection
			// only.
			if (takePictureIntent.resolveActivity(getContext().getPackageManager()) != null)
			{
				// Create file where the photo should go
				File photoFile = null;
				try
				{
					photoFile = createImageFile();
					takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
				}
				catch (IOException ex)
				{
					Toast.makeText(getContext(), "Exception creating file", Toast.LENGTH_SHORT).show();
				}
				// Continue only if the File was successfully created
				if (photoFile != null)
				{
					// If the file could not be created, the camera intent is dropped and the
					// chooser shows content selection alone.
					mCameraPhotoPath = Uri.fromFile(photoFile);
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraPhotoPath);
				}
				else
				{
					takePictureIntent = null;
				}
				// Intent for file
				contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
				contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
				contentSelectionIntent.setType("image/*");
				// Make chooser with intents
				Intent[] intentArray;
				if (takePictureIntent != null)
				{
					intentArray = new Intent[]{takePictureIntent};
				}
				else
				{
					intentArray = new Intent[]{};
				}
				Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
				// Content selection is the chooser's main intent; the camera intent, when present,
				// is added as an extra initial choice.
				chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
				chooserIntent.putExtra(Intent.EXTRA_TITLE, "File Browser");
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
				startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
			}
			else
			{
				// Without a camera app only content selection is offered.
				openFileChooser(mFileUriCallback, "image/*", null);
			}
			return true;
		}

		private File createImageFile() throws IOException
		{
			// createTempFile adds generated characters after the "JPEG_<timestamp>_" prefix and
			// the ".jpg" suffix, placing the file in the public Pictures directory.
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
			String imageFileName = "JPEG_" + timeStamp + "_";
			File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			return File.createTempFile(imageFileName, ".jpg", storageDir);
		}
	}
}
