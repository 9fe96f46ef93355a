/*
 * Stand-in for the Java Advanced Imaging class of this name: the decoded image of an operation.
 */
package javax.media.jai;

import java.awt.image.BufferedImage;

public class RenderedOp {
    private final BufferedImage m_image;

    RenderedOp(BufferedImage image) {
        m_image = image;
    }

    public BufferedImage getAsBufferedImage() {
        return m_image;
    }
}
