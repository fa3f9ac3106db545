/*
 * Describes one plugin tab by a key, a display label and ready-made HTML. The class only carries
 * the three strings through GWT RPC.
 */
package com.atlassian.fecru.gwt.admin.shared.repositories;

/**
 * A tab a plugin adds to the repository admin pages.
 */
public class RepositoryAdminTabData implements com.google.gwt.user.client.rpc.IsSerializable {
    private String key;
    private String label;
    /**
     * The HTML is stored and returned as given; no escaping happens in this class.
     */
    private String html;

    protected RepositoryAdminTabData() {
    }

    public RepositoryAdminTabData(String key, String label, String html) {
        this.key = key;
        this.label = label;
        this.html = html;
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    public String getHtml() {
        return html;
    }
}
