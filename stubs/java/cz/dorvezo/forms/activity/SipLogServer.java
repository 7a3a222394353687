package cz.dorvezo.forms.activity;

import android.support.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * STAND-IN for the provider's SIP log server, which can't be reached here: an HTTP server on the
 * loopback address that answers every POST with 200 and keeps what was posted. A run or a test
 * starts it and points {@link ShareSaveSipLogActivity#SIP_LOG_URL} at {@link #getUrl()}.
 */
public class SipLogServer implements AutoCloseable
{
	private final ServerSocket mSocket;
	private final List<String> mPosted = new ArrayList<>();

	public SipLogServer() throws IOException
	{
		mSocket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(this::serve, "SIP log server");
		thread.setDaemon(true);
		thread.start();
	}

	@NonNull
	public String getUrl()
	{
		return "http://127.0.0.1:" + mSocket.getLocalPort() + "/SIPLog/upload.php";
	}

	/**
	 * @return the bodies posted so far
	 */
	@NonNull
	public synchronized List<String> getPosted()
	{
		return new ArrayList<>(mPosted);
	}

	private void serve()
	{
		while (!mSocket.isClosed())
		{
			try (Socket client = mSocket.accept())
			{
				InputStream in = client.getInputStream();
				int length = 0;
				for (String line = readLine(in); !line.isEmpty(); line = readLine(in))
					if (line.toLowerCase(Locale.ROOT).startsWith("content-length:"))
						length = Integer.parseInt(line.substring(15).trim());
				byte[] body = new byte[length];
				for (int read = 0; read < length; )
					read += Math.max(0, in.read(body, read, length - read));
				synchronized (this)
				{
					mPosted.add(new String(body, StandardCharsets.UTF_8));
				}
				OutputStream out = client.getOutputStream();
				out.write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				out.flush();
			}
			catch (IOException | RuntimeException e)
			{
				// closed, or a request it can't read: the next one is served
			}
		}
	}

	@NonNull
	private static String readLine(@NonNull InputStream in) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c != -1 && c != '\n'; c = in.read())
			if (c != '\r')
				line.write(c);
		return line.toString("US-ASCII");
	}

	@Override
	public void close() throws IOException
	{
		mSocket.close();
	}
}
