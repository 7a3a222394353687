/*
 * Exercises web sign-in from a scanned QR code under Robolectric. A loopback HTTP server answers
 * 200 for /signin and 410 for any other path. The sign-in screen's scan button starts
 * QRCodeActivity, which is fed NV21 camera frames drawn here. The test then waits for the
 * resulting toast or dialog, while a broadcast receiver collects the boolean the scanner is sent
 * about whether its code was taken. The three scans run in order: a good link, an expired link,
 * then text that is not a link.
 */
package cz.dorvezo.forms.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import cz.dorvezo.cloudsoftphone.R;
import cz.dorvezo.cloudsoftphone.qrcode.QRCodeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebAuthenticationActivityTest
{
	/**
	 * Polls up to 200 times with 20 ms sleeps, about four seconds, and idles the main looper each
	 * round so results posted from a background thread reach the UI. The final assert fails the
	 * test if the condition never became true.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * @return a camera frame (NV21) that shows the text as a QR code, or a blank one
	 */
	private static byte[] frame(Camera camera, String text) throws Exception
	{
		Camera.Size size = camera.getParameters().getPreviewSize();
		// NV21 stores a full-size luma plane followed by interleaved chroma at a quarter of the
		// size, so the buffer is width*height*3/2 bytes; a 640x480 preview gives 307200 + 153600 =
		// 460800.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// Luma 255 makes every pixel white, so only the modules drawn below are dark.
		Arrays.fill(frame, (byte) 255);
		// Chroma 128 is neutral, so the chroma plane after the luma plane adds no colour.
		Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
		if (text == null)
			return frame;
		// Keeps a 10-pixel light margin on every side of the shorter edge; a 480-pixel-high
		// preview gives a 460-pixel square placed at offset 10.
		int side = Math.min(size.width, size.height) - 20;
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
		for (int y = 0; y < side; y++)
			for (int x = 0; x < side; x++)
				if (code.get(x, y))
					frame[(y + 10) * size.width + x + 10] = 0;
		return frame;
	}

	/**
	 * Opens the sign-in screen, clicks its scan image, and starts the scanner with the intent that
	 * click started for a result. A blank frame must leave the scanner open and the coded frame
	 * must finish it. The controller is returned so the caller can tear the sign-in screen down
	 * before the next scan.
	 */
	private static ActivityController<WebAuthenticationActivity> scan(String url) throws Exception
	{
		ActivityController<WebAuthenticationActivity> controller = Robolectric.buildActivity(WebAuthenticationActivity.class).setup();
		WebAuthenticationActivity signIn = controller.get();
		signIn.findViewById(R.id.scan_image).performClick();
		Intent scan = shadowOf(signIn).getNextStartedActivityForResult().intent;
		QRCodeActivity scanner = Robolectric.buildActivity(QRCodeActivity.class, scan).setup().get();
		Camera camera = Camera.open();
		scanner.onPreviewFrame(frame(camera, null), camera);
		assertFalse(scanner.isFinishing());
		scanner.onPreviewFrame(frame(camera, url), camera);
		assertTrue(scanner.isFinishing());
		return controller;
	}

	@Test
	public void scannedLinkSignsInAndARefusalIsShown() throws Exception
	{
		// The camera permission is granted before any scanner starts and opens its camera.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
		// Port 0 lets the system choose a free port on the loopback address; the real port is read
		// back when the site URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 5);
		server.createContext("/", exchange -> {
			// A length of -1 sends the status with no body, so only the status code tells a good
			// link from an expired one.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/signin") ? 200 : 410, -1);
			exchange.close();
		});
		server.start();
		// the scanner hears whether its code was taken
		java.util.List<Boolean> replies = new java.util.ArrayList<>();
		RuntimeEnvironment.getApplication().registerReceiver(new android.content.BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				replies.add(intent.getBooleanExtra("qrcode", false));
			}
		}, new android.content.IntentFilter("qrcode"));
		String site = "http://127.0.0.1:" + server.getAddress().getPort();
		try
		{
			ActivityController<WebAuthenticationActivity> signIn = scan(site + "/signin");
			waitFor(() -> "Signed in on the web".equals(ShadowToast.getTextOfLatestToast()));
			// Exactly one reply, true, must have arrived for the accepted link.
			assertEquals(java.util.Collections.singletonList(true), replies);
			// The finished screen is destroyed so the next scan starts from a freshly built one.
			signIn.pause().stop().destroy();

			ActivityController<WebAuthenticationActivity> expired = scan(site + "/expired");
			// The 410 is not shown as a toast; the test waits until an AlertDialog is showing and
			// then checks that its message carries the status line.
			waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
			assertEquals("The web sign-in failed: 410 Gone", ((android.widget.TextView) ShadowDialog.getLatestDialog()
					.findViewById(android.R.id.message)).getText().toString());
			expired.pause().stop().destroy();

			// Text that is not a link gives the invalid-code toast, and the last reply heard must
			// be false.
			scan("MEETING ROOM 4B / projector");
			waitFor(() -> RuntimeEnvironment.getApplication().getString(R.string.invalid_qr_code).equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(replies.get(replies.size() - 1));
		}
		finally
		{
			// stop(0) closes at once, and it sits in finally so a failed assertion does not leave
			// the server running.
			server.stop(0);
		}
	}
}
