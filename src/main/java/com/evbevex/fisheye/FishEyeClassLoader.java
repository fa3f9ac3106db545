package com.evbevex.fisheye;

import java.io.File;
import java.io.FileFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * The class loader the commands run in. Jars can be added to it while the program runs, such as
 * the database drivers and the Subversion library that the configuration names.
 */
public class FishEyeClassLoader extends URLClassLoader {

    public FishEyeClassLoader(ClassLoader parent) {
        super(new URL[0], parent);
    }

    /**
     * The launcher's own classes come from the loader that started it, so that the program sees
     * the launcher's FishEyeCtl.CLASSLOADER.
     */
    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (name.equals(FishEyeCtl.class.getName()) || name.equals(FishEyeClassLoader.class.getName())) {
            return FishEyeCtl.class.getClassLoader().loadClass(name);
        }
        return super.loadClass(name, resolve);
    }

    public void addJar(File jar) throws MalformedURLException {
        addURL(jar.toURI().toURL());
    }

    /**
     * Adds every jar in the directory; a directory that does not exist adds nothing.
     */
    public void addJarsFromDir(File dir) throws MalformedURLException {
        File[] jars = dir.listFiles(new FileFilter() {
            public boolean accept(File file) {
                return file.isFile() && file.getName().toLowerCase().endsWith(".jar");
            }
        });
        if (jars != null) {
            for (File jar : jars) {
                addJar(jar);
            }
        }
    }
}
