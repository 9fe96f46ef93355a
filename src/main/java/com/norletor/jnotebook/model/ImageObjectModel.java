package com.norletor.jnotebook.model;

import com.norletor.clipart.renderer.DIBRenderer;
import com.norletor.jnotebook.display.NotebookImage;
import com.norletor.util.ImageFileParser;
import com.norletor.util.ImageLoader;
import com.norletor.util.XML.Base64Util;
import com.norletor.util.XML.XMLNode;
import com.norletor.util.XML.XMLStringCodec;
import com.norletor.util.bitmanipulation.UnsignedBYTE;
import com.norletor.util.bitmanipulation.UnsignedDWORD;
import com.norletor.util.file.legacynbk.CustomFileInputStream;
import com.norletor.util.file.legacynbk.DecompressLZW;

import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Representation of an image.
 */
public class ImageObjectModel
	extends NotebookObjectModel
{
	public static final String PROPERTY_IMAGE = "image";

	/** The notebook version of the data for the image. */
	private NotebookImage m_notebookImage = null;
	/**
	 * An image to present an untransformed version of m_notebookImage
	 * suitable for rendering.
	 */
	private Image m_scaledImage = null;

	
	/**
	 * A simple constructor
	 */
	public ImageObjectModel()
	{
		// Nothing to do
	}

	/**
	 * Set the image for this notebook object.
	 * @param notebookImage
	 */
	public void setImage(NotebookImage notebookImage)
	{
		NotebookImage oldImage = m_notebookImage;
		m_notebookImage = notebookImage;
		firePropertyChange(PROPERTY_IMAGE, oldImage, m_notebookImage);
	}

	/** @return The image of this notebook object, or null if no image is selected. */
	public NotebookImage getImage()
	{
		return m_notebookImage;
	}
	
	/**
	 * Set the scaled variant for this image.
	 * @param scaledImage An image suitable for rendering to represent this
	 * image in an untransformed variant.
	 */
	public void setScaledImage(Image scaledImage)
	{
		m_scaledImage = scaledImage;
	}
	
	/** @return An image suitable for rendering, scaled to this object's bounding box. */
	public Image getScaledImage()
	{
		return m_scaledImage;
	}
	
	/** Clone the ImageObjectModel */
	public Object clone()
	{
		ImageObjectModel clone = new ImageObjectModel();
		copyPropertiesInto(clone);
		return clone;
	}

	/**
	 * Copy the properties of this notebook object model into a new object model.
	 * @param newOmObject
	 */
	public void copyPropertiesInto(NotebookObjectModel newOmObject)
	{
		super.copyPropertiesInto(newOmObject);

		if (newOmObject instanceof ImageObjectModel && getImage() != null)
		{
			((ImageObjectModel)newOmObject).setImage((NotebookImage)getImage().clone());
		}
	}
	
	/**
	 * Get the value of a property of the notebook object model.
	 */
	public Object getPropertyValue (String propertyName)
	{
		if (propertyName != null)
		{
			if (propertyName.equals (PROPERTY_IMAGE))
			{
				return getImage ();
			}
			else
			{
				return super.getPropertyValue (propertyName);
			}
		}
		return null;
	}

	/**
	 * Change the value of a property in the notebook object model.
	 */
	public void changePropertyValue (String propertyName, Object newValue)
	{
		super.changePropertyValue (propertyName, newValue);
		if ( propertyName != null 
		  && propertyName.equals (PROPERTY_IMAGE) 
		  && newValue instanceof NotebookImage)
		{
			setImage ((NotebookImage)newValue);
		}
	}
	
	/**
	 * Write the object to an XML string.
	 * @param out The writer to send XML content to.
	 * @throws IOException from underlying implementation of Writer.
	 */
	public void toXMLString(Writer out)
		throws IOException
	{
		toXMLString(true, out);
	}
	
	/**
	 * Write the object to an XML string.
	 * @param separateTransform - a boolean indicating whether the model
	 *                            should include a transform attribute. In some
	 *                            circumstances, where the model will be part of
	 *                            a group, the transform is not to be included.
	 */
	public void toXMLString(boolean separateTransform, Writer out)
		throws IOException
	{
		out.write("<image");

		Rectangle2D.Float bounds = getBounds();
		
		out.write(" xmlns:xlink=\"http://www.w3.org/1999/xlink\"");
		
		if (getComment() != null)
		{
			out.write(" comment=\"" + XMLStringCodec.xmlifyString(getComment()).replace("\"", "&quot;") + "\"");
		}
		
		if (separateTransform)
		{
			if (getParent() != null && getParent().getRotation() != 0 && getParent().getRotationPoint() != null)
			{
				float rotation = getParent().getRotation();
				float halfWidth = bounds.width / 2;
				float halfHeight = bounds.height / 2;
	
				Point2D.Float originalRotationPoint = getParent().getRotationPoint();
				Point2D.Float clonedRotationPoint = new Point2D.Float(
					bounds.x + halfWidth, 
					bounds.y + halfHeight);
				
				AffineTransform at = new AffineTransform();
				at.translate(originalRotationPoint.getX(), originalRotationPoint.getY());
				at.rotate(rotation); // rotate is in radians
				at.translate(-originalRotationPoint.getX(), -originalRotationPoint.getY());
				at.transform(clonedRotationPoint, clonedRotationPoint);
		
				bounds.x = clonedRotationPoint.x - halfWidth;
				bounds.y = clonedRotationPoint.y - halfHeight;
				
				out.write(
					" transform=\"rotate(" + Math.round(rotation * 360 / (2*(float)Math.PI)) + "," +
					Math.round(clonedRotationPoint.x) + "," + Math.round(clonedRotationPoint.y) + ")\"");
			}
			else if(getRotation() != 0 && getRotationPoint() != null)
			{
				float rotation = getRotation();
				rotation = rotation * 360 / (2*(float)Math.PI); //Convert to degrees.
				out.write(
					" transform=\"rotate(" + Math.round(rotation) + 
					"," + Math.round(getRotationPoint().x) + 
					"," + Math.round(getRotationPoint().y) + ")\"");
			}
		}

		//Use bounds to include effects from group.
		out.write(" x=\"" + bounds.x + "\" y=\"" + bounds.y + 
				  "\" width=\"" + bounds.width + "\" height=\"" + bounds.height + 
				  "\"");
		if (getOpacity() != 1.f)
		{
			out.write(" opacity=\"" + getOpacity() + "\"");
		}
		
		if (getImage() != null && getImage().getImageData() != null)
		{
			String pngData = " xlink:href=\"data:;base64," + Base64Util.encode(getImage().getImageData());
			out.write(pngData);
			if (!pngData.endsWith("\""))
			{
				out.write("\"");
			}
		}

		out.write("/>\n");

		if (isLink())
		{
			out.write("<a xlink:href=\"" + XMLStringCodec.xmlifyString(getLink()).replace("\"", "&quot;") + "\">\n");
			//Draw an icon for the hyperlink at the bottom left of the object
			if (bounds != null)
			{
				out.write("<image x=\"" + bounds.x + "\" y=\"" + (bounds.y + bounds.height - 16) + "\" width=\"16\" height=\"16\" xlink:href=\"data:;base64," +  
						"iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAMAAAAoLQ9TAAADAFBMVEUAAACAAIAAAIAAgIAAgACAgACAAADAwMDA3MCmyvCAgID/AP8AAP8A//8A/wD//wD/AAD/////+/CgoKT/8NT/4rH/1I7/xmv/uEj/qiX/qgDckgC5egCWYgBzSgBQMgD/49T/x7H/q47/j2v/c0j/VyX/VQDcSQC5PQCWMQBzJQBQGQD/1NT/sbH/jo7/a2v/SEj/JSX/AADcAAC5AACWAABzAABQAAD/1OP/scf/jqv/a4//SHP/JVf/AFXcAEm5AD2WADFzACVQABn/1PD/seL/jtT/a8b/SLj/Jar/AKrcAJK5AHqWAGJzAEpQADL/1P//sf//jv//a///SP//Jf//AP/cANy5ALmWAJZzAHNQAFDw1P/isf/Ujv/Ga/+4SP+qJf+qAP+SANx6ALliAJZKAHMyAFDj1P/Hsf+rjv+Pa/9zSP9XJf9VAP9JANw9ALkxAJYlAHMZAFDU1P+xsf+Ojv9ra/9ISP8lJf8AAP8AANwAALkAAJYAAHMAAFDU4/+xx/+Oq/9rj/9Ic/8lV/8AVf8ASdwAPbkAMZYAJXMAGVDU8P+x4v+O1P9rxv9IuP8lqv8Aqv8AktwAerkAYpYASnMAMlDU//+x//+O//9r//9I//8l//8A//8A3NwAubkAlpYAc3MAUFDU//Cx/+KO/9Rr/8ZI/7gl/6oA/6oA3JIAuXoAlmIAc0oAUDLU/+Ox/8eO/6tr/49I/3Ml/1cA/1UA3EkAuT0AljEAcyUAUBnU/9Sx/7GO/45r/2tI/0gl/yUA/wAA3AAAuQAAlgAAcwAAUADj/9TH/7Gr/46P/2tz/0hX/yVV/wBJ3AA9uQAxlgAlcwAZUADw/9Ti/7HU/47G/2u4/0iq/yWq/wCS3AB6uQBilgBKcwAyUAD//9T//7H//47//2v//0j//yX//wDc3AC5uQCWlgBzcwBQUADy8vLm5uba2trOzs7CwsK2traqqqqenp6SkpKGhoZ6enpubm5iYmJWVlZKSko+Pj4yMjImJiYaGhoODg5bPHH3AAAASUlEQVR42n2NOw4AIAhDq9HNpfc/JAdw8U9Eo12gLy24BKuAaHz2uBJdMgYBr9vUqvAEV0IOUD25AelHqECmIT5v3yDYQgPZJgoFzAeVpPhJrAAAAABJRU5ErkJggg==\"/>\n");
			}
			else
			{
				out.write("<image x=\"0\" y=\"0\" width=\"16\" height=\"16\" xlink:href=\"data:;base64," +  
						"iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAMAAAAoLQ9TAAADAFBMVEUAAACAAIAAAIAAgIAAgACAgACAAADAwMDA3MCmyvCAgID/AP8AAP8A//8A/wD//wD/AAD/////+/CgoKT/8NT/4rH/1I7/xmv/uEj/qiX/qgDckgC5egCWYgBzSgBQMgD/49T/x7H/q47/j2v/c0j/VyX/VQDcSQC5PQCWMQBzJQBQGQD/1NT/sbH/jo7/a2v/SEj/JSX/AADcAAC5AACWAABzAABQAAD/1OP/scf/jqv/a4//SHP/JVf/AFXcAEm5AD2WADFzACVQABn/1PD/seL/jtT/a8b/SLj/Jar/AKrcAJK5AHqWAGJzAEpQADL/1P//sf//jv//a///SP//Jf//AP/cANy5ALmWAJZzAHNQAFDw1P/isf/Ujv/Ga/+4SP+qJf+qAP+SANx6ALliAJZKAHMyAFDj1P/Hsf+rjv+Pa/9zSP9XJf9VAP9JANw9ALkxAJYlAHMZAFDU1P+xsf+Ojv9ra/9ISP8lJf8AAP8AANwAALkAAJYAAHMAAFDU4/+xx/+Oq/9rj/9Ic/8lV/8AVf8ASdwAPbkAMZYAJXMAGVDU8P+x4v+O1P9rxv9IuP8lqv8Aqv8AktwAerkAYpYASnMAMlDU//+x//+O//9r//9I//8l//8A//8A3NwAubkAlpYAc3MAUFDU//Cx/+KO/9Rr/8ZI/7gl/6oA/6oA3JIAuXoAlmIAc0oAUDLU/+Ox/8eO/6tr/49I/3Ml/1cA/1UA3EkAuT0AljEAcyUAUBnU/9Sx/7GO/45r/2tI/0gl/yUA/wAA3AAAuQAAlgAAcwAAUADj/9TH/7Gr/46P/2tz/0hX/yVV/wBJ3AA9uQAxlgAlcwAZUADw/9Ti/7HU/47G/2u4/0iq/yWq/wCS3AB6uQBilgBKcwAyUAD//9T//7H//47//2v//0j//yX//wDc3AC5uQCWlgBzcwBQUADy8vLm5uba2trOzs7CwsK2traqqqqenp6SkpKGhoZ6enpubm5iYmJWVlZKSko+Pj4yMjImJiYaGhoODg5bPHH3AAAASUlEQVR42n2NOw4AIAhDq9HNpfc/JAdw8U9Eo12gLy24BKuAaHz2uBJdMgYBr9vUqvAEV0IOUD25AelHqECmIT5v3yDYQgPZJgoFzAeVpPhJrAAAAABJRU5ErkJggg==\"/>\n");
			}
			out.write("</a>\n");
		}
	}
	
	/**
	 * Return an XML string of the object.
	 */
	public String toXMLString()
	{
		return toXMLString(true);
	}
	
	/**
	 * Return an XML string of the object.
	 * @param separateTransform indicates whether the separate transform
	 *                          attribute is to be included.
	 */
	public String toXMLString(boolean separateTransform)
	{
		StringWriter writer = new StringWriter();
		try
		{
			toXMLString(separateTransform, writer);
			return writer.toString();
		}
		catch (Exception e)
		{
			System.err.print("Error writing " + this.toString() + " to XML. "
				+ e.toString() + "\n  ");
			e.printStackTrace(System.err);
		}
		return "";
	}

	/**
	 * Initialize the receiver with the given node and scaling.
	 */
	public boolean initFromXML(XMLNode node, float xScale, float yScale, boolean flipLeftRight)
	{
		boolean status = super.initFromXML(node, xScale, yScale, flipLeftRight);
		float flipMultiplier = 1.f;
		if (flipLeftRight)
		{
			flipMultiplier = -1.f;
		}
		String tempStr = null;
		Rectangle2D.Float bounds = new Rectangle2D.Float();
		tempStr = node.getAttribute("x");
		if (tempStr != null)
		{
			if (tempStr.endsWith("px"))
			{
				tempStr = tempStr.substring(0, tempStr.length() - 2);
			}

			try
			{
				bounds.x = (new Float(tempStr)).floatValue() * xScale * flipMultiplier;
			}
			catch (Exception e)
			{
				status = false;
			}
		}
		
		tempStr = node.getAttribute("y");
		if (tempStr != null)
		{
			if (tempStr.endsWith("px"))
			{
				tempStr = tempStr.substring(0, tempStr.length() - 2);
			}

			try
			{
				bounds.y = (new Float(tempStr)).floatValue() * yScale;
			}
			catch (Exception e)
			{
				status = false;
			}
		}
		
		tempStr = node.getAttribute("width");
		if (tempStr != null)
		{
			if (tempStr.endsWith("px"))
			{
				tempStr = tempStr.substring(0, tempStr.length() - 2);
			}

			try
			{
				bounds.width = (new Float(tempStr)).floatValue() * xScale;
			}
			catch (Exception e)
			{
				status = false;
			}
		}
		// A mirrored image spans the mirrored range, so its left edge is the mirrored right edge.
		if (flipLeftRight)
		{
			bounds.x -= bounds.width;
		}
		
		tempStr = node.getAttribute("height");
		if (tempStr != null)
		{
			if (tempStr.endsWith("px"))
			{
				tempStr = tempStr.substring(0, tempStr.length() - 2);
			}

			try
			{
				bounds.height = (new Float(tempStr)).floatValue() * yScale;
			}
			catch (Exception e)
			{
				status = false;
			}
		}
		if (m_initialTranslation != null)
		{
			bounds.x += m_initialTranslation.x;
			bounds.y += m_initialTranslation.y;
		}
		setBounds((int)bounds.x, (int)bounds.y, (int)bounds.width, (int)bounds.height);
		
		ImageLoader loader = null;
		NotebookImage image = null;
		tempStr = node.getAttribute("xlink:href");
		if (tempStr != null)
		{
			if (tempStr.startsWith("data:;base64,"))
			{
				byte[] imageData = Base64Util.decode(tempStr.substring(13));
				image = new NotebookImage();
				image.setImageData(imageData);
				image.setMemoryUsed((int)(ImageFileParser.getImageMemoryInKB(ImageFileParser.getDimension(imageData)) * 1.18d));
			}
			else
			{
				loader = new ImageLoader();
				image = loader.loadNotebookImage(tempStr);
				// An image that cannot be loaded counts as not read.
				if (image == null)
					return false;
				image.setMemoryUsed((int)(ImageFileParser.getImageMemoryInKB(tempStr) * 1.18d));
			}
			
			setImage(image);
		}
		else
		{
			status = false;
		}
		
		return status;
	}
	
	
	/**
	 * Import the object from a NBK stream
	 * @param in The stream to read from.
	 * @return true if import is successful.
	 * @throws IOException from underlying implementation.
	 */
	public boolean initFromNBK(CustomFileInputStream in)
		throws IOException
	{
		commonInitFromNBK( in );

		UnsignedBYTE compressionFlag = new UnsignedBYTE();
		in.readBYTE(compressionFlag);

		boolean compression = compressionFlag.getBoolean();

		long compressedBlockSize = 0;
		ByteArrayInputStream inputStream = null;

		DIBRenderer renderer = new DIBRenderer();

		//if the object is compressed then read the decompressed size and the compressed block size
		if( true == compression )
		{
			//read compressed block size
			UnsignedDWORD dword = new UnsignedDWORD();
			in.readDWORD( dword );
			compressedBlockSize = toArraySize( dword );

			//read decompressed size
			UnsignedDWORD decompressedSize = new UnsignedDWORD() ;
			in.readDWORD( decompressedSize );

			//read in compressedBlockSize number of bytes.
			byte[] compressedStream = new byte[ (int)compressedBlockSize ];
			in.readLittleE32( compressedStream );

			//this block decompresses a stream of length compressedBlockSize into 
			// a stream of size decompressedSize...
			byte[] uncompressedStream = null;
			try
			{
				DecompressLZW decompressedLZW = new DecompressLZW();
				uncompressedStream = decompressedLZW.decompress( compressedStream, toArraySize( decompressedSize ) );
			}
			catch( Exception e )
			{
				// The whole block was read, so the stream is at the next object.
				System.err.println( e );
				return false;
			}

			//now we have to convert the uncompressed byte array stream into a DIBRenderer
			inputStream = new ByteArrayInputStream( uncompressedStream );
			dword = null;
		}
		else
		{
			/**************************************
				This obtains the DIB file size
			***************************************/

			renderer.setEndian(DIBRenderer.LITTLE_ENDIAN);
			UnsignedDWORD dword = new UnsignedDWORD();
			in.readDWORD(dword);
			byte[] byteStream = new byte[toArraySize(dword)];
			
			in.readRawByteByByte(byteStream);
			
			inputStream = new ByteArrayInputStream(byteStream);
		}

		renderer.loadImage( inputStream, null );
		inputStream = null;

		Image tempImage = renderer.renderImage(0,0);
		renderer = null;
		
		NotebookImage image = new NotebookImage(NotebookImage.generateImageData(tempImage));
		tempImage = null;
		image.setMemoryUsed((int)(ImageFileParser.getImageMemoryInKB(ImageFileParser.getDimension(image.getImageData())) * 1.18d));
		System.gc(); //We no longer need the image as an Image so lets gc it.

		setImage(image);

		return true;
	}
	
	/**
	 * Convert a size read from an NBK stream into an array length.
	 * @param dword The size as read from the stream.
	 * @return The size as an array length.
	 * @throws IOException if the size cannot be used as an array length.
	 */
	private static int toArraySize(UnsignedDWORD dword)
		throws IOException
	{
		long size = dword.getValue();
		if (size < 0 || size > Integer.MAX_VALUE)
		{
			throw new IOException("Invalid block size in NBK data: " + size);
		}
		return (int)size;
	}
	
	/**
	 * Return a string representation of the object.
	 */
	public String toString()
	{
		return "ImageObjectModel@" + this.hashCode();
	}

	public int getImageMemoryInModel()
	{ 
		return getImage().getMemoryUsed();		
	}

}
