package com.evbevex.fisheye.web.security;

import com.atlassian.security.random.DefaultSecureRandomService;
import com.atlassian.security.random.SecureRandomService;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Issues image challenges (CAPTCHAs) that must be answered to sign up, to request a password reset
 * and to log in after too many failed attempts. Each challenge can be answered once, within
 * {@link #CHALLENGE_TTL} ms.
 */
public final class CaptchaManager {
    static final long CHALLENGE_TTL = 10 * 60 * 1000L;
    private static final int MAX_CHALLENGES = 10000;
    private static final int WORD_LENGTH = 6;
    // letters that cannot be confused with each other or with digits
    private static final char[] LETTERS = "abcdefghjkmnpqrstuvwxyz".toCharArray();
    private static final int WIDTH = 200;
    private static final int HEIGHT = 70;

    private static final CaptchaManager INSTANCE = new CaptchaManager();

    private final SecureRandomService random = DefaultSecureRandomService.getInstance();
    private final Map<String, Challenge> challenges = new ConcurrentHashMap<String, Challenge>();

    private static final class Challenge {
        final String word;
        final long created = System.currentTimeMillis();

        Challenge(String word) {
            this.word = word;
        }

        boolean isExpired(long now) {
            return now - created > CHALLENGE_TTL;
        }
    }

    private CaptchaManager() {
    }

    public static CaptchaManager getInstance() {
        return INSTANCE;
    }

    /**
     * @return the id of a new challenge
     */
    public String makeCaptchaId() {
        removeExpired();
        byte[] idBytes = new byte[16];
        random.nextBytes(idBytes);
        StringBuilder id = new StringBuilder();
        for (byte b : idBytes) {
            id.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        char[] word = new char[WORD_LENGTH];
        for (int i = 0; i < WORD_LENGTH; i++) {
            word[i] = LETTERS[(random.nextInt() & Integer.MAX_VALUE) % LETTERS.length];
        }
        challenges.put(id.toString(), new Challenge(new String(word)));
        return id.toString();
    }

    /**
     * @return true if the response matches the challenge's word, ignoring case; false for a wrong
     * response and for an unknown, expired or already answered challenge
     */
    public Boolean validateResponseForID(String id, Object response) {
        if (id == null || response == null)
            return Boolean.FALSE;
        Challenge challenge = challenges.remove(id);
        if (challenge == null || challenge.isExpired(System.currentTimeMillis()))
            return Boolean.FALSE;
        return challenge.word.equalsIgnoreCase(response.toString().trim());
    }

    /**
     * Draws the challenge's word. An unknown or expired id gets a new word under the same id, so a
     * stale form still shows a readable image.
     */
    public BufferedImage getImageChallengeForID(String id, Locale locale) {
        Challenge challenge = challenges.get(id);
        if (challenge == null || challenge.isExpired(System.currentTimeMillis())) {
            String newId = makeCaptchaId();
            challenge = challenges.remove(newId);
            challenges.put(id, challenge);
        }
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, WIDTH, HEIGHT);
            g.setStroke(new BasicStroke(1.5f));
            for (int i = 0; i < 8; i++) {
                g.setColor(new Color(160 + nextInt(80), 160 + nextInt(80), 160 + nextInt(80)));
                g.drawLine(nextInt(WIDTH), nextInt(HEIGHT), nextInt(WIDTH), nextInt(HEIGHT));
            }
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 36));
            int x = 15;
            for (char c : challenge.word.toCharArray()) {
                double angle = (nextInt(40) - 20) * Math.PI / 180;
                int y = 45 + nextInt(12);
                g.setColor(new Color(nextInt(100), nextInt(100), nextInt(100)));
                g.rotate(angle, x, y);
                g.drawString(String.valueOf(c), x, y);
                g.rotate(-angle, x, y);
                x += 28;
            }
        } finally {
            g.dispose();
        }
        return image;
    }

    private int nextInt(int bound) {
        return (random.nextInt() & Integer.MAX_VALUE) % bound;
    }

    private void removeExpired() {
        long now = System.currentTimeMillis();
        for (Iterator<Challenge> it = challenges.values().iterator(); it.hasNext();) {
            if (it.next().isExpired(now))
                it.remove();
        }
        // a flood of unanswered challenges must not exhaust memory
        if (challenges.size() >= MAX_CHALLENGES)
            challenges.clear();
    }
}
