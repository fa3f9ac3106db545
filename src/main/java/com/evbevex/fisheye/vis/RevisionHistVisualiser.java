/*
 * Renders a file's revision history as a PNG. renderImage first assigns lanes: the main branch
 * first if there is one, then each other branch in the order its first revision appears, with a
 * null branch taken as the empty name. It then finds the date range and sizes the image to the
 * lane count. Finally it draws each revision in the order getRevisionsSorted returns, joining it
 * to the previous dot in its lane.
 */
package com.evbevex.fisheye.vis;

import com.evbevex.fisheye.rep.FileHistory;
import com.evbevex.fisheye.rep.FileRevision;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Draws the revisions of a file over time: one lane per branch (the main branch on top), a dot
 * per revision at its date (hollow for a deletion), joined along the lane.
 */
public class RevisionHistVisualiser {
    private static final int WIDTH = 600;
    private static final int LANE_HEIGHT = 16;
    private static final int MARGIN = 8;
    private static final int DOT = 7;

    private final FileHistory history;

    public RevisionHistVisualiser(FileHistory history) {
        this.history = history;
    }

    public String getImageContentType() {
        return LineCountChartUtils.getImageContentType();
    }

    /**
     * Writes the image as PNG.
     *
     * @return false, writing nothing, when the file has no revisions
     */
    public boolean renderImage(OutputStream out) throws IOException {
        List<FileRevision> revisions = history.getRevisionsSorted();
        if (revisions == null || revisions.isEmpty()) {
            return false;
        }
        List<String> lanes = new ArrayList<String>();
        String main = history.getMainBranch();
        if (main != null) {
            lanes.add(main);
        }
        for (FileRevision rev : revisions) {
            String branch = rev.getBranch() == null ? "" : rev.getBranch();
            if (!lanes.contains(branch)) {
                lanes.add(branch);
            }
        }
        long min = revisions.get(0).getDate();
        long max = min;
        for (FileRevision rev : revisions) {
            min = Math.min(min, rev.getDate());
            max = Math.max(max, rev.getDate());
        }
        // The height grows with the lanes and the width is fixed; three lanes give 2*8 + 3*16 = 64
        // pixels.
        int height = 2 * MARGIN + lanes.size() * LANE_HEIGHT;
        BufferedImage image = new BufferedImage(WIDTH, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // lastX holds the x of each lane's previous dot, or -1 until the lane has one, so a
            // lane's first dot gets no joining line.
            int[] lastX = new int[lanes.size()];
            java.util.Arrays.fill(lastX, -1);
            for (FileRevision rev : revisions) {
                int lane = lanes.indexOf(rev.getBranch() == null ? "" : rev.getBranch());
                // When all dates are equal, every dot goes to the middle. Otherwise dates are
                // scaled over the width minus both margins and one dot, so the last dot fits. With
                // min 0 and max 100, a date of 50 gives 8 + 50*577/100 = 8 + 288 = 296.
                int x = MARGIN + (max == min ? (WIDTH - 2 * MARGIN) / 2
                        : (int) ((rev.getDate() - min) * (WIDTH - 2 * MARGIN - DOT) / (max - min)));
                // Dots are centred vertically in their lane; lane 1 gives y = 8 + 16 + 4 = 28.
                int y = MARGIN + lane * LANE_HEIGHT + (LANE_HEIGHT - DOT) / 2;
                Color colour = LineCountChartUtils.getXYColour(lane);
                g.setColor(colour);
                if (lastX[lane] >= 0) {
                    g.setStroke(new BasicStroke(2f));
                    g.drawLine(lastX[lane] + DOT / 2, y + DOT / 2, x + DOT / 2, y + DOT / 2);
                }
                if (rev.isDead()) {
                    g.drawOval(x, y, DOT, DOT);
                } else {
                    g.fillOval(x, y, DOT, DOT);
                }
                lastX[lane] = x;
            }
        } finally {
            g.dispose();
        }
        return ImageIO.write(image, "png", out);
    }
}
