package cz.dorvezo.libsoftphone.data;

/**
 * A camera of the device.
 */
public final class CameraInfo
{
	private CameraInfo()
	{
	}

	public enum Position
	{
		Front,
		Back
	}
}
