package cz.dorvezo.softphone.camera;

/**
 * The size of the camera's preview frames.
 */
public class PreviewSize
{
	private final int mWidth;
	private final int mHeight;

	public PreviewSize(int width, int height)
	{
		mWidth = width;
		mHeight = height;
	}

	public int getWidth()
	{
		return mWidth;
	}

	public int getHeight()
	{
		return mHeight;
	}
}
