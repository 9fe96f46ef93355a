package com.norletor.jnotebook.display;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * An image of a notebook page, kept as its encoded file bytes (PNG or JPEG), with the memory it
 * takes once decoded.
 */
public class NotebookImage implements Cloneable
{
	private byte[] m_imageData = null;
	private int m_memoryUsed = 0;

	public NotebookImage()
	{
	}

	public NotebookImage(byte[] data)
	{
		m_imageData = data;
	}

	public byte[] getImageData()
	{
		return m_imageData;
	}

	public void setImageData(byte[] data)
	{
		m_imageData = data;
	}

	public int getMemoryUsed()
	{
		return m_memoryUsed;
	}

	public void setMemoryUsed(int memoryUsed)
	{
		m_memoryUsed = memoryUsed;
	}

	public Object clone()
	{
		NotebookImage image = new NotebookImage(m_imageData == null ? null : m_imageData.clone());
		image.setMemoryUsed(m_memoryUsed);
		return image;
	}

	/**
	 * Encodes any image, a Toolkit image too (waited for until it is loaded), as PNG data.
	 */
	public static byte[] generateImageData(Image image) throws IOException
	{
		Image loaded = new ImageIcon(image).getImage();
		BufferedImage buffered = new BufferedImage(loaded.getWidth(null), loaded.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		buffered.getGraphics().drawImage(loaded, 0, 0, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(buffered, "PNG", out);
		return out.toByteArray();
	}
}
