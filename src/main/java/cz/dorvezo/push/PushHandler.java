package cz.dorvezo.push;

/**
 * Registers the device for push notifications with a push service.
 */
public abstract class PushHandler
{
	/**
	 * Registers the device, or renews its registration.
	 */
	public abstract void register();

	public abstract boolean isRegistered();
}
