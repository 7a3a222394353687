package com.google.android.gms.tasks;

/**
 * STAND-IN for Google Play services tasks: the result of a call into the services, here always
 * done when it is returned.
 */
public class Task<T>
{
	private final T mResult;

	public Task(T result)
	{
		mResult = result;
	}

	public T getResult()
	{
		return mResult;
	}

	public Task<T> addOnCompleteListener(OnCompleteListener<T> listener)
	{
		listener.onComplete(this);
		return this;
	}
}
