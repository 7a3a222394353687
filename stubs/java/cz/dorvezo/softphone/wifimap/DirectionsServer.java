package cz.dorvezo.softphone.wifimap;

import android.support.annotation.NonNull;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * STAND-IN for the directions web service, which can't be reached here: an HTTP server on the
 * loopback address that answers a GET with origin, destination and mode ("lat,lng" each) with one
 * route of one leg and its distance: walking goes straight, driving turns once, at the origin's
 * latitude and the destination's longitude. A run or a test starts it and points
 * {@link DirectionApiService#DIRECTIONS_URL} at {@link #getUrl()}.
 */
public class DirectionsServer implements AutoCloseable
{
	private final HttpServer mServer;

	public DirectionsServer() throws IOException
	{
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 5);
		mServer.createContext("/", this::answer);
		mServer.start();
	}

	@NonNull
	public String getUrl()
	{
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/maps/api/directions/json";
	}

	private void answer(@NonNull HttpExchange exchange) throws IOException
	{
		String origin = "", destination = "", mode = "";
		for (String pair : exchange.getRequestURI().getRawQuery().split("&"))
		{
			String value = URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8");
			if (pair.startsWith("origin="))
				origin = value;
			else if (pair.startsWith("destination="))
				destination = value;
			else if (pair.startsWith("mode="))
				mode = value;
		}
		String[] from = origin.split(",");
		String[] to = destination.split(",");
		double[] a = {Double.parseDouble(from[0]), Double.parseDouble(from[1])};
		double[] b = {Double.parseDouble(to[0]), Double.parseDouble(to[1])};
		StringBuilder steps = new StringBuilder();
		double metres;
		if ("driving".equals(mode))
		{
			double[] corner = {a[0], b[1]};
			steps.append(step(a, corner)).append(',').append(step(corner, b));
			metres = distance(a, corner) + distance(corner, b);
		}
		else
		{
			steps.append(step(a, b));
			metres = distance(a, b);
		}
		String text = metres < 1000 ? String.format(Locale.ROOT, "%d m", Math.round(metres))
				: String.format(Locale.ROOT, "%.1f km", metres / 1000);
		byte[] body = ("{\"routes\":[{\"legs\":[{\"distance\":{\"text\":\"" + text + "\",\"value\":" + Math.round(metres)
				+ "},\"steps\":[" + steps + "]}]}],\"status\":\"OK\"}").getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	@NonNull
	private static String step(@NonNull double[] from, @NonNull double[] to)
	{
		return String.format(Locale.ROOT, "{\"start_location\":{\"lat\":%f,\"lng\":%f},\"end_location\":{\"lat\":%f,\"lng\":%f},"
				+ "\"polyline\":{\"points\":\"\"}}", from[0], from[1], to[0], to[1]);
	}

	/**
	 * @return the great-circle distance in metres
	 */
	private static double distance(@NonNull double[] a, @NonNull double[] b)
	{
		double dLat = Math.toRadians(b[0] - a[0]);
		double dLng = Math.toRadians(b[1] - a[1]);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	@Override
	public void close()
	{
		mServer.stop(0);
	}
}
