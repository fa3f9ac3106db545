/*
 * Keeps the application's log4j logger handles in one place and switches their levels and console
 * output between normal, quiet and debug modes. init sets baseline levels, attaches the shared
 * console appender to APP_LOG, installs the SLF4J bridge for java.util.logging at most once, and
 * points the profiling timer stack at PERF_LOG. The debug toggles also set levels on the SVNKit
 * java.util.logging loggers, which are held in a static set, and addSvnKitHandler attaches a
 * Log4jHandler built around SVNKIT_LOG to each of them. Calling init after a mode method puts the
 * root level and console threshold back to WARN.
 */
package com.evbevex.fisheye.logging;

import com.atlassian.util.profiling.UtilTimerLogger;
import com.atlassian.util.profiling.UtilTimerStack;
import com.evbevex.fisheye.web.admin.actions.HtmlTesterLayout;
import com.evbevex.shaj.log.Log;
import com.evbevex.shaj.log.Log4Log;
import com.opensymphony.webwork.dispatcher.ServletDispatcher;

import java.io.Writer;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogManager;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.slf4j.bridge.SLF4JBridgeHandler;

public class Logs {
    public static class Warnings {
        public static boolean warnOnDupicatesInAttic = true;
        public static boolean warnOnDupicatesInAtticJustOnce = true;
        public static boolean warnMailerNotConfiguredJustOnce = true;
    }

    public static final Logger ROOT = Logger.getRootLogger();
    public static final Logger PARENT = Logger.getLogger("fisheye");
    public static final Logger APP_LOG = Logger.getLogger("fisheye.app");
    public static final Logger CONSOLE = Logger.getLogger("fisheye.console");
    public static final Logger DEBUG_LOG = Logger.getLogger("fisheye.debug");
    public static final Logger PERF_LOG = Logger.getLogger("fisheye.perf");
    public static final Logger TIMER_LOG = Logger.getLogger("fisheye.perf.timer");
    public static final Logger MAIL_LOG = Logger.getLogger("fisheye.mail");
    public static final Logger SVNKIT_LOG = Logger.getLogger("fisheye.svnkit");
    public static final Logger CRUC_NTF_LOG = Logger.getLogger("crucible.notification");
    public static final Logger CRUC_SCM_LOG = Logger.getLogger("crucible.scm");

    /**
     * Shared by every mode method and attached only to APP_LOG, so its threshold decides which
     * messages from APP_LOG and its children reach the console: WARN after init, DEBUG in debug
     * mode, OFF in quiet mode.
     */
    private static final ConsoleAppender systemConsole = new ConsoleAppender(new SimpleLayout());
    /**
     * Holds strong references because java.util.logging keeps named loggers only weakly, so a
     * level set on an unreferenced logger could be lost when it is collected.
     */
    private static Set<java.util.logging.Logger> svnkitLoggers = new HashSet<java.util.logging.Logger>();
    private static String[] svnkitLoggerNames = new String[] {"svnkit", "svnkit-network","svnkit-fsfs"};

    /**
     * Stays null unless UtilTimerStack was active when init ran.
     */
    private static UtilTimerLogger profilingLogger = null;

    public static void init() {
        // An explicit level on the dispatcher logger overrides the root level set below, so it
        // stays at ERROR.
        Logger.getLogger(ServletDispatcher.class.getName()).setLevel(Level.ERROR);

        Log.Factory.setInstance(new Log4Log(APP_LOG));

        ROOT.setLevel(Level.WARN);

        systemConsole.setThreshold(Level.WARN);
        APP_LOG.addAppender(systemConsole);

        // Checks the java.util.logging root logger for an existing bridge so that repeated init
        // calls do not add a second one, which would deliver each record twice.
        Handler[] hdlrs = LogManager.getLogManager().getLogger("").getHandlers();
        boolean install = true;
        if (hdlrs != null) {
            for (Handler h : hdlrs) {
                if (h instanceof SLF4JBridgeHandler) {
                    install = false;
                    break;
                }
            }
        }
        if (install) {
            SLF4JBridgeHandler.install();
        }

        if (UtilTimerStack.isActive()) {
            profilingLogger = new UtilTimerLogger() {
                public void log(String msg) {
                    PERF_LOG.info(msg);
                }
            };
            UtilTimerStack.setLogger(profilingLogger);

        }
    }

    public static UtilTimerLogger getProfilingLogger() {
        return profilingLogger;
    }

    private static int ANON_COUNTER = 1;

    /**
     * Each call returns a new child of "evbevex.debug", numbered from 1, with both levels at ALL.
     */
    public static Logger makeAnonymousLogger() {
        // The parent's level is reset to ALL on every call, not only the first.
        Logger parent = Logger.getLogger("evbevex.debug");
        parent.setLevel(Level.ALL);
        Logger child = Logger.getLogger("evbevex.debug." + ANON_COUNTER++);
        child.setLevel(Level.ALL);
        return child;
    }

    public static Appender makeTestAppender(Writer writer, String logPrefix, Map style) {
        if (style == null) {
            style = HtmlTesterLayout.getDefaultStyle();
        }
        Layout layout = new HtmlTesterLayout(style, logPrefix);
        WriterAppender app = new WriterAppender(layout, writer);
        // ALL lets every event through to the HTML layout, and immediate flush makes each entry
        // appear in the writer as soon as it is logged.
        app.setThreshold(Level.ALL);
        app.setImmediateFlush(true);
        return app;
    }

    public static boolean isDebugMode() {
        // True only while the root level is exactly INFO, which in this class follows
        // setupDebugMode; init (WARN) and disableDebugMode (ERROR) make it false.
        return ROOT.getLevel() == Level.INFO;
    }

    public static void setupQuietMode() {
        // Both the logger and the appender are switched off; a later setupDebugMode raises the
        // appender threshold to DEBUG but leaves CONSOLE at OFF.
        CONSOLE.setLevel(Level.OFF);
        systemConsole.setThreshold(Level.OFF);
    }

    public static void setupDebugMode() {
        // Root stays at INFO so other libraries remain fairly quiet while the whole fisheye tree
        // drops to DEBUG.
        ROOT.setLevel(Level.INFO);
        PARENT.setLevel(Level.DEBUG);
        PERF_LOG.setLevel(Level.DEBUG);
        TIMER_LOG.setLevel(Level.DEBUG);
        CRUC_SCM_LOG.setLevel(Level.DEBUG);
        for (String logName : svnkitLoggerNames) {
            enableSvnkitDebugLogging(logName);
        }

        systemConsole.setThreshold(Level.DEBUG);
    }

    public static void disableDebugMode() {
        // ERROR is stricter than the WARN that init sets, so disabling debug mode leaves the root
        // quieter than a fresh start.
        ROOT.setLevel(Level.ERROR);
        PARENT.setLevel(Level.INFO);
        PERF_LOG.setLevel(Level.WARN);
        TIMER_LOG.setLevel(Level.WARN);
        CRUC_SCM_LOG.setLevel(Level.WARN);
        for (String logName : svnkitLoggerNames) {
            disableSvnkitDebugLogging(logName);
        }
        systemConsole.setThreshold(Level.WARN);
    }

    public static void disableWireDebugMode() {
        Logger wireLogger = Logger.getLogger("httpclient.wire");
        wireLogger.setLevel(Level.OFF);
    }

    public static void enableWireDebugMode() {
        Logger wireLogger = Logger.getLogger("httpclient.wire");
        wireLogger.setLevel(Level.DEBUG);
    }

    private static java.util.logging.Logger getSvnkitLogger(String logName) {
        java.util.logging.Logger svnLog = java.util.logging.Logger.getLogger(logName);
        svnkitLoggers.add(svnLog);
        return svnLog;
    }

    private static void enableSvnkitDebugLogging(String logName) {
        java.util.logging.Logger svnLog = getSvnkitLogger(logName);
        // Only makes the logger finer: a null (inherited) level or WARNING (900) becomes FINE
        // (500), while FINEST (300) is left as it is.
        if (svnLog.getLevel() == null || svnLog.getLevel().intValue() > java.util.logging.Level.FINE.intValue()) {
            svnLog.setLevel(java.util.logging.Level.FINE);
        }
    }

    private static void disableSvnkitDebugLogging(String logName) {
        java.util.logging.Logger svnLog = getSvnkitLogger(logName);
        // Set unconditionally, overwriting any finer level set outside this class.
        svnLog.setLevel(java.util.logging.Level.WARNING);
    }


    public static void addSvnKitHandler() {
        for (String logName : svnkitLoggerNames) {
            java.util.logging.Logger svnLog = getSvnkitLogger(logName);

            boolean hasHandler = false;
            // Skips loggers that already carry a Log4jHandler so repeated calls do not attach
            // duplicates.
            for (Handler handler : svnLog.getHandlers()) {
                if (handler instanceof Log4jHandler) {
                    hasHandler = true;
                    break;
                }
            }
            if (!hasHandler) {
                svnLog.addHandler(new Log4jHandler(SVNKIT_LOG));
            }
        }
    }

    public static void logWarningWithDetailToDebug(String baseMessage, Throwable t) {

        // For example, "Scan failed" with an IOException("disk") gives "Scan failed:
        // java.io.IOException: disk (enable debug logging for more details)" when debug is off.
        String warnMessage = baseMessage + ": " + t.toString() + (APP_LOG.isDebugEnabled() ? " (see debug logs for more details)" : " (enable debug logging for more details)");
        APP_LOG.warn(warnMessage);
        // Only this debug call carries the throwable, so the stack trace is logged only when debug
        // is enabled.
        APP_LOG.debug(baseMessage, t);
    }

}
