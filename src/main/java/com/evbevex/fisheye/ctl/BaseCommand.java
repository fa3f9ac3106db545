/*
 * Shared startup helpers for the command-line tools. handleCommonArguments and overrideFishEyeInst
 * remove the options they recognise from the caller's argument list, store their effect in
 * AppConfig's static settings, and leave every other argument for the caller. setupLogging resets
 * log4j and then configures it from a client or server XML file. It looks for that file first in
 * the instance directory and then in the application home.
 */
package com.evbevex.fisheye.ctl;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.logging.Logs;

import java.io.File;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.xml.SubstitutingDOMConfigurator;

public class BaseCommand {
    private static final String SERVER_LOG4J_XML = "log4j.xml";
    private static final String CLIENT_LOG4J_XML = "log4j-client.xml";

    /**
     * Process exit statuses for the tools: 0 on success, 1 on failure.
     */
    public static final int FAILURE = 1;
    public static final int SUCCESS = 0;

    /**
     * Walks the list with its iterator and removes each recognised option in place, so the list
     * must support Iterator.remove. Unrecognised arguments are left for the caller. Returns false
     * only when --config names something that is not a file.
     */
    static boolean handleCommonArguments(List<String> argList, PrintStream err) {

        Logs.APP_LOG.info("FishEye arguments: " + argList);
        Iterator argIterator = argList.iterator();

        while (argIterator.hasNext()) {
            String s = (String) argIterator.next();
            // A --config with no following value is left in the list untouched. Otherwise both the
            // flag and its file name are removed.
            if (s.equals("--config") && argIterator.hasNext()) {
                argIterator.remove(); // remove --config
                // next() must come before the second remove, because Iterator.remove deletes the
                // element last returned, here the file name.
                File cfgFile = new File((String) argIterator.next()).getAbsoluteFile();
                argIterator.remove(); // remove file name

                if (!cfgFile.isFile()) {
                    err.println("Could not read config file " + cfgFile.getAbsolutePath());
                    return false;
                }

                AppConfig.setConfigurationFile(cfgFile);
                continue;
            }

            // hidden params

            if (s.equals("--Xno-slurp")) {
                argIterator.remove(); // remove --Xno-slurp
                Logs.APP_LOG.info("Starting with --Xno-slurp");
                AppConfig.noSlurp = true;
                continue;
            }

            if (s.equals("--Xdisable-content-indexing")) {
                argIterator.remove(); // remove --Xdisable-content-indexing
                Logs.APP_LOG.info("Starting with --Xdisable-content-indexing");
                AppConfig.Hacks.DISABLE_CONTENT_INDEXING = true;
                continue;
            }
            if (s.equals("--Xdisable-dirtree-empty-checks")) {
                argIterator.remove();
                Logs.APP_LOG.info("Starting with --Xdisable-dirtree-empty-checks. Will not check for empty directories.");
                AppConfig.Hacks.DISABLE_DIRTREE_EMPTY_CHECKS = true;
                continue;
            }
            if (s.equals("--Xenable-git-content-hash-resolving-heuristic")) {
                argIterator.remove();
                Logs.APP_LOG.info("Starting with  --Xenable-git-content-hash-resolving-heuristic. Revisions in file tab of repository browser may be incorrect.");
                AppConfig.Hacks.ENABLE_GIT_CONTENT_HASH_RESOLVING_HEURISTIC = true;
                continue;
            }
            // As with --config, the flag is consumed only when a value follows it. A non-numeric
            // width makes parseInt throw NumberFormatException out of this method.
            if (s.equals("--Xtab-width") && argIterator.hasNext()) {
                argIterator.remove(); // remove --Xtab-width
                String tw = (String) argIterator.next();
                argIterator.remove(); // remove tab width
                Logs.APP_LOG.info("Starting with --Xtab-width and width of " + tw + ".");
                AppConfig.DEFAULT_TAB_WIDTH = Integer.parseInt(tw);
                continue;
            }
            if (s.equals("--Xdisable-head-detection")) {
                argIterator.remove();
                Logs.APP_LOG.info("Starting with --Xdisable-head-detection. Will not determine branch heads in DVCS.");
                AppConfig.Hacks.DISABLE_HEAD_DETECION = true;
                continue;
            }
            if (s.equals("--Xdisable-tags")) {
                argIterator.remove();
                Logs.APP_LOG.info("Starting with --Xdisable-tags. Will not record tags on commits in DVCS.");
                AppConfig.Hacks.DISABLE_TAGS = true;
                continue;
            }
            if (s.equals("--Xlenient-patches")) {
                argIterator.remove();
                Logs.APP_LOG.info("Starting with --Xlenient-patches.  Non-standard patches will be processed and not rejected");
                AppConfig.Hacks.LENIENT_PATCHES = true;
            }
            if ("--quiet".equals(s)) {
                argIterator.remove();
                // Quiet mode is switched on before the message below is logged.
                Logs.setupQuietMode();
                Logs.APP_LOG.info("Starting with --quiet. Nothing will be printed to console.");
            }
            if ("--debug".equals(s) || "--debug-perf".equals(s)) {
                argIterator.remove();
                Logs.setupDebugMode();
                Logs.APP_LOG.info("Starting with --debug. Logging will be at debug level.");
            }
        }

        // Reached only after every argument has been examined and any config file accepted, so all
        // the flags above are already set when this runs.
        Run.setLibraryProperties();

        return true;
    }

    /**
     * Takes "--instance DIR" out of argList and makes DIR the instance directory. Returns false
     * when DIR is missing or is not a directory.
     */
    static boolean overrideFishEyeInst(List<String> argList, PrintStream err) {
        int i = argList.indexOf("--instance");
        if (i < 0) {
            return true;
        }
        // After the flag is removed, its value shifts into index i. For example, ["--instance",
        // "/x", "a"] becomes ["/x", "a"], and remove(0) yields "/x". A trailing --instance leaves
        // i equal to the size, so inst is null and the call fails. Only the first occurrence is
        // handled.
        argList.remove(i);
        File inst = i < argList.size() ? new File(argList.remove(i)).getAbsoluteFile() : null;
        if (inst == null || !inst.isDirectory()) {
            err.println("--instance needs an existing instance directory");
            return false;
        }
        AppConfig.setInstanceDir(inst);
        return true;
    }

    /**
     * Reports the last of args, the argument that could not be used.
     */
    static void reportBadArgument(List<String> args) {
        // An empty list prints nothing.
        if (!args.isEmpty()) {
            System.err.println("Invalid or incomplete argument: " + args.get(args.size() - 1));
        }
    }

    static void setupLogging(boolean isClient) {

        // Resetting first means a repeated call starts from Logs.init rather than on top of an
        // earlier configuration.
        LogManager.resetConfiguration();
        Logs.init();

        // get and/or create logs directory
        File logDir = AppConfig.getLogDir();
        // mkdirs can fail without throwing, so the directory is tested again and a warning is
        // logged if it is still missing.
        if (!logDir.isDirectory()) logDir.mkdirs();
        if (!logDir.isDirectory()) Logs.APP_LOG.warn("could not create logs directory: " + logDir.getAbsolutePath());

        // look first in the instance directory, then in the application home
        String log4jFilename = isClient ? CLIENT_LOG4J_XML : SERVER_LOG4J_XML;
        File logCfgFile1 = new File(AppConfig.getInstanceDir(), log4jFilename);
        File logCfgFile2 = new File(AppConfig.getAppHome(), log4jFilename);
        File logCfgFile;
        if (logCfgFile1.isFile()) {
            logCfgFile = logCfgFile1;
        } else if (logCfgFile2.isFile()) {
            logCfgFile = logCfgFile2;
        } else {
            Logs.APP_LOG.warn("Could not find log configuration file, tried " + logCfgFile1 + " and " + logCfgFile2);
            // When neither file exists the method returns here, leaving whatever Logs.init set up.
            return;
        }

        // Reset again so the file's settings replace, rather than add to, those from Logs.init.
        LogManager.resetConfiguration();
        Properties props = new Properties();
        // The application home and instance paths are passed to the configurator under the
        // property names fisheye.home and fisheye.inst.
        props.setProperty("fisheye.home", AppConfig.getAppHome().getAbsolutePath());
        props.setProperty("fisheye.inst", AppConfig.getInstanceDir().getAbsolutePath());

        SubstitutingDOMConfigurator cfg = new SubstitutingDOMConfigurator(props);
        cfg.doConfigure(logCfgFile.getAbsolutePath(), LogManager.getLoggerRepository());
        Logs.APP_LOG.info("Using log4j configuration file: " + logCfgFile.getAbsolutePath());
    }
}
