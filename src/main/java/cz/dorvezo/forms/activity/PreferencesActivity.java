package cz.dorvezo.forms.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.NestedScrollView;
import android.view.View;
import android.widget.LinearLayout;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.forms.Item;
import cz.dorvezo.forms.condition.Condition;
import cz.dorvezo.forms.storage.Storage;
import cz.dorvezo.forms.widget.FileWidget;

import org.json.JSONArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * A form of settings: the items of the asset forms/FORM_NAME.json, a list of item definitions,
 * under the title LABEL. Its values are those of the account ACCOUNT when the extra is given (""
 * for a new account), else the app's settings; they are kept when the screen is left.
 */
public class PreferencesActivity extends Activity
{
	public static final String FORM_NAME = "FORM_NAME";
	public static final String LABEL = "LABEL";
	public static final String ACCOUNT = "ACCOUNT";

	private static final Log LOG = new Log(PreferencesActivity.class);

	@NonNull private final List<Item> mItems = new ArrayList<>();
	private Storage mStorage;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String form = getIntent().getStringExtra(FORM_NAME);
		if (getIntent().getStringExtra(LABEL) != null)
			setTitle(getIntent().getStringExtra(LABEL));
		mStorage = getIntent().hasExtra(ACCOUNT) ? new Storage.Account(getIntent().getStringExtra(ACCOUNT)) : new Storage.Settings();
		try (InputStream in = getAssets().open("forms/" + form + ".json"))
		{
			Json.Array items = Json.of(new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next())).asArray();
			for (Json definition : items)
			{
				Item item = definition.asDict() == null ? null : Item.inflate(definition.asDict());
				if (item != null)
					mItems.add(item);
			}
		}
		catch (Exception e)
		{
			LOG.error("Form %s not read: %s", form, e);
		}
		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		for (Item item : mItems)
		{
			item.load(mStorage);
			View view = item.getView(this);
			if (view != null)
				content.addView(view);
		}
		// each condition guards its item and listens to the items it follows
		for (Item item : mItems)
		{
			Condition condition = item.getCondition();
			if (condition == null)
				continue;
			condition.guard(item);
			for (Item other : mItems)
				condition.bind(other);
		}
		// unlike ScrollView, it lets the lists in it measure all their rows
		NestedScrollView scroll = new NestedScrollView(this);
		scroll.addView(content);
		setContentView(scroll);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		for (Item item : mItems)
			item.save(mStorage);
		mStorage.commit();
	}

	/**
	 * A file chosen for a file widget is copied into the app's data and shown there.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != FileWidget.sRequestCode || resultCode != RESULT_OK || data == null || data.getData() == null)
			return;
		File file = copy(data.getData());
		for (Item item : mItems)
			if (item instanceof FileWidget && file != null)
				((FileWidget) item).setFileName(file);
	}

	@Nullable
	private File copy(@NonNull Uri uri)
	{
		String name = uri.getLastPathSegment();
		try (Cursor cursor = getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null))
		{
			if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null)
				name = cursor.getString(0);
		}
		catch (Exception e)
		{
			LOG.warning("No name of %s: %s", uri, e);
		}
		File file = new File(Application.Path.data(), new File(String.valueOf(name)).getName());
		try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file))
		{
			byte[] buffer = new byte[8192];
			for (int read; in != null && (read = in.read(buffer)) > 0; )
				out.write(buffer, 0, read);
			return file;
		}
		catch (Exception e)
		{
			LOG.error("File %s not copied: %s", uri, e);
			return null;
		}
	}
}
