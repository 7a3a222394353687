/*
 * Keeps an ordered list of registered listener objects and fans each engine report out to them.
 * Any object can register. report tests each listener against the report's interface with
 * Class.isInstance and calls it through a lambda, so one object can take several kinds of reports.
 * Every on... method except onCallThroughResult reaches each matching listener;
 * onCallThroughResult asks them in turn only until one claims the call. The class is marked for
 * use on the main thread.
 */
package cz.dorvezo.libsoftphone.support;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cz.dorvezo.ali.PeerAddress;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.PushTestScheduleResult;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.libsoftphone.network.Network;

/**
 * The engine's observer. The app's parts register on it; each report of the engine goes to every
 * registered part that implements the report's interface, in the order they registered.
 */
@MainThread
public class Listeners
{
	public interface OnCallStateChanged
	{
		void onCallStateChanged(@NonNull CallEvent event, @NonNull Call.State state);
	}

	public interface OnNewCall
	{
		void onNewCall(@NonNull CallEvent event);
	}

	public interface OnNewMessage
	{
		void onNewMessage(@NonNull MessageEvent event);
	}

	public interface OnEventsChanged
	{
		void onEventsChanged(@NonNull ChangedEvents changedEvents, @NonNull ChangedStreams changedStreams);
	}

	public interface OnRegistrationStateChanged
	{
		void onRegistrationStateChanged(@Nullable String account, @NonNull RegistrationState state);
	}

	public interface OnVoicemail
	{
		void onVoicemail(@Nullable String account, @Nullable Voicemail.Record mailbox);
	}

	public interface OnPushTestScheduled
	{
		void onPushTestScheduled(@Nullable String opaque, @NonNull PushTestScheduleResult result);
	}

	public interface OnPushTestArrived
	{
		void onPushTestArrived(@Nullable String opaque);
	}

	public interface OnCertificateVerification
	{
		void onCertificateVerificationFailed(@NonNull String host, @NonNull X509Certificate[] chain, @NonNull String certificateName);
	}

	public interface OnContactsChanged
	{
		void onContactsChanged(@NonNull ContactSource contactSource);
	}

	public interface OnNetworkChangeDetected
	{
		void onNetworkChangeDetected(@NonNull Network network);
	}

	public interface OnCallThroughResult
	{
		/**
		 * @return whether the listener dials the call-through number
		 */
		boolean onCallThroughResult(@NonNull CallEvent event, @NonNull PeerAddress to);
	}

	/**
	 * Lets report make one typed call per matching listener; each public on... method passes a
	 * lambda that forwards its own arguments.
	 */
	private interface Report<T>
	{
		void to(T listener);
	}

	/**
	 * A CopyOnWriteArrayList lets a listener register or unregister itself during a report without
	 * a ConcurrentModificationException; the loop in progress keeps going over the list as it was
	 * when the report began.
	 */
	@NonNull private final List<Object> mListeners = new CopyOnWriteArrayList<>();

	public void register(@NonNull Object listener)
	{
		// contains uses equals, so registering the same listener twice is ignored and it gets each
		// report once.
		if (!mListeners.contains(listener))
			mListeners.add(listener);
	}

	public void unregister(@NonNull Object listener)
	{
		// Removing a listener that isn't registered does nothing.
		mListeners.remove(listener);
	}

	/**
	 * @return the ringtone of an incoming call (an android.media.Ringtone, or a stream of a tone
	 *         for RingtonePlayer), or null for none
	 */
	@Nullable
	public Object getRingtone(@NonNull CallEvent event)
	{
		return null;
	}

	/**
	 * A listener that implements several interfaces is picked up by each matching report; for
	 * example, one implementing both OnNewCall and OnNewMessage gets onNewCall and onNewMessage.
	 */
	private <T> void report(@NonNull Class<T> type, @NonNull Report<T> report)
	{
		for (Object listener : mListeners)
			if (type.isInstance(listener))
				report.to(type.cast(listener));
	}

	/**
	 * Listeners run one after another on the caller's thread in registration order, so a slow
	 * listener delays the ones after it and the caller.
	 */
	public void onCallStateChanged(@NonNull CallEvent event, @NonNull Call.State state)
	{
		report(OnCallStateChanged.class, l -> l.onCallStateChanged(event, state));
	}

	public void onNewCall(@NonNull CallEvent event)
	{
		report(OnNewCall.class, l -> l.onNewCall(event));
	}

	public void onNewMessage(@NonNull MessageEvent event)
	{
		report(OnNewMessage.class, l -> l.onNewMessage(event));
	}

	public void onEventsChanged(@NonNull ChangedEvents changedEvents, @NonNull ChangedStreams changedStreams)
	{
		report(OnEventsChanged.class, l -> l.onEventsChanged(changedEvents, changedStreams));
	}

	public void onRegistrationStateChanged(@Nullable String account, @NonNull RegistrationState state)
	{
		report(OnRegistrationStateChanged.class, l -> l.onRegistrationStateChanged(account, state));
	}

	public void onVoicemail(@Nullable String account, @Nullable Voicemail.Record mailbox)
	{
		report(OnVoicemail.class, l -> l.onVoicemail(account, mailbox));
	}

	public void onPushTestScheduled(@Nullable String opaque, @NonNull PushTestScheduleResult result)
	{
		report(OnPushTestScheduled.class, l -> l.onPushTestScheduled(opaque, result));
	}

	public void onPushTestArrived(@Nullable String opaque)
	{
		report(OnPushTestArrived.class, l -> l.onPushTestArrived(opaque));
	}

	public void onCertificateVerificationFailed(@NonNull String host, @NonNull X509Certificate[] chain, @NonNull String certificateName)
	{
		report(OnCertificateVerification.class, l -> l.onCertificateVerificationFailed(host, chain, certificateName));
	}

	public void onContactsChanged(@NonNull ContactSource contactSource)
	{
		report(OnContactsChanged.class, l -> l.onContactsChanged(contactSource));
	}

	public void onNetworkChangeDetected(@NonNull Network network)
	{
		report(OnNetworkChangeDetected.class, l -> l.onNetworkChangeDetected(network));
	}

	/**
	 * @return whether a listener dials the call-through number
	 */
	public boolean onCallThroughResult(@NonNull CallEvent event, @NonNull PeerAddress to)
	{
		// Unlike the other reports, this stops at the first listener that returns true, so later
		// listeners aren't asked; when none claims the call the result is false.
		for (Object listener : mListeners)
			if (listener instanceof OnCallThroughResult && ((OnCallThroughResult) listener).onCallThroughResult(event, to))
				return true;
		return false;
	}
}
