/*
 * Downloads the URL given at construction and decodes the body as a bitmap or as parsed XML,
 * returning null after logging on any failure. Both public methods build the URL with getUrl and
 * pass it to open, which follows redirects and returns the body stream. Each public method closes
 * that stream once decoding finishes.
 */
package cz.dorvezo.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;

import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ProviderContentDownloader {

	private static final Log LOG = new Log(ProviderContentDownloader.class);
	
	@NonNull private String mUrl;
	@NonNull private final String mUserAgent;
	
	public ProviderContentDownloader(@NonNull String url, @NonNull String userAgent) {
		mUrl = url;
		mUserAgent = userAgent;
	}
	
	/**
	 * Returns an open stream that the caller must close. Returns null for a null URL, an HTTP
	 * status other than 200, too many redirects or any exception.
	 */
	private InputStream open(URL url) {
		if (url == null) return null;
		try {
			HttpURLConnection connection;
			int statusCode;
			// HttpURLConnection follows up to 20 redirects within a protocol itself; those between
			// protocols are followed here, up to as many.
			for(int redirects = 0; redirects < 20; redirects++) {
				connection = (HttpURLConnection)url.openConnection();
				connection.setInstanceFollowRedirects(true);
				connection.setRequestProperty("User-Agent", mUserAgent);
				// Timeouts are in milliseconds, 10 s to read and 15 s to connect; a timeout throws
				// and ends in the catch below.
				connection.setReadTimeout(10000);
				connection.setConnectTimeout(15000);
				connection.connect();
				statusCode = connection.getResponseCode();
				switch (statusCode) {
				case HttpURLConnection.HTTP_OK:
					return connection.getInputStream();
				case HttpURLConnection.HTTP_MOVED_PERM:
				case HttpURLConnection.HTTP_MOVED_TEMP:
				case HttpURLConnection.HTTP_SEE_OTHER:
					String newUrl = connection.getHeaderField("Location");
					connection.disconnect();
					// A redirect without a Location header passes null here, which throws
					// MalformedURLException and returns null through the catch.
					url = new URL(newUrl);
					break;
				default:
					LOG.warning("HTTP %d while downloading URL <%s>", statusCode, url);
					connection.disconnect();
					return null;
				}
			}
			LOG.warning("Too many redirects while downloading URL <%s>", url);
			return null;
		} catch (Exception ex) {
			LOG.warning("Failed to download URL <%s>: %s", url, ex);
			return null;
		}
	}
	
	/**
	 * Returns null for a malformed URL, which makes open return null, so the download yields null.
	 */
	private URL getUrl() {
		try {
			return new URL(mUrl);
		} catch (MalformedURLException ex) {
			LOG.warning("Malformed URL: %s", mUrl);
			return null;
		}
	}
	
	public Bitmap downloadBitmap() {
		try {
			InputStream stream = open(getUrl());
			if (stream == null) return null;
			try {
				// BitmapFactory returns null when the bytes are not a decodable image.
				return BitmapFactory.decodeStream(stream);
			} finally {
				if (stream != null) stream.close();
			}
		} catch (Exception ex) {
			LOG.warning("Failed to download bitmap <%s>: %s", mUrl, ex);
			return null;
		}
	}
	
	public Xml downloadXml() {
		try {
			InputStream stream = open(getUrl());
			if (stream == null) return null;
			try {
				// Any exception from parsing is caught below, logged, and turned into a null
				// result.
				return Xml.parse(stream);
			} finally {
				if (stream != null) stream.close();
			}
		} catch (Exception ex) {
			LOG.warning("Failed to download XML <%s>: %s", mUrl, ex);
			return null;
		}
	}
	
}
