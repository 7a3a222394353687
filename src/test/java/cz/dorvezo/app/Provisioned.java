package cz.dorvezo.app;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import cz.dorvezo.libsoftphone.Instance;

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
	public static void start(String account) throws IOException
	{
		Instance.reset();
		Files.write(new File(Application.Path.data(), "provisioning.xml").toPath(),
				("<provisioning id=\"demo\"><account><id>a1</id>" + account + "</account></provisioning>").getBytes(StandardCharsets.UTF_8));
		Application.start();
	}
}
