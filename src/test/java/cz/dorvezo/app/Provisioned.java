package cz.dorvezo.app;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.support.Listeners;

/**
 * Starts the app provisioned with the account "a1", with an engine that holds no calls or events
 * yet (the engine stand-in's live as long as the test run's process).
 */
public final class Provisioned
{
	private Provisioned()
	{
	}

	/**
	 * @param account what the account's element holds besides its id
	 */
	public static void start(String account) throws Exception
	{
		start(account, "");
	}

	/**
	 * @param provisioning what the provisioning holds besides the account
	 */
	public static void start(String account, String provisioning) throws Exception
	{
		// The observer's listeners are static: the applications of earlier tests would be told too.
		Field field = Listeners.class.getDeclaredField("mListeners");
		field.setAccessible(true);
		((List<?>) field.get(Application.listeners)).removeIf(listener -> listener instanceof Application);
		Instance.reset();
		Files.write(new File(Application.Path.data(), "provisioning.xml").toPath(),
				("<provisioning id=\"demo\"><account><id>a1</id>" + account + "</account>" + provisioning + "</provisioning>").getBytes(StandardCharsets.UTF_8));
		Application.start();
	}
}
