package cz.dorvezo.libsoftphone.data;

/**
 * Where a call's sound goes.
 */
public enum AudioRoute
{
	Earpiece,
	Speaker,
	Headset,
	Bluetooth
}
