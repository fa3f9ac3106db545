package com.atlassian.fisheye.gravatar;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * An avatar image, scaled on request.
 */
public class Avatar {
    private final BufferedImage image;
    private final String formatName;
    private final String contentType;

    public Avatar(BufferedImage image, String formatName, String contentType) {
        this.image = image;
        this.formatName = formatName;
        this.contentType = contentType;
    }

    public String getContentType() {
        return contentType;
    }

    /** @return the ImageIO format name the image is written in */
    public String getFormatName() {
        return formatName;
    }

    /**
     * @return the image scaled to a square of the given size
     */
    public BufferedImage getThumbnail(int size) {
        BufferedImage thumbnail = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = thumbnail.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(image, 0, 0, size, size, null);
        } finally {
            g.dispose();
        }
        return thumbnail;
    }
}
