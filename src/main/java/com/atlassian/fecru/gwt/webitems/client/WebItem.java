/*
 * A GWT-serializable value describing how one link is drawn: its url, text, optional tooltip,
 * optional icon with its pixel size, CSS class and module key. The public constructor sets all ten
 * fields at once, and the class has no setters. The protected no-argument constructor exists for
 * GWT serialization, which fills the private fields itself.
 */
package com.atlassian.fecru.gwt.webitems.client;

/**
 * A link a plugin adds to the UI, as the GWT client draws it.
 */
public class WebItem implements com.google.gwt.user.client.rpc.IsSerializable {
    private String url;
    private String linkText;
    private String tooltip;
    private String iconUrl;
    /**
     * Kept apart from iconUrl, and nothing here ties the two together, so callers decide from this
     * flag, not from a null check, whether an icon is drawn. The same holds for hasTooltip and
     * tooltip.
     */
    private boolean hasIcon;
    private boolean hasTooltip;
    private int iconWidth;
    private int iconHeight;
    private String styleClass;
    private String moduleKey;

    protected WebItem() {
    }

    public WebItem(String url, String linkText, String tooltip, String iconUrl, boolean hasIcon, boolean hasTooltip, int iconWidth, int iconHeight, String styleClass, String moduleKey) {
        this.url = url;
        this.linkText = linkText;
        this.tooltip = tooltip;
        this.iconUrl = iconUrl;
        this.hasIcon = hasIcon;
        this.hasTooltip = hasTooltip;
        this.iconWidth = iconWidth;
        this.iconHeight = iconHeight;
        this.styleClass = styleClass;
        this.moduleKey = moduleKey;
    }

    public String getUrl() {
        return url;
    }

    public String getLinkText() {
        return linkText;
    }

    public String getTooltip() {
        return tooltip;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public boolean isHasIcon() {
        return hasIcon;
    }

    public boolean isHasTooltip() {
        return hasTooltip;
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

    public String getModuleKey() {
        return moduleKey;
    }
}
