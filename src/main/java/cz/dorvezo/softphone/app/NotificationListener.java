package cz.dorvezo.softphone.app;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.Event;

/**
 * Shows the system notification of an event: a call in the given state, or a message.
 */
public interface NotificationListener
{
	void doNotification(@NonNull Event event, @Nullable Call.State callState);
}
