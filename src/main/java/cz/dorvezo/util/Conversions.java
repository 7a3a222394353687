package cz.dorvezo.util;

import android.support.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Conversions
{
	private Conversions()
	{
	}

	/**
	 * Reads the stream to its end as UTF-8 text and closes it.
	 */
	@NonNull
	public static String toString(@NonNull InputStream stream) throws IOException
	{
		try (InputStream in = stream)
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int read; (read = in.read(buffer)) != -1; )
				out.write(buffer, 0, read);
			return out.toString("UTF-8");
		}
	}
}
