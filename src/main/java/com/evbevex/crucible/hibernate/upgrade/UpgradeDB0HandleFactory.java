package com.evbevex.crucible.hibernate.upgrade;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.DB0Handle;
import com.evbevex.fisheye.config.DB0HandleFactory;

import java.io.File;
import java.io.IOException;

/**
 * Opens the instance's old embedded database, var/data/data0.bin, whose data the schema upgrade
 * moves to SQL.
 */
public class UpgradeDB0HandleFactory implements DB0HandleFactory {
    public DB0Handle getInstance() throws IOException {
        return new DB0Handle(new File(AppConfig.getVarDataDir(), "data0.bin"));
    }
}
