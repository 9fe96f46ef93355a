/*
 * Stand-in for Java Advanced Imaging, which no registry here serves: only the operations that
 * ImageLoader calls ("fileload", "stream" and "encode"), done with javax.imageio. Failures are
 * RuntimeExceptions, as in JAI.
 */
package javax.media.jai;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class JAI {
    /** "fileload" decodes the file at a path, "stream" decodes an InputStream. */
    public static RenderedOp create(String opName, Object param) {
        try {
            BufferedImage image;
            if ("fileload".equalsIgnoreCase(opName))
                image = ImageIO.read(new File((String) param));
            else if ("stream".equalsIgnoreCase(opName))
                image = ImageIO.read((InputStream) param);
            else
                throw new IllegalArgumentException("Unsupported operation: " + opName);
            if (image == null)
                throw new IllegalArgumentException("No decoder for this data");
            return new RenderedOp(image);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** "encode" writes the source to an OutputStream in the named format (PNG, JPEG ...). */
    public static RenderedOp create(String opName, Object source, Object output, Object format, Object encodeParam) {
        if (!"encode".equalsIgnoreCase(opName))
            throw new IllegalArgumentException("Unsupported operation: " + opName);
        RenderedOp op = (RenderedOp) source;
        try {
            if (!ImageIO.write(op.getAsBufferedImage(), (String) format, (OutputStream) output))
                throw new IllegalArgumentException("No encoder for " + format);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return op;
    }
}
