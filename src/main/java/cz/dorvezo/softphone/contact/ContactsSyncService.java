package cz.dorvezo.softphone.contact;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

/**
 * The sync adapter of the app's account: through it the phone's contacts app shows the account's
 * "call via app" rows. {@link InsertContactsService} writes those rows, so a sync has nothing to
 * fetch.
 */
public class ContactsSyncService extends Service
{
	@Override
	public IBinder onBind(Intent intent)
	{
		return new AbstractThreadedSyncAdapter(this, true)
		{
			@Override
			public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult)
			{
			}
		}.getSyncAdapterBinder();
	}
}
