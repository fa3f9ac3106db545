package com.evbevex.fisheye;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The launcher: "FishEyeCtl COMMAND [ARGS]" runs the command's main class in the program's class
 * loader, which also holds the jars of the instance's lib directory (the user's database drivers).
 */
public class FishEyeCtl {

    /** The class loader the commands run in; null when the program was not started here. */
    public static FishEyeClassLoader CLASSLOADER;

    private static final Map<String, String> COMMANDS = new LinkedHashMap<String, String>();

    static {
        COMMANDS.put("run", "com.evbevex.fisheye.ctl.Run");
        COMMANDS.put("stop", "com.evbevex.fisheye.ctl.Stop");
        COMMANDS.put("backup", "com.evbevex.fisheye.ctl.Backup");
        COMMANDS.put("restore", "com.evbevex.fisheye.ctl.Restore");
        COMMANDS.put("optimize", "com.evbevex.fisheye.ctl.Optimize");
    }

    public static void main(String[] args) throws Throwable {
        if (args.length == 0 || !COMMANDS.containsKey(args[0])) {
            System.err.println("Usage: FishEyeCtl COMMAND [ARGS], COMMAND one of " + COMMANDS.keySet());
            System.exit(1);
        }
        CLASSLOADER = makeClassLoader(AppConfig.getAppHome(), AppConfig.getInstanceDir());
        Thread.currentThread().setContextClassLoader(CLASSLOADER);
        Class<?> command = Class.forName(COMMANDS.get(args[0]), true, CLASSLOADER);
        try {
            command.getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /**
     * A class loader that loads the program itself (its class path, which already holds the
     * application home's jars) and the jars of the instance's lib directory, so that the program's
     * classes see the jars added to it later, such as the user's database driver.
     */
    public static FishEyeClassLoader makeClassLoader(File appHome, File instanceDir) throws MalformedURLException {
        FishEyeClassLoader loader = new FishEyeClassLoader(ClassLoader.getSystemClassLoader().getParent());
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            loader.addJar(new File(entry));
        }
        loader.addJarsFromDir(new File(instanceDir, "lib"));
        return loader;
    }
}
