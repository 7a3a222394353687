/*
 * Tests UnzipUtil.unzip on a theme archive. The file entry lands under the target folder, an entry
 * whose path climbs out with "../" is not written, and a truncated archive returns false.
 */
package cz.dorvezo.softphone.util;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class UnzipUtilTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void unpacksThemeIntoItsFolderAndRefusesEntriesOutsideIt() throws Exception
	{
		File zip = tmp.newFile("theme.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
		{
			// The directory entry comes before the file that lives in it.
			out.putNextEntry(new ZipEntry("images/"));
			out.putNextEntry(new ZipEntry("images/logo.png"));
			out.write("logo".getBytes(StandardCharsets.UTF_8));
			// This entry's name leads out of the target into the sibling folder theme2.
			out.putNextEntry(new ZipEntry("../theme2/escaped.txt"));
			out.write("escaped".getBytes(StandardCharsets.UTF_8));
		}
		File target = new File(tmp.getRoot(), "theme");

		// Unzip still returns true even though the escaping entry is not written.
		assertTrue(UnzipUtil.unzip(zip, target));

		assertEquals("logo", new String(Files.readAllBytes(new File(target, "images/logo.png").toPath()), StandardCharsets.UTF_8));
		assertFalse(new File(tmp.getRoot(), "theme2/escaped.txt").exists());

		// a download cut short is told apart
		byte[] whole = Files.readAllBytes(zip.toPath());
		// Keeping only the first 102 bytes leaves an incomplete archive, which is unpacked into a
		// fresh folder so the result stands on its own.
		Files.write(zip.toPath(), Arrays.copyOf(whole, 102));
		assertFalse(UnzipUtil.unzip(zip, new File(tmp.getRoot(), "cut")));
	}
}
