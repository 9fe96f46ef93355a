package com.norletor.util;

import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Reads the size of encoded image data from its header, and the memory it takes once decoded.
 */
public class ImageFileParser
{
	/**
	 * Returns the width and height of PNG, JPEG, GIF or BMP data, or null when it can't be read.
	 */
	public static Dimension getDimension(byte[] data)
	{
		if (data == null)
			return null;
		return getDimension(new ByteArrayInputStream(data));
	}

	private static Dimension getDimension(Object source)
	{
		try
		{
			ImageInputStream in = ImageIO.createImageInputStream(source);
			if (in == null)
				return null;
			try
			{
				Iterator readers = ImageIO.getImageReaders(in);
				if (!readers.hasNext())
					return null;
				ImageReader reader = (ImageReader)readers.next();
				reader.setInput(in);
				Dimension size = new Dimension(reader.getWidth(0), reader.getHeight(0));
				reader.dispose();
				return size;
			}
			finally
			{
				in.close();
			}
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Memory of the decoded image, 4 bytes a pixel, in KB; 0 for null.
	 */
	public static long getImageMemoryInKB(Dimension size)
	{
		if (size == null)
			return 0;
		return (long)size.width * size.height * 4 / 1024;
	}

	/**
	 * Memory of the decoded image in the file at path, in KB; 0 when it can't be read.
	 */
	public static long getImageMemoryInKB(String path)
	{
		if (path == null)
			return 0;
		return getImageMemoryInKB(getDimension(new File(path)));
	}
}
