/*
 * Extends Event with a message body fixed at construction, a send result that changes later and an
 * ordered list of attachments. The event's id, stream, account, time, remote users and direction
 * go straight to Event's constructor.
 */
package cz.dorvezo.libsoftphone.event;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * A text message.
 */
public class MessageEvent extends Event
{
	@NonNull private final String mBody;
	/**
	 * Attachments keep the order addAttachment added them in, which is the index getAttachmentAt
	 * uses; duplicates are not filtered out.
	 */
	@NonNull private final List<EventAttachment> mAttachments = new ArrayList<>();
	/**
	 * Stays 0 (pending) until setResult is called.
	 */
	private int mResult;

	public MessageEvent(long eventId, @NonNull EventStream stream, @Nullable String accountId, @NonNull Timestamp timestamp,
			@NonNull List<RemoteUser> remoteUsers, int direction, @NonNull String body)
	{
		super(eventId, stream, accountId, timestamp, remoteUsers, direction);
		mBody = body;
	}

	@NonNull
	public String getBody()
	{
		return mBody;
	}

	/**
	 * @return how sending went: 0 while pending, 1 sent, 4 failed
	 */
	public int getResult()
	{
		return mResult;
	}

	public void setResult(int result)
	{
		mResult = result;
	}

	public int getAttachmentCount()
	{
		return mAttachments.size();
	}

	@NonNull
	public EventAttachment getAttachmentAt(int index)
	{
		return mAttachments.get(index);
	}

	public void addAttachment(@NonNull EventAttachment attachment)
	{
		mAttachments.add(attachment);
	}
}
