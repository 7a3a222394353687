package cz.dorvezo.libsoftphone.data;

/**
 * The answer to a request for a test push.
 */
public enum PushTestScheduleResult
{
	Success,
	NotRegistered,
	Failed
}
