package com.atlassian.crucible.migration;

import de.schlichtherle.util.zip.ZipFile;

import java.util.Map;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

/**
 * One part of a backup (configuration, SQL data, ...), by name.
 */
public interface BackupItem {
    String getName();

    String getDescription();

    /**
     * @return true if the item belongs in a backup of the review server
     */
    boolean isCrucible();

    /**
     * @return true if the item belongs in a backup of the repository browser
     */
    boolean isFishEye();

    /**
     * @return true if the item is always backed up and restored
     */
    boolean isMandatory();

    /**
     * @return true if the item is included unless left out explicitly
     */
    boolean isDefault();

    Saver getSaver(AutowireCapableBeanFactory beanFactory);

    Restorer getRestorer(ZipFile zip, ProgressMonitor monitor, Map<String, String> properties) throws BackupException;
}
