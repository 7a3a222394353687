package cz.dorvezo.softphone.wiman;

import android.support.annotation.NonNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the public Wi-Fi hotspot service, which can't be reached here: it answers from a
 * data file that a run or a test names in {@link #file}, one hotspot a line with these fields
 * separated by tabs: id, name, SSID, BSSID, category (0-4), protection (0-3), latitude, longitude
 * and the venue's page id (may be left out).
 */
public final class HotspotService
{
	public static File file;

	private HotspotService()
	{
	}

	/**
	 * @return how many bytes an answer takes to download
	 */
	public static long size()
	{
		return file == null ? 0 : file.length();
	}

	/**
	 * @return the hotspots inside the box
	 */
	@NonNull
	public static List<WimanHotspot> find(double south, double west, double north, double east) throws IOException
	{
		List<WimanHotspot> found = new ArrayList<>();
		if (file == null)
			return found;
		try (BufferedReader reader = new BufferedReader(new FileReader(file)))
		{
			for (String line; (line = reader.readLine()) != null; )
			{
				String[] f = line.split("\t");
				if (f.length < 8)
					continue;
				double latitude = Double.parseDouble(f[6]);
				double longitude = Double.parseDouble(f[7]);
				if (latitude >= south && latitude <= north && longitude >= west && longitude <= east)
					found.add(new WimanHotspot(Long.parseLong(f[0]), f[1], f[2], f[3], Integer.parseInt(f[4]), Integer.parseInt(f[5]),
							latitude, longitude, f.length > 8 && !f[8].isEmpty() ? f[8] : null));
			}
		}
		return found;
	}
}
