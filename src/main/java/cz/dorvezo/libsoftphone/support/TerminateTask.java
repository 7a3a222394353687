package cz.dorvezo.libsoftphone.support;

import android.support.annotation.MainThread;

import cz.dorvezo.libsoftphone.Instance;

/**
 * Terminates the engine: it ends the calls and unregisters the accounts, then reports
 * {@link #onTerminated()} on the main thread, unless the termination is cancelled first.
 */
@MainThread
public class TerminateTask
{
	public void execute()
	{
		Instance.terminate(this::onTerminated);
	}

	/**
	 * The engine has terminated: its settings are gone until the next start.
	 */
	protected void onTerminated()
	{
		Instance.shutdown();
	}

	public void cancel()
	{
		Instance.cancelTermination();
	}
}
