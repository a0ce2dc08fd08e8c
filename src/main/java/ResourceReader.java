/*
 * Reads length-prefixed records from a bundled resource: each record starts with an int count,
 * then raw bytes, image data or UTF strings, read in the order they were written.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourceReader extends DataInputStream 
{
	public boolean loaded = false;

	private ResourceReader(InputStream inputStream) 
	{
		super(inputStream);
	}

	public static ResourceReader open(String path) 
	{
		ResourceReader reader = null;

		try 
		{
			// The path is resolved through String's class, so a path without a leading slash is
			// looked up under java/lang.
			InputStream inputStream = path.getClass().getResourceAsStream(path);
			System.gc();
			reader = new ResourceReader(inputStream);
		} 
		catch (Exception exception) 
		{
		}

		return reader;
	}

	public byte[] readBytes() throws IOException 
	{
		// The int prefix sets the array size, so a prefix of 5 reads the next 5 bytes.
		byte[] buffer = new byte[readInt()];
		readFully(buffer);
		return buffer;
	}

	public Image readImage() throws IOException 
	{
		byte[] data = readBytes();
		return Image.createImage(data, 0, data.length);
	}

	public String[] readStrings() throws IOException 
	{
		// This prefix counts strings, not bytes.
		int count = readInt();
		String[] strings = new String[count];

		for (int idx = 0; idx < count; idx++) 
		{
			strings[idx] = readUTF();
		}

		return strings;
	}

	public static String[] loadStrings(String path) throws IOException 
	{
		ResourceReader reader = open(path);
		String[] strings = reader.readStrings();
		reader.close();
		return strings;
	}
}
