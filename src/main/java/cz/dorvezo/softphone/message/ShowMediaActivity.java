/*
 * Shows the file named by the intent's data as an image, a video or a PDF, picked by the
 * EXTRA_MEDIA_TYPE extra. In review mode, send and retake buttons are shown, and each one finishes
 * with a result for the caller.
 */
package cz.dorvezo.softphone.message;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.camera.CameraActivity;
import cz.dorvezo.softphone.util.PdfControlHandler;
import cz.dorvezo.softphone.widget.WebView;

/**
 * Shows a picture, a video or a PDF document, the file of its intent's data. In review mode (a
 * capture to send) it offers sending it or taking another.
 */
public class ShowMediaActivity extends Activity
{
	private static final Log LOG = new Log(ShowMediaActivity.class);

	public static final String EXTRA_VIEW_MODE = "extra_view_mode";
	public static final String EXTRA_MEDIA_TYPE = "media_type";
	public static final String EXTRA_TITLE = "extra_title";
	/** the view mode of a capture to review */
	public static final int VIEW_MODE_REVIEW = 1;
	public static final int MEDIA_TYPE_VIDEO = 1;
	public static final int MEDIA_TYPE_IMAGE = 2;
	/** the result's extra: the user wants another capture */
	public static final String EXTRA_RETAKE = "retake";

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_media);
		Uri media = getIntent().getData();
		((TextView) findViewById(R.id.media_title)).setText(getIntent().getStringExtra(EXTRA_TITLE));
		// A missing or unknown type falls through to the PDF branch.
		int type = getIntent().getIntExtra(EXTRA_MEDIA_TYPE, 0);
		if (type == MEDIA_TYPE_IMAGE)
		{
			ImageView image = findViewById(R.id.image_view);
			image.setVisibility(View.VISIBLE);
			// Decoded whole on the main thread, straight from the file path.
			image.setImageBitmap(BitmapFactory.decodeFile(media.getPath()));
		}
		else if (type == MEDIA_TYPE_VIDEO)
		{
			VideoView video = findViewById(R.id.video_view);
			video.setVisibility(View.VISIBLE);
			// The video starts playing as soon as the screen opens.
			video.setVideoURI(media);
			video.start();
		}
		else
			showPdf(new File(media.getPath()));
		// Any mode other than VIEW_MODE_REVIEW hides the send and retake buttons.
		boolean review = getIntent().getIntExtra(EXTRA_VIEW_MODE, 0) == VIEW_MODE_REVIEW;
		findViewById(R.id.review_buttons).setVisibility(review ? View.VISIBLE : View.GONE);
		findViewById(R.id.send_btn).setOnClickListener(v -> {
			// the camera hands this answer on as its own
			setResult(RESULT_OK, CameraActivity.createResultIntent(media.getPath(), type == MEDIA_TYPE_VIDEO));
			finish();
		});
		findViewById(R.id.retake_btn).setOnClickListener(v -> {
			// Retake cancels, and the extra tells the caller to capture again rather than give up.
			setResult(RESULT_CANCELED, new Intent().putExtra(EXTRA_RETAKE, true));
			finish();
		});
	}

	private void showPdf(File pdf)
	{
		WebView web = findViewById(R.id.pdf_view);
		View controls = findViewById(R.id.pdf_controls);
		controls.setVisibility(View.VISIBLE);
		// The page controls are wired to the view before the document is loaded.
		new PdfControlHandler().initializePdfViewControls(controls, web);
		try
		{
			web.loadPdf(pdf);
		}
		catch (IOException | RuntimeException e)
		{
			LOG.warning("Can't show %s: %s", pdf, e);
			AndroidUtil.toast(true, R.string.file_corrupted_not_supported);
			finish();
		}
	}
}
