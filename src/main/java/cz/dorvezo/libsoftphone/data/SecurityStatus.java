package cz.dorvezo.libsoftphone.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * How a call's media is secured.
 */
public class SecurityStatus
{
	public enum KeyExchange
	{
		ZRTP,
		SDES,
		DTLS,
		None
	}

	public enum State
	{
		Unencrypted,
		Encrypted,
		KeyExchange
	}

	@NonNull public final Stream audio;
	@NonNull public final Stream video;

	public SecurityStatus(@NonNull Stream audio, @NonNull Stream video)
	{
		this.audio = audio;
		this.video = video;
	}

	/**
	 * The security of one media stream.
	 */
	public static class Stream
	{
		@NonNull public final KeyExchange keyExchange;
		@NonNull public final State state;
		public final boolean active;
		@Nullable public final Zrtp zrtp;
		@Nullable public final CipherSuite cipherSuite;

		public Stream(@NonNull KeyExchange keyExchange, @NonNull State state, boolean active, @Nullable Zrtp zrtp, @Nullable CipherSuite cipherSuite)
		{
			this.keyExchange = keyExchange;
			this.state = state;
			this.active = active;
			this.zrtp = zrtp;
			this.cipherSuite = cipherSuite;
		}
	}

	public static class CipherSuite
	{
		@NonNull public final String description;

		public CipherSuite(@NonNull String description)
		{
			this.description = description;
		}
	}

	/**
	 * What ZRTP agreed on: the short authentication string to compare, and whether the other side
	 * is a trusted intermediary (MitM) or enrolls this one with a PBX.
	 */
	public static class Zrtp
	{
		public final boolean confirmInfoValid;
		@Nullable public final String confirmInfoSas;
		@Nullable public final String confirmInfoFromMitmSas;
		public final boolean pbxEnrollment;
		public final boolean mitm;
		@Nullable public final Cache cache;

		public Zrtp(boolean confirmInfoValid, @Nullable String confirmInfoSas, @Nullable String confirmInfoFromMitmSas, boolean pbxEnrollment, boolean mitm, @Nullable Cache cache)
		{
			this.confirmInfoValid = confirmInfoValid;
			this.confirmInfoSas = confirmInfoSas;
			this.confirmInfoFromMitmSas = confirmInfoFromMitmSas;
			this.pbxEnrollment = pbxEnrollment;
			this.mitm = mitm;
			this.cache = cache;
		}
	}

	/**
	 * The ZRTP secrets kept from earlier calls with the same party.
	 */
	public static class Cache
	{
		public final int flags;
		public final boolean mismatch;

		public Cache(int flags, boolean mismatch)
		{
			this.flags = flags;
			this.mismatch = mismatch;
		}
	}
}
