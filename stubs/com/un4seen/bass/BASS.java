/*
 * Stand-in for the BASS audio library, which no registry serves. It does the network part of a
 * stream for real: the HTTP download into a buffer of a fixed size, the end of the stream, its
 * ICY and Ogg Vorbis tags and its volume. Decoding and sound output are the device's part and are
 * left out: nothing is heard. Only what PlayerService calls is here; the constants are its own.
 */
package com.un4seen.bass;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class BASS
{
	public static final int BASS_FILEPOS_BUFFER = 1;
	public static final int BASS_FILEPOS_END = 2;
	public static final int BASS_FILEPOS_CONNECTED = 3;
	public static final int BASS_SYNC_END = 1;
	public static final int BASS_TAG_META = 1;
	public static final int BASS_TAG_OGG = 2;
	public static final int BASS_ATTRIB_VOL = 1;

	/** The size of a stream's download buffer, in bytes. */
	static final int BUFFER_SIZE = 16384;
	private static final int TIMEOUT = 10000;

	private static final Map<Integer, Stream> streams = new ConcurrentHashMap<>();
	private static final AtomicInteger handles = new AtomicInteger();

	public interface SYNCPROC
	{
		void SYNCPROC(int handle, int channel, int data, Object user);
	}

	/**
	 * Here this always returns true and sets up no output device, whereas BASS initialises the
	 * chosen device and fails for one that does not exist.
	 */
	public static boolean BASS_Init(int device, int freq, int flags)
	{
		return true;
	}

	/**
	 * Here the option and value are ignored and success is reported, whereas BASS applies the
	 * setting.
	 */
	public static boolean BASS_SetConfig(int option, int value)
	{
		return true;
	}

	public static boolean BASS_Free()
	{
		for (int handle : streams.keySet())
		{
			BASS_StreamFree(handle);
		}
		return true;
	}

	public static int BASS_PluginLoad(String file, int flags)
	{
		// Here only the file's existence is checked and nothing is loaded, whereas BASS fails for
		// a file that is not a valid plugin.
		return new File(file).exists() ? handles.incrementAndGet() : 0;
	}

	public static boolean BASS_PluginFree(int handle)
	{
		return true;
	}

	/** Opens the URL; 0 unless the server answers 200. The download goes on in its own thread. */
	public static int BASS_StreamCreateURL(String url, int offset, int flags, Object proc, Object user)
	{
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestProperty("Icy-MetaData", "1");
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				connection.disconnect();
				return 0;
			}
			int handle = handles.incrementAndGet();
			Stream stream = new Stream(connection);
			streams.put(handle, stream);
			new Thread(stream, "BASS stream " + handle).start();
			return handle;
		} catch (IOException e)
		{
			return 0;
		}
	}

	public static boolean BASS_StreamFree(int handle)
	{
		Stream stream = streams.remove(handle);
		if (stream == null)
		{
			return false;
		}
		synchronized (stream)
		{
			stream.freed = true;
			stream.notifyAll();
		}
		stream.connection.disconnect();
		return true;
	}

	/** -1 for a handle or mode that is not known. */
	public static long BASS_StreamGetFilePosition(int handle, int mode)
	{
		Stream stream = streams.get(handle);
		if (stream != null)
		{
			switch (mode)
			{
			case BASS_FILEPOS_BUFFER:
				return Math.min(stream.downloaded, stream.end);
			case BASS_FILEPOS_END:
				return stream.end;
			case BASS_FILEPOS_CONNECTED:
				return stream.connected ? 1 : 0;
			}
		}
		return -1;
	}

	/** An end sync is called once, when the server has closed the stream of a channel that plays. */
	public static int BASS_ChannelSetSync(int handle, int type, long param, final SYNCPROC proc, final Object user)
	{
		final Stream stream = streams.get(handle);
		if (stream == null)
		{
			return 0;
		}
		final int sync = handles.incrementAndGet();
		// Here only end syncs ever fire, and other types get a handle that never fires, whereas
		// BASS supports many sync types.
		if (type == BASS_SYNC_END)
		{
			stream.endSyncs.add(() -> proc.SYNCPROC(sync, handle, 0, user));
		}
		return sync;
	}

	public static boolean BASS_ChannelPlay(int handle, boolean restart)
	{
		Stream stream = streams.get(handle);
		if (stream == null)
		{
			return false;
		}
		synchronized (stream)
		{
			stream.playing = true;
			stream.notifyAll();
		}
		return true;
	}

	/** BASS_TAG_META: the latest ICY metadata text; BASS_TAG_OGG: the latest Vorbis comments. */
	public static Object BASS_ChannelGetTags(int handle, int tags)
	{
		Stream stream = streams.get(handle);
		if (stream == null)
		{
			return null;
		}
		return tags == BASS_TAG_META ? stream.meta : tags == BASS_TAG_OGG ? stream.comments : null;
	}

	/** BASS_ATTRIB_VOL: 0 silent, 1 full. */
	public static boolean BASS_ChannelSetAttribute(int handle, int attrib, float value)
	{
		Stream stream = streams.get(handle);
		if (stream == null || attrib != BASS_ATTRIB_VOL)
		{
			return false;
		}
		stream.volume = value;
		return true;
	}

	/** The value set by BASS_ChannelSetAttribute, -1 for a handle or attribute that is not known. */
	public static float BASS_ChannelGetAttribute(int handle, int attrib)
	{
		Stream stream = streams.get(handle);
		return stream == null || attrib != BASS_ATTRIB_VOL ? -1 : stream.volume;
	}

	private static class Stream implements Runnable
	{
		final HttpURLConnection connection;
		final long end;
		final int metaint;
		final List<Runnable> endSyncs = new CopyOnWriteArrayList<>();
		volatile long downloaded;
		volatile boolean connected = true;
		boolean playing;
		boolean freed;
		volatile float volume = 1;
		volatile String meta;
		volatile String[] comments;
		/** Bytes of an Ogg page not yet whole; null once the stream is seen not to be Ogg. */
		private ByteArrayOutputStream ogg = new ByteArrayOutputStream();

		Stream(HttpURLConnection connection)
		{
			this.connection = connection;
			long length = connection.getContentLengthLong();
			end = length > 0 ? length : BUFFER_SIZE;
			metaint = connection.getHeaderFieldInt("icy-metaint", 0);
		}

		/** Downloads until the server closes the stream, then calls the end syncs once it plays. */
		@Override
		public void run()
		{
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(connection.getInputStream())))
			{
				byte[] chunk = new byte[4096];
				int untilMeta = metaint;
				while (true)
				{
					int read = in.read(chunk, 0, metaint > 0 ? Math.min(chunk.length, untilMeta) : chunk.length);
					if (read < 0)
					{
						break;
					}
					downloaded += read;
					readOgg(chunk, read);
					untilMeta -= read;
					if (metaint > 0 && untilMeta == 0)
					{
						// one length byte L, then L*16 bytes of text, padded with zeros
						byte[] block = new byte[in.readUnsignedByte() * 16];
						in.readFully(block);
						String text = new String(block, StandardCharsets.UTF_8).trim();
						if (!text.isEmpty())
						{
							meta = text;
						}
						untilMeta = metaint;
					}
				}
			} catch (IOException e)
			{
				// the connection was closed or broke: the stream has ended either way
			}
			synchronized (this)
			{
				connected = false;
				while (!playing && !freed)
				{
					try
					{
						wait();
					} catch (InterruptedException e)
					{
						return;
					}
				}
				if (freed)
				{
					return;
				}
			}
			for (Runnable sync : endSyncs)
			{
				sync.run();
			}
		}

		/** Reads each whole Ogg page and keeps the comments of the latest Vorbis comment header. */
		private void readOgg(byte[] data, int length)
		{
			if (ogg == null)
			{
				return;
			}
			ogg.write(data, 0, length);
			byte[] bytes = ogg.toByteArray();
			int page = 0;
			while (bytes.length - page >= 27)
			{
				if (!new String(bytes, page, 4, StandardCharsets.ISO_8859_1).equals("OggS"))
				{
					ogg = null;
					return;
				}
				int header = 27 + (bytes[page + 26] & 0xff);
				if (bytes.length - page < header)
				{
					break;
				}
				int body = 0;
				for (int i = page + 27; i < page + header; i++)
				{
					body += bytes[i] & 0xff;
				}
				if (bytes.length - page < header + body)
				{
					break;
				}
				// a page that does not go on with a packet of the page before starts with a packet
				if ((bytes[page + 5] & 1) == 0)
				{
					readComments(ByteBuffer.wrap(bytes, page + header, body).order(ByteOrder.LITTLE_ENDIAN));
				}
				page += header + body;
			}
			ogg.reset();
			ogg.write(bytes, page, bytes.length - page);
		}

		/** A Vorbis comment header: 3, "vorbis", the vendor, the count, then each comment. */
		private void readComments(ByteBuffer packet)
		{
			try
			{
				byte[] type = new byte[7];
				packet.get(type);
				if (!new String(type, StandardCharsets.ISO_8859_1).equals("\3vorbis"))
				{
					return;
				}
				int vendor = packet.getInt();
				packet.position(packet.position() + vendor);
				List<String> list = new ArrayList<>();
				for (int count = packet.getInt(); count > 0; count--)
				{
					int size = packet.getInt();
					if (size > packet.remaining())
					{
						return;
					}
					byte[] comment = new byte[size];
					packet.get(comment);
					list.add(new String(comment, StandardCharsets.UTF_8));
				}
				comments = list.toArray(new String[0]);
			} catch (RuntimeException e)
			{
				// a header that runs on past its page: its comments are not read
			}
		}
	}
}
