package cz.dorvezo.push;

/**
 * The handler used while push notifications are off: nothing registers.
 */
public class DummyPushHandler extends PushHandler
{
	@Override
	public void register()
	{
	}

	@Override
	public boolean isRegistered()
	{
		return false;
	}
}
