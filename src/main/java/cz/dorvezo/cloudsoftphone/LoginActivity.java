/*
 * Takes a cloud id from the login field, fetches the provisioning XML for it from the engine,
 * saves it through the application and relaunches InitialActivity in a fresh task. The initial
 * screen, when present, may replace the title and the field's hint.
 */
package cz.dorvezo.cloudsoftphone;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Activity;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.libsoftphone.Instance;

/**
 * Login of an unprovisioned app: the user gives the provider's cloud id, the app gets its
 * provisioning from the cloud, writes the provisioning file and goes back to the launcher.
 */
public class LoginActivity extends Activity
{
	private static final Log LOG = new Log(LoginActivity.class);

	private EditText mCloudId;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		InitialScreen screen = CloudphoneApplication.instance().getInitialScreen();
		mCloudId = findViewById(R.id.cloud_id);
		if (screen != null && screen.title != null)
			((TextView) findViewById(R.id.login_title)).setText(screen.title);
		if (screen != null && screen.hint != null)
			mCloudId.setHint(screen.hint);
		// The id is trimmed before login, so input made only of spaces counts as empty and gets
		// the field error.
		findViewById(R.id.login).setOnClickListener(v -> login(mCloudId.getText().toString().trim()));
	}

	private void login(String cloudId)
	{
		if (TextUtils.isEmpty(cloudId))
		{
			mCloudId.setError(getString(R.string.login_cloud_id_missing));
			return;
		}
		// A null result and a failed save below both show the same long toast naming the id, and
		// the screen stays open.
		Xml provisioning = Instance.Cloud.getProvisioning(cloudId);
		if (provisioning == null)
		{
			AndroidUtil.toast(true, R.string.login_failed, cloudId);
			return;
		}
		if (!CloudphoneApplication.instance().saveProvisioning(provisioning))
		{
			AndroidUtil.toast(true, R.string.login_failed, cloudId);
			return;
		}
		LOG.info("Provisioned for cloud id %s", cloudId);
		Intent intent = new Intent(this, InitialActivity.class);
		// CLEAR_TASK together with NEW_TASK removes this task, so the launcher starts alone. The
		// data of the intent that opened this screen is carried over to it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(getIntent().getData());
		startActivity(intent);
		finish();
	}
}
