/*
 * Checks that the class loader FishEyeCtl builds for an instance folder picks up jars from that
 * folder's lib subfolder. A jar holding one resource is written there. The resource must then be
 * found through the new loader but not through the test's own class loader.
 */
package com.evbevex.fisheye;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FishEyeCtlTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void jarsOfTheInstanceLibFolderAreLoadable() throws Exception {
        File inst = tmp.newFolder("inst");
        File lib = new File(inst, "lib");
        lib.mkdirs();
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(lib, "driver.jar")));
        jar.putNextEntry(new ZipEntry("fecru-test/driver.properties"));
        jar.write("x=1".getBytes("UTF-8"));
        jar.close();

        // The first argument is the temporary root; the second is the instance folder that holds
        // lib.
        FishEyeClassLoader loader = FishEyeCtl.makeClassLoader(tmp.getRoot(), inst);
        assertNotNull(loader.getResource("fecru-test/driver.properties"));
        // The negative check shows that the resource comes from lib and not from the test
        // classpath.
        assertNull(getClass().getClassLoader().getResource("fecru-test/driver.properties"));
    }
}
