/*
 * Builds a backup item's saver either through Spring, autowired by type, or by its no-argument
 * constructor, then binds it to the item.
 */
package com.atlassian.crucible.migration;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

/**
 * Creates the saver of a backup item, with its dependencies autowired when a bean factory is
 * given.
 */
public class SaverFactory {
    public static <T extends Saver> T create(AutowireCapableBeanFactory beanFactory, Class<T> saverClass, BackupItem item) {
        T saver;
        if (beanFactory != null) {
            // The final false turns off Spring's dependency check, so unresolved dependencies do
            // not stop creation.
            saver = saverClass.cast(beanFactory.createBean(saverClass, AutowireCapableBeanFactory.AUTOWIRE_BY_TYPE, false));
        } else {
            try {
                java.lang.reflect.Constructor<T> constructor = saverClass.getDeclaredConstructor();
                // Made accessible so a non-public constructor still works; any reflection failure
                // is rethrown as IllegalStateException.
                constructor.setAccessible(true);
                saver = constructor.newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("Cannot create " + saverClass.getName(), e);
            }
        }
        // Runs on both paths, so every returned saver knows its item.
        saver.setBackupItem(item);
        return saver;
    }
}
