/*
 * Besides ordinary web content, shows a PDF file one page at a time. loadPdf opens a PdfRenderer
 * and shows page 0, and moveBack and moveNext step within the page bounds. showPage draws each
 * page to a bitmap, encodes it as PNG and loads it as an inline data-URI image. The renderer and
 * the current index are shared state, and destroy closes the renderer.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * A web view that also shows a PDF document, a page at a time, which it moves back and forth in.
 */
public class WebView extends android.webkit.WebView
{
	public interface OnPdfPageChangeListener
	{
		void onPdfPageChanged(int page, int count);
	}

	@Nullable private PdfRenderer mPdf;
	/**
	 * Zero-based index of the page shown; the listener receives it plus one.
	 */
	private int mPage;
	@Nullable private OnPdfPageChangeListener mOnPdfPageChangeListener;

	public WebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setOnPdfPageChangeListener(@Nullable OnPdfPageChangeListener listener)
	{
		mOnPdfPageChangeListener = listener;
	}

	/**
	 * Shows the document's first page.
	 */
	public void loadPdf(@NonNull File pdf) throws IOException
	{
		mPdf = new PdfRenderer(ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY));
		showPage(0);
	}

	public void moveBack()
	{
		if (mPdf != null && mPage > 0)
			showPage(mPage - 1);
	}

	public void moveNext()
	{
		// Stays on the last page: with 5 pages, mPage 4 fails the test 4 < 4.
		if (mPdf != null && mPage < mPdf.getPageCount() - 1)
			showPage(mPage + 1);
	}

	private void showPage(int index)
	{
		mPage = index;
		PdfRenderer.Page page = mPdf.openPage(index);
		// Math.max guards against a zero page dimension, which Bitmap.createBitmap would reject.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, page.getWidth()), Math.max(1, page.getHeight()), Bitmap.Config.ARGB_8888);
		// The white fill means pages without a background of their own show white rather than
		// transparent pixels.
		bitmap.eraseColor(Color.WHITE);
		page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
		// PdfRenderer allows only one open page at a time, so the page must be closed before the
		// next showPage can open another.
		page.close();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		// width:100% scales the image to the view's width, and NO_WRAP keeps line breaks out of
		// the data URI.
		loadData("<html><body style=\"margin:0\"><img style=\"width:100%\" src=\"data:image/png;base64,"
				+ Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP) + "\"></body></html>", "text/html", "UTF-8");
		if (mOnPdfPageChangeListener != null)
			mOnPdfPageChangeListener.onPdfPageChanged(index + 1, mPdf.getPageCount());
	}

	@Override
	public void destroy()
	{
		if (mPdf != null)
			mPdf.close();
		// Clearing mPdf makes later moveBack and moveNext calls do nothing.
		mPdf = null;
		super.destroy();
	}
}
