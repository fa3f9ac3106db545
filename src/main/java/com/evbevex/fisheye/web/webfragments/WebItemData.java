/*
 * Holds the values a page needs to draw one web item; the constructor sets every field once and
 * the getters only read them back.
 */
package com.evbevex.fisheye.web.webfragments;

/**
 * A plugin web item as drawn on a page: link url and text, tooltip, icon (url and size), style
 * class and the complete key of its module.
 */
public class WebItemData {
    private final String url;
    private final String moduleKey;
    private final String linkText;
    private final String tooltip;
    private final String iconUrl;
    private final int iconWidth;
    private final int iconHeight;
    private final String styleClass;

    /**
     * Stores the arguments as given, without checks; the icon size is kept even when iconUrl is
     * null.
     */
    public WebItemData(String url, String moduleKey, String linkText, String tooltip, String iconUrl, int iconWidth,
                       int iconHeight, String styleClass) {
        this.url = url;
        this.moduleKey = moduleKey;
        this.linkText = linkText;
        this.tooltip = tooltip;
        this.iconUrl = iconUrl;
        this.iconWidth = iconWidth;
        this.iconHeight = iconHeight;
        this.styleClass = styleClass;
    }

    public String getUrl() {
        return url;
    }

    public String getModuleKey() {
        return moduleKey;
    }

    public String getLinkText() {
        return linkText;
    }

    public String getTooltip() {
        return tooltip;
    }

    /**
     * The flag comes from a null check alone, so an empty tooltip string still counts as present.
     */
    public boolean getHasTooltip() {
        return tooltip != null;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * Like getHasTooltip, only a null iconUrl counts as no icon.
     */
    public boolean getHasIcon() {
        return iconUrl != null;
    }

    public int getIconWidth() {
        return iconWidth;
    }

    public int getIconHeight() {
        return iconHeight;
    }

    public String getStyleClass() {
        return styleClass;
    }
}
