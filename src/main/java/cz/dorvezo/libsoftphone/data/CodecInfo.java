package cz.dorvezo.libsoftphone.data;

import android.support.annotation.NonNull;

/**
 * A codec the engine offers: its RTP payload type and its short name.
 */
public class CodecInfo
{
	@NonNull public final String payloadNumber;
	@NonNull public final String displayNameShort;

	public CodecInfo(@NonNull String payloadNumber, @NonNull String displayNameShort)
	{
		this.payloadNumber = payloadNumber;
		this.displayNameShort = displayNameShort;
	}
}
