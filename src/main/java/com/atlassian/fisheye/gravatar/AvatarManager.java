package com.atlassian.fisheye.gravatar;

import com.atlassian.fecru.user.User;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.util.MD5;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.springframework.stereotype.Component;

/**
 * The avatars users upload, kept as PNG files named by the MD5 of the user name in the avatars
 * directory of the instance's data.
 */
@Component("avatarManager")
public class AvatarManager {
    private static final List<String> PERMITTED_CONTENT_TYPES = Collections.unmodifiableList(Arrays.asList(
            "image/png", "image/x-png", "image/jpeg", "image/pjpeg", "image/gif", "image/bmp"));
    private static final int STORED_SIZE = 128;

    /** @return the content types an uploaded avatar may have */
    public List<String> getPermittedContentTypes() {
        return PERMITTED_CONTENT_TYPES;
    }

    /**
     * Stores the uploaded image as the user's avatar, scaled to the stored size.
     *
     * @throws IOException when the file is not a readable image
     */
    public void saveAvatar(User user, File upload) throws IOException {
        BufferedImage image = ImageIO.read(upload);
        if (image == null) {
            throw new IOException("Not an image: " + upload.getName());
        }
        File file = getFile(MD5.hash(user.getUsername()));
        file.getParentFile().mkdirs();
        BufferedImage stored = new Avatar(image, "png", "image/png").getThumbnail(STORED_SIZE);
        if (!ImageIO.write(stored, "png", file)) {
            throw new IOException("Could not write avatar " + file);
        }
    }

    /** @return the time the avatar was stored, 0 when there is none */
    public long getAvatarLastModified(String hash) {
        return getFile(hash).lastModified();
    }

    /** @return the avatar stored under the hash of a user name, or null */
    public Avatar getAvatar(String hash) throws IOException {
        File file = getFile(hash);
        if (!file.isFile()) {
            return null;
        }
        BufferedImage image = ImageIO.read(file);
        return image == null ? null : new Avatar(image, "png", "image/png");
    }

    /** @return the avatar of users who have none: a plain grey figure */
    public Avatar getGenericAvatar() {
        BufferedImage image = new BufferedImage(STORED_SIZE, STORED_SIZE, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setColor(new Color(0xE0E0E0));
            g.fillRect(0, 0, STORED_SIZE, STORED_SIZE);
            g.setColor(new Color(0xA0A0A0));
            g.fillOval(STORED_SIZE * 5 / 16, STORED_SIZE / 8, STORED_SIZE * 3 / 8, STORED_SIZE * 3 / 8);
            g.fillOval(STORED_SIZE / 8, STORED_SIZE * 9 / 16, STORED_SIZE * 3 / 4, STORED_SIZE * 3 / 4);
        } finally {
            g.dispose();
        }
        return new Avatar(image, "png", "image/png");
    }

    private File getFile(String hash) {
        // the hash is a file name; anything else is not looked up
        String name = hash.replaceAll("[^A-Za-z0-9_.-]", "_");
        return new File(new File(AppConfig.getVarDataDir(), "avatars"), name + ".png");
    }
}
