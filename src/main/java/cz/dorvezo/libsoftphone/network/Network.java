package cz.dorvezo.libsoftphone.network;

/**
 * The kind of network the device is connected to.
 */
public enum Network
{
	None,
	Wifi,
	Mobile,
	Other
}
