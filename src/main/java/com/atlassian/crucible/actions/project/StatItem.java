package com.atlassian.crucible.actions.project;

/**
 * One figure of the project dashboard, e.g. "Comments per review", with the id of its sparkline.
 */
public class StatItem {
    private final String title;
    private final String subtitle;
    private final double value;
    private final String imageId;

    public StatItem(String title, String subtitle, double value, String imageId) {
        this.title = title;
        this.subtitle = subtitle;
        this.value = value;
        this.imageId = imageId;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public double getValue() {
        return value;
    }

    public String getImageId() {
        return imageId;
    }
}
