package cz.dorvezo.libsoftphone.contacts;

/**
 * Where contacts come from.
 */
public enum ContactSource
{
	ADDRESS_BOOK,
	SMART
}
