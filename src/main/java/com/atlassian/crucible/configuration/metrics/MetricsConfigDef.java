package com.atlassian.crucible.configuration.metrics;

/**
 * One stored version of the metrics configuration: the XML document as it was saved. Versions
 * count up from 1 and are never changed once stored.
 */
public class MetricsConfigDef {
    private Integer version;
    private String configXml;
    private long createDate;

    public MetricsConfigDef() {
    }

    public MetricsConfigDef(Integer version, String configXml, long createDate) {
        this.version = version;
        this.configXml = configXml;
        this.createDate = createDate;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public String getConfigXml() {
        return configXml;
    }

    public void setConfigXml(String configXml) {
        this.configXml = configXml;
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }
}
