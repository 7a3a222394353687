package cz.dorvezo.libsoftphone.internal.video;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.Choreographer;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;

/**
 * @brief The thread that runs the native video renderer.
 */
public final class VideoRendererThread extends Thread implements Choreographer.FrameCallback {
	private static final Log LOG = new Log(VideoRendererThread.class);

	private static Handler sHandler;

	private Choreographer mChoreographer;
	private boolean mScheduled = false;

	public VideoRendererThread() {
		super(LOG.tag);

		// Starting is deferred through AndroidUtil.handler, so the thread runs only after this
		// constructor has returned.
		AndroidUtil.handler.post(this::start);
	}

	/**
	 * @brief Entry point.
	 * 
	 * The initialize and deinitialize methods surround message loop.
	 */
	@Override
	public void run() {
		// Only one renderer thread may own the static handler at a time. run() clears sHandler
		// when the loop ends.
		if (sHandler != null) {
			throw new IllegalStateException("Can't have multiple video renderer threads");
		}

		Looper.prepare();

		sHandler = new Handler();
		// Choreographer.getInstance() is per thread and needs this thread's Looper, so it must
		// follow Looper.prepare().
		mChoreographer = Choreographer.getInstance();

		initialize();

		Looper.loop();

		deinitialize();

		sHandler = null;
	}

	public static void post(@NonNull Runnable runnable)  {
		// Throws if called before run() has created the handler or after the loop has ended.
		sHandler.post(runnable);
	}

	public static void rendezvous(@NonNull Runnable runnable) {
		AndroidUtil.rendezvous(sHandler, runnable);
	}

	/**
	 * @brief Create an initialization context for asynchronous actions.
	 */
	public void initialize() {
		Instance.Video.onRendererStarted(this);
	}

	/**
	 * @brief Release the context.
	 */
	public void deinitialize() {
		Instance.Video.onRendererStarted(null);
	}

	/**
	 * @brief Schedule the next frame to be rendered
	 */
	public synchronized void schedule() {
		if (mScheduled) {
			return;
		}

		// mScheduled stays true until doFrame stops, so repeated calls post only one frame
		// callback.
		sHandler.post(() -> mChoreographer.postFrameCallback(this));
		mScheduled = true;
	}

	/**
	 * @brief Stop the message loop.
	 */
	public synchronized void quit() {
		try {
			sHandler.post(() -> {
				synchronized (this) {
					try {
						Looper looper = Looper.myLooper();

						if (Build.VERSION.SDK_INT >= 18) {
							looper.quitSafely();
						} else {
							looper.quit();
						}
					} finally {
						notify();
					}
				}
			});

			// Blocks until the posted quit has run on the renderer thread. wait() releases this
			// monitor so the posted code can enter it and notify.
			wait();
		} catch (InterruptedException ignored) {}
	}

	@Override
	public synchronized void doFrame(long frameTimeNanos) {
		try {
			// Re-posts itself while render() asks for more frames. Clearing mScheduled lets
			// schedule() start again.
			if (render()) {
				mChoreographer.postFrameCallback(this);
			} else {
				mScheduled = false;
			}
		} catch (Exception e) {
			LOG.error("Exception: %s", e);
			mScheduled = false;
		}
	}

	/**
	 * @brief Render a frame in the native implementation.
	 * 
	 * @return True if more frames need to happen, False otherwise.
	 */
	public boolean render() {
		return Instance.Video.render();
	}
}
