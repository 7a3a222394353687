package cz.dorvezo.softphone.contact;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * The authenticator of the app's account, which owns the "call via app" rows of the phone's
 * contacts. The account has no credentials: the app adds it itself, and it can't be signed in to.
 */
public class AccountAuthenticatorService extends Service
{
	private static class Authenticator extends AbstractAccountAuthenticator
	{
		Authenticator(Context context)
		{
			super(context);
		}

		@Override
		public Bundle editProperties(AccountAuthenticatorResponse response, String accountType)
		{
			return null;
		}

		@Override
		public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options)
		{
			return null;
		}

		@Override
		public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
		{
			return null;
		}

		@Override
		public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
		{
			return null;
		}

		@Override
		public String getAuthTokenLabel(String authTokenType)
		{
			return null;
		}

		@Override
		public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
		{
			return null;
		}

		@Override
		public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
		{
			return null;
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new Authenticator(this).getIBinder();
	}
}
