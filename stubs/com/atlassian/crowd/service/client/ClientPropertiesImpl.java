// Stand-in for the remote sign-in service's client library (Crowd). The service is not rebuilt:
// the client's connection settings, read from properties.
package com.atlassian.crowd.service.client;

import java.util.Properties;

public class ClientPropertiesImpl implements ClientProperties {
    private final Properties properties;

    private ClientPropertiesImpl(Properties properties) {
        this.properties = properties;
    }

    public static ClientPropertiesImpl newInstanceFromProperties(Properties properties) {
        Properties copy = new Properties();
        copy.putAll(properties);
        return new ClientPropertiesImpl(copy);
    }

    public String getApplicationName() {
        return properties.getProperty("application.name");
    }
}
