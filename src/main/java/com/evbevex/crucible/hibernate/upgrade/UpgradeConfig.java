package com.evbevex.crucible.hibernate.upgrade;

import com.evbevex.fisheye.config.DB0Handle;

/**
 * The data0.bin store shared by the upgrade tasks of one run: opened on first need and handed to
 * every task that asks for it afterwards.
 */
public enum UpgradeConfig {
    INSTANCE;

    private DB0Handle db0Handle;

    public synchronized boolean isDBopen() {
        return db0Handle != null;
    }

    public synchronized void startDB() throws Exception {
        db0Handle = new UpgradeDB0HandleFactory().getInstance();
    }

    public synchronized DB0Handle getDB0Handle() {
        return db0Handle;
    }
}
